/*
 * Binds index rows that show a title, a subtitle, an event count, a thumbnail and a favorite
 * button. It builds on the subtitle adapter's binding. Every column is found by name through the
 * projection lookups. The entity name column is optional, and a failed read leaves it null. Group
 * headers are drawn first: an automatic header when more than one group name is counted, otherwise
 * a default header. The view contents are then filled from the values already read, with fallbacks
 * for the subtitle and a placeholder chosen by category name.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ViewHolder;

public class IndexWithRolesAdapter extends IndexWithSubtitlesAdapter {

  public IndexWithRolesAdapter(Fragment fragment, String GAPageUri) {
    super(fragment, GAPageUri);
  }

  /* (non-Javadoc)
   * @see com.selbero.azimov.adapter.RowAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
   */
  @Override
  public void bindView(final View view, final Context context, Cursor cursor) {
    super.bindView(view, context, cursor);

    final ViewHolder holder = getViewHolder(view);

    // Column positions come from name lookups in Index.PROJECTION_INDEX, so the cursor must have
    // been queried with that projection.
    final long indexSerial = cursor.getLong(Index.PROJECTION_INDEX.index("_id"));
    final String indexName = cursor.getString(Index.PROJECTION_INDEX.index("event_type.name"));
    final String indexSubtitle = cursor.getString(Index.PROJECTION_INDEX.index("event_type.subtitle"));
    final String indexPictureUrl = cursor.getString(Index.PROJECTION_INDEX.index("event_type.picture_url"));
    final int eventCount = cursor.getInt(Index.PROJECTION_INDEX.index("'event_type.event_count'"));
    final int eventCategoryGroupNameIndex = Index.PROJECTION_INDEX.index("event_type_event_type_category_links.group_name");
    final String indexCategoryName = cursor.getString(Index.PROJECTION_INDEX.index("event_type_category__name"));
    boolean isHighlighted;
    // Only a display_style of 1 marks a highlighted index; any other value, including 0, does not.
    if(cursor.getInt(Index.PROJECTION_INDEX.index("event_type.display_style")) == 1){
      isHighlighted = true;
    }else{
      isHighlighted = false;
    }
    // A one-element array lets a final variable be set inside the try and still be captured by the
    // anonymous class below.
    final String[] entityName = new String[] {null};
    try {
      // This position comes from the Event projection, not the Index one. If the lookup or the
      // read throws, the value stays null and the subtitle falls back to the category name.
      entityName[0] = cursor.getString(Event.getProjectionIndex().index("entity.name"));
    } catch (Exception e) {
      // do nothing as there is no entity name
    }
    // A count above 1 turns on the automatic group header below.
    final int eventCategoryGroupNameCount = cursor.getInt(Index.PROJECTION_INDEX.index("event_type_event_type_category_links__group_name_COUNT"));

    // set the tag for this view (index serial)
    setViewTag(view, indexSerial);

    // check if we should add a group header to the index
    if (mShowAutoHeader && eventCategoryGroupNameCount > 1) {

      // mDefaultHeader keeps its value after the first time it is set. Later rows whose group
      // count is 1 or less then go to the default-header branch.
      if (TextUtils.isEmpty(mDefaultHeader)) {
        mDefaultHeader = Settings.getString("SEMANTICS_search_index_header_M", context.getString(R.string.WhosHere));
      }

      // display the header
      displayAutoHeader(context, view, cursor, new int[] {eventCategoryGroupNameIndex}, mDefaultHeader);
    } else if (!TextUtils.isEmpty(mDefaultHeader)) {
      // display the default header
      displayDefaultHeader(context, view, cursor, mDefaultHeader);
    }

    // All cursor values are read before the runnable runs, because the runnable uses only these
    // captured copies.
    final boolean highlighted = isHighlighted;
    // The Runnable is run at once with run(), on the calling thread, so binding still completes
    // before bindView returns.
    new Runnable() {

      @Override
      public void run() {
    
        // populate the title
        populateTextView((TextView) holder.getView(R.id.title), indexName);
    
        // The subtitle falls back in this order: subtitle, then entity name, then category name.
        // For example, an empty subtitle, a null entity name and the category "Sponsors" give
        // "Sponsors". If all three are empty, the view is hidden.
        String subtitle = null;
        if (!TextUtils.isEmpty(indexSubtitle)) {
          subtitle = indexSubtitle;
        } else {
          // display an entity name as the subtitle if it exists, else the category name
          if (!TextUtils.isEmpty(entityName[0])) {
            subtitle = entityName[0];
          } else if (!TextUtils.isEmpty(indexCategoryName)) {
            subtitle = indexCategoryName;
          }
        }
    
        TextView subtitleTV = (TextView) holder.getView(R.id.subtitle);
        if (!TextUtils.isEmpty(subtitle)) {
          populateTextView(subtitleTV, subtitle);
          populateVisibleView(subtitleTV, true);
        } else {
          populateVisibleView(subtitleTV, false);
        }
    
        // populate the subtitle 2
        // show the number of events for the index if available
        TextView subtitle2 = (TextView) holder.getView(R.id.subtitle2);
        // The count shows only when it is above 0 and the setting allows it; the setting defaults
        // to true. The plural resource picks the form, so 1 and 5 can read differently.
        if (eventCount > 0 && Settings.getBoolean("CONFIG_index_show_event_count", true)) {
          populateTextView(subtitle2, context.getResources().getQuantityString(R.plurals.x_events, eventCount, eventCount));
          populateVisibleView(subtitle2, true);
        } else {
          populateVisibleView(subtitle2, false);
        }
    
        // populate the thumbnail
        ImageView thumbnailIV = (ImageView) holder.getView(R.id.thumbnail);
        populateVisibleView(thumbnailIV, true);
        // The category match ignores case, so "Speakers" gets the speaker placeholder. Any other
        // category, and a null or empty one, gets the attendee placeholder.
        if(!TextUtils.isEmpty(indexCategoryName) && indexCategoryName.equalsIgnoreCase("speakers")){
            populateImageView(context, thumbnailIV, indexPictureUrl, ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.SPEAKER));
        }else if(!TextUtils.isEmpty(indexCategoryName) && indexCategoryName.equalsIgnoreCase("exhibitors")){
            populateImageView(context, thumbnailIV, indexPictureUrl, ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.EXHIBITOR));
        }else{
            populateImageView(context, thumbnailIV, indexPictureUrl, ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.ATTENDEE));
        }
    
        // populate favorite
        ImageButton favoriteBtn = (ImageButton) holder.getView(R.id.favorite);
        // The highlight state is applied whatever the favorite status is, even when the button is
        // hidden below.
        setHighlightedIndex(holder, highlighted);
        // add the analytics uri to the favorite button
        favoriteBtn.setTag(R.id.tag_GA_page_uri, mGAPageUri);

        // The long serial is cast to int for this lookup. A null status hides the favorite button.
        Integer favoriteStatus = ViewUtil.getFavoriteStatus(favoriteBtn, "event_type", (int) indexSerial, mFragment, RegistrationSession.STATE.NONE);
        if (favoriteStatus != null) {
          // The separator view is passed along with the button so it can be updated to match the
          // status.
          populateFavorite(favoriteBtn, view.findViewById(R.id.favorite_separator), favoriteStatus);
          populateEnabledView(favoriteBtn, true);
        } else {
          populateVisibleView(favoriteBtn, false);
        }
          
      }
    }.run();
  }
}
