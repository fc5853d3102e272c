package com.selbero.azimov.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 *
 * Dialog implementation for requesting login data.
 *
 * Actions on a username or password are handled using the {@link OnLoginDialogListener} given
 * during construction.
 *
 * This Dialog also handles checking for a username if {@link #setUsernameVisible(boolean)} is set.
 *
 */
public class LoginDialog extends AlertDialog {

	private EditText mUsernameET;
	private EditText mPasswordET;
	private EditText mTokenET;
	private boolean mCheckUsername;
	private OnLoginDialogListener mListener;
	private boolean mShowEmptyPasswordToast;
	private View mCustomView;

	/**
	 *
	 * Receives the actions taken in this dialog.
	 *
	 */
	public interface OnLoginDialogListener {
		public void onCancelClick();
		public void onLoginClick(String username, String password, String token);

		/**
		 * Handle the 'create account' action.
		 */
		public void onCreateAccountClick();

		/**
		 * Handle reset password event.
		 */
		public void onResetPasswordClick();

		/**
		 * Handle "empty username or password" errors. Only called when username and password fails.
		 */
		public void onEmptyUsernameOrPassword();
	}

	public LoginDialog(final Activity activity, OnLoginDialogListener listener) {

		super(activity);
		mListener = listener;
		mCheckUsername = true;
		mShowEmptyPasswordToast = true;

		LayoutInflater factory = LayoutInflater.from(activity);
		mCustomView = factory.inflate(R.layout.sync_login, null);

		setView(mCustomView);

		// Get username field.
		mUsernameET = (EditText) mCustomView.findViewById(R.id.sync_userId);

		// Get password field.
		mPasswordET = (EditText) mCustomView.findViewById(R.id.sync_password);
		mTokenET = (EditText) mCustomView.findViewById(R.id.sync_conf_code);

		setTitle(R.string.login_to_your_account);

		// Login button.
		setButton(DialogInterface.BUTTON_POSITIVE, getLoginButtonText(activity), new OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				String username = mUsernameET.getText().toString();
				String password = mPasswordET.getText().toString();
				String token = mTokenET.getText().toString();

				if (!TextUtils.isEmpty(token)) {
					if (mListener != null) {
						mListener.onLoginClick(null, null, token);
					}
				} else if (((!TextUtils.isEmpty(username) && mCheckUsername) || !mCheckUsername)
					&& !TextUtils.isEmpty(password)) {
					if (mListener != null) {
						mListener.onLoginClick(username, password, null);
					}
				} else {
					// The message appears inside the view with id crouton_place in the activity's
					// layout.
					if (mShowEmptyPasswordToast) {
						Crouton.showText(activity, R.string.login_password_error,
								Style.ALERT, R.id.crouton_place);
					}

					if (mListener != null) {
						mListener.onEmptyUsernameOrPassword();
					}
				}
				// The dialog closes on every outcome, including the empty-field error.
				dismiss();
			}
		});

		// Cancel button.
		setButton(DialogInterface.BUTTON_NEGATIVE, getCancelButtonText(activity), new OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if (mListener != null) {
					mListener.onCancelClick();
				}
				dismiss();
			}
		});
	}

	/**
	 * Protected so subclasses can change the button labels.
	 */
	protected String getCancelButtonText(final Activity activity) {
		return activity.getString(R.string.cancel);
	}

	protected String getLoginButtonText(final Activity activity) {
		return activity.getString(R.string.login);
	}

	/**
	 * Control whether to show the error message or not when the username or password fails.
	 */
	public void setShowAllMessages(final boolean isShow) {
		mShowEmptyPasswordToast = isShow;
	}

	/**
	 * Hiding the username field also stops requiring it, so a password alone is enough.
	 */
	public void setUsernameVisible(boolean isVisible) {
		mCheckUsername = isVisible;

		View usernameContainer = mCustomView.findViewById(R.id.username_container);
		usernameContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * A null message hides the view. An empty string keeps it visible with no text.
	 */
	@Override
	public void setMessage(CharSequence message) {
		TextView messageTv = (TextView) mCustomView.findViewById(R.id.message);
		if (message == null) {
			messageTv.setVisibility(View.GONE);
		} else {
			messageTv.setVisibility(View.VISIBLE);
		}

		messageTv.setText(message);
	}
}
