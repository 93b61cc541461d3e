/*
 * Two-button message dialog inflated from dialog_ok_cancel with the R.style.dialog theme. Callers
 * set the message and each button's text and listener on TipDialog.Builder, then call create() and
 * show the result. Each button forwards its click to the caller's listener as BUTTON_POSITIVE or
 * BUTTON_NEGATIVE.
 */
package com.ralvador.hk.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvador.hk.R;

/**
 * A tip dialog with a message and two buttons (layout dialog_ok_cancel).
 */
public class TipDialog extends Dialog {

	public TipDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Holds the message, texts and listeners until create() copies them into the views.
	 */
	public static class Builder {
		private Context context;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public TipDialog create() {
			// The theme given here sets the dialog's window look.
			final TipDialog dialog = new TipDialog(context, R.style.dialog);
			// Inflated with no parent, then made the dialog's whole content.
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_ok_cancel, null);
			dialog.setContentView(view);
			((TextView) view.findViewById(R.id.txt_msg)).setText(message);
			// btn_ok reports BUTTON_POSITIVE and btn_cancel BUTTON_NEGATIVE, matching
			// AlertDialog's constants for the caller.
			bind(dialog, (Button) view.findViewById(R.id.btn_ok), positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bind(dialog, (Button) view.findViewById(R.id.btn_cancel), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		// The listener closes the dialog itself
		private void bind(final TipDialog dialog, Button button, String text, final DialogInterface.OnClickListener listener, final int which) {
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is called without a null check, so both setPositiveButton and
					// setNegativeButton must be given a listener before a button is clicked.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
