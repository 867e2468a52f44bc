/*
 * A ConstraintLayout that animates between collapsed, half-screen and full-screen layouts by
 * applying one of three ConstraintSets. The collapsed set is copied from the inflated container,
 * and the other two come from separate layout resources. Bus events received by eventListener
 * drive the status changes. collapse unregisters the listener and notifies the CollapseListener. A
 * SelectPhotoMainFragment is created and configured from this view's flags during construction.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment.SelectPhotoUpdater;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.events.SelectPhotoFullScreenEvent;
import com.zalrolix.fplib.events.SelectPhotoHalfScreenEvent;
import com.zalrolix.fplib.events.SelectPhotoTakePhotoEvent;
import com.zalrolix.fplib.events.SelectPhotoTopBarLeftButtonEvent;
import com.zalrolix.fplib.events.SelectPhotoTopBarRightButtonEvent;
import com.zalrolix.fplib.tools.BusProvider;
import com.squareup.otto.Subscribe;

public class SelectPhotoBottomView extends ConstraintLayout {
	public enum ViewStatus {
		COLLAPSE,
		HALFSCREEN,
		FULLSCREEN
	}

	public interface CollapseListener {
		public void onCollapse();
	}

	private View rootView;
	private ConstraintLayout container;

	private ConstraintSet collapseConstraints;
	private ConstraintSet halfScreenConstraints;
	private ConstraintSet fullScreenConstraints;

	private View currentView;

	/**
	 * Starts as COLLAPSE, matching collapseConstraints, which is cloned from the layout as
	 * inflated.
	 */
	private ViewStatus status = ViewStatus.COLLAPSE;
	private Guideline guideline;

	private SelectPhotoMainFragment fragment;
	private boolean showCameraTab = true;
	private boolean useHalfScreenPercent = false;
	private boolean allowSquarePhoto = false;
	private int selectedPosition = 0;
	private CollapseListener collapseListener;

	public SelectPhotoBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public void setSelectPhotoBottomViewBehavior(CollapseListener listener) {
		collapseListener = listener;
	}

	private void initViews() {
		// Inflating with this view as root attaches the layout directly under it.
		rootView = LayoutInflater.from(getContext()).inflate(AppResources.Layout.viewSelectPhotoBottom, this);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		collapseConstraints = new ConstraintSet();
		halfScreenConstraints = new ConstraintSet();
		fullScreenConstraints = new ConstraintSet();

		container = (ConstraintLayout) rootView.findViewById(AppResources.Id.constraintContainer);
		// Copies the container's current constraints, so applying the collapsed state brings back
		// the inflated layout.
		collapseConstraints.clone(container);

		halfScreenConstraints.clone(getContext(), AppResources.Layout.selectPhotoHalfScreen);
		fullScreenConstraints.clone(getContext(), AppResources.Layout.selectPhotoFullScreen);

		guideline = (Guideline) rootView.findViewById(AppResources.Id.guideline);

		FPLibManager.getInstance().setEnabled(true);

		// Events arrive from construction onward, and stop only after collapse or unregisterBus.
		BusProvider.getDefault().register(eventListener);

		fragment = new SelectPhotoMainFragment();
		fragment.setForceShowMenu(true);
		fragment.setSingleMode(false);
		fragment.setTitleLocked(true);
		// The fragment is configured from the field values at construction: showCameraTab is true,
		// and useHalfScreenPercent and allowSquarePhoto are false.
		fragment.setPersistSelection(showCameraTab);
		fragment.setSpecialFlag(!showCameraTab);
		fragment.setNeedsRefresh(useHalfScreenPercent);
		fragment.setAutoConfirm(allowSquarePhoto);
	}

	private final Object eventListener = new Object() {
		@Subscribe
		public void onSelectPhotoTopBarLeftButtonEvent(SelectPhotoTopBarLeftButtonEvent event) {
			collapse();
		}

		@Subscribe
		public void onSelectPhotoTopBarRightButtonEvent(SelectPhotoTopBarRightButtonEvent event) {
			collapse();
		}

		@Subscribe
		public void onSelectPhotoFullScreenEvent(SelectPhotoFullScreenEvent event) {
			setSelectPhotoStatus(ViewStatus.FULLSCREEN);
		}

		@Subscribe
		public void onSelectPhotoHalfScreenEvent(SelectPhotoHalfScreenEvent event) {
			setSelectPhotoStatus(ViewStatus.HALFSCREEN);
		}

		@Subscribe
		public void onSelectPhotoTakePhotoEvent(SelectPhotoTakePhotoEvent event) {
		}
	};

	public void setSelectPhotoStatus(ViewStatus newStatus) {
		// A null status or the current status is ignored, so repeated events do not restart the
		// transition.
		if (newStatus == null || (newStatus != null && status == newStatus)) {
			return;
		}

		status = newStatus;

		AutoTransition transition = new AutoTransition();
		// Every state change animates over 250 ms.
		transition.setDuration(250);

		switch (status) {
		case FULLSCREEN:
			TransitionManager.beginDelayedTransition(container, transition);
			fullScreenConstraints.applyTo(container);
			break;

		case HALFSCREEN:
			TransitionManager.beginDelayedTransition(container, transition);
			halfScreenConstraints.applyTo(container);

			// The guideline percent is read from a dimen resource and set after the half-screen
			// set is applied, so it wins over the set's value.
			if (useHalfScreenPercent) {
				TypedValue value = new TypedValue();
				getResources().getValue(AppResources.Dimen.halfScreenGuidelinePercent, value, true);

				guideline.setGuidelinePercent(value.getFloat());
			}

			break;

		// Reached only for COLLAPSE, since the other two statuses have their own cases.
		default:
			TransitionManager.beginDelayedTransition(container, transition);
			collapseConstraints.applyTo(container);
			break;
		}
	}

	public ViewStatus getSelectPhotoStatus() {
		return status;
	}

	/**
	 * The bus is unregistered before the collapse, so later bus events no longer change the
	 * status.
	 */
	public void collapse() {
		unregisterBus();
		setSelectPhotoStatus(ViewStatus.COLLAPSE);
		if (collapseListener != null) collapseListener.onCollapse();
		currentView = null;
	}

	public void setSelectPhotoUpdateCallback(SelectPhotoUpdater callback) {
		// The callback goes to a static setter on SelectPhotoMainFragment, not to this view's
		// fragment instance.
		SelectPhotoMainFragment.setInternalSelectPhotoUpdater(callback);
	}

	public void unregisterBus() {
		BusProvider.getDefault().unregister(eventListener);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
}
