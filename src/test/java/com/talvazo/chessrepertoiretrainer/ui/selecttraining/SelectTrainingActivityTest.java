/*
 * Drives the select training screen: its opening tree, the stats per opening, the buttons and the
 * reset dialog. Data is written through the screen's own view model, and `reload` pauses and
 * resumes the screen, then waits for its progress layout to hide. `choose` walks the nested tree
 * the way a tap does: colour group, then folder, then opening. The tests then read the screen's
 * grouping lists and stats map directly, as well as the intents, toasts and dialogs it produces.
 */
package com.talvazo.chessrepertoiretrainer.ui.selecttraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Opening;
import model.OpeningColor;
import model.PositionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import viewmodel.OpeningRepository;
import viewmodel.OpeningRepositoryTest;

@RunWith(RobolectricTestRunner.class)
public class SelectTrainingActivityTest {
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    static final String E4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";
    static final String E4_E5 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2";
    static final String E4_E5_NF3_NC6 = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up screen.
     */
    private final ActivityController<SelectTrainingActivity> controller =
            Robolectric.buildActivity(SelectTrainingActivity.class).setup();
    private final SelectTrainingActivity activity = controller.get();
    /**
     * The same activity-scoped view model the screen reads, so rows stored here are the screen's
     * own data.
     */
    private final OpeningRepository repository = new ViewModelProvider(activity).get(OpeningRepository.class);

    private long opening(String name, OpeningColor color, String folder, int version) {
        Opening opening = new Opening();
        opening.openingName = name;
        opening.openingColor = color;
        opening.openingFolder = folder;
        opening.version = version;
        return repository.saveOpening(opening);
    }

    /**
     * Every field is filled so the reset test can check that all but the counters survive.
     */
    private PositionRecord position(long openingId, String fen, int passes, int fails) {
        PositionRecord position = new PositionRecord();
        position.openingId = openingId;
        position.fenNotation = fen;
        position.passCounter = passes;
        position.failCounter = fails;
        position.tag = "comment " + fen.length();
        position.lastResults = "pff";
        position.lastResultTimestampInHours = 7;
        position.positionDepth = 3;
        position.favorite = 1;
        position.fensLeadingToCurrentFen = "a b";
        position.id = repository.insertPosition(position);
        return position;
    }

    /** Italian (white, with results), Sicilian (black, none) and Empty (white, no positions). */
    private long seed() {
        long italian = opening("Italian", OpeningColor.WHITE, "Main", 1);
        position(italian, START, 0, 0);
        position(italian, E4, 0, 0);
        position(italian, E4_E5, 1, 2);
        position(italian, E4_E5_NF3_NC6, 0, 1);
        // The folder " " and the version 0 belong only to Sicilian; the blank folder is listed as
        // Untitled.
        long sicilian = opening("Sicilian", OpeningColor.BLACK, " ", 0);
        position(sicilian, START, 0, 0);
        position(sicilian, E4, 0, 0);
        opening("Empty", OpeningColor.WHITE, "Main", 1);
        // Data was stored after the first setup, so the screen must load again.
        reload();
        return italian;
    }

