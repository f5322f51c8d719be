/*
 * Holds the Activity that lifecycle callbacks attach to, and lets callers test whether it is a
 * FragmentActivity before using the matching getter.
 */
package app.client.api;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.internal.Preconditions;

public class LifecycleTarget {
    /**
     * Set only from the Activity constructor and never null, so isActivity holds for every
     * instance.
     */
    private final Object target;

    public LifecycleTarget(Activity activity) {
        Preconditions.checkNotNull(activity, "Activity must not be null");
        this.target = activity;
    }

    public final Activity getActivity() {
        return (Activity)this.target;
    }

    public final FragmentActivity getFragmentActivity() {
        // Throws ClassCastException unless isFragment returns true.
        return (FragmentActivity)this.target;
    }

    public final boolean isActivity() {
        return this.target instanceof Activity;
    }

    public final boolean isFragment() {
        return this.target instanceof FragmentActivity;
    }
}
