/*
 * A pawn piece: it hands its side and tile to Piece with type PAWN.
 */
package com.talvazo.chessrepertoiretrainer.engine.pieces;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;

public class Pawn extends Piece {

    public Pawn(Alliance alliance, int position) {
        super(PieceType.PAWN, alliance, position);
    }
}
