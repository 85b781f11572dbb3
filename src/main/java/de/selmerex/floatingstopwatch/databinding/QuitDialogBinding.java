/*
 * Wraps the quit_dialog layout: a LinearLayout root holding two Buttons, exposed as final fields.
 * The inflate overloads create the tree and pass its root to bind. bind requires both buttons and
 * throws on the first one it does not find.
 */
package de.selmerex.floatingstopwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.selmerex.floatingstopwatch.R;

public final class QuitDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button quitdialogCancelButton;

  @NonNull
  public final Button quitdialogOKButton;

  private QuitDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button quitdialogCancelButton, @NonNull Button quitdialogOKButton) {
    this.rootView = rootView;
    this.quitdialogCancelButton = quitdialogCancelButton;
    this.quitdialogOKButton = quitdialogOKButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuitDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuitDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the result equal to the layout root. Attaching afterwards
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.quit_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuitDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Cancel is looked up before OK. With both missing, the message names only
    // quitdialogCancelButton.
    missingId: {
      id = R.id.quitdialogCancelButton;
      Button quitdialogCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (quitdialogCancelButton == null) {
        break missingId;
      }

      id = R.id.quitdialogOKButton;
      Button quitdialogOKButton = ViewBindings.findChildViewById(rootView, id);
      if (quitdialogOKButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new QuitDialogBinding((LinearLayout) rootView, quitdialogCancelButton,
          quitdialogOKButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
