/*
 * Shows a step-tracking screen. Every five seconds it reloads today's step and activity counters
 * from shared preferences and redraws the counters, calories and progress bar. It also fetches
 * daily, weekly or monthly step charts from a web service into three view pagers. The flag field
 * picks the range on show: the buttons switch it, and each reply becomes one chart page for
 * whichever range is current when that reply arrives. Reaching the last page asks the service for
 * an older chart, which is appended as a new page. A fourth pager shows messages taken from
 * MainFragment.
 */
package com.ralvador.hk.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.solution.Body_fat_scheme_vpmessageFragment;
import com.ralvador.hk.taker.CommonUtillity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so the day, week and month buttons share onClick; setListener
 * registers it.
 */
public class StepRecordFragment extends AbstractFragment implements View.OnClickListener{
	private RelativeLayout lvStepBarBg;
	private TextView txtTitle, txtTodayProgressTitle,txtTodayProgress, txtStepTarget,	txtStep, txtActivityTitle,
					 txtActivityTimeLong, txtActivityHour, txtActivityHourText, txtActivityMin, txtActivityMinText,
					 txtActivityHour_long, txtActivityHourText_long, txtActivityMinLong, txtActivityMinLongText,
					 txtAwayTimeHour, txtAwayTimeHourText, txtAwayTimeMin, txtAwayTimeMinText,
					 txtKcalTitle, txtKcal, txtAwayTime, btnDay, btnWeek, btnMonth, txtHint;
	private ProgressBar progressBar;
	private LinearLayout lvDayWeekMonth;
	
	private ImageView imgStepBar, imgArrowLeft, imgArrowRight, imgChart;
	/**
	 * Read by onClick, setViewPager and the page listener. A reply is filed under the range
	 * current when it arrives, not when it was sent.
	 */
	private int flag = 0;	//0: 當日, 1:當周, 2:當月
	
	private ViewPager vp_chart1, vp_chart2, vp_chart3;
	private MyPagerAdapter myPagerAdapter1, myPagerAdapter2, myPagerAdapter3;
	
	/**
	 * Start date to send for the next older chart of each range. Each starts empty, which sends an
	 * empty start date. The string "null" stops further requests for that range until a reply sets
	 * a new date.
	 */
	private String previousDailyChartDate="", previousWeeklyChartDate = "", previousMonthlyChartDate = "";
	/**
	 * One entry per chart page, appended in the order replies arrive. The adapters read these
	 * lists by position, so page 0 is the first chart loaded.
	 */
	private List<chartData> vp_listData_Daily = new ArrayList<chartData>();
	private List<chartData> vp_listData_Weekly = new ArrayList<chartData>();
	private List<chartData> vp_listData_Monthly = new ArrayList<chartData>();
	
	/**
	 * Last chart payload from the service, kept between replies and read by setViewPager.
	 */
	private JSONObject dataObject;
	private ViewPager vp_step_newmessage;
	private MyPagerAdapter_Message MessageAdapter;
	
	/**
	 * The context argument is not used; the fragment is built with no arguments.
	 */
	public static Fragment newInstance(Context context) {
		Fragment f = new StepRecordFragment();
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before the timer starts, since the handler reads the counters from this
		// store on every tick.
		SPStoreage =getActivity().getSharedPreferences("user_setting",Context.MODE_PRIVATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initView runs first because setListener and initData use the views it finds.
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_step_record, null );
		initView(root);
		setListener();		
		initData();
		return root;
	}

	private void initData() {
		// Null start dates go out as empty strings, asking for the current chart of each range.
		requestAPI(null,null,null);
		setNewMessage();
		
	}	
	@Override
	public void onResume() {
		super.onResume();	
	}
	
