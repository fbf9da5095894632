/*
 * Binds the photo preview dialog's layout to typed references for its close, delete and share
 * buttons and its image view. inflate builds the tree from R.layout.dialog_photo_preview and
 * passes it to bind. bind constructs the binding only if all four children are found; otherwise it
 * throws, naming the first missing id.
 */
package com.calririx.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calririx.app.R;
import com.google.android.material.button.MaterialButton;

public final class DialogPhotoPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final ImageView photoView;

  @NonNull
  public final MaterialButton shareButton;

  /**
   * Private; bind calls it only after all four lookups succeed.
   */
  private DialogPhotoPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton closeButton, @NonNull MaterialButton deleteButton,
      @NonNull ImageView photoView, @NonNull MaterialButton shareButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.deleteButton = deleteButton;
    this.photoView = photoView;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhotoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhotoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Same inflate-then-attach pattern as the main screen binding: parent supplies layout params,
    // and parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_photo_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhotoPreviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view, which is then reported below.
    int id;
    // Lookups run in the order closeButton, deleteButton, photoView, shareButton, so if two views
    // are absent the exception names the earlier one, for example deleteButton before shareButton.
    missingId: {
      id = R.id.closeButton;
      MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.photoView;
      ImageView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      id = R.id.shareButton;
      MaterialButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast throws ClassCastException.
      return new DialogPhotoPreviewBinding((FrameLayout) rootView, closeButton, deleteButton,
          photoView, shareButton);
    }
    // Converts the failing id to its resource name for a readable NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
