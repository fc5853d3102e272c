package com.selbero.azimov.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers on JSONObject that treat empty values and the string "null" as missing.
 */
public final class JSONUtils {

	public static String getChildValue(JSONObject jobject, String property) {
        if(jobject.has(property)) {
            try {
            	// Non-string values such as numbers come back in their string form.
            	String childrenValue = jobject.getString(property);

				// Android's getString turns JSON null into "null", so this check also treats JSON
				// null as missing.
				if (!TextUtils.isEmpty(childrenValue) && (!childrenValue.equals("null"))) {
					return childrenValue;
				}
            } catch(JSONException je) {
            	// nothing goes on
            }
        }

		return null;
	}
	
}
