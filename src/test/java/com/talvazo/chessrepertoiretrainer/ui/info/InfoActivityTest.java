/*
 * Checks the info screen under Robolectric: it shows the app version, the feedback button starts a
 * mail chooser, the manual and policy buttons open view intents, and a link that no app can handle
 * ends in a toast. All the tests use one activity created when the field is set up, and the click
 * helper presses a view and returns the intent that the shadow recorded as started.
 */
package com.talvazo.chessrepertoiretrainer.ui.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.talvazo.chessrepertoiretrainer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    /**
     * JUnit 4 creates a new test-class instance for each test method, so each test gets its own
     * freshly set-up activity.
     */
    private final InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheVersion() {
        assertEquals("7.1.0-demo", ((TextView) activity.findViewById(R.id.app_version_text_view)).getText().toString());
    }

    @Test
    public void feedbackStartsAMailChooser() {
        Intent chooser = click(R.id.feedback_button);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real intent in EXTRA_INTENT: a SENDTO intent with a bare mailto
        // URI whose recipient is the first EXTRA_EMAIL entry.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@repertoire-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void manualAndPolicyButtonsOpenTheirLinks() {
        Intent manual = click(R.id.user_manual_button);
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("https://user-manual.example/chess", manual.getDataString());
        assertEquals("https://www.app-maker.example/privacy-policy", click(R.id.policy_button).getDataString());
    }

    @Test
    public void aLinkThatNoAppCanOpenShowsTheToast() {
        // With activity checking on, the shadow package manager resolves no handler for the view
        // intent, so starting it fails and the screen shows the link_open_failed toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.policy_button).performClick();
        assertEquals(activity.getString(R.string.link_open_failed), ShadowToast.getTextOfLatestToast());
    }
}
