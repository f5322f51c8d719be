/*
 * Checks that FenUtils.parseFen and toFen are inverses on a set of valid FEN strings, including
 * side to move, castling rights and en-passant square. Malformed strings must make parseFen throw
 * a RuntimeException.
 */
package app.pgn;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FenUtilsTest {

    private static final String STANDARD = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    @Test
    public void roundTrip() {
        // Passing null as the second argument still yields the counters "0 1", which every
        // round-tripped string here ends with.
        assertEquals(STANDARD, FenUtils.toFen(Board.createStandardBoard(), null));
        assertEquals(20, Board.createStandardBoard().currentPlayer().getLegalMoves().size());
        for (String fen : new String[]{STANDARD,
                "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1",
                "r3k2r/8/8/8/8/8/8/R3K2R w Kq - 0 1",
                "4k3/8/8/8/8/8/8/4K3 b - - 0 1"}) {
            // Text parsed and printed again must come back unchanged, character for character.
            assertEquals(fen, FenUtils.toFen(FenUtils.parseFen(fen), null));
        }
        // The move counters are not read.
        assertEquals(Alliance.BLACK, FenUtils.parseFen("4k3/8/8/8/8/8/8/4K3 b - - x y").currentPlayer().getAlliance());
    }

    @Test
    public void rejection() {
        // The rejected cases are: no black king, only seven ranks, nine squares in one rank, "x"
        // as a piece letter, and "x" as the side to move.
        for (String fen : new String[]{"8/8/8/8/8/8/8/4K3 w - - 0 1",
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP w KQkq - 0 1",
                "rnbqkbnr/ppppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
                "rnbqkbxr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR x KQkq - 0 1"}) {
            try {
                FenUtils.parseFen(fen);
                // Reaching this line means parseFen accepted the string; the failure message names
                // that string.
                fail(fen);
            } catch (RuntimeException expected) {
                // rejected
            }
        }
    }
}
