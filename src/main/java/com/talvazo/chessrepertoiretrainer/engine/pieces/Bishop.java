/*
 * A bishop piece: it hands its side and tile to Piece with type BISHOP.
 */
package com.talvazo.chessrepertoiretrainer.engine.pieces;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;

public class Bishop extends Piece {

    public Bishop(Alliance alliance, int position) {
        super(PieceType.BISHOP, alliance, position);
    }
}
