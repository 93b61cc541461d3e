/*
 * Lists the products of one category from a list passed in the fragment arguments. Items whose
 * isHeroProduct is "true" become swipeable pages in a ViewPager with dot indicators, and the rest
 * fill a grid. A search box runs a name query against the local ProductItem table for the current
 * member and shows matches in a list overlay. Add-to-cart buttons write CartItem rows to the local
 * database and refresh the activity's cart badge. The order is newInstance storing the list, then
 * onCreateView inflating root and splitting and binding the data, then onActivityCreated handing
 * root to ProgressFragment.
 */
package com.ralvador.hk.product;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.tools.xlistview.MyGridView;
import com.ralvador.hk.tools.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ProgressFragment, so the view built here is not returned directly. It is kept in root
 * and installed later through setContentView.
 */
public class ProductBodyFatFragment3 extends ProgressFragment {
    private String TAG = "ProductBodyFatFragment";
    private TextView txtTitle, txtInbox;
    private EditText edit_search;
    private MyGridView gv_product_body_fat;
    private AppAdapter mAdapter;
    private FontUtil mFontUtil;
    private String last_updated_time = "";
    /**
     * Three fixed indicator images from the layout. The per-page dots that track the pager are
     * created at runtime in layout_points instead.
     */
    private ImageView product_body_viewpager_point1, product_body_viewpager_point2, product_body_viewpager_point3;
    private LinearLayout layout_product_search, layout_points;
    private ViewPager product_body_viewPager;
    private View root;
    private ProductBodyFatFragmentAdapter productBodyFatFragmentAdapter;
    private LayoutInflater inflater;
    /**
     * Holds the full list read back from the arguments. It is split into the two lists below and
     * not read again after that.
     */
    public List<ProductItem> dataList = new ArrayList<ProductItem>();
    private TextView tx_leadIn;
    private TextView tx_benefits;
    private TextView tx_directions;
    private RelativeLayout layout_addCart2;
    private ProductItem productionItem;
    private RelativeLayout layout_search;
    private XListView lv_message;
    private OrderChallengeAdapter orderChallengeAdapter;
    /**
     * Hero products, shown one per ViewPager page. The raw List is handed to the pager adapter by
     * reference.
     */
    private List kingProudctList = new ArrayList();
    /**
     * Non-hero products that back the grid. AppAdapter receives this same list object through
     * setData.
     */
    private List notKingProudctList = new ArrayList();

    /**
     * Stores the list only when it is non-null and has at least one item. An empty list leaves no
     * "dataList" key, so initView skips the split and putData never runs. The Bundle itself is
     * always set, so getArguments() is non-null for fragments built here.
     */
    public static Fragment newInstance(Context context, ArrayList<ProductItem> alist) {
        ProductBodyFatFragment3 f = new ProductBodyFatFragment3();
        Bundle b = new Bundle();
        if (alist != null && alist.size() > 0)
            b.putSerializable("dataList", alist);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and held in a field. ProgressFragment attaches it later, in
        // onActivityCreated.
        root = inflater.inflate(R.layout.fragment_product_body_fat3, null);
        // Google analytics
        CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Click_Product_Cat", "", 0);
        this.inflater = inflater;
        initView(root);
        setListener();
        // Returns the superclass's progress/content container, not root. root is placed inside
        // that container once the activity exists.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must follow super.onActivityCreated, which needs the container created in onCreateView.
        // The data is already bound from the arguments, so the content is shown right away with no
        // loading phase.
        setContentView(root);
        setEmptyText(R.string.empty);
        setContentShown(true);
    }

    @Override
    public void onDestroy() {
        // Restores the host activity's bottom tab bar when this screen goes away. This only
        // happens when the host is a MainFragmentActivity.
        if (getActivity() instanceof MainFragmentActivity)
            ((MainFragmentActivity) getActivity()).ShowBottomTab(true);
        super.onDestroy();
    }

