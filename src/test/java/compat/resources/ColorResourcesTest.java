/*
 * Checks ColorResources lookups against platform resources under Robolectric. A plain colour comes
 * back as a state list with that default colour, a selector keeps a distinct colour for a given
 * state, and a drawable loads.
 */
package compat.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void colourAndStateListAndDrawableLookups() {
        assertEquals(Color.WHITE, ColorResources.getColorStateList(app, android.R.color.white).getDefaultColor());
        // This selector gives a different colour when state_enabled is absent; the negated
        // attribute in the array asks for exactly that state.
        ColorStateList states = ColorResources.getColorStateList(app, android.R.color.primary_text_light);
        assertNotEquals(states.getDefaultColor(),
                states.getColorForState(new int[] {-android.R.attr.state_enabled}, states.getDefaultColor()));
        assertNotNull(ColorResources.getDrawable(app, android.R.drawable.ic_delete));
    }
}
