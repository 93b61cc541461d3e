/*
 * Shows one block of HTML-formatted text taken from a JSON object given at creation. newInstance
 * stores the object as a JSON string argument under "object", and onCreateView inflates the layout
 * and has initView parse that string back and render its "description" field into the content
 * view. If the argument is missing or the description is missing or empty, the layout's own text
 * stays; malformed JSON is only printed to the log.
 */
package com.ralvador.hk.solution;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Body_fat_scheme_vpmessageFragment extends AbstractFragment implements OnClickListener {

	private FontUtil mFontUtil;
	private TextView txtTitle;
	private LinearLayout layout_FatLastUpdate;
	private TextView tx_content;
	
	/**
	 * The JSONObject is kept as its string form because a Bundle cannot hold it directly; object
	 * must not be null, since toString is called on it.
	 */
	public static Fragment newInstance(Context context, JSONObject object) {

		Fragment f = new Body_fat_scheme_vpmessageFragment();
		Bundle b = new Bundle();
		b.putString("object", object.toString());
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_body_fat_scheme_message_vp, null);
		initView(root);
		setListener();
		return root;
	}
	
	private void initView(View root) {
		tx_content = (TextView) root.findViewById(R.id.tx_content);
		try {
			if (getArguments() != null) {
				String str = getArguments().getString("object");
				if (str != null && !str.equals("")) {
					JSONObject temp = new JSONObject(str);
					if (temp != null && temp.has("description")) {
						String description = temp.getString("description");
						if (description != null && !description.equals("")) {
							// Html.fromHtml turns the markup in the description into styled text,
							// so tags show as formatting rather than as literal characters.
							tx_content.setText(Html.fromHtml(description));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initFont() {
		mFontUtil = new FontUtil();
		txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
	}
	
	private void setListener() {
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}
	}

	

}
