package model;

/**
 * A row of the positions table: one position of an opening with its training results.
 */
public class PositionRecord {
    public long id;
    public String fenNotation;
    public String tag;
    public long openingId;
    public int passCounter;
    public int failCounter;
    public String lastResults;
    public long lastResultTimestampInHours;
    public int positionDepth;
    public int favorite;
    public String fensLeadingToCurrentFen;
}
