package model;

import java.io.Serializable;

/**
 * A row of the moves table: a move from one position of an opening.
 */
public class OpeningMove implements Serializable {
    public long id;
    public int tileCoordinateSource;
    public int tileCoordinateDestination;
    public long openingId;
    public long positionId;
    public String label;
    public int occurrence;
    public int priorityOrder;
}
