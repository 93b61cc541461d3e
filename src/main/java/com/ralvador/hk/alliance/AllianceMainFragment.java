/*
 * Serves as the alliance landing screen with two buttons: one pushes AllianceAddFriendsFragment as
 * a child fragment through FragmentHelper, and the other opens a SelectFriendsDialog built on this
 * fragment's root view.
 */
package com.ralvador.hk.alliance;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.SelectFriendsDialog;

public class AllianceMainFragment extends AbstractFragment implements
		View.OnClickListener {

	/**
	 * Root view kept from onCreateView so onClick can hand it to the dialog.
	 */
	private View v;
	private LinearLayout alliance_add_friends_bt;
	private LinearLayout alliance_select_friends_bt;

	public static Fragment newInstance(Context context) {
		Fragment fragment = new AllianceMainFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_fellow_alliance, null);
		initView(v);
		return v;
	}

	private void initView(View view) {
		alliance_add_friends_bt = (LinearLayout) view
				.findViewById(R.id.alliance_add_friends_bt);
		alliance_select_friends_bt = (LinearLayout) view
				.findViewById(R.id.alliance_select_friends_bt);
		alliance_add_friends_bt.setOnClickListener(this);
		alliance_select_friends_bt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.alliance_add_friends_bt:
			Fragment addFriendsFragmeng = AllianceAddFriendsFragment
					.newInstance(getActivity());
			FragmentHelper.startChildFragment(getActivity(),
					addFriendsFragmeng);
			break;
		case R.id.alliance_select_friends_bt:
			// this.v is needed because onClick's parameter v shadows the field, and the dialog
			// gets the fragment root rather than the tapped button.
			new SelectFriendsDialog(getActivity(),this.v,null).show();
			break;
		}

	}
}
