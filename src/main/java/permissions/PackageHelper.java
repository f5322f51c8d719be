package permissions;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import androidx.core.util.Pair;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * Thin helper around the package manager of a context.
 */
public class PackageHelper {
    protected final Context context;

    /**
     * Sole constructor for use as a pure method helper class.
     *
     * @param context the app's context
     */
    public PackageHelper(Context context) {
        this.context = context;
    }

    /**
     * Checks whether the calling process or this process holds the given permission.
     *
     * @param permission The permission to check.
     *
     * @return {@link PackageManager#PERMISSION_GRANTED} if the permission is held; {@link
     * PackageManager#PERMISSION_DENIED} otherwise.
     */
    public int checkCallingPermission(final String permission) {
        // Outside an incoming binder call, the result reflects this app's own permissions rather
        // than a caller's.
        return context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Check whether a particular package has been granted a particular permission.
     *
     * @param permissionName The name of the permission you are checking for.
     * @param packageName    The name of the package to query.
     *
     * @return the result of {@link PackageManager#checkPermission(String, String)}.
     */
    public int checkPackagePermission(String permissionName, String packageName) {
        return context.getPackageManager()
                      .checkPermission(permissionName, packageName);
    }

    /**
     * Retrieves information about a particular application.
     *
     * @param packageName The fully qualified name of the package to retrieve.
     * @param flags       Additional option flags.
     *
     * @return Returns a {@link android.content.pm.ApplicationInfo} object containing information about the package. If
     * no such package exists, throws {@link android.content.pm.PackageManager.NameNotFoundException}.
     *
     * @throws android.content.pm.PackageManager.NameNotFoundException if the package does not exist on the device
     */
    public ApplicationInfo getApplicationInfo(final String packageName,
                                              final int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager()
                      .getApplicationInfo(packageName, flags);
    }

    /**
     * Return the label to use for the given package.
     *
     * @return Returns the label associated with this application.
     *
     * @throws android.content.pm.PackageManager.NameNotFoundException if the application is not found.
     */
    public CharSequence getApplicationLabel(final String packageName) throws PackageManager.NameNotFoundException {
        // The package is looked up with flags 0 before its label is read. A missing package throws
        // NameNotFoundException before any label lookup.
        return context.getPackageManager()
                      .getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    /**
     * Return the label and icon to use for given package.
     *
     * @return Returns a {@link androidx.core.util.Pair} of the package label and icon.
     *
     * @throws android.content.pm.PackageManager.NameNotFoundException if the application is not found.
     */
    public Pair getAppLabelAndIcon(final String packageName) throws PackageManager.NameNotFoundException {
        final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

        // The pair holds the label first and the icon second. Both come from a single
        // ApplicationInfo lookup.
        return Pair.create(context.getPackageManager().getApplicationLabel(applicationInfo),
                    context.getPackageManager().getApplicationIcon(applicationInfo));
    }

    /**
     * Retrieve overall information about an application package that is installed on the system.
     *
     * @param packageName The full name (i.e. com.google.apps.contacts) of the desired package.
     * @param flags       Additional option flags.
     *
     * @return Returns a {@link android.content.pm.PackageInfo} object containing information about the package. If
     * no such package exists, throws {@link android.content.pm.PackageManager.NameNotFoundException}.
     *
     * @throws android.content.pm.PackageManager.NameNotFoundException if the package does not exist on the device
     */
    public PackageInfo getPackageInfo(final String packageName,
                                      final int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager()
                      .getPackageInfo(packageName, flags);
    }

    /**
     * Reports whether the process on the other side of the current binder call is an instant app.
     */
    public boolean isCallerInstantApp() {
        // The calling uid equals our own uid for calls from this process and when no binder call
        // is being handled. Both cases use the cached self check.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantApps.isInstantApp(context);
        }

        // Before Oreo there is no per-package query, so any other caller counts as not instant. A
        // uid with no known name counts the same way.
        if (PlatformVersion.isAtLeastO()) {
            final String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());

            if (packageName != null) {
                return context.getPackageManager().isInstantApp(packageName);
            }
        }

        return false;
    }

    /**
     * Checks if the specified package belongs to the given uid.
     *
     * @param uid     the uid that wants to access the package.
     * @param pkgName the name of the package.
     *
     * @return {@code true} if the package belongs to {@code uid}; {@code false} otherwise.
     */
    public final boolean isPackageOwnedByUid(int uid, String pkgName) {
        // On Marshmallow and later, checkPackage throws SecurityException when the package does
        // not belong to the uid, and that maps to false. A missing app ops service instead throws
        // NullPointerException to the caller.
        if (PlatformVersion.isAtLeastM()) {
            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    
                if (appOps == null) {
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
    
                appOps.checkPackage(uid, pkgName);
            } catch (SecurityException e) {
                return false;
            }
    
            return true;
        }

        // Otherwise compare against the packages registered for the uid.
        String[] pkgs = context.getPackageManager().getPackagesForUid(uid);

        // A null name, or a uid without any packages, counts as not owned. The scan direction does
        // not affect the result.
        if ((pkgName != null) && (pkgs != null)) {
            for (int i = pkgs.length - 1; i >= 0; --i) {
                if (pkgName.equals(pkgs[i])) {
                    return true;
                }
            }
        }

        return false;
    }
}
