/*
 * Builds a white opening's positions and repertoire moves through the repository, opens the score
 * details screen the way select training does, and checks its list of positions. `open` first
 * waits until the moves are readable, then builds the activity and drains the main looper until
 * loading ends. Rows are read back through the adapter, and `texts` flattens each row's text. The
 * last test counts the observers on the view model's LiveData by reflection, to show that pausing
 * and resuming adds none.
 */
package com.talvazo.chessrepertoiretrainer.ui.scoredetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import openings.di.OpeningsDatabaseModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import viewmodel.OpeningRepository;
import viewmodel.OpeningRepositoryTest;

@RunWith(RobolectricTestRunner.class)
public class ScoreDetailsActivityTest {
    /**
     * The side to move decides which positions count for a white opening: E4 is black to move, and
     * every other constant here is white to move.
     */
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    static final String E4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";
    static final String E4_E5 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2";
    static final String E4_E5_NF3_NC6 = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";
    static final String E4_C5 = "rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w KQkq c6 0 2";
    static final String E4_E6 = "rnbqkbnr/pppp1ppp/4p3/8/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 0 2";

    private final Application app = RuntimeEnvironment.getApplication();
    private final OpeningRepository repository = OpeningRepositoryTest.open(new OpeningsDatabaseModule(app));
    private ActivityController<ScoreDetailsActivity> controller;

    /**
     * Every test opening is white and version 1; the returned id is what positions and moves are
     * keyed on.
     */
    private long opening(String name) {
        Opening opening = new Opening();
        opening.openingName = name;
        opening.openingColor = OpeningColor.WHITE;
        opening.version = 1;
        return repository.saveOpening(opening);
    }

    /** A position with its results and, unless label is null, its repertoire move. */
    private void position(long openingId, String fen, int passes, int fails, int source, int destination, String label) {
        PositionRecord position = new PositionRecord();
        position.openingId = openingId;
        position.fenNotation = fen;
        position.passCounter = passes;
        position.failCounter = fails;
        // The id returned for the position is the one the optional move is attached to.
        long id = repository.insertPosition(position);
        // A null label stores a position that has results but no repertoire move, which the list
        // test uses to show such positions are dropped.
        if (label != null) {
            OpeningMove move = new OpeningMove();
            move.openingId = openingId;
            move.positionId = id;
            move.tileCoordinateSource = source;
            move.tileCoordinateDestination = destination;
            move.label = label;
            repository.insertMoves(move);
        }
    }

