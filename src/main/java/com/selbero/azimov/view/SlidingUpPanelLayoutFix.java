package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * SlidingUpPanelLayout with the pane methods the app calls, mapped onto the library's panel
 * states.
 */
public class SlidingUpPanelLayoutFix extends SlidingUpPanelLayout {

	public SlidingUpPanelLayoutFix(Context context) {
		super(context);
	}

	public SlidingUpPanelLayoutFix(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingUpPanelLayoutFix(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * While disabled the panel cannot be dragged; expandPane and collapsePane still move it.
	 */
	public void setSlidingEnabled(boolean enabled) {
		setTouchEnabled(enabled);
	}

	public void expandPane() {
		setPanelState(PanelState.EXPANDED);
	}

	public void collapsePane() {
		setPanelState(PanelState.COLLAPSED);
	}

	public boolean isExpanded() {
		return getPanelState() == PanelState.EXPANDED;
	}
}
