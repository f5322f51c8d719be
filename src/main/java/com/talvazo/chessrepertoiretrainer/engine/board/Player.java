package com.talvazo.chessrepertoiretrainer.engine.board;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece.PieceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One side of a board: its moves, whether it is in check, and playing its moves.
 */
public class Player {

    /** Steps as {files, rows}; rows count toward rank 1. */
    private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] DIAGONAL_STEPS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] STRAIGHT_STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] ALL_STEPS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final PieceType[] PROMOTION_TYPES = {PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT};

    private final Board board;
    private final Alliance alliance;

    Player(Board board, Alliance alliance) {
        this.board = board;
        this.alliance = alliance;
    }

    public Alliance getAlliance() {
        return alliance;
    }

    /**
     * This side's king, or null if it has none.
     */
    public Piece getPlayerKing() {
        for (Piece piece : board.getAllPieces()) {
            if (piece.getPieceType() == PieceType.KING && piece.getPieceAlliance() == alliance) {
                return piece;
            }
        }
        return null;
    }

    public boolean isInCheck() {
        Piece king = getPlayerKing();
        return king != null && isAttacked(king.getPiecePosition());
    }

    /**
     * The pseudo-legal moves of this side: they may leave its king in check, which
     * {@link #makeMove} then refuses. Castling is listed only when it is fully legal; a promotion
     * is listed once for each of Q, R, B and N.
     */
    public Collection<Move> getLegalMoves() {
        List<Move> moves = new ArrayList<>();
        for (Piece piece : board.getAllPieces()) {
            if (piece.getPieceAlliance() != alliance) {
                continue;
            }
            switch (piece.getPieceType()) {
                case PAWN:
                    addPawnMoves(piece, moves);
                    break;
                case KNIGHT:
                    addSteps(piece, KNIGHT_STEPS, false, moves);
                    break;
                case BISHOP:
                    addSteps(piece, DIAGONAL_STEPS, true, moves);
                    break;
                case ROOK:
                    addSteps(piece, STRAIGHT_STEPS, true, moves);
                    break;
                case QUEEN:
                    addSteps(piece, ALL_STEPS, true, moves);
                    break;
                case KING:
                    addSteps(piece, ALL_STEPS, false, moves);
                    addCastling(piece, moves);
                    break;
            }
        }
        return moves;
    }

    /**
     * Plays the move of this side that has the same source, destination and promotion type as the
     * given one. The transition holds the new board when the move is done, else this board with an
     * illegal status (also for null or when it is not this side's turn).
     */
    public MoveTransition makeMove(Move move) {
        if (move != null && board.currentPlayer() == this) {
            for (Move candidate : getLegalMoves()) {
                if (candidate.sameAs(move)) {
                    Board next = candidate.execute();
                    return next.player(alliance).isInCheck()
                            ? new MoveTransition(board, MoveTransition.MoveStatus.LEAVES_PLAYER_IN_CHECK)
                            : new MoveTransition(next, MoveTransition.MoveStatus.DONE);
                }
            }
        }
        return new MoveTransition(board, MoveTransition.MoveStatus.ILLEGAL_MOVE);
    }

    private void addSteps(Piece piece, int[][] steps, boolean slides, List<Move> moves) {
        for (int[] step : steps) {
            int target = BoardUtils.step(piece.getPiecePosition(), step[0], step[1]);
            while (target >= 0) {
                Piece occupant = board.piece(target);
                if (occupant != null) {
                    if (occupant.getPieceAlliance() != alliance) {
                        moves.add(new Move(board, piece, target, occupant, -1));
                    }
                    break;
                }
                moves.add(new Move(board, piece, target, null, -1));
                target = slides ? BoardUtils.step(target, step[0], step[1]) : -1;
            }
        }
    }

    private void addPawnMoves(Piece pawn, List<Move> moves) {
        int position = pawn.getPiecePosition();
        int forward = -alliance.getOppositeDirection();
        int ahead = BoardUtils.step(position, 0, forward);
        if (ahead >= 0 && board.piece(ahead) == null) {
            addPawnMove(pawn, ahead, null, moves);
            int twoAhead = BoardUtils.step(ahead, 0, forward);
            boolean onStartRank = position / 8 == (alliance == Alliance.WHITE ? 6 : 1);
            if (onStartRank && board.piece(twoAhead) == null) {
                moves.add(new Move(board, pawn, twoAhead, null, -1));
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            int target = BoardUtils.step(position, side, forward);
            Piece occupant = board.piece(target);
            if (occupant != null && occupant.getPieceAlliance() != alliance) {
                addPawnMove(pawn, target, occupant, moves);
            } else if (target >= 0 && target == board.enPassantSquare && occupant == null) {
                Piece enPassantPawn = board.getEnPassantPawn();
                if (enPassantPawn != null && enPassantPawn.getPieceAlliance() != alliance) {
                    moves.add(new Move(board, pawn, target, enPassantPawn, -1));
                }
            }
        }
    }

    private void addPawnMove(Piece pawn, int target, Piece attacked, List<Move> moves) {
        Move move = new Move(board, pawn, target, attacked, -1);
        if (target / 8 != (alliance == Alliance.WHITE ? 0 : 7)) {
            moves.add(move);
            return;
        }
        for (PieceType type : PROMOTION_TYPES) {
            moves.add(new Move.PromotionMove(move, Piece.create(type, alliance, target)));
        }
    }

    /**
     * Castling with a rook on its corner while this side holds the right, the king on its home
     * square, the squares between them empty, and the king neither in check nor crossing or
     * reaching an attacked square.
     */
    private void addCastling(Piece king, List<Move> moves) {
        int home = alliance == Alliance.WHITE ? 60 : 4;
        if (king.getPiecePosition() != home || isInCheck()) {
            return;
        }
        String rights = board.castlingRights;
        if (rights.indexOf(alliance == Alliance.WHITE ? 'K' : 'k') >= 0) {
            addCastle(king, home + 3, 1, moves);
        }
        if (rights.indexOf(alliance == Alliance.WHITE ? 'Q' : 'q') >= 0) {
            addCastle(king, home - 4, -1, moves);
        }
    }

    private void addCastle(Piece king, int rookCoordinate, int direction, List<Move> moves) {
        Piece rook = board.piece(rookCoordinate);
        if (rook == null || rook.getPieceType() != PieceType.ROOK || rook.getPieceAlliance() != alliance) {
            return;
        }
        int home = king.getPiecePosition();
        for (int square = home + direction; square != rookCoordinate; square += direction) {
            if (board.piece(square) != null) {
                return;
            }
        }
        if (!isAttacked(home + direction) && !isAttacked(home + 2 * direction)) {
            moves.add(new Move(board, king, home + 2 * direction, null, rookCoordinate));
        }
    }

    /**
     * Whether a piece of the other side attacks the tile.
     */
    private boolean isAttacked(int coordinate) {
        for (int[] step : KNIGHT_STEPS) {
            Piece piece = board.piece(BoardUtils.step(coordinate, step[0], step[1]));
            if (piece != null && piece.getPieceAlliance() != alliance && piece.getPieceType() == PieceType.KNIGHT) {
                return true;
            }
        }
        for (int[] step : ALL_STEPS) {
            boolean diagonal = step[0] != 0 && step[1] != 0;
            int target = BoardUtils.step(coordinate, step[0], step[1]);
            for (int distance = 1; target >= 0; distance++, target = BoardUtils.step(target, step[0], step[1])) {
                Piece piece = board.piece(target);
                if (piece == null) {
                    continue;
                }
                if (piece.getPieceAlliance() != alliance) {
                    PieceType type = piece.getPieceType();
                    // An enemy pawn attacks diagonally forward, so it stands one row behind the
                    // tile as seen from its side.
                    boolean pawnAttack = type == PieceType.PAWN && diagonal
                            && step[1] == piece.getPieceAlliance().getOppositeDirection();
                    if (type == PieceType.QUEEN || type == (diagonal ? PieceType.BISHOP : PieceType.ROOK)
                            || distance == 1 && (type == PieceType.KING || pawnAttack)) {
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }
}
