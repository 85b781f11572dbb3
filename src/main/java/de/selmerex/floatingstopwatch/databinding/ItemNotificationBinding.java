/*
 * Gives typed access to the item_notification layout: a MaterialCardView root plus a LinearLayout,
 * a SwitchCompat, four TextViews and an ImageView. The one-argument inflate calls the
 * three-argument form with no parent. That form inflates without attaching, adds the root to the
 * parent itself only when asked, and then passes the root to bind. bind resolves the seven
 * children in a fixed order. It either returns a binding whose fields are all non-null or throws,
 * naming the first child it could not find.
 */
package de.selmerex.floatingstopwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import de.selmerex.floatingstopwatch.R;

public final class ItemNotificationBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final SwitchCompat enableStopWatch;

  @NonNull
  public final TextView pauseBtn;

  @NonNull
  public final TextView resetBtn;

  @NonNull
  public final TextView resumeBtn;

  @NonNull
  public final ImageView stopwatchIcon;

  @NonNull
  public final TextView stopwatchName;

  private ItemNotificationBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull SwitchCompat enableStopWatch,
      @NonNull TextView pauseBtn, @NonNull TextView resetBtn, @NonNull TextView resumeBtn,
      @NonNull ImageView stopwatchIcon, @NonNull TextView stopwatchName) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.enableStopWatch = enableStopWatch;
    this.pauseBtn = pauseBtn;
    this.resetBtn = resetBtn;
    this.resumeBtn = resumeBtn;
    this.stopwatchIcon = stopwatchIcon;
    this.stopwatchName = stopwatchName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the new root no container layout parameters, and a false flag means that
    // null parent is never dereferenced.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_notification, parent, false);
    // When this is true, parent must be non-null, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotificationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break jumps past the return to the throw. id still holds the failed lookup's ID there,
    // because each step assigns id before it tests the result.
    missingId: {
      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.enableStopWatch;
      SwitchCompat enableStopWatch = ViewBindings.findChildViewById(rootView, id);
      if (enableStopWatch == null) {
        break missingId;
      }

      id = R.id.pauseBtn;
      TextView pauseBtn = ViewBindings.findChildViewById(rootView, id);
      if (pauseBtn == null) {
        break missingId;
      }

      id = R.id.resetBtn;
      TextView resetBtn = ViewBindings.findChildViewById(rootView, id);
      if (resetBtn == null) {
        break missingId;
      }

      id = R.id.resumeBtn;
      TextView resumeBtn = ViewBindings.findChildViewById(rootView, id);
      if (resumeBtn == null) {
        break missingId;
      }

      id = R.id.stopwatchIcon;
      ImageView stopwatchIcon = ViewBindings.findChildViewById(rootView, id);
      if (stopwatchIcon == null) {
        break missingId;
      }

      id = R.id.stopwatchName;
      TextView stopwatchName = ViewBindings.findChildViewById(rootView, id);
      if (stopwatchName == null) {
        break missingId;
      }

      // The cast assumes the layout root is a MaterialCardView; a different root type fails with
      // ClassCastException.
      return new ItemNotificationBinding((MaterialCardView) rootView, buttonsLayout, enableStopWatch,
          pauseBtn, resetBtn, resumeBtn, stopwatchIcon, stopwatchName);
    }
    // getResourceName turns the integer ID into its full package:type/entry name for the message.
    // It throws Resources.NotFoundException if the ID is not known to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