    private void reload() {
        // The pause and resume makes the screen reload; up to 200 rounds wait for the progress
        // layout to leave VISIBLE, and the assertion fails the test if loading never ends.
        controller.pause().resume();
        for (int i = 0; i < 200 && activity.findViewById(R.id.progressLayout).getVisibility() == View.VISIBLE; i++) {
            idle();
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressLayout).getVisibility());
    }

    private static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that helpers and tests need no throws clause.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the opening's row in the tree as a user would: colour group, folder, then the opening. */
    private View choose(String color, String folderKey, String openingKey) {
        ExpandableListView tree = activity.findViewById(R.id.openingsListView);
        // Indexes come from the screen's own lists, so the taps follow whatever order it sorted
        // into.
        int group = activity.openingGroups.indexOf(color);
        int child = ((List) activity.groupChildren.get(color)).indexOf(folderKey);
        int row = ((List) activity.childKeys.get(folderKey)).indexOf(openingKey);
        tree.expandGroup(group);
        // Each folder is itself an ExpandableListView, handed out as a child view of the colour
        // group.
        ExpandableListView folder = (ExpandableListView) tree.getExpandableListAdapter()
                .getChildView(group, child, false, null, tree);
        folder.expandGroup(0);
        View view = folder.getExpandableListAdapter().getChildView(0, row, false, null, folder);
        // Flat position 1 + row, because position 0 of the expanded folder is its header row.
        folder.performItemClick(view, 1 + row, row);
        idle();
        return view;
    }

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

    private boolean enabled(int buttonId) {
        return activity.findViewById(buttonId).isEnabled();
    }

    @Test
    public void theTreeShowsEachOpeningWithItsRateCoverageAndEcoCodes() {
        seed();
        assertEquals(Arrays.asList("Black", "White"), activity.openingGroups);
        assertEquals(Arrays.asList("w_Main"), activity.groupChildren.get("White"));
        assertEquals(Arrays.asList("b_Untitled"), activity.groupChildren.get("Black"));
        // Folder and opening keys carry a colour prefix; within a folder the openings are in name
        // order, so Empty precedes Italian.
        assertEquals(Arrays.asList("w_Empty", "w_Italian"), activity.childKeys.get("w_Main"));
        assertEquals(Arrays.asList("Italian", "25% (1/4)", "50% (1/2)", "B00, C20, C44"),
                texts(choose("White", "w_Main", "w_Italian")));
        assertEquals(Arrays.asList("*Sicilian", "N/A", "0% (0/1)", "B00"),
                texts(choose("Black", "b_Untitled", "b_Sicilian")));
    }

    @Test
    public void theStatsCountResultsAndTheOwnSidesPositions() {
        seed();
        // Rate: 1 pass of 1 + 3 answers; coverage: of the two white-to-move positions after the
        // start, one has a pass; the ECO codes of every position, sorted.
        assertEquals(Arrays.asList(25, 1, 3, 50, 1, 2, "B00, C20, C44", 1), activity.openingStats.get("w_Italian"));
        // A black opening counts the black-to-move positions from 0; with no answers no rate.
        assertEquals(Arrays.asList(-1, 0, 0, 0, 0, 1, "B00", 0), activity.openingStats.get("b_Sicilian"));
        // No positions at all: the counts stay at their start.
        assertEquals(Arrays.asList(-1, 0, 0, -1, 0, -1, "", 1), activity.openingStats.get("w_Empty"));
    }

    @Test
    public void choosingAnOpeningEnablesTheButtonsThatApply() {
        seed();
        int[] all = {R.id.startTrainingButton, R.id.startFlashCardsButton, R.id.scoreDetailsButton, R.id.resetButton};
        for (int id : all) {
            assertFalse(enabled(id));
        }
        // With nothing chosen, the screen only shows this toast.
        activity.onStartTrainingButtonClick();
        assertEquals("Please select an opening first.", ShadowToast.getTextOfLatestToast());

        // Empty has no positions: training and flash cards are allowed, while score details and
        // reset stay off.
        choose("White", "w_Main", "w_Empty");
        assertTrue(enabled(R.id.startTrainingButton) && enabled(R.id.startFlashCardsButton));
        assertFalse(enabled(R.id.scoreDetailsButton) || enabled(R.id.resetButton));

        choose("White", "w_Main", "w_Italian");
        for (int id : all) {
            assertTrue(enabled(id));
        }
        // A second tap deselects.
        choose("White", "w_Main", "w_Italian");
        for (int id : all) {
            assertFalse(enabled(id));
        }
    }

    @Test
    public void eachStartButtonOpensItsScreenForTheChosenOpening() {
        seed();
        choose("Black", "b_Untitled", "b_Sicilian");
        String[][] screens = {
                {"startTrainingButton", "com.talvazo.chessrepertoiretrainer.ui.training.TrainingActivity"},
                {"startFlashCardsButton", "com.talvazo.chessrepertoiretrainer.ui.flashtraining.FlashTrainingActivity"},
                {"scoreDetailsButton", "com.talvazo.chessrepertoiretrainer.ui.scoredetails.ScoreDetailsActivity"}};
        // Buttons are found by resource name; getNextStartedActivity takes each intent off the
        // queue, so every round sees the one it just started.
        for (String[] screen : screens) {
            activity.findViewById(activity.getResources().getIdentifier(screen[0], "id", activity.getPackageName()))
                    .performClick();
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen[1], started.getComponent().getClassName());
            assertEquals("Sicilian", started.getStringExtra("opening_name"));
            // 1 is the colour code for black.
            assertEquals(1, started.getIntExtra("opening_color", -1));
        }
    }

    @Test
    public void resetAsksThenZeroesOnlyTheOpeningsCounters() throws Exception {
        long italian = seed();
        // Snapshot before the reset, to compare against field by field.
        List<PositionRecord> before = OpeningRepositoryTest.await(repository.getPositions(italian), list -> true);
        choose("White", "w_Main", "w_Italian");
        activity.findViewById(R.id.resetButton).performClick();
        idle();
        // Reset first asks for confirmation; the positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The reset is written in the background, so this waits until every counter reads zero.
        List<PositionRecord> after = OpeningRepositoryTest.await(repository.getPositions(italian),
                list -> list.stream().allMatch(p -> p.passCounter == 0 && p.failCounter == 0));
        assertEquals(before.size(), after.size());
        // Compared by index, so both lists must come back in the same order.
        for (int i = 0; i < after.size(); i++) {
            PositionRecord was = before.get(i);
            PositionRecord is = after.get(i);
            assertEquals(Arrays.asList(was.id, was.fenNotation, was.tag, was.openingId, was.lastResults,
                            was.lastResultTimestampInHours, was.positionDepth, was.favorite, was.fensLeadingToCurrentFen),
                    Arrays.asList(is.id, is.fenNotation, is.tag, is.openingId, is.lastResults,
                            is.lastResultTimestampInHours, is.positionDepth, is.favorite, is.fensLeadingToCurrentFen));
        }
        reload();
        // With no answers left: no rate (-1), coverage 0 of the same 2 positions, and the ECO
        // codes and last entry unchanged.
        assertEquals(Arrays.asList(-1, 0, 0, 0, 0, 2, "B00, C20, C44", 1), activity.openingStats.get("w_Italian"));
    }
}
