package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.Settings;

public class LeadGenerationApi
{
	private final static String TAG = "LeadGenerationApi";
	
	protected static LeadGenerationApi INSTANCE;
	
	/**
	 * Use getInstance instead.
	 */
	protected LeadGenerationApi()
	{
	}
	
	/**
	 * Created on first call without locking.
	 */
	public static LeadGenerationApi getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new LeadGenerationApi();
		return INSTANCE;
	}
	
	/**
	 * Returns whether lead generation is enabled and the current attendee holds the
	 * exhibitor_leadgen permission.
	 *  
	 * @param context - application context
	 * @return true if lead generation is enabled and permitted
	 */
	public static boolean hasCurrentAttendeeLeadGenPermission(Context context) 
	{
		// Both conditions must hold. A missing setting counts as enabled, leaving the result to
		// the permission check alone.
		return (Settings.getBoolean("CONFIG_enable_lead_generation", true) // returns true by default...
			&& Restrictions.isAllowed(context, Restrictions.Permission.exhibitor_leadgen));
	}
}
