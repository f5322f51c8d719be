package model;

/**
 * Converts an OpeningColor to the integer stored in the opening_color column and passed as the
 * "opening_color" extra, and back. WHITE is 0, the extras' default; BLACK is 1.
 */
public final class ColorCode {
    private ColorCode() {
    }

    public static int toCode(OpeningColor color) {
        return color == OpeningColor.BLACK ? 1 : 0;
    }

    public static OpeningColor toColor(int code) {
        return code == 1 ? OpeningColor.BLACK : OpeningColor.WHITE;
    }
}
