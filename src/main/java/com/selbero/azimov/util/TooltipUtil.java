package com.selbero.azimov.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Small bubbles that point the user at a control.
 */
public class TooltipUtil {

    private static final int GOLD = Color.rgb(0xD4, 0xAF, 0x37);

    /**
     * Shows a gold bubble with the message, centred at the bottom of the window and raised by
     * yOffset pixels. A tap dismisses it.
     */
    public static void showTooltipGoldBottomCenter(Activity activity, int yOffset, String message) {
        final TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(GOLD);
        final int padding = (int) (10 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        final PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
    }
}
