package com.talvazo.chessrepertoiretrainer.engine.board;

/**
 * Square names and tile indices: tile = row * 8 + file, where row 0 is rank 8, so a8 = 0, h8 = 7,
 * a1 = 56 and h1 = 63.
 */
public final class BoardUtils {

    private BoardUtils() {
    }

    /**
     * The tile of a square name such as "e4", or -1 when the text is not a square name.
     */
    public static int getCoordinateAtPosition(String position) {
        if (position == null || position.length() != 2) {
            return -1;
        }
        int file = position.charAt(0) - 'a';
        int rank = position.charAt(1) - '1';
        return file >= 0 && file < 8 && rank >= 0 && rank < 8 ? (7 - rank) * 8 + file : -1;
    }

    /**
     * The square name of a tile, for example "e4" for 36.
     */
    public static String getPositionAtCoordinate(int coordinate) {
        return "" + (char) ('a' + coordinate % 8) + (8 - coordinate / 8);
    }

    /**
     * The tile reached from a tile by a step of files and rows (rows count toward rank 1), or -1
     * when it leaves the board.
     */
    static int step(int coordinate, int files, int rows) {
        int file = coordinate % 8 + files;
        int row = coordinate / 8 + rows;
        return file >= 0 && file < 8 && row >= 0 && row < 8 ? row * 8 + file : -1;
    }
}
