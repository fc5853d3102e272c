package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import com.selbero.azimov.MultiEventPicker_Activity;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;

/** 
 * An abstraction of a Theme object, providing basic Theme details
 **/
public class Theme extends DataObject {

	public static final String TABLE_NAME = "theme";

	/**
	 * The constant names are compared through toString() with the theme table's type column.
	 */
	public enum TYPE {
		color, dimen, font_spec, font, image, size, string;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected void do_hydrate() {
		
	}
	

	
	/**
	 * Download all pre-main theme files referenced by http(s) urls in the theme table.
	 * @param context
	 * @param onFinishListener
	 */
	public static void downloadThemeFiles(final Context context, final OnFinishListener onFinishListener) {
		// Theme rows are read only when a pid is set, the database is open, its path contains that
		// pid, and multi-event mode is off. Otherwise this method returns without ever calling the
		// listener.
		if (!TextUtils.isEmpty(Model.getPid(context)) 
				&& Database.isDBOpened()
				&& Database.getDB(context).getSQLiteDatabase().getPath().contains(Model.getPid(context))
				&& !MultiEventPicker_Activity.isMultieventMode(context)) {
		
			String query = "SELECT value FROM theme WHERE (os='android' OR os='all') AND (value LIKE 'http://%' OR value LIKE 'https://%') AND requirement='pre-main'";
			Cursor c = null;
			
			// A missing table or a swallowed SQLException leaves c null, which ends in
			// onFinish(false).
			if (SqliteDB.tableExists(context, Database.getDB(context), TABLE_NAME)) {
				try {
					c = Database.getDB(context).query(query);
				} catch (SQLException e) { }
			}

			if (c != null) {
				int count = c.getCount();
				if (count > 0) {
					// A single-element array lets the anonymous listener change the count, because
					// it can only capture final locals.
					final int[] nbResources = new int[1];
					nbResources[0] = count;
					
					while (c.moveToNext()) {
						String url = c.getString(0);
						FileCache.getInstance(context).getFile(url, new FileCache.Listener() {
							@Override
							public void resourceLoaded(String resource, File file, String errorMsg, boolean newThread) {
								// The count drops when a file arrives or when the callback reports
								// newThread. onFinish(true) fires once, when every url has been
								// counted down.
								if (file != null || newThread) {
									nbResources[0]--;
									if (nbResources[0] == 0) {
										onFinishListener.onFinish(true);
									}
								}
							}
						});
					}
					
				} else {
					// No pre-main http(s) rows means there is nothing to download, reported as
					// false.
					onFinishListener.onFinish(false);
				}
				
				// Only the urls are read from the cursor, so it is closed right after starting the
				// requests while the downloads go on through the listeners.
				c.close();

			} else {
				onFinishListener.onFinish(false);
			}
		}
	}
	
	/**
	 * Return cursor (type, value, resolution) for the given resource name. Eg, the name is 'activity_bg'.
	 * DEV: Do not forget to close the cursor after to use it!
	 * @param context
	 * @param name
	 * @return
	 */
	private static Cursor getTypeValue(Context context, String name) {
		Cursor c = null;
		// Same guard as the download step. When it fails, or the table is missing, or the query
		// throws, the result is null. A non-null cursor must be closed by the caller.
		if (!TextUtils.isEmpty(Model.getPid(context))
				&& Database.isDBOpened()
				&& Database.getDB(context).getSQLiteDatabase().getPath().contains(Model.getPid(context))
				&& !MultiEventPicker_Activity.isMultieventMode(context)) {
			// escape single quotes so the name cannot break out of the SQL literal
			String escapedName = name == null ? null : name.replace("'", "''");
			// Callers read only the first row, so when several rows share a name, the query's row
			// order decides which one wins.
			String query = "SELECT type, value, resolution FROM theme WHERE (os='android' OR os='all') AND name='" + escapedName + "'";			
			
			SqliteDB db = Database.getDB(context);
			if (db != null && SqliteDB.tableExists(context, db, TABLE_NAME)) {
				try {
					c = db.query(query);
				} catch (SQLException e) { }
			}
		}
		return c;
	}
	
