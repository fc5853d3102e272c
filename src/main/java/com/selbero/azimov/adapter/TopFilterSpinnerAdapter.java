/*
 * Spinner adapter over a top-filter cursor that finds its columns by name. It puts _id in the view
 * tag, shows name as the title, and loads picture_thumb_url into the thumbnail.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ImageUtil;

public class TopFilterSpinnerAdapter extends CursorAdapter {		
	
	
    public TopFilterSpinnerAdapter(Context context, Cursor c) {
        // Passing true turns on auto-requery, so the adapter requeries when the cursor reports a
        // content change.
        super(context, c, true);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.row_topfilter_spinner, parent, false);
        return v;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	
    	// If a named column is absent, getColumnIndex returns -1 and the read that follows throws.
    	int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
    	view.setTag(id);
    	
    	// title
    	
    	String title = cursor.getString(cursor.getColumnIndex("name")); 
    	((TextView)view.findViewById(R.id.title)).setText(title);
    	
    	
    	
    	// icon
    	
    	String url = cursor.getString(cursor.getColumnIndex("picture_thumb_url"));
    	ImageView imageview = ((ImageView)view.findViewById(R.id.thumbnail));
    	// The thumbnail is hidden before the image load starts; nothing in this method makes it
    	// visible again.
    	imageview.setVisibility(View.GONE);
    	ImageUtil.PopulateImageView.with(context, imageview, url).run();
    }
}
