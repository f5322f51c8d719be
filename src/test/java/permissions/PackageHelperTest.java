/*
 * Checks PackageHelper against Robolectric's package manager. The app's own package belongs to its
 * uid while another name does not, and lookups of a missing package throw NameNotFoundException.
 * The instant-app answer is kept for the application context after the flag behind it changes.
 */
package permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageHelper helper = new PackageHelper(app);

    @Test
    public void packageBelongsOnlyToItsOwnUidAndUnknownPackagesThrow() {
        assertTrue(helper.isPackageOwnedByUid(Process.myUid(), app.getPackageName()));
        assertFalse(helper.isPackageOwnedByUid(Process.myUid(), "com.example.other"));
        assertThrows(PackageManager.NameNotFoundException.class, () -> helper.getApplicationLabel("com.example.missing"));
        assertThrows(PackageManager.NameNotFoundException.class, () -> helper.getPackageInfo("com.example.missing", 0));
    }

    @Test
    public void instantAppAnswerIsCachedPerApplicationContext() {
        // Edits the shadow package manager's own info, so flag changes are seen by later lookups.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        // The first query sees the instant flag set.
        assertTrue(helper.isCallerInstantApp());
        info.privateFlags &= ~ApplicationInfo.PRIVATE_FLAG_INSTANT;
        // The flag is cleared, yet the answer stays true, showing the first result was kept for
        // this context.
        assertTrue(InstantApps.isInstantApp(app));
    }
}
