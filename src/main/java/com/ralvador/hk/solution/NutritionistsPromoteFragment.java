/*
 * Displays a fixed layout with no data of its own: newInstance passes no arguments, and initView
 * and setListener add nothing, so all that appears comes from the inflated layout.
 */
package com.ralvador.hk.solution;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;

public class NutritionistsPromoteFragment extends AbstractFragment implements OnClickListener {

	private FontUtil mFontUtil;
	private TextView txtTitle;
	private LinearLayout layout_FatLastUpdate;
	
	public static Fragment newInstance(Context context) {

		Fragment f = new NutritionistsPromoteFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters on the layout's root element are not
		// resolved against the container.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_nutritionists_suggest, null);
		initView(root);
		setListener();
		return root;
	}
	
	private void initView(View root) {

	}

	private void initFont() {
		mFontUtil = new FontUtil();
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
	}
	
	private void setListener() {
	}


	@Override
	public void onClick(View view) {
		view.getId();
	}

	

}
