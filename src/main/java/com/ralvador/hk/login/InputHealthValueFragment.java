/*
 * Collects a user's height, weight, waist and hip from four horizontally scrolling ruler pickers
 * and passes them as JSON to the next login step. Each picker's adapter is also its selection
 * listener. It reads the fragment's unit flags to choose its item count and labels, and on
 * selection writes the picked value into the fragment's value fields. The unit buttons flip a
 * flag, refresh the adapter and move the selection so the listener recomputes under the new unit.
 * The Next button reads those fields, builds one JSON string and opens LoginQAndAFragment with it,
 * passing on the cart-page flag.
 */
package com.ralvador.hk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.TraceUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user enter height, weight, waist and hip values.
 */
public class InputHealthValueFragment extends AbstractFragment implements View.OnClickListener {

    private TextView txtTitle, txtHeight, txtWeight, txtWaist, txtPad;
    private TextView btnNext;
    private ImageView btnIN, btnKG, btnCM, btnPadCM;
    private Gallery galleryHeight, galleryWeight, galleryWaist, galleryPad;
    private MyHeightAdapter myHeightAdapter;
    private TextView height_change_tv, weight_change_tv, txtWaist_change_tv, hip_change_tv;
    private MyWeightAdapter myWeightAdapter;
    private MyWaistAdapter myWaistAdapter;
    private MyHipAdapter myHipAdapter;
    private double selectedPos;
    /**
     * Holds the JSON strings handed to the next fragment. Each press of Next appends one, and
     * entries from earlier presses stay in the list.
     */
    private ArrayList<String> arrayList = new ArrayList<String>();
    /**
     * Height in whole centimetres, 140 to 290, written by MyHeightAdapter while the centimetre
     * ruler is active.
     */
    private int height_value;// cm
    /**
     * Height in inches with one decimal, 48.0 to 84.0, written while the inch ruler is active.
     */
    private double height_value_in;// in
    /**
     * Weight in kilograms, 40.0 to 221.0 in 0.1 steps, written while isweight_kg is true.
     */
    private double weight_value;
    /**
     * Holds whole pounds, 0 to 400, written while isweight_kg is false.
     */
    private double weight_value_in;
    /**
     * Waist in whole centimetres, 40 to 169.
     */
    private int waist_value;
    /**
     * Waist in whole inches, 0 to 100, stored as a double.
     */
    private double waist_value_in;
    /**
     * Hip in whole centimetres, 70 to 199.
     */
    private int hip_value;
    /**
     * Hip in whole inches, 0 to 100, stored as a double.
     */
    private double hip_value_in;

    /**
     * Each flag picks which unit its ruler shows and which value field getHealthData sends. All
     * start false, so height, waist and hip start in centimetres and weight starts in pounds.
     */
    private boolean isHeight_in = false;//Check the height unit
    private boolean isweight_kg = false;// Check the weight units
    private boolean isWaist_in = false;//Check the waistline unit
    private boolean isHip_in = false;//Check the hip line unit

    private FontUtil mFontUtil;

    /**
     * Read from the arguments in onCreateView, and forwarded to LoginQAndAFragment only when true.
     */
    private boolean isFromCartPage;

