/*
 * Runs a treatment-booking screen. At start it fetches the treatment list, then the center list,
 * over Volley, and one progress dialog covers both requests. The user picks a treatment, a center,
 * a date and a time, each from a wheel dialog whose entries come from the stored JSON responses or
 * a computed date range; name-to-id maps turn the picked names back into ids. Picking a treatment,
 * center or date clears any chosen time and, once all three are set, requests the free timeslots
 * for that combination. Submit checks the four choices and the agreement checkbox in order, then
 * posts the booking and opens the success screen when the server's message is "success".
 */
package com.ralvador.hk.treatment;

import android.app.AlertDialog;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.login.TandCActivity2;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.view.WheelDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every booking choice lives in fields shared by the click handler, the network callbacks and the
 * dialog callbacks. All of these run on the main thread, since Volley delivers responses there by
 * default.
 */
public class ActivityTreatmentMain extends FragmentActivity implements View.OnClickListener {

    private TextView private_term;
    private TextView preferential_term;
    private TextView btnLater;
    private TextView btnSubmit;

    private TextView txtMainPage;
    private TextView txtTreatmentPage;
    private TextView txtHelpPage;
    private TextView txtRewardsPage;
    private TextView txtMsgPageBadge;
    private TextView txtMsgPage;
    private TextView txtHistoryPage;
    private TextView txtCartPage;
    private TextView txtSettingsPage;
    private TextView txtTab1, txtTab2, txtTab3, txtTab4, txtTab5;
    private TextView btnLogout;
    private FontUtil mFontUtil;
    private TextView time_tv;

    /**
     * Dialog type codes. onClick passes them to showDialog_Motion_must_stand and then to
     * showWheelDialog, which use them to pick the menu source and the field that the confirmed
     * entry updates.
     */
    private final int CHOOSE_TREATMENT = 1001;
    private final int CENTER_ADDRESS = 1002;
    private final int ADVICE_DATE = 1003;
    private final int ADVICE_TIME = 1004;

    private TextView txtChooseTreament;
    private TextView txtAddress;
    private TextView txtDate;

    private RelativeLayout treatment_choose;
    private RelativeLayout treatment_center_ad;
    private RelativeLayout treatment_advice_date;
    private RelativeLayout treatment_advice_time;
    private CheckBox cbAgreeReceive;
    /**
     * Read from the launching intent's "ReferenceId" extra. When it is non-null, the treatment
     * menu offers only the treatment with that id.
     */
    private String ReferenceId;
    /**
     * Mirrors the agreement checkbox. Submit is refused while this is false, and the value is sent
     * as "acceptNews" in the booking.
     */
    private Boolean acceptNews = false;
    private ProgressDialog loadingDailog;
    /**
     * Raw treatments response, stored only when its message code is 1. While it is null, tapping
     * the treatment row refetches the list instead of opening the menu.
     */
    private JSONObject treatmentsObject;
    /**
     * Maps each displayed treatment name to its id. The map is created lazily, refilled on each
     * menu open and never cleared, so if two treatments share a name the later one's id wins.
     */
    private HashMap<String, String> treatmentsMap;
    /**
     * Raw centers response, stored only on message code 1; it works the same way as
     * treatmentsObject.
     */
    private JSONObject centersObject;
    private HashMap<String, String> centersMap;
    /**
     * Timeslots for the current treatment, center and date. It is reset to null at the start of
     * every timeslot fetch and set again only on a code-1 reply.
     */
    private JSONObject availableTimeslotObject;
    /**
     * Keys and values are the same displayed time text.
     */
    private HashMap<String, String> availableTimeslotMap;

    /**
     * Ids resolved from the name maps when a dialog choice is confirmed, then sent with the
     * timeslot fetch and the booking.
     */
    private String treatmentId;
    private String centerId;
    private String datelot;
    private String timeslot;

