/*
 * Lets the user rate an item from one to five stars, add a nickname and a comment, and post this
 * as a review to a web service. The five star images share one click handler: changeSelectStars
 * repaints them and records the count and the isMarked flag, which submit later reads to validate
 * the input and build the request. As a ProgressFragment, the view built in onCreateView is only
 * installed as content in onActivityCreated. A successful reply shows a toast, broadcasts the
 * "refreshLeaveMessage" action and pops this fragment off the back stack.
 */
package com.ralvador.hk.solution;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AppController;
import com.ralvador.hk.ProgressFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.taker.CommonUtillity;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveMessageMainFragment extends ProgressFragment implements OnClickListener {

	private FontUtil mFontUtil;
	private TextView txtTitle;
	private View root;
	private LinearLayout layout_stars;
	private RelativeLayout btn_submit;
	private EditText edit_nickname;
	private EditText edit_comment;
	private ImageView iv_star1;
	private ImageView iv_star2;
	private ImageView iv_star3;
	private ImageView iv_star4;
	private ImageView iv_star5;
	private String supplementId;
	private int selectStartCount = 0;
	private boolean isMarked = false;

	/**
	 * The id is stored only when non-empty; otherwise the fragment has no arguments and
	 * supplementId stays null.
	 */
	public static Fragment newInstance(Context context, String groupsupplementId) {
		Fragment f = new LeaveMessageMainFragment();
		if (groupsupplementId != null && !groupsupplementId.equals("")) {
			Bundle b = new Bundle();
			b.putString("supplementId", groupsupplementId);
			f.setArguments(b);
		}
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_leave_message_main, null);
		TraceUtil.sendScreenToAnalytics(
				(AppController) getActivity().getApplication(),"Product_WOM_Reply");
		initView(root);
		setListener();
		// Returns the view from super.onCreateView rather than root; root is handed over later in
		// onActivityCreated through setContentView.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(root);
		setEmptyText(R.string.empty);
		// Content is shown at once because nothing loads when the screen opens; the loading state
		// appears only while submit waits for the server.
		setContentShown(true);
	}

	private void initView(View root) {
		btn_submit = (RelativeLayout) root.findViewById(R.id.layout_submit);
		edit_nickname = (EditText) root.findViewById(R.id.edit_nickname);
		edit_comment = (EditText) root.findViewById(R.id.edit_comment);
		layout_stars = (LinearLayout) root.findViewById(R.id.layout_stars);
		iv_star1 = (ImageView) root.findViewById(R.id.iv_star1);
		iv_star2 = (ImageView) root.findViewById(R.id.iv_star2);
		iv_star3 = (ImageView) root.findViewById(R.id.iv_star3);
		iv_star4 = (ImageView) root.findViewById(R.id.iv_star4);
		iv_star5 = (ImageView) root.findViewById(R.id.iv_star5);
		if (getArguments() != null) {
			supplementId = getArguments().getString("supplementId");
		}
	}

	private void initFont() {
		mFontUtil = new FontUtil();
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
	}

	private void setListener() {
		btn_submit.setOnClickListener(this);
		iv_star1.setOnClickListener(this);
		iv_star2.setOnClickListener(this);
		iv_star3.setOnClickListener(this);
		iv_star4.setOnClickListener(this);
		iv_star5.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_star1:
			changeSelectStars(1);
			break;
		case R.id.iv_star2:
			changeSelectStars(2);
			break;
		case R.id.iv_star3:
			changeSelectStars(3);
			break;
		case R.id.iv_star4:
			changeSelectStars(4);
			break;
		case R.id.iv_star5:
			changeSelectStars(5);
			break;
		case R.id.layout_submit:
			submit();
			break;
		}
	}

	private void changeSelectStars(int current) {
		isMarked = true;
		// Children of layout_stars are cast to ImageView by index, so the layout must hold only
		// the star images, in order. Example: current 3 with five stars paints indexes 0 to 2
		// green and 3 and 4 gray, and sets selectStartCount to 3.
		for (int i = 0; i < layout_stars.getChildCount(); i++) {
			if (i < current) {
				((ImageView) layout_stars.getChildAt(i)).setImageResource(R.drawable.nutrition_products_start_green);
				// current is at least 1 when it comes from onClick, so index 0 always passes and
				// the count is always set.
				selectStartCount = current;
			} else {
				((ImageView) layout_stars.getChildAt(i)).setImageResource(R.drawable.nutrition_products_start_gray);
			}
		}
	}

	private void submit() {
		String nickName = edit_nickname.getText().toString();
		String comment = edit_comment.getText().toString();
		// The comment is trimmed, so input of only whitespace counts as empty. This check runs
		// before the rating check, so a user who leaves out both sees only the comment prompt. The
		// nickname is not checked and may be sent empty.
		if (edit_comment.getText().toString().trim().length() <= 0) {
			Toast.makeText(getActivity(), getString(R.string.please_full_comment), Toast.LENGTH_SHORT).show();
		} else if (!isMarked) {
			Toast.makeText(getActivity(), getString(R.string.please_give_mark), Toast.LENGTH_SHORT).show();
		} else {
			showLoading();
			// Body shape: {"request": {"apikey", "FWtoken", "data": {supplementId, nickName,
			// comment, noOfStar}}}. A null supplementId makes put drop that key from data.
			JSONObject total = new JSONObject();
			JSONObject request = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				request.put("apikey", 123);
				request.put("FWtoken", CommonUtillity.APP_TOKEN);
				data.put("supplementId", supplementId);
				data.put("nickName", nickName);
				data.put("comment", comment);
				data.put("noOfStar", selectStartCount);
				request.put("data", data);
				total.put("request", request);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://api.example/AppWS/WCFService.svc/Update/SupplementReview", total, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The reply can arrive after the fragment is detached, when
							// getActivity would return null, so the handler returns early in that
							// case.
							if (!isAdded()) return;
							Log.e("LeaveMessage", response.toString());
							if(CommonUtillity.requestSuccess(response)){
								Toast.makeText(getActivity(), getString(R.string.leavemessage_success), Toast.LENGTH_SHORT).show();
								sendBroadCast();
								getActivity().getSupportFragmentManager().popBackStack();
							}else{
								Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
							}
							// popBackStack is asynchronous, so the fragment is still attached when
							// this runs.
							closeLoading();
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network failure or timeout is only logged and no toast is shown;
							// the loading state is still closed.
							Log.e("LeaveMessage", "error",error);
							closeLoading();
						}
					});
			// Sets a 20 second timeout with zero retries, so Volley sends each review once even if
			// the server is slow.
			jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// The request is queued with the endpoint path as its tag.
			AppController.getInstance().addToRequestQueue(jsonObjReq, "/Update/SupplementReview");
		}
	}
	
	private void sendBroadCast(){
		Intent intent =new Intent();
		intent.setAction("refreshLeaveMessage");
		getActivity().sendBroadcast(intent);
	}

}
