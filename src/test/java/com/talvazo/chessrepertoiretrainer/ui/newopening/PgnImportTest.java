/*
 * Opens a stored Black opening on the create-opening screen, then drives PGN import as a user
 * would. `importPgn` writes the file to the cache folder, clicks through the import dialogs,
 * checks the picker intent and answers it with a content URI that `PgnProvider` serves. Each test
 * calls `open` first, which registers the provider and sets the `controller`, `activity`,
 * `repository` and `opening` fields that the helpers share. Results are read back from the
 * repository (move labels, position tags, leading FENs) or from the latest dialog and toast.
 * `until` and `movesLoadedAtToast` run the main looper between checks, so queued work has a chance
 * to finish.
 */
package com.talvazo.chessrepertoiretrainer.ui.newopening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewmodel.OpeningRepositoryTest.await;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import viewmodel.OpeningRepository;

/** PGN import as the user starts it: the import button, the file picker (request 42) and its result. */
@RunWith(RobolectricTestRunner.class)
public class PgnImportTest {
    /**
     * The activity controller is kept so that a test can recreate the screen.
     */
    private ActivityController<CreateNewOpeningActivity> controller;
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private CreateNewOpeningActivity activity;
    private OpeningRepository repository;
    private Opening opening;

    /** Serves the picked file as a document provider would: its name and its bytes. */
    public static class PgnProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the cache file of that same name read-only, which is where `importPgn` writes
            // it.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/x-chess-pgn";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write operations do nothing, because the import only queries and reads.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private void until(Check check) throws Exception {
        // Allows up to 1000 rounds of looper idle plus a 5 ms sleep, stopping as soon as the check
        // holds.
        for (int i = 0; i < 1000 && !check.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs the tasks that the last background step posted before the final
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.holds());
    }

    /** Opens a stored Black opening with the given start, as edit openings does. */
    private void open(String startFen) throws Exception {
        // The "pgn.test" authority matches the URI that `importPgn` returns from the picker.
        Robolectric.setupContentProvider(PgnProvider.class, "pgn.test");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateNewOpeningActivity.class)
                .putExtra("opening_name", "Test").putExtra("opening_color", 1);
        controller = Robolectric.buildActivity(CreateNewOpeningActivity.class, intent).setup();
        activity = controller.get();
        repository = new ViewModelProvider(activity).get(OpeningRepository.class);
        opening = new Opening();
        opening.openingName = "Test";
        opening.openingColor = OpeningColor.BLACK;
        opening.version = 1;
        opening.initialPositionFen = startFen;
        opening.id = repository.saveOpening(opening);
        // The board shows the opening's start: a king on e8, seen from either side.
        until(() -> activity.movesListView.getAdapter() != null && (square(4).getDrawable() != null || square(59).getDrawable() != null));
    }

    private ImageView square(int tile) {
        ViewGroup board = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.chessBoardFrame).getView();
        return (ImageView) ((ViewGroup) board.getChildAt(tile / 8)).getChildAt(tile % 8);
    }

    private AlertDialog dialog() {
        // Each call returns whichever dialog is newest at that moment, so successive calls can
        // reach different dialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Import button, "PGN file", proceed, then the picker's answer with the file. */
    private void importPgn(String pgn) throws Exception {
        // The file name must match the URI's last segment, "test.pgn".
        Files.write(new File(activity.getCacheDir(), "test.pgn").toPath(), pgn.getBytes(StandardCharsets.UTF_8));
        activity.importButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the first dialog's list is the PGN file choice.
        dialog().getListView().performItemClick(new View(activity), 0, 0);
        // The positive button is pressed twice, each time on whichever dialog is newest then.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
        // Answers request 42 with `RESULT_OK` and the provider URI, which starts the import.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://pgn.test/test.pgn")));
    }

    private List<String> labels() throws Exception {
        List<String> labels = new ArrayList<>();
        // Takes the repository's current list, whatever it holds (the predicate accepts any list);
        // tests sort the labels before comparing them.
        for (OpeningMove move : await(repository.getOpeningMoves(opening.id), list -> true)) {
            labels.add(move.label);
        }
        return labels;
    }

    private String tag(String fenStart) throws Exception {
        for (PositionRecord position : await(repository.getPositions(opening.id), list -> true)) {
            // Returns the tag of the first position whose FEN starts with the prefix, or null if
            // no position matches.
            if (position.fenNotation.startsWith(fenStart)) {
                return position.tag;
            }
        }
        return null;
    }

    /** The texts that the latest dialog shows, once it shows. */
    private String dialogText() throws Exception {
        until(() -> dialog().isShowing());
        return texts(dialog().getWindow().getDecorView());
    }

    private static String texts(View view) {
        // A `TextView` gives its text plus a newline; views that are neither text nor group give
        // "".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // Children are visited depth-first in order, so the texts come out in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Runs the main looper a task at a time until a toast shows, and gives the number of moves the screen had loaded then. */
    private int movesLoadedAtToast() throws Exception {
        for (int i = 0; i < 20000 && ShadowToast.shownToastCount() == 0; i++) {
            // When the looper is idle, a short sleep lets background work post its next task;
            // otherwise exactly one task runs, so the toast is caught at the first moment it
            // shows.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(1);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Reads the list's current value without waiting, so this is the count the screen held
        // when the toast appeared.
        return repository.getOpeningMoves(opening.id).getValue().size();
    }

    @Test
    public void mainLineVariationsAndCommentsAreStored() throws Exception {
        open(START);
        importPgn("[Event \"Test\"]\n\n1. e4 {Open game} e5 2. Nf3 (2. Bc4 Nf6 {Two knights}) 2... Nc6 *\n");
        // The import shows that it is done only once all its moves are loaded.
        assertEquals(6, movesLoadedAtToast());
        until(() -> labels().size() == 6);
        // Sorting puts uppercase before lowercase, so the piece moves come ahead of "e4" and "e5".
        assertEquals(List.of("Bc4", "Nc6", "Nf3", "Nf6", "e4", "e5"), labels().stream().sorted().toList());
        // The comment after 1.e4 becomes the tag of the position after 1.e4, with Black to move.
        assertEquals("Open game", tag("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b"));
        // A comment inside the variation tags the variation's own position, after 2.Bc4 Nf6.
        assertEquals("Two knights", tag("rnbqkb1r/pppp1ppp/5n2/4p3/2B1P3/8/PPPP1PPP/RNBQK1NR w"));
        until(() -> activity.getString(R.string.import_successful).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void eachImportedPositionListsThePositionsLeadingThere() throws Exception {
        // The prefix is the piece placement plus the side to move after 1.e4 e5 2.Nf3 Nc6.
        String afterNc6 = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w";
        open(START);
        importPgn("1. e4 e5 2. Nf3 Nc6 *\n");
        // Waiting for the first toast as well keeps the second import's toast from being confused
        // with this one.
        until(() -> labels().size() == 4 && ShadowToast.shownToastCount() == 1);
        // The single leading position is the one after 2.Nf3, stored with underscores in place of
        // spaces.
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R_b_KQkq_-_0_1", leadingFens(afterNc6));
        // Another move order reaches the stored position.
        importPgn("1. Nf3 e5 2. e4 Nc6 *\n");
        // The second move order adds four moves of its own to the four already stored.
        until(() -> labels().size() == 8);
        // Leading positions are separated by spaces, so the second import adds a second entry.
        until(() -> leadingFens(afterNc6).split(" ").length == 2);
    }

    private String leadingFens(String fenStart) throws Exception {
        for (PositionRecord position : await(repository.getPositions(opening.id), list -> true)) {
            if (position.fenNotation.startsWith(fenStart)) {
                return position.fensLeadingToCurrentFen;
            }
        }
        return null;
    }

    @Test
    public void movesAndFileLinesAreLimited() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("moves_to_import2", 1).putInt("lines_to_import", 1).commit();
        open(START);
        // The limits hold on a recreated screen too (e.g. after a rotation).
        activity = controller.recreate().get();
        StringBuilder pgn = new StringBuilder("1. e4 e5 2. Nf3 Nc6 *\n");
        // A thousand "%" filler lines put the second game, 1.d4 d5, far below the first.
        for (int i = 0; i < 1000; i++) {
            pgn.append("% filler\n");
        }
        importPgn(pgn.append("1. d4 d5 *\n").toString());
        until(() -> labels().size() == 2);
        assertEquals(List.of("e4", "e5"), labels().stream().sorted().toList());
    }

    @Test
    public void fenThatDoesNotFitAndMalformedTextShowAnErrorAndImportNothing() throws Exception {
        // The opening starts from bare kings with White to move.
        open("4k3/8/8/8/8/8/8/4K3 w - - 0 1");
        // Another start than the opening's, and a FEN that is no position.
        for (String fen : new String[]{START, "8/8/8/8/8/8/8/8 w - - 0 1"}) {
            importPgn("[FEN \"" + fen + "\"]\n1. e4 e5 *\n");
            // Both FENs are rejected at once with a dialog that starts with the error text.
            assertTrue(dialogText().startsWith(activity.getString(R.string.error)));
            // Dismissing the dialog keeps it from being read again in the next round.
            dialog().dismiss();
        }
        // A variation left open, and one closed that was never opened.
        for (String moves : new String[]{"1. Kd2 (1. Kf2 *", "1. Kd2 ) Kd7 *"}) {
            importPgn("[FEN \"4k3/8/8/8/8/8/8/4K3 w - - 0 1\"]\n" + moves + "\n");
            // The parse error can appear only after background work, so the check runs inside
            // `until`.
            until(() -> dialogText().contains(activity.getString(R.string.import_error_prefix)));
            dialog().dismiss();
        }
        // Nothing is stored after any of the four failures, and no success toast appears.
        assertEquals(List.of(), labels());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