    private String select_treatment_id;
    private String select_treatment_center_id;
    private Boolean tag =false;
    /**
     * These flags gate the date row, the time row and submit. Confirming a treatment, center or
     * date sets its own flag and clears the time flag; confirming a time sets the time flag.
     */
    private boolean isSelect_treatment_id = false;
    private boolean isSelect_treatment_center_id = false;
    private boolean isSelect_treatment_date = false;
    private boolean isSelect_treatment_time_new = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment_main);
        // Views must be bound before initData and setListener touch them.
        initView();
        TraceUtil.sendScreenToAnalytics((AppController) getApplication(), "Booking");
        // Read before any dialog opens, because the treatment menu depends on it.
        ReferenceId = getIntent().getStringExtra("ReferenceId");
        // Starts the treatment fetch, which on success chains into the center fetch.
        initData();
        setListener();
        // Records the moment the screen opened as "yyyy-MM-dd HH:mm:ss"; httpRequest later sends
        // it as the booking's "date" field.
        SimpleDateFormat mFormatSimple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curren = new Date(System.currentTimeMillis());
        currDate = mFormatSimple.format(curren);

    }


    private void initView() {
        private_term = (TextView) findViewById(R.id.private_term);
        // setFlags replaces the paint's flags with the underline flag alone, so the two term links
        // render underlined.
        private_term.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        preferential_term = (TextView) findViewById(R.id.preferential_term);
        preferential_term.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        private_term.setOnClickListener(this);
        preferential_term.setOnClickListener(this);

        btnLater = (TextView) findViewById(R.id.btnLater);
        btnSubmit = (TextView) findViewById(R.id.btnSubmit);
        time_tv = (TextView) findViewById(R.id.time_tv);
        treatment_choose = (RelativeLayout) findViewById(R.id.treatment_choose);
        treatment_center_ad = (RelativeLayout) findViewById(R.id.treatment_center_ad);
        treatment_advice_date = (RelativeLayout) findViewById(R.id.treatment_advice_date);
        treatment_advice_time = (RelativeLayout) findViewById(R.id.treatment_advice_time);

        txtChooseTreament = (TextView) findViewById(R.id.txtChooseTreament);
        txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtDate = (TextView) findViewById(R.id.txtDate);
        cbAgreeReceive = (CheckBox) findViewById(R.id.cbAgreeReceive);

    }

    private void initFont() {
        mFontUtil = new FontUtil();
    }

    /**
     * The two term links already got this listener in initView; this wires the buttons, the four
     * choice rows and the checkbox.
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


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.treatment_choose:

                // A null response means the start-up fetch failed or has not finished yet, so the
                // tap retries that fetch. The user must tap again once it arrives.
                if (treatmentsObject == null) {
                    Toast.makeText(ActivityTreatmentMain.this, "获取療程數據失敗，請重試", Toast.LENGTH_SHORT).show();
                    getTreatmentsData();

                } else {

                    showDialog_Motion_must_stand(CHOOSE_TREATMENT);
                }

                break;

            case R.id.treatment_center_ad:
                if (centersObject == null) {
                    Toast.makeText(ActivityTreatmentMain.this, "获取中心地址失敗，請重試", Toast.LENGTH_SHORT).show();
                    // Retries only the center fetch. It opens no loading dialog here, though its
                    // callback still calls closeLoading.
                    getRalvadorCenters();
                } else {
                    showDialog_Motion_must_stand(CENTER_ADDRESS);
                }

                break;
            case R.id.treatment_advice_date:

                // A date needs both a treatment and a center. They are checked in that order, so
                // the toast names the first missing choice.
                if (!isSelect_treatment_id) {
                    Toast.makeText(ActivityTreatmentMain.this, "請先選擇療程", Toast.LENGTH_SHORT).show();

                } else {
                    if (!isSelect_treatment_center_id) {
                        Toast.makeText(ActivityTreatmentMain.this, "請先選擇中心地址", Toast.LENGTH_SHORT).show();
                    } else {
                        showDialog_Motion_must_stand(ADVICE_DATE);
                    }
                }

                break;
            case R.id.treatment_advice_time:
                if (!isSelect_treatment_id) {
                    Toast.makeText(ActivityTreatmentMain.this, "請先選擇療程", Toast.LENGTH_SHORT).show();
                } else {
                    if (!isSelect_treatment_center_id) {
                        Toast.makeText(ActivityTreatmentMain.this, "請先選擇中心地址", Toast.LENGTH_SHORT).show();
                    } else {
                        if( !isSelect_treatment_date) {
                            Toast.makeText(ActivityTreatmentMain.this, "請先選擇日期", Toast.LENGTH_SHORT).show();
                        }else {
                            // With treatment, center and date all set, a missing timeslot response
                            // triggers a new fetch. The fetch callback does not open the menu, so
                            // the user has to tap the row again.
                            if(availableTimeslotObject == null) {
                                Toast.makeText(ActivityTreatmentMain.this, "获取預約時間失敗，請重試", Toast.LENGTH_SHORT).show();
                                getRalvadorAvailableTimeslot();

                            } else {
                                showDialog_Motion_must_stand(ADVICE_TIME);
                            }
                        }

                    }
                }

                break;
            case R.id.cbAgreeReceive:
                // Copies the checkbox state after each tap, so acceptNews always matches what is
                // shown.
                if (cbAgreeReceive.isChecked()) {
                    acceptNews = true;
                } else {
                    acceptNews = false;
                }
                break;

            case R.id.private_term:
            case R.id.preferential_term:
                Intent intent = new Intent(ActivityTreatmentMain.this, TandCActivity2.class);
                // Tells the terms screen it was opened from this booking flow.
                intent.putExtra("isFromTreatment", true);
                startActivity(intent);
                break;
            case R.id.btnLater:
                // Leaves without booking; nothing is sent.
                finish();
                break;
            case R.id.btnSubmit:
                go2TreatMentSuccess();
                break;
        }
    }

    /**
     * Checks the choices in the same order as the rows and reports only the first one missing.
     * httpRequest runs only when all four flags and acceptNews are true.
     */
    private void go2TreatMentSuccess() {

        if (!isSelect_treatment_id) {
            Toast.makeText(ActivityTreatmentMain.this, "請選擇療程", Toast.LENGTH_SHORT).show();
        } else {
            if (!isSelect_treatment_center_id) {
                Toast.makeText(ActivityTreatmentMain.this, "請選擇中心地址", Toast.LENGTH_SHORT).show();
            } else {
                if (!isSelect_treatment_date) {
                    Toast.makeText(ActivityTreatmentMain.this, "請選擇預約日期", Toast.LENGTH_SHORT).show();
                } else {
                    if (!isSelect_treatment_time_new) {
                        Toast.makeText(ActivityTreatmentMain.this, "請選擇預約時間", Toast.LENGTH_SHORT).show();
                    } else {
                        if (acceptNews) {
                            httpRequest();
                        } else {
                            Toast.makeText(ActivityTreatmentMain.this, getString(R.string.please_tandc), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the menu strings for the given type and hands them to showWheelDialog. If the stored
     * data is null or its array is empty, the menu stays null. A JSONException from an unexpected
     * response shape is only printed, and no dialog opens.
     */
    private void showDialog_Motion_must_stand(int type) {

        // menuNum keeps its value 0 in this method, so every menuNum == 0 check below passes.
        int menuNum = 0;
        String[] SymptomMenu = null;
        try {

            switch (type) {
                case CHOOSE_TREATMENT:

                    if (treatmentsObject != null) {
                        // Reads response.data[0].treatments. A missing key or a non-array value
                        // makes the get calls throw JSONException, which the catch at the end
                        // handles.
                        JSONArray treatments = treatmentsObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("treatments");
                        if (treatments != null) {
                            if (treatments.length() > 0) {

                                // With a ReferenceId the menu has exactly one slot, holding the
                                // name whose id equals it (the last match if several). The map
                                // still gets every treatment, so the confirmed name resolves to an
                                // id.
                                if (ReferenceId != null) {
                                    if (menuNum == 0) {
                                        SymptomMenu = new String[1];
                                        for (int j = 0; j < treatments.length(); j++) {
                                            String name = treatments.getJSONObject(j).getString("name");
                                            String id = treatments.getJSONObject(j).getString("id");
                                            if (ReferenceId.equals(id)) {
                                                SymptomMenu[0] = name;
                                            }
                                            if (treatmentsMap == null) {
                                                treatmentsMap = new HashMap<String, String>();

                                            }
                                            treatmentsMap.put(name, id);

                                        }
                                    }

                                } else {
                                    if (menuNum == 0) {
                                        // Without a ReferenceId, slot j holds treatment j's name,
                                        // so the menu follows response order.
                                        SymptomMenu = new String[treatments.length()];
                                    }
                                    for (int j = 0; j < treatments.length(); j++) {
                                        String name = treatments.getJSONObject(j).getString("name");
                                        String id = treatments.getJSONObject(j).getString("id");
                                        SymptomMenu[j] = name;
                                        if (treatmentsMap == null) {
                                            treatmentsMap = new HashMap<String, String>();

                                        }
                                        treatmentsMap.put(name, id);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CENTER_ADDRESS:

                    if (centersObject != null) {
                        // Same shape as the treatments path: response.data[0].centers, with each
                        // entry's name and id.
                        JSONArray centers = centersObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("centers");
                        if (centers != null) {

                            if (centers.length() > 0) {

                                if (menuNum == 0) {
                                    SymptomMenu = new String[centers.length()];
                                }
                                for (int j = 0; j < centers.length(); j++) {
                                    String name = centers.getJSONObject(j).getString("name");
                                    String id = centers.getJSONObject(j).getString("id");
                                    SymptomMenu[j] = name;
                                    if (centersMap == null) {
                                        centersMap = new HashMap<String, String>();

                                    }
                                    centersMap.put(name, id);
                                }
                            }
                        }
                    }

                    break;
                case ADVICE_DATE:

                    Date curDate = new Date(System.currentTimeMillis());
                    if (menuNum == 0) {
                        SymptomMenu = new String[28];
                    }

                    // 28 selectable days, starting three days from today
                    for (int j = 0; j < 28; j++) {
                        // j runs from 0 to 27, so the offsets run from 3 to 30 days after now.
                        // Calendar.add carries across month and year ends, and each result is
                        // formatted as "yyyy-MM-dd".
                        String houyitian = getFormatDateTime(getDateBeforeOrAfter(curDate, j + 3));
                        SymptomMenu[j] = houyitian;
                    }
                    break;
                case ADVICE_TIME:
                    if (availableTimeslotObject != null) {
                        JSONArray timeslots = availableTimeslotObject.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("timeslots");
                        if (timeslots != null) {
                            if (timeslots.length() > 0) {

                                if (menuNum == 0) {
                                    SymptomMenu = new String[timeslots.length()];
                                }
                                for (int j = 0; j < timeslots.length(); j++) {
                                    // Each timeslot string must be at least 11 characters long for
                                    // the substring below; for example "yyyy-MM-dd HH:mm:ss"
                                    // becomes "HH:mm:ss".
                                    String time = timeslots.getJSONObject(j).getString("timeslot");
                                    // keep only the time part after "yyyy-MM-dd "
                                    String timeslot = time.substring(11, time.length());
                                    SymptomMenu[j] = timeslot;
                                    if (availableTimeslotMap == null) {
                                        availableTimeslotMap = new HashMap<String, String>();

                                    }
                                    availableTimeslotMap.put(timeslot, timeslot);
                                }
                            }
                        }
                    }
                    break;
            }

            // Also called when no menu was built; showWheelDialog decides what to show for a null
            // or empty menu.
            showWheelDialog(type, SymptomMenu);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled once in onCreate and sent as the booking's "date"; it stays empty until onCreate sets
     * it.
     */
    String currDate ="";
    /**
     * Posts the booking as {"request":{apikey, FWtoken, data:{treatmentId, centerId, date,
     * timeslot, acceptNews}}}. The loading dialog opened here stays up until one of the two
     * callbacks closes it.
     */
    private void httpRequest() {
        CommonUtillity.trackGoogleAnalytics(ActivityTreatmentMain.this, "Treatment_Booking", "Click_Submit", "", 0L);
        showLoading();
        JSONObject foot = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        try {

            // Rebuilds timeslot from the two labels, for example date label "yyyy-MM-dd" plus time
            // label "HH:mm:ss" joined by one space. This overwrites the value stored when the time
            // was confirmed.
            timeslot = txtDate.getText().toString().trim() + " " + time_tv.getText().toString().trim();
            request.put("apikey", 123);
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            data.put("treatmentId", treatmentId);
            data.put("centerId", centerId);
            // Sends the timestamp taken when the screen opened; the chosen date travels inside
            // timeslot instead.
            data.put("date", currDate);

            data.put("timeslot", timeslot);
            data.put("acceptNews", acceptNews);
            request.put("data", data);
            foot.put("request", request);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("ActivityTreatmentMain——request", data.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.clinic.example/BookingWS/WCFService.svc/Submit/TreatmentBooking", foot,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        closeLoading();
                        Log.e("ActivityTreatmentMain", response.toString());

                        try {
                            // The "response" member is read as text and parsed again into its own
                            // object before its message is checked.
                            JSONObject response2 = new JSONObject(response.getString("response"));
                            // Any message other than "success" is shown in a long toast. A missing
                            // key throws JSONException, which is only printed, and the screen
                            // stays as it is.
                            if (response2.getString("message").equals("success")) {
                                // Opens the success screen without calling finish, so this
                                // activity stays on the back stack.
                                startActivity(new Intent(ActivityTreatmentMain.this, ActivityTreatmentSuccess.class));
                            } else {
                                Toast.makeText(ActivityTreatmentMain.this, new JSONObject(response.getString("response")).getString("message"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ActivityTreatmentMain", "Error");
                closeLoading();
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Submit/TreatmentBooking");
    }

    /**
     * Dismisses any earlier dialog first, so repeated calls leave at most one progress dialog on
     * screen.
     */
    public void showLoading() {
        if (loadingDailog != null) {
            loadingDailog.dismiss();
        }
        loadingDailog = ProgressDialog.show(this, null, getString(R.string.loading));
    }

    public void closeLoading() {
        if (loadingDailog != null) {
            loadingDailog.dismiss();
        }
    }

    /**
     * The dialog opened here is closed by the center fetch's callback on any outcome, or earlier
     * by the treatment fetch on a non-1 code or an error.
     */
    private void initData() {
        showLoading();
        getTreatmentsData();
    }

    private void getTreatmentsData() {
        JSONObject foot = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        try {

            request.put("apikey", 123);
            // All three fetches send this same fixed lastModifiedAt string and an empty or filled
            // data object.
            request.put("lastModifiedAt", "0001-01-01 00:00:00");
            request.put("data", data);
            foot.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.w("传的参数", foot.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.clinic.example/BookingWS/WCFService.svc/Get/Treatments", foot,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Only code 1 stores the response and chains to the center fetch, which
                        // keeps the loading dialog open until centers arrive. Any other code
                        // closes the dialog and leaves treatmentsObject null.
                        int code = CommonUtillity.getMessageCode(response);
                        if (1 == code) {
                            treatmentsObject = response;
                            getRalvadorCenters();
                        } else {
                            closeLoading();
                        }
                        Log.e("ActivityTreatmentMain", response.toString());


                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ActivityTreatmentMain", "Error");
                closeLoading();
            }

        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Submit/TreatmentBooking");


    }

    /**
     * Called from the treatment callback or from a tap on the center row. The response is stored
     * only on code 1, and the loading dialog is closed whatever the code.
     */
    private void getRalvadorCenters() {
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

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.clinic.example/BookingWS/WCFService.svc/Get/Clinic/Centers", foot,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = CommonUtillity.getMessageCode(response);
                        if (1 == code) {
                            centersObject = response;
                        }
                        closeLoading();
                        Log.e("ActivityTreatmentMain", response.toString());


                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ActivityTreatmentMain", "Error");
                closeLoading();
            }

        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Submit/TreatmentBooking");
    }

    /**
     * Gives the "yyyy-MM-dd" form used in the date menu. The timeslot fetch later reads it back
     * from the label and appends " 00:00:00".
     */
    public String getFormatDateTime(Date currDate) {
        return getFormatDate(currDate, "yyyy-MM-dd");


    }

    /**
     * A null date gives "". A pattern that SimpleDateFormat rejects throws
     * IllegalArgumentException in its constructor, so the method falls back to "yyyyMMdd"; it
     * returns null only if that also fails.
     */
    public String getFormatDate(Date currDate, String Format) {
        if (currDate == null) {
            return "";
        }
        try {
            // 设定格式
            SimpleDateFormat dtFormatdB = new SimpleDateFormat(Format);
            return dtFormatdB.format(currDate);
        } catch (Exception pe) {
            try {
                SimpleDateFormat dtFormatdB = new SimpleDateFormat("yyyyMMdd");
                return dtFormatdB.format(currDate);
            } catch (Exception pe2) {
                return null;
            }
        }
    }

    /**
     * Returns a new Date moved by iDate days (a negative value moves back) in the default time
     * zone. The time of day is kept and curDate itself is not changed.
     */
    public Date getDateBeforeOrAfter(Date curDate, int iDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(curDate);
        cal.add(Calendar.DAY_OF_MONTH, iDate);
        return cal.getTime();
    }

    /**
     * Opens no loading dialog. It is called from a time-row tap and after each treatment, center
     * or date confirmation once all three are set.
     */
    private void getRalvadorAvailableTimeslot() {
        availableTimeslotObject = null; // the last choice's times no longer hold
        JSONObject foot = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            request.put("apikey", 123);
            request.put("lastModifiedAt", "0001-01-01 00:00:00");
            data.put("treatmentId", treatmentId);
            data.put("centerId", centerId);
            // Sends the chosen date label followed by " 00:00:00", for example "yyyy-MM-dd
            // 00:00:00".
            data.put("date", txtDate.getText().toString().trim() + " " + "00:00:00");
            request.put("data", data);
            foot.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.w("sam——", foot.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.clinic.example/BookingWS/WCFService.svc/Get/Clinic/AvailableTimeslot", foot,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = CommonUtillity.getMessageCode(response);
                        // Any other code leaves the object null, so the next tap on the time row
                        // shows the failure toast and fetches again.
                        if (1 == code) {
                            availableTimeslotObject = response;
                        }
                        Log.e("ActivityTreatmentMain", response.toString());


                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The object stays null after an error as well, with the same retry-on-tap
                // behaviour.
                Log.e("ActivityTreatmentMain", "Error");
            }

        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "/Submit/TreatmentBooking");

    }

    /**
     * A non-empty menu opens a WheelDialog whose confirm button updates the fields for the given
     * type. A null or empty menu shows a notice only for the time type; the other types open
     * nothing.
     */
    private void showWheelDialog(final int type, String[] SymptomMenu) {

        if (SymptomMenu != null && SymptomMenu.length > 0) {
            final WheelDialog.Builder builder = new WheelDialog.Builder(ActivityTreatmentMain.this, SymptomMenu);
            builder.setPositiveButton(getString(R.string.cart_done),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            switch (type) {
                                case CHOOSE_TREATMENT:
                                    isSelect_treatment_id = true;
                                    txtChooseTreament.setText(builder.getWheelContent() + "");
                                    // Looks up the id by the displayed name. A name that is not in
                                    // the map leaves treatmentId null.
                                    treatmentId = treatmentsMap.get(builder.getWheelContent() + "");
                                    // A new treatment invalidates any chosen time, so the time
                                    // flag is cleared and the time label is reset to its prompt
                                    // text.
                                    if (isSelect_treatment_time_new) {
                                        isSelect_treatment_time_new = false;
                                        time_tv.setText("建議時段：");
                                    }
                                    // The time flag is always false at this point, so this fires
                                    // exactly when treatment, center and date are all set. For
                                    // example, changing the treatment after a date was picked
                                    // refetches times.
                                    if (isSelect_treatment_id && isSelect_treatment_center_id && !isSelect_treatment_time_new && isSelect_treatment_date) {
                                        getRalvadorAvailableTimeslot();

                                    }
                                    break;
                                case CENTER_ADDRESS:
                                    isSelect_treatment_center_id = true;

                                    txtAddress.setText(builder.getWheelContent() + "");
                                    centerId = centersMap.get(builder.getWheelContent() + "");
                                    if (isSelect_treatment_time_new) {
                                        isSelect_treatment_time_new = false;
                                        time_tv.setText("建議時段：");
                                    }
                                    // Same rule for a new center: times for the old center are
                                    // dropped and refetched if a treatment and a date are already
                                    // chosen.
                                    if (isSelect_treatment_id && isSelect_treatment_center_id && !isSelect_treatment_time_new && isSelect_treatment_date) {
                                        getRalvadorAvailableTimeslot();

                                    }
                                    break;
                                case ADVICE_DATE:

                                    // The date flag is set before the check below, so the very
                                    // first date pick can itself trigger the timeslot fetch.
                                    isSelect_treatment_date = true;
                                    if (isSelect_treatment_time_new) {
                                        isSelect_treatment_time_new = false;
                                        time_tv.setText("建議時段：");
                                    }
                                    txtDate.setText(builder.getWheelContent() + "");
                                    datelot = builder.getWheelContent();
                                    if (isSelect_treatment_id && isSelect_treatment_center_id && !isSelect_treatment_time_new && isSelect_treatment_date) {
                                        getRalvadorAvailableTimeslot();

                                    }
                                    break;
                                case ADVICE_TIME:
                                    // Picking a time does not refetch anything; it only completes
                                    // the last step that submit checks.
                                    isSelect_treatment_time_new = true;
                                    time_tv.setText(builder.getWheelContent() + "");
                                    timeslot = builder.getWheelContent();

                                    break;
                            }

                            dialog.dismiss();
                            dialog.cancel();


                        }
                    });
            builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.dismiss();
                    dialog.cancel();
                }
            });
            builder.create().show();
        }else {
            // Reached with a timeslot response that exists but has an empty array, because onClick
            // never gets here while the object is null.
            if (type == ADVICE_TIME) {
                new AlertDialog.Builder(ActivityTreatmentMain.this)
                        .setTitle("提示")
                        .setMessage("暫無建議時間")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

            }

        }
    }
}
