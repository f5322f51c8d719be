/*
 * A rook piece: it hands its side and tile to Piece with type ROOK.
 */
package com.talvazo.chessrepertoiretrainer.engine.pieces;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;

public class Rook extends Piece {

    public Rook(Alliance alliance, int position) {
        super(PieceType.ROOK, alliance, position);
    }
}
