/*
 * Drives the main screen under Robolectric, from the launcher intent through its backup, restore
 * and help flows. The helpers idle the main looper after each click so that posted work and
 * dialogs appear, then read the newest dialog from ShadowDialog. Document-picker answers are fed
 * back through the shadow activity as file URIs in the cache folder. The restore test stands in
 * for a process restart: a security manager blocks System.exit, the Dagger component is rebuilt on
 * the same application, and a new MainActivity starts from the restart intent.
 */
package com.talvazo.chessrepertoiretrainer.ui.main;

import static com.talvazo.chessrepertoiretrainer.StartApp.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.ChessRepertoireTrainerApp;
import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.ui.selecttraining.SelectTrainingActivity;

import di.DaggerAppComponent;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.stream.Collectors;

import model.Opening;
import model.OpeningColor;
import openings.di.OpeningsDatabaseModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import viewmodel.OpeningRepository;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // Starting from the package manager's launch intent means the test also checks that
        // MainActivity is the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog clickAndGetDialog(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static List<String> openingNames(MainActivity activity) throws InterruptedException {
        LiveData<List<Opening>> openings = new ViewModelProvider(activity).get(OpeningRepository.class).getOpenings();
        // The openings LiveData gets its value from a background load, so this polls up to 100
        // times with 20 ms sleeps, about two seconds, idling the looper so the posted value
        // arrives.
        for (int i = 0; i < 100 && openings.getValue() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return openings.getValue().stream().map(opening -> opening.openingName).collect(Collectors.toList());
    }

    private static void save(MainActivity activity, String name) {
        Opening opening = new Opening();
        opening.openingName = name;
        opening.openingColor = OpeningColor.WHITE;
        // Saves through the activity-scoped repository, so the row is in Openings.db before the
        // later tests copy or compare that file.
        new ViewModelProvider(activity).get(OpeningRepository.class).saveOpening(opening);
    }

    /** Picks the restore file: the restore button's dialog, its OK, then the document picker's answer. */
    private static AlertDialog restoreFrom(MainActivity activity, File picked) {
        press(clickAndGetDialog(activity, R.id.restore_button), DialogInterface.BUTTON_POSITIVE);
        // Confirming the restore dialog makes the activity start the picker for a result; the test
        // takes that intent and answers it with RESULT_OK and the file's URI, as the picker would.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // After the picked file is handled, the newest dialog is either the success dialog or an
        // error dialog, depending on the file.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void appStartsOnTheMainScreen() {
        MainActivity activity = start();
        assertTrue(texts(activity.getWindow().getDecorView()).containsAll(List.of(
                app.getString(R.string.main_backup), app.getString(R.string.main_restore), app.getString(R.string.main_help))));
        // The check covers only which component was started; the shadow does not run
        // SelectTrainingActivity.
        activity.findViewById(R.id.select_training_button).performClick();
        assertEquals(SelectTrainingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupWritesTheDatabaseIntoThePickedDocument() throws Exception {
        MainActivity activity = start();
        save(activity, "Italian Game");
        activity.findViewById(R.id.backup_button).performClick();
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(43, create.requestCode);
        File document = new File(app.getCacheDir(), "BACKUP");
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        // The picked document must be a byte-for-byte copy of the live database file as it is
        // after the save.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("Openings.db").toPath()), Files.readAllBytes(document.toPath()));
    }

    @Test
    public void backupThatCannotBeWrittenShowsAnError() {
        MainActivity activity = start();
        activity.findViewById(R.id.backup_button).performClick();
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        // The picked document lies in a folder that does not exist, so it cannot be written.
        File document = new File(app.getCacheDir(), "gone/BACKUP");
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog returns null when no dialog was shown, so the null check comes before
        // isShowing.
        assertTrue(error != null && error.isShowing());
        assertTrue(texts(error.getWindow().getDecorView()).contains(app.getString(R.string.error)));
    }

    @Test
    public void restoredBackupIsStagedAndShownAfterTheRestart() throws Exception {
        MainActivity activity = start();
        save(activity, "Italian Game");
        File backup = new File(app.getCacheDir(), "backup.db");
        // The copy holds only Italian Game; Sicilian Defence is saved afterwards, so a working
        // restore shows the older single-opening list.
        Files.copy(app.getDatabasePath("Openings.db").toPath(), backup.toPath());
        save(activity, "Sicilian Defence");

        AlertDialog done = restoreFrom(activity, backup);
        assertTrue(texts(done.getWindow().getDecorView()).contains(app.getString(R.string.restore_done_title)));
        // Restore does not overwrite Openings.db right away; it stages the picked file as
        // restore.db for the next start.
        assertTrue(app.getDatabasePath("restore.db").exists());
        // OK restarts: the launcher is started anew and the process ends.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // press clicks OK and idles the looper, so the exit exception comes out of it; the
            // restart intent read below was started before the exit call.
            assertThrows(SecurityException.class, () -> press(done, DialogInterface.BUTTON_POSITIVE));
        } finally {
            System.setSecurityManager(null);
        }
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The next process builds the component as ChessRepertoireTrainerApp does, then the launcher starts.
        DaggerAppComponent.builder().application(app).openingsDatabaseModule(new OpeningsDatabaseModule(app)).build()
                .inject((ChessRepertoireTrainerApp) app);
        // Building the new activity applies the staged file: the list holds only the backed-up
        // opening, and restore.db is removed.
        assertEquals(List.of("Italian Game"), openingNames(Robolectric.buildActivity(MainActivity.class, restart).setup().get()));
        assertFalse(app.getDatabasePath("restore.db").exists());
    }

    @Test
    public void restoreRejectsAFileThatIsNoDatabase() throws Exception {
        MainActivity activity = start();
        save(activity, "Italian Game");
        byte[] database = Files.readAllBytes(app.getDatabasePath("Openings.db").toPath());
        File notes = new File(app.getCacheDir(), "notes.pgn");
        // A plain text file that is not a database file, so the restore must refuse it.
        Files.writeString(notes.toPath(), "1. e4 e5 2. Nf3 Nc6 3. Bc4 Bc5");

        AlertDialog error = restoreFrom(activity, notes);
        assertTrue(texts(error.getWindow().getDecorView()).contains(app.getString(R.string.restore_not_a_database)));
        // A rejected file stages nothing and leaves the live database byte-identical to what it
        // was before.
        assertFalse(app.getDatabasePath("restore.db").exists());
        assertArrayEquals(database, Files.readAllBytes(app.getDatabasePath("Openings.db").toPath()));
    }

    @Test
    public void helpButtonTakesTheNoPlayServicesPath() {
        MainActivity activity = start();
        AlertDialog help = clickAndGetDialog(activity, R.id.help_button);
        assertTrue(texts(help.getWindow().getDecorView()).contains(app.getString(R.string.rate_dialog_title)));
        // In this test setup, the rate dialog's positive button leads to the supported-device
        // dialog and starts no activity, which is the path taken without Play services.
        press(help, DialogInterface.BUTTON_POSITIVE);
        AlertDialog noPlayServices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(noPlayServices.getWindow().getDecorView()).contains(app.getString(R.string.supported_device_dialog_title)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
