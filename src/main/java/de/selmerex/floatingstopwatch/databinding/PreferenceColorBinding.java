/*
 * Wraps the preference_color layout, whose root is itself a ForegroundImageView with no children
 * to look up. bind only checks for null and casts, so the root field and colorView always refer to
 * the same view object.
 */
package de.selmerex.floatingstopwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.rarepebble.colorpicker.ForegroundImageView;

import de.selmerex.floatingstopwatch.R;

public final class PreferenceColorBinding implements ViewBinding {
  @NonNull
  private final ForegroundImageView rootView;

  @NonNull
  public final ForegroundImageView colorView;

  private PreferenceColorBinding(@NonNull ForegroundImageView rootView,
      @NonNull ForegroundImageView colorView) {
    this.rootView = rootView;
    this.colorView = colorView;
  }

  @Override
  @NonNull
  public ForegroundImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and added to parent only when attachToParent is true; a null
    // parent then fails.
    View root = inflater.inflate(R.layout.preference_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceColorBinding bind(@NonNull View rootView) {
    // With no child lookups, this is the only check bind makes, and its message is just the
    // parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // colorView and the root are one object. A root that is not a ForegroundImageView throws
    // ClassCastException here.
    ForegroundImageView colorView = (ForegroundImageView) rootView;

    return new PreferenceColorBinding((ForegroundImageView) rootView, colorView);
  }
}
