/*
 * Shows a SettingsFragment and sends Back up to the parent activity.
 */
package com.talvazo.chessrepertoiretrainer.ui.settings;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import settings.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {
	
	@Override
	public void onBackPressed() {
		// This needs a parent activity declared for this one, or the call throws.
		NavUtils.navigateUpFromSameTask(this);
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(new FrameLayout(this));
		
		// The fragment is added to android.R.id.content, not to the FrameLayout set just above.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
