package app.openings;

import android.content.Intent;
import android.content.res.AssetManager;

/**
 * What the launcher screen hands on to its controller: its own lifecycle, results and the user's
 * backup and help requests.
 */
public interface ScreenController {
    void attach(HostScreen screen);

    void observeOpenings();

    void requestBackup();

    void onHelpRequested();

    void stop();

    void copyEngines(AssetManager assetManager);

    void onActivityResult(int requestCode, int resultCode, Intent resultData);

    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