    /**
     * Returns a fragment with no arguments, so isFromCartPage stays false unless the caller sets
     * arguments before the fragment is shown.
     */
    public static Fragment newInstance(Context context) {
        Fragment f = new InputHealthValueFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_input_health_value, null);
        if (getArguments() != null) {
            isFromCartPage = getArguments().getBoolean("isFromCartPage", false);
        }
        TraceUtil.sendScreenToAnalytics(mApp, "Personal Info");
        // Views must be looked up before listeners and adapters are attached to them, so initView
        // runs first and initData last.
        initView(root);
        setListener();
        initData();
        return root;
    }

    private void initData() {
        // Each adapter is also registered as its gallery's OnItemSelectedListener, so one object
        // both draws the ruler and records the chosen value.
        myHeightAdapter = new MyHeightAdapter(getActivity());
        myWeightAdapter = new MyWeightAdapter(getActivity());
        myWaistAdapter = new MyWaistAdapter(getActivity());
        myHipAdapter = new MyHipAdapter(getActivity());
        galleryHeight.setAdapter(myHeightAdapter);
        galleryHeight.setOnItemSelectedListener(myHeightAdapter);
        // Unselected alpha 1 keeps off-centre items fully opaque, and zero spacing packs the tick
        // items with no gaps.
        galleryHeight.setUnselectedAlpha(1);
        galleryHeight.setSpacing(0);
        // Position 60 on the 151-item centimetre ruler is 140 + 60 = 200 cm.
        galleryHeight.setSelection(60);

        galleryWeight.setAdapter(myWeightAdapter);
        galleryWeight.setOnItemSelectedListener(myWeightAdapter);
        galleryWeight.setUnselectedAlpha(1);
        galleryWeight.setSpacing(0);
        // In the starting pound mode, position 110 is 110 lb.
        galleryWeight.setSelection(110);

        // No initial selection is set for the waist or hip galleries here.
        galleryWaist.setOnItemSelectedListener(myWaistAdapter);
        galleryWaist.setAdapter(myWaistAdapter);
        galleryWaist.setUnselectedAlpha(1);
        galleryWaist.setSpacing(0);

        galleryPad.setOnItemSelectedListener(myHipAdapter);
        galleryPad.setAdapter(myHipAdapter);
        galleryPad.setUnselectedAlpha(1);
        galleryPad.setSpacing(0);
    }

    private void initView(View root) {
        height_change_tv = (TextView) root.findViewById(R.id.height_change_tv);
        weight_change_tv = (TextView) root.findViewById(R.id.weight_change_tv);
        txtWaist_change_tv = (TextView) root.findViewById(R.id.txtWaist_change_tv);
        hip_change_tv = (TextView) root.findViewById(R.id.hip_change_tv);
        txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        txtHeight = (TextView) root.findViewById(R.id.txtHeight);
        txtWeight = (TextView) root.findViewById(R.id.txtWeight);
        txtWaist = (TextView) root.findViewById(R.id.txtWaist);
        txtPad = (TextView) root.findViewById(R.id.txtPad);
        btnNext = (TextView) root.findViewById(R.id.btnNext);
        btnIN = (ImageView) root.findViewById(R.id.btnIN);
        btnKG = (ImageView) root.findViewById(R.id.btnKG);
        btnCM = (ImageView) root.findViewById(R.id.btnCM);
        btnPadCM = (ImageView) root.findViewById(R.id.btnPadCM);
        galleryHeight = (Gallery) root.findViewById(R.id.galleryHeight);
        galleryWeight = (Gallery) root.findViewById(R.id.galleryWeight);
        galleryWaist = (Gallery) root.findViewById(R.id.galleryWaist);
        galleryPad = (Gallery) root.findViewById(R.id.galleryPad);
    }

    private void setListener() {
        btnIN.setOnClickListener(this);
        btnKG.setOnClickListener(this);
        btnCM.setOnClickListener(this);
        btnPadCM.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each unit button flips its flag and sets its unit text to the other unit, so the label
        // reads "cm" while inches are active. It then calls notifyDataSetChanged so getCount and
        // getView use the new unit, and finally moves the selection.
        switch (view.getId()) {
            case R.id.btnNext:
                getHealthData();
                break;
            case R.id.btnIN:
                if (isHeight_in) {
                    isHeight_in = false;
                    height_change_tv.setText("in");
                } else {
                    isHeight_in = true;
                    height_change_tv.setText("cm");
                }
                myHeightAdapter.notifyDataSetChanged();
                // Stepping one position past the current index makes the selection change, so
                // onItemSelected runs and fills the value field for the new unit. The index is
                // kept, not the measurement: 200 cm at position 60 becomes position 61, which the
                // inch ruler reads as 4 ft 6 in plus one tenth, giving 54.1.
                galleryHeight.setSelection(galleryHeight.getSelectedItemPosition() + 1);
                break;
            case R.id.btnKG:

                if (isweight_kg) {
                    isweight_kg = false;
                    weight_change_tv.setText("kg");
                } else {
                    isweight_kg = true;
                    weight_change_tv.setText("lb");
                }
                myWeightAdapter.notifyDataSetChanged();
                // Weight in kilograms for the current position
                weight_value = (galleryWeight.getSelectedItemPosition() * 0.1 + 40);
                // Weight in pounds for the current position
                weight_value_in = galleryWeight.getSelectedItemPosition();
                // The two assignments above use the index from before the step. The listener then
                // overwrites the field for the active unit with the value at the new position.
                galleryWeight.setSelection(galleryWeight.getSelectedItemPosition() + 1);

                break;
            case R.id.btnCM:

                if (isWaist_in) {
                    isWaist_in = false;
                    txtWaist_change_tv.setText("in");
                    myWaistAdapter.notifyDataSetChanged();
                } else {
                    isWaist_in = true;
                    txtWaist_change_tv.setText("cm");
                    myWaistAdapter.notifyDataSetChanged();
                    // Switching to inches first jumps to position 24, and the shared step below
                    // then moves one further.
                    galleryWaist.setSelection(24);
                }
                galleryWaist.setSelection(galleryWaist.getSelectedItemPosition() + 1);
                break;
            case R.id.btnPadCM:
                if (isHip_in) {
                    isHip_in = false;
                    hip_change_tv.setText("in");
                    myHipAdapter.notifyDataSetChanged();
                } else {
                    isHip_in = true;
                    hip_change_tv.setText("cm");
                    myHipAdapter.notifyDataSetChanged();
                    // Same as the waist: jump to position 36, then the shared step moves one
                    // further.
                    galleryPad.setSelection(36);
                }
                galleryPad.setSelection(galleryPad.getSelectedItemPosition() + 1);
                break;
        }

    }

    /**
     * Get the health information
     */
    @SuppressLint("LongLogTag")
    private void getHealthData() {
        try {
            // Builds {"unitType":[...]} holding four objects in the fixed order Height, Weight,
            // Waist, Hip. Each object has type, a unitType code and value as a string. The codes
            // are "1" inches, "2" centimetres, "3" pounds and "4" kilograms.
            JSONObject data = new JSONObject();
            JSONArray unitTypeArray = new JSONArray();
            for (int i = 0; i < 4; i++) {
                JSONObject object = new JSONObject();
                if (i == 0) {
                    object.put("type", "Height");
                    if (isHeight_in) {
                        object.put("unitType", "1");
                        // Appends four zeros to the double's text, so 73.5 becomes "73.50000" and
                        // 48.0 becomes "48.00000".
                        object.put("value", height_value_in + "0000");
                    } else {
                        object.put("unitType", "2");
                        // Whole centimetres are sent without decimals, e.g. "200".
                        object.put("value", height_value + "");
                    }
                }
                if (1 == i) {
                    object.put("type", "Weight");
                    if (isweight_kg) {
                        object.put("unitType", "4");
                        // Kilograms
                        object.put("value", weight_value + "");
                    } else {
                        object.put("unitType", "3");
                        // Pounds are sent as the double's text, so 110.0 gives "110.0".
                        object.put("value", weight_value_in + "");
                    }
                }
                if (2 == i) {
                    object.put("type", "Waist");
                    if (isWaist_in) {
                        object.put("unitType", "1");// Inches
                        String waistInches = waist_value_in + "";
                        // waist_value_in is a whole number, so its text ends in ".0". Dropping the
                        // last two characters sends "25" for 25.0.
                        object.put("value", waistInches.substring(0, waistInches.length() - 2));
                    } else {
                        object.put("unitType", "2");// Centimeters
                        // Centimetres get a fixed ".00" suffix, so 80 gives "80.00".
                        object.put("value", waist_value + ".00");
                    }
                }
                if (3 == i) {
                    object.put("type", "Hip");
                    if (isHip_in) {
                        object.put("unitType", "1");// Inches
                        String hipInches = hip_value_in + "";
                        // Same trimming as the waist: 95.0 is sent as "95".
                        object.put("value", hipInches.substring(0, hipInches.length() - 2));
                    } else {
                        object.put("unitType", "2");// Centimeters
                        object.put("value", hip_value + ".00");
                    }
                }
                unitTypeArray.put(object);
            }
            data.put("unitType", unitTypeArray);
            // The whole JSON goes in as one string, and the list, not the JSONObject, is what is
            // put into the bundle.
            arrayList.add(data.toString());
            LogUtil.w("max___", data.toString());
            Fragment mLoginQAndAActivity = LoginQAndAFragment.newInstance(getActivity());
            Bundle bundle = new Bundle();
            // The receiving fragment has to read this exact key spelling, "helathData".
            bundle.putSerializable("helathData", arrayList);
            // The flag is put only when true, so a non-cart flow leaves the key absent.
            if (isFromCartPage) {
                bundle.putBoolean("isFromCartPage", true);
            }
            mLoginQAndAActivity.setArguments(bundle);
            FragmentHelper.startLoginChildFragment(getActivity(), mLoginQAndAActivity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /************************
     * Height adaptor
     *************************/
    private class MyHeightAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private Context context;
        private int pos;

        MyHeightAdapter(Context context) {
            this.context = context;
        }

        /**
         * The inch ruler has one item per tenth of an inch from 48.0 to 84.0, which is 361 items.
         * The centimetre ruler has one item per centimetre from 140 to 290, which is 151 items.
         * Any flag change must be followed by notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return isHeight_in ? 361 : 151;//Inches and centimeters
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position alone. The shown value is computed from the
            // position and the active unit.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh pound_item2 row, and the holder only groups that row's
            // children for this call.
            ViewHolder mViewHolder = new ViewHolder();
            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.pound_item2, null);
            mViewHolder.txtCount = (TextView) mView.findViewById(R.id.txtCount);
            mViewHolder.txtSign = (TextView) mView.findViewById(R.id.txtSign);
            mViewHolder.imgLineLong = (ImageView) mView.findViewById(R.id.imgLineLong);
            mViewHolder.imgLineShort = (ImageView) mView.findViewById(R.id.imgLineShort);
            mViewHolder.lvText = (LinearLayout) mView.findViewById(R.id.lvText);

            if (isHeight_in) {
                if (position > 0) {
                    // Every tenth position marks a whole inch and gets a long tick with a
                    // feet-and-inches label. inch counts whole inches above 4 ft: position 250
                    // gives inch 25, foot 25/12 + 4 = 6, in 1, and the label 6'1".
                    if (position % 10 == 0) {
                        int inch = position / 10;
                        int foot = inch / (12) + 4;//Feet
                        int in = 0;
                        // The result is in = inch modulo 12, which is 0 when inch is a multiple of
                        // 12; position 120 reads 5'0".
                        if (inch % (12) != 0) {
                            if (inch / (12) > 0) {
                                in = inch - (inch / (12)) * (12);
                            } else {
                                in = inch;
                            }
                        }
                        mViewHolder.lvText.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineLong.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineShort.setVisibility(View.GONE);
                        StringBuffer data = new StringBuffer(foot + "'" + in + "\"");
                        mViewHolder.txtCount.setText(data);
                    } else {
                        mViewHolder.lvText.setVisibility(View.GONE);
                        mViewHolder.imgLineLong.setVisibility(View.GONE);
                        mViewHolder.imgLineShort.setVisibility(View.VISIBLE);
                        mViewHolder.txtCount.setText("");
                    }
                } else {
                    // Position 0 gets the 4'0" label without changing the visibility set in the
                    // layout.
                    mViewHolder.txtCount.setText("4'0\"");
                }
            } else {
                // Centimetre rows get a label at every multiple of 10 and on the last item, 290
                // cm.
                int height = position + 140;
                if (position > 0) {
                    if (height % 10 == 0 || position + 1 == getCount()) {
                        mViewHolder.lvText.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineLong.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineShort.setVisibility(View.GONE);
                        mViewHolder.txtCount.setText(height + "cm");
                    } else {
                        mViewHolder.lvText.setVisibility(View.GONE);
                        mViewHolder.imgLineLong.setVisibility(View.GONE);
                        mViewHolder.imgLineShort.setVisibility(View.VISIBLE);
                        mViewHolder.txtCount.setText("");
                    }
                } else {
                    mViewHolder.txtCount.setText(height + "cm");
                }
            }
            return mView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (isHeight_in) {
                if (position > 0) {
                    if (position % 10 == 0) {
                        int inch = position / 10;
                        int foot = inch / (12) + 4;
                        int in = 0;
                        if (inch % (12) != 0) {
                            if (inch / (12) > 0) {
                                in = inch - (inch / (12)) * (12);
                            } else {
                                in = inch;
                            }
                        }
                        // A whole-inch position gives foot*12 + in, so position 250 gives 73.0.
                        height_value_in = foot * 12 + in + 0d;
                    } else {
                        // Other positions build the number as text, whole inches then the tenths
                        // digit: position 255 gives inch 25, 6 ft 1 in, and "73.5", which is 73.5.
                        int inch = position / 10;
                        int foot = inch / (12) + 4;
                        int in = inch % 12;
                        height_value_in = Double.valueOf(foot * 12 + in + "." + (position % 10));
                    }
                } else {
                    // Position 0 is the 4 ft minimum, 48 inches.
                    height_value_in = 48.0;
                }
                // Formatting with US symbols and parsing back limits the value to two decimals. It
                // also keeps a '.' separator that Double.valueOf can parse whatever the device
                // locale.
                DecimalFormat df = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
                String st = df.format(height_value_in);
                height_value_in = Double.valueOf(st);
                LogUtil.w("\u9ad8\u5ea6\u2014\u2014\u2014\u2014inch\u2014\u2014\u2014\u2014", height_value_in + "");
            } else {
                // Position 60 gives 200 cm.
                height_value = position + 140;
                LogUtil.w("\u9ad8\u5ea6\u2014\u2014\u2014\u2014CM\u2014\u2014\u2014\u2014", height_value + "");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        class ViewHolder {
            TextView txtCount;
            TextView txtSign;
            ImageView imgLineLong;
            ImageView imgLineShort;
            LinearLayout lvText;

        }
    }

    /************************
     * The weight of the adaptor
     *************************/

    private class MyWeightAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private Context context;
        private int pos;

        MyWeightAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The kilogram ruler runs from 40.0 to 221.0 in 0.1 steps, which is 1811 items. The
            // pound ruler runs over whole pounds from 0 to 400, which is 401 items.
            return isweight_kg ? 1811 : 401;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = new ViewHolder();
            View mView;
            // Kilograms use the tick layout pound_item2, while pounds use pound_item3, where every
            // item shows its number.
            if (isweight_kg) {
                mView = LayoutInflater.from(getActivity()).inflate(R.layout.pound_item2, null);

                mViewHolder.txtCount = (TextView) mView.findViewById(R.id.txtCount);
                mViewHolder.txtSign = (TextView) mView.findViewById(R.id.txtSign);
                mViewHolder.imgLineLong = (ImageView) mView.findViewById(R.id.imgLineLong);
                mViewHolder.imgLineShort = (ImageView) mView.findViewById(R.id.imgLineShort);
                mViewHolder.lvText = (LinearLayout) mView.findViewById(R.id.lvText);
                double weight = (position * 0.1 + 40);
                if (position > 0) {

                    // Whole kilograms get a long tick and a label, so position 10 gives 41.0,
                    // labelled "41.0kg".
                    if ((weight * 10) % 10 == 0) {
                        mViewHolder.lvText.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineLong.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineShort.setVisibility(View.GONE);
                        mViewHolder.txtCount.setText(weight + "kg");
                    } else {
                        mViewHolder.lvText.setVisibility(View.GONE);
                        mViewHolder.imgLineLong.setVisibility(View.GONE);
                        mViewHolder.imgLineShort.setVisibility(View.VISIBLE);
                        mViewHolder.txtCount.setText("");
                    }

                } else {
                    mViewHolder.txtCount.setText(weight + "kg");
                }

            } else {
                mView = LayoutInflater.from(getActivity()).inflate(R.layout.pound_item3, null);
                mViewHolder.txtCount = (TextView) mView.findViewById(R.id.weight_tv);

                // A pound value equals its position, so position 110 reads "110lb".
                int mWeight = position + 0;
                mViewHolder.txtCount.setText(mWeight + "lb");
            }

            return mView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (isweight_kg) {
                // position * 0.1 can carry binary rounding error, e.g. 3 * 0.1 is
                // 0.30000000000000004. The value is therefore rounded to two decimals by
                // formatting with US symbols and parsing back.
                weight_value = position * 0.1 + 40;
                DecimalFormat df = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
                String st = df.format(weight_value);
                weight_value = Double.valueOf(st);
                LogUtil.w("\u4f53\u91cd\u5343\u514b\u2014\u2014\u2014\u2014", weight_value + "");
            } else {
                weight_value_in = position;
                // For a whole number of pounds, this one-decimal round trip leaves the value
                // unchanged.
                DecimalFormat df = new DecimalFormat(".#", DecimalFormatSymbols.getInstance(Locale.US));
                String st = df.format(weight_value_in);
                weight_value_in = Double.valueOf(st);
                LogUtil.w("\u4f53\u91cd\u82f1\u9551\u2014\u2014\u2014\u2014", weight_value_in + "");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        class ViewHolder {
            TextView txtCount;
            TextView txtSign;
            ImageView imgLineLong;
            ImageView imgLineShort;
            LinearLayout lvText;

        }
    }

    /************************
     * Waist adapter
     *************************/
    private class MyWaistAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private Context context;
        private int pos;

        MyWaistAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The inch ruler covers whole inches 0 to 100, which is 101 items. The centimetre
            // ruler covers 40 to 169 cm, which is 130 items.
            return isWaist_in ? 101 : 130;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = new ViewHolder();
            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.pound_item2, null);
            mViewHolder.txtCount = (TextView) mView.findViewById(R.id.txtCount);
            mViewHolder.txtSign = (TextView) mView.findViewById(R.id.txtSign);
            mViewHolder.imgLineLong = (ImageView) mView.findViewById(R.id.imgLineLong);
            mViewHolder.imgLineShort = (ImageView) mView.findViewById(R.id.imgLineShort);
            mViewHolder.lvText = (LinearLayout) mView.findViewById(R.id.lvText);

            if (isWaist_in) {
                double waist = position + 0;
                if (position > 0) {
                    // Inch rows get a label every 10 inches in the form 30.0", and position 0
                    // shows 0.0".
                    if (waist % 10 == 0) {
                        mViewHolder.lvText.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineLong.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineShort.setVisibility(View.GONE);
                        StringBuffer data = new StringBuffer((int) waist + ".0" + "\"");
                        mViewHolder.txtCount.setText(data);
                    } else {
                        mViewHolder.lvText.setVisibility(View.GONE);
                        mViewHolder.imgLineLong.setVisibility(View.GONE);
                        mViewHolder.imgLineShort.setVisibility(View.VISIBLE);
                        mViewHolder.txtCount.setText("");
                    }
                } else {
                    StringBuffer data = new StringBuffer((int) waist + ".0" + "\"");
                    mViewHolder.txtCount.setText(data);
                }
            } else {
                int waist = position + 40;
                if (position > 0) {
                    // Centimetre labels appear at multiples of 10 and on the last item, 169 cm,
                    // which is not a multiple of 10.
                    if (waist % 10 == 0 || position + 1 == getCount()) {
                        mViewHolder.lvText.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineLong.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineShort.setVisibility(View.GONE);
                        mViewHolder.txtCount.setText(waist + "cm");
                    } else {
                        mViewHolder.lvText.setVisibility(View.GONE);
                        mViewHolder.imgLineLong.setVisibility(View.GONE);
                        mViewHolder.imgLineShort.setVisibility(View.VISIBLE);
                        mViewHolder.txtCount.setText("");
                    }
                } else {
                    mViewHolder.txtCount.setText(waist + "cm");
                }
            }
            return mView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (isWaist_in) {
                // Inches equal the position, and the format round trip leaves a whole number
                // unchanged.
                waist_value_in = position;
                DecimalFormat df = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
                String st = df.format(waist_value_in);
                waist_value_in = Double.valueOf(st);
                LogUtil.w("\u8170\u56f4\u2014\u2014\u2014\u2014inch--", waist_value_in + "");
            } else {
                // The ".000000" suffix only affects the log text. The field stays a whole
                // centimetre count, e.g. position 40 gives 80.
                waist_value = position + 40;
                LogUtil.w("\u8170\u56f4\u2014\u2014\u2014\u2014CM--", waist_value + ".000000");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        class ViewHolder {
            TextView txtCount;
            TextView txtSign;
            ImageView imgLineLong;
            ImageView imgLineShort;
            LinearLayout lvText;

        }
    }

    /************************
     * The hip adaptor
     *************************/
    private class MyHipAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private Context context;
        private int pos;

        MyHipAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The inch ruler matches the waist, 0 to 100. The centimetre ruler is 130 items offset
            // by 70, covering 70 to 199 cm.
            return isHip_in ? 101 : 130;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = new ViewHolder();
            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.pound_item2, null);
            mViewHolder.txtCount = (TextView) mView.findViewById(R.id.txtCount);
            mViewHolder.txtSign = (TextView) mView.findViewById(R.id.txtSign);
            mViewHolder.imgLineLong = (ImageView) mView.findViewById(R.id.imgLineLong);
            mViewHolder.imgLineShort = (ImageView) mView.findViewById(R.id.imgLineShort);
            mViewHolder.lvText = (LinearLayout) mView.findViewById(R.id.lvText);
            if (isHip_in) {
                double hip = position + 0;
                if (position > 0) {
                    if (hip % 10 == 0) {
                        mViewHolder.lvText.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineLong.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineShort.setVisibility(View.GONE);
                        StringBuffer data = new StringBuffer((int) hip + ".0" + "\"");
                        mViewHolder.txtCount.setText(data);
                    } else {
                        mViewHolder.lvText.setVisibility(View.GONE);
                        mViewHolder.imgLineLong.setVisibility(View.GONE);
                        mViewHolder.imgLineShort.setVisibility(View.VISIBLE);
                        mViewHolder.txtCount.setText("");
                    }
                } else {
                    StringBuffer data = new StringBuffer((int) hip + ".0" + "\"");
                    mViewHolder.txtCount.setText(data);
                }
            } else {
                // Position 0 is 70 cm, and the last item, 199 cm, is labelled because of the
                // position + 1 == getCount() test.
                int hip = position + 70;
                if (position > 0) {
                    if (hip % 10 == 0 || position + 1 == getCount()) {
                        mViewHolder.lvText.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineLong.setVisibility(View.VISIBLE);
                        mViewHolder.imgLineShort.setVisibility(View.GONE);
                        mViewHolder.txtCount.setText(hip + "cm");
                    } else {
                        mViewHolder.lvText.setVisibility(View.GONE);
                        mViewHolder.imgLineLong.setVisibility(View.GONE);
                        mViewHolder.imgLineShort.setVisibility(View.VISIBLE);
                        mViewHolder.txtCount.setText("");
                    }
                } else {
                    mViewHolder.txtCount.setText(hip + "cm");
                }
            }
            return mView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (isHip_in) {
                hip_value_in = position;
                DecimalFormat df = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
                String st = df.format(hip_value_in);
                hip_value_in = Double.valueOf(st);
                LogUtil.w("\u81c0\u56f4\u2014\u2014\u2014\u2014inch--", hip_value_in + "");
            } else {
                // Position 25 gives 95 cm, the value getHealthData sends as "95.00".
                hip_value = position + 70;
                LogUtil.w("\u81c0\u56f4\u2014\u2014\u2014\u2014CM--", hip_value + "");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        class ViewHolder {
            TextView txtCount;
            TextView txtSign;
            ImageView imgLineLong;
            ImageView imgLineShort;
            LinearLayout lvText;

        }
    }

}