	/**
	 * Return drawable state list for the given resource Id. It looks for resource names in the format: resourcename_pressed, resourcename_checked, resourcename_selected, resourcename_focused, resourcename_disabled, resourcename_normal, and falls back to the resource drawable itself
	 * @param context
	 * @param resId the state list drawable resource Id
	 * @return
	 */
	public static Drawable getDrawableSelector(Context context, int resId) {
		String name = getResourceEntryName(context, resId);
		// With false, the suffixed names are looked up only in the theme table, never in package
		// resources.
		Drawable drawable = getDrawableSelector(context, name, false);
		if (drawable == null) {
			drawable = Reflect.getResourceDrawable(context, resId);
		}
		return drawable;
	}
	
	/**
	 * Return drawable state list for the given resource name. It looks for resource names in the format: resourcename_pressed, resourcename_checked, resourcename_selected, resourcename_focused, resourcename_disabled, resourcename_normal 
	 * @param context
	 * @param name
	 * @return
	 */
	public static StateListDrawable getDrawableSelector(Context context, String name, boolean isDefault) {
		boolean useStates = false;
		StateListDrawable states = new StateListDrawable();

		// StateListDrawable uses the first state set that matches, so the order of these additions
		// is the priority: pressed, then checked, selected, focused, disabled.
		Drawable draw = getDrawable(context, name + "_pressed", isDefault);
		if (draw != null) {
			states.addState(new int[] {android.R.attr.state_pressed}, draw);
			useStates = true;
		}

		draw = getDrawable(context, name + "_checked", isDefault);
		if (draw != null) {
			states.addState(new int[] {android.R.attr.state_checked}, draw);
			useStates = true;
		}

		draw = getDrawable(context, name + "_selected", isDefault);
		if (draw != null) {
			states.addState(new int[]{android.R.attr.state_selected}, draw);
			useStates = true;
		}

		draw = getDrawable(context, name + "_focused", isDefault);
		if (draw != null) {
			states.addState(new int[] {android.R.attr.state_focused}, draw);
			useStates = true;
		}

		draw = getDrawable(context, name + "_disabled", isDefault);
		if (draw != null) {
			// A negative attribute matches when the view is not enabled.
			states.addState(new int[] {-android.R.attr.state_enabled}, draw);
			useStates = true;
		}

		draw = getDrawable(context, name + "_normal", isDefault);
		if (draw != null) {
			// The empty state set matches any state, so it has to be added last or it would hide
			// the states after it.
			states.addState(new int[] {}, draw);
			useStates = true;
		}


		// Null, not an empty list, when no variant exists, so callers can fall back.
		if (!useStates) {
			states = null;
		}

		return states;
	}
	
	public static String getResourceEntryName(Context context, int resId) {
		String name = null;
		// A null context gives a null name.
		if (context != null) {
			name = context.getResources().getResourceEntryName(resId);
		}
		return name;
	}

	public static String getResourceTypeName(Context context, int resId) {
		String name = context.getResources().getResourceTypeName(resId);
		return name;
	}
	
	/**
	 * Return Drawable from database, or from the PackageResources(in case database doesn't have the drawable)
	 * NOTE: Use 'name' in format 'stroke_color' rather than actual R.color id. resName will convert R.color ids to 'stroke_color' String
	 * @param context
	 * @param name Such as 'stroke_color' will fetch a ColorDrawable using the color from the database with same name
	 * @param isPackage Whether to fall back to package resources if the drawable is not found in the database
	 * @return
	 */
	public static Drawable getDrawable(Context context, String name, boolean isPackage) {
		Drawable drawable = null;
		if (!TextUtils.isEmpty(name)) {
			Cursor c = getTypeValue(context, name);
			if (c != null) {
				if (c.moveToFirst()) {
					String type = c.getString(0);
					String value = c.getString(1);
					String resolution = c.getString(2);
					if (TYPE.color.toString().equals(type)) {
						// A color that fails to parse and a parsed value of 0 are both treated as
						// not found. For example, value "FF0000" becomes "#FF0000", which is
						// 0xFFFF0000.
						int color = 0;
						try {
							// Theme values are stored without the leading '#'.
							color = Color.parseColor("#" + value);
						} catch (IllegalArgumentException e) {
							color = 0;
						}
						if (color != 0) {
							drawable = new ColorDrawable(color);
						}
					} else if (TYPE.image.toString().equals(type)) {
						drawable = getDrawable(context, value, resolution);
					}
				}
				c.close();
			}
			
			if (drawable == null && isPackage) {
				drawable = Reflect.getResourceDrawable(context, name);
			}
		}
		return drawable;
	}
	
