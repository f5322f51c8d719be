package compat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompat activity whose action bar its fragments can reach, e.g. to colour it.
 */
public class ActionBarActivity extends AppCompatActivity {
    public ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }
}
