package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.FloatMath;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DateUtil;

import java.util.Calendar;

/**
 * Fragment class that manage the left vertical time bars and the horizontal scrolling view pager
 * for the favorite events.
 */
public class GridViewFavoritePager_F extends GridViewCalendarPager_F {

    //Cache for the first event in in millis (used to determine the height between the start of the vertical bar and the first inserted element)
    public static Long sFirstEventHourTimeInMillis;

    //Set and store the HourStart
    public static Integer sHourStart;

    //Store the last time of the day
    public static Integer sHourEnd;

    //Count the number of hour between the last and the first event to draw the left vertical bars
    public static int sCounterHourEnd;

    //Produce the last scroll position for new subscribers
    @Produce
    @Override
    public GridViewCalendar.ScrolledEvent produceScrolledEvent() {
        // Declared again with @Produce because Otto does not pick up the superclass annotation.
        GridViewCalendar.ScrolledEvent event = null;
        if ( mLastScrollY != 0 ) {
            event = new GridViewCalendar.ScrolledEvent( getId(), mLastScrollY );
            event.produced = true;
        }
        return event;
    }

    //Rebuild the time axis when a favorite changes
    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged onFavoriteChanged) {
        //Refresh only if the favorite is linked to the event
        if ( onFavoriteChanged.objectType.equals( "event" ) ){
            // The time axis range depends on which events are favorites, so it is rebuilt when an
            // event favorite changes.
            this.refreshTimeLayout();
        }
    }

    //Use the hour range of the favorite events
    @Override
    protected Integer getHourStart() {
        return sHourStart;
    }

    @Override
    protected Integer getHourEnd() {
        return sHourEnd;
    }

    @Override
    protected void setCounterHourEnd() {
        // Same midnight rule as the parent, written to this class's static.
        sCounterHourEnd = getHourStart() < getHourEnd() ? getHourEnd() : getHourEnd() + 24;
    }

    @Override
    protected int getCounterHourEnd() {
        return sCounterHourEnd;
    }


    @Override
    public int getNbVenuesRefresh(Context context) {
        // This calls the static getNbVenues of this class, which queries every time, so there is
        // no cache to clear.
        return getNbVenues( context );
    }

    @Override
    @Subscribe
    public void onScroll(GridViewCalendar.ScrolledEvent event) {
        onVerticalScroll( event );

    }
    //Static accessor that control the number of pages to view
    public static int getNbVenues(Context context) {

            //Get the number venues from the current day
            Schedule_F.CalendarFromTo calendarFromTo = new Schedule_F.CalendarFromTo( context, true ).invoke();
            if ( calendarFromTo.isValid() ) {
                //Get the favorites ids for this day
                String favoritesIds = EventFavorites.getActiveEventsSerialCSV( context );

                Cursor cursor = GridViewCalendar.getDayVenueEventsCursor( context, calendarFromTo, null, "v.sort_order, venue_name", "venue_name", favoritesIds );
                int nbVenues = cursor.getCount();
                cursor.close();

                return nbVenues;
            } else {
                return 0;
            }
    }

    @Override
    protected void setFirstEventHour( Context context ) {
        Integer hourStart = null;
        Schedule_F.CalendarFromTo calendarFromTo = new Schedule_F.CalendarFromTo( context, true ).invoke();
        if( calendarFromTo.isValid() ) {

            //Get the favorites ids for this day
            String favoritesIds = EventFavorites.getActiveEventsSerialCSV( context );

            // Same earliest time_start rule as the parent, limited to favorite serials.
            Cursor cursor = GridViewCalendar.getDayVenueEventsCursor( context, calendarFromTo, null, "e.time_start", null, favoritesIds );
            if ( cursor.moveToFirst() ) {

                String lowestDate = cursor.getString( cursor.getColumnIndex( "time_start" ) );

                //Get the calendar
                Calendar calendarHour = Calendar.getInstance( DateUtil.getFestivalTimeZone() );
                calendarHour.setTime( DateUtil.datetime_from_iso( lowestDate ) );
                //Calc the position of the first ever element
                hourStart = calendarHour.get( Calendar.HOUR_OF_DAY );

                //force to 0 the minutes
                calendarHour.set( Calendar.MINUTE, 0 );
                sFirstEventHourTimeInMillis = calendarHour.getTimeInMillis();
                mFirstEventHourTimeInMillis = calendarHour.getTimeInMillis();
            }
            cursor.close();
        }
        sHourStart = hourStart;
    }

    @Override
    protected void setLastEventHour( Context context ) {
        Integer hourEnd = null;
        Schedule_F.CalendarFromTo calendarFromTo = new Schedule_F.CalendarFromTo( context, true ).invoke();
        if( calendarFromTo.isValid() ) {

            //Get the favorites ids for this day
            String favoritesIds = EventFavorites.getActiveEventsSerialCSV( context );

            // Same latest time_stop rule as the parent, limited to favorite serials.
            Cursor cursor = GridViewCalendar.getDayVenueEventsCursor( context, calendarFromTo, null, "e.time_stop DESC", null, favoritesIds );
            if ( cursor.moveToFirst() ) {

                String lowestDate = cursor.getString( cursor.getColumnIndex( "time_stop" ) );

                //Get the calendar
                Calendar calendarHour = Calendar.getInstance( DateUtil.getFestivalTimeZone() );
                calendarHour.setTime( DateUtil.datetime_from_iso( lowestDate ) );

                //The end hour is the hour after the last event ends
                calendarHour.add( Calendar.HOUR_OF_DAY, 1 );
                hourEnd = calendarHour.get( Calendar.HOUR_OF_DAY );
            }
            cursor.close();
        }
        sHourEnd = hourEnd;
    }

    /**
     * Adapter used to populate the Pager subfragment within this fragment. this is the pager for the horizontal bar
     */
    public static class FavoriteDayPagerAdapter extends DayPagerAdapter {

        public FavoriteDayPagerAdapter(FragmentManager fm, Context context) {
            super( fm, context );
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new GridViewFavoriteDayVenue_F();
            Bundle args = new Bundle();
            args.putInt("index", i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the favorite venues, not the full schedule.
            int count = GridViewFavoritePager_F.getNbVenues( mContext );
            float nbPages = GridViewCalendar.getNbPages( mContext );
            return count < nbPages ? (int) FloatMath.ceil( nbPages ) : count;
        }
    }

    @Override
    protected DayPagerAdapter getDayPagerAdapter() {
        // The favorite adapter creates favorite columns and counts favorite venues.
        return new FavoriteDayPagerAdapter( getChildFragmentManager(), getActivity() );
    }

}
