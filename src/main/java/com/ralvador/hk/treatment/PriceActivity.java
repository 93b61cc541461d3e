/*
 * Runs the screen where a member books a visit to collect a prize by choosing the prize, a centre,
 * a date and a time slot, then posting the booking to the booking web service. onCreate reads the
 * prize from the launching intent, and initData then loads data. When launched from a push it
 * first resolves the prize name through refresh, which goes on to fetch the centre list; otherwise
 * it fetches the centres straight away. Each wheel-dialog choice sets one of four isSelect flags,
 * and picking a prize or a centre refetches time slots for that centre. Submit checks the flags in
 * a fixed order before httpRequest sends the booking and, on success, posts a NotifyEvent and
 * closes the screen.
 */
package com.ralvador.hk.treatment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.domain.NotifyEvent;
import com.ralvador.hk.login.TandCActivity2;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.view.WheelDialog;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * These four codes are passed as the type to showDialog_Motion_must_stand and showWheelDialog,
     * where they choose which menu to build and which field a wheel choice fills.
     */
    private final int CHOOSE_TREATMENT = 1001;
    private final int CENTER_ADDRESS = 1002;
    private final int ADVICE_DATE = 1003;
    private final int ADVICE_TIME = 1004;
    /**
     * Holds the time when onCreate finished, in yyyy-MM-dd HH:mm:ss form, and is sent as the date
     * of the time-slot query. It is still empty while initData runs, but time slots are only
     * fetched later, after the user has made choices.
     */
    String currDate = "";
    private ProgressDialog loadingDailog;
    private Activity _aActivity;
    private TextView btnLater;
    private TextView btnLogout;
    private TextView btnSubmit;
    private TextView txtMainPage;
    private TextView txtTreatmentPage;
    private TextView txtMsgPage;
    private TextView txtHelpPage;
    private TextView txtSettingsPage;
    private TextView txtCartPage;
    private TextView txtHistoryPage;
    private TextView txtRewardsPage;
    private TextView txtMsgPageBadge;
    private TextView txtTab1;
    private TextView txtTab2;
    private TextView txtTab3;
    private TextView txtTab4;
    private TextView txtTab5;
    private TextView txtThanks;
    private RelativeLayout treatment_choose;
    private RelativeLayout treatment_center_ad;
    private RelativeLayout treatment_advice_date;
    private RelativeLayout treatment_advice_time;
    private TextView txtChooseTreament;
    private TextView txtAddress;
    private TextView txtDate;
    private CheckBox cbAgreeReceive;
    /**
     * Mirrors the news checkbox. Submit is refused unless it is true.
     */
    private Boolean acceptNews = false;
    private Boolean tag = false;
    /**
     * These four flags become true once the matching wheel dialog is confirmed. Only the time flag
     * is ever set back to false, when the prize or the centre changes.
     */
    private boolean isSelect_treatment_id = false; /*是否选择了treatment id*/
    private boolean isSelect_treatment_center_id = false; /*是否选择了treatment center*/
    private boolean isSelect_treatment_date = false;/*是否选择了treatment date*/
    private boolean isSelect_treatment_time_new = false;/*是否选择了treatment time*/
    /**
     * Raw centres response, kept only when its message code is 1. While it is null, tapping the
     * centre row fetches the list again instead of opening the dialog.
     */
    private JSONObject treatmentsObject;
    private JSONObject centersObject;
    /**
     * Raw time-slot response for the current centre. getRalvadorAvailableTimeslot sets it to null
     * before each fetch, so it is null until a successful reply arrives.
     */
    private JSONObject availableTimeslotObject;
    /**
     * Id of the chosen centre, looked up in centersMap by the name picked in the wheel. It is sent
     * with both the time-slot query and the booking.
     */
    private String centerId;
    /**
     * Time part of the chosen slot and the chosen yyyy-MM-dd date. httpRequest joins them with a
     * space to form the booking time slot.
     */
    private String timeslot;
    private String datelot;
    /**
     * Maps centre name to centre id, filled while the centre menu is built. When two centres share
     * a name, the id of the later one is kept.
     */
    private HashMap<String, String> centersMap;
    private HashMap<String, String> availableTimeslotMap;
    private TextView time_tv;
    private JSONArray MainDataArray;

    private FontUtil mFontUtil;
    private String select_treatment_id;
    private String select_treatment_center_id;
    private String treatmentId;
    private String prizeName;
    private String prizeId;
    /**
     * True when the intent asks for the prize to be resolved by id alone. In that case prizeName
     * comes from refresh instead of the intent.
     */
    boolean isGetDataByIdPush = false;
    private TextView private_term;
    private TextView preferential_term;

    /**
     * Order matters: the prize extras must be read before initData, because refresh matches
     * prizeId and the prize menu shows prizeName.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment_main);
        _aActivity = this;
        isGetDataByIdPush = getIntent().getBooleanExtra("isGetDataByIdPush", false);
        if (isGetDataByIdPush) {
            prizeId = getIntent().getStringExtra("prizeId");
        } else {
            prizeName = getIntent().getStringExtra("prizeName");
            prizeId = getIntent().getStringExtra("prizeId");
        }
        initView();
        initData();
        setListener();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curren = new Date(System.currentTimeMillis());
        currDate = formatter.format(curren);
    }

    /**
     * Binds the views and underlines both terms links. The prize row starts with a placeholder
     * label until a prize is chosen.
     */
    private void initView() {
        private_term = (TextView) findViewById(R.id.private_term);
        private_term.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        preferential_term = (TextView) findViewById(R.id.preferential_term);
        preferential_term.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        private_term.setOnClickListener(this);
        preferential_term.setOnClickListener(this);
        btnLater = (TextView) findViewById(R.id.btnLater);
        txtThanks = (TextView) findViewById(R.id.txtThanks);
        txtThanks.setVisibility(View.GONE);
        btnSubmit = (TextView) findViewById(R.id.btnSubmit);
        time_tv = (TextView) findViewById(R.id.time_tv);
        treatment_choose = (RelativeLayout) findViewById(R.id.treatment_choose);
        treatment_center_ad = (RelativeLayout) findViewById(R.id.treatment_center_ad);
        treatment_advice_date = (RelativeLayout) findViewById(R.id.treatment_advice_date);
        treatment_advice_time = (RelativeLayout) findViewById(R.id.treatment_advice_time);
        txtChooseTreament = (TextView) findViewById(R.id.txtChooseTreament);
        txtChooseTreament.setText("選擇獎品");
        txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtDate = (TextView) findViewById(R.id.txtDate);
        cbAgreeReceive = (CheckBox) findViewById(R.id.cbAgreeReceive);
    }

    /**
     * Routes every tappable control to onClick. The two terms links are wired in initView instead.
     */
    private void setListener() {
        btnLater.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        treatment_choose.setOnClickListener(this);
        treatment_center_ad.setOnClickListener(this);
        treatment_advice_date.setOnClickListener(this);
        cbAgreeReceive.setOnClickListener(this);
        treatment_advice_time.setOnClickListener(this);
    }

    /**
     * Dispatches taps. The date and time rows check their prerequisites in order (prize, then
     * centre, then loaded slots) and show a toast for the first one that is missing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.treatment_choose:
                showDialog_Motion_must_stand(CHOOSE_TREATMENT);
                break;
            case R.id.treatment_center_ad:
                // A missing centre list means the earlier fetch failed or has not returned yet.
                // The tap starts a new fetch, and the user has to tap again once it arrives.
                if (centersObject == null) {
                    Toast.makeText(this, "获取中心地址失敗，請重試", Toast.LENGTH_SHORT).show();
                    getRalvadorCenters();
                } else {
                    showDialog_Motion_must_stand(CENTER_ADDRESS);
                }
                break;
            case R.id.treatment_advice_date:
                if (!isSelect_treatment_id) {
                    Toast.makeText(this, "請先選擇獎品", Toast.LENGTH_SHORT).show();
                } else if (!isSelect_treatment_center_id) {
                    Toast.makeText(this, "請先選擇中心地址", Toast.LENGTH_SHORT).show();
                } else {
                    showDialog_Motion_must_stand(ADVICE_DATE);
                }
                break;
            case R.id.treatment_advice_time:
                if (!isSelect_treatment_id) {
                    Toast.makeText(this, "請先選擇獎品", Toast.LENGTH_SHORT).show();
                } else if (!isSelect_treatment_center_id) {
                    Toast.makeText(this, "請先選擇中心地址", Toast.LENGTH_SHORT).show();
                } else if (availableTimeslotObject == null) {
                    Toast.makeText(this, "获取預約時間失敗，請重試", Toast.LENGTH_SHORT).show();
                    getRalvadorAvailableTimeslot();
                } else {
                    showDialog_Motion_must_stand(ADVICE_TIME);
                }
                break;
            case R.id.cbAgreeReceive:
                // The checkbox state is copied on each click rather than read at submit, so
                // acceptNews only changes through this branch.
                if (cbAgreeReceive.isChecked()) {
                    acceptNews = true;
                } else {
                    acceptNews = false;
                }
                break;
            case R.id.private_term:
                startActivity(new Intent(PriceActivity.this, TandCActivity2.class));
                break;
            case R.id.preferential_term:
                startActivity(new Intent(PriceActivity.this, TandCActivity2.class));
                break;
            case R.id.btnLater:
                finish();
                break;
            case R.id.btnSubmit:
                go2TreatMentSuccess();
                break;
        }
    }

    /*点确定时校验所选内容并提交预约*/
    private void go2TreatMentSuccess() {
        // The checks run in booking order (prize, centre, date, time, then news consent), and only
        // the first unmet one is reported. The request is sent only when all five pass.
        if (!isSelect_treatment_id) {/*是否选择了treatment id*/
            Toast.makeText(this, "請選擇獎品", Toast.LENGTH_SHORT).show();
        } else if (!isSelect_treatment_center_id) {/*是否选择了treatment center*/
            Toast.makeText(this, "請選擇中心地址", Toast.LENGTH_SHORT).show();
        } else if (!isSelect_treatment_date) {/*是否选择了treatment date*/
            Toast.makeText(this, "請選擇預約日期", Toast.LENGTH_SHORT).show();
        } else if (!isSelect_treatment_time_new) {/*是否选择了treatment time*/
            Toast.makeText(this, "請選擇預約時間", Toast.LENGTH_SHORT).show();
        } else {
            if (acceptNews) {
                httpRequest();
            } else {
                Toast.makeText(this, getString(R.string.please_tandc), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the string menu for one dialog type and hands it to showWheelDialog. If the JSON does
     * not have the expected shape, the JSONException is only printed and no dialog opens.
     */
    private void showDialog_Motion_must_stand(final int type) {
        try {
            boolean flag = false;
            String[] SymptomMenu = null;
            switch (type) {
                case CHOOSE_TREATMENT:
                    // The prize menu always has exactly one entry, the current prizeName.
                    if (!flag) {
                        flag = true;
                        SymptomMenu=new String[1];
                    }
                    if (flag) {
                        for (int i = 0; i < 1; i++) {
                            SymptomMenu[i] = prizeName;
                        }
                    }
                    break;
                case CENTER_ADDRESS:
                    if (centersObject != null) {
                        // Reads response.data[0].centers. Each centre's name becomes a menu line,
                        // and its id is stored in centersMap so the confirm handler can turn the
                        // chosen name back into an id.
                        JSONArray centers = centersObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("centers");
                        // An empty centres array leaves the menu null, so showWheelDialog shows
                        // nothing.
                        if (centers != null && centers.length() > 0) {
                            flag = true;
                            SymptomMenu = new String[centers.length()];
                        }
                        if (flag) {
                            for (int i = 0; i < centers.length(); i++) {
                                String name = centers.getJSONObject(i).getString("name");
                                String id = centers.getJSONObject(i).getString("id");
                                SymptomMenu[i] = name;
                                if (centersMap == null) {
                                    centersMap = new HashMap<>();
                                }
                                centersMap.put(name, id);
                            }
                        }
                    }
                    break;
                case ADVICE_DATE:
                    // The menu offers 28 dates that start 3 days after today, because entry i uses
                    // offset i + 3. If today is day 1 of a 31-day month, the entries run from day
                    // 4 to day 31.
                    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                    if (!flag) {
                        flag = true;
                        SymptomMenu = new String[28];
                    }
                    if (flag) {
                        for (int i = 0; i < 28; i++) {
                            String houyitian = getFormatDateTime(getDateBeforeOrAfter(curDate, (i + 3)));
                            SymptomMenu[i] = houyitian;
                        }
                    }
                    break;
                case ADVICE_TIME:
                    if (availableTimeslotObject != null) {
                        // Reads response.data[0].timeslots and lists each slot's time part.
                        JSONArray timeslots = availableTimeslotObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("timeslots");
                        if (timeslots != null && timeslots.length() > 0) {
                            flag = true;
                            SymptomMenu = new String[timeslots.length()];
                        }
                        if (flag) {
                            for (int i = 0; i < timeslots.length(); i++) {
                                String time = timeslots.getJSONObject(i).getString("timeslot");
                                // Drops the first 11 characters. For a value shaped like
                                // yyyy-MM-dd HH:mm:ss, that is the date plus the space, so a
                                // 19-character value leaves its last 8 characters, the time. A
                                // value shorter than 11 characters throws.
                                String timeslot = time.substring(11, time.length());
                                SymptomMenu[i] = timeslot;
                                if (availableTimeslotMap == null) {
                                    availableTimeslotMap = new HashMap<>();
                                }
                                availableTimeslotMap.put(timeslot, timeslot);
                            }
                        }
                    }
                    break;
            }
            showWheelDialog(type, SymptomMenu);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the prize booking. The body is {request:{apikey, FWtoken, data:{prizeName, prizeId,
     * centerId, date, timeslot, acceptNews}}}. The loading dialog stays up until the response
     * listener or the error listener closes it.
     */
    private void httpRequest() {
        showLoading();
        JSONObject foot = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            // datelot and timeslot come from the date and time wheels, so a choice of 2 and
            // 10:00:00 gives the string "2 10:00:00" once it is joined with the date text.
            String bookingTimeslot = datelot + " " + timeslot;
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);

            data.put("prizeName", prizeName);
            data.put("prizeId", prizeId);
            data.put("centerId", centerId);
            // The date is sent as the chosen day at midnight, made from the text the date wheel
            // wrote into txtDate.
            data.put("date", txtDate.getText().toString().trim() + " 00:00:00");
            data.put("timeslot", bookingTimeslot);
            data.put("acceptNews", acceptNews);

            request.put("data", data);
            foot.put("request", request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("ActivityTreatmentMain——request", data.toString());
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        Request.Method.POST,
                        "https://app.service.example/BookingWS/WCFService.svc/Submit/PrizeBooking",
                        foot,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(
                                    JSONObject jsonObject) {
                                closeLoading();
                                Log.e("ActivityTreatmentMain", jsonObject.toString());

                                JSONObject jsonObjectResponse = null;
                                try {
                                    // The body's response member is parsed again from its string
                                    // form, and only a message equal to "success" counts as a
                                    // booked prize.
                                    jsonObjectResponse = new JSONObject(jsonObject.getString("response"));
                                    if (jsonObjectResponse.getString("message").equals("success")) {
                                        Toast.makeText(_aActivity, "登記領取獎品成功", Toast.LENGTH_SHORT).show();
                                        // Posts an empty NotifyEvent on the default EventBus so
                                        // that subscribers can react to the new booking before
                                        // this screen finishes.
                                        EventBus.getDefault().post(new NotifyEvent(""));
                                        finish();
                                    } else {
                                        // Any other message from the server is shown to the user
                                        // as it stands, as a long toast.
                                        Toast.makeText(PriceActivity.this, new JSONObject(jsonObject.getString("response")).getString("message"), Toast.LENGTH_LONG).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                //错误时的返回结果
                                closeLoading();
                                Toast.makeText(_aActivity, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                                Log.e("ActivityTreatmentMain", "Error");
                            }
                        }
                );
        // Sets a 20 second timeout with 0 retries, so Volley does not resend a booking that timed
        // out.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Submit/PrizeBooking");
    }

    /**
     * Dismisses any dialog already referenced before showing a new one, so at most one loading
     * dialog is tracked in loadingDailog.
     */
    public void showLoading() {
        if (loadingDailog != null) {
            loadingDailog.dismiss();
        }
        loadingDailog =
                ProgressDialog.show(this, null, getString(R.string.loading));
    }

    public void closeLoading() {
        if (loadingDailog != null) {
            loadingDailog.dismiss();
        }
    }

    /**
     * Chooses the first request. With the push flag the prize name must be looked up first, and
     * refresh then calls getRalvadorCenters. Without it, centres are fetched at once under the
     * loading dialog.
     */
    private void initData() {
        if (isGetDataByIdPush) {
            refresh();
        } else {
            showLoading();
            getRalvadorCenters();
        }
    }


    /*获取中心地址*/
    private void getRalvadorCenters() {
        // Fetches every booking centre, sending an apikey, a fixed lastModifiedAt and an empty
        // data object. The reply is kept only when CommonUtillity.getMessageCode returns 1. Both
        // listeners close the loading dialog, whether it was opened by initData or by refresh.
        JSONObject foot = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            request.put("apikey", 123);
            request.put("lastModifiedAt", "0001-01-01 00:00:00");
            request.put("data", data);
            foot.put("request", request);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        Request.Method.POST,
                        "https://app.service.example/BookingWS/WCFService.svc/Get/Booking/Centers",
                        foot,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(
                                    JSONObject jsonObject) {
                                // Any code other than 1 leaves centersObject null, so the next tap
                                // on the centre row retries the fetch.
                                int code = CommonUtillity.getMessageCode(jsonObject);
                                if (1 == code) {
                                    centersObject = jsonObject;
                                }
                                closeLoading();

                                Log.e("ActivityTreatmentMain", jsonObject.toString());
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                //错误时的返回结果
                                Log.e("ActivityTreatmentMain", "Error");
                                closeLoading();
                            }
                        }
                );
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Submit/TreatmentBooking");
    }


    /*格式化时间函数，返回 yyyy-MM-dd 格式日期*/
    public String getFormatDateTime(Date currDate) {
        return getFormatDate(currDate, "yyyy-MM-dd");
    }

    /**
     * Formats a date with the given pattern. A null date gives an empty string. If the pattern
     * throws, it falls back to yyyyMMdd, and if that also fails it returns null.
     */
    public String getFormatDate(Date currDate, String format) {
        if (currDate == null) {
            return "";
        } else {
            try {
                SimpleDateFormat dtFormatdB = new SimpleDateFormat(format);
                return dtFormatdB.format(currDate);
            } catch (Exception ex) {
            }
            SimpleDateFormat dtFormatdB = new SimpleDateFormat("yyyyMMdd");
            String strDate = null;
            try {
                strDate = dtFormatdB.format(currDate);
            } catch (Exception ex) {
            }
            return strDate;
        }
    }

    /*date 加减days天*/
    public Date getDateBeforeOrAfter(Date curDate, int iDate) {
        // Adds iDate days through Calendar, which carries over month ends. Day 30 of a 31-day
        // month plus 3 gives day 2 of the next month.
        Calendar cal = Calendar.getInstance();
        cal.setTime(curDate);
        cal.add(Calendar.DAY_OF_MONTH, iDate);
        Date nowDate = cal.getTime();
        return nowDate;
    }


    /*获取可预选时间*/
    private void getRalvadorAvailableTimeslot() {
        // Queries the free slots for centerId at currDate. No loading dialog is shown for this
        // request. A reply whose message code is not 1, or a network error, leaves the field null,
        // so the time row fetches again when tapped.
        availableTimeslotObject = null; // the last centre's times no longer hold
        JSONObject foot = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            request.put("apikey", 123);
            request.put("lastModifiedAt", "0001-01-01 00:00:00");
            data.put("centerId", centerId);
            data.put("date", currDate);
            request.put("data", data);
            foot.put("request", request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.e("ActivityTreatmentMain_getRalvadorAvailableTimeslot", foot.toString());
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        Request.Method.POST,
                        "https://app.service.example/BookingWS/WCFService.svc/Get/Booking/AvailableTimeslot",
                        foot,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(
                                    JSONObject jsonObject) {
                                int code = CommonUtillity.getMessageCode(jsonObject);
                                if (1 == code) {
                                    availableTimeslotObject = jsonObject;
                                }
                                Log.e("ActivityTreatmentMain_getRalvadorAvailableTimeslot", jsonObject.toString());
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                //错误时的返回结果
                                Log.e("ActivityTreatmentMain", "Error");
                            }
                        }
                );
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Submit/TreatmentBooking");
    }

    /*滚轮dialog*/
    private void showWheelDialog(final int type, String[] SymptomMenu) {
        // A null or empty menu opens nothing. This is the case when the centres or time slots are
        // missing or empty.
        if (SymptomMenu != null && SymptomMenu.length > 0) {
            final WheelDialog.Builder builder = new WheelDialog.Builder(this, SymptomMenu);
            builder.setPositiveButton(getString(R.string.cart_done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (type) {
                        case CHOOSE_TREATMENT:
                            isSelect_treatment_id = true;
                            txtChooseTreament.setText(builder.getWheelContent() + ""); /*选择treatment 内容*/
                            prizeName = "" + builder.getWheelContent();/*选择treatment 内容*/

                            // Changing the prize or the centre invalidates a chosen time: the flag
                            // is cleared and the label is reset, so submit demands a new time.
                            if (isSelect_treatment_time_new) {/*如果已经选择了时间，清空时间*/
                                isSelect_treatment_time_new = false;
                                time_tv.setText("建議時段：");
                            }

                            // Once both the prize and the centre are known, slots are refetched
                            // for the current centerId. Because the time flag was cleared just
                            // above, this always fires here.
                            if (isSelect_treatment_id && isSelect_treatment_center_id) { /*参数完整*/
                                if (!isSelect_treatment_time_new) {/*尚未选择时间*/
                                    getRalvadorAvailableTimeslot();
                                }
                            }

                            break;
                        case CENTER_ADDRESS:
                            isSelect_treatment_center_id = true;
                            txtAddress.setText(builder.getWheelContent() + ""); /*选择地址内容*/
                            // centersMap was filled while this centre menu was built, so the
                            // chosen name resolves to the id stored for it.
                            centerId = centersMap.get(builder.getWheelContent() + "");

                            if (isSelect_treatment_time_new) {/*如果已经选择了时间，清空时间*/
                                isSelect_treatment_time_new = false;
                                time_tv.setText("建議時段：");
                            }
                            if (isSelect_treatment_id && isSelect_treatment_center_id) { /*参数完整*/
                                if (!isSelect_treatment_time_new) {/*尚未选择时间*/
                                    getRalvadorAvailableTimeslot();
                                }
                            }
                            break;
                        case ADVICE_DATE:
                            // Choosing a date neither clears the chosen time nor refetches slots.
                            // The slot query uses currDate, not this date.
                            isSelect_treatment_date = true;
                            txtDate.setText(builder.getWheelContent() + ""); /*选择日期内容*/
                            datelot = builder.getWheelContent() + "";
                            break;
                        case ADVICE_TIME:
                            isSelect_treatment_time_new = true;

                            time_tv.setText(builder.getWheelContent() + ""); /*选择时间内容*/
                            timeslot = builder.getWheelContent() + "";
                            break;
                    }
                    dialog.dismiss();
                    dialog.cancel();
                }
            });

            // Passes null to the builder as the negative button's text. Its handler only closes
            // the dialog, so every earlier choice is kept.
            builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with request code 100 is passed back to this screen's caller as result code
        // 100, and the screen closes.
        if (requestCode == 100) {
            setResult(100);
            finish();
        }
    }

    /**
     * Resolves the prize for the push case. It posts the FWtoken, lets
     * CommonUtillity.isTokenFailure inspect the reply, and, when requestSuccess holds, searches
     * every memberPrizeList in response.data for an entry whose prizeId equals the intent's
     * prizeId.
     */
    private void refresh() {
        showLoading();
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            request.put("data", data);
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://app.service.example/BookingWS/WCFService.svc/Get/MemberPrize",
                total, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeLoading();
                Log.e("/Get/MemberPrize", response.toString());
                CommonUtillity.isTokenFailure(_aActivity, response);

                if (CommonUtillity.requestSuccess(response)) {

                    try {
                        if (response.has("response")) {
                            JSONObject responseJSONObject = response.getJSONObject("response");


                            if (responseJSONObject.has("data")) {
                                MainDataArray = responseJSONObject.getJSONArray("data");
                                for (int i = 0; i < MainDataArray.length(); i++) {
                                    JSONObject jsonObject = MainDataArray.getJSONObject(i);
                                    if (jsonObject.has("memberPrizeList")) {
                                        JSONArray memberPrizeList = jsonObject.getJSONArray("memberPrizeList");
                                        // The break ends only the inner loop, so the outer loop
                                        // keeps scanning later entries. A later match overwrites
                                        // prizeName.
                                        for (int j = 0; j < memberPrizeList.length(); j++) { // the prize may be any of the medal's
                                            JSONObject jsonObjectPriza = memberPrizeList.getJSONObject(j);
                                            if (jsonObjectPriza.has("prizeId")) {
                                                String id = jsonObjectPriza.getString("prizeId");
                                                // prizeId comes from the intent and is dereferenced
                                                // here, so the lookup needs that extra to be
                                                // present.
                                                if (prizeId.equals(id)) {
                                                    prizeName = jsonObjectPriza.getString("prizeName");
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Centres are fetched only once a name was found. If no entry matches,
                            // the screen stays without a centre list until the centre row is
                            // tapped.
                            if (prizeName != null) {
                                getRalvadorCenters();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(_aActivity, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeLoading();
                Log.e("/Get/MemberPrize", "error", error);
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/MemberPrize");

    }

}
