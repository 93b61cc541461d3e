/*
 * Lazily loads and caches the BenHand.otf typeface from the app's assets; both getters read and
 * fill the same BenHand field, so the first call of either loads the font and later calls on the
 * same FontUtil instance reuse it.
 */
package com.ralvador.hk.Utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtil {
    private Typeface DefaultAPPText;
    private void createDefaultAPPText(Context mContext)
    {
        BenHand = Typeface.createFromAsset(mContext.getAssets(),"font/"+"BenHand.otf");
    }
    public Typeface getDefaultAPPText(Context mContext)
    {
        if(BenHand==null)
        {
            createDefaultAPPText(mContext);
        }
        return BenHand;
    }

    private Typeface BenHand;
    private void createBenHand(Context mContext)
    {
        BenHand = Typeface.createFromAsset(mContext.getAssets(),"font/"+"BenHand.otf");
    }
    public Typeface getBenHand(Context mContext)
    {
        if(BenHand==null)
        {
            createBenHand(mContext);
        }
        return BenHand;
    }
}
