/*
 * Builds, in the constructor, an AlertDialog with a message, an optional title and one OK button;
 * show() displays it. The caller's listener receives the OK click.
 */
package com.ralvador.hk.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * A message dialog with an optional title and an OK button.
 */
public class DialogUtil {

	private AlertDialog mAlertDialog;

	public DialogUtil(Context context, String title, DialogInterface.OnClickListener onOk, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// An empty or null title leaves the dialog without a title bar.
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onOk);
		mAlertDialog = builder.create();
		// A tap outside the dialog cancels it without calling onOk.
		mAlertDialog.setCanceledOnTouchOutside(true);
	}

	public void show() {
		mAlertDialog.show();
	}
}
