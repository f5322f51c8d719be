/*
 * Binds the info screen's three buttons and version text view to the activity's fields; no
 * listeners are set here, since InfoActivity attaches its own after binding.
 */
package com.talvazo.chessrepertoiretrainer.ui.info;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvazo.chessrepertoiretrainer.R;

public class InfoActivity_ViewBinding implements Unbinder {
  private InfoActivity target;

  public InfoActivity_ViewBinding(InfoActivity target, View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if the id is absent or the view has another
    // type.
    target.feedbackButton = Utils.findRequiredViewAsType(source, R.id.feedback_button, "field 'feedbackButton'", Button.class);
    target.policyButton = Utils.findRequiredViewAsType(source, R.id.policy_button, "field 'policyButton'", Button.class);
    target.appVersionTextView = Utils.findRequiredViewAsType(source, R.id.app_version_text_view, "field 'appVersionTextView'", TextView.class);
    target.userManualButton = Utils.findRequiredViewAsType(source, R.id.user_manual_button, "field 'userManualButton'", Button.class);
  }

  @Override
  public void unbind() {
    InfoActivity target = this.target;
    // Guards against a second unbind, when the activity's fields would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.feedbackButton = null;
    target.policyButton = null;
    target.appVersionTextView = null;
    target.userManualButton = null;
  }
}
