/*
 * A plain holder with public fields and no logic; callers read and set the fields directly.
 */
package model;

/**
 * A row of the openings table.
 */
public class Opening {
    public long id;
    public String openingName;
    public OpeningColor openingColor;
    public String openingFolder;
    public int minDepth;
    public int maxDepth;
    public int maxPositionDepth;
    public int version;
    public int isFavoriteModeEnabled;
    public String initialPositionFen;
}
