package app.pgn;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits the move text of one line of a game into its SAN tokens and checks their form: castling
 * with O or 0, and promotion with or without '=', as PgnParser reads them.
 */
public final class MoveGenerator {

    private static final Pattern SAN = Pattern.compile(
            "^(O-O(-O)?|0-0(-0)?|[KQRBN][a-h]?[1-8]?x?[a-h][1-8]|[a-h](x[a-h])?[1-8](=?[QRBN])?)[+#]?[!?]*$");

    private MoveGenerator() {
    }

    public static MoveResult parseGame(PgnGame game, String moveText, String resultToken) {
        List<String> moves = new ArrayList<>(PgnParser.parseMoves(moveText.trim()));
        // The result token ends the move text and is not a move.
        if (!moves.isEmpty() && moves.get(moves.size() - 1).equals(resultToken)) {
            moves.remove(moves.size() - 1);
        }
        boolean valid = true;
        for (String move : moves) {
            valid &= SAN.matcher(move).matches();
        }
        return new MoveResult(moves, valid);
    }
}
