/*
 * Shows one supplement's name, price, star rating and first image inside a progress-style
 * fragment. The caller passes a JSON array of product ids and an index. While the view is being
 * built, initData posts a Get/Supplements request and keeps, in list, the returned objects whose
 * id equals the array entry at that index. setData and setOneProduct then copy those objects'
 * fields onto the views. onActivityCreated installs the inflated layout as the content and hides
 * it, and the response and error callbacks show it again.
 */
package com.ralvador.hk.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AppController;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.taker.CommonUtillity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailItemFragment extends ProgressFragment implements View.OnClickListener {

	private View root;
	private ViewPager vpHealthBlind;
	private TextView txtTitle;
	private TextView tx_name;
	
	private TextView tx_price;
	private LinearLayout layout_stars;
	private LinearLayout layout_FatLastUpdate;
	private ImageView iv_mediaLib;

	private JSONArray array;
	private ArrayList<JSONObject> list = new ArrayList<JSONObject>();

	private FontUtil mFontUtil;

	/**
	 * The id array is stored as JSON text and parsed back by initData, and position selects which
	 * entry's id is matched against the server data.
	 */
	public static Fragment newInstance(Context context, JSONArray dataArray, int position) {
		Fragment f = new ProductDetailItemFragment();
		Bundle bundle = new Bundle();
		bundle.putString("dataArray", dataArray.toString());
		bundle.putInt("position", position);
		f.setArguments(bundle);
		return f;
	}

	public ProductDetailItemFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is kept in root instead of being returned; ProgressFragment's own
		// view is returned, and onActivityCreated later sets root as its content.
		root = (ViewGroup) inflater.inflate(R.layout.product_detail_item, null);
		initView(root);
		setListener();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(root);
		setEmptyText(R.string.empty);
		// The content stays hidden, so only the progress state shows, until a network callback
		// calls setContentShown(true).
		setContentShown(false);
	}

	private void initView(View root) {

		tx_name = (TextView) root.findViewById(R.id.tx_name);

		tx_price = (TextView) root.findViewById(R.id.tx_price);

		layout_stars = (LinearLayout) root.findViewById(R.id.layout_stars);

		iv_mediaLib = (ImageView) root.findViewById(R.id.iv_mediaLib);
		
		// initData runs from here, so the request is queued during onCreateView, after the views
		// it fills have already been looked up.
		initData();
	}

	private void initFont() {
		mFontUtil = new FontUtil();
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
	}

	private void setListener() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	/**
	 * 设置数据
	 */
	private void initData() {
		// position must be a valid index into the parsed array; otherwise the first getString in
		// the response throws JSONException, which is caught and leaves list unchanged.
		int position = getArguments().getInt("position");
		String dataArray=getArguments().getString("dataArray");
		if (dataArray != null && dataArray.length() > 0) {
			try {
				array = new JSONArray(dataArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// No request is sent when the argument was missing, failed to parse or held no entries,
		// and in that case the content is never shown.
		if (array != null && 0 < array.length()) {
			JSONObject total = new JSONObject();
			JSONObject request = new JSONObject();
			try {
				request.put("apikey", 123);
				// lastModifiedAt is a fixed value here, not a stored server time.
				request.put("lastModifiedAt", "0001-01-01 00:00:00");
				total.put("request", request);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://api.example/AppWS/WCFService.svc/" + "Get/Supplements", total,

					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// The reply is dropped once the fragment is detached, because
							// getString and getActivity below need an attached fragment.
							if (!isAdded()) return;
							Log.e("/Get/Supplements", response.toString());

							if (CommonUtillity.requestSuccess(response)) {

								try {
									if (response.has("response")) {
										JSONObject responseJSONObject = response.getJSONObject("response");
										if (responseJSONObject.has("data")) {
											JSONArray data = responseJSONObject.getJSONArray("data");
											for (int i = 0; i < data.length(); i++) {
												JSONObject object = data.getJSONObject(i);
												if (object.has("id")) {
													String id = object.getString("id");

													// Example: with array ["12","15"] and position 1,
													// only data objects whose id is "15" are kept.
													if (id.equals(array.getString(position))) {
														list.add(object);
													}
												}
											}
										}
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
								// If nothing matched, the views keep their layout defaults, but
								// the content is still shown below.
								if (list.size() > 0) {
									setData();
								}

							} else {
								Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
							}
							setContentShown(true);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// A failure is only logged; the content is shown with unfilled views.
							Log.e("/Get/Supplements", "error", error);
							setContentShown(true);
						}
					});
			// Allows a 20-second timeout and zero retries.
			jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// add the request object to the queue to be executed
			AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/Supplements");

		}

	}

	/**
	 * Every matching object writes to the same views, so when several match, the last one's values
	 * remain.
	 */
	private void setData() {
		for (int i = 0; i < list.size(); i++) {
			JSONObject object = list.get(i);
			if (object != null) {
				setOneProduct(object);
			}
		}
	}

	/**
	 * Each field is optional, and an absent field leaves its view unchanged. Any exception ends
	 * the method, so a non-numeric noOfStar also skips the image, and an empty mediaLib array
	 * throws at index 0 and is swallowed.
	 */
	private void setOneProduct(JSONObject object) {
		try {
			if (object.has("name")) {
				tx_name.setText(object.getString("name"));
			}
			if (object.has("price")) {
				// For example, a price of "120" is shown as "HK$120".
				tx_price.setText("HK$" + object.getString("price"));

			}
			if (object.has("noOfStar")) {
				int count = Integer.parseInt(object.getString("noOfStar"));
				initStars(count);
			}
			if (object.has("mediaLib")) {
				JSONArray mediaLib = object.getJSONArray("mediaLib");
				if (mediaLib.getJSONObject(0).has("url")) {

					String url = mediaLib.getJSONObject(0).getString("url");
					AppController.getInstance().getImageLoader().get(url, ImageLoader.getImageListener(iv_mediaLib, 0, 0));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A count above 4 leaves the stars as the layout draws them. Otherwise the first count
	 * children of layout_stars, which must be ImageViews, get the green drawable; for example, 3
	 * colours children 0 to 2.
	 */
	private void initStars(int count) {
		if (count <= 4) {
			for (int i = 0; i < count; i++) {
				((ImageView) layout_stars.getChildAt(i)).setImageResource(R.drawable.nutrition_products_start_green);
			}
		}

	}

}
