// Stand-in for the Facebook Android SDK's com.facebook.share.widget.ShareDialog. There is no Facebook app to
// post to: the dialog keeps what it was asked to share in lastShared.
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.share.model.ShareContent;

public class ShareDialog {

	public static ShareContent lastShared;

	public ShareDialog(Activity activity) {
	}

	public ShareDialog(Fragment fragment) {
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void show(ShareContent content) {
		lastShared = content;
	}
}
