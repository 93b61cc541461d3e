/*
 * Keeps two kinds of per-app storage behind static helpers: server-time strings in the private
 * SharedPreferences file named by CommonUtillity.APP_NAME, and JSON or string entries in one
 * ACache held in the static cache field. The cache-related methods share that field. It is built
 * from the Application passed to the first call that finds it null, and later calls reuse it
 * whatever Application they pass. Callers choose the key, and the constants here are key strings.
 */
package com.ralvador.hk.Utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONObject;

public class ACasheStringUtil
{
    private static ACache cache;

    public static final String  POPBARNER= "popbarner";

    public static final String RESOURCETAKER_GETINIT = "resourcetaker_getinit";
    public static final String RESOURCETAKER_GETINBOX = "resourcetaker_getinbox";

    public static final String GETTREATMENTSDATA_SERVERTIME= "gettreatmentsdata_servertime";

    public static final String RESOURCETAKER_HOMESUPPLEMENTPLAN="resourcetaker_homesupplementplan";
    public static final String RESOURCETAKER_GETTIPS="resourcetaker_gettips";
    public static final String RESOURCETAKER_GETINDICATORCATLEVEL="resourcetaker_getindicatorcatlevel";
    public static final String RESOURCETAKER_INBODYINDEXES="resourcetaker_inbodyindexes";
    public static final String RESOURCETAKER_GETMEMBERPRIZE="resourcetaker_getmemberprize";
    public static final String RESOURCETAKER_GETSTEPSCHART="resourcetaker_getstepschart";
    public static final String RESOURCETAKER_GETDIETTIPS="resourcetaker_getdiettips";

    /**
     * 獲取ServerTime
     */
    public static String getServerTime(String strKey, Application activity)
    {
        // With no Application the stored value can't be read, so the same placeholder used for a
        // missing key is returned; callers get that timestamp both when nothing was saved and when
        // the context is null.
        if(activity==null)
        {
            return "0001-01-01 00:00:00";
        }
        SharedPreferences sp = activity.getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
        return sp.getString(strKey, "0001-01-01 00:00:00");
    }



    /**
     * 設置ServerTime
     */
    public static void setServerTime(String strKey, String Time, Application activity)
    {
        if(activity!=null)
        {
            SharedPreferences sp = activity.getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(strKey, Time);
            // commit writes synchronously before returning, and its success flag is ignored. A
            // null Application makes the whole call a no-op.
            editor.commit();
        }
    }

    /**
     * 存入緩存
     */
    public static void saveCache(String strKey, JSONObject JosnObject, Application activity)
    {
        LogUtil.w("\u4fdd\u5b58\u7f13\u5b58=="+strKey);
        if(activity!=null)
        {
            // The cache is built lazily once and then kept in the static field, so later calls
            // reuse it.
            if (cache == null)
            {
                cache = ACache.get(activity);
            }
            cache.put(strKey, JosnObject);
        }
    }

    /**
     * 清除緩存
     */
    public static void clearCacheByKey(String strKey,Application activity)
    {
        LogUtil.w("\u6e05\u9664\u7f13\u5b58=="+strKey);
        if(activity!=null)
        {
            if (cache == null)
            {
                cache = ACache.get(activity);
            }
            cache.remove(strKey);
        }
    }


    static public JSONObject getJSONObjectCache(String strKey, Application activity)
    {
        LogUtil.w("\u83b7\u53d6\u7f13\u5b58=="+strKey);
        if (cache == null)
        {
            cache = ACache.get(activity);
        }
        return cache.getAsJSONObject(strKey);
    }

    static public String getStringCache(String strKey, Application activity)
    {
        LogUtil.w("\u83b7\u53d6\u7f13\u5b58=="+strKey);
        // A null Application returns an empty string without creating the cache; otherwise the
        // result is whatever ACache.getAsString gives for the key.
        if(activity==null)
        {
            return "";
        }
        if (cache == null)
        {
            cache = ACache.get(activity);
        }
        return cache.getAsString(strKey);
    }



}
