/*
 * Builds a full-width, focusable popup that lists the given apps as labels with each icon above
 * its name. A tap on an app dismisses the popup and reports that app's index in the apps list,
 * while the cancel view only dismisses.
 */
package com.ralvador.hk.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvador.hk.R;
import com.ralvador.hk.domain.AppInfoVo;

import java.util.List;

/** The share sheet: one icon and name per app; a tap closes it and hands the position back to the caller. */
public class ShareToPlat extends PopupWindow {

	public interface LikeIosMenuItemClickListener {
		void buttomMenuItemClick(int position);
	}

	public ShareToPlat(Context context, List<AppInfoVo> apps, final LikeIosMenuItemClickListener listener) {
		super(LayoutInflater.from(context).inflate(R.layout.view_share_to_plat, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View root = getContentView();
		LinearLayout appsLay = (LinearLayout) root.findViewById(R.id.share_apps);
		// Icons are scaled to 48 dp: at density 2.0 that is 96 px, and the padding on each side is
		// a quarter of it, 24 px.
		int iconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < apps.size(); i++) {
			final int position = i;
			TextView item = new TextView(context);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			item.setPadding(iconSize / 4, 0, iconSize / 4, 0);
			item.setText(apps.get(i).getAppName());
			Drawable icon = apps.get(i).getIcon();
			if (icon != null) {
				// setCompoundDrawables draws with the drawable's own bounds, so they are set here
				// to the icon size; apps with no icon show only their name.
				icon.setBounds(0, 0, iconSize, iconSize);
				item.setCompoundDrawables(null, icon, null, null);
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// position is the index into apps, captured for each item, so the caller can
					// map it back with apps.get(position).
					listener.buttomMenuItemClick(position);
				}
			});
			appsLay.addView(item);
		}
		root.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// a background lets a touch outside the sheet close it
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
	}
}
