/*
 * Shows the signed-in member's stored profile and lets them edit it and send the changes to the
 * server. The saved "user_info" JSON from shared preferences is parsed in onCreate, and initData
 * copies its "data" fields into string fields and the profile views. initDataRequest fetches the
 * delivery-area list into array and SymptomMenu. The area picker, the edit form and the area-id
 * lookup on submit all depend on that list having arrived. Tapping the avatar starts a gallery
 * pick followed by a crop into a temp file. Saving checks the form, sends a Volley GET, stores the
 * reply as the new "user_info" and closes the screen.
 */
package com.ralvador.hk.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.taker.CommonUtillity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ralvador.hk.view.WheelDialog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles the edit button, the submit-code text, the save row (relativeLayout37) and
 * the area row, switching on the view id.
 */
public class ActivityCreateNDAccount extends FragmentActivity implements View.OnClickListener {
	private LinearLayout nd_account_userinfo_show , nd_account_edit_userinfo;
    private CircleImageView nd_account_user_pic;
    private Uri fileuri;
    private TextView textView_submitCode, nd_account_user_account, nd_account_username, nd_account_birthday, nd_account_gender, nd_account_user_phone;
    private LinearLayout  nd_account_edit_bt;
    private RelativeLayout relativeLayout37 , nd_account_select_area;
    private EditText edit_account_name, edit_account_email, edit_account_add, edit_account_pw, edit_account_confirm_pw, editText11, editText12, editText13, editText14;
    private TextView edit_code;
    private TextView nd_account_area;
    private TextView cbAgree;
    private TextView btnLater;
    private TextView account_name, account_email, account_addr;
    private FontUtil mFontUtil;
    private String pic_url;

    /**
     * Profile values copied from userObject's "data" object by initData. They are later read by
     * initEdit to prefill the form and by the area-list response to build the address line.
     */
    private String account , username , birthday ,
    gender , phone , email  ,
    addr_residential_street , addr_residential_floor , addr_residential_block , addr_residential_bldg ,addr_residential_area_id ,addr_residential_flat;

    private ProgressDialog loadingDailog;