	/**
	 * Return Drawable from given url, or a drawable description.
	 * @param context
	 * @param urlOrResourceDescription
	 * @param resolution
	 * @return
	 */
	private static Drawable getDrawable(Context context, String urlOrResourceDescription, String resolution) {
		Drawable d = null;
		// A url is only decoded from a file already in the cache. Nothing is downloaded here, so
		// an uncached url gives null.
		if (urlOrResourceDescription.startsWith("http://") || urlOrResourceDescription.startsWith("https://")) {
			Bitmap b = getBitmapCached(context, urlOrResourceDescription, resolution);
			if (b != null) {
				d = ImageUtil.bitmapToDrawable(context, b);
			}
		} else {
			d = Reflect.getResourceDrawable(context, urlOrResourceDescription);
		}
		return d;
	}
	
	/**
	 * Decode the already cached file for the given url into a bitmap, or return null if it is not cached.
	 * @param context
	 * @param url
	 * @param resolution
	 * @return
	 */
	private static Bitmap getBitmapCached(Context context, String url, String resolution) {
		Bitmap b = null;
		if (url != null) {
			File file = FileCache.getInstance(context).getFileCached(url);
			if (file != null) {
				// The decode always uses density 240, whatever the resolution column holds.
				int density = 240;
				try {
					// Any Throwable from decoding, including running out of memory, yields null.
					b = ImageUtil.decodeBitmap(context, file, density, 0);
				} catch (Throwable t) { }
			}
		}

		return b;
	}
	
	/**
	 * Get string from theme.sqlite with this exact name or return value from resources 'string'
	 * @param context
	 * @param name
	 * @return
	 */
	public static String getString(Context context, String name) {
		String s = null;
		Cursor c = getTypeValue(context, name);
		if (c != null) {
			if (c.moveToFirst()) {
				String type = c.getString(0);
				String value = c.getString(1);
				if (TYPE.string.toString().equals(type)) {
					s = value;
				}
			}
			c.close();
		}
		// Falls back to the string resource when there is no row or the row's type is not string.
		if (s == null) {
			s = Reflect.getResourceString(context, name);
		}
		return s;
	}
	
	@Deprecated
	public static Integer getColor(Context context, String name) {
		return getColor(context, name, true);
	}

	/**
	 * Get color from theme.sqlite with this exact name or return value from resources 'color'
	 * @param context
	 * @param name
	 * @param fallbackToResources Whether to fallback to color resources if color is not found in theme
	 * @return
	 */
	public static Integer getColor(Context context, String name, boolean fallbackToResources) {
		Integer i = null;
		Cursor c = getTypeValue(context, name);
		if (c != null) {
			if (c.moveToFirst()) {
				String type = c.getString(0);
				String value = c.getString(1);
				if (TYPE.color.toString().equals(type)) {
					try {
						// Unlike getDrawable, a parsed color of 0 is returned as a value here.
						// Null means not found.
						i = Color.parseColor("#" + value);
					} catch (IllegalArgumentException e) { }
				}
			}
			c.close();
		}
		if (i == null && fallbackToResources) {
			i = Reflect.getResourceColor(context, name);
		}
		return i;
	}
	
	public static int getColor(Context context, int resource) {
		// Example: R.color.stroke_color is looked up as "stroke_color" in the theme without
		// resource fallback. If that misses, the color comes from the resource id.
		Integer color = getColor(context, getResourceEntryName(context, resource), false);
		if (color == null) {
			color = context.getResources().getColor(resource);
		}
		return color;
	}
	
