package com.selbero.azimov.adapter;

import android.content.Context;
import android.view.View;

import com.selbero.azimov.model.EventCategory;

/**
 * Special case for creating a category filter adapter for an event category.
 * 
 */
public class EventCategoryFilterAdapter extends CategoryFilterAdapter {

  public EventCategoryFilterAdapter(Context context,
      View.OnClickListener selectedListener) {
    // Fixed to the "event" kind, with null passed as the third argument.
    super(context, "event", null, selectedListener);
  }

  /**
   * @see com.selbero.azimov.adapter.CategoryFilterAdapter#isSelected(long)
   */
  @Override
  protected boolean isSelected(long category_id) {
    // Selection state comes from EventCategory's stored selection for this id.
    return EventCategory.isSelected(mContext, category_id);
  }
}
