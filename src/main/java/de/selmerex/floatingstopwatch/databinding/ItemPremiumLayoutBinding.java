/*
 * Wraps the item_premium_layout layout: a ConstraintLayout root holding an ImageView and two
 * TextViews, each exposed as a final field. The inflate overloads build the view tree and pass its
 * root to bind. bind checks for the three children in turn and throws on the first one that is
 * absent.
 */
package de.selmerex.floatingstopwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.selmerex.floatingstopwatch.R;

public final class ItemPremiumLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView subTitleText;

  @NonNull
  public final TextView titleText;

  private ItemPremiumLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageView, @NonNull TextView subTitleText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.subTitleText = subTitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPremiumLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPremiumLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is created unattached so that the layout's root, not the parent, is what bind
    // receives. It is added to parent afterwards only if attachToParent is true, and a null parent
    // then fails.
    View root = inflater.inflate(R.layout.item_premium_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPremiumLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The children are checked in a fixed order. If both subTitleText and titleText were absent,
    // only subTitleText would be named, because the first break ends the search.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.subTitleText;
      TextView subTitleText = ViewBindings.findChildViewById(rootView, id);
      if (subTitleText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ItemPremiumLayoutBinding((ConstraintLayout) rootView, imageView, subTitleText,
          titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
