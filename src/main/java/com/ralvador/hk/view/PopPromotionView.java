/*
 * Shows a promotion dialog whose image is fetched through the app's shared Volley ImageLoader and
 * whose text is hidden when empty. Tapping the image or the text dismisses the dialog and passes
 * the toAppPage given to showDialog to the OnMenuCheckChange, so setOnMenuCheckChange must be
 * called before any tap.
 */
package com.ralvador.hk.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;

/** The promotion pop-up of the home screen: tapping the promotion hands its ToAppPage back, close dismisses. */
public class PopPromotionView extends Dialog {

	public interface OnMenuCheckChange {
		void check(String toapppage);
	}

	private OnMenuCheckChange onMenuCheckChange;
	private ImageView ivPromotion;
	private TextView txtPromotion;

	public PopPromotionView(Context context, int themeResId) {
		super(context, themeResId);
		setContentView(R.layout.pop_promotion);
		ivPromotion = (ImageView) findViewById(R.id.pop_promotion_image);
		txtPromotion = (TextView) findViewById(R.id.pop_promotion_text);
		findViewById(R.id.pop_promotion_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setOnMenuCheckChange(OnMenuCheckChange onMenuCheckChange) {
		this.onMenuCheckChange = onMenuCheckChange;
	}

	public void showDialog(String imageUrl, String promotionText, final String toAppPage) {
		// Resource ids of 0 mean no placeholder and no error image, so the view keeps its current
		// image until the bitmap arrives.
		AppController.getInstance().getImageLoader().get(imageUrl, ImageLoader.getImageListener(ivPromotion, 0, 0));
		txtPromotion.setText(promotionText);
		txtPromotion.setVisibility(TextUtils.isEmpty(promotionText) ? View.GONE : View.VISIBLE);
		// One listener serves both views, and the dialog closes before the page is handed on.
		View.OnClickListener toPromotion = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onMenuCheckChange.check(toAppPage);
			}
		};
		ivPromotion.setOnClickListener(toPromotion);
		txtPromotion.setOnClickListener(toPromotion);
		show();
	}
}
