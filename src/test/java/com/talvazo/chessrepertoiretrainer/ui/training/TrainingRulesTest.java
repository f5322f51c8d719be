/*
 * Builds a small repertoire in memory from UCI move strings and checks which lines
 * TrainingPresenterImpl.collectLines returns for different depth limits and trained colours. store
 * walks each line from the standard start, keeps one PositionRecord per FEN and adds a move to a
 * position only once. lines runs collectLines and turns each result into sorted, space-joined
 * labels. The opening, positions and moves fields are shared by both helpers, so every line must
 * be stored before lines reads them. A one-element array carries the count of stored moves the
 * board rejects.
 */
package com.talvazo.chessrepertoiretrainer.ui.training;

import static org.junit.Assert.assertEquals;

import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.pgn.FenUtils;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;

import org.junit.Test;

/** The rules a training run rests on: which lines it plays within the depths. */
public class TrainingRulesTest {
    /**
     * Its colour is read by collectLines and passed to FenUtils.toFen, so changing it between
     * calls changes which side the lines must end with.
     */
    private final Opening opening = new Opening();
    /**
     * Positions keyed by FEN, so lines that pass through the same position share one record and
     * one id.
     */
    private final Map<String, PositionRecord> positions = new HashMap<>();
    /**
     * Stored moves keyed by the id of the position they are played from.
     */
    private final Map<Long, List<OpeningMove>> moves = new HashMap<>();

    /** Stores the moves "e2e4 e7e5 ..." from the start as the repertoire holds them. */
    private void store(String line) {
        Board board = Board.createStandardBoard();
        for (String uci : line.split(" ")) {
            // Ids are handed out as size + 1 at creation, so the start position, stored first,
            // always gets id 1, which the test relies on later.
            PositionRecord position = positions.computeIfAbsent(FenUtils.toFen(board, opening), fen -> {
                PositionRecord record = new PositionRecord();
                record.id = positions.size() + 1;
                record.fenNotation = fen;
                return record;
            });
            // The first two characters are the source square and the rest the destination, so
            // "g1f3" goes from g1 to f3.
            Move move = Move.MoveFactory.createMove(board, BoardUtils.getCoordinateAtPosition(uci.substring(0, 2)),
                    BoardUtils.getCoordinateAtPosition(uci.substring(2)));
            moves.computeIfAbsent(position.id, id -> new ArrayList<>());
            // Moves are matched by label, so the e2e4 that opens two stored lines is added from
            // the start position just once.
            if (moves.get(position.id).stream().noneMatch(stored -> stored.label.equals(move.toString()))) {
                // The id mixes the map size with the count at this position, e.g. the first move
                // from the start gets 1 * 10 + 0 = 10.
                moves.get(position.id).add(stored(move, moves.size() * 10 + moves.get(position.id).size()));
            }
            // Plays the move to reach the position the next move in the line is keyed by.
            board = board.currentPlayer().makeMove(move).getToBoard();
        }
    }

    private static OpeningMove stored(Move move, long id) {
        OpeningMove stored = new OpeningMove();
        stored.id = id;
        stored.tileCoordinateSource = move.getCurrentCoordinate();
        stored.tileCoordinateDestination = move.getDestinationCoordinate();
        stored.label = move.toString();
        return stored;
    }

    /**
     * Sorting makes the assertions independent of the order in which collectLines returns lines.
     */
    private List<String> lines(int minDepth, int maxDepth, int[] illegalMoves) {
        List<String> lines = new ArrayList<>();
        for (List<OpeningMove> line : TrainingPresenterImpl.collectLines(Board.createStandardBoard(), opening, positions, moves,
                minDepth, maxDepth, illegalMoves)) {
            StringBuilder text = new StringBuilder();
            for (OpeningMove move : line) {
                // A space goes only between labels, never before the first.
                text.append(text.length() == 0 ? "" : " ").append(move.label);
            }
            lines.add(text.toString());
        }
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void theLinesAreCutAtTheMaxDepthEndWithTheTrainedSideAndReachTheMinDepth() {
        opening.openingColor = OpeningColor.WHITE;
        store("e2e4 e7e5 g1f3 b8c6 f1b5");
        store("e2e4 c7c5 g1f3");
        store("d2d4");
        int[] illegal = {0};
        // With White and a maximum depth of 2, the five-move line is cut after White's second
        // move, Nf3.
        assertEquals(List.of("d4", "e4 c5 Nf3", "e4 e5 Nf3"), lines(1, 2, illegal));
        assertEquals(List.of("d4", "e4 c5 Nf3", "e4 e5 Nf3 Nc6 Bb5"), lines(1, 3, illegal));
        // Cut after move 1, the two e4 lines are one.
        assertEquals(List.of("d4", "e4"), lines(1, 1, illegal));
        // A minimum depth of 2 drops d4, which stops after the first move.
        assertEquals(List.of("e4 c5 Nf3", "e4 e5 Nf3"), lines(2, 2, illegal));
        // Every stored move was legal, so the counter is still 0.
        assertEquals(0, illegal[0]);

        opening.openingColor = OpeningColor.BLACK;
        // With Black, lines must end on a Black move: the trailing Nf3 and Bb5 are dropped, and
        // d4, which has no stored reply, is gone.
        assertEquals(List.of("e4 c5", "e4 e5 Nf3 Nc6"), lines(1, 3, illegal));

        // A stored move that the board does not allow is left out and counted.
        OpeningMove illegalMove = new OpeningMove();
        illegalMove.id = 99;
        illegalMove.tileCoordinateSource = BoardUtils.getCoordinateAtPosition("e2");
        illegalMove.tileCoordinateDestination = BoardUtils.getCoordinateAtPosition("e5");
        illegalMove.label = "e5";
        // Added to position 1, the start, as a pawn move from e2 to e5 that the board refuses.
        moves.get(1L).add(illegalMove);
        assertEquals(List.of("e4 c5", "e4 e5 Nf3 Nc6"), lines(1, 3, illegal));
        // The result is unchanged, and the shared counter has risen from 0 to 1 for the one
        // rejected move.
        assertEquals(1, illegal[0]);
    }
}
