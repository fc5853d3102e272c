/*
 * Lists the Pids recorded as recently accessed in the cache table, in one cursor adapter that is
 * added to the shared merge adapter. A long press asks for confirmation, clears that Pid's access
 * time and reloads the list. loadCatalogFromCache puts a fresh cursor into the adapter and sets
 * the load state to EMPTY or SUCCESS. customizeAdapters has to run before loadCatalogFromCache,
 * because loading writes into the adapter field it creates. refreshCache does nothing here.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CachePidTable;

public class MultiEventPickerRecent_F extends AbsMultiEventPicker_F {
    
    /* ***** FIELDS ***** */
    protected PidCursorAdapter mRecentPidCursorAdapter;

    @Override
    public void customizeAdapters(final Context context, MergeAdapter adapter) {
        // The adapter starts without a cursor. Rows appear only after loadCatalogFromCache hands
        // it the recent-Pids cursor.
        mRecentPidCursorAdapter = new PidCursorAdapter(context,
                R.layout.row_2lines, 
                null, 
                null, 
                onPidClickListener,
                new View.OnLongClickListener() {
                    
                    @Override
                    public boolean onLongClick(final View v) {
                        new AlertDialog.Builder(context)
                                .setMessage(
                                        getString(R.string.multievent_picker_recent_remove_confirm))
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // The Pid is read from the row's tag when OK is
                                                // pressed. A row without a tag removes nothing and
                                                // does not trigger a reload.
                                                Pid p = (Pid) v.getTag();
                                                if (p != null) {
                                                    CachePidTable.getInstance(
                                                            context)
                                                            .removePidAccessTime(
                                                                    p.getId());
                                                    // Reloading after the removal is what makes the row
                                                    // disappear, and it can flip the state to EMPTY when
                                                    // the last Pid goes.
                                                    loadCatalogFromCache(
                                                            context);
                                                }
                                            }
                                        }).setNegativeButton(R.string.cancel,
                                        null)
                                .show();
                        // Returning true tells Android the long click was consumed.
                        return true;
                    }
                });
        adapter.addAdapter(mRecentPidCursorAdapter);
    }

    @Override
    public void loadCatalogFromCache(Context context) {
        // A detached fragment skips the reload entirely, leaving adapter and state as they were.
        if (!isDetached()) {
            Cursor cursor = CachePidTable.getInstance(context)
                    .getRecentPids();
            mRecentPidCursorAdapter.changeCursor(cursor);

            // A cursor with zero rows gives EMPTY; one or more rows give SUCCESS. Either way the
            // status indicator is refreshed.
            if (cursor.getCount() <= 0) {
                mLoadState = State.EMPTY;
                updateStatusIndicator();
            } else {
                mLoadState = State.SUCCESS;
                updateStatusIndicator();
            }
        }
    }

    /**
     * Intentionally empty: this list reads only what is already in the cache table.
     */
    @Override
    public void refreshCache(Context context, String title) {

    }
}
