/*
 * Shows a themed day bar and builds a DaySelector over it; a day change refreshes the schedule and
 * posts a favourite-changed event on the bus. The fragment registers on the bus in onViewCreated
 * and unregisters in onDestroyView. While it is registered, any posted ShowDaySelectorPopup opens
 * the selector popup.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Schedule_Activity;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.view.DaySelector;

public class DaySelector_F extends Azimov_F {

    public DaySelector mDayselector;

    public Button filters;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_dayselector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Reflect.setViewBackgroundDrawable(getView().findViewById(R.id.day_bar), Theme.DrawableBuilder.with(getActivity())
                .res(R.color.dayselector_bg).build());
        ((TextView) (getView().findViewById(R.id.day_date_txt))).setTextColor(Theme.getColor(getActivity(),
                R.color.dayselector_textColor));
        // Registered unconditionally here rather than through the base class's opt-in hooks.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        try {
            // Runs before super.onDestroyView; an IllegalArgumentException from Otto for a missing
            // registration is ignored.
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {

        }
        super.onDestroyView();
    }

    @Subscribe
    public void onShowDaySelectorPopup(ShowDaySelectorPopup event) {
        // mDayselector stays null until initDataset runs, so an event arriving earlier does
        // nothing.
        if (mDayselector != null) {
            mDayselector.showDaySelector();
        }
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // initDataset runs after onViewCreated, so getView() already holds the inflated day bar
        // the selector needs.
        mDayselector = new DaySelector(getActivity(), getView()) {
            @Override
            public void onDayChange() {
                super.onDayChange();
                Schedule_Activity.updateSchedule();
                BusProvider.getInstance().post(new UserData.OnFavoriteChanged("event", 0, 1, null));
            }
        };

    }

    /**
     * Empty marker event: posting an instance on the bus opens the popup in every registered
     * DaySelector_F.
     */
    public static class ShowDaySelectorPopup {
    }

}
