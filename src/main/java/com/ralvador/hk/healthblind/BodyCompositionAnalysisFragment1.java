/*
 * Builds a detail screen for one body-composition index. It fills the name, value, descriptions
 * and a level-coloured background from its fragment arguments, and loads a recent-points chart
 * image into iv_chart_one. It also offers a three-page ViewPager of BodyFatChartFragment charts
 * covering half, one and three years. The header percent and its colour come from the first entry
 * of the shared static MainFragment.showList. Three tab layouts and the pager stay in step:
 * tapping a tab moves the pager, swiping calls setBtn, and setBtn highlights one tab for indexes 0
 * to 2.
 */
package com.ralvador.hk.healthblind;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.taker.CommonUtillity;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyCompositionAnalysisFragment1 extends AbstractFragment implements View.OnClickListener{
    private TextView txtTitle;
    private FontUtil mFontUtil;
    private ViewPager vp_chart;
    private RelativeLayout layout_1, layout_2, layout_3,layout_bg;
    private ImageView iv_chart_one,iv_body_fat;
    private TextView tx_name,tx_name_en,tx_value,tx_description,tx_percent,tx_content,tx_body,tx_nodata;
    /**
     * Created in initView for every view, but attached to vp_chart only when isNull is false and
     * data_2 and rangeset are non-empty.
     */
    private MyPagerAdapter myPagerAdapter;
    /**
     * Filled from the arguments in initView and read again later by MyPagerAdapter.getItem
     * whenever a chart page is built.
     */
    public String data_2,rangeset;

    private int titletype=0;

    /**
     * The bundle built here holds only titletype. initView reads name, isNull, data, data_2,
     * rangeset and the other keys from the same arguments, so a caller must add them before the
     * view is created. Otherwise Bundle returns null for each string and false for isNull.
     */
    public static Fragment newInstance(Context context, int titletype) {
        BodyCompositionAnalysisFragment1 f = new BodyCompositionAnalysisFragment1();
        Bundle b = new Bundle();
        b.putInt("titletype",titletype);
        f.setArguments(b);

        return f;
    }
    //无数据显示
    private boolean isNull=false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent leaves the XML root's layout params unbound to container;
        // the fragment manager attaches the returned view itself.
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_body_composition_analysis_item1, null);
        // initView must run before setListener, which uses the layout_1 to layout_3 views found
        // there.
        initView(root);
        setListener();
        // Reports this screen's name to analytics each time the view is created, including
        // recreations.
        TraceUtil.sendScreenToAnalytics(mApp, "Visualize Weight Details");
        return root;
    }
    private void initView(View root){
        vp_chart=(ViewPager)root.findViewById(R.id.vp_chart);
        // With exactly three pages, a limit of 3 keeps every chart page alive once built, so
        // switching tabs does not recreate BodyFatChartFragment instances.
        vp_chart.setOffscreenPageLimit(3);

        layout_1=(RelativeLayout)root.findViewById(R.id.layout_1);
        layout_2=(RelativeLayout)root.findViewById(R.id.layout_2);
        layout_3=(RelativeLayout)root.findViewById(R.id.layout_3);
        tx_name=(TextView)root.findViewById(R.id.tx_name);
        tx_name_en=(TextView)root.findViewById(R.id.tx_name_en);
        tx_value=(TextView)root.findViewById(R.id.tx_value);
        tx_description=(TextView)root.findViewById(R.id.tx_description);

        iv_chart_one=(ImageView)root.findViewById(R.id.iv_chart_one);

        tx_percent = (TextView)root.findViewById(R.id.tx_percent);
        tx_content = (TextView)root.findViewById(R.id.tx_content);
        tx_body = (TextView)root.findViewById(R.id.tx_body);
        iv_body_fat = (ImageView)root.findViewById(R.id.iv_body_fat);

        layout_bg = (RelativeLayout)root.findViewById(R.id.layout_bg);

        tx_nodata=(TextView)root.findViewById(R.id.tx_nodata);

        // Runs right after the header views are found; it depends only on MainFragment.showList,
        // not on the arguments read below.
        setTop();

        // The child fragment manager makes the chart pages nested fragments owned by this
        // fragment.
        myPagerAdapter=new MyPagerAdapter(getChildFragmentManager());
        // Highlights the first tab up front, matching the pager's initial page 0 even when no
        // adapter is attached later.
        setBtn(0);

        final String name = getArguments().getString("name");
        isNull = getArguments().getBoolean("isNull");
        String name_en = getArguments().getString("name_en");
        String description = getArguments().getString("description");
        String top_description = getArguments().getString("top_description");
        String value = getArguments().getString("value");
        String data = getArguments().getString("data");
        rangeset = getArguments().getString("rangeset");
        String last4PointChartUrl = getArguments().getString("last4PointChartUrl");
        String level=getArguments().getString("level");
        data_2 = getArguments().getString("data_2");

        // Logs every argument in one line; missing values print as "null".
        LogUtil.w("进来的数据————","" +
                " name=="+name+
                " name_en=="+name_en+
                " description=="+description+
                " top_description=="+top_description+
                " value=="+value+
                " data=="+data+
                " rangeset=="+rangeset+
                " last4PointChartUrl=="+last4PointChartUrl+
                " level=="+level+
                " data_2=="+data_2);

        //有数据才显示，无数据为空白
        if (name!=null && !name.equals("")){
            tx_name.setText(name);
        }
        if (name_en!=null && !name_en.equals("")){
            tx_name_en.setText(name_en);
        }
        if (description!=null && !description.equals("")){
            tx_description.setText(description);
        }
        if (top_description!=null && !top_description.equals("")){
            tx_content.setText(top_description);
        }
        if (value!=null && !value.equals("")){
            tx_value.setText(value);
        }
        if (level!=null && !level.equals("")){
            // The level string picks the background: "1" is green, "2" is yellow, "3" is red. Any
            // other value, including "0", keeps the layout's own background.
            if (level.equals("1")){
                layout_bg.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.health_blind_spots_btn_index_green));
            }else if (level.equals("2")){
                layout_bg.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.health_blind_spots_btn_index_yellow));
            }else if (level.equals("3")){
                layout_bg.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.health_blind_spots_btn_index_red));
            }
        }

        // The recent-points chart is requested only when data, rangeset and last4PointChartUrl are
        // all non-empty; otherwise iv_chart_one keeps whatever the layout gives it.
        if (data!=null && !data.equals("") && rangeset!=null && !rangeset.equals("") && last4PointChartUrl!=null && !last4PointChartUrl.equals("")){
            CommonUtillity.requestChart(last4PointChartUrl, data, rangeset, iv_chart_one);
        }

        // isNull takes priority: when it is true the pager is hidden even if data_2 and rangeset
        // are present.
        if (isNull){
            tx_nodata.setVisibility(View.VISIBLE);
            vp_chart.setVisibility(View.GONE);
        }else if (data_2!=null && !data_2.equals("") && rangeset!=null && !rangeset.equals("")){
            // This is the only place the adapter and swipe listener are set, so chart pages exist
            // only when data_2 and rangeset are both non-empty.
            tx_nodata.setVisibility(View.GONE);
            vp_chart.setAdapter(myPagerAdapter);
            vp_chart.setOffscreenPageLimit(3);
            vp_chart.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                @Override
                public void onPageSelected(int position) {
                    // Keeps the tab highlight in step with swiping.
                    setBtn(position);
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }else {
            // The no-data text shows, but vp_chart stays visible with no adapter, so it displays
            // no pages.
            tx_nodata.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reads the first entry of MainFragment.showList. Only when that entry's id is 1 does it write
     * the value as a whole percent and colour tx_body, tx_percent and iv_body_fat by level. A
     * missing id, value or level key throws JSONException, which is printed and leaves the header
     * as laid out. Non-numeric text throws NumberFormatException, which this catch does not cover.
     */
    private void setTop(){
        try {
            if (MainFragment.showList != null &&
                    MainFragment.showList.size() > 0) {
                JSONObject mJsonObject = MainFragment.showList.get(0);
                if (mJsonObject != null) {
                    int id = Integer.parseInt(mJsonObject.getString("id"));
                    double value = Double.parseDouble(mJsonObject.getString("value"));
                    int level = Integer.parseInt(mJsonObject.getString("level"));
                    if (id==1) {
                        // Rounds half up to a whole number: a value of 23.5 shows as "24%" and
                        // 23.4 shows as "23%".
                        tx_percent.setText((new BigDecimal(value)).setScale(0, BigDecimal.ROUND_HALF_UP)+"%");
                        // Level 0, or anything outside 1 to 3, keeps the layout's default colours
                        // and image.
                        if (level!=0) {
                            if (level==1) {
                                tx_body.setTextColor(getResources().getColor(R.color.deep_green));
                                tx_percent.setTextColor(getResources().getColor(R.color.deep_green));
                                iv_body_fat.setImageResource(R.drawable.health_blind_spots_index_bodyfat_green);
                            }else if(level==2){
                                tx_body.setTextColor(getResources().getColor(R.color.yellow));
                                tx_percent.setTextColor(getResources().getColor(R.color.yellow));
                                iv_body_fat.setImageResource(R.drawable.health_blind_spots_index_bodyfat_yellow);
                            }else if (level==3) {
                                tx_body.setTextColor(getResources().getColor(R.color.red));
                                tx_percent.setTextColor(getResources().getColor(R.color.red));
                                iv_body_fat.setImageResource(R.drawable.health_blind_spots_index_bodyfat_red);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initFont(){
        mFontUtil=new FontUtil();
        txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
    }

    /**
     * All three tabs share this fragment's onClick, which tells them apart by view id.
     */
    private void setListener(){
        layout_1.setOnClickListener(this);
        layout_2.setOnClickListener(this);
        layout_3.setOnClickListener(this);
    }

    //适配器
    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * getCount returns this, so the pager asks only for positions 0 to 2.
         */
        int NumberOfPages=3;//页面个数

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        @Override
        public int getCount() {
            return NumberOfPages;
        }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = BodyFatChartFragment.newInstance(getActivity(),"half",data_2,rangeset,MainFragment.halfYearChartUrl,tx_name.getText().toString());
                    break;
                case 1:
                    fragment = BodyFatChartFragment.newInstance(getActivity(),"one",data_2,rangeset,MainFragment.oneYearChartUrl,tx_name.getText().toString());
                    break;
                case 2:
                    fragment = BodyFatChartFragment.newInstance(getActivity(),"three",data_2,rangeset,MainFragment.threeYearChartUrl,tx_name.getText().toString());
                    break;
                default:
                    fragment = BodyFatChartFragment.newInstance(getActivity(),"half",data_2,rangeset,MainFragment.halfYearChartUrl,tx_name.getText().toString());
            }
            return fragment;
        }
    }

    @Override
    public void onClick(View v) {
        // With an adapter attached, setCurrentItem to a different page also fires onPageSelected,
        // which calls setBtn with the same index. Without an adapter the pager ignores
        // setCurrentItem, so the explicit setBtn call is what still moves the highlight.
        switch (v.getId()) {
            case R.id.layout_1:
                setBtn(0);
                vp_chart.setCurrentItem(0);
                break;
            case R.id.layout_2:
                vp_chart.setCurrentItem(1);
                setBtn(1);
                break;
            case R.id.layout_3:
                vp_chart.setCurrentItem(2);
                setBtn(2);
                break;
            default:
                break;
        }

    }

    /**
     * Gives the tab at index current the btn_green background and the other two the plain date
     * background; values outside 0 to 2 change nothing. View.setBackground needs API 16, hence the
     * TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) @SuppressWarnings("deprecation")
    private void setBtn(int current){
        if (current==0){
            layout_1.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_green));
            layout_2.setBackground(getActivity().getResources().getDrawable(R.drawable.health_blind_spots_btn_1date));
            layout_3.setBackground(getActivity().getResources().getDrawable(R.drawable.health_blind_spots_btn_1date));
        }
        if (current==1){
            layout_2.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_green));
            layout_1.setBackground(getActivity().getResources().getDrawable(R.drawable.health_blind_spots_btn_1date));
            layout_3.setBackground(getActivity().getResources().getDrawable(R.drawable.health_blind_spots_btn_1date));
        }
        if (current==2){
            layout_3.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_green));
            layout_1.setBackground(getActivity().getResources().getDrawable(R.drawable.health_blind_spots_btn_1date));
            layout_2.setBackground(getActivity().getResources().getDrawable(R.drawable.health_blind_spots_btn_1date));
        }
    }

}
