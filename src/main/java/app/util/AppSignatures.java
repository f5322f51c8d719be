package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import permissions.PackageHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class containing helper methods to obtain application signature hashes.
 */
public abstract class AppSignatures {

    // Constant used for SHA-1 hash algorithm type
    private static final String HASH_TYPE = "SHA1";

    /**
     * Get the SHA-1 hash of the signature of the given package.
     *
     * @param packageName Application package name.
     * @return SHA-1 hash of the signature, or null if the package does not have exactly one
     *     signature or no digest is available.
     */
    public static byte[] getSignature(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        // GET_SIGNATURES is what makes packageInfo.signatures filled in.
        PackageInfo packageInfo = new PackageHelper(context).getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

        Signature[] signatures = packageInfo.signatures;
        if (signatures != null) {
            // Packages with no signer or several signers give null rather than a hash of an
            // arbitrary one.
            if (signatures.length != 1) {
                return null;
            }
            MessageDigest md = getMessageDigest(HASH_TYPE);
            if (md != null) {
                // SHA-1 always yields 20 bytes.
                return md.digest(packageInfo.signatures[0].toByteArray());
            }
        }

        return null;
    }

    /**
     * Get the MessageDigest for calculating the signature hash. The method
     * makes two attempts to retrieve the MessageDigest.
     *
     * @param algorithm Algorithm to be used for hashing.
     * @return Instance of the MessageDigest, or null if none is available.
     */
    public static MessageDigest getMessageDigest(String algorithm) {
        // Two attempts are made. If both throw NoSuchAlgorithmException, the caller gets null and
        // never an exception.
        for (int retry = 0; retry < 2; retry++) {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                if (md != null) {
                    return md;
                }
            } catch (NoSuchAlgorithmException e) {
            }
        }

        return null;
    }
}
