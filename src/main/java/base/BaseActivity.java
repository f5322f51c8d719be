package base;

import dagger.android.support.DaggerAppCompatActivity;

/** An AppCompat activity that the app's component injects before its onCreate runs. */
public abstract class BaseActivity extends DaggerAppCompatActivity {
}
