package com.ralvador.hk.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;

import org.json.JSONArray;

import us.feras.ecogallery.EcoGalleryAdapterView;

/**
 * A pager page whose data arrives as a JSONArray serialised to a string in its arguments and
 * parsed back in initView.
 */
public class Main_vpFragment extends AbstractFragment implements
        OnClickListener {

    /**
     * new instance
     *
     * @param context
     * @return
     */
    public static Fragment newInstance(Context context, JSONArray array) {
        Fragment f = new Main_vpFragment();
        Bundle b = new Bundle();
        // The array is stored as a string because a Bundle cannot hold a JSONArray. array must not
        // be null, since toString is called on it.
        b.putString("array", array.toString());
        f.setArguments(b);
        return f;
    }

    private TextView txtTitle;
    private FontUtil mFontUtil;
    private JSONArray array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.mainfragment_vp_item, null);

        initView(root);

        setListener();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void initView(View root) {
        try {
            if (getArguments() != null) {
                String temp = getArguments().getString("array");
                // A missing or empty string leaves array null. A parse failure is logged and also
                // leaves it null.
                if (temp != null && !temp.equals("")) {
                    array = new JSONArray(temp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * txtTitle must be assigned before this is called, or setTypeface is invoked on null.
     */
    public void initFont() {
        mFontUtil = new FontUtil();
        txtTitle.setTypeface(mFontUtil.getDefaultAPPText(getActivity()));
    }

    public void setListener() {

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            default:
                break;
        }

    }

    /**
     * The row count comes from setItem, not from a data list. Rows show their position with fixed
     * texts.
     */
    private class ListViewAdapter extends BaseAdapter implements EcoGalleryAdapterView.OnItemSelectedListener {

        private int templistSize = 0;

        private Context context;

        ListViewAdapter(Context context) {
            this.context = context;

        }

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            return templistSize;
        }

        public void setItem(int listSize) {
            this.templistSize = listSize;
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position) {

            // Both the item and its id are simply the position.
            return position;
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * Get a View that displays the data at the specified position in the data set.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view we want.
         * @param convertView The old view to reuse, if possible.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView;
            ViewHolder mViewHolder;

            // A recycled row carries its ViewHolder in its tag. New rows are inflated and tagged,
            // so main_page_solution_item must contain every id looked up below.
            if (convertView != null) {
                mView = convertView;
                mViewHolder = (ViewHolder) mView.getTag();
            } else {
                FontUtil mFontUtil = new FontUtil();
                mView = LayoutInflater.from(getActivity()).inflate(R.layout.main_page_solution_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.txtCount = (TextView) mView.findViewById(R.id.txtCount);
                mViewHolder.txtSign = (TextView) mView.findViewById(R.id.txtSign);
                mViewHolder.txtName = (TextView) mView.findViewById(R.id.txtName);
                mViewHolder.imgIcon = (ImageView) mView.findViewById(R.id.imgIcon);
                mViewHolder.imgTick = (ImageView) mView.findViewById(R.id.imgTick);
                mView.setTag(mViewHolder);
            }
            // Positions are zero-based, so the first row shows "0".
            mViewHolder.txtCount.setText(position + "");
            mViewHolder.txtSign.setText("hehe");
            mViewHolder.txtName.setText("Lactocillus");

            return mView;
        }

        @Override
        public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
        }

        class ViewHolder {
            TextView txtCount;
            TextView txtSign;
            TextView txtName;
            ImageView imgIcon;
            ImageView imgTick;
        }
    }


}
