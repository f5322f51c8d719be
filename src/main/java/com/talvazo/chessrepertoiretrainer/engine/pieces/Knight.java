/*
 * A knight piece: it hands its side and tile to Piece with type KNIGHT.
 */
package com.talvazo.chessrepertoiretrainer.engine.pieces;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;

public class Knight extends Piece {

    public Knight(Alliance alliance, int position) {
        super(PieceType.KNIGHT, alliance, position);
    }
}
