package com.talvazo.chessrepertoiretrainer.engine.board;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece.PieceType;

/**
 * A move of one piece on the board it is played from. It covers quiet moves, captures (en passant
 * too, where the taken pawn is not on the destination), pawn double steps and castling;
 * promotions are {@link PromotionMove}s.
 */
public class Move {

    /** The move that made a board which was built rather than played: it has no board. */
    static final Move NULL_MOVE = new Move(null, null, -1, null, -1);

    private final Board board;
    private final Piece movedPiece;
    private final int destinationCoordinate;
    private final Piece attackedPiece;
    private final int rookCoordinate;

    /**
     * @param attackedPiece the piece taken, or null
     * @param rookCoordinate the tile of the castling rook, or -1 when this is not castling
     */
    Move(Board board, Piece movedPiece, int destinationCoordinate, Piece attackedPiece, int rookCoordinate) {
        this.board = board;
        this.movedPiece = movedPiece;
        this.destinationCoordinate = destinationCoordinate;
        this.attackedPiece = attackedPiece;
        this.rookCoordinate = rookCoordinate;
    }

    public int getCurrentCoordinate() {
        return movedPiece == null ? -1 : movedPiece.getPiecePosition();
    }

    public int getDestinationCoordinate() {
        return destinationCoordinate;
    }

    public Piece getMovedPiece() {
        return movedPiece;
    }

    /**
     * The piece a pawn becomes, or null when this is no promotion.
     */
    public Piece getPromotionPiece() {
        return null;
    }

    public boolean isPawnPromotionMove() {
        return getPromotionPiece() != null;
    }

    public boolean isCastlingMove() {
        return rookCoordinate >= 0;
    }

    /**
     * The board this move is played from.
     */
    public Board getBoard() {
        return board;
    }

    /**
     * Same source, destination and promotion type.
     */
    boolean sameAs(Move other) {
        return getCurrentCoordinate() == other.getCurrentCoordinate()
                && destinationCoordinate == other.destinationCoordinate
                && promotionType() == other.promotionType();
    }

    private PieceType promotionType() {
        return getPromotionPiece() == null ? null : getPromotionPiece().getPieceType();
    }

    /**
     * The board after this move, whether or not it leaves the mover in check.
     */
    Board execute() {
        Piece[] squares = board.squares();
        int source = getCurrentCoordinate();
        squares[source] = null;
        if (attackedPiece != null) {
            squares[attackedPiece.getPiecePosition()] = null;
        }
        Piece placed = isPawnPromotionMove() ? getPromotionPiece() : movedPiece;
        squares[destinationCoordinate] = placed.moveTo(destinationCoordinate);
        if (isCastlingMove()) {
            int rookDestination = (source + destinationCoordinate) / 2;
            squares[rookDestination] = squares[rookCoordinate].moveTo(rookDestination);
            squares[rookCoordinate] = null;
        }
        String castlingRights = withoutRightsOf(withoutRightsOf(board.castlingRights, source), destinationCoordinate);
        boolean doubleStep = movedPiece.getPieceType() == PieceType.PAWN && Math.abs(destinationCoordinate - source) == 16;
        Alliance next = movedPiece.getPieceAlliance() == Alliance.WHITE ? Alliance.BLACK : Alliance.WHITE;
        return new Board(squares, next, castlingRights, doubleStep ? (source + destinationCoordinate) / 2 : -1, this);
    }

    /**
     * Castling letters lost when a piece leaves or reaches the tile: a king's or a rook's home.
     */
    private static String withoutRightsOf(String castlingRights, int coordinate) {
        String lost = coordinate == 60 ? "KQ" : coordinate == 63 ? "K" : coordinate == 56 ? "Q"
                : coordinate == 4 ? "kq" : coordinate == 7 ? "k" : coordinate == 0 ? "q" : "";
        for (char letter : lost.toCharArray()) {
            castlingRights = castlingRights.replace(String.valueOf(letter), "");
        }
        return castlingRights;
    }

    /**
     * The move in Standard Algebraic Notation, e.g. "e4", "exd5", "Nbd7", "R1e2", "Qh4e1", "e8=Q",
     * "O-O-O", with "+" when it gives check.
     */
    @Override
    public String toString() {
        if (movedPiece == null) {
            return "";
        }
        String check = execute().currentPlayer().isInCheck() ? "+" : "";
        int source = getCurrentCoordinate();
        if (isCastlingMove()) {
            return (destinationCoordinate > source ? "O-O" : "O-O-O") + check;
        }
        String from = BoardUtils.getPositionAtCoordinate(source);
        String to = BoardUtils.getPositionAtCoordinate(destinationCoordinate);
        String capture = attackedPiece == null ? "" : "x";
        if (movedPiece.getPieceType() == PieceType.PAWN) {
            String promotion = isPawnPromotionMove() ? "=" + getPromotionPiece() : "";
            return (capture.isEmpty() ? "" : from.charAt(0) + capture) + to + promotion + check;
        }
        // Another piece of the same kind that can legally reach the destination makes the move
        // name its file, else its rank, else both.
        boolean ambiguous = false;
        boolean sameFile = false;
        boolean sameRank = false;
        Player mover = board.player(movedPiece.getPieceAlliance());
        for (Move other : mover.getLegalMoves()) {
            int otherSource = other.getCurrentCoordinate();
            if (otherSource != source && other.destinationCoordinate == destinationCoordinate
                    && other.movedPiece.getPieceType() == movedPiece.getPieceType()
                    && mover.makeMove(other).getMoveStatus().isDone()) {
                ambiguous = true;
                sameFile |= otherSource % 8 == source % 8;
                sameRank |= otherSource / 8 == source / 8;
            }
        }
        String origin = !ambiguous ? "" : !sameFile ? from.substring(0, 1) : !sameRank ? from.substring(1) : from;
        return movedPiece + origin + capture + to + check;
    }

    /**
     * A pawn move that promotes. Built from a move to the last rank (a promotion or not), it puts
     * the given piece on the destination.
     */
    public static class PromotionMove extends Move {

        private final Piece promotionPiece;

        public PromotionMove(Move pawnMove, Piece promotionPiece) {
            super(pawnMove.board, pawnMove.movedPiece, pawnMove.destinationCoordinate, pawnMove.attackedPiece, -1);
            this.promotionPiece = promotionPiece;
        }

        @Override
        public Piece getPromotionPiece() {
            return promotionPiece;
        }
    }

    /**
     * Finds the move of the side to move between two tiles.
     */
    public static class MoveFactory {

        private MoveFactory() {
        }

        /**
         * The move from source to destination (a queen promotion for a pawn reaching the last
         * rank), or a null move that is never done.
         */
        public static Move createMove(Board board, int source, int destination) {
            return find(board, source, destination, null);
        }

        /**
         * Like {@link #createMove}, promoting to a piece of the given type.
         */
        public static Move createPromotionMove(Board board, int source, int destination, PieceType type) {
            return find(board, source, destination, type);
        }

        private static Move find(Board board, int source, int destination, PieceType promotionType) {
            for (Move move : board.getAllLegalMoves()) {
                if (move.getCurrentCoordinate() == source && move.destinationCoordinate == destination
                        && (promotionType == null || move.promotionType() == promotionType)) {
                    return move;
                }
            }
            return NULL_MOVE;
        }
    }
}
