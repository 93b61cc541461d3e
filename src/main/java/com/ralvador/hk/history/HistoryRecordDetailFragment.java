/*
 * Shows one purchase record: the order's header fields and a list of its line items, both taken
 * from an OrderHistoryInfo passed in the fragment's arguments. onCreateView reads that object and
 * keeps its detail list. initView then binds the header and attaches an inner adapter that draws
 * each row from that list. The pull-to-refresh list has no source beyond that in-memory list, so
 * its refresh and load-more callbacks only close their indicators. Each time the screen resumes it
 * shows the host activity's bottom tab.
 */
package com.ralvador.hk.history;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.domain.OrderHistoryInfo;
import com.ralvador.hk.domain.OrderHistroyDetailInfo;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.tools.xlistview.XListView;

import java.util.ArrayList;

/**
 * 履歷详情
 */

public class HistoryRecordDetailFragment extends AbstractFragment implements View.OnClickListener {

    /**
     * Saved from onCreateView so the adapter can inflate item rows; it is assigned before initView
     * attaches the adapter, so it is set before any row is built.
     */
    private LayoutInflater inflater;
    private XListView lv_message;
    private OrderChallengeAdapter orderChallengeAdapter;
    private RelativeLayout lvTop;

    private TextView txtTitle, txtInbox,txtStatus;
    private String last_updated_time = "";
    private FontUtil mFontUtil;

    private OrderHistoryInfo orderHistoryInfo;
    /**
     * Line items of the order, taken from orderHistoryInfo once in onCreateView; the adapter reads
     * this list directly for both the row count and each row's content.
     */
    private ArrayList<OrderHistroyDetailInfo> orderHistroyDetailInfoArrayList;
    private RelativeLayout record_details_bg;
    private TextView record_details_name,record_details_order_date;
    private TextView record_details_order_price,record_details_order_shipped;



    /**
     * Sets no arguments: the caller must attach a Bundle holding an OrderHistoryInfo under the key
     * "orderHistoryInfo" before onCreateView runs.
     */
    public  static Fragment newInstance(Context context) {
        Fragment f = new HistoryRecordDetailFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater
                .inflate(R.layout.fragment_record_details, null);

        this.inflater = inflater;
        TraceUtil.sendScreenToAnalytics(mApp, "Badge_Details");
        // Requires the arguments Bundle and its "orderHistoryInfo" entry; both are dereferenced
        // here, and the detail list is taken before initView runs.
        orderHistoryInfo = (OrderHistoryInfo)getArguments().getSerializable( "orderHistoryInfo");
        orderHistroyDetailInfoArrayList = orderHistoryInfo.getDetailList();

        initView(view);
        setListener();
        return view;

    }

    /**
     * Shows the host's bottom tab each time this screen comes to the front, which restores it
     * after HistoryRecordFragment, which hides it in its own onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainFragmentActivity) {
            ((MainFragmentActivity) getActivity())
                    .ShowBottomTab(true);
        }

    }

    @Override
    public void onDestroy() {
        if (getActivity() instanceof MainFragmentActivity) {
            ((MainFragmentActivity) getActivity())
                    .ShowBottomTab(true);
        }
        super.onDestroy();
    }


    /**
     * Must run after orderHistoryInfo and the detail list are set, since the adapter and the
     * header fields read them here.
     */
    private void initView(View view) {

        lvTop = (RelativeLayout) view.findViewById(R.id.lvTop);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtInbox = (TextView) view.findViewById(R.id.txtInbox);
        txtStatus = (TextView) view.findViewById(R.id.txtStatus);

        orderChallengeAdapter = new OrderChallengeAdapter();

        lv_message = (XListView) view.findViewById(R.id.lv_history_records_detail);
        lv_message.setAdapter(orderChallengeAdapter);
        lv_message.setOnItemClickListener(orderChallengeAdapter);
        lv_message.setXListViewListener(ixListViewListener);
        // Enables the load-more footer; its callback, like refresh, only closes the indicator
        // through stopOnLoad.
        lv_message.setPullLoadEnable(true);
        lv_message.setDividerHeight(0);

        record_details_bg = (RelativeLayout) view.findViewById(R.id.record_details_bg);

        record_details_name = (TextView) view.findViewById(R.id.record_details_name);
        record_details_order_date = (TextView) view.findViewById(R.id.record_details_order_date);
        record_details_order_price = (TextView) view.findViewById(R.id.record_details_order_price);
        record_details_order_shipped = (TextView) view.findViewById(R.id.record_details_order_shipped);

        // Status picks the header: 1 and 2 use the green drawable and make txtStatus a visible
        // button that logs a "Click_Repay" analytics event. Statuses 3 to 5 each use their own
        // drawable and clear any click listener. Any other value keeps the layout's defaults.
        if(orderHistoryInfo !=null){
            int status = orderHistoryInfo.getStatus();
            switch (status){
                case  1:
                    record_details_bg.setBackgroundResource(R.drawable.btn_green);
                    txtStatus.setVisibility(View.VISIBLE);
                    txtStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtillity.trackGoogleAnalytics( getActivity(), "Purchase_Record_Details", "Click_Repay", "", 0);
                        }
                    });

