/*
 * Shows a body-fat summary and a grouped list of body-composition items, all read from static data
 * held in MainFragment. onCreateView inflates the layout, sends analytics, binds views and builds
 * the lists; onActivityCreated then hands that view to ProgressFragment as its content. The top
 * section comes from the first JSONObject in MainFragment.showList. The list comes from
 * requestData_bodyfat.get(0): each outer row is one entry of titles, and its nested list reads
 * parallel lists (titleTCs, titleENs, id) at that group's index. Items with measurements are found
 * by matching id against bodyFatId, whose index then selects value, color, chart and createAt
 * entries; tapping an item opens BodyCompositionAnalysisFragment1 with those values in a Bundle.
 */
package com.ralvador.hk.healthblind;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvador.hk.AppController;
import com.ralvador.hk.MainFragmentActivity;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.StringUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.main.MainFragment;
import com.ralvador.hk.solution.SolutionMainFragment;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.treatment.ActivityTreatmentMain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyFatFragment extends ProgressFragment implements View.OnClickListener {
	/**
	 * Inflated in onCreateView but only attached as content in onActivityCreated, so it must be
	 * kept between the two callbacks.
	 */
	private View root;
	private ListView lv_body_fat_all;
	/**
	 * Kept from onCreateView so both adapters can inflate their rows later.
	 */
	private LayoutInflater inflater;
	/**
	 * Reassigned for every group row built by CustomeListAdapter.getView, so it only ever holds
	 * the most recently created nested adapter.
	 */
	private CustomeItemListAdapter itemAdapter;
	private CustomeListAdapter adapter;
	private List tempNotShowTop = new ArrayList();
	private ImageView iv_body_fat;
	private TextView tx_body, tx_percent, tx_content;
	private FontUtil mFontUtil;
	private RelativeLayout layout_order, layout_suggest_plan;

	/**
	 * The context argument is not used; the fragment is created without arguments.
	 */
	public static Fragment newInstance(Context mContext) {
		Fragment f = new BodyFatFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated without a parent because it is not returned here; ProgressFragment receives it
		// through setContentView.
		root = inflater.inflate(R.layout.fragment_body_fat, null);

		CommonUtillity.trackGoogleAnalytics(getActivity(), "Visualize_Landing",
				"Click_Weight_tab", "", 0);
		TraceUtil.sendScreenToAnalytics(
				(AppController) getActivity().getApplication(),
				"Visualize Weight Tab");
		// Must be stored before initView, which creates the adapter whose rows inflate with this
		// inflater.
		this.inflater = inflater;
		initView(root);
		setListener();
		// The view returned is ProgressFragment's own; root is handed over in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setContentView relies on the hierarchy created by super.onCreateView, so it runs here,
		// after onCreateView has returned.
		setContentView(root);
		setEmptyText(R.string.empty);
		setContentShown(true);
	}

	private void initView(View root) {
		tx_body = (TextView) root.findViewById(R.id.tx_body);
		tx_percent = (TextView) root.findViewById(R.id.tx_percent);
		tx_content = (TextView) root.findViewById(R.id.tx_content);
		iv_body_fat = (ImageView) root.findViewById(R.id.iv_body_fat);
		lv_body_fat_all = (ListView) root.findViewById(R.id.lv_body_fat_all);
		layout_order = (RelativeLayout) root.findViewById(R.id.layout_order);
		layout_suggest_plan = (RelativeLayout) root
				.findViewById(R.id.layout_suggest_plan);
		// Every adapter and setTop read index 0, so an empty list or a null first entry leaves the
		// list without an adapter and the top section untouched.
		if (MainFragment.requestData_bodyfat.size() > 0
				&& MainFragment.requestData_bodyfat.get(0) != null) {

			if (!MainFragment.CropData_bodyfat) {

				for (int i = 1; i < MainFragment.requestData_bodyfat.get(0).bodyFatcreateAt
						.size(); i++) {
					List tempList = (List) MainFragment.requestData_bodyfat.get(0).bodyFatcreateAt
							.get(i);
					if (tempList.size() > 0) {
					}
				}
			}
			adapter = new CustomeListAdapter();
			lv_body_fat_all.setAdapter(adapter);
			// Called after setAdapter so the measurement works on a list that already has its
			// adapter.
			CommonUtillity.setListViewHeightBasedOnChildren(lv_body_fat_all);
			setTop();
		}
	}

	private void setTop() {
		try {
			if (MainFragment.showList != null && MainFragment.showList.size() > 0) {
				JSONObject object = MainFragment.showList.get(0);
				if (object != null) {
					// All four fields are read as strings; id, value and level must parse as
					// numbers, since a NumberFormatException is not caught by the JSONException
					// handler below.
					int id = Integer.parseInt(object.getString("id"));
					double value = Double.parseDouble(object.getString("value"));
					int level = Integer.parseInt(object.getString("level"));
					String description = object.getString("description");
					// A null or blank description keeps whatever text tx_content already shows.
					if (description != null && !description.trim().equals("")) {
						tx_content.setText(description);
					}
					// Only id 1 updates the percentage, colors and image. Rounding is HALF_UP to
					// zero places, so 23.5 shows as "24%" and 23.4 as "23%".
					if (id == 1) {// bodyFatRate
						// body fat rate is shown without decimals
						tx_percent.setText(new BigDecimal(value).setScale(0,
								BigDecimal.ROUND_HALF_UP)
								+ "%");
						// Levels 1, 2 and 3 pick green, yellow and red for both texts and the
						// image; level 0 or any other number leaves the layout defaults.
						if (level == 0) {
						} else if (level == 1) {// Green
							tx_body.setTextColor(getResources().getColor(
									R.color.deep_green));
							tx_percent.setTextColor(getResources().getColor(
									R.color.deep_green));
							iv_body_fat
									.setImageResource(R.drawable.health_blind_spots_index_bodyfat_green);
						} else if (level == 2) {// yellow
							tx_body.setTextColor(getResources().getColor(
									R.color.yellow));
							tx_percent.setTextColor(getResources().getColor(
									R.color.yellow));
							iv_body_fat
									.setImageResource(R.drawable.health_blind_spots_index_bodyfat_yellow);

						} else if (level == 3) {// red
							tx_body.setTextColor(getResources().getColor(
									R.color.red));
							tx_percent.setTextColor(getResources().getColor(
									R.color.red));
							iv_body_fat
									.setImageResource(R.drawable.health_blind_spots_index_bodyfat_red);

						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both clickable areas share this fragment as listener; onClick tells them apart by view id.
	 */
	private void setListener() {
		layout_order.setOnClickListener(this);
		layout_suggest_plan.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Each branch first sends an analytics event with label "1", then navigates.
		switch (v.getId()) {
			case R.id.layout_order:
				CommonUtillity.trackGoogleAnalytics(getActivity(),
						"Visualize_Report_Index_Details",
						"Click_Inbody_Booking", "1", 0);
				intent = new Intent();
				intent.setClass(getActivity(), ActivityTreatmentMain.class);
				startActivity(intent);
				break;

			case R.id.layout_suggest_plan:
				CommonUtillity.trackGoogleAnalytics(getActivity(),
						"Visualize_Report_Index_Details",
						"Click_Start_Plan", "1", 0);
				// Opens SolutionMainFragment as a child fragment, then selects bottom tab index 3
				// through MainFragmentActivity.
				Fragment f = SolutionMainFragment
						.newInstance(getActivity(), 0);
				FragmentHelper.startChildFragment(getActivity(), f);
				MainFragmentActivity.SetBottomTabOn(3);
				break;

			default:
				break;
		}
	}

	/**
	 * Outer list adapter: one row per entry of titles, each containing its own nested ListView. It
	 * is only created after initView has checked that requestData_bodyfat has a non-null first
	 * entry.
	 */
	private class CustomeListAdapter extends BaseAdapter {
		public CustomeListAdapter() {
		}

		@Override
		public int getCount() {
			// A null or empty titles list gives zero rows.
			return (MainFragment.requestData_bodyfat.get(0).titles != null && MainFragment.requestData_bodyfat
					.get(0).titles.size() != 0) ? MainFragment.requestData_bodyfat
					.get(0).titles.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return MainFragment.requestData_bodyfat.get(0).titles
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring convertView, so each group row gets a
			// fresh nested ListView and adapter.
			View view = inflater.inflate(R.layout.body_fat_allitem, null);
			TextView tx_title = (TextView) view.findViewById(R.id.tx_title);

			ListView lv_body_fat = (ListView) view
					.findViewById(R.id.lv_body_fat);

			LogUtil.w("左边title ", MainFragment.requestData_bodyfat.get(0).titles
					.get(position).toString()
					+ " position == " + position);
			tx_title.setText(MainFragment.requestData_bodyfat.get(0).titles
					.get(position).toString());

			// The nested adapter is also the nested list's click listener, so taps are handled
			// with the same group index.
			itemAdapter = new CustomeItemListAdapter(position);
			lv_body_fat.setAdapter(itemAdapter);
			lv_body_fat.setOnItemClickListener(itemAdapter);// jump to
			// fourItem detail
			CommonUtillity.setListViewHeightBasedOnChildren(lv_body_fat);
			return view;
		}

	}

	/**
	 * Nested adapter for the items of one group. Row data comes from the group's inner lists at
	 * the row position, while measured values come from bodyFat* lists at the index found by id.
	 */
	private class CustomeItemListAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		/**
		 * Index of the parent group, used to pick the inner list out of every parallel outer list.
		 */
		int getposition;

		public CustomeItemListAdapter(int getposition) {

			this.getposition = getposition;
		}

		@Override
		public int getCount() {
			// A null or empty inner titleTCs list for this group gives zero rows.
			return MainFragment.requestData_bodyfat.get(0).titleTCs
					.get(getposition) != null
					&& ((List) MainFragment.requestData_bodyfat.get(0).titleTCs
					.get(getposition)).size() != 0 ? ((List) MainFragment.requestData_bodyfat
					.get(0).titleTCs.get(getposition)).size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return MainFragment.requestData_bodyfat.get(0).titleTCs
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Standard holder pattern: view lookups run once per inflated row and are cached in
			// the view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.body_fat_item, null);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.tx_item_title);
				viewHolder.name_en = (TextView) convertView
						.findViewById(R.id.tx_item_title_en);
				viewHolder.value = (TextView) convertView
						.findViewById(R.id.tx_value);
				viewHolder.iv_chart = (ImageView) convertView
						.findViewById(R.id.iv_chart);
				viewHolder.layout_color = (RelativeLayout) convertView
						.findViewById(R.id.layout_color);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.name.setText(StringUtil
					.getUnitsTitle(((List) MainFragment.requestData_bodyfat
							.get(0).titleTCs.get(getposition)).get(position)
							.toString()));
			viewHolder.name_en
					.setText(((List) MainFragment.requestData_bodyfat
							.get(0).titleENs.get(getposition)).get(position)
							.toString());
			// The item id links this row to the measured data; the next statement's result is not
			// used.
			String id = ((List) MainFragment.requestData_bodyfat.get(0).id
					.get(getposition)).get(position).toString();
			((List) MainFragment.requestData_bodyfat.get(0).titleTCs
					.get(getposition)).get(position).toString();

			// 判断 现在点击的是否有数据 根据二级列表的id去判断
			boolean hasData = false;
			int dataIndex = -1;
			// Searches this group's bodyFatId list for the row id. The loop has no break, so if
			// the id appears more than once, dataIndex ends on the last match.
			if (MainFragment.requestData_bodyfat.get(0).bodyFatId != null
					&& MainFragment.requestData_bodyfat.get(0).bodyFatId.size() > 0) {

				List list = (List) MainFragment.requestData_bodyfat.get(0).bodyFatId
						.get(getposition);
				for (int i = 0; i < list.size(); i++) {
					if (id.equals(list.get(i))) {
						hasData = true;
						dataIndex = i;
					}
				}
			}
			// dataIndex, not position, indexes bodyFatValue, bodyFatColor and bodyFatChart. For
			// example, row ids [A, B, C] with bodyFatId [C] give row 2 a dataIndex of 0.
			if (hasData) {
				// 显示正常数据

				// value
				if (MainFragment.requestData_bodyfat.get(0).bodyFatValue != null
						&& MainFragment.requestData_bodyfat.get(0).bodyFatValue
						.size() > 0) {
					List list = (List) MainFragment.requestData_bodyfat
							.get(0).bodyFatValue.get(getposition);
					if (list != null && list.size() > 0) {
						String value = list.get(dataIndex).toString();
						if (value != null) {
							// The value is parsed from its string, so rounding is exact: "17.25"
							// shows as "17.3" and "17" as "17.0".
							viewHolder.value.setText(new BigDecimal(
									value).setScale(1,
									BigDecimal.ROUND_HALF_UP).toString());
						}
					}
				}
				// color
				if (MainFragment.requestData_bodyfat.get(0).bodyFatColor != null
						&& MainFragment.requestData_bodyfat.get(0).bodyFatColor
						.size() > 0) {
					List list = (List) MainFragment.requestData_bodyfat
							.get(0).bodyFatColor.get(getposition);
					if (list != null && list.size() > 0) {
						String level = list.get(dataIndex).toString();
						if (level != null) {
							// Level strings "1", "2" and "3" select green, yellow and red
							// backgrounds; any other string leaves the background as it is.
							if (level.equals("1")) {
								viewHolder.layout_color
										.setBackground(getActivity()
												.getResources()
												.getDrawable(
														R.drawable.health_blind_spots_btn_index_green));
							} else if (level.equals("2")) {
								viewHolder.layout_color
										.setBackground(getActivity()
												.getResources()
												.getDrawable(
														R.drawable.health_blind_spots_btn_index_yellow));
							} else if (level.equals("3")) {
								viewHolder.layout_color
										.setBackground(getActivity()
												.getResources()
												.getDrawable(
														R.drawable.health_blind_spots_btn_index_red));
							}
						}
					}
				}
				// chart
				if (MainFragment.requestData_bodyfat.get(0).bodyFatChart != null
						&& MainFragment.requestData_bodyfat.get(0).bodyFatChart.size() > 0) {
					List list = (List) MainFragment.requestData_bodyfat
							.get(0).bodyFatChart.get(getposition);
					if (list != null && list.size() > 0) {
						// Each chart entry is a map holding a "data" list and a "rangeSet" list of
						// maps with "min" and "color" keys.
						HashMap temp = (HashMap) list.get(dataIndex);
						if (temp != null && temp.size() > 0) {
							String data = "";
							String rangeset = "";
							List dataList = (List) temp.get("data");
							List rangeSetList = (List) temp.get("rangeSet");
							if (dataList != null && rangeSetList != null
									&& dataList.size() >= 4) {
								// Only the first four points are used, in reverse order: data [a,
								// b, c, d] becomes "d,c,b,a". With fewer than four points, data
								// stays empty.
								data = dataList.get(3) + "," + dataList.get(2)
										+ "," + dataList.get(1) + ","
										+ dataList.get(0);
							}
							// Each range adds "min,color;", so ranges (0, X) and (20, Y) give
							// "0,X;20,Y;". A range missing either key throws on toString.
							for (int l = 0; rangeSetList != null && l < rangeSetList.size(); l++) {
								Map rangeSettemp = (Map) rangeSetList.get(l);
								String min = rangeSettemp.get("min").toString();
								String color = rangeSettemp.get("color")
										.toString();
								rangeset = rangeset + min + "," + color + ";";
							}

							ImageView iv_chart = viewHolder.iv_chart;
							// The chart is only requested while the image view has no drawable, so
							// a row that already shows an image makes no new request.
							if (iv_chart.getDrawable() == null) {
								CommonUtillity.requestChart(MainFragment.last4PointChartUrl, data, rangeset, iv_chart);
							}
						}
					}
				}

			}

			return convertView;
		}

		/**
		 * Looks up the tapped item's id as getView does and opens BodyCompositionAnalysisFragment1
		 * inside R.id.health_body_main, with or without measured data.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			int sub_position = 0;
			// 点击是否有数据
			boolean hasData = false;
			String main_id = ((List) MainFragment.requestData_bodyfat.get(0).id
					.get(getposition)).get(position).toString();
			// If bodyFatId is empty, an empty list stands in, so the search finds nothing and the
			// no-data path runs.
			List sub_list_id = MainFragment.requestData_bodyfat.get(0).bodyFatId.size() > 0 ? (List) MainFragment.requestData_bodyfat.get(0).bodyFatId
					.get(getposition) : new ArrayList();
			// This search stops at the first match, and sub_position stays 0 when nothing matches.
			for (int i = 0; i < sub_list_id.size(); i++) {
				if (main_id.equals(sub_list_id.get(i))) {
					hasData = true;
					sub_position = i;
					break;
				} else {
					hasData = false;
				}
			}
			LogUtil.w("有数据吗 == ", hasData + "");
			LogUtil.w("sub_position == ", sub_position + "");
			// No-data path: value is sent as "00" with isNull true. Arguments are only attached
			// when name is non-empty, but the fragment is opened and tracked either way.
			if (!hasData) {
				String name = ((List) MainFragment.requestData_bodyfat.get(0).titleTCs
						.get(getposition)).get(position).toString();
				String name_en = ((List) MainFragment.requestData_bodyfat.get(0).titleENs
						.get(getposition)).get(position).toString();
				String decription = ((List) MainFragment.requestData_bodyfat.get(0).bodyFatDescription
						.get(getposition)).get(position).toString();
				BodyCompositionAnalysisFragment1 bodyFragment = (BodyCompositionAnalysisFragment1) BodyCompositionAnalysisFragment1
						.newInstance(getActivity(), 1);

				if (name != null && !name.equals("")) {
					Bundle b = new Bundle();
					b.putString("name", name);
					b.putString("name_en", name_en);
					b.putString("description", decription);
					b.putString("value", "00");
					b.putBoolean("isNull", true);
					// Passes on the description currently shown in the top section, whether it
					// came from setTop or from the layout.
					b.putString("top_description", tx_content.getText()
							.toString());
					bodyFragment.setArguments(b);
				}
				FragmentHelper.fragmentStartChildFragmentByLayoutID(
						getActivity(), bodyFragment, R.id.health_body_main);
				CommonUtillity.trackGoogleAnalytics(getActivity(),
						"Visualize_Report_Index_Details",
						"View_InbodyIndex_Chart", main_id, 0);
			} else {
				// If bodyFatChart or this group's chart list is null or empty, the tap opens
				// nothing and sends no analytics.
				if (MainFragment.requestData_bodyfat.get(0).bodyFatChart != null
						&& MainFragment.requestData_bodyfat.get(0).bodyFatChart
						.size() > 0) {
					List list = (List) MainFragment.requestData_bodyfat
							.get(0).bodyFatChart.get(getposition);

					if (list != null && list.size() > 0) {
						// Uses sub_position, the index of the match in bodyFatId, not the row
						// position.
						String latest_value = ((List) MainFragment.requestData_bodyfat
								.get(0).bodyFatValue.get(getposition))
								.get(sub_position).toString();
						String name = ((List) MainFragment.requestData_bodyfat
								.get(0).titleTCs.get(getposition))
								.get(position).toString();
						String name_en = ((List) MainFragment.requestData_bodyfat
								.get(0).titleENs.get(getposition))
								.get(position).toString();
						String decription = ((List) MainFragment.requestData_bodyfat
								.get(0).bodyFatDescription.get(getposition))
								.get(position).toString();
						LogUtil.w("具体内容--", "latest_value=" + latest_value + ",,,name=" + name
								+ ",,,name_en=" + name_en + ",,,decription="
								+ decription);
						BodyCompositionAnalysisFragment1 bodyFragment = (BodyCompositionAnalysisFragment1) BodyCompositionAnalysisFragment1
								.newInstance(getActivity(), 1);
						String data = "";
						String rangeset = "";
						if (MainFragment.requestData_bodyfat.get(0).bodyFatChart != null
								&& MainFragment.requestData_bodyfat.get(0).bodyFatChart
								.size() > 0) {
							List Chartlist = (List) MainFragment.requestData_bodyfat
									.get(0).bodyFatChart.get(getposition);
							if (Chartlist != null && Chartlist.size() > 0) {

								// Reads from list, the same group list that Chartlist refers to,
								// and builds data and rangeset exactly as getView does.
								HashMap temp = (HashMap) list.get(sub_position);
								if (temp != null && temp.size() > 0) {
									List dataList = (List) temp.get("data");
									List rangeSetList = (List) temp
											.get("rangeSet");
									if (dataList != null
											&& rangeSetList != null
											&& dataList.size() >= 4) {
										data = dataList.get(3) + ","
												+ dataList.get(2) + ","
												+ dataList.get(1) + ","
												+ dataList.get(0);
									}
									for (int l = 0; rangeSetList != null && l < rangeSetList.size(); l++) {
										Map rangeSettemp = (Map) rangeSetList
												.get(l);
										String min = rangeSettemp.get("min")
												.toString();
										String color = rangeSettemp
												.get("color").toString();
										rangeset = rangeset + min + ","
												+ color + ";";
									}
								}
							} // 带x轴下的数据
							String data_2 = "";

							// Builds the history string from this item's list of maps with "value"
							// and "createAt" keys.
							List createList = (List) MainFragment.requestData_bodyfat
									.get(0).bodyFatcreateAt.get(getposition);
							if (createList != null && createList.size() > 0) {

								List temp = (List) createList.get(sub_position);
								if (temp != null && temp.size() > 0) {
									for (int r = 0; r < temp.size(); r++) {
										Map map = (Map) temp.get(r);
										String value = (String) map
												.get("value");
										String createAt = (String) map
												.get("createAt");
										// Keeps the text before the first space and turns hyphens
										// into commas, so each createAt must contain a space or
										// substring throws. An entry "x-y-z rest" with value "v"
										// adds "x,y,z,v;".
										createAt = createAt.substring(0,
												createAt.indexOf(" "))
												.replaceAll("-", ",");
										data_2 = data_2 + createAt + "," + value
												+ ";";
									}
								}
							}
							// Stays empty if there is no color entry, in which case no "level" key
							// is sent.
							String levelcolor = "";
							if (MainFragment.requestData_bodyfat.get(0).bodyFatColor != null
									&& MainFragment.requestData_bodyfat.get(0).bodyFatColor
									.size() > 0) {

								List colorlist = (List) MainFragment.requestData_bodyfat
										.get(0).bodyFatColor.get(getposition);
								if (colorlist != null && colorlist.size() > 0) {

									String level = colorlist.get(sub_position)
											.toString();
									if (level != null) {
										levelcolor = level;
									}
								}
							}
							// Arguments are only attached when both latest_value and name are
							// non-empty; the fragment is opened and tracked either way.
							if (latest_value != null && !latest_value.equals("")
									&& name != null && !name.equals("")) {
								Bundle b = new Bundle();
								b.putString("name", name);
								b.putString("name_en", name_en);
								b.putString("description", decription);
								// latest_value must be numeric or BigDecimal throws. It is rounded
								// to one place, as shown in the list row.
								b.putString("value", new BigDecimal(latest_value)
										.setScale(1, BigDecimal.ROUND_HALF_UP)
										.toString());
								b.putString("top_description", tx_content
										.getText().toString());
								// data and rangeset are only sent together, and only when both are
								// non-empty.
								if (!data.equals("") && !rangeset.equals("")) {
									b.putString("data", data);
									b.putString("rangeset", rangeset);
								}
								if (MainFragment.last4PointChartUrl != null) {
									b.putString("last4PointChartUrl",
											MainFragment.last4PointChartUrl);

								}
								if (!levelcolor.equals("")) {
									b.putString("level", levelcolor);

								}
								// Drops the trailing semicolon: "x,y,z,v1;p,q,r,v2;" becomes
								// "x,y,z,v1;p,q,r,v2".
								if(!data_2.equals("")){
									Log.e("data_2", data_2.substring(0, data_2.length()-1));
									data_2 = data_2.substring(0, data_2.length()-1);

									b.putString("data_2", data_2);
								}

								bodyFragment.setArguments(b);
							}
							FragmentHelper.fragmentStartChildFragmentByLayoutID(
									getActivity(), bodyFragment,
									R.id.health_body_main);
							CommonUtillity.trackGoogleAnalytics(getActivity(),
									"Visualize_Report_Index_Details",
									"View_InbodyIndex_Chart", main_id, 0);
						}
					}
				}
			}
		}

		/**
		 * Holds the views of one item row; it is stored as the row's tag when first inflated.
		 */
		class ViewHolder {
			TextView name;
			TextView name_en;
			TextView value;
			ImageView iv_chart;
			RelativeLayout layout_color;
		}

	}
}