	Timer timer ;
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops the periodic refresh; without this the timer thread keeps signalling the handler
		// after the fragment is destroyed.
		if(timer!=null)timer.cancel();
	}
	TimerTask task = new TimerTask() {
		
		@Override
		public void run() {
	 
			// The task runs on the timer's own thread, so it only signals the handler, which
			// touches the views on the thread the handler was made on.
			hander.sendEmptyMessage(1);
			
		};
	};
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (timer == null) { // a TimerTask can't be scheduled again when the view is made anew
			timer = new Timer();
			// First tick after 100 ms, then every 5000 ms.
			timer.schedule(task, 100, 5000);
		}
	}

	private Handler hander= new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Each tick reads all four counters again; a missing key reads as zero.
			step = SPStoreage.getInt("STEP", 0);
			activityTime = SPStoreage.getInt("ACTIVITY_TIME", 0);
			maxActivityTime = SPStoreage.getInt("MAX_ACTIVITY_TIME", 0);
			maxNoActivityTime = SPStoreage.getInt("MAX_NOACTIVITY_TIME", 0);
			setStepData(txtActivityHour, txtActivityHourText, txtActivityMin, txtActivityMinText, activityTime);
			setStepData(txtActivityHour_long, txtActivityHourText_long, txtActivityMinLong, txtActivityMinLongText, maxActivityTime);
			setStepData(txtAwayTimeHour, txtAwayTimeHourText, txtAwayTimeMin, txtAwayTimeMinText, maxNoActivityTime);
			
			DecimalFormat df=new DecimalFormat("#.00");
			if(step>0){//消耗熱量 = 歩數 x 0.0326 (kcal)
				double cal = step * 0.0326;
				String value = df.format(cal);
				// A value under one formats without a leading zero. For example, 10 steps give
				// 0.326, formatted as ".33" and shown as "0.33".
				if(value.startsWith("."))value="0"+value;
				txtKcal.setText(value);
			}else txtKcal.setText("0.00");
			txtTodayProgress.setText(""+step);
			// Scales steps against 50000 into 0..10000; for example, 25000 steps set progress
			// 5000.
			progressBar.setProgress((int) ((float)step/ 50000.0F*10000));
			
				
		};
		
	};
	
	private SharedPreferences SPStoreage;
	private int step = 0;
	private int activityTime = 0;
	private int maxActivityTime = 0;
	private int maxNoActivityTime = 0;
	/**
	 * Shows a count of ten-second units as hours and minutes in the four given views, hiding those
	 * not needed. For example, 400 gives 4000 s, or 66 minutes, shown as 1 hour 6 minutes; 5 gives
	 * 50 s and shows 1 minute. Any value under 6, zero included, shows 1 minute.
	 */
	private void setStepData(TextView txtActivityHour, TextView txtActivityHourText, TextView txtActivityMin, TextView txtActivityMinText, int value){
		txtActivityHour.setVisibility(View.GONE);
		txtActivityHourText.setVisibility(View.GONE);
		txtActivityMin.setVisibility(View.GONE);
		txtActivityMinText.setVisibility(View.GONE);
		int secend = value*10;
		if(secend<60){ 
			txtActivityMin.setText("1");
			txtActivityMin.setVisibility(View.VISIBLE);
			txtActivityMinText.setVisibility(View.VISIBLE);
		  
		}
		if(secend>=(60)){
			int minvalue = secend/60; 
			// Hours are whole minutes divided by 60 and the remainder fills the minute field, so
			// exactly 60 minutes shows 1 hour 0 minutes.
			if(minvalue/60>0){//hour, minute
				
				txtActivityHour.setText(minvalue/60+"");
				txtActivityMin.setText(minvalue%60+"");
				txtActivityHour.setVisibility(View.VISIBLE);
				txtActivityHourText.setVisibility(View.VISIBLE);
				txtActivityMin.setVisibility(View.VISIBLE);
				txtActivityMinText.setVisibility(View.VISIBLE);
			}
			else{ //minute
				txtActivityMin.setText(minvalue+"");
				txtActivityMin.setVisibility(View.VISIBLE);
				txtActivityMinText.setVisibility(View.VISIBLE);
			}
			 
		}
	}
 
	public void initView(View root){
		TraceUtil.sendScreenToAnalytics(((AppController)getActivity().getApplication()), "Tracking_Step_Details");
		
		txtTitle = (TextView)root.findViewById(R.id.txtTitle);
		txtTodayProgressTitle = (TextView)root.findViewById(R.id.txtTodayProgressTitle);
		txtTodayProgress = (TextView)root.findViewById(R.id.txtTodayProgress);
		txtStepTarget = (TextView)root.findViewById(R.id.txtStepTarget);
		txtStep = (TextView)root.findViewById(R.id.txtStep);
		// The target comes from MainFragment's static value, read once when the view is built.
		txtStep.setText(MainFragment.targetDailyMaxValue + "步");
			
		txtActivityTitle = (TextView)root.findViewById(R.id.txtActivityTitle);
		txtActivityTimeLong = (TextView)root.findViewById(R.id.txtActivityTimeLong);
		txtActivityHour = (TextView)root.findViewById(R.id.txtActivityHour);
		txtActivityHourText = (TextView)root.findViewById(R.id.txtActivityHourText);
		txtActivityMin = (TextView)root.findViewById(R.id.txtActivityMin);
		txtActivityMinText = (TextView)root.findViewById(R.id.txtActivityMinText);
		txtActivityHour_long = (TextView)root.findViewById(R.id.txtActivityHour_long);
		txtActivityHourText_long = (TextView)root.findViewById(R.id.txtActivityHourText_long);
		txtActivityMinLong = (TextView)root.findViewById(R.id.txtActivityMinLong);
		txtActivityMinLongText = (TextView)root.findViewById(R.id.txtActivityMinLongText);

		txtAwayTimeHour = (TextView)root.findViewById(R.id.txtAwayTimeHour);
		txtAwayTimeHourText = (TextView)root.findViewById(R.id.txtAwayTimeHourText);
		txtAwayTimeMin = (TextView)root.findViewById(R.id.txtAwayTimeMin);
		txtAwayTimeMinText = (TextView)root.findViewById(R.id.txtAwayTimeMinText);
		
		txtKcalTitle = (TextView)root.findViewById(R.id.txtKcalTitle);
		txtKcal = (TextView)root.findViewById(R.id.txtKcal);
		txtAwayTime = (TextView)root.findViewById(R.id.txtAwayTime);
		
		btnDay = (TextView)root.findViewById(R.id.btnDay);
		btnWeek = (TextView)root.findViewById(R.id.btnWeek);
		btnMonth = (TextView)root.findViewById(R.id.btnMonth);
		txtHint = (TextView)root.findViewById(R.id.txtHint);
		
		progressBar = (ProgressBar)root.findViewById(R.id.progressBar);
		imgStepBar = (ImageView)root.findViewById(R.id.imgStepBar);
		imgArrowLeft = (ImageView)root.findViewById(R.id.imgArrowLeft);
		imgArrowRight = (ImageView)root.findViewById(R.id.imgArrowRight);
		
		lvStepBarBg = (RelativeLayout)root.findViewById(R.id.lvStepBarBg);
		lvDayWeekMonth = (LinearLayout)root.findViewById(R.id.lvDayWeekMonth);
		
		vp_step_newmessage= (ViewPager)root.findViewById(R.id.vp_step_newmessage);
		vp_chart1 = (ViewPager)root.findViewById(R.id.vp_chart1);
		vp_chart2 = (ViewPager)root.findViewById(R.id.vp_chart2);
		vp_chart3 = (ViewPager)root.findViewById(R.id.vp_chart3);
		// Only the daily pager shows at first, matching flag 0.
		vp_chart2.setVisibility(View.GONE);  
		vp_chart3.setVisibility(View.GONE);

	}
	private void setNewMessage(){
		// The message pager gets an adapter only when there are messages; otherwise it stays
		// empty.
		if(MainFragment.newMessageArray4.length()>0){
			// The adapter keeps a reference to the static array and takes its page count from the
			// array's length.
			MessageAdapter = new MyPagerAdapter_Message(getChildFragmentManager(), MainFragment.newMessageArray4);
			vp_step_newmessage.setAdapter(MessageAdapter);
			vp_step_newmessage.setCurrentItem(0);
			vp_step_newmessage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset,   int positionOffsetPixels) {
				}
	
				@Override
				public void onPageScrollStateChanged(int position) {
				}
			});
		}
	}
	/**
	 * Posts one chart request covering all three ranges. Only a non-empty argument sets that
	 * range's start date; the others go as empty strings. The reply is handled asynchronously and
	 * adds one page for the range in flag at that time.
	 */
	private void requestAPI(final String startDate1,String startDate2,String startDate3){
		String Url = "https://app.health-service.example/HealthWS/WCFService.svc/Get/Steps/Chart";
		 
		String DailystartDate="";
		String WeeklystartDate="";
		String MonthlystartDate="";
		
		if(startDate1!=null&&!startDate1.equals("")){
			DailystartDate = startDate1;
		} 
		if(startDate2!=null&&!startDate2.equals("")){
			WeeklystartDate = startDate2;
		} 
		
		if(startDate3!=null&&!startDate3.equals("")){
			MonthlystartDate = startDate3;
		} 
		
		final String RequestTag =  "/Get/Steps/Chart";
		JSONObject Total = new JSONObject();
		
		JSONObject LVL1 = new JSONObject();
		JSONObject LVL2 = new JSONObject();
		JSONArray rangeList = new JSONArray();
		
		try 
		{
			// The body nests as request, then data, then rangeList, with one entry each for Daily,
			// Weekly and Monthly.
			LVL1.put("apikey", 123);
			LVL1.put("FWtoken", CommonUtillity.APP_TOKEN);
			
			JSONObject temp = new JSONObject();
			temp.put("type", "Daily");
			temp.put("startDate", DailystartDate);
			rangeList.put(temp);
			
			JSONObject temp1 = new JSONObject();
			temp1.put("type", "Weekly");
			temp1.put("startDate", WeeklystartDate);
			rangeList.put(temp1);
			
			JSONObject temp2 = new JSONObject();
			temp2.put("type", "Monthly");
			temp2.put("startDate", MonthlystartDate);
			rangeList.put(temp2);
			
			LVL2.put("rangeList", rangeList); 
			LVL1.put("data", LVL2); 
			Total.put("request", LVL1);  

		} catch (JSONException e) {
			// On a JSON error the request is still sent, with whatever fields were added before
			// it.
			e.printStackTrace();
		}
		   
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				Url, Total, new Response.Listener<JSONObject>() 
		       {
			       @Override
			       public void onResponse(JSONObject response) {
				   		Log.e("/Get/Steps/Chart", response.toString());
				   		 // The token check runs on every reply, before the success test.
				   		 CommonUtillity.isTokenFailure(getActivity(),  response);
			            
			       		if (CommonUtillity.requestSuccess(response))
				   		{
			       			
			       			try {  
			       				if(response.has("response")){ 
			       					
			       					JSONObject responseJSONObject = response.getJSONObject("response"); 
				       				if (responseJSONObject.has("data")) {
			       						// dataObject is replaced only when a successful reply
			       						// holds response.data.
			       						dataObject = responseJSONObject.getJSONObject("data");
				       				}
			       				} 
			       			} catch (Exception e1) {
			       				e1.printStackTrace();
			       			}
				   			
		                }
		       			if(dataObject!=null)setViewPager();
			       
			        }//onResponse
		       }, new Response.ErrorListener() 
		       {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        	Log.e("/Get/Steps/Chart", "error", error);
			        }/*onErrorResponse*/
	 });
		
		// A 20 s timeout and no retries, so a failed request is only logged by the error listener.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq,RequestTag); 
	}
	
	
	/**
	 * Turns the stored payload into one chartData for the range in flag and appends it to that
	 * range's list; a missing key leaves its field null. It also saves that range's previous-chart
	 * date, which the page listener sends to load the next older chart. The first call for a range
	 * builds its adapter; later calls hand the adapter the same list and notify it.
	 */
	private void setViewPager(){
		
		try {
			String chartUrl = "";
			String startData = ""; 
			String MiddleValue = "";
			String MaxValue = "";
			String chartType = "";
			chartData chart = new chartData();
		if(dataObject.has("chartUrl")){
			 chartUrl= dataObject.getString("chartUrl"); 
			 chart.chartUrl = chartUrl;
		}
		if(flag==0){// Daily
			if(dataObject.has("dailyData")){
				 startData = dataObject.getString("dailyData"); 
				 chart.startData = startData;
			}
			if(dataObject.has("dailyMiddleValue")){
				  MiddleValue = dataObject.getString("dailyMiddleValue"); 
				  chart.MiddleValue = MiddleValue;
			}
			if(dataObject.has("dailyMaxValue")){
				 MaxValue = dataObject.getString("dailyMaxValue"); 
				 chart.MaxValue = MaxValue;
			}
			if(dataObject.has("previousDailyChartDate")){
				previousDailyChartDate = dataObject.getString("previousDailyChartDate");  
			}
			chartType = "daily";
			chart.chartType = chartType;
			vp_listData_Daily.add(chart);
			if(myPagerAdapter1==null) {
				myPagerAdapter1 = new MyPagerAdapter(getChildFragmentManager(),vp_listData_Daily);
				vp_chart1.setAdapter(myPagerAdapter1);
			}
			else {
				// The list is the same object the adapter already holds; notifyDataSetChanged is
				// what makes the pager see the new last page.
				myPagerAdapter1.setList(vp_listData_Daily);
				myPagerAdapter1.notifyDataSetChanged();
			} 
		}else if(flag==1){// Weekly
			if(dataObject.has("weeklyData")){
				 startData = dataObject.getString("weeklyData"); 
				 chart.startData = startData;
			}
			if(dataObject.has("weeklyMiddleValue")){
				MiddleValue = dataObject.getString("weeklyMiddleValue"); 
				chart.MiddleValue = MiddleValue;
			}
			if(dataObject.has("weeklyMaxValue")){
				MaxValue = dataObject.getString("weeklyMaxValue"); 
				chart.MaxValue = MaxValue;
			}
			if(dataObject.has("previousWeeklyChartDate")){
				previousWeeklyChartDate = dataObject.getString("previousWeeklyChartDate");  
			}
			chartType ="weekly";
			chart.chartType = chartType;
			vp_listData_Weekly.add(chart);
			if(myPagerAdapter2==null) {
				myPagerAdapter2 = new MyPagerAdapter(getChildFragmentManager(),vp_listData_Weekly);
				vp_chart2.setAdapter(myPagerAdapter2);
			}
			else {
				myPagerAdapter2.setList(vp_listData_Weekly);
				myPagerAdapter2.notifyDataSetChanged();
			} 
		}else if(flag==2){// Monthly
			if(dataObject.has("monthlyData")){
				 startData = dataObject.getString("monthlyData"); 
				 chart.startData = startData;
			}
			if(dataObject.has("monthlyMiddleValue")){
				MiddleValue = dataObject.getString("monthlyMiddleValue"); 
				chart.MiddleValue = MiddleValue;
			}
			if(dataObject.has("weeklyMaxValue")){
				MaxValue = dataObject.getString("weeklyMaxValue"); 
				chart.MaxValue = MaxValue;
			}
			if(dataObject.has("previousMonthlyChartDate")){
				previousMonthlyChartDate = dataObject.getString("previousMonthlyChartDate"); 
					
			}
			chartType ="monthly";
			chart.chartType = chartType;
			vp_listData_Monthly.add(chart);
			if(myPagerAdapter3==null) {
				myPagerAdapter3 = new MyPagerAdapter(getChildFragmentManager(),vp_listData_Monthly);
				vp_chart3.setAdapter(myPagerAdapter3);
			}
			else {
				myPagerAdapter3.setList(vp_listData_Monthly);
				myPagerAdapter3.notifyDataSetChanged();
			} 
			
		}
		// The listeners are replaced on every reply. Each one reads flag, so all three behave
		// alike.
		vp_chart1.setOnPageChangeListener(new myOnPageChangeListener()); // 換視窗
		vp_chart2.setOnPageChangeListener(new myOnPageChangeListener());
		vp_chart3.setOnPageChangeListener(new myOnPageChangeListener());
		
		// Keeps up to ten pages on each side alive, so chart fragments already made are not
		// rebuilt while swiping.
		vp_chart1.setOffscreenPageLimit(10);
		vp_chart2.setOffscreenPageLimit(10);
		vp_chart3.setOffscreenPageLimit(10);
		}catch (Exception e) { 
			e.printStackTrace();
		}
		 
	} 
	
	public void setListener(){
		btnDay.setOnClickListener(this);
		btnWeek.setOnClickListener(this);
		btnMonth.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnDay:
		{
			CommonUtillity. trackGoogleAnalytics(getActivity(),"Tracking_Step_Details", "View_Step_Chart", "Week", 0);
			vp_chart1.setVisibility(View.VISIBLE);
			vp_chart2.setVisibility(View.GONE);
			vp_chart3.setVisibility(View.GONE);
			if(flag != 0){
				flag = 0;
				lvDayWeekMonth.setBackgroundResource(R.drawable.btn_time_select1);
			
				if(!previousDailyChartDate.equals("null")){
					requestAPI(previousDailyChartDate,null,null);
				}
			}
			  
		}
			break;
		case R.id.btnWeek:
		{ 
			CommonUtillity. trackGoogleAnalytics(getActivity(),"Tracking_Step_Details", "View_Step_Chart", "Month", 0);
			vp_chart1.setVisibility(View.GONE);
			vp_chart2.setVisibility(View.VISIBLE);
			vp_chart3.setVisibility(View.GONE);
			if(flag != 1){
				flag = 1;
				lvDayWeekMonth.setBackgroundResource(R.drawable.btn_time_select2); 
				if(!previousWeeklyChartDate.equals("null")){
					requestAPI(null,previousWeeklyChartDate,null);
				}
			} 
		}
			break;
		case R.id.btnMonth:
		{
			CommonUtillity. trackGoogleAnalytics(getActivity(),"Tracking_Step_Details", "View_Step_Chart", "Year", 0);
			vp_chart1.setVisibility(View.GONE);
			vp_chart2.setVisibility(View.GONE);
			vp_chart3.setVisibility(View.VISIBLE);
			if(flag != 2){
				flag = 2;
				lvDayWeekMonth.setBackgroundResource(R.drawable.btn_time_select3); 
			
				if(!previousMonthlyChartDate.equals("null")){
					requestAPI(null,null,previousMonthlyChartDate);
				}
			}
			  
		}
			break;
		}
	}
	
	/**
	 * Feeds a chart pager from a chartData list. Each position builds a new
	 * StepRecordChartFragment from that entry's fields.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter {
		String chartUrl="";
		String startData = "",MiddleValue="",MaxValue="";
		String  chartType="";
			List<chartData> vp_list = new ArrayList<chartData>();

			public MyPagerAdapter(FragmentManager fm,String chartUrl,
					 String startData,
					 String MiddleValue,
					 String MaxValue,
					 String chartType) {
				super(fm); 
				this.chartUrl = chartUrl;
				this.startData = startData;
				this.MiddleValue = MiddleValue;
				this.MaxValue = MaxValue;
				this.chartType = chartType;
			}
			public MyPagerAdapter(FragmentManager fm,List<chartData> vp_List) {
				super(fm);
				
				this.vp_list = vp_List;
			}
			/**
			 * Replaces the backing list; the caller must call notifyDataSetChanged afterwards.
			 */
			private void setList(List<chartData> list){
				vp_list =list;
			}
			@Override
			public int getCount() {
				return vp_list.size();
			}

			@Override
			public Fragment getItem(int position) {
				return StepRecordChartFragment.newInstance(getActivity(),vp_list.get(position).chartType,vp_list.get(position).startData,vp_list.get(position).chartUrl,vp_list.get(position).MaxValue,vp_list.get(position).MiddleValue);
			    
			}

	}
	
	/**
	 * Pages over a JSON array of messages, one Body_fat_scheme_vpmessageFragment per element.
	 */
	private class MyPagerAdapter_Message extends FragmentStatePagerAdapter {
		 JSONArray dataArray;
		
		public MyPagerAdapter_Message(FragmentManager fm, JSONArray dataArray) {
			super(fm); 
			this.dataArray =  dataArray;
		}
		  
		@Override
		public int getCount() {
			return dataArray.length(); 
		}

		@Override
		public Fragment getItem(int position) {
			// Stays null if the element at this position cannot be read as a JSON object.
			Fragment f = null;
			try {
				f = Body_fat_scheme_vpmessageFragment.newInstance( getActivity(),dataArray.getJSONObject(position) );
			} catch (Exception e) {
			    e.printStackTrace();
			}
			return f;
		}

} 

	
	/**
	 * Makes reaching the last page of a chart pager load an older chart.
	 */
	private class myOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,   int positionOffsetPixels) {
			
			if (flag == 0){
				// Matches when the last loaded page is in view, including position 0 while only
				// one page exists. onPageScrolled is called many times during a swipe. With two
				// daily pages, scrolling at position 1 sends one request, and further calls there
				// send none until the reply stores a new previous date and appends page 2.
				if((vp_listData_Daily.size()-1) ==  position){
					if(!previousDailyChartDate.equals("null")){
						requestAPI(previousDailyChartDate,null,null);
						previousDailyChartDate = "null"; // asked once: the reply gives the next
					}
				}
				
			}else if (flag == 1){
				if((vp_listData_Weekly.size()-1) ==  position){
					if(!previousWeeklyChartDate.equals("null")){
						requestAPI(null,previousWeeklyChartDate,null);
						previousWeeklyChartDate = "null"; // asked once: the reply gives the next
					}
				}
			}else if (flag == 2){
				if((vp_listData_Monthly.size()-1) ==  position){
					if(!previousMonthlyChartDate.equals("null")){
						requestAPI(null,null,previousMonthlyChartDate);
						previousMonthlyChartDate = "null"; // asked once: the reply gives the next
					}
				}
			}
			
		
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}
		
	}
	
	/**
	 * Holds one chart page's values as strings taken straight from the reply. A field stays null
	 * when the reply lacks its key.
	 */
	class chartData{
		String	chartUrl;
		String   startData;
		 String MiddleValue ;
		String	MaxValue;
		String	chartType; 
	}
}
