package app.pgn;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;

import model.Opening;

/**
 * Converts between FEN strings and boards.
 */
public final class FenUtils {

    private FenUtils() {
    }

    /**
     * Reads a FEN. The castling and en passant fields are kept as given (letters other than KQkq
     * and a text that names no square are dropped), and the move counters are not read.
     *
     * @throws IllegalArgumentException when the placement is not eight ranks of eight squares with
     *                                  one king for each side, or the side to move is not w or b
     */
    public static Board parseFen(String fen) {
        String[] fields = fen.trim().split("\\s+");
        String[] ranks = fields[0].split("/", -1);
        if (fields.length < 2 || ranks.length != 8) {
            throw new IllegalArgumentException("Invalid FEN: " + fen);
        }
        Piece[] squares = new Piece[64];
        int whiteKings = 0;
        int blackKings = 0;
        for (int row = 0; row < 8; row++) {
            int file = 0;
            for (char letter : ranks[row].toCharArray()) {
                Piece.PieceType type = Piece.typeOf(letter);
                if (letter >= '1' && letter <= '8') {
                    file += letter - '0';
                } else if (type == null || file > 7) {
                    throw new IllegalArgumentException("Invalid FEN: " + fen);
                } else {
                    Alliance alliance = Character.isUpperCase(letter) ? Alliance.WHITE : Alliance.BLACK;
                    squares[row * 8 + file] = Piece.create(type, alliance, row * 8 + file++);
                    whiteKings += letter == 'K' ? 1 : 0;
                    blackKings += letter == 'k' ? 1 : 0;
                }
            }
            if (file != 8) {
                throw new IllegalArgumentException("Invalid FEN: " + fen);
            }
        }
        boolean whiteToMove = fields[1].equalsIgnoreCase("w");
        if (whiteKings != 1 || blackKings != 1 || !whiteToMove && !fields[1].equalsIgnoreCase("b")) {
            throw new IllegalArgumentException("Invalid FEN: " + fen);
        }
        StringBuilder castlingRights = new StringBuilder();
        for (char letter : "KQkq".toCharArray()) {
            if (fields.length > 2 && fields[2].indexOf(letter) >= 0) {
                castlingRights.append(letter);
            }
        }
        int enPassantSquare = fields.length > 3 ? BoardUtils.getCoordinateAtPosition(fields[3]) : -1;
        return new Board(squares, whiteToMove ? Alliance.WHITE : Alliance.BLACK, castlingRights.toString(), enPassantSquare);
    }

    /**
     * Writes the board's FEN, e.g. "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1". The
     * move counters are always "0 1", as in the starting FENs that the app stores, so that a
     * position reached by different move orders has one FEN. The opening adds nothing.
     */
    public static String toFen(Board board, Opening opening) {
        return board + " 0 1";
    }
}
