/*
 * Displays the details of a single meal-plan object passed in at creation: its features and
 * functions text, the first media image, and an icon and label chosen by a numeric meal type.
 * newInstance stores the object as a JSON string and the type as an int in the arguments bundle,
 * and initData parses them back once the views are found. Click handling and listener setup are
 * empty.
 */
package com.ralvador.hk.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderChallenge_vpFragment extends AbstractFragment implements View.OnClickListener {

    private FontUtil mFontUtil;
    private int type = 0;
    ImageView iv_type,iv_mediaLib;
    TextView tx_features,tx_functions,tx_type;
    /**
     * JSONObject cannot go into a Bundle, so it is stored as its string form and parsed again in
     * initData; the context argument is not used.
     */
    public static Fragment newInstance(Context context, JSONObject object, int type) {
        OrderChallenge_vpFragment f = new OrderChallenge_vpFragment();
        Bundle b = new Bundle();
        b.putString("object", object.toString());
        b.putInt("type", type);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_order_challenge_adapter, null);
        initView(root);
        setListener();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must run after inflation, since initData writes into the views found here; onCreateView
     * calls it before setListener.
     */
    public void initView(View root){
        tx_features = (TextView) root.findViewById(R.id.tx_features);
        tx_type = (TextView) root.findViewById(R.id.tx_type);
        tx_functions = (TextView) root.findViewById(R.id.tx_functions);
        iv_mediaLib = (ImageView) root.findViewById(R.id.iv_mediaLib);
        iv_type = (ImageView) root.findViewById(R.id.iv_type);
        initData();
    }


    private void initData() {
        try {
            // Relies on arguments set by newInstance; a fragment built another way has no bundle
            // and this line fails before the try can help.
            type = getArguments().getInt("type");
            JSONObject object = new JSONObject(getArguments().getString("object"));
            if(object != null){
                if(object.has("name")){
                    String name = object.getString("name");
                }
                if(object.has("features")){
                    String features = object.getString("features");
                    tx_features.setText(features);
                }
                if(object.has("functions")){
                    String functions = object.getString("functions");
                    tx_functions.setText(functions);
                }
                // Only the first media entry is used, and only when it has a "url"; the image
                // listener sets no placeholder or error image.
                if(object.has("mediaLib")){
                    JSONArray mediaLib = object.getJSONArray("mediaLib");
                    if(mediaLib != null && mediaLib.length() > 0){
                        if(mediaLib.getJSONObject(0).has("url")){
                            String image_url = mediaLib.getJSONObject(0).getString("url");
                            AppController.getInstance().getImageLoader().get(image_url,ImageLoader.getImageListener(iv_mediaLib, 0, 0));
                        }
                    }
                }
            }
            // Types 1 to 5 choose the icon and label, for example 2 gives the noon icon with the
            // Lunch string and 4 reuses the sun icon with the Wake_up string; 0 or any value above
            // 5 leaves the layout's defaults in place.
            if (type != 0)
            {
                if (type == 1)
                {
                    iv_type.setImageResource(R.drawable.solution_icon_sun);
                    tx_type.setText(getString(R.string.Breakfast));
                }
                if (type == 2)
                {
                    iv_type.setImageResource(R.drawable.everyday_icon_noon);
                    tx_type.setText(getString(R.string.Lunch));
                }
                if (type == 3)
                {
                    iv_type.setImageResource(R.drawable.everyday_icon_night);
                    tx_type.setText(getString(R.string.Dinner));
                }
                if (type == 4)
                {
                    iv_type.setImageResource(R.drawable.solution_icon_sun);
                    tx_type.setText(getString(R.string.Wake_up));
                }
                if (type == 5)
                {
                    iv_type.setImageResource(R.drawable.everyday_icon_night);
                    tx_type.setText(getString(R.string.Before_Sleep));
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void initFont() {
        mFontUtil = new FontUtil();
    }

    public void setListener(){

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
}
