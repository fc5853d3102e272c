/*
 * Wraps Android and Java APIs whose form differs across platform levels or that are reached by
 * name. The version-dependent helpers test Build.VERSION.SDK_INT and call either the older or the
 * newer method. The resource helpers turn a type and name into an id through getResourceId, which
 * keeps results in a shared static map, then load the value and return null when the id is 0 or
 * loading fails. The nested BuildClass collects a class, arguments and optional parameter types
 * through chained setters, then invokes a constructor or a static method by reflection.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Helpers that ensure backward compatibility to older APIs.
 */
public class Reflect {
    /**
     * Holds MotionEvent.getPointerCount, looked up once by the static initializer below; it stays
     * null when the lookup fails.
     */
    static private Method mMotionEvent_getPointerCount = null;

    static {
        Reflect.initCompatibility();
    }

    static private void initCompatibility() {
        try {
            mMotionEvent_getPointerCount = MotionEvent.class.getMethod("getPointerCount");
        } catch (NoSuchMethodException nsme) {
            // ignore, not supported
        }
    }

    /**
     * Calls getPointerCount through the cached Method. When that Method is null or the call
     * throws, the exception is caught and the default of 1 is returned, so callers get a count
     * instead of an exception.
     */
    public static int getPointerCount(MotionEvent motionEvent) {

        int pointerCount = 1;

        try {
            pointerCount = (Integer) mMotionEvent_getPointerCount.invoke(motionEvent, (Object[]) null);
        } catch (Exception e) {
            // not supported, fall back to a single pointer
        }

        return pointerCount;
    }

    /**
     * Set the background drawable of a View.
     */
    public static void setViewBackgroundDrawable(final View view, final Drawable drawable) {
        if (view != null) {
            // setBackground exists from Jelly Bean (API 16) and earlier levels only have
            // setBackgroundDrawable; a null view is skipped entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * Get the size of seekBar thumb.
     *
     * @return size in pixels
     */
    public static int getSeekBarThumbSize(final Context context, final SeekBar seekBar) {
        // Null means the size is not yet known, so the fallback below runs when the level is below
        // Jelly Bean (getThumb needs API 16) or the SeekBar has no thumb drawable.
        Integer thumbSize = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // first, try to get it from the drawable
            final Drawable thumb = seekBar.getThumb();
            if (thumb != null) {
                thumbSize = Integer.valueOf(thumb.getIntrinsicWidth());
            }
        }

        // The fallback passes 16 below API 11 and 32 from API 11 on to Util.dpToPixel.
        if (thumbSize == null) {
            // additional fallback mechanism in case drawable can't do the job: use static default size values
            thumbSize = Util.dpToPixel(context, (Build.VERSION.SDK_INT < 11) ? 16 : 32);
        }

        return thumbSize;
    }

    /**
     * Hash map to speed up getResourceId()
     */
    static public HashMap<String, Integer> sResourceIds;

    static {
        // Shared cache from "type__name" keys to ids, filled by getResourceId; ids of 0 are stored
        // too, so a name that does not resolve is not looked up again.
        sResourceIds = new HashMap<String, Integer>();
    }

    public static int getResourceId(final Context context, final String resType, final String resName) {
        int id = 0;

        final String pkg = context.getPackageName();

        // use hash map to speed up getting resource ids
        final String key = resType + "__" + resName;
        // Key example: type "string" and name "app_title" give "string__app_title"; the package
        // name is not part of the key.
        final Integer lid = sResourceIds.get(key);

        if (lid != null) {
            id = lid.intValue();
        } else {
            final Resources resources = context.getResources();
            // getIdentifier returns 0 when no such resource exists, and that 0 is cached and
            // returned like any other id.
            id = resources.getIdentifier(resName, resType, pkg);

            // add to map
            sResourceIds.put(key, Integer.valueOf(id));
        }

        return id;
    }

    /**
     * Get the value of provided resource.
     */
    public static String getResourceString(final Context context, final String resName) {

        String rString = null;

        final int id = Reflect.getResourceId(context, "string", resName);
        // Real resource ids are positive, so id > 0 filters out the not-found case and the method
        // then returns null.
        if (id > 0) {
            rString = context.getString(id);
        }

        return rString;
    }

    /**
     * Get the value of provided color resource.
     */
    public static Integer getResourceColor(final Context context, final String resName) {

        Integer color = null;

        final int id = Reflect.getResourceId(context, "color", resName);
        if (id > 0) {
            color = Integer.valueOf(context.getResources().getColor(id));
        }

        return color;
    }

    public static Integer getResourceColor(final Context context, final int colorRes) {

        Integer color = null;

        // Ids of 0 or below count as absent, and a NotFoundException for an unknown id is
        // swallowed, so both cases return null.
        if (colorRes > 0) {

            try {
                color = context.getResources().getColor(colorRes);
            } catch (Resources.NotFoundException e) {
                // ignore
            }
        }

        return color;
    }

    /**
     * Get the (theme-related) resource drawable which is identified by a given name.
     *
     * @param resName resource name without the full path, like "ic_action_remove"
     */
    @SuppressWarnings("deprecation")
    public static Drawable getResourceDrawable(final Context context, final String resName) {
        // Resolves the name under type "drawable" and delegates; an unknown name gives id 0, which
        // the int overload turns into null.
        return getResourceDrawable(context, getResourceId(context, "drawable", resName));
    }

    public static Drawable getResourceDrawable(final Context context, final int drawableRes) {

        Drawable drawable = null;

        if (drawableRes > 0) {

            try {
                drawable = context.getResources().getDrawable(drawableRes);
            } catch (Resources.NotFoundException e) {
                // ignore
            }
        }

        return drawable;
    }

    public static Float getResourceFloat(final Context context, final String resName) {
        Float value = null;

        // Reads the string resource and parses it, so "1.5" gives 1.5f; a missing resource gives
        // null, and so does text such as "abc", after its stack trace is printed.
        final String rString = getResourceString(context, resName);
        if (rString != null) {
            try {
                value = Float.parseFloat(rString);
            } catch (NumberFormatException e) {
                // ignore
                e.printStackTrace();
            }
        }

        return value;
    }

    public static Integer getResourceInt(final Context context, final String resName) {
        Integer value = null;

        final String rString = getResourceString(context, resName);
        if (rString != null) {
            try {
                // Parsed with Integer.parseInt, so "12" gives 12, while "12.0" gives null.
                value = Integer.parseInt(rString);
            } catch (NumberFormatException e) {
                // ignore
                e.printStackTrace();
            }
        }

        return value;
    }

    public static long getBitmapSizeInBytes(final Bitmap icon) {
        long sz = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Before API 12 getByteCount is not available, so the size is row stride times height;
            // for example, 400 bytes per row and 100 rows give 40000.
            sz = icon.getRowBytes() * icon.getHeight();
        } else {
            // level 12
            sz = icon.getByteCount();
        }

        return sz;
    }