    /** Opens the screen as select training does, once the moves are stored, and waits for its list. */
    private ScoreDetailsActivity open(String name, long openingId, int moves) throws InterruptedException {
        // `moves` must equal the number of non-null labels stored, or the wait cannot end; the
        // screen only starts once all of them are readable.
        OpeningRepositoryTest.await(repository.getOpeningMoves(openingId), list -> list.size() == moves);
        Intent intent = new Intent(app, ScoreDetailsActivity.class)
                .putExtra("opening_name", name).putExtra("opening_color", 0);
        controller = Robolectric.buildActivity(ScoreDetailsActivity.class, intent);
        ScoreDetailsActivity activity = controller.setup().get();
        // Stops once the loading indicator leaves VISIBLE or the list gets an adapter, after at
        // most 200 rounds of a 10 ms sleep followed by draining the main looper so posted results
        // arrive.
        for (int i = 0; i < 200 && activity.findViewById(R.id.loading_indicator).getVisibility() == View.VISIBLE
                && ((ListView) activity.findViewById(R.id.positions_listView)).getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Depth-first in child order, so a comparison checks both the texts and their order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void eachScoredPositionShowsItsBoardMoveAndRate() throws Exception {
        long italian = opening("Italian");
        position(italian, E4_E5, 1, 3, 62, 45, "Nf3");
        position(italian, START, 1, 1, 52, 36, "e4");
        ListView list = open("Italian", italian, 2).findViewById(R.id.positions_listView);

        // E4_E5 is stored first and also comes first because it is the weaker: 1 pass of 4 answers
        // (25%) against 1 of 2 (50%).
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The Nf3 label is shown with the knight figure in place of the N, then the rate as
        // percent with passes over passes plus fails.
        assertEquals(Arrays.asList("♞f3", "25% (1/4)"), texts(row));
        // The mini board holds the position's pieces, tile0 being a8, and the move's arrow.
        FrameLayout board = row.findViewById(R.id.board_layout);
        ImageView a8 = board.findViewById(R.id.tile0).findViewById(R.id.tile_piece);
        // Tiles are numbered rank by rank from a8, so e4 is 4*8+4 = 36 and e2 is 6*8+4 = 52; the
        // move's 62 and 45 are g1 and f3 in the same numbering.
        ImageView e4 = board.findViewById(app.getResources().getIdentifier("tile36", "id", app.getPackageName()))
                .findViewById(R.id.tile_piece);
        ImageView e2 = board.findViewById(app.getResources().getIdentifier("tile52", "id", app.getPackageName()))
                .findViewById(R.id.tile_piece);
        assertNotNull(a8.getDrawable());
        assertNotNull(e4.getDrawable());
        assertEquals(null, e2.getDrawable());
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.moves_cloud_layout)).getChildCount());
        // A pawn move's label is shown as stored, with no figure.
        assertEquals(Arrays.asList("e4", "50% (1/2)"), texts(list.getAdapter().getView(1, null, list)));
    }

    @Test
    public void anOpeningWithNoScoresShowsTheEmptyList() throws Exception {
        long italian = opening("Italian");
        // Zero passes and zero fails give no rate, so the only position is not listed.
        position(italian, START, 0, 0, 52, 36, "e4");
        ScoreDetailsActivity activity = open("Italian", italian, 1);

        // With nothing to list, the screen leaves the adapter unset and hides the indicator.
        assertEquals(null, ((ListView) activity.findViewById(R.id.positions_listView)).getAdapter());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_indicator).getVisibility());
    }

    @Test
    public void onlyScoredPositionsOfTheTrainedSideWithAMoveAreListedWeakestFirst() throws Exception {
        long italian = opening("Italian");
        position(italian, START, 1, 1, 52, 36, "e4");
        position(italian, E4, 3, 0, 12, 28, "e5");
        position(italian, E4_E5, 1, 3, 62, 45, "Nf3");
        position(italian, E4_E5_NF3_NC6, 0, 0, 61, 34, "Bc4");
        position(italian, E4_C5, 2, 0, 0, 0, null);
        position(italian, E4_E6, 3, 1, 51, 35, "d4");
        // Five moves, not six, because E4_C5 is stored without one.
        ListView list = open("Italian", italian, 5).findViewById(R.id.positions_listView);

        List<String> fens = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            fens.add(((PositionRecord) list.getAdapter().getItem(i)).fenNotation);
        }
        // E4 is dropped as black to move, E4_E5_NF3_NC6 because it has no results, and E4_C5
        // because it has no move; the rest sort by rate: 25%, 50%, then 3 of 4 (75%).
        assertEquals(Arrays.asList(E4_E5, START, E4_E6), fens);
    }

    private static int observers(LiveData<?> data) throws Exception {
        // LiveData exposes no observer count, so this reads its private map by reflection; it
        // depends on that field keeping the name mObservers.
        Field field = LiveData.class.getDeclaredField("mObservers");
        field.setAccessible(true);
        return ((SafeIterableMap<?, ?>) field.get(data)).size();
    }

    @Test
    public void comingBackToTheScreenKeepsOneObserverOnEachStoredList() throws Exception {
        long italian = opening("Italian");
        position(italian, START, 1, 1, 52, 36, "e4");
        ScoreDetailsActivity activity = open("Italian", italian, 1);
        // Two pause and resume cycles; a count above 1 afterwards would mean the screen registers
        // again on each resume.
        controller.pause().resume().pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // A provider on the activity returns the activity-scoped view model the screen itself
        // observes.
        OpeningRepository model = new ViewModelProvider(activity).get(OpeningRepository.class);
        assertEquals(1, observers(model.getOpening("Italian", OpeningColor.WHITE)));
        assertEquals(1, observers(model.getPositions(italian)));
        assertEquals(1, observers(model.getOpeningMoves(italian)));
    }
}
