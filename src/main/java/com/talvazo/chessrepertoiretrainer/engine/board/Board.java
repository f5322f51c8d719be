package com.talvazo.chessrepertoiretrainer.engine.board;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece.PieceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An immutable position. Playing a move makes a new board that remembers the move.
 */
public class Board {

    private static final PieceType[] BACK_RANK = {PieceType.ROOK, PieceType.KNIGHT, PieceType.BISHOP,
            PieceType.QUEEN, PieceType.KING, PieceType.BISHOP, PieceType.KNIGHT, PieceType.ROOK};

    private final Piece[] squares;
    private final Alliance nextMoveMaker;
    /** The castling letters still held, in KQkq order; "" for none. */
    final String castlingRights;
    /** The square a pawn has just passed over with a double step, or -1. */
    final int enPassantSquare;
    private final Move transitionMove;
    private final Player whitePlayer;
    private final Player blackPlayer;

    /**
     * A position with squares[i] on tile i (null for empty), the side to move, the castling letters
     * (any of "KQkq") and the en passant target tile or -1.
     */
    public Board(Piece[] squares, Alliance nextMoveMaker, String castlingRights, int enPassantSquare) {
        this(squares, nextMoveMaker, castlingRights, enPassantSquare, Move.NULL_MOVE);
    }

    Board(Piece[] squares, Alliance nextMoveMaker, String castlingRights, int enPassantSquare, Move transitionMove) {
        this.squares = squares.clone();
        this.nextMoveMaker = nextMoveMaker;
        this.castlingRights = castlingRights;
        this.enPassantSquare = enPassantSquare;
        this.transitionMove = transitionMove;
        this.whitePlayer = new Player(this, Alliance.WHITE);
        this.blackPlayer = new Player(this, Alliance.BLACK);
    }

    public static Board createStandardBoard() {
        Piece[] squares = new Piece[64];
        for (int file = 0; file < 8; file++) {
            squares[file] = Piece.create(BACK_RANK[file], Alliance.BLACK, file);
            squares[8 + file] = Piece.create(PieceType.PAWN, Alliance.BLACK, 8 + file);
            squares[48 + file] = Piece.create(PieceType.PAWN, Alliance.WHITE, 48 + file);
            squares[56 + file] = Piece.create(BACK_RANK[file], Alliance.WHITE, 56 + file);
        }
        return new Board(squares, Alliance.WHITE, "KQkq", -1);
    }

    public Player currentPlayer() {
        return player(nextMoveMaker);
    }

    public Player whitePlayer() {
        return whitePlayer;
    }

    public Player blackPlayer() {
        return blackPlayer;
    }

    public Tile getTile(int coordinate) {
        return new Tile(coordinate, squares[coordinate]);
    }

    /**
     * The pseudo-legal moves of the side to move (see {@link Player#getLegalMoves()}).
     */
    public Collection<Move> getAllLegalMoves() {
        return currentPlayer().getLegalMoves();
    }

    /**
     * The pieces of both sides.
     */
    public Collection<Piece> getAllPieces() {
        List<Piece> pieces = new ArrayList<>();
        for (Piece piece : squares) {
            if (piece != null) {
                pieces.add(piece);
            }
        }
        return pieces;
    }

    /**
     * The opponent's pawn that has just advanced two squares and may be taken en passant, or null.
     */
    public Piece getEnPassantPawn() {
        if (enPassantSquare < 0) {
            return null;
        }
        Piece pawn = piece(enPassantSquare + nextMoveMaker.getOppositeDirection() * 8);
        return pawn != null && pawn.getPieceType() == PieceType.PAWN && pawn.getPieceAlliance() != nextMoveMaker ? pawn : null;
    }

    /**
     * The move that made this board; for a board that was built, a null move whose board is null.
     */
    public Move getTransitionMove() {
        return transitionMove;
    }

    Piece piece(int coordinate) {
        return coordinate < 0 || coordinate > 63 ? null : squares[coordinate];
    }

    Piece[] squares() {
        return squares.clone();
    }

    Player player(Alliance alliance) {
        return alliance == Alliance.WHITE ? whitePlayer : blackPlayer;
    }

    /**
     * The first four FEN fields (placement, side to move, castling, en passant), which identify
     * the position.
     */
    @Override
    public String toString() {
        StringBuilder fen = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            if (i > 0 && i % 8 == 0) {
                fen.append('/');
            }
            int last = fen.length() - 1;
            if (squares[i] != null) {
                String letter = squares[i].toString();
                fen.append(squares[i].getPieceAlliance() == Alliance.WHITE ? letter : letter.toLowerCase());
            } else if (last >= 0 && Character.isDigit(fen.charAt(last))) {
                fen.setCharAt(last, (char) (fen.charAt(last) + 1));
            } else {
                fen.append('1');
            }
        }
        return fen.append(nextMoveMaker == Alliance.WHITE ? " w " : " b ")
                .append(castlingRights.isEmpty() ? "-" : castlingRights)
                .append(' ')
                .append(enPassantSquare < 0 ? "-" : BoardUtils.getPositionAtCoordinate(enPassantSquare))
                .toString();
    }
}