	/**
	 * Convert pixel size passed in defaultDimensionRes to scaled pixel size, read floating point value from theme sqlite and return
	 * @param context
	 * @param name
	 * @param defaultDimensionRes
	 * @return
	 */
	public static float getDimensionSp(Context context, String name, int defaultDimensionRes) {
		int pixelSize = context.getResources().getDimensionPixelSize(defaultDimensionRes);
		float def = Util.pixelsToSp(context, pixelSize);
		float dimen = getDimensionFloat(context, name, def);
		return dimen;
	}
	
	@Deprecated
	public static Float getDimensionFloat(Context context, String name) {
		return getDimensionFloat(context, name, true);
	}

	/**
	 * Get floating point integer from theme.sqlite with this exact name or return value from reflection
	 * @param context
	 * @param name
	 * @param fallbackToResources Whether to fallback to dimension resources if dimension is not found in theme
	 * @return
	 */
	public static Float getDimensionFloat(Context context, String name, boolean fallbackToResources) {
		Float f = null;
		Cursor c = getTypeValue(context, name);
		if (c != null) {
			if (c.moveToFirst()) {
				String type = c.getString(0);
				// The value is read before the type is checked. Rows of any other type are
				// ignored.
				float value = c.getFloat(1);
				if (TYPE.dimen.toString().equals(type)) {
					f = value;
				}
			}
			c.close();
		}
		if (f == null & fallbackToResources) {
			f = Reflect.getResourceFloat(context, name);
		}
		return f;
	}
	/**
	 * Get floating point integer from theme.sqlite with this exact name, or no name in theme then uses default
	 * @param context
	 * @param name
	 * @param defaultDimension
	 * @return
	 */
	
	public static float getDimensionFloat(Context context, String name, float defaultDimension) {
		// This overload falls back to resources, so the default is used only when neither the
		// theme nor the resources have the name.
		Float f = getDimensionFloat(context, name);
		if (f != null) {
			return f;
		} else {
			return defaultDimension;
		}
	}
	
	public static Integer getDimensionInt(Context context, String name) {
		Float f = getDimensionFloat(context, name);
		// The cast truncates toward zero: 12.7 gives 12 and -1.5 gives -1.
		return f == null ? null : (int) (float) f;
	}
	
	public static int getDimensionInt(Context context, String name, int defaultDimension) {
		return (int) getDimensionFloat(context, name, defaultDimension);
	}
	
	/**
	 * Get floating point integer from theme.sqlite with this exact name or return value from resources
	 * @param context
	 * @param name
	 * @param defaultDimensionRes integer resource used as default
	 * @return
	 */
	public static int getDimensionIntRes(Context context, String name, int defaultDimensionRes) {
		// The default is an integer resource, not a dimension resource.
		int defaultDimensionInt = context.getResources().getInteger(defaultDimensionRes);
		return getDimensionInt(context, name, defaultDimensionInt);
	}
	
	/**
	 * Get floating point integer from theme.sqlite with the entry name of the given resource or return value from resources
	 * @param context
	 * @param defaultDimensionRes integer resource whose entry name is looked up and which is used as default
	 * @return
	 */
	public static int getDimensionIntRes(Context context, int defaultDimensionRes) {
		int defaultDimensionInt = context.getResources().getInteger(defaultDimensionRes);
		return getDimensionInt(context, getResourceEntryName(context, defaultDimensionRes), defaultDimensionInt);
	}
	
	public static void tintDrawableWithColor(Context context, Drawable d, int color) {
		ViewUtil.tintDrawableWithColor(d, getColor(context, color));
	}
	
	/**
	 * Get text style from the dimension style stored in Theme sqlite
	 * @param context
	 * @param key
	 * @param defaultResource
	 * @return
	 */
	public static int getTextStyle(Context context, String key, int defaultResource) {
		return getDimensionIntRes(context, key, defaultResource);
	}
	
	public static class GetDimension {
		Context mContext;
		ArrayList<String> mResourceNames = new ArrayList<String>();
		int mRes;
		String mResourcePrefix = "";
		String mResourceSuffix = "";
		Float mDefaultFloat;
		
