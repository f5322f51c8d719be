/*
 * Binds the activity's list, its four image buttons and the ad container by view id, and connects
 * each button to its click method through a DebouncedClickListener. The constructor fills the
 * activity's fields and keeps each button view. unbind clears those fields and removes the click
 * listeners. It works only once per instance, because a second call finds no target and throws.
 */
package com.talvazo.chessrepertoiretrainer.ui.selecttraining;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvazo.chessrepertoiretrainer.R;

import ui.debounce.DebouncedClickListener;

public class SelectTrainingActivity_ViewBinding implements Unbinder {
    /**
     * Activity being bound. It is null after unbind, which is how a repeated unbind is detected.
     */
    private SelectTrainingActivity target;

    /**
     * Button views kept only so that unbind can remove their click listeners.
     */
    private View startTrainingView;
    private View startFlashCardsView;
    private View scoreDetailsView;
    private View resetView;

    public SelectTrainingActivity_ViewBinding(final SelectTrainingActivity target, View source) {
        this.target = target;

        View view;
        target.openingsListView = Utils.findRequiredViewAsType(source, R.id.openingsListView, "field 'openingsListView'", ExpandableListView.class);
        view = Utils.findRequiredView(source, R.id.startTrainingButton, "field 'startTrainingButton' and method 'onStartTrainingButtonClick'");
        target.startTrainingButton = Utils.castView(view, R.id.startTrainingButton, "field 'startTrainingButton'", ImageButton.class);
        startTrainingView = view;
        // Clicks reach the activity's handler through onDebouncedClick instead of onClick. The
        // other three buttons are wired the same way.
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                target.onStartTrainingButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.startFlashCardsButton, "field 'startFlashCardsButton' and method 'onStartFlashCardsButtonClick'");
        target.startFlashCardsButton = Utils.castView(view, R.id.startFlashCardsButton, "field 'startFlashCardsButton'", ImageButton.class);
        startFlashCardsView = view;
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                target.onStartFlashCardsButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.scoreDetailsButton, "field 'scoreDetailsButton' and method 'onScoreDetailsButtonClick'");
        target.scoreDetailsButton = Utils.castView(view, R.id.scoreDetailsButton, "field 'scoreDetailsButton'", ImageButton.class);
        scoreDetailsView = view;
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                target.onScoreDetailsButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.resetButton, "field 'resetButton' and method 'onResetButtonClick'");
        target.resetButton = Utils.castView(view, R.id.resetButton, "field 'resetButton'", ImageButton.class);
        resetView = view;
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                target.onResetButtonClick();
            }
        });
        // The ad container has no click handler, so only its field is bound.
        target.adViewContainerSelectTraining = Utils.findRequiredViewAsType(source, R.id.adViewContainerSelectTraining, "field 'adViewContainerSelectTraining'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        SelectTrainingActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clears the activity's view fields so the activity no longer holds the views after
        // unbinding.
        target.openingsListView = null;
        target.startTrainingButton = null;
        target.startFlashCardsButton = null;
        target.scoreDetailsButton = null;
        target.resetButton = null;
        target.adViewContainerSelectTraining = null;

        // Removing the listeners drops each anonymous listener's reference to the activity.
        startTrainingView.setOnClickListener(null);
        startTrainingView = null;
        startFlashCardsView.setOnClickListener(null);
        startFlashCardsView = null;
        scoreDetailsView.setOnClickListener(null);
        scoreDetailsView = null;
        resetView.setOnClickListener(null);
        resetView = null;
    }
}
