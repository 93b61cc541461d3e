package com.ralvador.hk.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;

/**
 * The "detail tag" row of a product: a static note about the product labels (nothing is handed over).
 */
public class ProdcutDetail_Tag extends AbstractFragment {

	public static Fragment newInstance(Context context) {
		return new ProdcutDetail_Tag();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_prodcut_detail_tag, null);
	}
}
