/*
 * Drives the create-opening screen under Robolectric with native graphics, after putting an engine
 * executable in place and storing the depth and time settings. `install` must run before `open`,
 * which sets the `activity` field that every helper reads. Each test clicks the engine button,
 * then polls three things: the two score texts, the tiles that the overlay paints in the arrow
 * colours, and the test JVM's live child processes. All waits go through `until`, and the `@After`
 * method backs out of the screen and waits until no stockfish child is left.
 */
package com.talvazo.chessrepertoiretrainer.ui.newopening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.StartApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.TreeSet;

import model.Opening;
import model.OpeningColor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import viewmodel.OpeningRepository;

/**
 * Engine analysis on the create-opening screen, with the engine process that the app starts from
 * its native library folder: Debian's stockfish, a scripted engine, or none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineAnalysisTest {
    /**
     * Matches a score text: the depth in brackets, then either pawns with exactly two decimals, as
     * in "[8]: -0.31", or a mate count, as in "[2]: # (-3)".
     */
    private static final String SCORE = "\\[\\d+\\]: (-?\\d+\\.\\d\\d|# \\(-?\\d+\\))";

    private CreateNewOpeningActivity activity;

    /** Puts Debian's stockfish (script null), no engine (script "") or the script in the native library folder. */
    private static void install(String script) throws Exception {
        // Each test installs into the same fixed folder, so a script written by one test is
        // replaced by the next `install`.
        File lib = new File(StartApp.buildDir(), "test-engine");
        StartApp.installEngine(RuntimeEnvironment.getApplication(), lib);
        File engine = new File(lib, "libstockfish.so");
        if (script != null) {
            // A script, even an empty one, first removes the installed stockfish, so `""` leaves
            // no executable at all and the launch fails.
            engine.delete();
        }
        if (script != null && !script.isEmpty()) {
            Files.write(engine.toPath(), script.getBytes());
            // The script starts with a shebang, so it runs only once it has the executable bit.
            engine.setExecutable(true);
        }
    }

    /** Stores the engine settings and opens a new White opening as edit openings does. */
    private void open(String name, int maxDepth, int maxTime) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // `commit` writes synchronously, so both settings are stored before the activity below
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("engine_max_depth", maxDepth).putInt("engine_max_time", maxTime).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateNewOpeningActivity.class)
                .putExtra("opening_name", name).putExtra("opening_color", 0);
        activity = Robolectric.buildActivity(CreateNewOpeningActivity.class, intent).setup().get();
        OpeningRepository repository = new ViewModelProvider(activity).get(OpeningRepository.class);
        Opening opening = new Opening();
        opening.openingName = name;
        opening.openingColor = OpeningColor.WHITE;
        opening.version = 1;
        opening.initialPositionFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        // The opening is saved after the screen has started, so the wait below covers the screen
        // picking it up. Tile 60 is row 7, column 4, where White's king starts.
        opening.id = repository.saveOpening(opening);
        until(() -> activity.movesListView.getAdapter() != null && square(60).getDrawable() != null);
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper, where the engine loop ticks every 10 ms, until the check holds (20 s at most). */
    private void until(Check check) throws Exception {
        // The deadline is wall-clock time, while the looper clock advances only through `idleFor`.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds() && System.currentTimeMillis() < end) {
            // `idleFor` moves the paused main looper forward 10 ms and runs what falls due, and
            // the short sleep lets background threads such as the engine reader post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        // A timeout ends in this failing assertion, not in a silent return.
        assertTrue(check.holds());
    }

    private ImageView square(int tile) {
        ViewGroup board = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.chessBoardFrame).getView();
        // The board is 8 row groups of 8 `ImageView`s, so tile = row * 8 + column; for example, 36
        // is row 4, column 4.
        return (ImageView) ((ViewGroup) board.getChildAt(tile / 8)).getChildAt(tile % 8);
    }

    private void play(int from, int to) throws Exception {
        for (int tile : new int[] {from, to}) {
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Each tile gets a down and an up event, the origin square first and then the
                // target square.
                square(tile).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
            }
            // Idling after each tile lets the selection take effect before the target square is
            // touched.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The move counts as made once the target square shows a piece and the origin square is
        // empty; for example, `play(52, 36)` is 1.e4.
        until(() -> square(to).getDrawable() != null && square(from).getDrawable() == null);
    }

    private void click() {
        activity.engineButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String score(int line) {
        return (line == 1 ? activity.engineScore1 : activity.engineScore2).getText().toString();
    }

    /** The tiles that the board's overlay paints in the arrow colour (-1 alone when none). */
    private TreeSet<Integer> arrow(int color) {
        // The -1 keeps `first()` and `last()` usable when nothing matches, and it is removed at
        // the first painted pixel.
        TreeSet<Integer> tiles = new TreeSet<>(Collections.singleton(-1));
        int size = activity.chessBoardAndMovesFrame.getLayoutParams().width / 8;
        Bitmap bitmap = Bitmap.createBitmap(size * 8, size * 8, Bitmap.Config.ARGB_8888);
        // With no overlay child, the bitmap stays blank and the result stays {-1}.
        if (activity.movesFrame.getChildCount() > 0) {
            activity.movesFrame.getChildAt(0).draw(new Canvas(bitmap));
        }
        int[] pixels = new int[size * size * 64];
        bitmap.getPixels(pixels, 0, size * 8, 0, 0, size * 8, size * 8);
        for (int i = 0; i < pixels.length; i++) {
            // Only exact colour matches count, so blended edge pixels are ignored.
            if (pixels[i] == activity.getResources().getColor(color)) {
                tiles.remove(-1);
                // Pixel i lies at y = i / (size*8), x = i % (size*8). With size 10 and i = 3215,
                // that gives y = 40, x = 15, so the tile is 4*8 + 1 = 33.
                tiles.add(i / (size * 8) / size * 8 + i % (size * 8) / size);
            }
        }
        return tiles;
    }

    /** Leaves the screen, which quits its engine, so that no engine outlives its test. */
    @After
    public void leave() throws Exception {
        activity.onBackPressed();
        until(() -> !engineRunning());
    }

    private static boolean engineRunning() {
        // Any live child whose command contains "stockfish" counts, which includes the scripted
        // engine because it is installed under the same file name.
        return ProcessHandle.current().children().anyMatch(p -> p.isAlive() && p.info().command().orElse("").contains("stockfish"));
    }

    @Test
    public void engineShowsBothLinesScoresAndArrowsForEachPosition() throws Exception {
        install(null);
        open("Test", 8, 0);
        // Before any analysis, the score shows "--".
        assertEquals("--", score(1));
        click();
        // From the start both arrows run in White's half (tiles 32-63), after 1.e4 in Black's.
        until(() -> score(1).matches(SCORE) && score(2).matches(SCORE)
                && arrow(R.color.lastMoveDest).first() >= 32 && arrow(R.color.currentBoardDest).first() >= 32);
        play(52, 36);
        // `first() >= 0` rules out the -1 sentinel, so both arrows must be drawn, and `last() <
        // 32` keeps them within rows 0-3.
        until(() -> arrow(R.color.lastMoveDest).last() < 32 && arrow(R.color.lastMoveDest).first() >= 0
                && arrow(R.color.currentBoardDest).last() < 32 && arrow(R.color.currentBoardDest).first() >= 0);
        assertTrue(score(1).matches(SCORE) && score(2).matches(SCORE));
        // Going back to the start position must bring both arrows back to White's half.
        activity.previousPositionButton.performClick();
        until(() -> arrow(R.color.lastMoveDest).first() >= 32 && arrow(R.color.currentBoardDest).first() >= 32);
    }

    @Test
    public void engineButtonStopsTheAnalysisAndLeavingTheScreenEndsTheProcess() throws Exception {
        install(null);
        // Depth 99 keeps the search running until the button stops it.
        open("Test", 99, 0);
        click();
        until(() -> engineRunning() && score(1).matches(SCORE));
        click();
        // The second click ends the process and clears the button's animation.
        until(() -> !engineRunning() && activity.engineButton.getAnimation() == null);
        click();
        until(EngineAnalysisTest::engineRunning);
        activity.onBackPressed();
        until(() -> !engineRunning());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void depthAndTimeSettingsStopTheSearch() throws Exception {
        install(null);
        open("Depth", 6, 0);
        click();
        // With a depth limit of 6, both lines reach "[6]" and the process ends without a click.
        until(() -> score(1).startsWith("[6]") && score(2).startsWith("[6]") && !engineRunning());
        // Closes the first screen before a second one opens, and the `@After` method later closes
        // the second.
        leave();

        // With a time limit of 1 and depth 99, the search must end on time before reaching depth
        // 99.
        open("Time", 99, 1);
        click();
        until(() -> engineRunning() && score(1).matches(SCORE));
        until(() -> !engineRunning());
        assertTrue(score(1).matches(SCORE) && !score(1).startsWith("[99]"));
    }

    @Test
    public void withoutEngineTheLaunchErrorIsRecordedAndTheScreenStaysUsable() throws Exception {
        install("");
        open("Test", 8, 0);
        click();
        // The failed launch shows up as an `IOException` logged under the "Crashlytics" tag.
        until(() -> ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.throwable instanceof IOException));
        play(52, 36);
        // Moves still work without an engine: the side-to-move text turns to Black.
        until(() -> activity.getString(R.string.options_blackmove).equals(activity.playerToMoveTextView.getText().toString()));
        click();
        until(() -> activity.engineButton.getAnimation() == null);
        assertEquals("--", score(1));
    }

    /** A scripted engine that answers the side to move with fixed lines at depths 1 and 2. */
    private static final String SCRIPTED_ENGINE = "#!/bin/sh\n"
            + "while read -r command fen placement side rest; do\n"
            + "  case \"$command\" in\n"
            + "    uci) echo uciok ;;\n"
            + "    isready) echo readyok ;;\n"
            + "    position) turn=$side ;;\n"
            + "    go) for depth in 1 2; do\n"
            + "          if [ \"$turn\" = w ]; then echo \"info depth $depth multipv 1 score cp 105 pv e2e4\";"
            + " echo \"info depth $depth multipv 2 score mate -3 pv d2d4\";\n"
            + "          else echo \"info depth $depth multipv 1 score mate 2 pv e7e5\";"
            + " echo \"info depth $depth multipv 2 score cp -7 pv c7c5\"; fi\n"
            + "        done ;;\n"
            + "    quit) exit ;;\n"
            + "  esac\n"
            + "done\n";

    @Test
    public void scoresShowPawnsWithTwoDecimalsOrMovesToMateFromWhitesSide() throws Exception {
        install(SCRIPTED_ENGINE);
        open("Test", 2, 0);
        click();
        // At depth 2 for White, "cp 105" shows as 1.05 and "mate -3" shows as "# (-3)".
        until(() -> score(1).equals("[2]: 1.05") && score(2).equals("[2]: # (-3)"));
        play(52, 36);
        // With Black to move, Black's "mate 2" shows as "# (-2)" and "cp -7" shows as 0.07, both
        // seen from White's side.
        until(() -> score(1).equals("[2]: # (-2)") && score(2).equals("[2]: 0.07"));
    }
}
