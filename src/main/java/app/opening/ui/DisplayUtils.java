/*
 * Converts dp to pixels by scaling with densityDpi over the 160 dpi baseline: 48 dp at 320 dpi
 * gives 96 px.
 */
package app.opening.ui;

import android.content.Context;
import android.util.DisplayMetrics;

public abstract class DisplayUtils {
    public static float dpToPx(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
