/*
 * Backs up and restores the app's SQLite openings database, shows a rating prompt, applies the
 * saved theme and copies bundled engine assets, all for a host screen that it casts to
 * MainActivity. attach has to run first: it stores the host, gets the OpeningRepository view model
 * and sets the theme, and the dialog and file methods all use host directly. A backup goes from
 * requestBackup or startBackup to createBackupDocument, which opens a create-document screen with
 * request code 43. A restore goes from showFilePicker to a content picker with code 42. Both
 * results return through onActivityResult: code 43 goes to exportDatabase, and code 42 goes to a
 * header check and a copy into restore.db next to the database.
 */
package app.openings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.ui.main.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import viewmodel.OpeningRepository;
import viewmodel.TrainingViewModelFactory;

/**
 * Implements the ScreenController callbacks, but holds no host until attach is called, so every
 * callback that casts host needs attach to have run before it.
 */
public class RepertoireController implements ScreenController {
    private HostScreen host;
    private Intent intent;
    private TrainingViewModelFactory viewModelFactory;
    /**
     * Set in attach from a ViewModelProvider scoped to the host activity, so repeated attach calls
     * on the same activity get the same OpeningRepository; observeOpenings needs it set.
     */
    private OpeningRepository viewModel;
    /**
     * Raw list holding the latest value delivered to the observer registered in observeOpenings;
     * it stays null until the first delivery.
     */
    private List openings;
    private final String databaseName = "Openings.db";
    private final String journalName = databaseName + "-journal";
    /**
     * Flags for an action that is waiting on the permission result with request code 2; on a
     * grant, onPermissionResult runs each set flag's action once and clears it.
     */
    private Boolean pendingBackup = false;
    private Boolean pendingRestore = false;

    /**
     * Each dialog is kept here once built so stop can dismiss it; building a new one of the same
     * kind replaces the reference without dismissing the old dialog.
     */
    private AlertDialog pickFileDialog;
    private AlertDialog statusDialog;
    private AlertDialog errorDialog;
    private AlertDialog restoreDialog;
    private AlertDialog warningDialog;
    private AlertDialog noticeDialog;
    private AlertDialog helpDialog;

    /**
     * Copies in to out and then closes both streams; any exception is printed and not rethrown, so
     * the caller cannot tell a partial copy from a full one.
     */
    private static void copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            int read;
            // A read may return fewer bytes than the buffer holds, so only the bytes read are
            // written; a 2500-byte asset is written as 1024, 1024 and 452.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores its arguments; the factory is used later by attach to build the view model.
     */
    public RepertoireController(TrainingViewModelFactory viewModelFactory, Intent intent) {
        this.viewModelFactory = viewModelFactory;
        this.intent = intent;
    }

