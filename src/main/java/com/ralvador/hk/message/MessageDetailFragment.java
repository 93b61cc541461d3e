/*
 * Shows one inbox message. A static factory stores the item as JSON in the fragment arguments;
 * onCreateView inflates the layout, and initView decodes the item and fills in the sender,
 * subject, HTML body and formatted date. initView also parses the mediaLib JSON array into a list
 * of image URLs. onActivityCreated runs after onCreateView and wraps that list in an adapter for
 * the embedded list view. Each row loads its URL through the app's Volley image loader and scales
 * the bitmap to the screen size, keeping its aspect ratio.
 */
package com.ralvador.hk.message;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.ListViewForScrollView;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.dbdata.InboxesItem;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.view.HtmlTagHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageDetailFragment extends AbstractFragment implements
        View.OnClickListener {
    private TextView tx_title;
    private TextView tx_content;
    private ImageView img_url;
    private TextView tx_date;
    private TextView txtTitle;
    private TextView tx_name;
    private TextView tx_toname;
    private ViewPager vpHealthBlind;
    private FontUtil mFontUtil;
    private JSONObject object;
    private LinearLayout layout_FatLastUpdate;
    private InboxesItem inboxesItem;
    private ListViewForScrollView listView;
    private AppAdapter appAdapter;
    /**
     * initView fills this list before onActivityCreated builds the adapter, and the adapter keeps
     * this same reference, so the rows reflect what initView added.
     */
    private List imgList = new ArrayList<String>();

    /**
     * The item is passed as a Gson JSON string under "object" so it fits in the arguments Bundle;
     * initView decodes it. Only that key is written here, while initView also looks for an
     * optional "name" key.
     */
    public static Fragment newInstance(Context appContext, InboxesItem object) {
        Fragment f = new MessageDetailFragment();
        Bundle b = new Bundle();
        b.putString("object", new Gson().toJson(object));
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listView was assigned in initView during onCreateView, which the fragment lifecycle runs
        // before this callback, so it is set and imgList is already filled.
        appAdapter = new AppAdapter(getActivity(), imgList);
        listView.setAdapter(appAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_message_item_details, null);
        TraceUtil.sendScreenToAnalytics(mApp, "Inbox_Details");
        initView(root);
        setListener();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bottom tab is hidden only when the host is a MainFragmentActivity; any other host is
        // left unchanged.
        if (getActivity() instanceof MainFragmentActivity){
            ((MainFragmentActivity) getActivity()).ShowBottomTab(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() instanceof MainFragmentActivity){
            ((MainFragmentActivity) getActivity()).ShowBottomTab(false);
        }
    }
    private void initView(View root) {
        tx_title = (TextView) root.findViewById(R.id.tx_title);
        tx_toname = (TextView) root.findViewById(R.id.tx_toname);
        tx_content = (TextView) root.findViewById(R.id.tx_content);
        tx_name = (TextView) root.findViewById(R.id.tx_name);
        tx_date = (TextView) root.findViewById(R.id.tx_date);
        listView = (ListViewForScrollView)root.findViewById(R.id.img_listview);

        // A missing "name" key gives null, and tx_toname then keeps whatever text the layout gives
        // it.
        Object nameArg = getArguments().get("name");
        String name = nameArg != null ? nameArg.toString() : null;
        if (name != null) {
            tx_toname.setText(name);
        }

        // Gson returns null for a null JSON string, so a missing "object" key skips every field
        // below.
        inboxesItem = new Gson().fromJson(getArguments().getString("object"), InboxesItem.class);
        if (inboxesItem != null) {
            if (inboxesItem.senderName != null) {
                tx_name.setText(inboxesItem.senderName);
            }
            if (inboxesItem.subject != null) {
                tx_title.setText(inboxesItem.subject);
            }
            if (inboxesItem.message != null) {
                // With a null image getter, img tags in the body are not fetched; the custom tag
                // handler receives the tags that Html does not handle itself.
                tx_content.setText(Html.fromHtml(inboxesItem.message, null, new HtmlTagHandler()));
            }
            if (inboxesItem.date != null) {
                // LinkMovementMethod lets links in the parsed HTML body respond to taps; here it
                // is applied inside the date check.
                tx_content.setMovementMethod(LinkMovementMethod
                        .getInstance());
                tx_date.setText(CommonUtillity
                        .dateFormat(inboxesItem.date));
            }
            if (inboxesItem.mediaLib != null) {
                Log.e("medialiddd", inboxesItem.mediaLib);
                try {
                    JSONArray mediaLib = new JSONArray(inboxesItem.mediaLib);
                    Log.e("mediaLibmediaLib", mediaLib.toString());
                    // Each entry must be an object with a "url" string. The first entry that is
                    // not throws and ends the loop, keeping the URLs added before it, so
                    // [{"url":"a"},{}] leaves imgList as ["a"].
                    for (int i = 0; i < mediaLib.length(); i++) {
                        JSONObject jsonObject = mediaLib.getJSONObject(i);
                        imgList.add(jsonObject.getString("url"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void initFont() {
        mFontUtil = new FontUtil();
        txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
    }

    private void setListener() {

    }


    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Returns the default display's width in pixels; the image listener uses it as the target box
     * when scaling.
     */
    public static int getDeviceWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getDeviceHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * Each row is one image from the shared URL list, so getCount is the number of URLs parsed
     * from mediaLib.
     */
    class AppAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List list = new ArrayList<String>();
        private Context context;

        public AppAdapter(Context context, List list) {
            this.context = context;
            this.list = list;
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ApplicationInfo getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A recycled row reuses the ViewHolder stored in its tag, which avoids repeating
            // findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_detail_img, null);
                holder = new ViewHolder();
                holder.img_url = (ImageView) convertView.findViewById(R.id.img_url);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The URL in the image view's tag marks which request the row currently wants, so a
            // late response for a recycled row can be told apart.
            holder.img_url.setTag(list.get(position).toString());
            // Volley's ImageLoader may call onResponse at once with a null bitmap when the image
            // is not cached, and again once the download completes.
            AppController.getInstance().getImageLoader()
                    .get(list.get(position).toString(), new ImpImageListener(holder.img_url));

            return convertView;
        }

        class ViewHolder {
            ImageView img_url;

        }

        /**
         * A failed load leaves the view's current image unchanged, because onErrorResponse does
         * nothing.
         */
        public class ImpImageListener implements ImageLoader.ImageListener {
            private ImageView mImageView;

            public ImpImageListener(ImageView mImageView) {
                this.mImageView = mImageView;
            }

            @Override
            public void onErrorResponse(VolleyError arg0) {
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Skip responses for views that have been recycled to another url
                String url = (String) mImageView.getTag();
                // The first immediate callback can carry a null bitmap, which the check below
                // skips until the real image arrives.
                if (url.equals(response.getRequestUrl())) {
                    Bitmap mBitmap = response.getBitmap();
                    if (mBitmap != null) {
                        int bw = mBitmap.getWidth();
                        int bh = mBitmap.getHeight();
                        // Example: a 2000x1000 bitmap on a 1080x1920 screen gives a ratio of 2.0,
                        // which exceeds 0.5625, so size is 2000/1080 ≈ 1.852 and the image is
                        // scaled to 1080x540.
                        float size = calculateSampleSize(bw, bh, getDeviceWidth(context), getDeviceHeight(context));
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mBitmap, (int) (bw / size), (int) (bh / size), true);

                        mImageView.setImageBitmap(scaledBitmap);
                    }
                }
            }

        }

        /**
         * Divides by the side that overflows more relative to the target ratio, so both scaled
         * sides fit inside the request box. Results below 1 enlarge small images: 540x960 on
         * 1080x1920 has equal ratios, so size is 960/1920 = 0.5 and the image grows to 1080x1920.
         * Heights must be nonzero.
         */
        public float calculateSampleSize(int width, int height, int requestWidth, int requestHeight) {
            float ratio = (float) width / height;
            float requestRatio = (float) requestWidth / requestHeight;
            return ratio > requestRatio ? width * 1.0F / requestWidth : height * 1.0F / requestHeight;
        }
    }
}
