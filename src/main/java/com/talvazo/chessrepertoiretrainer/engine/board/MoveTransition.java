package com.talvazo.chessrepertoiretrainer.engine.board;

/**
 * The outcome of playing a move: the new board when the move is done, else the unchanged board.
 */
public final class MoveTransition {

    private final Board toBoard;
    private final MoveStatus moveStatus;

    MoveTransition(Board toBoard, MoveStatus moveStatus) {
        this.toBoard = toBoard;
        this.moveStatus = moveStatus;
    }

    public Board getToBoard() {
        return toBoard;
    }

    public MoveStatus getMoveStatus() {
        return moveStatus;
    }

    public enum MoveStatus {
        DONE,
        ILLEGAL_MOVE,
        LEAVES_PLAYER_IN_CHECK;

        public boolean isDone() {
            return this == DONE;
        }
    }
}
