/*
 * Wraps the item_ad layout, a MaterialCardView root holding five child views that include a
 * NativeAdView, and exposes each child as a final field. Both inflate overloads end in bind. bind
 * looks up every child and either returns a binding with all fields set or throws, so callers
 * never see a partly filled binding.
 */
package de.selmerex.floatingstopwatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.card.MaterialCardView;

import de.selmerex.floatingstopwatch.R;

public final class ItemAdBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView adBody;

  @NonNull
  public final Button adCTA;

  @NonNull
  public final TextView adHeadline;

  @NonNull
  public final ImageView adImage;

  @NonNull
  public final NativeAdView adView;

  private ItemAdBinding(@NonNull MaterialCardView rootView, @NonNull TextView adBody,
      @NonNull Button adCTA, @NonNull TextView adHeadline, @NonNull ImageView adImage,
      @NonNull NativeAdView adView) {
    this.rootView = rootView;
    this.adBody = adBody;
    this.adCTA = adCTA;
    this.adHeadline = adHeadline;
    this.adImage = adImage;
    this.adView = adView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false stops the inflater from attaching the view, so the parent only supplies layout
    // parameters. The root is then attached below by hand, which means bind always receives the
    // layout's own root and not the parent.
    View root = inflater.inflate(R.layout.item_ad, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before its null check. A break therefore leaves id holding the first
    // missing view's ID, and the code after the block uses it for the message.
    missingId: {
      id = R.id.adBody;
      TextView adBody = ViewBindings.findChildViewById(rootView, id);
      if (adBody == null) {
        break missingId;
      }

      id = R.id.adCTA;
      Button adCTA = ViewBindings.findChildViewById(rootView, id);
      if (adCTA == null) {
        break missingId;
      }

      id = R.id.adHeadline;
      TextView adHeadline = ViewBindings.findChildViewById(rootView, id);
      if (adHeadline == null) {
        break missingId;
      }

      id = R.id.adImage;
      ImageView adImage = ViewBindings.findChildViewById(rootView, id);
      if (adImage == null) {
        break missingId;
      }

      id = R.id.adView;
      NativeAdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      // The cast needs the root to be a MaterialCardView. Any other root type throws
      // ClassCastException here, even after all five children were found.
      return new ItemAdBinding((MaterialCardView) rootView, adBody, adCTA, adHeadline, adImage,
          adView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
