/*
 * Chooses the content for the index list screen. It first applies a category from a deep link,
 * then a category from the navigation options when no category is set yet. When tabs are enabled
 * in Settings and top filters exist, it returns a top-filter tab pager; otherwise it returns the
 * plain list fragment with the arguments.
 */
package com.selbero.azimov.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.IndexList_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.model.TopFilter;

public class IndexList_Activity_Fragment extends Navigation_Activity_Fragment {

    @Override
    protected Fragment getFragment() {
        Bundle args = getFragmentArgsBundle();
        // decodeDeepLink writes straight into args, so a category from the link is in place before
        // the navigation-options check below.
        decodeDeepLink(args);
        NavigationOptions navOptions = getNavOptions();

        // getLong returns 0 for a missing key, so the navigation option fills in the category only
        // when none is set. For example, a deep link category of 7 is kept and not replaced.
        if (navOptions != null && navOptions.getCategorySerial() != null
                && (args == null || args.getLong(Category.KEY_SERIAL) == 0)) {
            if (args == null) {
                args = new Bundle();
            }

            args.putLong(Category.KEY_SERIAL, navOptions.getCategorySerial());
        }


        Fragment content;
        // The config flag defaults to true, so tabs depend mainly on whether any top filter
        // exists.
        boolean showTabs = Settings.getBoolean("CONFIG_enable_index_tab_top_filter", true)
                && !TopFilter.isEmpty();
        if (showTabs) {
            // The pager receives the category arguments through its constructor, while its
            // fragment arguments carry only the tab names.
            content = new IndexList_Activity.TopFiltersPager_F(args);

            Bundle fragmentArgs = new Bundle();
            String[] array = TopFilter.getTopFilterNames(getApplicationContext(), true);
            fragmentArgs.putStringArray("KEY_ARRAY_NAMES", array);
            content.setArguments(fragmentArgs);
        } else {
            content = IndexList_Activity.getContentFragmentStatic();
            content.setArguments(args);
        }


        return content;
    }

    private void decodeDeepLink(Bundle args) {
        Uri uri = getDeepLinkUri(args);
        if (uri != null) {
            String categorySerial = uri.getQueryParameter("category");
            if (!TextUtils.isEmpty(categorySerial)) {
                try {
                    Long lCategorySerial;
                    lCategorySerial = Long.parseLong(categorySerial);

                    args.putLong(Category.KEY_SERIAL, lCategorySerial);
                } catch (NumberFormatException e) {
                    // A category value that is not a number is logged and args stays unchanged.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes the parent's method public without changing what it returns.
     */
    public Bundle getFragmentArgsBundle() {
        return super.getFragmentArgsBundle();
    }
}
