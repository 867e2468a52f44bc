/*
 * Binds the select-photo layout's views to typed fields, so callers can reach each one without
 * their own findViewById calls. inflate builds the view tree from the layout resource and hands it
 * to bind. bind looks up every required child by id, casts the root, and passes all of them to the
 * private constructor. Each field is final and set once, so a binding object keeps the same view
 * references for its lifetime. If any required id is absent from the tree, bind throws rather than
 * returning a partial binding.
 */
package com.zalrolix.fplib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoRootView;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;

import me.grantland.widget.AutofitTextView;

/**
 * Instances come only from inflate or bind, since the constructor is private.
 */
public final class SelectPhotoBinding implements ViewBinding {
  /**
   * This is the same object as photoRootView, because bind passes the root view in both positions.
   */
  private final com.zalrolix.fplib.workflow.selectphoto.SelectPhotoRootView root;

  public final LinearLayout container;

  public final FrameLayout overlay;

  public final AppCompatButton actionButton;

  public final RelativeLayout toolbar;

  public final TextView subtitleText;

  public final TextView hintText;

  public final ImageView photoImage;

  public final ScrollView scrollPanel;

  public final FrameLayout progressOverlay;

  public final FrameLayout emptyState;

  public final FrameLayout loadingPanel;

  public final RelativeLayout footerBar;

  public final TextView messageText;

  public final ProgressBar spinner;

  public final GridLayoutCustomRecyclerView photoGrid;

  public final RelativeLayout bottomBar;

  public final com.zalrolix.fplib.workflow.selectphoto.SelectPhotoRootView photoRootView;

  public final TextView countText;

  public final TextView statusText;

  public final AutofitTextView titleAutofit;

  public final AutofitTextView captionAutofit;

  public final WebView webContent;

  /**
   * Stores each view as given. When built through bind, every argument has already been checked
   * for null, so no field is null.
   */
  private SelectPhotoBinding(com.zalrolix.fplib.workflow.selectphoto.SelectPhotoRootView root,
      LinearLayout container, FrameLayout overlay, AppCompatButton actionButton,
      RelativeLayout toolbar, TextView subtitleText, TextView hintText, ImageView photoImage,
      ScrollView scrollPanel, FrameLayout progressOverlay, FrameLayout emptyState,
      FrameLayout loadingPanel, RelativeLayout footerBar, TextView messageText, ProgressBar spinner,
      GridLayoutCustomRecyclerView photoGrid, RelativeLayout bottomBar,
      com.zalrolix.fplib.workflow.selectphoto.SelectPhotoRootView photoRootView,
      TextView countText, TextView statusText, AutofitTextView titleAutofit,
      AutofitTextView captionAutofit, WebView webContent) {
    this.root = root;
    this.container = container;
    this.overlay = overlay;
    this.actionButton = actionButton;
    this.toolbar = toolbar;
    this.subtitleText = subtitleText;
    this.hintText = hintText;
    this.photoImage = photoImage;
    this.scrollPanel = scrollPanel;
    this.progressOverlay = progressOverlay;
    this.emptyState = emptyState;
    this.loadingPanel = loadingPanel;
    this.footerBar = footerBar;
    this.messageText = messageText;
    this.spinner = spinner;
    this.photoGrid = photoGrid;
    this.bottomBar = bottomBar;
    this.photoRootView = photoRootView;
    this.countText = countText;
    this.statusText = statusText;
    this.titleAutofit = titleAutofit;
    this.captionAutofit = captionAutofit;
    this.webContent = webContent;
  }

  @Override
  @NonNull
  public com.zalrolix.fplib.workflow.selectphoto.SelectPhotoRootView getRoot() {
    // Returns the layout's top view typed as SelectPhotoRootView rather than as a plain View.
    return root;
  }