    private void initView(View root) {
        txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        txtInbox = (TextView) root.findViewById(R.id.txtInbox);
        edit_search = (EditText) root.findViewById(R.id.edit_search);
        tx_leadIn = (TextView) root.findViewById(R.id.tx_leadIn);
        tx_benefits = (TextView) root.findViewById(R.id.tx_benefits);
        tx_directions = (TextView) root.findViewById(R.id.tx_directions);
        layout_addCart2 = (RelativeLayout) root.findViewById(R.id.layout_addCart2);
        layout_points = (LinearLayout) root.findViewById(R.id.layout_points);

        product_body_viewPager = (ViewPager) root.findViewById(R.id.product_body_viewPager3);

        mAdapter = new AppAdapter(getActivity());
        gv_product_body_fat = (MyGridView) root.findViewById(R.id.gv_product_body_fat);
        gv_product_body_fat.setAdapter(mAdapter);
        gv_product_body_fat.setOnItemClickListener(mAdapter);

        product_body_viewpager_point1 = (ImageView) root.findViewById(R.id.product_body_viewpager_point1);
        product_body_viewpager_point2 = (ImageView) root.findViewById(R.id.product_body_viewpager_point2);
        product_body_viewpager_point3 = (ImageView) root.findViewById(R.id.product_body_viewpager_point3);
        // Marks the first fixed indicator as the active one.
        product_body_viewpager_point1.setImageResource(R.drawable.nutrition_products_point_1);

        layout_search = (RelativeLayout) root.findViewById(R.id.layout_search);

        // 搜索内容显示
        orderChallengeAdapter = new OrderChallengeAdapter(getActivity());
        layout_product_search = (LinearLayout) root.findViewById(R.id.layout_product_search);
        lv_message = (XListView) root.findViewById(R.id.lv_search);
        // Turns off pull-to-load and pull-to-refresh, so the XListView acts as a plain list of
        // search hits.
        lv_message.setPullLoadEnable(false);
        lv_message.setPullRefreshEnable(false);
        lv_message.setDividerHeight(0);
        lv_message.setOnItemClickListener(orderChallengeAdapter);
        lv_message.setAdapter(orderChallengeAdapter);


        if (getArguments().getSerializable("dataList") != null) {
            dataList = (ArrayList<ProductItem>) getArguments().getSerializable("dataList");
            if (dataList.size() > 0 && dataList != null) {
                // Clears both lists first, because onCreateView can run again on the same fragment
                // instance when its view is rebuilt. Without this the products would be appended
                // twice.
                kingProudctList.clear();
                notKingProudctList.clear();
                for (int i = 0; i < dataList.size(); i++) {
                    ProductItem productItem = dataList.get(i);
                    // The comparison is case-sensitive, so only the exact string "true" makes a
                    // hero. For example, five items with two marked "true" give two pager pages
                    // and two dots, and three grid cells.
                    if (productItem.isHeroProduct.equals("true")) {
                        kingProudctList.add(productItem);
                    } else {
                        notKingProudctList.add(productItem);
                    }
                }

                putData();
            }
        }
    }