    @SuppressWarnings("deprecation")
    public static long getBlockSize(final StatFs stat) {
        long sz = 0;

        // The Long variants arrive in API 18; below that level the int forms are read and widened
        // to long.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sz = stat.getBlockSize();
        } else {
            // level 18
            sz = stat.getBlockSizeLong();
        }

        return sz;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBlocks(final StatFs stat) {
        long sz = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sz = stat.getAvailableBlocks();
        } else {
            // level 18
            sz = stat.getAvailableBlocksLong();
        }

        return sz;
    }

    /**
     * Is current API level equal or higher than given one?
     *
     * @return boolean
     */
    public static boolean isApiLevelAtLeast(final int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    /**
     * Sets final field of an object to a certain value.
     *
     * @throws Exception
     */
    public static void setFinal(Field f, Object o, Object newValue) throws Exception {
        // make field accessible
        f.setAccessible(true);

        // remove final modifier from field
        Field modifiersField = Field.class.getDeclaredField("modifiers");
        // Clears the FINAL bit in the Field object's own modifiers so that set() accepts the
        // write. Example: private static final is 0x1A, and masking with ~0x10 leaves 0x0A. Any
        // reflection failure propagates as the declared Exception.
        modifiersField.setAccessible(true);

        // reset modifiers to not final
        modifiersField.setInt(f, f.getModifiers() & ~Modifier.FINAL);

        // set field to new value
        f.set(o, newValue);
    }

    /**
     * Utility class to allow chaining of calls to static methods of a class from a string specifier.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static class BuildClass {

        // Class whose constructor or static method is invoked; while it is null, runConstructor
        // and runMethod do nothing.
        private Class mClassName;
        // Explicit parameter types; when null at call time they are inferred from mParameters and
        // then stored here.
        private Class[] mParameterTypes;
        private Object[] mParameters;

        // Starts a chain with the class that Util.getClassFromSettings returns for the setting,
        // with null given as its default.
        public static BuildClass withClassNameSetting(String setting) {
            Class clazz = Util.getClassFromSettings(setting, null);
            return BuildClass.withClassName(clazz);
        }

        public static BuildClass withClassName(Class className) {
            BuildClass cl = new BuildClass();
            cl.mClassName = className;
            return cl;
        }

        /**
         * Sets the class if not already set.
         */
        public BuildClass setDefaultClassName(Class className) {
            // Only fills a missing class, so a class from withClassName or withClassNameSetting
            // takes precedence.
            if (mClassName == null) {
                mClassName = className;
            }
            return this;
        }

        public BuildClass setParameters(Object... parameters) {
            mParameters = parameters;
            return this;
        }

        public BuildClass setParameterTypes(Class... parameters) {
            mParameterTypes = parameters;
            return this;
        }

        // Looks up a public constructor matching the parameter types and calls it with
        // mParameters. The new instance is neither returned nor kept, and any exception is logged
        // under "Reflect" and swallowed.
        public void runConstructor() {
            if (mClassName != null) {
                try {
                    if (mParameterTypes == null) {
                        mParameterTypes = getClasses(mParameters);
                    }
                    Constructor<?> ctor = mClassName.getConstructor(mParameterTypes);
                    ctor.setAccessible(true);
                    ctor.newInstance(mParameters);
                } catch (Exception e) {
                    Logger.e("Reflect", e);
                }
            }
        }

        // Invokes with a null receiver, so only static methods succeed. getDeclaredMethod finds
        // only methods declared on mClassName itself, not inherited ones. Returns the method's
        // result, or null for a missing class, an empty name or any exception.
        public Object runMethod(String methodName) {
            Object value = null;

            if (mClassName != null && !TextUtils.isEmpty(methodName)) {
                try {
                    if (mParameterTypes == null) {
                        mParameterTypes = getClasses(mParameters);
                    }
                    final Method method = mClassName.getDeclaredMethod(methodName, mParameterTypes);
                    value = method.invoke(null, mParameters);
                } catch (Exception e) {
                    Logger.e("Reflect", e);
                }
            }
            return value;
        }

        // Inference uses each argument's runtime class, so an Integer argument yields
        // Integer.class and will not match an int parameter; setParameterTypes is needed for
        // primitive or supertype parameters. No arguments give an empty type array.
        private static Class<?>[] getClasses(Object[] parameters) {
            if (parameters == null) {
                return new Class<?>[0];
            }
            Class<?>[] parameterTypes = new Class<?>[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                parameterTypes[i] = parameters[i].getClass();
            }
            return parameterTypes;
        }
    }
}
