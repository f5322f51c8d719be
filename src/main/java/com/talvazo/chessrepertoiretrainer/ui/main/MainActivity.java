/*
 * Main menu screen that builds a RepertoireController from the injected view-model factory and the
 * launch Intent, and then wires six buttons. Backup, restore and help clicks go to the controller,
 * and the other four buttons each start their own activity. onStop, activity results and
 * permission results are all passed on to the same controller, so it needs to exist from onCreate
 * on.
 */
package com.talvazo.chessrepertoiretrainer.ui.main;

import android.content.Intent;
import android.os.Bundle;

import app.openings.HostScreen;
import app.openings.RepertoireController;

import base.BaseActivity;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.ui.editopening.EditOpeningsActivity;
import com.talvazo.chessrepertoiretrainer.ui.info.InfoActivity;
import com.talvazo.chessrepertoiretrainer.ui.selecttraining.SelectTrainingActivity;
import com.talvazo.chessrepertoiretrainer.ui.settings.SettingsActivity;

import javax.inject.Inject;

import viewmodel.TrainingViewModelFactory;

/**
 * The launcher: starts the other screens, and hands backup, restore and help to its
 * {@link RepertoireController}.
 */
public class MainActivity extends BaseActivity implements HostScreen {
    /**
     * Injected before use. onCreate reads it to build the controller, so a null here would reach
     * the controller's constructor.
     */
    @Inject
    public TrainingViewModelFactory viewModelFactory;

    private RepertoireController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch Intent goes to the controller together with the factory, so the controller
        // sees any extras this screen was started with.
        controller = new RepertoireController(viewModelFactory, getIntent());
        // attach sets the chosen theme, so it comes before the views are made.
        controller.attach(this);
        setContentView(R.layout.activity_main);
        // Called after setContentView, so the controller starts watching the openings only once
        // the layout exists.
        controller.observeOpenings();

        findViewById(R.id.backup_button).setOnClickListener(v -> controller.requestBackup());
        findViewById(R.id.restore_button).setOnClickListener(v -> controller.showFilePicker());
        findViewById(R.id.help_button).setOnClickListener(v -> controller.onHelpRequested());
        opens(R.id.select_training_button, SelectTrainingActivity.class);
        opens(R.id.edit_openings_button, EditOpeningsActivity.class);
        opens(R.id.settings_button, SettingsActivity.class);
        opens(R.id.info_button, InfoActivity.class);
    }

    /** Makes the button start the screen. */
    private void opens(int buttonId, Class<?> screen) {
        // Each click builds a new Intent, so repeated taps can start more than one copy of the
        // screen.
        findViewById(buttonId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    @Override
    protected void onStop() {
        // The controller is stopped before the activity's own onStop runs.
        controller.stop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded after the base class has handled it, with the request code
        // unchanged, so the controller can match its own requests.
        controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers reach the controller with the same arrays the system passed in.
        controller.onPermissionResult(requestCode, permissions, grantResults);
    }
}
