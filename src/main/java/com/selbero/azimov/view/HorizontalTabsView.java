package com.selbero.azimov.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Util;

/**
 * A row of equally wide text tabs of which exactly one is selected. Each tab carries an id that
 * is handed to the listener when the user selects it.
 */
public class HorizontalTabsView extends LinearLayout {

	public interface OnTabSelectedListener {
		void onTabSelected(View v, int tabId);
	}

	private OnTabSelectedListener mOnTabSelectedListener;

	public HorizontalTabsView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		int padding = Util.dpToPixel(context, 10);
		setPadding(padding, padding, padding, padding);
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		mOnTabSelectedListener = listener;
	}

	public void addTextTab(final int tabId, String text, boolean selected) {
		Context context = getContext();
		TextView tab = new AzimovTextView(context);
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		int padding = Util.dpToPixel(context, 8);
		tab.setPadding(padding, padding, padding, padding);
		tab.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
				new int[] { Theme.GetColor.with(context).res(R.color.tabpageindicator_color_selected).getColor(),
						Theme.GetColor.with(context).res(R.color.tabpageindicator_color_normal).getColor() }));
		Reflect.setViewBackgroundDrawable(tab, Theme.getDrawableSelector(context, R.drawable.tabbar_btn_center));
		tab.setSelected(selected);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the selected tab does not notify again.
				if (v.isSelected()) {
					return;
				}
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).setSelected(getChildAt(i) == v);
				}
				if (mOnTabSelectedListener != null) {
					mOnTabSelectedListener.onTabSelected(v, tabId);
				}
			}
		});
		addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}
}