    /**
     * Reads the current cart row count into the shared CommonUtillity.CartBadges, then shows or
     * hides the cart button and badge. Both views are looked up in the host activity, not in root,
     * so the activity layout must contain them.
     */
    public void setCartView(boolean isShow) {
        // 获取本地Cart数量
        getCartBadgesCount();
        if (isShow) {
            getActivity().findViewById(R.id.btnMenu_cart).setVisibility(View.VISIBLE);
            // The badge shows only for a positive count; for example, 3 rows shows "3". A count of
            // 0 hides the badge while still showing the cart button.
            if (CommonUtillity.CartBadges > 0) {
                getActivity().findViewById(R.id.cart_count).setVisibility(View.VISIBLE);
                TextView counts = ((TextView) getActivity().findViewById(R.id.cart_count));
                counts.setText("" + CommonUtillity.CartBadges);
            } else {
                getActivity().findViewById(R.id.cart_count).setVisibility(View.GONE);
            }
        } else {
            getActivity().findViewById(R.id.btnMenu_cart).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cart_count).setVisibility(View.GONE);
        }
    }

    /**
     * Counts CartItem rows whose member_id equals LoginFragment.member_id. It counts rows, not
     * quantities, so raising supplementAddCount on an existing row leaves the badge unchanged. On
     * SQLException, CartBadges keeps its previous value.
     */
    private void getCartBadgesCount() {
        try {
            List<Database> list = Database.getDatas(getActivity(), CartItem.class, "member_id", LoginFragment.member_id);
            CommonUtillity.CartBadges = list.size();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a JSON body {"request":{"apikey":…,"lastModifiedAt":…}} to the Get/Supplements
     * endpoint through the app-wide Volley queue. On success it looks up response.data. On
     * success, failure or error it ends by calling setContentShown(true).
     */
    private void initData() {
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("apikey", 123);

            // The fixed minimum timestamp asks for every record rather than only those changed
            // since a given time.
            request.put("lastModifiedAt", "0001-01-01 00:00:00");

            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.example/ShopWS/WCFService.svc/Get/Supplements", total,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        Log.e(TAG, "-------" + response.toString());
                        // The success check is delegated to CommonUtillity.requestSuccess. Only a
                        // passing response is parsed; otherwise it falls straight through to
                        // showing the content.
                        if (CommonUtillity.requestSuccess(response)) {
                            try {
                                if (response.has("response")) {
                                    JSONObject responseJSONObject = response.getJSONObject("response");
                                    if (responseJSONObject.has("data")) {
                                        responseJSONObject.getJSONArray("data");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        setContentShown(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error", error);
                setContentShown(true);
            }
        });


        // Sets a 20-second timeout with zero retries, so a timed-out request fails once and goes
        // straight to onErrorResponse.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag "/Get/Supplements" lets the queue identify or cancel this request by name.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Supplements");
    }

    private void putData() {
        if (kingProudctList != null && kingProudctList.size() > 0) {
            product_body_viewPager.setVisibility(View.VISIBLE);
            // Uses the child fragment manager because each page is a fragment nested inside this
            // one.
            productBodyFatFragmentAdapter = new ProductBodyFatFragmentAdapter(
                    getChildFragmentManager(), kingProudctList);
            // Set the Adapter to ViewPager
            product_body_viewPager.setAdapter(productBodyFatFragmentAdapter);

            for (int i = 0; i < kingProudctList.size(); i++) {
                // Creates one dot per hero page, with dot 0 drawn as active. layout_points comes
                // from a freshly inflated root on each onCreateView, so dots do not pile up across
                // rebuilds.
                ImageView oneImage = new ImageView(getActivity());
                oneImage.setPadding(5, 0, 5, 0);
                if (i == 0) {
                    oneImage.setImageResource(R.drawable.nutrition_products_point_1);
                } else {
                    oneImage.setImageResource(R.drawable.nutrition_products_point_2);
                }
                // Each dot gets its page index as its view id. onPageSelected finds it again with
                // layout_points.findViewById(i), a lookup scoped to this layout.
                oneImage.setId(i);
                layout_points.addView(oneImage);
            }
            product_body_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int state) {
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Repaints every dot on each page change, with only the selected one active. For
                // example, with 3 heroes, moving to page 1 makes dot 1 point_1 and dots 0 and 2
                // point_2.
                public void onPageSelected(int position) {
                    for (int i = 0; i < kingProudctList.size(); i++) {
                        ImageView iv = (ImageView) layout_points.findViewById(i);
                        if (i == position)
                            iv.setImageResource(R.drawable.nutrition_products_point_1);
                        else
                            iv.setImageResource(R.drawable.nutrition_products_point_2);
                    }
                }
            });
            // Starts on the first page, which matches dot 0 being drawn active above.
            product_body_viewPager.setCurrentItem(0);
        } else {
            product_body_viewPager.setVisibility(View.GONE);
        }
        if (notKingProudctList != null && notKingProudctList.size() > 0) {
            gv_product_body_fat.setVisibility(View.VISIBLE);
            // The adapter keeps a reference to notKingProudctList, so notifyDataSetChanged redraws
            // the grid from it.
            mAdapter.setData(notKingProudctList);
            mAdapter.notifyDataSetChanged();
        } else {
            gv_product_body_fat.setVisibility(View.GONE);
        }
    }

    private void initFont() {
        mFontUtil = new FontUtil();
        txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
        txtInbox.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
    }

    private void setListener() {
        // Every edit in the search box runs a fresh database query through SearchWather. Focus
        // changes decide whether the result overlay is visible.
        edit_search.addTextChangedListener(new SearchWather());
        edit_search.setOnFocusChangeListener(onFocusChangeListener);

        layout_product_search.setOnClickListener(onClickListener);
        layout_addCart2.setOnClickListener(onClickListener);
        // The pager's click listener matches no case in the switch, so a click there only writes
        // the log line.
        product_body_viewPager.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e(TAG, "-------onClick");
            switch (v.getId()) {
                case R.id.layout_addCart2:
                    Log.e(TAG, "--------layout_addCart2");
                    // Opens the cart screen as a child fragment of the host activity.
                    FragmentHelper.startChildFragment(getActivity(), CartMainFragment.newInstance(getActivity()));
                    break;
                case R.id.layout_product_search:
                    Log.e(TAG, "--------layout_product_search");
                    // Clearing focus fires onFocusChange with false, which hides the result
                    // overlay and toggles the keyboard. Tapping the overlay background therefore
                    // closes the search.
                    edit_search.clearFocus();
                    break;
            }
        }
    };

    // 搜索框焦点切换
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFoucs) {
            Log.e(TAG, "------onFocusChange");
            switch (view.getId()) {
                case R.id.edit_search:
                    Log.e(TAG, "------onFocusChange = " + hasFoucs);
                    // Losing focus hides the result overlay. The call is a toggle rather than a
                    // plain hide, so its effect depends on whether the keyboard is up at that
                    // moment.
                    if (!hasFoucs) {
                        layout_product_search.setVisibility(View.GONE);
                        InputMethodManager imm =   (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    } else {
                        // Gaining focus shows the overlay, which starts empty until text is typed.
                        layout_product_search.setVisibility(View.VISIBLE);
                    }
                    break;

            }
        }
    };

    /**
     * The state pager destroys off-screen page fragments and saves their state. getItem builds a
     * new ProductBodyFatChildFragment for a position whenever that page is needed.
     */
    private class ProductBodyFatFragmentAdapter extends FragmentStatePagerAdapter {

        List<ProductItem> products;

        public ProductBodyFatFragmentAdapter(FragmentManager fm, List<ProductItem> products) {
            super(fm);
            this.products = products;
        }

        @Override
        public Fragment getItem(int position) {
            return ProductBodyFatChildFragment.newInstance(getActivity(), products.get(position));
        }

        @Override
        public int getCount() {
            return products.size();
        }
    }

    /**
     * Backs the grid and also handles its item clicks. products stays null until setData, and
     * getCount returns 0 in that case.
     */
    private class AppAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private List<ProductItem> products;
        private Context context;
        private LayoutInflater mInflater;

        public AppAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public AppAdapter(Context context, List<ProductItem> products) {
            this.products = products;
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public void setData(List<ProductItem> products) {
            this.products = products;
        }

        @Override
        public int getCount() {
            return products != null ? products.size() : 0;
        }

        @Override
        public ApplicationInfo getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class ViewHolder {
            private LinearLayout layout_stars;
            private ImageView iv_MediaLib;
            private TextView tx_price;
            private TextView tx_name;
            private ImageView iv_addtocart;
            private ImageView iv_gotopay;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;

            // Standard view recycling: a new row is inflated only when none is offered. Its child
            // views are cached in a ViewHolder stored as the row's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.product_body_fat_item, null);
                holder = new ViewHolder();
                holder.layout_stars = (LinearLayout) convertView.findViewById(R.id.layout_stars);
                holder.iv_MediaLib = (ImageView) convertView.findViewById(R.id.iv_MediaLib);
                holder.tx_name = (TextView) convertView.findViewById(R.id.tx_name);
                holder.tx_price = (TextView) convertView.findViewById(R.id.tx_price);
                holder.iv_addtocart = (ImageView) convertView.findViewById(R.id.iv_addtocart);
                holder.iv_gotopay = (ImageView) convertView.findViewById(R.id.iv_gotopay);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ProductItem item = products.get(i);
            holder.tx_name.setText(item.name);
            holder.tx_price.setText("HK$" + item.price);
            // noOfStar must be a decimal integer string, or Integer.parseInt throws. Values 0 to 4
            // paint that many star children green, for example "3" colours children 0, 1 and 2.
            // Larger values change no stars, and layout_stars must hold at least as many children
            // as the value.
            int noOfStar = Integer.parseInt(item.noOfStar);
            if (noOfStar <= 4) {
                for (int j = 0; j < noOfStar; j++) {
                    ImageView iv = (ImageView) holder.layout_stars.getChildAt(j);
                    iv.setImageResource(R.drawable.nutrition_products_start_green);
                }
            }
            // Loads the image through the shared Volley ImageLoader. The two zero arguments mean
            // no placeholder or error drawable.
            if (products.get(i).mediaLib != null) {
                AppController
                        .getInstance()
                        .getImageLoader()
                        .get(item.mediaLib,
                                ImageLoader.getImageListener(holder.iv_MediaLib, 0, 0));
            }
            // Listeners are attached on every bind so a recycled row acts on its current item,
            // which is captured as the final local item.
            holder.iv_addtocart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCart(item);
                }
            });
            // Adds the item to the cart and then opens the cart screen with a slide transition.
            // Together this acts as a buy-now shortcut.
            holder.iv_gotopay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCart(item);
                    // Google analytics
                    CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Check_Out", "" + item.id2, 0);
                    FragmentHelper.startSlideFragment(getActivity(), CartMainFragment.newInstance(getActivity()));
                }
            });

            return convertView;
        }

        /**
         * Builds a CartItem of type 0 from the product, then looks up rows with the same id2 for
         * the current member. If one of them has type 0, the last such row found gets
         * supplementAddCount incremented and is saved again. Otherwise a new row is stored. For
         * example, an existing type-0 row with count 1 becomes 2 and the badge stays the same.
         */
        private void addCart(ProductItem productItem) {
            if (productItem != null) {
                CartItem cartItem = CommonUtillity.setCartItemData(productItem, 0);
                // Google analytics
                CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Add_cart", "" + cartItem.id2, 0);

                try {
                    List<Database> list = Database.getDatass(getActivity(), CartItem.class, "id2", cartItem.id2, "member_id", LoginFragment.member_id);
                    if (list != null && list.size() > 0) {
                        CartItem oldCartItem = null;
                        for (int i = 0; i < list.size(); i++) {
                            CartItem cart = (CartItem) list.get(i);
                            if (cart.type == 0) {
                                oldCartItem = cart;
                            }
                        }
                        if (oldCartItem != null) {
                            oldCartItem.supplementAddCount++;
                            Log.e(TAG, "------supplementAddCount" + oldCartItem.supplementAddCount);
                            Database.saveData(getActivity(), CartItem.class, oldCartItem);
                        } else {
                            // A matching id2 with no type-0 row, for example only type-1 rows,
                            // still adds a separate row for this purchase.
                            cartItem.member_id = LoginFragment.member_id;
                            Database.saveData(getActivity(), CartItem.class, cartItem);
                        }
                    } else {
                        cartItem.member_id = LoginFragment.member_id;
                        Database.saveData(getActivity(), CartItem.class, cartItem);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The badge refresh and the success toast run after the try block, whatever the
                // database outcome was.
                setCartView(true);
                Toast.makeText(getActivity(), getString(R.string.add_cart_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.add_cart_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Google analytics
            CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Swipe_Skin_Highlight_Product", "" + products.get(i).id2, 0);
            // The grid position indexes products directly. The details screen goes into the
            // R.id.product_main container with the value 3 passed through to
            // ProductDetailsFragment.
            FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), ProductDetailsFragment.newInstance(getActivity(), products.get(i), 3), R.id.product_main);
        }
    }

    private class SearchWather implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // Queries on each completed edit, so typing "vit" runs three queries, for "v", "vi"
            // and "vit".
            showSearchData(arg0.toString());

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        private void showSearchData(String SearchString) {

            try {

                List list = new ArrayList();
                // An empty box skips the query and passes an empty list, which clears the results.
                // Text is wrapped in % for a contains match, so "vit" becomes "%vit%", limited to
                // the current member's rows.
                if (SearchString.length() > 0) {
                    list = Database.getDatasbyfuzzy(getActivity(), ProductItem.class,
                            "name", "%" + SearchString + "%", "member_id", LoginFragment.member_id);
                }
                // Replaces the adapter's list reference and redraws. On SQLException the previous
                // results stay on screen.
                orderChallengeAdapter.setData(list);
                orderChallengeAdapter.notifyDataSetChanged();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Backs the search result list and opens product details on tap. Its list holds the raw
     * ProductItem objects returned by the fuzzy query.
     */
    private class OrderChallengeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;
        private LayoutInflater mInflater;
        private List list;

        public OrderChallengeAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public void setData(List list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list, before the first search, counts as zero rows.
            return list != null ? list.size() : 0;
        }

        @Override
        public ApplicationInfo getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class ViewHolder {
            private ImageView iv_product;
            private TextView tx_name;
            private TextView tx_price;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.product_search_item, null);
                holder = new ViewHolder();
                holder.iv_product = (ImageView) convertView.findViewById(R.id.iv_product);
                holder.tx_name = (TextView) convertView.findViewById(R.id.tx_name);
                holder.tx_price = (TextView) convertView.findViewById(R.id.tx_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ProductItem object = (ProductItem) list.get(i);
            // Only non-empty fields are written, so empty name, price or image values leave those
            // views as they were.
            if (object.name != null && !object.name.equals("")) {
                holder.tx_name.setText(object.name);
            }
            if (object.price != null && !object.price.equals("")) {
                holder.tx_price.setText("HK$" + object.price);
            }
            if (object.mediaLib != null && !object.mediaLib.equals("")) {
                AppController
                        .getInstance()
                        .getImageLoader()
                        .get(object.mediaLib,
                                ImageLoader.getImageListener(holder.iv_product, 0, 0));
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The list view has a header row, so positions are shifted by one
            ProductItem productItem = (ProductItem) list.get(i - 1);
            // Google analytics
            CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Search_Product", "" + productItem.id2, 0);

            // Opens the same details screen as a grid tap, with the value 3, in the
            // R.id.product_main container.
            FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), ProductDetailsFragment.newInstance(getActivity(), (ProductItem) list.get(i - 1), 3), R.id.product_main);
        }
    }
}