		private GetDimension(Context context) {
			mContext = context;
		}
		
		public static GetDimension with(Context context) {
			return new GetDimension(context);
		}
		
		@Deprecated
		public GetDimension name(String name) {
			mResourceNames.add(name);
			return this;
		}
		
		public GetDimension defaultFloat(float defaultFloat) {
			mDefaultFloat = defaultFloat;
			return this;
		}
		
		public GetDimension res(int res) {
			mRes = res;
			return this;
		}
		
		public GetDimension prefix(String prefix) {
			mResourcePrefix = prefix;
			return this;
		}
		
		public GetDimension suffix(String suffix) {
			mResourceSuffix = suffix;
			return this;
		}
		
		public Float getDimensionFloat() {
			Float value = null;
			// Names are tried in the order they were added. For each name, the prefixed/suffixed
			// form is tried first, then the bare name. The first non-null value wins.
			for (String name : mResourceNames) {
				if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
					String newName = mResourcePrefix + name + mResourceSuffix;
					// This overload always falls back to resources, whether or not res was set.
					value = Theme.getDimensionFloat(mContext, newName);
				}
				
				if (value == null) {
					// The bare name falls back to resources only when no res id is set. Otherwise
					// the res id is the fallback.
					value = Theme.getDimensionFloat(mContext, name, mRes == 0);
				}
				if (value != null) {
					break;
				}
			}
			// An explicit default float takes precedence over res.
			if (value == null && mDefaultFloat != null) {
				value = mDefaultFloat;
			}
			if (value == null && mRes != 0) {
				// getDimension returns pixels for the current display metrics.
				value = mContext.getResources().getDimension(mRes);
			}
			return value;
		}
		
		public Integer getDimensionInt() {
			Integer value = null;
			for (String name : mResourceNames) {
				if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
					String newName = mResourcePrefix + name + mResourceSuffix;
					value = Theme.getDimensionInt(mContext, newName);
				}
				
				if (value == null) {
					Float fValue = Theme.getDimensionFloat(mContext, name, mRes == 0);
					if (fValue != null) {
						value = (int) (float) fValue;
					}
				}
				if (value != null) {
					break;
				}
			}
			// This variant ignores defaultFloat and reads res as an integer resource.
			if (value == null && mRes != 0) {
				value = mContext.getResources().getInteger(mRes);
			}
			return value;
		}
		
