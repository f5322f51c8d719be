/*
 * Checks small helpers in app.util under Robolectric. It covers the two Base64 forms, the
 * immutable small collections and how they handle repeats, the SHA-1 of a package's signer through
 * the shadowed package manager, and the rules of TimeUtils.toSeconds and
 * SharedPreferencesChecks.checkWorldReadable.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void base64EncodesPlainWithPaddingAndUrlSafeWithout() {
        // These two bytes make the plain form use "+" and "/" and the URL-safe form use "-" and
        // "_". Two bytes also leave one "=" of padding, and the plain form ends with a newline.
        byte[] bytes = {(byte) 0xfb, (byte) 0xff};
        assertEquals("+/8=\n", Base64Utils.encode(bytes));
        assertEquals("-_8", Base64Utils.encodeUrlSafe(bytes));
        assertNull(Base64Utils.encode(null));
    }

    @Test
    public void smallCollectionsAreImmutableAndCollapseDuplicates() {
        List<String> list = CollectionUtils.listOf("a", "b");
        assertThrows(UnsupportedOperationException.class, () -> list.add("c"));
        // Repeated elements are merged rather than rejected, so three arguments give a set of two.
        assertEquals(2, CollectionUtils.setOfAll("a", "a", "b").size());
        assertEquals(2, CollectionUtils.setOf("a", "b", "a").size());
        // For a repeated key the later value wins, so "a" maps to 3, not 1.
        Map<String, Integer> map = CollectionUtils.mapOf("a", 1, "b", 2, "a", 3);
        assertEquals(Map.of("a", 3, "b", 2), map);
        assertThrows(UnsupportedOperationException.class, () -> map.put("c", 4));
        // 300 entries goes past the small fixed-argument helpers. Arrays of different lengths
        // throw IllegalArgumentException.
        Integer[] keys = new Integer[300];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = i;
        }
        assertEquals(300, CollectionUtils.mapFromArrays(keys, keys).size());
        assertThrows(IllegalArgumentException.class, () -> CollectionUtils.mapFromArrays(keys, new Integer[1]));
    }

    @Test
    public void signatureDigestIsSha1OfTheSingleSigner() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.signed";
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // The expected value is SHA-1 over the signature's own bytes {1, 2, 3}.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertArrayEquals(MessageDigest.getInstance("SHA1").digest(new byte[] {1, 2, 3}),
                AppSignatures.getSignature(app, "com.example.signed"));

        // The same PackageInfo object is reused under a new name. With two signers, getSignature
        // returns null rather than picking one.
        info.packageName = "com.example.twice";
        info.signatures = new Signature[] {new Signature(new byte[] {1}), new Signature(new byte[] {2})};
        shadowOf(app.getPackageManager()).installPackage(info);
        assertNull(AppSignatures.getSignature(app, "com.example.twice"));
    }

    @Test
    public void timeAndWorldReadableRules() {
        // Milliseconds are truncated, so 1999 gives 1. A negative -1 stays -1.
        assertEquals(1, TimeUtils.toSeconds(1999));
        assertEquals(-1, TimeUtils.toSeconds(-1));
        // A null second argument throws IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> SharedPreferencesChecks.checkWorldReadable(app, null, "key"));
    }
}
