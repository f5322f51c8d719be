package compat.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * Helper to get ColorStateList/Drawable resources; before API 23 inflated ColorStateLists
 * are cached per context and configuration.
 * <p>
 * <p>NOTE: Color resources (&lt;color> values) are not inflated here but left to the fallback lookup.
 */
public abstract class ColorResources {

    // Per-thread TypedValue reused for resource type lookups.
    private static final ThreadLocal typedValueCache = new ThreadLocal();
    /**
     * Cache used to retrieve cached ColorStateList instances from resource IDs. This is only used
     * before API 23.
     */
    private static final WeakHashMap colorStateListCache =
        new WeakHashMap(0);
    /**
     * Guards both the outer WeakHashMap and every per-context SparseArray inside it.
     */
    private static final Object cacheLock = new Object();

    /**
     * Entries are keyed weakly by context, then by resource id. Each entry records the
     * configuration current at insert time.
     */
    private static void cacheColorStateList(
        Context context, int resId, ColorStateList value) {
        synchronized (cacheLock) {
            WeakHashMap entries = colorStateListCache;

            SparseArray sparseArray =
                (SparseArray) entries.get(context);

            if (sparseArray == null) {
                sparseArray = new SparseArray();

                entries.put(context, sparseArray);
            }

            // append also accepts ids out of ascending order, and it replaces any earlier entry
            // for the same id.
            sparseArray.append(resId,
                new ColorStateListEntry(value, context.getResources().getConfiguration()));
        }
    }

    /**
     * Returns null on a miss. A hit whose configuration no longer equals the current one is
     * evicted, so the caller inflates again.
     */
    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray entries =
                (SparseArray) colorStateListCache.get(context);

            if (entries != null && entries.size() > 0) {
                ColorStateListEntry entry = (ColorStateListEntry) entries.get(resId);

                if (entry != null) {
                    // Check configuration is compatible with the current configuration
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    }

                    // If the configuration isn't compatible, remove the bad entry
                    entries.remove(resId);
                }
            }
        }

        return null;
    }

    public static ColorStateList getColorStateList(
        Context context, int resId) {
        // From API 23 the platform lookup is used and the cache is bypassed entirely.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }

        // Try and retrieve the cached ColorStateList
        final ColorStateList cached = getCachedColorStateList(context, resId);
        if (cached != null) {
            return cached;
        }

        // Not cached, inflate manually
        final ColorStateList inflated = inflateColorStateList(context, resId);
        // Null means a color value or a failed inflation. Neither is cached, so those ids reach
        // the fallback every time.
        if (inflated != null) {
            cacheColorStateList(context, resId, inflated);
            return inflated;
        }

        // Not inflatable here, possibly a color resource: fall back to the compat lookup
        return ContextCompat.getColorStateList(context, resId);
    }


    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    /**
     * Reuses one TypedValue per thread. The next lookup on the same thread overwrites it, so
     * callers must not hold on to it.
     */
    private static TypedValue getTypedValue() {
        TypedValue tv = (TypedValue) typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    private static ColorStateList inflateColorStateList(
        Context context, int resId) {
        if (isColorResource(context, resId)) {
            // The resource is a color resource and thus can't be inflated.
            return null;
        }
        final Resources r = context.getResources();
        final XmlResourceParser xml = r.getXml(resId);

        // Any inflation exception is logged and becomes null, which sends the caller to the
        // fallback lookup.
        try {
            return ColorStateListInflaterCompat.createFromXml(r, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            xml.close();
        }
    }

    private static boolean isColorResource(Context context, int resId) {
        final Resources r = context.getResources();
        final TypedValue value = getTypedValue();
        // References are resolved, so a reference that leads to a color still counts as a color
        // resource.
        r.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
            && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Pairs an inflated list with the configuration it was inflated under.
     */
    private static class ColorStateListEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorStateListEntry(
            ColorStateList colorStateList,
            Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
