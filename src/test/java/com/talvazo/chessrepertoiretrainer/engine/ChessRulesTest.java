/*
 * Tests the board engine directly, with no Android runtime: castling, en passant, promotion, pins
 * and check, and move names with disambiguation. Positions come from FenUtils.parseFen, and
 * results are compared as FEN strings from FenUtils.toFen or as move labels from Move.toString.
 * square maps names to indices from a8 = 0 to h1 = 63, move builds a move from a four-character
 * from-to string, and play applies several, checking that each one is done. labels lists the legal
 * moves from one square, or the castling moves when given null.
 */
package com.talvazo.chessrepertoiretrainer.engine;

import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.MoveTransition;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Knight;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.pgn.FenUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ChessRulesTest {

    /**
     * Indices run row by row from a8, so e4, on the fifth row from the top, is 4 * 8 + 4 = 36.
     * Unknown names and null give -1.
     */
    private static int square(String name) {
        return BoardUtils.getCoordinateAtPosition(name);
    }

    private static Move move(Board board, String fromTo) {
        // The first two characters are the source and the rest the destination. createMove picks
        // no promotion piece.
        return Move.MoveFactory.createMove(board, square(fromTo.substring(0, 2)), square(fromTo.substring(2)));
    }

    /** Plays moves given as "e2e4" and returns the board after them. */
    private static Board play(Board board, String... moves) {
        for (String fromTo : moves) {
            // Each move must be done, or the assert fails naming that move. The next move is built
            // on the board the transition returns.
            MoveTransition transition = board.currentPlayer().makeMove(move(board, fromTo));
            assertTrue(fromTo, transition.getMoveStatus().isDone());
            board = transition.getToBoard();
        }
        return board;
    }

    private static List<String> labels(Board board, String from) {
        List<String> labels = new ArrayList<>();
        for (Move move : board.getAllLegalMoves()) {
            // A null from selects castling moves; otherwise it selects moves leaving that square.
            if (from == null ? move.isCastlingMove() : move.getCurrentCoordinate() == square(from)) {
                labels.add(move.toString());
            }
        }
        return labels;
    }

    private static String fen(Board board) {
        return FenUtils.toFen(board, null);
    }

    @Test
    public void squareNames() {
        assertEquals(0, square("a8"));
        assertEquals(63, square("h1"));
        assertEquals(36, square("e4"));
        assertEquals("e4", BoardUtils.getPositionAtCoordinate(36));
        assertEquals(-1, square("i9"));
        assertEquals(-1, square(null));
    }

    @Test
    public void castling() {
        Board board = FenUtils.parseFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        assertEquals(Arrays.asList("O-O", "O-O-O"), labels(board, null));
        // Castling short removes both of White's rights: KQkq becomes kq.
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 0 1", fen(play(board, "e1g1")));
        // The a1 rook steps out and back, which loses Q even though it returns. Black's O-O-O
        // loses kq, so only K is left.
        assertEquals("2kr3r/8/8/8/8/8/8/R3K2R b K - 0 1", fen(play(board, "a1a2", "e8c8", "a2a1")));
        // Moving the h1 rook loses K only.
        assertEquals("r3k2r/8/8/8/8/8/7R/R3K3 b Qkq - 0 1", fen(play(board, "h1h2")));
        // Not through an attacked square, and not out of check.
        assertEquals(Arrays.asList("O-O-O"), labels(FenUtils.parseFen("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq - 0 1"), null));
        assertTrue(labels(FenUtils.parseFen("r3k2r/8/8/8/8/8/4r3/R3K2R w KQkq - 0 1"), null).isEmpty());
    }

    @Test
    public void enPassant() {
        Board board = play(FenUtils.parseFen("4k3/8/8/8/3p4/8/4P3/4K3 w - - 0 1"), "e2e4");
        assertEquals("4k3/8/8/8/3pP3/8/8/4K3 b - e3 0 1", fen(board));
        Piece pawn = board.getEnPassantPawn();
        // The pawn stands on e4 (36). One row of 8 against White's direction gives 44, which is
        // e3, the square the double step passed.
        assertEquals(square("e3"), pawn.getPiecePosition() + pawn.getPieceAlliance().getOppositeDirection() * 8);
        assertEquals("dxe3", move(board, "d4e3").toString());
        assertEquals("4k3/8/8/8/8/4p3/8/4K3 w - - 0 1", fen(play(board, "d4e3")));
        // Only right after the double step.
        Board later = play(board, "e8d8", "e1d1");
        // After one move each, the capture on e3 is no longer allowed.
        assertFalse(later.currentPlayer().makeMove(move(later, "d4e3")).getMoveStatus().isDone());
    }

    @Test
    public void promotion() {
        Board board = FenUtils.parseFen("1n2k3/P7/8/8/8/8/8/4K3 w - - 0 1");
        // Capturing on b8 with a queen or rook checks the e8 king along the eighth rank, so those
        // two labels end in "+". A bishop or knight there does not check.
        assertEquals(Arrays.asList("a8=Q", "a8=R", "a8=B", "a8=N", "axb8=Q+", "axb8=R+", "axb8=B", "axb8=N"), labels(board, "a7"));
        Move move = move(board, "a7a8");
        assertTrue(move.isPawnPromotionMove());
        Piece queen = move.getPromotionPiece();
        // createMove's promotion piece is a queen. It is replaced by a knight of the same side on
        // the same square.
        Move knightMove = new Move.PromotionMove(move, new Knight(queen.getPieceAlliance(), queen.getPiecePosition()));
        assertEquals("Nn2k3/8/8/8/8/8/8/4K3 b - - 0 1", fen(board.currentPlayer().makeMove(knightMove).getToBoard()));
        // createPromotionMove takes the piece type directly, here a bishop capturing on b8.
        Move bishopCapture = Move.MoveFactory.createPromotionMove(board, square("a7"), square("b8"), Piece.PieceType.BISHOP);
        assertEquals("1B2k3/8/8/8/8/8/8/4K3 b - - 0 1", fen(board.currentPlayer().makeMove(bishopCapture).getToBoard()));
    }

    @Test
    public void checkAndPinnedPieces() {
        // The e2 knight is pinned against the e1 king by the e8 rook. Moving it is refused as
        // LEAVES_PLAYER_IN_CHECK, and the transition returns the same board.
        Board pinned = FenUtils.parseFen("4r1k1/8/8/8/8/8/4N3/1N2K3 w - - 0 1");
        MoveTransition transition = pinned.currentPlayer().makeMove(move(pinned, "e2c3"));
        assertEquals(MoveTransition.MoveStatus.LEAVES_PLAYER_IN_CHECK, transition.getMoveStatus());
        assertSame(pinned, transition.getToBoard());
        // A null move, and e1e3, which a king cannot play, are not done either.
        assertFalse(pinned.currentPlayer().makeMove(null).getMoveStatus().isDone());
        assertFalse(pinned.currentPlayer().makeMove(move(pinned, "e1e3")).getMoveStatus().isDone());

        // The d7 pawn checks e8 and the d2 pawn checks e1, so both kings stand in check. Only a
        // move that ends White's check, such as the king taking on d2, is done.
        Board checked = FenUtils.parseFen("4k3/3P4/8/8/8/8/3p3P/4K3 w - - 0 1");
        assertTrue(checked.whitePlayer().isInCheck() && checked.blackPlayer().isInCheck());
        assertEquals(square("e1"), checked.currentPlayer().getPlayerKing().getPiecePosition());
        assertFalse(checked.currentPlayer().makeMove(move(checked, "h2h3")).getMoveStatus().isDone());
        assertTrue(checked.currentPlayer().makeMove(move(checked, "e1d2")).getMoveStatus().isDone());
        assertFalse(Board.createStandardBoard().whitePlayer().isInCheck());
    }

    @Test
    public void sanWithDisambiguation() {
        // Knights on b8 and f6 both reach d7, so the file is named. Rooks on e1 and e3 share a
        // file, so the rank is named instead. Queens on h1, e4 and h4 all reach e1, and h4 shares
        // a file with h1 and a rank with e4, so both are named.
        assertEquals("Nbd7", move(FenUtils.parseFen("rn2k3/8/5n2/8/8/8/8/4K3 b - - 0 1"), "b8d7").toString());
        assertEquals("R1e2", move(FenUtils.parseFen("k7/8/8/8/8/4R3/8/4R1K1 w - - 0 1"), "e1e2").toString());
        assertEquals("Qh4e1", move(FenUtils.parseFen("6k1/8/8/8/4Q2Q/8/8/K6Q w - - 0 1"), "h4e1").toString());
        // A pinned knight does not make the other one name its file.
        assertEquals("Nc3", move(FenUtils.parseFen("4r1k1/8/8/8/8/8/4N3/1N2K3 w - - 0 1"), "b1c3").toString());
        Board board = play(Board.createStandardBoard(), "e2e4", "d7d5");
        // A pawn capture names its starting file. After d7d5 the diagonal from b5 to e8 is open,
        // so Bb5 gives check.
        assertEquals("exd5", move(board, "e4d5").toString());
        assertEquals("Bb5+", move(board, "f1b5").toString());
    }
}