                    break;
                case  2:
                    record_details_bg.setBackgroundResource(R.drawable.btn_green);
                    txtStatus.setVisibility(View.VISIBLE);
                    txtStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtillity.trackGoogleAnalytics( getActivity(), "Purchase_Record_Details", "Click_Repay", "", 0);
                        }
                    });

                    break;
                case  3:
                    record_details_bg.setBackgroundResource(R.drawable.history_btn_payment_3);
                    txtStatus.setOnClickListener(null);
                    break;
                case  4:
                    record_details_bg.setBackgroundResource(R.drawable.history_btn_payment_4);
                    txtStatus.setOnClickListener(null);
                    break;
                case  5:
                    record_details_bg.setBackgroundResource(R.drawable.history_btn_payment_5);
                    txtStatus.setOnClickListener(null);
                    break;
            }
            // Concatenating with an empty string turns the invoice number into text whatever its
            // type; the other fields get a leading ": ", e.g. an amount of 120 shows as ":
            // HK$120".
            record_details_name.setText(orderHistoryInfo.getInvoiceNo() +"");
            record_details_order_date.setText(": "+CommonUtillity.dateFormat(orderHistoryInfo.getOrderDate()));
            record_details_order_price.setText(": HK$"+orderHistoryInfo.getAmount());
            record_details_order_shipped.setText(": "+CommonUtillity.dateFormat(orderHistoryInfo.getShippedDate()));
        }


    }



    private void initFont() {
        mFontUtil = new FontUtil();
        txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
        txtInbox.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));

    }

    /**
     * Routes clicks on the top bar to this fragment's onClick.
     */
    private void setListener() {
        lvTop.setOnClickListener(this);

    }

    /**
     * Closes both the refresh header and the load-more footer at once and stamps the header with
     * last_updated_time, which nothing in this class changes.
     */
    private void stopOnLoad() {
        lv_message.stopRefresh();
        lv_message.stopLoadMore();
        lv_message.setRefreshTime(last_updated_time);
    }

    /**
     * All rows are already in memory from the arguments, so neither callback loads anything; each
     * just ends the indicator the user started.
     */
    private XListView.IXListViewListener ixListViewListener = new XListView.IXListViewListener() {

        @Override
        public void onRefresh() {
            stopOnLoad();

        }

        @Override
        public void onLoadMore() {
            stopOnLoad();

        }

    };


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.lvTop:
                break;

        }
    }

    /**
     * Draws one row per line item and is also registered as the list's item-click listener.
     */
    private class OrderChallengeAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {


        @Override
        public int getCount() {
            // Returns the list size, or 0 when the list is null or empty, so a record without
            // details shows no rows.
            return (orderHistroyDetailInfoArrayList!=null && orderHistroyDetailInfoArrayList.size()>0)?
                    orderHistroyDetailInfoArrayList.size():0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder = null;
            // Reads the item before the recycling check; i stays within the list because getCount
            // reports its size.
            OrderHistroyDetailInfo orderHistroyDetailInfo = orderHistroyDetailInfoArrayList.get(i);
            // Inflates and looks up the child views only for a new row and stores them in a Holder
            // as the view's tag; recycled rows read the Holder back and skip the lookups.
            if (view == null) {
                holder = new Holder();

                view = inflater.inflate(
                        R.layout.fragment_record_detail_item, viewGroup, false);

                holder.unitPrice = (TextView)view.findViewById(R.id.unitPrice);
                holder.name = (TextView)view.findViewById(R.id.name);
                holder.imageView150 = (ImageView)view.findViewById(R.id.imageView150);

                view.setTag(holder);
            }
            else {
                holder = (Holder)view.getTag();
            }

            String url = orderHistroyDetailInfo.getThumbnail();
            // Thumbnail must not be null. A non-empty URL is fetched through the app's shared
            // Volley ImageLoader with 0 as the default image, so no placeholder is set while it
            // loads, and history_product_imga is shown on error; an empty URL shows that
            // placeholder directly.
            if(!url.isEmpty()){
                AppController.getInstance().getImageLoader().get(url,ImageLoader.
                        getImageListener(holder.imageView150, 0, R.drawable.history_product_imga));
            }else{
                holder.imageView150.setImageResource(R.drawable.history_product_imga);
            }
            // Shows price and quantity joined by "x", e.g. unit price 25 and quantity 2 give
            // "HK$25x2".
            holder.unitPrice.setText("HK$"+orderHistroyDetailInfo.getUnitPrice()+"x"+orderHistroyDetailInfo.getQuantity());
            holder.name.setText(orderHistroyDetailInfo.getName());

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        }


        class Holder {
            ImageView imageView150;
            TextView unitPrice;
            TextView name;
            TextView thumbnail;
            TextView referenceId;
            TextView mappingProductId;
            TextView mappingPackageId;
        }
    }

}
