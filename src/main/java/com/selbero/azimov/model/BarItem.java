/*
 * Builds one bottom-bar entry as a view. The nested builder collects a label, icon, target bar,
 * tag and click handler, and build() passes them to a private constructor. The constructor copies
 * those values, reads the display options, inflates and fills the view, then tags it, wires the
 * click and adds it to the bar. The display options are a static set shared by every item and are
 * read from settings only by the first item constructed.
 */
package com.selbero.azimov.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Logger;

import java.util.Collection;
import java.util.HashSet;

public class BarItem {

    /**
     * Filled once, on the first construction; later changes to the setting are not picked up while
     * the class stays loaded.
     */
    private static Collection<BarOptions> options;

    private View view;

    private String label;
    private Drawable icon;
    private ViewGroup bar;
    private Object tag;
    private View.OnClickListener onClickListener;

    private static final String TAG = BarItem.class.toString();

    /**
     * The order of these steps matters. Later steps read the copied fields, the label and icon
     * checks need the options, and tagging, click wiring and attaching all need the inflated view.
     */
    private BarItem(BarItemBuilder itemBuilder) {
        processBuilder(itemBuilder);
        loadOptions();
        initView();
        setTag();
        setOnClick();
        attachToBar();
    }

    private void setTag() {
        fatalViewCheck();
        view.setTag(tag);
    }

    /**
     * If the setting is absent, every option is enabled. Otherwise only names that match an enum
     * constant exactly are kept, and unknown names are logged and skipped. For example,
     * "text,picture" shows labels but no icons, and a value with no valid names shows neither.
     */
    private void loadOptions() {
        if(options==null){
            options = new HashSet<BarOptions>();
            String[] _options = Settings.getArray("CONFIG_bottom_bar_display_options", ",");

            if(_options==null){
                for(BarOptions _option: BarOptions.values()){
                    options.add(_option);
                }
                return;
            }

            for(String option: _options){
                try {
                    BarOptions curOption = BarOptions.valueOf(option);
                    options.add(curOption);
                }catch (IllegalArgumentException ex){
                    Logger.e(TAG, ex.getMessage());
                }
            }
        }
    }

    private void setOnClick() {
        if(onClickListener!=null){
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * A width of 0 with weight 1 makes the items share the bar's width equally, so four items each
     * get a quarter. Without a bar, the view is built but never attached.
     */
    private void attachToBar() {
        if(bar!=null){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);
            bar.addView(view,params);
        }
    }

    private void processBuilder(BarItemBuilder itemBuilder) {
        label = itemBuilder.label;
        icon = itemBuilder.icon;
        bar = itemBuilder.bar;
        tag = itemBuilder.tag;
        onClickListener = itemBuilder.itemClickListener;
    }

    /**
     * Throws the unchecked BarItemException when inflation gave no view. Otherwise it returns
     * true.
     */
    private boolean fatalViewCheck(){
        if(view == null)
            throw new BarItemException("Error: This item doesn't have a view");
        return true;
    }

    private void initView() {
        view = inflateView();
        fatalViewCheck();
        setLabel();
        setIcon();
    }

    private void setIcon() {
        if(icon != null && options.contains(BarOptions.icon)){

            ImageView imgIcon = ((ImageView)view.findViewById(R.id.img_icon));
            if (imgIcon == null)
                Log.w(TAG, "ImageView missing from bottom bar view");
            // mutate() lets the tint apply to this drawable without changing other drawables that
            // share the same resource state.
            Drawable iconMutated = icon.mutate();
            Theme.tintDrawableWithColor(Controller.getInstance(), iconMutated, R.color.bottombar_text_color);
            imgIcon.setImageDrawable(icon);
        }
    }

    private void setLabel() {
        // Skipped when the label is null or empty or the text option is off, so the layout's own
        // text stays.
        if(!TextUtils.isEmpty(label) && options.contains(BarOptions.text)){

            TextView txtLabel = ((TextView)view.findViewById(R.id.txt_name));
            if (txtLabel == null)
                Log.w(TAG, "TextView missing from bottom bar view");

            int colorResId = Theme.getColor(Controller.getInstance(), "bottombar_text_color");
            txtLabel.setTextColor(colorResId);
            txtLabel.setText(label);
        }
    }

    private View inflateView() {
        LayoutInflater inflater =  LayoutInflater.from(Controller.getInstance());
        // Inflated with no parent; attachToBar supplies the layout params later.
        return inflater.inflate(R.layout.bottom_bar_item, null);
    }

    /**
     * Passing an empty or null label leaves the previously shown text in place, because the
     * refresh is skipped.
     */
    public void setLabel(String newLabel) {
        label = newLabel;
        setLabel();
    }

    /**
     * The constant names must match the strings in the setting exactly, including lower case.
     */
    private enum  BarOptions{
        text, icon;
    }

    //build BarItem are produced by builder below
    public static class BarItemBuilder {

        private final String label;

        private final Drawable icon;

        private ViewGroup bar;

        private Object tag;

        private View.OnClickListener itemClickListener;

        /**
         * Label and icon are fixed here; the bar, tag and click handler are optional chained
         * setters.
         */
        public BarItemBuilder(String label, Drawable icon) {
            this.label = label;
            this.icon = icon;
        }

        public BarItemBuilder onClickListener(View.OnClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
            return this;
        }

        /**
         * Wraps the Runnable so the clicked view is ignored.
         */
        public BarItemBuilder onClickListener(final Runnable runnable) {
            this.itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runnable.run();
                }
            };
            return this;
        }

        public BarItemBuilder addToBar(ViewGroup bar) {
            this.bar = bar;
            return this;
        }

        public BarItemBuilder addTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Each call inflates a new view, so calling build twice with a bar adds two entries.
         */
        public BarItem build(){
            return new BarItem(this);
        }
    }

    /**
     * A non-static inner class, so each instance belongs to a BarItem.
     */
    public class BarItemException extends RuntimeException{
        public BarItemException(String detailMessage) {
            super(detailMessage);
        }
    }
}
