/*
 * Builds a Dialog that holds a NumberPicker showing the caller's strings, plus OK and cancel
 * buttons. The Builder collects the button texts and listeners. create() inflates the layout,
 * gives the wheel item indexes 0 to length-1, and wires each button to call its listener with the
 * dialog, or to dismiss the dialog when no listener was set. The wheel is kept in the Builder, so
 * a listener reads the choice through that same Builder.
 */
package com.ralvador.hk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.ralvador.hk.R;

/** A wheel picker dialog: the caller reads the chosen item with Builder.getWheelContent() in its button listener. */
public class WheelDialog extends Dialog {

	public WheelDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String[] items;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Set by create() and read by getWheelContent(); null until create() runs.
		 */
		private NumberPicker wheel;

		public Builder(Context context, String[] items) {
			this.context = context;
			this.items = items;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/** the item under the wheel */
		public String getWheelContent() {
			// Before create(), this falls back to the first item. After it, the picker value is an
			// index into items, so a value of 2 returns items[2].
			return items[wheel == null ? 0 : wheel.getValue()];
		}

		public WheelDialog create() {
			final WheelDialog dialog = new WheelDialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_wheel, null);
			wheel = (NumberPicker) layout.findViewById(R.id.wheel);
			wheel.setMinValue(0);
			// Picker values are indexes, so items must hold at least one string; three items give
			// the range 0..2.
			wheel.setMaxValue(items.length - 1);
			wheel.setDisplayedValues(items);
			// Scrolling past the last item stops there instead of wrapping to the first.
			wheel.setWrapSelectorWheel(false);

			Button btnOk = (Button) layout.findViewById(R.id.wheel_ok);
			if (positiveButtonText != null) {
				btnOk.setText(positiveButtonText);
			}
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positiveButtonClickListener != null) {
						// A listener replaces the default dismiss, so it must close the dialog
						// itself if that is wanted.
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					} else {
						dialog.dismiss();
					}
				}
			});
			Button btnCancel = (Button) layout.findViewById(R.id.wheel_cancel);
			if (negativeButtonText != null) {
				btnCancel.setText(negativeButtonText);
			}
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeButtonClickListener != null) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					} else {
						dialog.dismiss();
					}
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
