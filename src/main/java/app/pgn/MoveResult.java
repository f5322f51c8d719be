package app.pgn;

import java.util.List;

/**
 * The SAN tokens of one line of a game, and whether every one of them is a well-formed move.
 */
public class MoveResult {

    private final List<String> moves;
    private final boolean valid;

    MoveResult(List<String> moves, boolean valid) {
        this.moves = moves;
        this.valid = valid;
    }

    public List<String> getMoves() {
        return moves;
    }

    public boolean isValid() {
        return valid;
    }
}
