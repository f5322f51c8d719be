package com.talvazo.chessrepertoiretrainer.engine;

/**
 * The two sides. Tile 0 is a8 and tile 63 is h1, so White's pawns move toward tile 0.
 */
public enum Alliance {
    WHITE,
    BLACK;

    /**
     * The rank step (in rows of 8 tiles) against this side's pawn direction: +1 for White, -1 for
     * Black. A pawn that has just advanced two squares is passed over on its position plus this
     * times 8.
     */
    public int getOppositeDirection() {
        return this == WHITE ? 1 : -1;
    }
}
