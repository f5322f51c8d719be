/*
 * A king piece: it hands its side and tile to Piece with type KING.
 */
package com.talvazo.chessrepertoiretrainer.engine.pieces;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;

public class King extends Piece {

    public King(Alliance alliance, int position) {
        super(PieceType.KING, alliance, position);
    }
}
