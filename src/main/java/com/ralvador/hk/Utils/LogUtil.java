/*
 * Debug logging wrappers over android.util.Log that write every message under the single tag
 * "debug", with a caller-supplied tag or a class's simple name in square brackets in front of the
 * text. Every overload is gated by IS_DEBUG, a compile-time constant, so setting it to false turns
 * all of them into no-ops.
 */
package com.ralvador.hk.Utils;

import android.util.Log;

public class LogUtil
{
    public static final boolean IS_DEBUG = true;
    public static final String DEFAULT_TAG = "debug";

    /**
     * String.valueOf prints a null message as "null" instead of passing null on.
     */
    public static void v(String logText)
    {
        if (IS_DEBUG)
            Log.v(DEFAULT_TAG, String.valueOf(logText));
    }

    public static void v(String TAG, String logText)
    {
        if (IS_DEBUG)
            Log.v(DEFAULT_TAG, "[" + TAG + "]" + logText);
    }

    public static void d(String logText)
    {
        if (IS_DEBUG)
            Log.d(DEFAULT_TAG, String.valueOf(logText));
    }

    public static void e(String logText)
    {
        if (IS_DEBUG)
            Log.e(DEFAULT_TAG, String.valueOf(logText));
    }

    public static void d(String TAG, String logText)
    {
        if (IS_DEBUG)
            Log.d(DEFAULT_TAG, "[" + TAG + "]" + logText);
    }

    public static void i(String TAG, String logText)
    {
        if (IS_DEBUG)
            Log.i(DEFAULT_TAG, "[" + TAG + "]" + logText);
    }

    public static void w(String TAG, String logText)
    {
        if (IS_DEBUG)
            Log.w(DEFAULT_TAG, "[" + TAG + "]" + logText);
    }

    public static void w(String logText)
    {
        if (IS_DEBUG)
            Log.w(DEFAULT_TAG, String.valueOf(logText));
    }

    public static void e(String TAG, String logText)
    {
        if (IS_DEBUG)
            Log.e(DEFAULT_TAG, "[" + TAG + "]" + logText);
    }

    public static void d(Class c, String logText)
    {
        if (IS_DEBUG)
            Log.d(DEFAULT_TAG, "[" + c.getSimpleName() + "]" + logText);
    }

    /**
     * The tag comes from the runtime class, so a null object throws. A String first argument
     * selects the String overload instead, being more specific.
     */
    public static void d(Object c, String logText)
    {
        if (IS_DEBUG)
            Log.d(DEFAULT_TAG, "[" + c.getClass().getSimpleName() + "]" + logText);
    }
}
