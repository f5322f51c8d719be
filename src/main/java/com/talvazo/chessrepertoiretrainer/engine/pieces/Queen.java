/*
 * A queen piece: it hands its side and tile to Piece with type QUEEN.
 */
package com.talvazo.chessrepertoiretrainer.engine.pieces;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;

public class Queen extends Piece {

    public Queen(Alliance alliance, int position) {
        super(PieceType.QUEEN, alliance, position);
    }
}