    /**
     * Area names in the same order as array, so index i in one matches index i in the other. It
     * stays null until the area request succeeds, and the area row checks this before opening the
     * picker.
     */
    private String []  SymptomMenu ; // 地区名称列表
    /**
     * Area objects from the server, each read for "name" and "delivery_area_id"; used to turn a
     * stored id into a name and a chosen name back into an id.
     */
    private JSONArray array;
    /**
     * Absolute path of the crop output file; set when a gallery pick returns and read again when
     * the crop returns.
     */
    private String temppath_img= "";
    /**
     * Parsed saved profile; stays null when nothing is saved under "user_info" or the text is not
     * valid JSON, and then initData fills nothing.
     */
    private JSONObject userObject;
    private boolean isSHowSure =false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_nd_account_data);
        // Holds "user_info", the same key the update response is written to, so a successful save
        // changes what this screen loads next time.
        SharedPreferences sharedPreferences = getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
        String  userinfo = sharedPreferences.getString("user_info", null);

        // A parse failure is only printed, leaving userObject null.
        try {
            if (userinfo != null) {
                userObject = new JSONObject(userinfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With Volley's default delivery the area response runs on the main thread after onCreate
        // returns, so by then initView and initData have bound the views and filled the address
        // fields it reads.
        initDataRequest();
        initView();
        setListener();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the gallery pick started from the avatar click. The fixed file name
        // means every crop overwrites the previous one. Decoding it before cropping shows the last
        // crop, if any; BitmapFactory.decodeFile returns null for a missing file, which clears the
        // image.
        if (data != null && requestCode == 1) {// 是从相册读进来的
            File temp_small = new File(getTempPath(this), "temp_uer.jpeg");
            temppath_img = temp_small.getAbsolutePath();
            // 把图片放到头像处
            Bitmap b = BitmapFactory.decodeFile(temppath_img);
            nd_account_user_pic.setImageBitmap(b);


            Uri orginalUri = data.getData();
            fileuri =orginalUri;

            // 剪裁
            Intent intent = new Intent("com.android.camera.action.CROP");

            intent.setDataAndType(orginalUri, "image/*");
            intent.putExtra("crop", "true");
            // Aspect 50:50 keeps the crop square, and the output is scaled to 50 by 50 pixels.
            intent.putExtra("aspectX", 50);
            intent.putExtra("aspectY", 50);
            intent.putExtra("outputX", 50);
            intent.putExtra("outputY", 50);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp_small));
            startActivityForResult(intent, 100);
        }

        // Only a successful crop reloads the avatar, from the path stored during the pick branch;
        // a cancelled crop leaves the earlier image.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            System.out.println(temppath_img);
            Bitmap b = BitmapFactory.decodeFile(temppath_img);
            nd_account_user_pic.setImageBitmap(b);
        }
        // Runs for every returned result, including cancelled picks and crops.
        TraceUtil.sendScreenToAnalytics((AppController) getApplication(),"Personal Info");
    }

    /**
     * Creates the ralvador/temp folder under external storage before checking whether storage is
     * mounted. It returns that folder's absolute path. If storage is not mounted it shows a toast
     * and returns an empty string instead.
     */
    public static String getTempPath(Context context) {
        String path = Environment.getExternalStorageDirectory() + "/ralvador/temp";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String temp_path = "";
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))
        {
            Toast.makeText(context, "SD卡不存在,请插入SD卡",

                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            temp_path = file.getAbsolutePath();
        }
        return temp_path;

    }

    /**
     * Binds every view and attaches the click listeners. The avatar click opens any openable image
     * source through ACTION_GET_CONTENT with request code 1, which onActivityResult handles.
     * initData runs last because it writes into the views bound here.
     */
    private void initView() {
        nd_account_user_pic = (CircleImageView) findViewById(R.id.nd_account_user_pic);
        nd_account_user_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 从相册读取图片
                Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                getImage.addCategory(Intent.CATEGORY_OPENABLE);
                getImage.setType("image/*");
                startActivityForResult(getImage, 1);

            }
        });
        nd_account_user_account = (TextView) findViewById(R.id.nd_account_user_account);
        textView_submitCode = (TextView) findViewById(R.id.textView_submitCode);
        textView_submitCode.setOnClickListener(this);
        nd_account_username = (TextView) findViewById(R.id.nd_account_username);
        nd_account_birthday = (TextView) findViewById(R.id.nd_account_birthday);
        nd_account_gender = (TextView) findViewById(R.id.nd_account_gender);
        nd_account_user_phone = (TextView) findViewById(R.id.nd_account_user_phone);
        nd_account_edit_bt = (LinearLayout) findViewById(R.id.nd_account_edit_bt);
        nd_account_edit_bt.setOnClickListener(this);

        nd_account_userinfo_show = (LinearLayout) findViewById(R.id.nd_account_userinfo_show);
        nd_account_edit_userinfo = (LinearLayout) findViewById(R.id.nd_account_edit_bt);
        relativeLayout37 = (RelativeLayout) findViewById(R.id.relativeLayout37);

        edit_account_name = (EditText) findViewById(R.id.edit_account_name);
        edit_account_email = (EditText) findViewById(R.id.edit_account_email);
        edit_account_add = (EditText) findViewById(R.id.edit_account_add);
        edit_account_pw = (EditText) findViewById(R.id.edit_account_pw);
        editText11 = (EditText) findViewById(R.id.editText11);
        editText12 = (EditText) findViewById(R.id.editText12);
        editText13 = (EditText) findViewById(R.id.editText13);
        editText14 = (EditText) findViewById(R.id.editText14);

        edit_code = (TextView) findViewById(R.id.edit_code);
        edit_account_confirm_pw = (EditText) findViewById(R.id.edit_account_confirm_pw);
        relativeLayout37.setOnClickListener(this);

        nd_account_select_area = (RelativeLayout) findViewById(R.id.nd_account_select_area);
        nd_account_select_area.setOnClickListener(this);
        nd_account_area = (TextView) findViewById(R.id.nd_account_area);

        account_name = (TextView) findViewById(R.id.account_name);
        account_email = (TextView) findViewById(R.id.account_email);
        account_addr = (TextView) findViewById(R.id.account_addr);
        // Must stay after the bindings above, since initData sets text on these views.
        initData();
    }

    /**
     * Starts another area request and then reads each profile field from userObject's "data"
     * object. getString throws on a missing key, which skips every later assignment and all view
     * updates in this block. getString also turns a JSON null into the text "null", which is why
     * several checks compare with "null".
     */
    private void initData() {
        initDataRequest();
        if (userObject !=null)
        {
            try {


                account = userObject.getJSONObject("data").getString("login_id");
                username = userObject.getJSONObject("data").getString("name");
                // Joined as year-month-day, for example 1990, 5 and 3 give "1990-5-3". The two
                // dashes mean the string is never empty, so the birthday view is always set once
                // this line runs.
                birthday = userObject.getJSONObject("data").getString("birthday_year")+"-"+userObject.getJSONObject("data").getString("birthday_month")+"-"+userObject.getJSONObject("data").getString("birthday_day");
                gender = userObject.getJSONObject("data").getString("gender");
                phone = userObject.getJSONObject("data").getString("phone_mobile_local_number");
                pic_url = userObject.getJSONObject("data").getString("Avatar");
                email = userObject.getJSONObject("data").getString("addr_email");
                addr_residential_street = userObject.getJSONObject("data").getString("addr_residential_street");
                addr_residential_floor = userObject.getJSONObject("data").getString("addr_residential_floor");
                addr_residential_block = userObject.getJSONObject("data").getString("addr_residential_block");
                addr_residential_bldg = userObject.getJSONObject("data").getString("addr_residential_bldg");
                addr_residential_area_id = userObject.getJSONObject("data").getString("addr_residential_area_id");
                addr_residential_flat = userObject.getJSONObject("data").getString("addr_residential_flat");

                if (account.isEmpty()||account==null ||account.equals("null"))
                {}else {
                    nd_account_user_account.setText(account);
                }

                if (username.isEmpty()||username ==null ||username.equals("null"))
                {} else {
                    nd_account_username.setText(username);

                    account_name.setText(username);
                }

                if (birthday.isEmpty())
                {}else {
                    nd_account_birthday.setText(birthday);
                }

                if (gender.isEmpty())
                {}else {
                    // Only "F" shows 女; any other non-empty gender value shows 男.
                    if("F".equals(gender))
                    {
                        nd_account_gender.setText("女");
                    }else {
                        nd_account_gender.setText("男");
                    }
                }

                if (email.isEmpty())
                {}else {
                    account_email.setText(email);
                }

                // Values of three characters or fewer are not shown. Longer ones get a space after
                // the fourth character, so "91234567" shows as "9123 4567".
                if (phone.isEmpty()||phone.length()<=3)
                {}else {
                    String fistPhone =phone.substring(0,4);
                    String endPhone =phone.substring(4,phone.length());
                    nd_account_user_phone.setText(fistPhone +" " +endPhone);
                }

                // The avatar is loaded only when all six address parts are non-empty. A non-empty
                // pic_url is fetched through the app's shared image loader with no placeholder or
                // error image (0, 0). An empty one shows the red circle drawable.
                if (!addr_residential_street.isEmpty()&&!addr_residential_floor.isEmpty()&&!addr_residential_block.isEmpty()&&!addr_residential_bldg.isEmpty()&&
                        !addr_residential_area_id.isEmpty()&&!addr_residential_flat.isEmpty())
                {
                    if (!pic_url.isEmpty())
                    {
                        AppController.getInstance()
                                .getImageLoader()
                                .get(pic_url,ImageLoader.getImageListener(nd_account_user_pic, 0, 0));
                    } else {
                        nd_account_user_pic.setImageResource(R.drawable.homepage_circle_red);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    private void initFont() {
        mFontUtil = new FontUtil();
    }

    private void setListener() {
    }

    /**
     * The area row opens the picker only once area names are loaded. Otherwise it starts the area
     * request again and the user has to tap once more after it arrives.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nd_account_edit_bt:
                // Switching to edit mode hides the profile panel and reveals relativeLayout37,
                // whose tap runs httpRequest to save.
                relativeLayout37.setVisibility(View.VISIBLE);
                nd_account_userinfo_show.setVisibility(View.GONE);
                nd_account_edit_userinfo.setVisibility(View.VISIBLE);
                initEdit();
                break;
            case R.id.textView_submitCode:
                Toast.makeText(this, "提交", Toast.LENGTH_SHORT).show();
                break;
            case R.id.relativeLayout37:
                httpRequest();
                break;
            case R.id.nd_account_select_area:
                if (SymptomMenu ==null )
                {
                    initDataRequest();
                    break;
                }else if (SymptomMenu.length ==0)
                {
                    initDataRequest();
                    break;
                }
                showDialog_Motion_must_stand();
                break;
        }
    }

    /**
     * Prefills the edit form from the profile fields, skipping values that are empty or the text
     * "null". Flat goes to edit_account_add, and floor, block, building and street go to
     * editText11 to editText14 in that order. This matches the prompts and query keys in
     * httpRequest.
     */
    private void initEdit() {

        if (!TextUtils.isEmpty(username)&&!username.equals("null") && username !=null)
        {
            edit_account_name.setText(username);
        }

        if (!TextUtils.isEmpty(email)&&!email.equals("null") && email !=null)
        {
            edit_account_email.setText(email);
        }

        if (!TextUtils.isEmpty(addr_residential_flat)&&!addr_residential_flat.equals("null") && addr_residential_flat !=null)
        {
            edit_account_add.setText(addr_residential_flat);
        }

        if (!TextUtils.isEmpty(addr_residential_floor)&&!addr_residential_floor.equals("null") && addr_residential_floor !=null)
        {
            editText11.setText(addr_residential_floor);
        }

        if (!TextUtils.isEmpty(addr_residential_block)&&!addr_residential_block.equals("null") && addr_residential_block !=null)
        {
            editText12.setText(addr_residential_block);
        }

        if (!TextUtils.isEmpty(addr_residential_bldg)&&!addr_residential_bldg.equals("null") && addr_residential_bldg !=null)
        {
            editText13.setText(addr_residential_bldg);
        }

        if (!TextUtils.isEmpty(addr_residential_street)&&!addr_residential_street.equals("null") && addr_residential_street !=null)
        {
            editText14.setText(addr_residential_street);
        }
        // If the area list has not arrived yet, the area label keeps its current text.
        if (array!=null)
        {
            for (int j =0 ; j<array.length();j++)
    {
        try {

            String strArea_id = array.getJSONObject(j).getString("delivery_area_id");

            // The stored area id is matched against each entry's delivery_area_id; if several
            // match, the last one's name is shown.
            if(strArea_id.equals(addr_residential_area_id))
            {

                String area_text = array.getJSONObject(j).getString("name");
                nd_account_area.setText(area_text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
        }

    }

    /**
     * Checks fields in a fixed order and shows a toast for the first failure only: name, email
     * present, email format, flat, password, confirmation, the two passwords equal, floor, block,
     * building, street, then area. The area fails while its label still reads "地区". Only when all
     * pass does it build and queue the update request.
     */
    private void httpRequest()
    {
        String account_name = edit_account_name.getText().toString();
        String account_email = edit_account_email.getText().toString();
        String account_add = edit_account_add.getText().toString();
        String account_pw = edit_account_pw.getText().toString();
        String account_confirm_pw = edit_account_confirm_pw.getText().toString();

        String account_11 = editText11.getText().toString();
        String account_12 = editText12.getText().toString();
        String account_13 = editText13.getText().toString();
        String account_14 = editText14.getText().toString();
        String area_text = nd_account_area.getText().toString();

        if (account_name.isEmpty())
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入姓名",Toast.LENGTH_SHORT).show();
        }else if (account_email.isEmpty())
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入邮箱",Toast.LENGTH_SHORT).show();
        }else if (!CommonUtillity.matchEmail(account_email))
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入正确的邮箱",Toast.LENGTH_SHORT).show();
        } else if (account_add.isEmpty()  )
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入地址",Toast.LENGTH_SHORT).show();
        }else if ( account_pw.isEmpty())
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入密码",Toast.LENGTH_SHORT).show();
        }else if ( account_confirm_pw.isEmpty())
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入确认密码", Toast.LENGTH_SHORT).show();
        }else if (!account_pw.equals(account_confirm_pw))
        {
            Toast.makeText(ActivityCreateNDAccount.this,"密码与确认密码不同",Toast.LENGTH_SHORT).show();
        }else if (account_11.isEmpty())
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入楼",Toast.LENGTH_SHORT).show();
        }else if (account_12.isEmpty())
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入座",Toast.LENGTH_SHORT).show();
        }else if (account_13.isEmpty())
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入大厦",Toast.LENGTH_SHORT).show();
        }else if (account_14.isEmpty())
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请输入门牌号码及街道",Toast.LENGTH_SHORT).show();
        }else if ("地区".equals(area_text))
        {
            Toast.makeText(ActivityCreateNDAccount.this,"请选择地区",Toast.LENGTH_SHORT).show();
        }else {

        // Replaces the chosen area name with its delivery_area_id. If no entry's name matches,
        // area_text keeps the name and that is what is sent.
        for (int i = 0; i<array.length();i++)
        {
            try {
                String strArea = array.getJSONObject(i).getString("name");
                if (area_text.equals(strArea))
                {
                    area_text = array.getJSONObject(i).getString("delivery_area_id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


            // The password is replaced by CommonUtillity.MD5's result before it enters the query;
            // the equality check with the confirmation ran on the plain text above.
            account_pw = CommonUtillity.MD5(account_pw);

            // User text is passed through Uri.encode so spaces, '&' and non-ASCII characters do
            // not break the query string; the area id and the hashed password are added as they
            // are.
            String urlParameters = "FWAPIHandler=58&/Member/UpdateMemberInfo&token="+CommonUtillity.APP_TOKEN
                    +"&hashed_password=" +account_pw
                    +"&member_info_update.name_nick=" +Uri.encode(account_name)
                    +"&member_info_update.addr_email=" +Uri.encode(account_email)
                    +"&member_info_update.addr_residential_flat=" +Uri.encode(account_add)
                    +"&member_info_update.addr_residential_floor=" +Uri.encode(account_11)
                    +"&member_info_update.addr_residential_block=" +Uri.encode(account_12)
                    +"&member_info_update.addr_residential_bldg=" +Uri.encode(account_13)
                    +"&member_info_update.addr_residential_street=" +Uri.encode(account_14)
                    +"&member_info_update.addr_residential_area_id=" +area_text;

            // The dialog shown here is dismissed in the success callback.
            showLoading();
            // 参数中含令牌和密码，只记录接口名
            LogUtil.w("输入的内容","/Member/UpdateMemberInfo");
            JsonObjectRequest objectRequest =new JsonObjectRequest(Request.Method.GET,
                    "https://app.shop.example/WS/FWAPIHandler.ashx?"+urlParameters,

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            closeLoading();
                            LogUtil.w("得到的内容",jsonObject.toString());

                            // 创建sharedPredferences对象
                            SharedPreferences sharedPreferences = getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
                            // The whole response replaces "user_info", so the next onCreate parses
                            // it and expects the profile under its "data" key. commit writes
                            // synchronously before the toast and finish.
                            sharedPreferences.edit().putString("user_info", jsonObject.toString()).commit();
                            Toast.makeText(ActivityCreateNDAccount.this,"修改成功",Toast.LENGTH_SHORT).show();
                            // Closes this screen after a successful save.
                            finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    }
            );
            // Tagged with the endpoint name, a Volley tag that can be used to cancel requests by
            // tag.
            AppController.getInstance().
                    addToRequestQueue(objectRequest, "/Member/UpdateMemberInfo");
        }
    }

    /**
     * Dismisses any dialog still held before creating a new one, so repeated saves do not stack
     * progress dialogs.
     */
    public void showLoading() {
        if (loadingDailog != null) {
            loadingDailog.dismiss();
        }
        loadingDailog = ProgressDialog.show(this, null, getString(R.string.loading));
    }

    /**
     * The reference is kept after dismissal; dismissing an already dismissed ProgressDialog again
     * has no effect.
     */
    public void closeLoading() {
        if (loadingDailog != null) {
            loadingDailog.dismiss();
        }
    }

    /**
     * 弹出框wheel选择
     */
    private void showDialog_Motion_must_stand() {
        // The wheel lists SymptomMenu. On confirm, the selected text is written to
        // nd_account_area, and httpRequest later maps that name back to an id through array.
        final WheelDialog.Builder builder = new WheelDialog.Builder(this, SymptomMenu);
        builder.setPositiveButton(getString(R.string.cart_done), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                nd_account_area.setText(builder.getWheelContent());
                dialog.dismiss();
                dialog.cancel();

            }
        });
        // A null label is passed for the cancel button; its handler only closes the dialog and
        // leaves the area label unchanged.
        builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        builder.create().show();
    }
    /**
     * Fetches the delivery-area list by GET and fills array and SymptomMenu in matching order. It
     * then looks up the stored area id to show the full address. The address is the area name
     * followed by floor, block, building, street and flat with no separators. For example,
     * "Central", "3", "A", "Tower", "1 Main St" and "5" give "Central3ATower1 Main St5".
     */
    private void initDataRequest() {

        String urlParameters = "FWAPIHandler=48&/Sys/GetAddressArea&token="+ CommonUtillity.APP_TOKEN;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                "https://app.shop.example/WS/FWAPIHandler.ashx?" +urlParameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (jsonObject != null ) {
                                // getJSONArray throws when "data" is missing or not an array; the
                                // catch below then leaves array and SymptomMenu as they were. An
                                // empty list also leaves them unchanged.
                                if (jsonObject.getJSONArray("data")!=null&&jsonObject.getJSONArray("data").length()>0)
                                {
                                    array= jsonObject.getJSONArray("data");
                                    SymptomMenu =new String[array.length()];
                                    for (int i = 0; i<array.length();i++)
                                    {

                                        SymptomMenu[i]= array.getJSONObject(i).getString("name");


                                    }
                                if (array !=null)
                                {
                                    if(array.length() ==0)
                                    {

                                    }else {
                                        for (int j =0 ; j<array.length();j++)
                                        {
                                            try {

                                                String strArea_id = array.getJSONObject(j).getString("delivery_area_id");

                                                // If userObject was null, addr_residential_area_id
                                                // is still null here; equals(null) is false, so the
                                                // address line is left as it is.
                                                if(strArea_id.equals(addr_residential_area_id))
                                                {

                                                    String area_text = array.getJSONObject(j).getString("name");

                                                    account_addr.setText(area_text+addr_residential_floor +addr_residential_block +addr_residential_bldg +addr_residential_street +addr_residential_flat );
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    }
                                }else {
                                    account_addr.setText(addr_residential_area_id +addr_residential_floor +addr_residential_block +addr_residential_bldg +addr_residential_street +addr_residential_flat);
                                }

                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }



        );


        // Queued under the endpoint name as its tag, like the update request.
        AppController.getInstance().
                addToRequestQueue(jsonObjectRequest, "/Sys/GetAddressArea");

    }
}
