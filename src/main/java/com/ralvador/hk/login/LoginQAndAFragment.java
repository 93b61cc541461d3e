/*
 * Runs a health questionnaire of six questions, one at a time, with three answer buttons and a
 * six-step progress strip. On creation it parses a JSON object from the fragment arguments and
 * fetches the question list from the server. onClick then moves the shared index currQues between
 * 0 and 5, and AddQuestion redraws the strip, question text and answer buttons for that index.
 * Chosen answer ids are stored per index in mapId and selectTag. Pressing Next on the last
 * question calls httpRequest, which merges gender, age and the six answer ids into the parsed
 * object and submits it. On success it opens the first-time popup fragment.
 */
package com.ralvador.hk.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FontUtil;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.domain.QuestionDomain;
import com.ralvador.hk.taker.CommonUtillity;
import com.ralvador.hk.taker.ResourceTaker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginQAndAFragment extends AbstractFragment implements View.OnClickListener {
    private LinearLayout lvAddView;
    private TextView txtTitle;
    private TextView txtQuestion;
    private Button btnAns1;
    private Button btnAns2;
    private Button btnAns3;
    private TextView btnPrevious;
    private TextView btnNext;
    /**
     * Index of the question on screen. Answer buttons and Next raise it up to 5, and Previous
     * lowers it down to 0, so it always names one of the six steps.
     */
    private int currQues = 0;
    private ArrayList<QuestionDomain> arrayList = new ArrayList<>();
    /**
     * Raw map from question index (boxed Integer) to the id tag of the chosen answer. httpRequest
     * reads keys 0 to 5 in order and submits only when it holds exactly six entries.
     */
    private HashMap mapId = new HashMap();
    /**
     * A question id is appended every time AddQuestion displays a question, including when the
     * user revisits one.
     */
    private ArrayList<String> questionId = new ArrayList<>();
    private FontUtil mFontUtil;
    private JSONObject helthObject;
    /**
     * Same keys as mapId, with the chosen answer id as a String; setSelect uses it only to restore
     * the green highlight when a question is shown again.
     */
    private HashMap<Integer, String> selectTag = new HashMap<>();
    private boolean isFromCartPage;

    public static Fragment newInstance(Context context) {
        Fragment f = new LoginQAndAFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_q_and_a, null);
        // getArguments() is dereferenced here before the null check below, so the arguments must
        // carry a serializable list under this key. Its first element is a JSON string.
        ArrayList<String> arrayList = (ArrayList<String>) getArguments().getSerializable("helathData");
        try {

            // helthObject is later reused as the "data" payload of the submit request, with
            // gender, age and answers added to it.
            helthObject = new JSONObject(arrayList.get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getArguments() != null) {
            isFromCartPage = getArguments().getBoolean("isFromCartPage", false);

        }

        TraceUtil.sendScreenToAnalytics(mApp, "Health Question");
        initView(root);
        setListener();
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    private void initView(View base) {
        lvAddView = (LinearLayout) base.findViewById(R.id.lvAddView);
        txtTitle = (TextView) base.findViewById(R.id.txtTitle);
        txtQuestion = (TextView) base.findViewById(R.id.txtQuestion);
        btnAns1 = (Button) base.findViewById(R.id.btnAns1);
        btnAns2 = (Button) base.findViewById(R.id.btnAns2);
        btnAns3 = (Button) base.findViewById(R.id.btnAns3);
        btnPrevious = (TextView) base.findViewById(R.id.btnPrevious);
        btnNext = (TextView) base.findViewById(R.id.btnNext);
        // Starts the question download while the listeners are not yet attached; answer clicks are
        // filtered in onClick until AddQuestion has tagged the buttons.
        initData2();
    }

    @Override
    public void onClick(View view) {
        // Answer buttons get their tag only when AddQuestion fills them from the answer list.
        // Until the questions arrive, answer clicks are ignored, while Previous and Next always
        // pass.
        if (view.getTag() == null && view != btnPrevious && view != btnNext) {
            return; // 题目未载入
        }
        switch (view.getId()) {
            case R.id.btnAns1:
                // Records the answer for the current index before advancing, so the map key
                // matches the question that was answered.
                mapId.put(currQues, btnAns1.getTag());
                selectTag.put(currQues, btnAns1.getTag().toString());
                btnAns1.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.health_green_corner));
                btnAns2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.account_btn_enter));
                btnAns3.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.account_btn_enter));
                // Auto-advances after an answer, but not past index 5. On the last question the
                // choice is only highlighted, and the user must press Next to submit.
                if (currQues < 5) {
                    currQues++;
                    AddQuestion();
                }
                break;
            case R.id.btnAns2:
                mapId.put(currQues, btnAns2.getTag());
                selectTag.put(currQues, btnAns2.getTag().toString());
                btnAns1.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.account_btn_enter));
                btnAns2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.health_green_corner));
                btnAns3.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.account_btn_enter));
                if (currQues < 5) {
                    currQues++;
                    AddQuestion();
                }
                break;
            case R.id.btnAns3:
                mapId.put(currQues, btnAns3.getTag());
                selectTag.put(currQues, btnAns3.getTag().toString());
                btnAns1.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.account_btn_enter));
                btnAns2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.account_btn_enter));
                btnAns3.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.health_green_corner));
                if (currQues < 5) {
                    currQues++;
                    AddQuestion();
                }
                break;
            case R.id.btnPrevious:

                if (currQues > 0) {
                    currQues--;
                }
                // Re-renders even when already at index 0, which simply redraws the first question
                // with its saved highlight.
                AddQuestion();
                break;
            case R.id.btnNext:

                // Next moves forward from indexes 0 to 4. At index 5, for example after the sixth
                // answer, it triggers the submission instead.
                if (currQues < 5) {
                    currQues++;
                    AddQuestion();
                } else {

                    httpRequest();
                }
                break;

        }
    }

    private void AddQuestion() {
        // Clears all highlights first; setSelect below re-applies the green background only to the
        // answer saved for this index.
        btnAns1.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.account_btn_enter));
        btnAns2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.account_btn_enter));
        btnAns3.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.account_btn_enter));
        // The strip is rebuilt from scratch on every call, so the old items are removed before six
        // new ones are added.
        if (lvAddView.getChildCount() > 0) {
            lvAddView.removeAllViews();
        }
        for (int i = 0; i < 6; i++) {
            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.qadna_question_item, null);
            ImageView imgIcon = (ImageView) mView.findViewById(R.id.imgIcon);

            TextView txtQuestion_num = (TextView) mView.findViewById(R.id.txtQuestion_num);
            // The last step uses the "c" icon, and the current step switches to its "on" variant:
            // "c_on" at index 5 and "a_on" elsewhere. Other steps keep the layout's default icon.
            if (i == 5) {
                imgIcon.setImageResource(R.drawable.icon_step_c);
            }

            if (currQues == i) {
                if (currQues == 5) {

                    imgIcon.setImageResource(R.drawable.icon_step_c_on);
                } else {


                    imgIcon.setImageResource(R.drawable.icon_step_a_on);
                }
            }
            txtQuestion_num.setText(i + 1 + "");
            // Each step item gets a 100×100 size with weight 1, so the six items share the strip
            // width equally.
            android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 100);
            lp.weight = 1f;
            mView.setLayoutParams(lp);
            lvAddView.addView(mView);
        }

        if (arrayList != null && arrayList.size() > 0) {
            // Requires the downloaded list to hold at least currQues + 1 questions, because the
            // index is not checked against the list size.
            QuestionDomain domain = arrayList.get(currQues);
            txtQuestion.setText(domain.getQuestion());

            questionId.add(domain.getId());

            JSONArray mAnswerArray = domain.getAnswerList();

            try {
                // Expects at least three answers with "value" and "id" keys. The letter prefix is
                // shown on the text, while the answer id goes into the tag that onClick records.
                btnAns1.setText("A. " + mAnswerArray.getJSONObject(0).getString("value"));
                btnAns1.setTag(mAnswerArray.getJSONObject(0).getString("id"));
                btnAns2.setText("B. " + mAnswerArray.getJSONObject(1).getString("value"));
                btnAns2.setTag(mAnswerArray.getJSONObject(1).getString("id"));
                btnAns3.setText("C. " + mAnswerArray.getJSONObject(2).getString("value"));
                btnAns3.setTag(mAnswerArray.getJSONObject(2).getString("id"));
                // Runs only if all three answers were read, so a JSONException also skips
                // restoring the highlight.
                setSelect(btnAns1, btnAns2, btnAns3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 选择状态
     */
    private void setSelect(Button btnAns1, Button btnAns2, Button btnAns3) {
        if (selectTag.size() != 0) {
            if (selectTag.get(currQues) != null) {

                if (selectTag.get(currQues).equals(btnAns1.getTag().toString())) {
                    btnAns1.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.health_green_corner));
                }
                if (selectTag.get(currQues).equals(btnAns2.getTag().toString())) {
                    btnAns2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.health_green_corner));
                }
                if (selectTag.get(currQues).equals(btnAns3.getTag().toString())) {
                    btnAns3.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.health_green_corner));
                }
            }
        }
    }

    private void initData2() {
        showLoading();
        // The body is wrapped as {"request": {...}}, the same envelope httpRequest uses.
        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        try {

            request.put("apikey", 123);
            request.put("lastModifiedAt", "0001-01-01 00:00:00");
            total.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://api.example/ServiceWS/WCFService.svc/Get/InitData", total, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    closeLoading();
                    // Reads the questions from response.data.healthQA[0].questionList. Any missing
                    // level throws JSONException, and then no question is displayed, although the
                    // loading indicator has already been closed.
                    JSONObject mRes = response.getJSONObject("response");
                    JSONObject mRes_data = mRes.getJSONObject("data");
                    JSONArray mDataArray = mRes_data.getJSONArray("healthQA");
                    JSONObject mRes_List = mDataArray.getJSONObject(0);
                    JSONArray qListArray = mRes_List.getJSONArray("questionList");
                    // Each entry is copied into a QuestionDomain with its id, text and raw answer
                    // array, keeping the server's order, which becomes the step order.
                    for (int i = 0; i < qListArray.length(); i++) {
                        JSONObject obj = qListArray.getJSONObject(i);
                        QuestionDomain questionDomain = new QuestionDomain();
                        String id = obj.getString("id");
                        String question = obj.getString("question");
                        JSONArray answerList = obj.getJSONArray("answerList");

                        questionDomain.setId(id);
                        questionDomain.setQuestion(question);
                        questionDomain.setAnswerList(answerList);
                        arrayList.add(questionDomain);
                    }
                    // Shows the question at currQues, which is 0 unless the user pressed Next or
                    // Previous before the data arrived.
                    AddQuestion();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                closeLoading();
                Toast.makeText(getActivity(), "請求失敗請重試", Toast.LENGTH_SHORT).show();
                Log.e("GetInit", "error", error);
            }
        }) {
        };
        // 20000 ms timeout with 0 retries, so a slow or failed call reaches the error listener
        // once without being resent.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Get/InitData");
    }

    private void setListener() {

        btnAns1.setOnClickListener(this);
        btnAns2.setOnClickListener(this);
        btnAns3.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);
        btnNext.setOnClickListener(this);


    }

    private void httpRequest() {

        JSONObject total = new JSONObject();
        JSONObject request = new JSONObject();
        // Falls back to "1" when the shared gender is null or empty.
        String gender = CommonUtillity.gender;
        if (gender == null || gender.equals("")) {
            gender = "1";
        }
        try {

            request.put("apikey", "123");
            request.put("FWtoken", CommonUtillity.APP_TOKEN);
            helthObject.put("gender", gender);
            helthObject.put("age", "18");
            JSONArray answerIdList = new JSONArray();
            // Needs an answer for all six indexes. Otherwise it shows an alert and returns before
            // showLoading, so no request is sent.
            if (mapId != null && mapId.size() == 6) {
                for (int i = 0; i < mapId.size(); i++) {
                    // Integer i autoboxes to the same keys that onClick stored with currQues, so
                    // the ids come out in question order 0 to 5.
                    answerIdList.put(mapId.get(i));
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("請完成所有問題");
                builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.show();
                return;
            }
            if (answerIdList != null && answerIdList.length() > 0) {

                // The answers are nested inside the parsed argument object, which becomes
                // request.data in the {"request": {...}} envelope.
                helthObject.put("answerIdList", answerIdList);
                request.put("data", helthObject);
                total.put("request", request);
            } else {
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoading();
        LogUtil.w("传过去的数据==" + helthObject.toString());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://api.example/ServiceWS/WCFService.svc/Update/BodyProfileAndHealthQA", total, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // On success it saves the token under "defaulttoken", but only for a logged-in
                // user, and always sets "isFirst_byapp". commit() writes these synchronously
                // before navigation.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(CommonUtillity.APP_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (CommonUtillity.isLoginUser) {
                    editor.putString("defaulttoken", CommonUtillity.APP_TOKEN);
                }
                editor.putBoolean("isFirst_byapp", true);
                editor.commit();
                Fragment mLoginFirstTimePopupActivity = LoginFirstTimePopupActivity.newInstance(getActivity());
                // Passes the cart-page flag on, so the next fragment knows where the flow began;
                // otherwise it gets no arguments.
                if (isFromCartPage) {
                    Bundle mBundle = new Bundle();
                    mBundle.putBoolean("isFromCartPage", true);
                    mLoginFirstTimePopupActivity.setArguments(mBundle);
                }
                FragmentHelper.startLoginChildFragment(getActivity(), mLoginFirstTimePopupActivity);
                LoginQAndAFragment.this.closeLoading();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LoginQAndAFragment", "error", error);
                // On failure the loading indicator is closed and the user stays on the last
                // question, so pressing Next again resends.
                LoginQAndAFragment.this.closeLoading();
            }
        }) {
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Update/BodyProfileAndHealthQA");
    }

    private void requestNewAuth() {
        // The request uses GET, with every parameter in the query string instead of a JSON body.
        String urlParameters = "FWAPIHandler=46&appId=YOUR_APP_ID&appSecret=YOUR_APP_SECRET&agent=android";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.GET,
                "https://api.example/ServiceWS/FWAPIHandler.ashx?" + urlParameters, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // SUCCESS
                Log.e("GET_AUTH", "-----" + CommonUtillity.getCode(response));
                // A code of 1 means success. The new token is stored and ResourceTaker is given
                // the previous token, which is read before setTokenAndIssue replaces it.
                if (CommonUtillity.getCode(response) == 1) {
                    try {
                        String oldToken = CommonUtillity.APP_TOKEN;
                        CommonUtillity.setTokenAndIssue(response);
                        ResourceTaker.GetFWAccessToken("true", oldToken);
                        closeLoading();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } else {
                    Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    closeLoading();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("GET_AUTH", "error", error);
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                closeLoading();
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "/Auth/AppAuth");
    }
}
