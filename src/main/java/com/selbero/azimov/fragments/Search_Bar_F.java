package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AbsSearchList_F.SearchTextAvailable;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Util;

/**
 * Provides a fragment for the search bar
 *
 */
public class Search_Bar_F extends Azimov_F {

    // saves the fragment instance that created this one, might be null
    private Fragment mFragment;

    // argument key for the search hint
    public static String EXTRA_SEARCH_HINT = Search_Bar_F.class.getName()
        + ".EXTRA_SEARCH_HINT";

    /**
     * Read only in onCreate. getInstance never sets it, so bars built there search on every text
     * change.
     */
    public static final String EXTRA_SEARCH_ON_TEXT_CHANGE = Search_Bar_F.class.getName()
        + ".EXTRA_SEARCH_ON_TEXT_CHANGE";

    // the actual edit text
    public EditText mSearchEdit;

    // search text size in SP units (depends on search text length, 0 = hint is shown)
    private final int mHintTextSize = 15;

    // search text in SP units when real text is shown (searchText length greater than 0)
    private final int mRealTextSize = 18;

    // the given search hint
    private String mSearchHint = "";

    // flag to enable/disable this fragment's search on EditText text change
    // if false, user presses the search button to get to the results, default behavior is TRUE
    private boolean mSearchOnTextChange = true;

    /**
     * Only the first onResume forces focus and the keyboard. Later resumes leave them alone.
     */
    private boolean mHasShownKeyboard;

    /**
     * @param hint the search hint
     * @param context the fragment that creates the search bar
     * @return the SearchFragment with a search hint
     */
    public static Search_Bar_F getInstance(String hint, Fragment context) {
        Search_Bar_F searchBarFragment = new Search_Bar_F();
        // Instance field: each search bar keeps only the fragment that created it.
        searchBarFragment.mFragment = context;

        // Supply search hint as an argument.
        Bundle argsSearchBar = new Bundle();
        argsSearchBar.putString(EXTRA_SEARCH_HINT, hint);

        searchBarFragment.setArguments(argsSearchBar);
        return searchBarFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Missing arguments keep the defaults: search on text change, empty hint.
        if (args != null && args.containsKey(EXTRA_SEARCH_ON_TEXT_CHANGE)) {
            mSearchOnTextChange = args.getBoolean(EXTRA_SEARCH_ON_TEXT_CHANGE);
        }

        if (args != null && args.containsKey(EXTRA_SEARCH_HINT)) {
            mSearchHint = args.getString(EXTRA_SEARCH_HINT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_searchbar, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mSearchEdit = (EditText) getView().findViewById(R.id.search_edit);
        // initial small hint and bigger real text
        mSearchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mHintTextSize);
        mSearchEdit.setHint(mSearchHint);
        if (mSearchOnTextChange) {
            mSearchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 15 sp while empty (hint shown), 18 sp once any character is typed. With
                    // search on text change off, this watcher is never added and typed text stays
                    // at 15 sp.
                    if (s.length() == 0) {
                        mSearchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mHintTextSize);
                    } else {
                        mSearchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, mRealTextSize);
                    }
                    // delay sending events for refresh
                    sendTextToHandler();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // EditorActionListener for when the search key is pressed in the keyboard
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only action id 3 is consumed. Returning false for other actions leaves the
                // editor's default handling in place.
                if (actionId == 0x03) {
                    Util.hideKeyboard(getActivity(), getView());
                    // With search on text change on, the watcher has already queued this text, so
                    // it is not sent twice.
                    if (!mSearchOnTextChange) {
                        // we did not search on every text change, so search on search key press
                        sendTextToHandler();
                    }
                    return true;
                }
                return false;
            }
        });

        // the X button to clear the search bar
        ImageButton clearButton = (ImageButton) getView().findViewById(R.id.search_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Two-step clear: a tap on a non-empty field empties it, and a tap on an empty
                // field removes the last navigation fragment.
                if (mSearchEdit != null && mSearchEdit.getText().toString().equals("")) {
                    // close the search fragment if search edit field has no text
                    Navigation_Activity.removeLastFragment(getActivity());
                } else {
                    // With search on text change on, this fires the watcher, which posts an empty
                    // search after the delay.
                    mSearchEdit.setText("");
                }
            }
        });
    }

    // A threshold for EditText to be considered stable before searching while user inputs text
    // On every EditText text change, a new handler runnable is sent with some delay.
    // Each new text change removes all messages and sends a new message to delay in the message
    // queue. Thus only stable text (when user stops typing for a small amount of time)
    // is sent to the search query
    private static final int AUTOCOMPLETE_DELAY_MS = 300;

    private static final int MESSAGE_TEXT_CHANGED = 0;

    /**
     * A no-argument Handler runs messages on the looper of the thread that creates the fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FragmentActivity activity = getActivity();
            // A delayed message can arrive after the activity is gone or finishing. Nothing is
            // posted then.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (msg.what == MESSAGE_TEXT_CHANGED) {
                String text = (String) msg.obj;
                // post the new text to the search Fragment by Otto
                BusProvider.getInstance().post(new SearchTextAvailable(text));
            }
        }
    };

    // remove all previous messages containing old EditText text and send a new message
    // to cause a delay in dispatching text to search loaders
    private void sendTextToHandler() {
        // Text is captured now, so the message carries the text of this change, not the text at
        // delivery.
        String newText = mSearchEdit.getText().toString();
        // Debounce: "a", "ab", "abc" typed 100 ms apart leave only the "abc" message, posted 300
        // ms after the last key.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        Message msg = Message.obtain(mHandler, MESSAGE_TEXT_CHANGED, newText);
        mHandler.sendMessageDelayed(msg, AUTOCOMPLETE_DELAY_MS);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mHasShownKeyboard) {
            mHasShownKeyboard = true;
            // Request focus and show soft keyboard automatically
            mSearchEdit.requestFocus();
            Util.showSoftKeyboardForEditText(getActivity(), mSearchEdit);
        }

    }

    @Override
    public void onPause() {
        // Hide soft-keyboard when leaving search fragment
        Util.hideKeyboard(getActivity(), getView());
        super.onPause();
    }
}
