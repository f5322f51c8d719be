package model;

/**
 * The side an opening is prepared for.
 */
public enum OpeningColor {
    WHITE,
    BLACK
}
