package ui.debounce;

import android.view.View;

/**
 * Click listener that ignores further clicks until the reset posted to the clicked view has run.
 * <p>
 * Usage:
 * {@code button.setOnClickListener(new DebouncedClickListener() {
 *     @Override
 *     public void onDebouncedClick(View v) {
 *         // handle click
 *     }
 * });}
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    private static final Runnable resetRunnable = DebouncedClickListener::resetClickAllowed;
    /**
     * Static, so a click on any listener blocks clicks on every listener until the posted reset
     * has run.
     */
    static boolean clickAllowed = true;

    @Override
    public final void onClick(View v) {
        if (!clickAllowed) return;
        clickAllowed = false;
        // Posted before the handler runs, so the reset waits in the view's queue until this click
        // has been handled.
        v.post(resetRunnable);
        onDebouncedClick(v);
    }

    private static void resetClickAllowed() {
        clickAllowed = true;
    }

    public abstract void onDebouncedClick(View view);
}
