/*
 * A favourites sync bar whose login works only through Facebook. The login button fetches the
 * Facebook id and email, then authenticates with the sync server through SocialNetworkAuthRequest.
 * On success it stores "fav_sync_is_logged_in" as true, shows the sync button and runs sync(),
 * which sends the user's events and refreshes the list. Logged-in state is read from that same
 * preference flag, and username/password login and logout do nothing. Callback results are moved
 * onto the UI thread before buttons, prefs or Crouton messages change.
 */
package com.selbero.azimov.fragments;

import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.ShareMySchedSendUserEventsRequest;
import com.selbero.azimov.services.SocialNetworkAuthRequest;
import com.selbero.azimov.services.SyncLoginRequest;
import com.selbero.azimov.services.SyncUserEventsRequest;
import com.selbero.azimov.util.Util;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class XomoFacebookSyncBar_F extends AbsFavSyncBar_F
{

	public static final String PREF_SYNC_FACEBOOK_ID = "sync_facebook_id";

	@Override
	protected boolean isLoggedIn()
	{
		// Defaults to false when the flag was never stored.
		return Prefs.getInstance(getActivity()).get("fav_sync_is_logged_in", false);
	}

	@Override
	protected void login(String username, String password)
	{
		// do nothing not used
	}

	@Override
	protected void logout()
	{
		// do nothing not used
	}

	@Override
	public void updateBtnsOnLoggedIn()
	{
		// Logged in, only the sync button shows; with no logout button, in this class the flag is
		// reset only by a failed or interrupted login.
		mLoginBtn.setVisibility(View.GONE);
		mLogoutBtn.setVisibility(View.GONE);
		mSyncBtn.setVisibility(View.VISIBLE);
		mSeparator.setVisibility(View.GONE);
	}

	@Override
	public void updateBtnsOnLoggedOut()
	{
		// start on logged out
		mLoginBtn.setVisibility(View.VISIBLE);
		mLogoutBtn.setVisibility(View.GONE);
		mSyncBtn.setVisibility(View.GONE);
		mSeparator.setVisibility(View.GONE);
	}

	@Override
	protected View.OnClickListener getLoginListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// do the facebook login
				FacebookLogin();
			}
		};
	}

	private void FacebookLogin()
	{
		// A null success is ignored: buttons and the stored flag stay as they were.
		FacebookApi.getInstance().getFacebookIdAndEmail(getActivity(), new OnFinishListener()
		{
			// handle the response
			@Override
			public void onFinish(Boolean success)
			{
				if (success != null)
				{
					if (success)
					{
						// facebook login succesful
						// authenticate with the sync server
						SocialNetworkAuthRequest.run(getActivity(), new SyncLoginRequest.OnSyncLoginRequest()
						{
							// error on no internet connection
							@Override
							public void onNetworkError()
							{
								// A network error during server authentication resets the flag and
								// buttons and shows the connection error in crouton_place.
								Util.runOnUiThread(getActivity(), new Runnable()
								{
									@Override
									public void run()
									{
										updateBtnsOnLoggedOut();
										Prefs.getInstance(getActivity()).put("fav_sync_is_logged_in", false);
										Crouton.showText(getActivity(),
												mContext.getString(R.string.internet_connection_error), Style.ALERT,
												R.id.crouton_place);
									}
								});
							}

							// fully finished the process
							@Override
							public void onFullyFinished(final boolean success, int statusCode)
							{
								Util.runOnUiThread(getActivity(), new Runnable()
								{
									@Override
									public void run()
									{
										// A successful server login syncs right away, so the first
										// login also uploads the events.
										if (success)
										{
											updateBtnsOnLoggedIn();
											Prefs.getInstance(getActivity()).put("fav_sync_is_logged_in", true);
											sync();
										}
										else
										{
											updateBtnsOnLoggedOut();
											Prefs.getInstance(getActivity()).put("fav_sync_is_logged_in", false);
											// toast show sync error
											Crouton.showText(getActivity(),
													mContext.getString(R.string.sync_error), Style.ALERT,
													R.id.crouton_place);
										}

									}
								});
							}
						});

					}
					else
					{
						// facebook login failed
						Util.runOnUiThread(getActivity(), new Runnable()
						{

							@Override
							public void run()
							{
								// toast login failed
								Crouton.showText(getActivity(),
										mContext.getString(R.string.login_failed_generic_msg), Style.ALERT,
										R.id.crouton_place);
								Prefs.getInstance(getActivity()).put("fav_sync_is_logged_in", false);
								updateBtnsOnLoggedOut();
							}
						});

					}

				}
			}
		});
	}

	@Override
	protected void sync()
	{
		// Tracked with an empty label and value 0.
		GATrackEvent("Sync Favorites", "", 0);
		Crouton.showText(getActivity(), R.string.syncing, Style.INFO, R.id.crouton_place);
		ShareMySchedSendUserEventsRequest.run(getActivity(), new SyncUserEventsRequest.OnSyncUserEventsRequest()
		{
			@Override
			public void onFullyFinished(final boolean success)
			{
				if (success)
				{
					Util.runOnUiThread(getActivity(), new Runnable()
					{
						public void run()
						{
							// The global first-time flag is cleared only after a successful sync,
							// and updateList then reloads the list.
							PrefsGlobal.getInstance(getActivity()).put("SYNCTOWEB_firsttime", false);
							Crouton.showText(getActivity(), R.string.sync_complete, Style.INFO, R.id.crouton_place);
							updateList();
						}
					});
				}
				else
				{
					Util.runOnUiThread(getActivity(), new Runnable()
					{
						@Override
						public void run()
						{
							Crouton.showText(getActivity(), R.string.sync_error, Style.ALERT, R.id.crouton_place);
						}
					});
				}
			}

			@Override
			public void onNetworkError()
			{
				// A network error during sync only shows a message; the login flag and buttons
				// stay unchanged.
				Util.runOnUiThread(getActivity(), new Runnable()
				{
					@Override
					public void run()
					{
						// display sync error message
						Crouton.showText(getActivity(),
								R.string.internet_connection_error, Style.ALERT,
								R.id.crouton_place);
					}
				});

			}
		});

	}

}
