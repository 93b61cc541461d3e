/*
 * Displays one page of the diet-plan pager: a single text view showing the date label that its
 * factory stores in the fragment arguments. The label is read from the arguments while the view is
 * created, so a fragment rebuilt by the pager adapter shows the same label again.
 */
package com.ralvador.hk.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;

public class DietPlan_vpFragment extends AbstractFragment implements
        OnClickListener {

	private TextView tx_date;
	/**
	 * new instance
	 * 
	 * @param context
	 * @return
	 */
	public static Fragment newInstance(Context context, String date) {
		// The context parameter is not used; the date travels in the argument bundle, which the
		// framework restores when it recreates the fragment.
		Fragment f = new DietPlan_vpFragment();
		Bundle b = new Bundle();
		b.putString("date", date);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragmet_diet_vp, null);

		initView(root);

		setListener();

		return root;
	}

	private void setListener() {

	}

	private void initView(ViewGroup root) {
		tx_date = (TextView) root.findViewById(R.id.tx_date);

		// Data is applied here, during onCreateView, so tx_date must be found before initData
		// runs.
		initData();
	}

	private void initData() {
		// A missing argument bundle or date key leaves whatever text the layout gives tx_date.
		if(getArguments()!=null){
			String date = getArguments().getString("date");
			if(date!=null){
				tx_date.setText(date);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}

	}

}