    /**
     * Builds a non-cancelable dialog whose OK button only dismisses it, puts the message in a
     * TextView with equal margins on every side, and stores the dialog in errorDialog so stop can
     * close it.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainActivity) host), R.style.AlertDialogTheme);
        builder.setTitle(title);
        final TextView messageTextView = new TextView(((MainActivity) host));
        messageTextView.setText(message);
        LinearLayout layout = new LinearLayout(((MainActivity) host));
        messageTextView.setTextAppearance(((MainActivity) host), android.R.style.TextAppearance_Medium);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 24 dp to pixels for the current screen: density 2.0 gives 48 px, 1.5 gives 36
        // px, and the cast drops any fraction.
        int pad = (int) (24 * ((MainActivity) host).getResources().getDisplayMetrics().density);
        layoutParams.setMargins(pad, pad, pad, pad);
        layout.addView(messageTextView);
        messageTextView.setLayoutParams(layoutParams);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }});
        builder.setCancelable(false);
        errorDialog = builder.create();
        // Shows nothing while the activity is finishing or destroyed, because its window is going
        // away; the dialog is still kept in errorDialog.
        if((! ((MainActivity) host).isFinishing()) && ! ((MainActivity) host).isDestroyed()) errorDialog.show();
    }

    /**
     * Same layout as showMessageDialog, but OK dismisses the dialog and then calls restartApp,
     * which ends the process; because the dialog can't be cancelled, OK is the only way to close
     * it.
     */
    private void showRestoreDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainActivity) host), R.style.AlertDialogTheme);
        builder.setTitle(title);
        final TextView messageTextView = new TextView(((MainActivity) host));
        messageTextView.setText(message);
        LinearLayout layout = new LinearLayout(((MainActivity) host));
        messageTextView.setTextAppearance(((MainActivity) host), android.R.style.TextAppearance_Medium);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int pad = (int) (24 * ((MainActivity) host).getResources().getDisplayMetrics().density);
        layoutParams.setMargins(pad, pad, pad, pad);
        layout.addView(messageTextView);
        messageTextView.setLayoutParams(layoutParams);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The restored database is picked up on the next start.
                RepertoireController.restartApp((MainActivity) host);
            }});
        builder.setCancelable(false);
        restoreDialog = builder.create();
        if((! ((MainActivity) host).isFinishing()) && ! ((MainActivity) host).isDestroyed()) restoreDialog.show();
    }

    /**
     * Returns true only when Play services reports SUCCESS; otherwise it shows a dialog, whose
     * message depends on whether the error can be resolved by the user, and returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability playServicesChecker = GoogleApiAvailability.getInstance();
        int resultCode = playServicesChecker.isGooglePlayServicesAvailable(((MainActivity) host));

        if (resultCode != ConnectionResult.SUCCESS) {
            if (playServicesChecker.isUserResolvableError(resultCode)) {
                showMessageDialog(((MainActivity) host).getResources().getString(R.string.supported_device_dialog_title),
                        ((MainActivity) host).getResources().getString(R.string.supported_device_dialog_message));
            } else {
                showMessageDialog(((MainActivity) host).getResources().getString(R.string.supported_device_dialog_title),
                        ((MainActivity) host).getResources().getString(R.string.unsupported_device_dialog_message));
            }
            return false;
        }

        return true;
    }

    /**
     * Asks the system to let the user choose where to create a new document; the chosen URI comes
     * back in onActivityResult with request code 43, which has to match the check there.
     */
    private void createBackupDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // Locale.US keeps the digits ASCII; the suggested name is BACKUP_ followed by eight date
        // digits, an underscore and six 24-hour time digits.
        intent.putExtra(Intent.EXTRA_TITLE, "BACKUP_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));

        ((MainActivity) host).startActivityForResult(intent, 43);
    }

    /**
     * Writes dbFile into the document the user chose, through a writable file descriptor obtained
     * from the content resolver for uri.
     */
    private void exportDatabase(Uri uri, File dbFile) {
        try {
            ParcelFileDescriptor pfd = ((MainActivity) host).getContentResolver().
                    openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());

            FileInputStream inputStream = new FileInputStream(dbFile);
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = fileOutputStream.getChannel();
            // Copies the whole database file from position 0 into the document opened in "w" mode.
            // A failure is shown to the user in an error dialog.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            // The channels are closed first, then the streams, and last the descriptor they all
            // wrap.
            inChannel.close();
            outChannel.close();

            inputStream.close();
            fileOutputStream.close();
            pfd.close();
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog(((MainActivity) host).getResources().getString(R.string.error), e.getMessage());
        }
    }

    /**
     * Shows a rating prompt: Yes opens the market_link URI with ACTION_VIEW, but only when Play
     * services are available, and Cancel just dismisses.
     */
    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainActivity) host), R.style.AlertDialogTheme);
        builder.setTitle(R.string.rate_dialog_title);
        builder.setIcon(R.drawable.ic_googleplay);
        final TextView messageTextView = new TextView(((MainActivity) host));
        messageTextView.setText(R.string.rate_dialog_message);
        LinearLayout layout = new LinearLayout(((MainActivity) host));
        messageTextView.setTextAppearance(((MainActivity) host), android.R.style.TextAppearance_Medium);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int pad = (int) (24 * ((MainActivity) host).getResources().getDisplayMetrics().density);
        layoutParams.setMargins(pad, pad, pad, pad);
        layout.addView(messageTextView);
        messageTextView.setLayoutParams(layoutParams);
        builder.setView(layout);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                simpleDateFormat.format(new Date());
                Intent googleIntent =
                        new Intent(Intent.ACTION_VIEW);
                googleIntent.setData(Uri.parse(((MainActivity) host).getResources().getString(R.string.market_link)));
                // When Play services are missing, checkPlayServices has already shown its own
                // dialog and no intent is started; if starting the viewer throws,
                // market_error_message is shown instead.
                if(checkPlayServices()) {
                    try {
                        ((MainActivity) host).startActivity(googleIntent);
                    } catch (Exception e) {
                        showMessageDialog(((MainActivity) host).getResources().getString(R.string.error),
                                ((MainActivity) host).getResources().getString(R.string.market_error_message));
                    }
                }
                dialog.dismiss();
            }});

        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }});

        builder.setCancelable(false);
        helpDialog = builder.create();
        if((! ((MainActivity) host).isFinishing()) && ! ((MainActivity) host).isDestroyed())
            helpDialog.show();
    }

    /**
     * Starts a fresh MainActivity, finishes ctx when it is an activity, and then exits the process
     * with status 0, so all in-memory state is dropped; exit does not return, so nothing after
     * this call in a caller runs.
     */
    public static void restartApp(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        // NEW_TASK lets a Context that is not an activity start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        if (ctx instanceof Activity) {
            ((Activity) ctx).finish();
        }
        Runtime.getRuntime().exit(0);
    }

    /**
     * For a content URI it reads the display name from the first row of a resolver query; if the
     * query returns null or throws, it shows an error dialog and returns the empty string. Any
     * other scheme sets result to null so that the path fallback below runs.
     */
    public String getFileName(Context context, Uri uri) {
        String result = "";
        if (uri.getScheme().equals("content")) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    int idx = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    cursor.moveToFirst();
                    result = cursor.getString(idx);
                }
                else {
                    showMessageDialog(((MainActivity) host).getString(R.string.error),
                            ((MainActivity) host).getString(R.string.file_not_readable));
                }
            } catch (Exception e) {
                showMessageDialog(((MainActivity) host).getString(R.string.error),
                        ((MainActivity) host).getString(R.string.file_name_error));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else {
            result = null;
        }

        // Fall back to the last path segment when no display name is known.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            // A path of /sdcard/b/openings.db becomes openings.db; a path with no slash is kept
            // whole.
            if (cut != -1) result = result.substring(cut + 1);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 42 && resultData != null) {
                Uri uri = resultData.getData();
                String fileName = getFileName(((MainActivity) host), uri);
                // An empty name only comes from a failed name lookup, which has already shown its
                // dialog, so the restore stops here.
                if(!fileName.equals("")) {
                    try {
                        // Reads up to 16 bytes, the length of the expected header including its
                        // trailing NUL; a shorter file gives a shorter header that can't match,
                        // and an empty file makes read return -1, which makes the String
                        // constructor throw into the catch below.
                        byte[] bytes = new byte[16];
                        // The cast needs the resolver to return a FileInputStream; any other
                        // stream type throws ClassCastException, which the catch below shows as an
                        // error.
                        FileInputStream inputStream = (FileInputStream) ((MainActivity) host).getContentResolver().openInputStream(uri);
                        String header = "";
                        int bytesRead = inputStream.read(bytes, 0, 16);
                        header += new String(bytes, 0, bytesRead);
                        inputStream.close();
                        // Only accept files that start with the SQLite header.
                        if (header.equals("SQLite format 3\0")) {
                            String dbFileName = ((MainActivity) host).getApplication().getDatabasePath(databaseName).getAbsolutePath();
                            // Keeps the database path up to and including its last slash, so that
                            // restore.db lands beside Openings.db: /x/databases/Openings.db
                            // becomes /x/databases/.
                            dbFileName = dbFileName.substring(0, dbFileName.lastIndexOf('/') + 1);
                            File restoreFile = new File(dbFileName + "restore.db");
                            // The file is opened a second time because the first stream was closed
                            // after the header read, and the copy has to start from byte 0.
                            FileChannel src = ((FileInputStream) ((MainActivity) host).getContentResolver().openInputStream(uri)).getChannel();
                            FileChannel dst = new FileOutputStream(restoreFile).getChannel();
                            // FileOutputStream has already truncated any earlier restore.db, and
                            // transferFrom writes src.size() bytes starting at position 0.
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();
                            // The success message ends with the picked file name, and its OK
                            // button restarts the app.
                            showRestoreDialog(((MainActivity) host).getResources().getString(R.string.restore_done_title),
                                    ((MainActivity) host).getResources().getString(R.string.restore_done_message) + fileName);
                        }
                        else {
                            showMessageDialog(((MainActivity) host).getResources().getString(R.string.error),
                                    ((MainActivity) host).getString(R.string.restore_not_a_database));
                        }
                    }
                    catch (Exception e) {
                        // A copy that failed partway must not be restored on the next start.
                        ((MainActivity) host).getApplication().getDatabasePath("restore.db").delete();
                        showMessageDialog(((MainActivity) host).getResources().getString(R.string.error), e.getMessage());
                    }
                }
            }
            // Not an else branch: the two request codes differ, so at most one of the two branches
            // runs.
            if (requestCode == 43 && resultData != null) {
                File dbPathName = ((MainActivity) host).getApplication().getDatabasePath(databaseName);
                // Passes the document URI the user chose and the live Openings.db file from the
                // app's database directory.
                exportDatabase(resultData.getData(), dbPathName );
            }
        }
    }

    /**
     * Only opens the create-document screen; the actual copy happens later, in onActivityResult,
     * once the user has picked a target.
     */
    public void startBackup() {
        createBackupDocument();
    }

    @Override
    public void onPermissionResult(int requestCode,
                                String[] permissions,
                                int[] grantResults) {
        // Only request code 2 resumes a pending backup or restore; other codes are ignored.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Each pending action runs once per grant, and its flag is then cleared.
                // requestBackup sets pendingBackup and clears it once it has started the backup,
                // so a later grant for request code 2 opens no create-document screen
                // again.
                if(pendingBackup) {
                    startBackup();
                    pendingBackup = false;
                }
                if(pendingRestore) {
                    showFilePicker();
                    pendingRestore = false;
                }
            }
        }
    }

    /**
     * Shows an explanation dialog inflated from dialog_pick_file; only OK launches the GET_CONTENT
     * picker, and its result comes back with request code 42.
     */
    public void showFilePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainActivity) host), R.style.AlertDialogTheme);
        builder.setTitle(R.string.restore_pick_file_title);
        builder.setView(((LayoutInflater) ((MainActivity) host).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pick_file, null));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // startActivityForResult throws when no app can handle GET_CONTENT, and that case
                // shows an error dialog.
                try {
                    ((MainActivity) host).startActivityForResult(intent, 42);
                } catch (Exception e) {
                    showMessageDialog(((MainActivity) host).getString(R.string.error),
                            ((MainActivity) host).getResources().getString(R.string.error) + ": " + e.getMessage());
                }

            }});

        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }});

        builder.setCancelable(false);
        pickFileDialog = builder.create();
        if((! ((MainActivity) host).isFinishing()) && ! ((MainActivity) host).isDestroyed())
            pickFileDialog.show();
    }

    @Override
    public synchronized void observeOpenings() {
        viewModel.getOpenings().observe(((MainActivity) host), new Observer() {
            @Override
            public void onChanged(Object newOpenings) {
                updateOpenings((List) newOpenings);
            }
            public void updateOpenings(List newOpenings) {
                openings = newOpenings;
            }
        });
    }

    @Override
    public void requestBackup() {
        pendingBackup = true;
        startBackup();
        pendingBackup = false;
    }

    @Override
    public void onHelpRequested() {
        showHelpDialog();
    }

    @Override
    public void stop() {
        if(pickFileDialog != null) {
            pickFileDialog.dismiss();
            pickFileDialog = null;
        }

        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (restoreDialog != null) {
            restoreDialog.dismiss();
            restoreDialog = null;
        }

        if (warningDialog != null) {
            warningDialog.dismiss();
            warningDialog = null;
        }

        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }

        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    @Override
    public void attach(HostScreen screen) {
        this.host = screen;
        viewModel =
                new ViewModelProvider(((MainActivity) host), viewModelFactory).get(OpeningRepository.class);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences((MainActivity) host);
        // theme_color is stored as a string, and a missing value defaults to "1", the green theme.
        String themeColor = sharedPreferences.getString("theme_color", "1");

        // Force night mode when the user wants dark mode but the system is in light mode.
        Boolean darkMode = (sharedPreferences.getBoolean("dark_mode_on", false))
                & ((((MainActivity) host).getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO);
        // Only turns night mode on; this setting is process-wide, and when the preference is off
        // nothing here resets it, so night mode set earlier stays on.
        if (darkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        // Values "1" to "7" each pick a colour theme, and any other string falls back to green,
        // just as "1" does.
        switch(themeColor) {
            case "1":
                ((MainActivity) host).setTheme(R.style.MyAppTheme_Base_Green);
                break;
            case "2":
                ((MainActivity) host).setTheme(R.style.MyAppTheme_Base_Brown);
                break;
            case "3":
                ((MainActivity) host).setTheme(R.style.MyAppTheme_Base_Grey);
                break;
            case "4":
                ((MainActivity) host).setTheme(R.style.MyAppTheme_Base_Indigo);
                break;
            case "5":
                ((MainActivity) host).setTheme(R.style.MyAppTheme_Base_Orange);
                break;
            case "6":
                ((MainActivity) host).setTheme(R.style.MyAppTheme_Base_Red);
                break;
            case "7":
                ((MainActivity) host).setTheme(R.style.MyAppTheme_Base_Purple);
                break;
            default:
                ((MainActivity) host).setTheme(R.style.MyAppTheme_Base_Green);
        }
    }

    @Override
    public void copyEngines(AssetManager assetManager) {
        try {
            String[] engines = assetManager.list("chessEngines");
            // Environment.getDataDirectory returns /data, so the files go under /data/data
            // followed by the package name; the file system reads each doubled slash as a single
            // one.
            String destination = Environment.getDataDirectory().getAbsolutePath() + "//data//com.talvazo.chessrepertoiretrainer.free";

            // Copy the bundled engine binaries and make them executable.
            for (String engine : engines) {
                String destinationPath = destination + "/" + engine;
                InputStream inputStream = assetManager.open("chessEngines/" + engine);
                FileOutputStream fileOutputStream = new FileOutputStream(destinationPath);
                copyStream(inputStream, fileOutputStream);
                Runtime.getRuntime().exec("chmod 744 " + destinationPath);
            }
        }
        catch (Exception e) {
            // An exception from opening an asset or destination, or from starting chmod, ends the
            // loop and leaves later engines uncopied; the error is only printed.
            e.printStackTrace();
        }
    }
}
