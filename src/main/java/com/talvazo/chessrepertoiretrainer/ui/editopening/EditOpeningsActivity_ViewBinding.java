/*
 * Binds the edit-openings screen's views to fields of an EditOpeningsActivity and routes clicks on
 * its five buttons to the activity's handler methods. The constructor finds each view by id in the
 * source view and stores it on the target. For buttons it also keeps the View in this object, so
 * unbind can detach the listener later. unbind may run only once, and it drops every view and
 * listener reference it set.
 */
package com.talvazo.chessrepertoiretrainer.ui.editopening;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvazo.chessrepertoiretrainer.R;

public class EditOpeningsActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled in unbind; a null value marks the binding as already
   * cleared.
   */
  private EditOpeningsActivity target;

  /**
   * The five View fields exist only so unbind can detach click listeners; each holds the same
   * object as the matching activity field.
   */
  private View deleteOpeningView;

  private View copyOpeningView;

  private View renameOpeningView;

  private View editOpeningView;

  private View newOpeningView;

  public EditOpeningsActivity_ViewBinding(final EditOpeningsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an exception naming the quoted field if the id is absent
    // from the layout or the view has another type.
    target.openingsListView = Utils.findRequiredViewAsType(source, R.id.openings_list_view, "field 'openingsListView'", ExpandableListView.class);
    // Buttons are first found as plain Views so one reference can serve the cast field, the
    // listener and the later unbind.
    view = Utils.findRequiredView(source, R.id.delete_opening_button, "field 'deleteOpeningButton' and method 'onDeleteOpeningButtonClick'");
    target.deleteOpeningButton = Utils.castView(view, R.id.delete_opening_button, "field 'deleteOpeningButton'", ImageButton.class);
    deleteOpeningView = view;
    // The debouncing listener ignores clicks arriving in quick succession, so a fast double tap
    // does not call the delete handler twice in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteOpeningButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.copy_opening_button, "field 'copyOpeningButton' and method 'onCopyOpeningButtonClick'");
    target.copyOpeningButton = Utils.castView(view, R.id.copy_opening_button, "field 'copyOpeningButton'", ImageButton.class);
    copyOpeningView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCopyOpeningButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rename_opening_button, "field 'renameOpeningButton' and method 'onRenameOpeningButtonClick'");
    target.renameOpeningButton = Utils.castView(view, R.id.rename_opening_button, "field 'renameOpeningButton'", ImageButton.class);
    renameOpeningView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRenameOpeningButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_opening_button, "field 'editOpeningButton' and method 'onEditOpeningButtonClick'");
    target.editOpeningButton = Utils.castView(view, R.id.edit_opening_button, "field 'editOpeningButton'", ImageButton.class);
    editOpeningView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditOpeningButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.new_opening_button, "field 'newOpeningButton' and method 'onNewOpeningButtonClick'");
    target.newOpeningButton = Utils.castView(view, R.id.new_opening_button, "field 'newOpeningButton'", ImageButton.class);
    newOpeningView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNewOpeningButtonClick();
      }
    });
    // The ad container has no click handler, so it needs no stored View and no cleanup beyond
    // nulling the field.
    target.adViewContainerEditOpening = Utils.findRequiredViewAsType(source, R.id.ad_view_container_editopening, "field 'adViewContainerEditOpening'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    EditOpeningsActivity target = this.target;
    // Reading the field into a local lets it be nulled first while the rest of the method still
    // works on the activity; a second call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.openingsListView = null;
    target.deleteOpeningButton = null;
    target.copyOpeningButton = null;
    target.renameOpeningButton = null;
    target.editOpeningButton = null;
    target.newOpeningButton = null;
    target.adViewContainerEditOpening = null;

    // Removing the listeners matters because each anonymous listener holds the activity through
    // the captured target.
    deleteOpeningView.setOnClickListener(null);
    deleteOpeningView = null;
    copyOpeningView.setOnClickListener(null);
    copyOpeningView = null;
    renameOpeningView.setOnClickListener(null);
    renameOpeningView = null;
    editOpeningView.setOnClickListener(null);
    editOpeningView = null;
    newOpeningView.setOnClickListener(null);
    newOpeningView = null;
  }
}
