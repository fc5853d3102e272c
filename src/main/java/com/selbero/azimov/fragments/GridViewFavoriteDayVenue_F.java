package com.selbero.azimov.fragments;

import android.database.Cursor;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.UserData;

/**
 * Day column restricted to favorite events. It reads its hour range from GridViewFavoritePager_F
 * so it aligns with the favorites time axis.
 */
public class GridViewFavoriteDayVenue_F extends GridViewCalendarDayVenue_F {
    //we need to override this methods in order to retrieve the FAVORITE sub elements and to format them correctly
    @Override
    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged onFavoriteChanged) {
        //Refresh only if the favorite is linked to the event
        if ( onFavoriteChanged.objectType.equals( "event" ) ){
            // Only event favorites change which rows this column shows.
            this.refreshGridView();
        }
    }

    //get the only favorites event serialNumber
    @Override
    protected Cursor getDayVenueEventsCursor(int position, Schedule_F.CalendarFromTo calendarFromTo) {
        //Get the favorites ids for this day
        String favoritesIds = EventFavorites.getActiveEventsSerialCSV( getActivity() );

        // The comma-separated serials restrict the query to favorite events.
        return GridViewCalendar.getDayVenueEventsCursor( getActivity(), calendarFromTo, position, favoritesIds );
    }

    //get the only favorites event serialNumber
    @Override
    protected Cursor getDayVenueEventsCursor( Schedule_F.CalendarFromTo calendarFromTo ) {
        //Get the favorites ids for this day
        String favoritesIds = EventFavorites.getActiveEventsSerialCSV( getActivity() );

        //Return the cursors to all events that match the parameters list
        return GridViewCalendar.getDayVenueEventsCursor( getActivity(), calendarFromTo, null, "v.sort_order, v.name", "v.name", favoritesIds );
    }

    //Use the hour range of the favorite pager
    @Override
    protected Integer getHourStart() {
        // These statics are the favorite pager's, not GridViewCalendarPager_F's, so the two grids
        // keep separate ranges.
        return GridViewFavoritePager_F.sHourStart;
    }

    @Override
    protected Integer getHourEnd() {
        return GridViewFavoritePager_F.sHourEnd;
    }

    @Override
    protected int getCounterHourEnd() {
        return GridViewFavoritePager_F.sCounterHourEnd;
    }

    @Override
    protected Long getFirstEventTimeInMillis() {
       return GridViewFavoritePager_F.sFirstEventHourTimeInMillis;
    }

    @Override
    @Subscribe
    public void onScroll(GridViewCalendar.ScrolledEvent event) {
        // Otto only reads annotations on the registered class's own methods, so the subscription
        // is declared again here.
        onVerticalScroll( event );
    }
}
