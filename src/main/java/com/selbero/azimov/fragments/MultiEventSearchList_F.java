/*
 * Searches the cached Pids as the user types and shows the matches in a single cursor adapter.
 * Typed text and Otto SearchTextAvailable events both go through onSearchTextAvailableAbs in the
 * base class. The base class then calls restartLoaders and createLoader to run a filtered
 * SqlCursorLoader. When the load finishes, onLoadFinished swaps the result into the adapter.
 * Tapping a row opens PidDetails_Activity with the tapped Pid in the intent extras. The custom
 * layout supplies the search field and the empty-text view that onViewCreated and setEmptyText
 * look up.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.PidDetails_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.util.SqlCursorLoader;

public class MultiEventSearchList_F extends AbsSearchList_F {
    
    /* ***** CONSTANTS ***** */
    private static final int LOADER = 0;

    /* ***** FIELDS ***** */
    // the catalog
    private AbsMultiEventPicker_F.PidCursorAdapter mPidCursorAdapter;
    
    /* ***** HANDLE OTTO MESSAGE ***** */
    @Override
    @Subscribe
    public void onSearchTextAvailable(AbsSearchList_F.SearchTextAvailable event) {
        // Bus events take the same path as keystrokes from the search field, so both start a
        // search the same way.
        onSearchTextAvailableAbs(event);
    }
    
    /* ***** IMPLEMENTATION ***** */

    @Override
    protected void initMergeAdapter(MergeAdapter adapter) {
        // No cursor is given here. Each finished search supplies one through swapCursor in
        // onLoadFinished.
        mPidCursorAdapter = new AbsMultiEventPicker_F.PidCursorAdapter(getActivity(),
                R.layout.row_2lines, 
                null, 
                new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Object o = v.getTag();
                        // Rows whose tag is missing or is not a Pid ignore the tap.
                        if (o != null && o instanceof Pid) {
                            Pid p = (Pid)o;
                            Bundle b = new Bundle();
                            // The Pid travels serialized under this literal key, so the receiving
                            // details screen has to read exactly the same string.
                            b.putSerializable("com.selbero.azimov.fragments.PidDetails_F.EXTRA_PID_OBJ", p);

                            Intent i = new Intent(getActivity(), PidDetails_Activity.class);
                            i.putExtras(b);
                            startActivity(i);
                        }
                    }
                });
        adapter.addAdapter(mPidCursorAdapter);
    }
    
    /*
     * Call the default behavior, set the empty view and forward typed text
     * as search terms
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list shows txt_empty while it has no rows, and setEmptyText writes into that same
        // view.
        getListView().setEmptyView(view.findViewById(R.id.txt_empty));
        
        final EditText editText = (EditText) view
                .findViewById(R.id.txt_search);
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // Fires on every edit, deletions included. Clearing the field therefore also sends
                // a search, with an empty string.
                onSearchTextAvailableAbs(new AbsSearchList_F.SearchTextAvailable(s.toString()));
            }
            
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }
    
    /*
     * Override the loading feedback..
     */
    @Override
    public void setEmptyText(CharSequence text) {
        // getView() is null before the view exists and after it is destroyed, so the text is only
        // set while the layout is present.
        if (getView() != null) {
            TextView loading = (TextView) getView().findViewById(R.id.txt_empty);
            loading.setText(text);
        }
    }

    @Override
    public void setListShown(boolean shown) {
        // INVISIBLE hides the list but keeps its space in the layout, unlike GONE.
        if (shown)
            getListView().setVisibility(View.VISIBLE);
        else
            getListView().setVisibility(View.INVISIBLE);
    }

    /**
     * Inflating with a null parent means the layout root's own layout parameters are not applied
     * from a container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // use custom search layout by this list fragment
        return inflater.inflate(R.layout.fragment_custom_search, null);
    }

    @Override
    protected int getMinSearchChars() {
        // Zero means any length of text, even empty, qualifies as a search.
        return 0;
    }

    @Override
    protected void restartLoaders(Bundle bundle) {
        // Restarting the loader with the same id drops the previous search's loader, so only the
        // latest terms produce results.
        getLoaderManager().restartLoader(LOADER, bundle, this);
    }

    @Override
    protected SqlCursorLoader createLoader(int id, String searchTerms) {
        // The cache table builds the query from the search terms; the id argument is not used
        // because this list has a single loader.
        return CachePidTable.getInstance(getActivity()).pidCursorLoader(
                getActivity(), searchTerms);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // The base handling runs first, then the adapter receives the new result cursor.
        mPidCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void initGA() {
        // Page name and tracking flag read by the analytics code for this screen.
        mGAPageUri = "Multi-Event Picker/Search";
        mGATrackPage = true;
    }
}
