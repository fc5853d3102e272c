/*
 * Lists top filters with a colour bar, a title, and a check mark on the filter currently selected.
 * Column 0 is the serial, column 1 the title and column 2 a hex colour. Serial -1 is the "All"
 * entry and takes a theme colour; rows with no colour get a transparent bar.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ViewHolder;

public class TopFilterAdapter extends RowAdapter  {



	public TopFilterAdapter(Context context, View.OnClickListener itemClickListener) {
		// No cursor at construction; the item click listener is passed to RowAdapter.
		super(context, null, itemClickListener);
	}

	@Override
	protected int getLayoutResId(Cursor c) {
		return R.layout.row_top_filter;
	}


	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		ViewHolder holder = getViewHolder(view);

		int id = cursor.getInt(0);
		
		String title = cursor.getString(1); 
		
		String box_color = cursor.getString(2);
		
		setViewTag(view, id);

		//color display bar
		int color;
		// Checked first, so the "All" row ignores any colour column it has.
		if(id == -1) {
			// special case of "All" filter
			color = 	Theme.GetColor.with(context).res(R.color.filters_topfilter_all_color).getColor();
		}
		else if (!TextUtils.isEmpty(box_color))
			color = ViewUtil.parseHexaColor(box_color);
		else			
			color = context.getResources().getColor(R.color.transparent);
		
		colorView(holder.getView(R.id.top_filter_color_bar), color);
		
		
		populateTextView((TextView)holder.getView(R.id.title), title);
		
		//set check mark
		View checkMarkView = holder.getView(R.id.checkmark);
		// The selection is read on every bind, so moving the check mark needs the list to rebind
		// after the selection changes.
		int selectedTopFilterSerial = TopFilter.getSelected(context);
		populateVisibleView(checkMarkView, id == selectedTopFilterSerial);
		
	}

	
}
