/*
 * Adds a push-or-pull choice to the favorites sync bar. sync() logs an analytics event and decides
 * the direction. With no local favorites it pulls at once; when the config flag asks for it, the
 * user picks through a two-step dialog; otherwise it pushes. doSync shows a "syncing" notice and
 * runs the subclass-built HttpRequest on a new thread.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.HttpRequest;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public abstract class AbsFavSynPushPullBar_F extends AbsFavSyncBar_F {

    /**
     * This method is called when user clicks on sync button. Ask user if he
     * want to synchronize fav list with server or if he want to replace the
     * user list on his account with local library
     */
    @Override
    protected void sync() {
        GATrackEvent("Sync Favorites", "", 0);

        // With nothing stored locally there is nothing to push, so the server list is pulled
        // without asking.
        if (!hasFavoritedItems()) {
            doSync(false);

        } else if (Settings.getBoolean(
                "CONFIG_fav_sync_ask_user_push_pull", false)) {
            // First dialog: positive pulls to the phone, negative pushes to the website, neutral
            // cancels; each choice then opens a yes/no confirmation dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(R.string.sync_pull_push_title);
            alert.setMessage(R.string.sync_pull_push_message);
            alert.create();

            alert.setPositiveButton(R.string.sync_pull_to_phone,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {

                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    mContext);
                            alert.setTitle(R.string.sync_pull_to_phone);
                            alert.setMessage(R.string.sync_pull_to_phone_confirmation);
                            alert.create();

                            alert.setPositiveButton(
                                    R.string.yes,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            // Pull runs only after the second, confirming "yes".
                                            doSync(false);
                                        }
                                    });
                            // Answering "no" closes the confirmation without syncing.
                            alert.setNegativeButton(R.string.no, null);

                            alert.show();
                        }
                    });
            alert.setNegativeButton(R.string.sync_push_to_website,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    mContext);
                            alert.setTitle(R.string.sync_push_to_website);
                            alert.setMessage(R.string.sync_push_to_website_confirmation);
                            alert.create();

                            alert.setPositiveButton(
                                    R.string.yes,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            // Push runs only after its confirming "yes".
                                            doSync(true);
                                        }
                                    });
                            alert.setNegativeButton(R.string.no, null);

                            alert.show();
                        }
                    });
            // Cancel closes the first dialog without syncing.
            alert.setNeutralButton(R.string.cancel, null);

            alert.show();
        } else {
            // Local favorites exist but asking is disabled, so local data is pushed directly.
            doSync(true);
        }
    }

    /**
     * Request server to sync user favorite data
     * 
     * @param toPush
     *            - true to push the local favorites, false to pull them
     */
    protected void doSync(boolean toPush) {
        // The notice is the only feedback given here; results are left to the request object.
        Crouton.showText(getActivity(), R.string.syncing,
                Style.INFO, R.id.crouton_place);
        // Runs the request on a fresh background thread, one per sync, so the UI thread is not
        // blocked.
        new Thread(getRequestObject(toPush)).start();
    }

    /**
     * Constructs the request object
     * 
     * @param toPush
     *            - true to push the local favorites, false to pull them
     * @return
     */
    protected abstract HttpRequest getRequestObject(boolean toPush);

    /**
     * Returns true if the user has favorited items
     * @return
     */
    protected abstract boolean hasFavoritedItems();

}
