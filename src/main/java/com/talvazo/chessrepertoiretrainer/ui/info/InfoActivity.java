/*
 * Shows an information screen with the app version and three buttons: send feedback by email, open
 * the user manual, and open the privacy policy. onCreate first applies the night-mode and
 * color-theme preferences, then inflates the layout and binds the views with ButterKnife, then
 * attaches the click listeners. getAppName supplies the label used in the feedback email subject.
 */
package com.talvazo.chessrepertoiretrainer.ui.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvazo.chessrepertoiretrainer.R;

public class InfoActivity
  extends AppCompatActivity
{
  /**
   * Filled by ButterKnife.bind in onCreate and null until then.
   */
  @BindView(R.id.app_version_text_view)
  TextView appVersionTextView;
  @BindView(R.id.feedback_button)
  Button feedbackButton;
  @BindView(R.id.policy_button)
  Button policyButton;
  @BindView(R.id.user_manual_button)
  Button userManualButton;

  /**
   * When labelRes is 0 no string resource is set, so the raw nonLocalizedLabel text is used
   * instead of a resource lookup.
   */
  public static String getAppName(Context context)
  {
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    int labelRes = applicationInfo.labelRes;
    return labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(labelRes);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Apply night mode and color theme
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Masking uiMode keeps only the night bits, e.g. UI_MODE_NIGHT_NO when the system is in light
    // mode.
    int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    // Night mode is forced on only when the system is light and the dark_mode_on preference is
    // true; with the preference off nothing is changed here.
    if (currentNightMode == Configuration.UI_MODE_NIGHT_NO & prefs.getBoolean("dark_mode_on", false))
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    // Theme ids are stored as strings: e.g. "3" selects Grey, while "1", an unset preference or
    // any unknown value gives Green.
    switch (prefs.getString("theme_color", "1")) {
      case "1":
        setTheme(R.style.MyAppTheme_Base_Green);
        break;
      case "2":
        setTheme(R.style.MyAppTheme_Base_Brown);
        break;
      case "3":
        setTheme(R.style.MyAppTheme_Base_Grey);
        break;
      case "4":
        setTheme(R.style.MyAppTheme_Base_Indigo);
        break;
      case "5":
        setTheme(R.style.MyAppTheme_Base_Orange);
        break;
      case "6":
        setTheme(R.style.MyAppTheme_Base_Red);
        break;
      case "7":
        setTheme(R.style.MyAppTheme_Base_Purple);
        break;
      default:
        setTheme(R.style.MyAppTheme_Base_Green);
    }

    // setTheme must run before setContentView because the theme is applied when the layout is
    // inflated, and ButterKnife.bind needs that inflated layout to find its views.
    setContentView(R.layout.activity_info);
    ButterKnife.bind(this);

    feedbackButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // SENDTO with a bare mailto: URI limits the chooser to email apps; the recipient and
        // subject go in as extras.
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@repertoire-app.example"});
        // The subject combines app name, version, device maker and model, and SDK level, e.g.
        // SDK_INT 30 appears as "(SDK 30)".
        intent.putExtra("android.intent.extra.SUBJECT", InfoActivity.getAppName(getApplication()) + " (" + "7.1.0-demo" + "), " + Build.MANUFACTURER + " " + Build.MODEL + " (SDK " + Build.VERSION.SDK_INT + ")");
        startActivity(Intent.createChooser(intent, "Email via..."));
      }
    });
    userManualButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        try
        {
          Uri uri = Uri.parse("https://user-manual.example/chess");
          Intent intent = new Intent("android.intent.action.VIEW", uri);
          startActivity(intent);
        }
        catch (Exception e)
        {
          // Reached when startActivity fails, e.g. when no app can handle the VIEW intent; the
          // toast shows only while the activity's root view is visible.
          Toast toast = Toast.makeText(InfoActivity.this, R.string.link_open_failed, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          if (getWindow().getDecorView().getRootView().isShown()) toast.show();
        }
      }
    });
    policyButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        try
        {
          Uri uri = Uri.parse("https://www.app-maker.example/privacy-policy");
          Intent intent = new Intent("android.intent.action.VIEW", uri);
          startActivity(intent);
        }
        catch (Exception e)
        {
          Toast toast = Toast.makeText(InfoActivity.this, R.string.link_open_failed, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          if (getWindow().getDecorView().getRootView().isShown()) toast.show();
        }
      }
    });
    // The displayed version is the same literal used in the feedback subject, so both must change
    // together.
    appVersionTextView.setText("7.1.0-demo");
  }
}
