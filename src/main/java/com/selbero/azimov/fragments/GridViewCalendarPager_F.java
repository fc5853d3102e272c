package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Schedule_Activity;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DaySelectorUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovScrollView;
import com.selbero.azimov.view.AzimovTextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Fragment class that manage the left vertical time bars and the horizontal scrolling view pager..
 */
public class GridViewCalendarPager_F extends Azimov_F {

    //Vertical scroll view that holds the time axis
    protected AzimovScrollView mTimeScrollView;

    //Cache of the first hour of the first event
    public static Long sFirstEventHourTimeInMillis;

    //Cache to store the Start time of the day
    public static Integer sHourStart;

    //Store the last time of the day
    public static Integer sHourEnd;

    //Count the number of hour between the last and the first event to draw the left vertical bars
    public static int sCounterHourEnd;

    //cache of the number of pages to draw in the horizontal view pager
    public static Integer sNbVenues;

    //Cache for the first event in in millis (used to determine the height between the start of the
    // vertical bar and the first inserted element)
    protected long mFirstEventHourTimeInMillis;

    //Cache the last scroll position to reposition the vertical bars when the fragment is destroyed and created
    //e.g. after a screen rotation
    protected int mLastScrollY;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState ) {
        return inflater
                .inflate( R.layout.fragment_gridview_calendar_pager, container, false );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        mTimeScrollView = (AzimovScrollView) getView()
                .findViewById( R.id.gridview_calendar_time_scrollview );

        //Send the vertical scroll position when scrolled
        mTimeScrollView.setScrollViewListener( new AzimovScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged( AzimovScrollView scrollView, int x, int y, int oldx,
                    int oldy ) {
                //Send a post to the Bus
                GridViewCalendar.ScrolledEvent event
                        = new GridViewCalendar.ScrolledEvent( GridViewCalendarPager_F.this.hashCode(), y );
                // The sender id is this fragment's hashCode(). onVerticalScroll compares against
                // the same value, so the time axis ignores its own scroll events instead of
                // scrolling itself again.
                BusProvider.getInstance().post( event );
            }
        } );

        //Build the vertical bars before rendering the view pager
        refreshTimeLayout();

        //Define the pager of the child fragments
        ViewPager pager = (ViewPager) getView().findViewById( R.id.gridview_calendar_pager );
        pager.setAdapter( getDayPagerAdapter() );
        // Keeps up to 30 venue columns on each side of the current page alive. Pages beyond the
        // limit are destroyed and recreated as the pager moves, so a recreated column would have
        // to resync its scroll position.
        pager.setOffscreenPageLimit( 30 );
    }

    //get the adapter that handle the pager (can be overridden to set a different adapter if needed)
    protected DayPagerAdapter getDayPagerAdapter() {
        return new DayPagerAdapter( getChildFragmentManager(), getActivity() );
    }

    /**
     * Subscribe to the otto bus to rebuild the vertical bars when the schedule list is refreshed
     * @param refreshListToday refresh trigger
     */
    @Subscribe
    public void onRefreshListToday( Schedule_Activity.RefreshListToday refreshListToday ) {
        refreshTimeLayout();
    }

    /**
     * Build or refresh the vertical bars
     */
    protected void refreshTimeLayout() {
        final View timeAxis = getView().findViewById( R.id.gridview_time_axis_bg );

        //Change the background according to theme
        Drawable shapeDrawable = Theme.DrawableBuilder.with( getActivity() ).res( R.color.gridView_axis_bgColor ).build();
        Reflect.setViewBackgroundDrawable( timeAxis, shapeDrawable );

        //Reset the results
        final RelativeLayout timeLayout
                = (RelativeLayout) getView().findViewById( R.id.gridview_calendar_time_layout );
        // Every refresh rebuilds the axis from scratch. Without this, the ticks and labels would
        // stack on top of the previous ones.
        timeLayout.removeAllViews();

        //Refresh the current hours
        setFirstEventHour( getActivity() );
        setLastEventHour( getActivity() );

        //If there is not event no start neither an end no need to create the time lines
        if ( getHourStart() == null || getHourEnd() == null ) {

            getView().findViewById( R.id.gridview_calendar_pager ).setVisibility( View.GONE );
            getView().findViewById( R.id.gridview_calendar_empty ).setVisibility( View.VISIBLE );
            return;
        }
        getView().findViewById( R.id.gridview_calendar_empty ).setVisibility( View.GONE );
        getView().findViewById( R.id.gridview_calendar_pager ).setVisibility( View.VISIBLE );

        //Set the number of counter of the hours from start to end
        setCounterHourEnd();

        //Get display days time convention
        final boolean is24HourDevice = DateUtil.is24HourDevice( getActivity() );

        //Used to convert the hour and to set the ms increment for each hour
        Calendar calendarHour = Calendar.getInstance( DateUtil.getFestivalTimeZone() );

        //Set the calendar to the start of the day
        long selectedStartOfDay = DaySelectorUtil.getSelectedDay( getActivity() );
        calendarHour.setTime( new Date( selectedStartOfDay ) );
        calendarHour.set( Calendar.HOUR_OF_DAY, getHourStart() );

        //Main loop that insert the hours
        for ( int hour = getHourStart(); hour <= getCounterHourEnd(); hour++ ) {
            // The y of the tick is top padding plus whole hours since the start. With padding
            // 10px, one hour 100px, start 9 and hour 12, the result is 10 + 3*100 = 310.
            int currentHeight = getResources().getDimensionPixelSize( R.dimen.gridview_time_axis_top_padding );
            if ( hour != getHourStart() ) {
                currentHeight += ( hour - getHourStart() ) * GridViewCalendar
                        .getOneHourHeight( getActivity() );
            }

            // The last hour gets no label if it falls below the screen height minus 200dp. For
            // example, with 1920px and density 3 the limit is 1920 - 600 = 1320. An invisible
            // spacer of that height is added instead, so the scroll view stays tall enough.
            if ( hour == getCounterHourEnd() ) {
                //Get the visible space
                int calculatedSpace = getResources().getDisplayMetrics().heightPixels;

                //Remove the top space
                calculatedSpace -= Util.dpToPixel( getActivity(), 200 );

                //If the last cell start before the visible limits, break
                if ( calculatedSpace <= currentHeight ) {
                    //Add a padding element to make the scroll view bigger when the three column are
                    // opened
                    View viewPadding = new View( getActivity() );
                    RelativeLayout.LayoutParams paddingParams
                            = new RelativeLayout.LayoutParams( 0, currentHeight );
                    viewPadding.setLayoutParams( paddingParams );
                    timeLayout.addView( viewPadding );
                    break;
                }
            }
            //add the left tick line
            View lineView = new View( getActivity() );
            RelativeLayout.LayoutParams lineViewParams = new RelativeLayout.LayoutParams( Util
                    .dpToPixel( getActivity(), 10 ), 1 );
            // The top margin places the 1px-high, 10dp-wide tick at the hour's y.
            lineViewParams.setMargins( 0, currentHeight, 0, 0 );

            lineView.setLayoutParams( lineViewParams );
            lineView.setBackgroundResource( R.color.grey );
            timeLayout.addView( lineView );

            //add the right tick line
            View lineViewRight = new View( getActivity() );
            RelativeLayout.LayoutParams lineViewParamsRight
                    = new RelativeLayout.LayoutParams( Util.dpToPixel( getActivity(), 10 ), 1 );
            lineViewParamsRight.setMargins( 0, currentHeight, 0, 0 );
            lineViewParamsRight.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );

            lineViewRight.setLayoutParams( lineViewParamsRight );
            lineViewRight.setBackgroundResource( R.color.grey );
            timeLayout.addView( lineViewRight );

            //Add the text
            int axisTextColor = Theme.getColor( getActivity(), R.color.gridView_axis_textColor );

            AzimovTextView textViewTime = new AzimovTextView( getActivity() );

            String hourDisplayed = DateUtil.getHourDisplay( is24HourDevice, calendarHour );
            textViewTime.setText( hourDisplayed );
            textViewTime.setTextColor( axisTextColor );
            textViewTime.setTextSize( 14 );
            // The label's top edge sits 10dp above the tick line.
            textViewTime.setPadding( 0, currentHeight - Util.dpToPixel( getActivity(), 10 ), 0, 0 );

            RelativeLayout.LayoutParams textViewParams
                    = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT );
            textViewParams.addRule( RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );

            textViewTime.setLayoutParams( textViewParams );
            timeLayout.addView( textViewTime );

            //Add an hour to the calendar
            calendarHour.add( Calendar.HOUR_OF_DAY, 1 );
        }

        //If the current time is within the selected range, scroll the time axis to it
        Schedule_F.CalendarFromTo calendarFromTo
                = new Schedule_F.CalendarFromTo( getActivity(), true ).invoke();
        if ( calendarFromTo.isValid() ) {

            Calendar calFrom = calendarFromTo.getFromCal();
            Calendar calTo = calendarFromTo.getToCal();

            //No end 1 day instead
            if ( calTo == null ) {
                calTo = (Calendar) calFrom.clone();
                calTo.add( Calendar.DAY_OF_WEEK, 1 );
            }

            Calendar todayCal = Calendar.getInstance( DateUtil.getFestivalTimeZone() );
            // Both bounds are exclusive. The axis only auto-scrolls while now lies strictly inside
            // the selected range.
            if ( calFrom.before( todayCal ) && calTo.after( todayCal ) ) {
                //Scroll to one hour before now
                todayCal.add( Calendar.HOUR_OF_DAY, -1 );

                int topItemPadding = GridViewCalendarDayVenue_F.getTopPadding( getApplicationContext() );
                // The y is the height of the span from the first event's hour to one hour before
                // now. It is negative when that moment is earlier than the first event, so it is
                // clamped to 0.
                int scrollToY = topItemPadding + GridViewCalendarDayVenue_F.getHeightFromMs(
                        getActivity(), todayCal.getTimeInMillis() - mFirstEventHourTimeInMillis );

                mLastScrollY = Math.max( 0, scrollToY );
                // Posting defers the scroll until the views just added have been laid out.
                // mLastScrollY is read when the runnable runs, so a scroll received in the
                // meantime wins.
                mTimeScrollView.post( new Runnable() {
                    @Override
                    public void run() {
                        mTimeScrollView.scrollTo( 0, mLastScrollY );
                    }
                } );
            }
        }

        //Refresh the number of pages on the view pager
        int nbVenue = getNbVenuesRefresh( getActivity() );

        //Publish a new on scroll Event
        GridViewCalendar.ScrolledEvent event
                = new GridViewCalendar.ScrolledEvent( hashCode(), mLastScrollY );
        // The current position is broadcast to the columns so they line up with the axis. If no
        // auto-scroll happened, this is the previous mLastScrollY.
        event.produced = true;
        BusProvider.getInstance().post( event );

        ViewPager pager = (ViewPager) getView().findViewById( R.id.gridview_calendar_pager );
        if ( pager.getAdapter() != null ) {
            pager.getAdapter().notifyDataSetChanged();
        }

        //Check if current item is not now out of the current pager
        int currentItem = pager.getCurrentItem();
        int nbPagesVisible = (int) GridViewCalendar.getNbPages( getActivity() );
        // This keeps the visible window inside the page count. For example, 5 venues, 3 visible
        // and current item 4 give 5 - 3 = 2. ViewPager clamps a negative target to 0.
        if ( currentItem + nbPagesVisible > nbVenue ) {
            pager.setCurrentItem( nbVenue - nbPagesVisible );
        }
    }

    protected Integer getHourStart() {
        return sHourStart;
    }

    protected Integer getHourEnd() {
        return sHourEnd;
    }

    protected void setCounterHourEnd() {
        // An end hour not above the start means the range crosses midnight. For example, 22 and 3
        // give 27. Equal hours give a 24-hour axis, such as 9 and 9 giving 33.
        sCounterHourEnd = getHourStart() < getHourEnd() ? getHourEnd() : getHourEnd() + 24;
    }

    protected int getCounterHourEnd() {
        return sCounterHourEnd;
    }

    /**
     * Takes the hour of the earliest event by time_start. It stays null when the range is invalid
     * or has no events. The static and the instance copy are updated together, and both keep their
     * old value when nothing is found.
     */
    protected void setFirstEventHour( Context context ) {
        Integer hourStart = null;
        Schedule_F.CalendarFromTo calendarFromTo
                = new Schedule_F.CalendarFromTo( context, true ).invoke();
        if ( calendarFromTo.isValid() ) {
            Cursor cursor = GridViewCalendar.getDayVenueEventsCursor( context, calendarFromTo,
                    null, "e.time_start", null, null );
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

    /**
     * The end hour is the hour after the latest time_stop. For example, 17:00 gives 18, and 23:30
     * wraps to 0, which setCounterHourEnd turns into 24.
     */
    protected void setLastEventHour( Context context ) {
        Integer hourEnd = null;
        Schedule_F.CalendarFromTo calendarFromTo
                = new Schedule_F.CalendarFromTo( context, true ).invoke();
        if ( calendarFromTo.isValid() ) {
            Cursor cursor = GridViewCalendar
                    .getDayVenueEventsCursor( context, calendarFromTo, null, "e.time_stop DESC",
                            null, null );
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

    //Reset the cache and recount the number of pages to view
    public int getNbVenuesRefresh( Context context ) {
        // The cache is cleared so the next getNbVenues call hits the database.
        sNbVenues = null;
        return getNbVenues( context );
    }


    //Static accessor that control the number of pages to view
    public static int getNbVenues( Context context ) {

        //If  not cache
        if ( sNbVenues == null ) {
            //Get the number venues from the current day
            Schedule_F.CalendarFromTo calendarFromTo
                    = new Schedule_F.CalendarFromTo( context, true ).invoke();
            if ( calendarFromTo.isValid() ) {
                Cursor cursor = GridViewCalendar.getDayVenueEventsCursor( context, calendarFromTo,
                        null, "v.sort_order, venue_name", "venue_name", null );
                sNbVenues = cursor.getCount();
                cursor.close();
            } else {
                sNbVenues = 0;
            }
        }
        return sNbVenues;
    }

    /**
     * Otto calls this when a subscriber registers and skips a null result. At scroll 0, new
     * subscribers receive nothing.
     */
    @Produce
    public GridViewCalendar.ScrolledEvent produceScrolledEvent() {
        GridViewCalendar.ScrolledEvent event = null;
        if ( mLastScrollY != 0 ) {
            event = new GridViewCalendar.ScrolledEvent( getId(), mLastScrollY );
            event.produced = true;
        }
        return event;
    }

    @Subscribe
    public void onScroll( GridViewCalendar.ScrolledEvent event ) {
        onVerticalScroll( event );

    }

    /**
     * The position is stored even for this fragment's own events, so produceScrolledEvent and
     * rotation restore use the latest value.
     */
    protected void onVerticalScroll( GridViewCalendar.ScrolledEvent event ) {
        if ( event != null ) {
            //Store last Y on stop
            mLastScrollY = event.y;

            //in order to avoid blinking issues avoid scrolling if the sender id is identical or the position is identical
            if ( event.sendingFragmentId != this.hashCode() ) {
                // This skips redundant scrollTo calls when the position already matches.
                if ( mTimeScrollView.getScrollY() != event.y ) {
                    mTimeScrollView.scrollTo( 0, event.y );
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscriptions and the producer are active only while resumed. Refresh events posted
        // while paused are not received.
        BusProvider.getInstance().register( this );
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister( this );
        super.onPause();
    }

    /**
     * Adapter used to populate the Pager subfragment within this fragment. this is the pager for the horizontal bar
     */
    public static class DayPagerAdapter extends FragmentPagerAdapter {

        /**
         * Computed once per adapter. Later changes to getNbPages are not picked up.
         */
        private Float mNbPages;

        protected Context mContext;

        public DayPagerAdapter( FragmentManager fm, Context context ) {
            super( fm );
            mContext = context;
        }

        @Override
        public Fragment getItem( int i ) {
            Fragment fragment = new GridViewCalendarDayVenue_F();
            Bundle args = new Bundle();
            // The column reads its venue position from "index".
            args.putInt( "index", i );
            fragment.setArguments( args );
            return fragment;
        }

        @Override
        public int getCount() {
            int count = GridViewCalendarPager_F.getNbVenues( mContext );
            float nbPages = GridViewCalendar.getNbPages( mContext );
            // There is always at least ceil(nbPages) pages so the visible width is filled. For
            // example, 2 venues with 3.5 visible give 4 pages.
            return count < nbPages ? (int) FloatMath.ceil( nbPages ) : count;
        }

        @Override
        public float getPageWidth( int position ) {
            if ( mNbPages == null ) {
                mNbPages = GridViewCalendar.getNbPages( mContext );
            }
            // Each page takes a fraction of the width. For example, 3 visible pages give 1/3 each.
            float pageWidth = 1f / mNbPages;
            return pageWidth;
        }
    }

}
