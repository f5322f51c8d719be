package com.talvazo.chessrepertoiretrainer.engine.board;

import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;

/**
 * One square of a board, with the piece on it or none.
 */
public final class Tile {

    private final int tileCoordinate;
    private final Piece piece;

    Tile(int tileCoordinate, Piece piece) {
        this.tileCoordinate = tileCoordinate;
        this.piece = piece;
    }

    public int getTileCoordinate() {
        return tileCoordinate;
    }

    public boolean isTileOccupied() {
        return piece != null;
    }

    /**
     * The piece on the tile, or null when it is empty.
     */
    public Piece getPiece() {
        return piece;
    }
}
