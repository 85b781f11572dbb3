/*
 * Wraps the picker layout: a LinearLayout root holding an EditText and four colorpicker views
 * (AlphaView, HueSatView, SwatchView and ValueView). inflate builds the views without attaching
 * them, adds them to the parent only on request, and then calls bind. bind looks up all five
 * children in a fixed order and builds the binding only when none is missing. Otherwise it throws
 * with the first missing view's resource name.
 */
package de.selmerex.floatingstopwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rarepebble.colorpicker.AlphaView;
import com.rarepebble.colorpicker.HueSatView;
import com.rarepebble.colorpicker.SwatchView;
import com.rarepebble.colorpicker.ValueView;

import de.selmerex.floatingstopwatch.R;

public final class PickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AlphaView alphaView;

  @NonNull
  public final EditText hexEdit;

  @NonNull
  public final HueSatView hueSatView;

  @NonNull
  public final SwatchView swatchView;

  @NonNull
  public final ValueView valueView;

  private PickerBinding(@NonNull LinearLayout rootView, @NonNull AlphaView alphaView,
      @NonNull EditText hexEdit, @NonNull HueSatView hueSatView, @NonNull SwatchView swatchView,
      @NonNull ValueView valueView) {
    this.rootView = rootView;
    this.alphaView = alphaView;
    this.hexEdit = hexEdit;
    this.hueSatView = hueSatView;
    this.swatchView = swatchView;
    this.valueView = valueView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating detached keeps the returned view equal to the layout root, so the cast in bind
    // applies to it and not to the parent.
    View root = inflater.inflate(R.layout.picker, parent, false);
    // Requires a non-null parent when true, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID before searching. A break therefore leaves id set to the view that
    // was not found, and the code after the block uses it for the message.
    missingId: {
      id = R.id.alphaView;
      // The generic result of findChildViewById is cast on assignment, so a view of another class
      // with this ID throws ClassCastException here instead of reaching the null check.
      AlphaView alphaView = ViewBindings.findChildViewById(rootView, id);
      if (alphaView == null) {
        break missingId;
      }

      id = R.id.hexEdit;
      EditText hexEdit = ViewBindings.findChildViewById(rootView, id);
      if (hexEdit == null) {
        break missingId;
      }

      id = R.id.hueSatView;
      HueSatView hueSatView = ViewBindings.findChildViewById(rootView, id);
      if (hueSatView == null) {
        break missingId;
      }

      id = R.id.swatchView;
      SwatchView swatchView = ViewBindings.findChildViewById(rootView, id);
      if (swatchView == null) {
        break missingId;
      }

      id = R.id.valueView;
      ValueView valueView = ViewBindings.findChildViewById(rootView, id);
      if (valueView == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws ClassCastException.
      return new PickerBinding((LinearLayout) rootView, alphaView, hexEdit, hueSatView, swatchView,
          valueView);
    }
    // getResourceName expands the numeric ID to package:type/entry form. An ID unknown to these
    // resources makes it throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
