/*
 * Shows one help section, chosen by an integer position stored in the fragment's arguments.
 * newInstance(Context, int) writes the position, onCreate reads it into a field, onCreateView
 * inflates the matching layout and reports a screen name, and initView wires up the views. Only
 * the shop-information section (position 3) gets handlers. Its four address labels call gotoMap,
 * which looks up hard-coded coordinates and starts HelpStoreMapFragment. Its four phone labels log
 * a click and start a call intent.
 */
package com.ralvador.hk.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.taker.CommonUtillity;

public class HelpProblem extends AbstractFragment implements View.OnClickListener {

	/**
	 * Bundle key shared by newInstance, which writes the section number, and onCreate, which reads
	 * it back.
	 */
	private static final String ARG_POSITION = "position";

	private TextView address_1;
	private TextView address_2;
	private TextView address_3;
	private TextView address_4;

	private TextView call_1;
	private TextView call_2;
	private TextView call_3;
	private TextView call_4;

	private RelativeLayout layout_1;
	private RelativeLayout layout_2;
	private RelativeLayout layout_3;
	private RelativeLayout layout_4;
	private RelativeLayout layout_5;
	private RelativeLayout layout_6;

	/**
	 * Section number. Values 1 to 5 each select their own branch in onCreateView and initView, and
	 * every other value goes to the final else branch.
	 */
	private int position;

	// 1:使用教學，2：常見問題，3：Smart Health 活動商戶資料，4：使用條款，5：免責聲明 , 6：關於 Smart Health
	public static Fragment newInstance(Context cxt, int position) {

		Fragment f = new HelpProblem();

		// The arguments are set before the fragment is attached, so onCreate can read the position
		// from them.
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);

		return f;
	}

	public static Fragment newInstance(Context cxt) {

		Fragment f = new HelpProblem();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bundle.getInt returns 0 when the key is missing. Zero matches none of 1 to 5, so
		// onCreateView takes its else branch and shows help_disclaimer with the
		// Help_About_SmartHealth screen name.
		position = getArguments().getInt(ARG_POSITION);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = null;
		if (position == 1) {

			TraceUtil.sendScreenToAnalytics(mApp, "Help_Tutorial");

		} else if (position == 2) {

			root = (ViewGroup) inflater.inflate(R.layout.help_question, null);

			TraceUtil.sendScreenToAnalytics(mApp, "Help_FAQ");

		} else if (position == 3) {
			root = (ViewGroup) inflater.inflate(R.layout.help_store, null);

			TraceUtil.sendScreenToAnalytics(mApp, "Help_Shop_Information");

		} else if (position == 4) {
			root = (ViewGroup) inflater.inflate(R.layout.help_use_term, null);

			TraceUtil.sendScreenToAnalytics(mApp, "Help_TNC");

		} else if (position == 5) {
			root = (ViewGroup) inflater.inflate(R.layout.help_disclaimer, null);

			TraceUtil.sendScreenToAnalytics(mApp, "Help_Disclaimer");

		} else {
			// Position 6 and any value outside 1 to 5 reuse the disclaimer layout but report a
			// different screen name from position 5.
			root = (ViewGroup) inflater.inflate(R.layout.help_disclaimer, null);

			TraceUtil.sendScreenToAnalytics(mApp, "Help_About_SmartHealth");

		}

		// The position is passed as an argument. initView's parameter shadows the field and holds
		// the same value.
		initView(root, position);

		return root;
	}

	/**
	 * Branches 1, 2, 4, 5 and the else are empty, so those layouts get no handlers here.
	 */
	private void initView(View root, int position) {

		if (position == 1) {

		} else if (position == 2) {

		} else if (position == 3) {

			address_1 = (TextView) root.findViewById(R.id.shop_position_tv_1);
			call_1 = (TextView) root.findViewById(R.id.shop_phone_tv_1);
			// Each address label passes its shop index (1 to 4) to gotoMap, which turns the index
			// into coordinates.
			address_1.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					gotoMap(1); 

				}
				
			});
			call_1.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
							"Click_Tel", "", 0);
					
					// On Android, ACTION_CALL places the call directly instead of opening the
					// dialer, and it needs the CALL_PHONE permission to do so.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+"20000001"));
					startActivity(intent);
					
				}
				
			});

			address_2 = (TextView) root.findViewById(R.id.shop_position_tv_2);
			call_2 = (TextView) root.findViewById(R.id.shop_phone_tv_2);
			address_2.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					gotoMap(2); 
					
				}
				
			});
			call_2.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
							"Click_Tel", "", 0);
					
					Intent intent = new Intent(Intent.ACTION_CALL);
					// Dials the same string as call_1. call_3 and call_4 each dial a different
					// one.
					intent.setData(Uri.parse("tel:"+"20000001"));   
					startActivity(intent);
					
				}
				
			});
			
			
			address_3 = (TextView) root.findViewById(R.id.shop_position_tv_3);
			call_3 = (TextView) root.findViewById(R.id.shop_phone_tv_3);
			address_3.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					gotoMap(3); 
					
				}
				
			});
			call_3.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
							"Click_Tel", "", 0);
					
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+"20000002"));   
					startActivity(intent);
					
				}
				
			});
			
			
			address_4 = (TextView) root.findViewById(R.id.shop_position_tv_4);
			call_4 = (TextView) root.findViewById(R.id.shop_phone_tv_4);
			address_4.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					gotoMap(4); 
					
				}
				
			});
			call_4.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					CommonUtillity.trackGoogleAnalytics(getActivity(), "Help",
							"Click_Tel", "", 0);
					
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+"20000003"));   
					startActivity(intent);
					
				}
				
			});
			

		} else if (position == 4) {

		} else if (position == 5) {

		} else {

		}
	}

	/**
	 * Logs the map click and maps the shop index to a latitude and longitude pair. It then puts
	 * that pair in a bundle and starts HelpStoreMapFragment in the help_main container.
	 */
	private void gotoMap(int pram) {
		CommonUtillity.trackGoogleAnalytics(getActivity(), "Help", "Click_Map", "", 0);
		
		// An index outside 1 to 4 goes to the default branch and leaves both values at 0. For
		// example, gotoMap(7) sends lat 0 and lng 0.
		double lat = 0;
		double lng = 0;
		switch (pram) {
		case 1:
			lat = 22.318120;
			lng = 114.168177;
			break;
		case 2:
			lat = 22.296313;
			lng = 114.169851;
			break;
		case 3:
			lat = 22.278172;
			lng = 114.182247;
			break;
		case 4:
			lat = 22.277217;
			lng = 114.164339;
			break;

		default:
			break;
		}
		

		Fragment mHelpStoreMapFragment = HelpStoreMapFragment.newInstance(getActivity());
		
		// The map fragment gets the coordinates only through this bundle, under the keys lat and
		// lng.
		Bundle bundle = new Bundle();
		bundle.putDouble("lat", lat);
		bundle.putDouble("lng", lng);
		
		mHelpStoreMapFragment.setArguments(bundle);

		FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(),
				mHelpStoreMapFragment, R.id.help_main);

	}

	@Override
	public void onClick(View v) {
		// The only case is layout_1, and it takes no action.
		switch (v.getId()) {
		case R.id.layout_1:

			break;
		}
	}

}
