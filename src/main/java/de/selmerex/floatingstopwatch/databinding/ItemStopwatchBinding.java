/*
 * Gives typed access to the item_stopwatch layout: a MaterialCardView root with ten children.
 * These are a CheckBox, a SwitchCompat, three ForegroundImageViews from the colorpicker library,
 * four TextViews and an ImageView. inflate creates the tree and hands its root to bind. bind looks
 * up each child by ID in a fixed order. bind returns a binding only when all ten are present;
 * otherwise it throws with the resource name of the first absent one. All fields are final and set
 * once in the private constructor, so a binding always points at the tree it was made from.
 */
package de.selmerex.floatingstopwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.rarepebble.colorpicker.ForegroundImageView;

import de.selmerex.floatingstopwatch.R;

public final class ItemStopwatchBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final CheckBox countdownMode;

  @NonNull
  public final SwitchCompat enableStopWatch;

  @NonNull
  public final ForegroundImageView pauseColor;

  @NonNull
  public final TextView pauseColorTitle;

  @NonNull
  public final ForegroundImageView runningColor;

  @NonNull
  public final TextView runningColorTitle;

  @NonNull
  public final ImageView stopwatchIcon;

  @NonNull
  public final TextView stopwatchName;

  @NonNull
  public final ForegroundImageView textColor;

  @NonNull
  public final TextView textColorTitle;

  private ItemStopwatchBinding(@NonNull MaterialCardView rootView,
      @NonNull CheckBox countdownMode, @NonNull SwitchCompat enableStopWatch,
      @NonNull ForegroundImageView pauseColor, @NonNull TextView pauseColorTitle,
      @NonNull ForegroundImageView runningColor, @NonNull TextView runningColorTitle,
      @NonNull ImageView stopwatchIcon, @NonNull TextView stopwatchName,
      @NonNull ForegroundImageView textColor, @NonNull TextView textColorTitle) {
    this.rootView = rootView;
    this.countdownMode = countdownMode;
    this.enableStopWatch = enableStopWatch;
    this.pauseColor = pauseColor;
    this.pauseColorTitle = pauseColorTitle;
    this.runningColor = runningColor;
    this.runningColorTitle = runningColorTitle;
    this.stopwatchIcon = stopwatchIcon;
    this.stopwatchName = stopwatchName;
    this.textColor = textColor;
    this.textColorTitle = textColorTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStopwatchBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attach, so the caller is responsible for
    // placing getRoot() in a view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStopwatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps the returned root equal to the layout's own root,
    // which bind needs for its child lookups and its cast.
    View root = inflater.inflate(R.layout.item_stopwatch, parent, false);
    // A true flag with a null parent fails on the addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStopwatchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The ten lookups run in field-name order, and only the first failure is reported. For
    // example, if both pauseColor and textColor were missing, the message would name pauseColor
    // alone. Setting id before each null check is what lets the throw after the block report it.
    missingId: {
      id = R.id.countdownMode;
      CheckBox countdownMode = ViewBindings.findChildViewById(rootView, id);
      if (countdownMode == null) {
        break missingId;
      }

      id = R.id.enableStopWatch;
      SwitchCompat enableStopWatch = ViewBindings.findChildViewById(rootView, id);
      if (enableStopWatch == null) {
        break missingId;
      }

      id = R.id.pauseColor;
      // findChildViewById returns a generic type, so a view of another class carrying this ID
      // would fail with ClassCastException on this assignment rather than returning null.
      ForegroundImageView pauseColor = ViewBindings.findChildViewById(rootView, id);
      if (pauseColor == null) {
        break missingId;
      }

      id = R.id.pauseColorTitle;
      TextView pauseColorTitle = ViewBindings.findChildViewById(rootView, id);
      if (pauseColorTitle == null) {
        break missingId;
      }

      id = R.id.runningColor;
      ForegroundImageView runningColor = ViewBindings.findChildViewById(rootView, id);
      if (runningColor == null) {
        break missingId;
      }

      id = R.id.runningColorTitle;
      TextView runningColorTitle = ViewBindings.findChildViewById(rootView, id);
      if (runningColorTitle == null) {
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

      id = R.id.textColor;
      ForegroundImageView textColor = ViewBindings.findChildViewById(rootView, id);
      if (textColor == null) {
        break missingId;
      }

      id = R.id.textColorTitle;
      TextView textColorTitle = ViewBindings.findChildViewById(rootView, id);
      if (textColorTitle == null) {
        break missingId;
      }

      // The root must be a MaterialCardView for this cast to succeed. Otherwise ClassCastException
      // is thrown after all children were already found.
      return new ItemStopwatchBinding((MaterialCardView) rootView, countdownMode, enableStopWatch,
          pauseColor, pauseColorTitle, runningColor, runningColorTitle, stopwatchIcon, stopwatchName,
          textColor, textColorTitle);
    }
    // getResourceName turns the numeric ID into its package:type/entry name; an ID unknown to
    // these resources throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
