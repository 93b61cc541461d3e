/*
 * Shows one meal-plan entry described by a JSON object: an icon for its type, its name, a list of
 * its plans and the first image of its media. newInstance stores the object as a string argument
 * under "hasdata". onCreateView inflates the layout, and initView binds the views and calls
 * initdata, which parses the argument and fills each part only when its key is present. The plans
 * array feeds the inner AppAdapter, which shows each plan's name in a row. A JSON error stops
 * filling at the failing key and is only printed to the log.
 */
package com.ralvador.hk.solution;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductMealPlanFragment extends AbstractFragment {

	private TextView tx_functions;
	private TextView tx_mealplan_name;
	private TextView tx_type;
	private TextView tx_features;
	private ImageView iv_type;
	private ListView lv_mealplan;
	private ImageView iv_mealplan;
	private AppAdapter madapter;
	private ImageView iv_mediaLib;
	
	public static Fragment newInstance(Context context, JSONObject object) {

		Fragment f = new ProductMealPlanFragment();
		Bundle bundle = new Bundle();
		bundle.putString("hasdata", object.toString());
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_product_mealplan, null);
		initView(root);
		return root;
	}

	private void initView(View root) {
		iv_type = (ImageView) root.findViewById(R.id.iv_type);
		lv_mealplan = (ListView) root.findViewById(R.id.lv_mealplan);
		tx_functions = (TextView) root.findViewById(R.id.tx_functions);
		tx_type = (TextView) root.findViewById(R.id.tx_type);
		iv_mediaLib = (ImageView) root.findViewById(R.id.iv_mediaLib);
		initdata();
	}

	private void initdata() {
		if(getArguments()!=null){
			JSONObject object;
			try {
				object = new JSONObject(getArguments().getString("hasdata"));
				if(object!=null){
					if(object.has("type")){
						String type = object.getString("type");
						// getString turns a numeric type into text, so 2 in the JSON matches "2".
						// "1", "4" and "5" all use the morning icon, "2" uses noon and "3" uses
						// night; any other value keeps the layout's default image.
						if (type.equals("1")) {
							iv_type.setImageResource(R.drawable.everyday_icon_morning);
						} else if (type.equals("2")) {
							iv_type.setImageResource(R.drawable.everyday_icon_noon);
						} else if (type.equals("3")) {
							iv_type.setImageResource(R.drawable.everyday_icon_night);
						} else if (type.equals("4")) {
							iv_type.setImageResource(R.drawable.everyday_icon_morning);
						} else if (type.equals("5")) {
							iv_type.setImageResource(R.drawable.everyday_icon_morning);
						}
					}
					if(object.has("name")){
						// The entry's name is written into tx_type.
						tx_type.setText(object.getString("name"));
					}
					if(object.has("plans")){
						JSONArray plans = object.getJSONArray("plans");
						// An empty plans array leaves the list without an adapter, so no rows are
						// shown.
						if(plans!=null&&plans.length()>0){
							madapter = new AppAdapter(getActivity(), plans);
							lv_mealplan.setAdapter(madapter);
							CommonUtillity.setListViewHeightBasedOnChildren(lv_mealplan);
						}
					}
					if(object.has("mediaLib")){
						JSONArray mediaLib = object.getJSONArray("mediaLib");
						// Only the first mediaLib entry is used, and only if it has a "url" key.
						if(mediaLib.length()>0&&mediaLib.getJSONObject(0)!=null&&mediaLib.getJSONObject(0).has("url")){
							String url = mediaLib.getJSONObject(0).getString("url");
							// Passing 0 as both the default and the error image leaves the view as
							// it is until the image arrives, and unchanged if loading fails.
							AppController.getInstance().getImageLoader().get(url, ImageLoader.getImageListener(iv_mediaLib, 0, 0));
						}
					}
						
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	class AppAdapter extends BaseAdapter {
		private JSONArray array = new JSONArray();
		private LayoutInflater mInflater;
		private Context context;

		public AppAdapter(Context context, JSONArray array) {
			super();
			this.context = context;
			this.array = array;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * One row for each plan object in the array.
		 */
		public int getCount() {
			return array.length();
		}

		/**
		 * Rows read the array by position directly, so getItem is not used to fill them and
		 * returns null.
		 */
		public ApplicationInfo getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated and its text view cached in a ViewHolder tag only when no recycled
			// view is offered; otherwise the cached holder is reused and findViewById is skipped.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.orderchallenge_mealplan_item, null);
				holder = new ViewHolder();
				holder.tx_mealplan = (TextView) convertView.findViewById(R.id.tx_mealplan);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject object = array.getJSONObject(position);
				if (object != null) {
					if (object.has("name")) {
						String name = object.getString("name");
						// A missing or empty name leaves the text as it was, so a recycled row
						// keeps the name it showed before.
						if (name != null && !name.equals("")) {
							holder.tx_mealplan.setText(name);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			TextView tx_mealplan;
		}
	}

}
