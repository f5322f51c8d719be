package com.talvazo.chessrepertoiretrainer.ui.newopening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.StartApp;

import java.io.File;
import java.time.Duration;

import model.Opening;
import model.OpeningColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPath;

import viewmodel.OpeningRepository;

/** Engine analysis on the create-opening screen, against the engine process found in nativeLibraryDir. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class EngineAnalysisTest {
    private static final String SCORE = "\\[\\d+\\]: (-?\\d+\\.\\d\\d|# \\(-?\\d+\\))";

    private ActivityController<CreateNewOpeningActivity> controller;
    private CreateNewOpeningActivity activity;

    /** Sets the engine settings, installs the engine (or none) and opens a new White opening. */
    private void open(boolean engine, int maxDepth, int maxTime) throws Exception {
        File lib = new File(StartApp.buildDir(), "test-engine");
        StartApp.installEngine(RuntimeEnvironment.getApplication(), lib);
        if (!engine) {
            new File(lib, "libstockfish.so").delete();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("engine_max_depth", maxDepth).putInt("engine_max_time", maxTime).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateNewOpeningActivity.class)
                .putExtra("opening_name", "Test").putExtra("opening_color", 0);
        controller = Robolectric.buildActivity(CreateNewOpeningActivity.class, intent).setup();
        activity = controller.get();
        OpeningRepository repository = new ViewModelProvider(activity).get(OpeningRepository.class);
        Opening opening = new Opening();
        opening.openingName = "Test";
        opening.openingColor = OpeningColor.WHITE;
        opening.version = 1;
        opening.initialPositionFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        opening.id = repository.saveOpening(opening);
        until(() -> activity.movesListView.getAdapter() != null && square(60).getDrawable() != null);
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper, where the engine loop ticks every 10 ms, until the check holds (20 s at most). */
    private void until(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue(check.holds());
    }

    private ImageView square(int tile) {
        ViewGroup board = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.chessBoardFrame).getView();
        return (ImageView) ((ViewGroup) board.getChildAt(tile / 8)).getChildAt(tile % 8);
    }

    private void tap(int tile) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            square(tile).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tiles that the arrow in the colour crosses on the board's overlay. */
    private java.util.Set<Integer> arrow(int color) {
        java.util.Set<Integer> tiles = new java.util.TreeSet<>();
        int width = activity.chessBoardAndMovesFrame.getLayoutParams().width;
        if (activity.movesFrame.getChildCount() == 0) {
            return tiles;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        activity.movesFrame.getChildAt(0).draw(new Canvas(bitmap));
        int[] pixels = new int[width * width];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, width);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == activity.getResources().getColor(color) && i / width < width / 8 * 8 && i % width < width / 8 * 8) {
                tiles.add(i / width / (width / 8) * 8 + i % width / (width / 8));
            }
        }
        return tiles;
    }

    private static boolean engineRunning() {
        return ProcessHandle.current().children().anyMatch(p -> p.isAlive() && p.info().command().orElse("").contains("stockfish"));
    }

    private String score(int line) {
        return (line == 1 ? activity.engineScore1 : activity.engineScore2).getText().toString();
    }

    private static Object getF(Object o, String f) throws Exception { java.lang.reflect.Field fl = o.getClass().getDeclaredField(f); fl.setAccessible(true); return fl.get(o); }
    private String state() throws Exception {
        Object p = activity.boardListener;
        String r = "";
        for (String f : new String[] {"engineState", "engineCommand", "engineThread", "changed", "currentPosition"}) {
            java.lang.reflect.Field field = p.getClass().getDeclaredField(f);
            field.setAccessible(true);
            r += " " + f + "=" + field.get(p);
        }
        return r;
    }

    @Test
    public void explore2() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        open(false, 8, 0);
        activity.engineButton.performClick();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5); }
        System.out.println("nobin " + score(1) + state() + activity.engineButton.getAnimation());
        tap(52);
        tap(36);
        until(() -> square(36).getDrawable() != null);
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5); }
        System.out.println("nobin moved " + score(1) + state() + activity.playerToMoveTextView.getText());
        activity.engineButton.performClick();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5); }
        System.out.println("nobin off " + score(1) + state() + activity.engineButton.getAnimation());
    }

    @Test
    public void explore3() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        open(true, 99, 0);
        activity.engineButton.performClick();
        until(() -> engineRunning() && score(1).matches(SCORE));
        System.out.println("leave " + score(1) + state());
        controller.pause().stop().destroy();
        until(() -> !engineRunning());
        System.out.println("left " + score(1) + state() + activity.isFinishing());
    }
}
