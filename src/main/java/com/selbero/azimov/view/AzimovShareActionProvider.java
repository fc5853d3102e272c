package com.selbero.azimov.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.List;

/**
 * Share action whose sub menu lists the apps that handle the share intent. Unlike the support
 * library's ShareActionProvider, the listener can take over the share: when it returns true the
 * provider does not start the chosen app itself.
 */
public class AzimovShareActionProvider extends ActionProvider {

	public interface OnShareTargetSelectedListener {
		/**
		 * @param intent the share intent aimed at the chosen app's component
		 * @return true when the share was handled, false to let the provider start the app
		 */
		boolean onShareTargetSelected(AzimovShareActionProvider source, Intent intent);
	}

	private Intent mShareIntent;
	private OnShareTargetSelectedListener mOnShareTargetSelectedListener;

	public AzimovShareActionProvider(Context context) {
		super(context);
	}

	public void setShareIntent(Intent shareIntent) {
		mShareIntent = shareIntent;
	}

	public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
		mOnShareTargetSelectedListener = listener;
	}

	@Override
	public View onCreateActionView() {
		// no own view: the menu item opens the sub menu
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		subMenu.clear();
		if (mShareIntent == null) {
			return;
		}
		final PackageManager pm = getContext().getPackageManager();
		List<ResolveInfo> targets = pm.queryIntentActivities(mShareIntent, 0);
		for (final ResolveInfo target : targets) {
			subMenu.add(target.loadLabel(pm)).setIcon(target.loadIcon(pm))
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Intent intent = new Intent(mShareIntent);
							intent.setComponent(new ComponentName(target.activityInfo.packageName,
									target.activityInfo.name));
							if (mOnShareTargetSelectedListener == null
									|| !mOnShareTargetSelectedListener.onShareTargetSelected(
											AzimovShareActionProvider.this, intent)) {
								getContext().startActivity(intent);
							}
							return true;
						}
					});
		}
	}
}
