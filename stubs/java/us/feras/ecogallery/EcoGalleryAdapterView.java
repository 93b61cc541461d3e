// Stand-in for the EcoGallery library's us.feras.ecogallery.EcoGalleryAdapterView: an adapter-backed view
// group that tells its OnItemSelectedListener which item is selected.
package us.feras.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemSelectedListener {
		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}

	public static final int INVALID_POSITION = -1;

	private OnItemSelectedListener onItemSelectedListener;

	public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public abstract int getSelectedItemPosition();

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	public final OnItemSelectedListener getOnItemSelectedListener() {
		return onItemSelectedListener;
	}

	protected void fireSelected(int position) {
		if (onItemSelectedListener == null) {
			return;
		}
		if (position == INVALID_POSITION) {
			onItemSelectedListener.onNothingSelected(this);
		} else {
			onItemSelectedListener.onItemSelected(this, getChildAt(position), position, getAdapter().getItemId(position));
		}
	}
}
