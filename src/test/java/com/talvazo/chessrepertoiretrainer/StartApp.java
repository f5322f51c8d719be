/*
 * Runs the app once as a device would, under Robolectric. It links the engine into the native
 * library folder, builds the Intent from the activity and extras system properties, and starts
 * that activity through setup. It then runs the main looper for about a second, prints the visible
 * texts and saves the drawn decor view as a PNG in the build folder. buildDir, installEngine and
 * texts are public and static so other tests can use them.
 */
package com.talvazo.chessrepertoiretrainer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: Robolectric creates the manifest's application, then this
 * starts the launcher (or -Dactivity=class with -Dextras=key=value,...) through create, start and
 * resume, prints the screen's visible texts and writes its screenshot, on a common phone's screen, to the build folder:
 * mvn test -Dtest=StartApp [-Dactivity=.ui.info.InfoActivity] [-Dextras=opening_name=X,opening_color=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File buildDir = buildDir();
        // This runs before the activity is built, so nativeLibraryDir already points at the linked
        // engine when the activity starts.
        installEngine(app, new File(buildDir, "start/lib"));

        String activity = System.getProperty("activity", "");
        // With no -Dactivity, the manifest's launcher Intent is used. A name starting with "."
        // gets the package name in front, so ".ui.info.InfoActivity" becomes the package name
        // followed by ".ui.info.InfoActivity".
        Intent intent = activity.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, activity.startsWith(".") ? app.getPackageName() + activity : activity);
        // An empty property splits into one empty string, which has no "=" and is skipped. Only
        // the first "=" splits key from value, so "a=b=c" gives key "a" and value "b=c".
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) putExtra(intent, extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        // The class to build comes from the Intent's component. For the launcher case, the package
        // manager must resolve a launcher activity, or getComponent fails here.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // Ten rounds of idling and sleeping 100 ms let work finished on background threads reach
        // the main looper. The final idle runs what the last sleep let arrive.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        List<String> texts = texts(root);
        System.out.println("Screen " + screen.getClass().getName() + " shows: " + texts);
        File png = new File(buildDir, "start/" + screen.getClass().getSimpleName() + ".png");
        // The bitmap takes the decor view's laid-out size on the configured 360 by 640 dp screen
        // at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        // Passes only if some visible view shows text and the PNG has bytes.
        assertTrue(!texts.isEmpty() && png.length() > 0);
    }

    private static void putExtra(Intent intent, String key, String value) {
        // "-12" becomes an int and "true" or "false" a boolean; anything else stays a string. A
        // run of digits too large for an int makes parseInt throw NumberFormatException.
        if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
        else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
        else intent.putExtra(key, value);
    }

    /** The build folder: the one whose resources Robolectric reads. */
    public static File buildDir() throws Exception {
        // The properties file comes from the test classpath. If it is missing, in is null and load
        // throws NullPointerException.
        Properties config = new Properties();
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }

    /** Plays the installer's part: the app's native library folder holds Debian's stockfish as libstockfish.so. */
    public static void installEngine(Application app, File libDir) throws Exception {
        // The old file is deleted first because createSymbolicLink fails when the path exists. The
        // link is made even if /usr/games/stockfish is absent.
        File engine = new File(libDir, "libstockfish.so");
        libDir.mkdirs();
        Files.deleteIfExists(engine.toPath());
        Files.createSymbolicLink(engine.toPath(), new File("/usr/games/stockfish").toPath());
        app.getApplicationInfo().nativeLibraryDir = libDir.getAbsolutePath();
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole. Otherwise texts are collected depth-first in child order.
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
