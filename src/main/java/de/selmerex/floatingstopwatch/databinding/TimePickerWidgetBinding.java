/*
 * Wraps the time_picker_widget layout: a LinearLayout root with three NumberPickers and a TextView
 * beside each. The inflate overloads create the tree detached, attach it to a parent only on
 * request, and pass its root to bind. bind looks up all six children in a fixed order. It returns
 * a binding with every field set, or it throws naming the first child that is absent.
 */
package de.selmerex.floatingstopwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.selmerex.floatingstopwatch.R;

public final class TimePickerWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NumberPicker hour;

  @NonNull
  public final TextView hoursTitle;

  @NonNull
  public final NumberPicker minute;

  @NonNull
  public final TextView minutesTitle;

  @NonNull
  public final NumberPicker seconds;

  @NonNull
  public final TextView secondsTitle;

  private TimePickerWidgetBinding(@NonNull LinearLayout rootView, @NonNull NumberPicker hour,
      @NonNull TextView hoursTitle, @NonNull NumberPicker minute, @NonNull TextView minutesTitle,
      @NonNull NumberPicker seconds, @NonNull TextView secondsTitle) {
    this.rootView = rootView;
    this.hour = hour;
    this.hoursTitle = hoursTitle;
    this.minute = minute;
    this.minutesTitle = minutesTitle;
    this.seconds = seconds;
    this.secondsTitle = secondsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimePickerWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the caller must place getRoot() into a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimePickerWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps the returned view equal to the layout root for bind. Attaching then
    // happens by hand, and a null parent fails there.
    View root = inflater.inflate(R.layout.time_picker_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimePickerWidgetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookup order alternates picker and title: hour, hours_title, minute, minutes_title,
    // seconds, seconds_title. Only the first absent one is reported.
    missingId: {
      id = R.id.hour;
      NumberPicker hour = ViewBindings.findChildViewById(rootView, id);
      if (hour == null) {
        break missingId;
      }

      // The title IDs are snake_case while the fields are camelCase. For example, a missing
      // hoursTitle field produces a message with the resource name ending in hours_title.
      id = R.id.hours_title;
      TextView hoursTitle = ViewBindings.findChildViewById(rootView, id);
      if (hoursTitle == null) {
        break missingId;
      }

      id = R.id.minute;
      NumberPicker minute = ViewBindings.findChildViewById(rootView, id);
      if (minute == null) {
        break missingId;
      }

      id = R.id.minutes_title;
      TextView minutesTitle = ViewBindings.findChildViewById(rootView, id);
      if (minutesTitle == null) {
        break missingId;
      }

      id = R.id.seconds;
      NumberPicker seconds = ViewBindings.findChildViewById(rootView, id);
      if (seconds == null) {
        break missingId;
      }

      id = R.id.seconds_title;
      TextView secondsTitle = ViewBindings.findChildViewById(rootView, id);
      if (secondsTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws ClassCastException.
      return new TimePickerWidgetBinding((LinearLayout) rootView, hour, hoursTitle, minute,
          minutesTitle, seconds, secondsTitle);
    }
    // getResourceName gives the package:type/entry form of the ID. An ID unknown to these
    // resources throws Resources.NotFoundException instead of the intended message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
