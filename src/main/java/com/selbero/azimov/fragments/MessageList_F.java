package com.selbero.azimov.fragments;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;

/**
 * List with a send message button.
 *
 */
public abstract class MessageList_F extends PullToRefreshList_F {

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        initSendButton();

        // This will make sure that the list starts rendering from
        // the bottom side.
        getListView().setStackFromBottom(true);
        // Together with stacking from the bottom, new items keep the list scrolled to the latest
        // message.
        getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        getListView().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // Every adapter change jumps to the last item.
                getListView().setSelection(getListView().getAdapter().getCount() - 1);
            }
        });

        // Keep the software keyboard hidden.
        Dialog dialog = Util.getFragmentOrAncestorDialog(MessageList_F.this);
        // When the fragment is hosted in a dialog the dialog's window must be set; the activity
        // window would not affect it.
        Window window = null;
        if (dialog != null) {
            window = dialog.getWindow();
        } else {
            window = getActivity().getWindow();
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    };

    /**
     * Only pulling from the end, where the newest messages sit, triggers a refresh.
     */
    @Override
    protected PullToRefreshBase.Mode getPullMode() {
        // Only pull from end allowed.
        return PullToRefreshBase.Mode.PULL_FROM_END;

    }

    /**
     * Initalizes send message button.
     */
    protected void initSendButton() {
        Button sendBtn = (Button) getView().findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editTextMessage = (EditText) getView().findViewById(
                        R.id.edit_text_message);

                // Trimming makes a whitespace-only message count as empty and show the warning.
                String enteredMessage = editTextMessage.getText().toString().trim();

                if (TextUtils.isEmpty(enteredMessage)) {
                    editTextMessage.setError(getString(getMandatoryMessageWarningResId()));
                } else {
                    // The field is cleared before onMessageSent, and the loader and list refresh
                    // run after it.
                    Util.hideKeyboard(getActivity(), v.getWindowToken());
                    editTextMessage.setText("");

                    // Notify child about sent message.
                    onMessageSent(enteredMessage);
                    launchLoader();

                    refreshList();
                }
            }
        });
    }

    /**
     * Gets string resource id with text representing a warning to user
     * indicating that message to be send is either null or empty.
     */
    protected abstract int getMandatoryMessageWarningResId();

    /**
     * Let's child know that message should be send.
     *
     * @param enteredMessage Entered message which is guarantied to be noEmpty.
     */
    protected abstract void onMessageSent(String enteredMessage);

}
