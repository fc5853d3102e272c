/*
 * Binds category rows for filter pages. A category with no children shows a checkmark, and the
 * subclass decides through isSelected whether it is checked. A parent category shows an arrow when
 * none of its children are selected. Otherwise it shows a badge with the selected count, or the
 * "all" string when every child is selected. newView stores the category type on each new row
 * under a keyed tag, and bindView sets the plain tag to the serial.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;

/**
 * Adapter for the category filter rows use in filtering pages
 * 
 */
public abstract class CategoryFilterAdapter extends RowAdapter {
	private static final String TAG = "CategoryFilterAdapter";
	
	/**
	 * The category type stored on every row this adapter creates.
	 */
	private String mType;
	
	public CategoryFilterAdapter(Context context, String type, Cursor cursor, View.OnClickListener onClickListener) {
		super(context, cursor, onClickListener);
		mType = type;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1or2lines_checkable;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		// A keyed tag is kept apart from the plain tag, so the setTag in bindView does not
		// overwrite it.
		view.setTag(R.id.tag_category_type, mType);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// ui
		ImageView thumbnailIV = (ImageView)view.findViewById(R.id.thumbnail);
		TextView nameTV = (TextView)view.findViewById(R.id.title);
		ImageButton checkmarkBtn = (ImageButton)view.findViewById(R.id.checkmark);
		TextView selectionView = (TextView) view.findViewById(R.id.selection);
		View arrowView = view.findViewById(R.id.arrow);
		
		// cursor fields
		long serial = cursor.getLong(0);
		int parentSerial = cursor.getInt(1);
		String name = cursor.getString(2);
		String iconUrl = cursor.getString(3);
		// Column 4 is not read. Columns 5 and 6 give the child count and the count of selected
		// children.
		int nbChildren = cursor.getInt(5);
		int nbChildrenSelected = cursor.getInt(6);

		// set tag
		view.setTag(Long.valueOf(serial));

		// picture (currently no use for the thumbnail)
		thumbnailIV.setVisibility(View.GONE);

		// name
		nameTV.setText(name);

		// checkmark / arrow / # of children selcted
		if (nbChildren == 0) {
			// checkmark
            checkmarkBtn.setImageDrawable(Theme.getDrawableSelector(context, R.drawable.btn_checkmark)); // theme
			// The checked state comes only from the subclass's isSelected for this serial.
			checkmarkBtn.setSelected(isSelected(serial));
			checkmarkBtn.setVisibility(View.VISIBLE);
			selectionView.setVisibility(View.GONE);
			arrowView.setVisibility(View.GONE);
		} else {
			// # of children selected
			if (nbChildrenSelected == 0) {
				selectionView.setVisibility(View.GONE);
				arrowView.setVisibility(View.VISIBLE);
			} else {
				String selectionText = null;
				
	    		// For example, with 3 children and 3 selected the badge reads "all", and with 2
	    		// selected it reads "2".
	    		if (nbChildren == nbChildrenSelected) {
	    			// selected everything
	    			selectionText = context.getString(R.string.all);
	    		} else {
	    			selectionText = Integer.toString(nbChildrenSelected);
	    		}
	    		
				// The badge colour and background are resolved through Theme on every bind.
				int selectionTextColor = Theme.GetColor.with(context)
						.res(R.color.filters_selection_textColor).getColor(); // theme
				Drawable bgDrawabale = Theme.DrawableBuilder.with(context)
						.res(R.drawable.filters_selection_bg).build(); // theme
				
				// update ui
		        selectionView.setText(selectionText);
				selectionView.setTextColor(selectionTextColor);
				Reflect.setViewBackgroundDrawable(selectionView, bgDrawabale);
				arrowView.setVisibility(View.GONE);
				selectionView.setVisibility(View.VISIBLE);
			}
			
			// The checkmark is hidden for parent rows. In each branch exactly one of checkmark,
			// arrow or badge stays visible.
			checkmarkBtn.setVisibility(View.GONE);
		}
	}
	
	//=====================================
	// ABSTRACT METHODS
	//=====================================
	
	protected abstract boolean isSelected(long serial);
	
}
