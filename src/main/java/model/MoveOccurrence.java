package model;

/**
 * How often a move is to be played, stored in the occurrence column of moves.
 */
public enum MoveOccurrence {
    LOW(1),
    NORMAL(3),
    HIGH(5);

    private final int value;

    MoveOccurrence(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