		public Float getDimensionSp() {
			Float value = null;
			for (String name : mResourceNames) {
				if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
					String newName = mResourcePrefix + name + mResourceSuffix;
					value = Theme.getDimensionFloat(mContext, newName);
				}
				if (value == null) {
					value = Theme.getDimensionFloat(mContext, name, mRes == 0);
				}
				if (value != null) {
					break;
				}
			}
			if (value == null && mDefaultFloat != null) {
				value = mDefaultFloat;
			}
			if (value == null && mRes != 0) {
				// The res fallback is converted from pixels to sp, while theme values are returned
				// as stored.
				value = Util.pixelsToSp(mContext, mContext.getResources().getDimensionPixelSize(mRes));
			}
			return value;
		}
	}
	
	public static class GetColor {
		Context mContext;
		ArrayList<String> mResourceNames = new ArrayList<String>();
		String mResourcePrefix = "";
		String mResourceSuffix = "";
		int mDefaultRes;
		
		private GetColor(Context context) {
			mContext = context;
		}
		
		public static GetColor with(Context context) {
			return new GetColor(context);
		}
		
		@Deprecated
		public GetColor name(String name) {
			mResourceNames.add(name);
			return this;
		}
		
		public GetColor res(int res) {
			mDefaultRes = res;
			// Besides storing the default, res adds its entry name as a lookup name.
			mResourceNames.add(getResourceEntryName(mContext, res));
			return this;
		}
		
		public GetColor prefix(String prefix) {
			mResourcePrefix = prefix;
			return this;
		}
		
		public GetColor suffix(String suffix) {
			mResourceSuffix = suffix;
			return this;
		}
		
		public Integer getColor() {
			Integer value = null;
			for (String name : mResourceNames) {
				
				if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
					String newName = mResourcePrefix + name + mResourceSuffix;
					value = Theme.getColor(mContext, newName);
				}
				
				if (value == null) {
					// Resource fallback by name is used only when no default res is set.
					value = Theme.getColor(mContext, name, mDefaultRes == 0);
				}
				if (value != null) {
					break;
				}
			}
			if (value == null) {
				value = Reflect.getResourceColor(mContext, mDefaultRes);
			}
			return value;
		}
	}
	
	public static class DrawableBuilder {
		private int mResId;
		private Context mContext;
		private ArrayList<String> mResourceNames = new ArrayList<String>();
		private String mResourcePrefix = "";
		private String mResourceSuffix = "";
		private String mResourceEntryName;
		private int mColorTint;
		
		private DrawableBuilder(Context context) {
			mContext = context;
		}
		
		/**
		 * Based on the Drawable get this drawable from memoryCache (if exists) OR from database, or from 
		 * resources if the drawables do not exist in the database and then store this in memoryCache for future speed up.
		 * @param context
		 * @return
		 */
		public static DrawableBuilder with(Context context) {
			return new DrawableBuilder(context);
		}
		
		public DrawableBuilder res(int resId) {
			mResId = resId;
			if (mResId != 0) {
				mResourceEntryName = getResourceEntryName(mContext, mResId);
				mResourceNames.add(mResourceEntryName);
			}
			return this;
		}
		
		public DrawableBuilder name(String name) {
			mResourceNames.add(name);
			return this;
		}
		
		public DrawableBuilder prefix(String prefix) {
			mResourcePrefix = prefix;
			return this;
		}
		
		public DrawableBuilder suffix(String suffix) {
			mResourceSuffix = suffix;
			return this;
		}
		
		public DrawableBuilder tint(int color) {
			mColorTint = color;
			return this;
		}
		
		public Drawable build() {
			// Resource type name such as "drawable" or "color", or null when no res id is given.
			String typeName = mResId != 0 ? getResourceTypeName(mContext, mResId) : null;
			Drawable d = null;
			String foundHoverName = null;
			for (String hoverName : mResourceNames) {
				// The memory cache is keyed by the bare name and checked before the theme. A
				// cached drawable is returned as is, with no tint applied.
				Drawable memoryDrawable = FileCache.getMemoryDrawable(mContext, hoverName);
				if (memoryDrawable != null) {
					return memoryDrawable;
				}
				
				if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
					String newName = mResourcePrefix + hoverName + mResourceSuffix;
					d = Theme.getDrawable(mContext, newName, true);
				}
				
				if (d == null) {
					// A name from a drawable res id skips package fallback by name, since the
					// resource is loaded by id below. Names from color resources, or from a
					// builder with no res id, may fall back by name.
					boolean isPackage = TextUtils.equals(typeName, "color") || mResourceEntryName == null;
					d = Theme.getDrawable(mContext, hoverName, isPackage);
				}
				if (d != null) {
					foundHoverName = hoverName;
					break;
				}
			}
			// Last resort: load the resource by id according to its type.
			if (d == null && mResId != 0) {
				if (TextUtils.equals(typeName, "drawable")) {
					d = Reflect.getResourceDrawable(mContext, mResId);
					if (d != null) {
						foundHoverName = mResourceEntryName;
					}
				} else if (TextUtils.equals(typeName, "color")) {
					Integer value = Reflect.getResourceColor(mContext, mResId);
					if (value != null) {
						// The color fallback leaves foundHoverName null, so it is never cached.
						d = new ColorDrawable(value);
					}
				}
			}
			if (d != null) {
				if (mColorTint != 0) {
					// mutate() keeps the tint from changing other drawables that share the same
					// constant state.
					d.mutate();
					ViewUtil.tintDrawableWithColor(d, mColorTint);
				}
				if (foundHoverName != null) {
					// The cache holds the tinted drawable, so later builds for this name get it
					// back with this tint.
					FileCache.addMemoryDrawable(mContext, foundHoverName, d);
				}
			}
			return d;
		}
	}
}
