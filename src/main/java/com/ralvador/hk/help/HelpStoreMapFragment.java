/*
 * Reads "lat" and "lng" from the fragment arguments, shows them as text, and on a button tap hands
 * a geo: URI to whatever app handles ACTION_VIEW for it.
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
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;

/**
 * Where a participating shop is: its coordinates, and a button that opens them in the device's map app.
 */
public class HelpStoreMapFragment extends AbstractFragment {

	public static Fragment newInstance(Context context) {
		return new HelpStoreMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_help_store_map, null);
		// Bundle.getDouble returns 0.0 for a missing key, so absent coordinates show and open as
		// 0.0, 0.0.
		final double lat = getArguments().getDouble("lat");
		final double lng = getArguments().getDouble("lng");
		((TextView) root.findViewById(R.id.txtLocation)).setText(lat + ", " + lng);
		root.findViewById(R.id.btnOpenMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The q= part repeats the coordinates so map apps put a marker there rather than
				// just centring the map.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng)));
			}
		});
		return root;
	}
}
