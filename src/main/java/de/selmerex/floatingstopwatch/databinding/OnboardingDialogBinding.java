/*
 * Wraps the onboarding_dialog layout: a LinearLayout root holding a Button and a platform Switch.
 * Both inflate overloads create the views unattached, optionally add the root to a parent, and
 * pass it to bind. bind returns a binding only if both children are found, and otherwise throws
 * naming the missing one.
 */
package de.selmerex.floatingstopwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.selmerex.floatingstopwatch.R;

public final class OnboardingDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeDialogButton;

  @NonNull
  public final Switch onboardingDialogSwitch;

  private OnboardingDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button closeDialogButton, @NonNull Switch onboardingDialogSwitch) {
    this.rootView = rootView;
    this.closeDialogButton = closeDialogButton;
    this.onboardingDialogSwitch = onboardingDialogSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps the inflated root detached so bind receives it directly. Attaching
    // then happens by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.onboarding_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The button is checked before the switch. If both are absent, the message names only
    // closeDialogButton.
    missingId: {
      id = R.id.closeDialogButton;
      Button closeDialogButton = ViewBindings.findChildViewById(rootView, id);
      if (closeDialogButton == null) {
        break missingId;
      }

      id = R.id.onboardingDialogSwitch;
      Switch onboardingDialogSwitch = ViewBindings.findChildViewById(rootView, id);
      if (onboardingDialogSwitch == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type throws ClassCastException at this
      // cast.
      return new OnboardingDialogBinding((LinearLayout) rootView, closeDialogButton,
          onboardingDialogSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