  @NonNull
  public static SelectPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from the parent
    // without adding the view yet. The view is added below only when asked, and bind runs on the
    // new root either way.
    View root = inflater.inflate(AppResources.Layouts.selectPhoto, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectPhotoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup writes its id into id before searching. When a break leaves this block, id still
    // names the view that was not found, so the message below can report it.
    missingId: {
      id = AppResources.Ids.container;
      LinearLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = AppResources.Ids.overlay;
      FrameLayout overlay = rootView.findViewById(id);
      if (overlay == null) {
        break missingId;
      }

      id = AppResources.Ids.actionButton;
      AppCompatButton actionButton = rootView.findViewById(id);
      if (actionButton == null) {
        break missingId;
      }

      id = AppResources.Ids.toolbar;
      RelativeLayout toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = AppResources.Ids.subtitleText;
      TextView subtitleText = rootView.findViewById(id);
      if (subtitleText == null) {
        break missingId;
      }

      id = AppResources.Ids.hintText;
      TextView hintText = rootView.findViewById(id);
      if (hintText == null) {
        break missingId;
      }

      id = AppResources.Ids.photoImage;
      ImageView photoImage = rootView.findViewById(id);
      if (photoImage == null) {
        break missingId;
      }

      id = AppResources.Ids.scrollPanel;
      ScrollView scrollPanel = rootView.findViewById(id);
      if (scrollPanel == null) {
        break missingId;
      }

      id = AppResources.Ids.progressOverlay;
      FrameLayout progressOverlay = rootView.findViewById(id);
      if (progressOverlay == null) {
        break missingId;
      }

      id = AppResources.Ids.emptyState;
      FrameLayout emptyState = rootView.findViewById(id);
      if (emptyState == null) {
        break missingId;
      }

      id = AppResources.Ids.loadingPanel;
      FrameLayout loadingPanel = rootView.findViewById(id);
      if (loadingPanel == null) {
        break missingId;
      }

      id = AppResources.Ids.footerBar;
      RelativeLayout footerBar = rootView.findViewById(id);
      if (footerBar == null) {
        break missingId;
      }

      id = AppResources.Ids.messageText;
      TextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      id = AppResources.Ids.spinner;
      ProgressBar spinner = rootView.findViewById(id);
      if (spinner == null) {
        break missingId;
      }

      id = AppResources.Ids.photoGrid;
      GridLayoutCustomRecyclerView photoGrid = rootView.findViewById(id);
      if (photoGrid == null) {
        break missingId;
      }

      id = AppResources.Ids.bottomBar;
      RelativeLayout bottomBar = rootView.findViewById(id);
      if (bottomBar == null) {
        break missingId;
      }

      // The root is not looked up by id; the root view itself is cast, which throws
      // ClassCastException if the layout's top element is some other view type.
      SelectPhotoRootView photoRootView = (SelectPhotoRootView) rootView;

      id = AppResources.Ids.countText;
      TextView countText = rootView.findViewById(id);
      if (countText == null) {
        break missingId;
      }

      id = AppResources.Ids.statusText;
      TextView statusText = rootView.findViewById(id);
      if (statusText == null) {
        break missingId;
      }

      id = AppResources.Ids.titleAutofit;
      AutofitTextView titleAutofit = rootView.findViewById(id);
      if (titleAutofit == null) {
        break missingId;
      }

      id = AppResources.Ids.captionAutofit;
      AutofitTextView captionAutofit = rootView.findViewById(id);
      if (captionAutofit == null) {
        break missingId;
      }

      id = AppResources.Ids.webContent;
      WebView webContent = rootView.findViewById(id);
      if (webContent == null) {
        break missingId;
      }

      // rootView fills both the root and the photoRootView slots, so getRoot() and photoRootView
      // return the same instance.
      return new SelectPhotoBinding((SelectPhotoRootView) rootView, container, overlay,
          actionButton, toolbar, subtitleText, hintText, photoImage, scrollPanel, progressOverlay,
          emptyState, loadingPanel, footerBar, messageText, spinner, photoGrid, bottomBar,
          photoRootView, countText, statusText, titleAutofit, captionAutofit, webContent);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name, so the exception text shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
