/*
 * Wraps the main screen's inflated view tree in typed, non-null references to its fifteen child
 * views, so callers avoid repeated id lookups. inflate builds the tree from R.layout.activity_main
 * and hands it to bind. bind looks up each view by id in a fixed order and only then calls the
 * private constructor, so a binding exists only when every child was found. If any lookup fails,
 * no object is produced and bind throws instead, naming the missing id. getRoot returns the
 * top-level ConstraintLayout for callers that need the whole tree.
 */
package com.calririx.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calririx.app.R;
import com.calririx.app.ui.FocusOverlayView;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton flashButton;

  @NonNull
  public final FocusOverlayView focusOverlay;

  @NonNull
  public final MaterialButton galleryButton;

  @NonNull
  public final MaterialButton gridButton;

  @NonNull
  public final MaterialButton infoButton;

  @NonNull
  public final ImageView lastThumb;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final MaterialButton ratioButton;

  @NonNull
  public final MaterialButton settingsButton;

  @NonNull
  public final View shutterFlash;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialButton switchLensButton;

  @NonNull
  public final MaterialButton timerButton;

  @NonNull
  public final LinearLayout topToolbar;

  @NonNull
  public final MaterialButton zoomButton;

  /**
   * Private so that instances come only from bind, after all fifteen lookups have succeeded.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton flashButton, @NonNull FocusOverlayView focusOverlay,
      @NonNull MaterialButton galleryButton, @NonNull MaterialButton gridButton,
      @NonNull MaterialButton infoButton, @NonNull ImageView lastThumb,
      @NonNull PreviewView previewView, @NonNull MaterialButton ratioButton,
      @NonNull MaterialButton settingsButton, @NonNull View shutterFlash,
      @NonNull TextView statusText, @NonNull MaterialButton switchLensButton,
      @NonNull MaterialButton timerButton, @NonNull LinearLayout topToolbar,
      @NonNull MaterialButton zoomButton) {
    this.rootView = rootView;
    this.flashButton = flashButton;
    this.focusOverlay = focusOverlay;
    this.galleryButton = galleryButton;
    this.gridButton = gridButton;
    this.infoButton = infoButton;
    this.lastThumb = lastThumb;
    this.previewView = previewView;
    this.ratioButton = ratioButton;
    this.settingsButton = settingsButton;
    this.shutterFlash = shutterFlash;
    this.statusText = statusText;
    this.switchLensButton = switchLensButton;
    this.timerButton = timerButton;
    this.topToolbar = topToolbar;
    this.zoomButton = zoomButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent and no attaching, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build the root's layout params
    // from parent while keeping the attach step separate. When attachToParent is true, parent must
    // be non-null because it receives addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds each child by id under rootView, checking the views in declaration order and stopping at
   * the first absent one.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view, which is then reported below.
    int id;
    missingId: {
      id = R.id.flashButton;
      // findChildViewById searches only the children of rootView, not rootView itself, and returns
      // null when no view has the id. A view of a different class than the variable would fail
      // with ClassCastException at this assignment.
      MaterialButton flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.focusOverlay;
      FocusOverlayView focusOverlay = ViewBindings.findChildViewById(rootView, id);
      if (focusOverlay == null) {
        break missingId;
      }

      id = R.id.galleryButton;
      MaterialButton galleryButton = ViewBindings.findChildViewById(rootView, id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.gridButton;
      MaterialButton gridButton = ViewBindings.findChildViewById(rootView, id);
      if (gridButton == null) {
        break missingId;
      }

      id = R.id.infoButton;
      MaterialButton infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.lastThumb;
      ImageView lastThumb = ViewBindings.findChildViewById(rootView, id);
      if (lastThumb == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.ratioButton;
      MaterialButton ratioButton = ViewBindings.findChildViewById(rootView, id);
      if (ratioButton == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      MaterialButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.shutterFlash;
      View shutterFlash = ViewBindings.findChildViewById(rootView, id);
      if (shutterFlash == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.switchLensButton;
      MaterialButton switchLensButton = ViewBindings.findChildViewById(rootView, id);
      if (switchLensButton == null) {
        break missingId;
      }

      id = R.id.timerButton;
      MaterialButton timerButton = ViewBindings.findChildViewById(rootView, id);
      if (timerButton == null) {
        break missingId;
      }

      id = R.id.topToolbar;
      LinearLayout topToolbar = ViewBindings.findChildViewById(rootView, id);
      if (topToolbar == null) {
        break missingId;
      }

      id = R.id.zoomButton;
      MaterialButton zoomButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomButton == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null; rootView must itself be a
      // ConstraintLayout or this cast throws ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, flashButton, focusOverlay,
          galleryButton, gridButton, infoButton, lastThumb, previewView, ratioButton,
          settingsButton, shutterFlash, statusText, switchLensButton, timerButton, topToolbar,
          zoomButton);
    }
    // Turns the numeric id into its resource name, so a missing zoomButton, for example, is
    // reported by name rather than as a bare number, and the NullPointerException message says
    // which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
