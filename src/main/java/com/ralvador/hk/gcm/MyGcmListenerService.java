/*
 * Receives push messages, copies the known keys from the message bundle into a GcmBean and
 * serialises it to JSON, which then travels as a single string. A message carrying giftItemList
 * opens PopPrizeActivity directly when CommonUtillity.getMainPageTag reports true; otherwise the
 * message becomes a system notification. A notification either broadcasts the JSON to
 * MyPushNotifyRec or, when ToAppPage is "0", opens ToExternalUrl in a viewing app. isBackground is
 * a separate check of whether this app's process is in the background.
 */
package com.ralvador.hk.gcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.ralvador.hk.R;
import com.ralvador.hk.taker.CommonUtillity;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Only the six listed keys are kept; any other key in the bundle is dropped, and each
        // absent key leaves its field null.
        GcmBean gcmBean = new GcmBean();
        String message = "";
        if (data != null) {
            if (data.getString("giftItemList") != null) {
                gcmBean.setGiftItemList(data.getString("giftItemList"));
            }
            if (data.getString("alert") != null) {
                gcmBean.setAlert(data.getString("alert"));
            }
            if (data.getString("sound") != null) {
                gcmBean.setSound(data.getString("sound"));
            }
            if (data.getString("ToAppPage") != null) {
                gcmBean.setToAppPage(data.getString("ToAppPage"));
            }
            if (data.getString("ReferenceId") != null) {
                gcmBean.setReferenceId(data.getString("ReferenceId"));
            }
            if (data.getString("ToExternalUrl") != null) {
                gcmBean.setToExternalUrl(data.getString("ToExternalUrl"));
            }

            // Gson skips null fields by default, so the JSON holds only the keys that were
            // present. For example, a bundle with alert "Hi" and ToAppPage "3" gives
            // {"alert":"Hi","ToAppPage":"3"}.
            message = new Gson().toJson(gcmBean);


            Log.d(TAG, "From: " + from);
            Log.d(TAG, "Message: " + message);

            Log.d(TAG, "message=null ?---> " + message);
            if (message != null) {
                // Searches the JSON text for the key name, which Gson writes only when the bundle
                // held a giftItemList value.
                if (message.indexOf("giftItemList") != -1) {
                    String giftList = "";
                    // If the key cannot be read, giftList stays empty. On the main-page branch
                    // gotoPrizePopActivity then does nothing, so that message shows neither a
                    // prize screen nor a notification.
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        giftList = jsonObject.getString("giftItemList");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Decides between showing the prize screen at once and posting a notification
                    // that the user taps later.
                    if (CommonUtillity.getMainPageTag(this)) {
                        gotoPrizePopActivity(giftList);
                    } else {
                        sendNotification(message);
                    }
                } else {
                    sendNotification(message);
                }
            }
        }
    }

    /**
     * Empty text shows nothing. The alert key is required: without it getString throws, the catch
     * only prints the trace, and no notification is posted.
     */
    private void sendNotification(String message) {
        if (!TextUtils.isEmpty(message)) {

            // The random id is both the PendingIntent request code and the notification id.
            // Separate messages therefore get separate notifications and pending intents, and
            // FLAG_UPDATE_CURRENT replaces extras only on an intent with the same id.
            int id = new Random().nextInt(Integer.MAX_VALUE);

            try {
                JSONObject obj = new JSONObject(message);
                String msg = obj.getString("alert");

                if (obj.has("ToAppPage")) {
                    String num = obj.getString("ToAppPage");
                    // Any ToAppPage other than exactly "0", e.g. "3", goes through
                    // MyPushNotifyRec; "0" opens the external link instead.
                    if (!"0".equals(num)) {
                        Intent intent = new Intent(this, MyPushNotifyRec.class);
                        intent.setAction("hk.ralvador.com.android");
                        // The full JSON travels as the pushMessage extra, so the receiver gets
                        // every field that was present.
                        intent.putExtra("pushMessage", message);

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        // Tapping clears the notification, and it uses the default notification
                        // sound plus the default vibration; the other two branches build it the
                        // same way.
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.icon_final_1080)
                                .setContentTitle(CommonUtillity.APP_NAME)
                                .setContentText(msg).setAutoCancel(true)
                                .setSound(defaultSoundUri).setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                .setContentIntent(pendingIntent);

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.notify(id, notificationBuilder.build());

                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // ToExternalUrl must be present when ToAppPage is "0"; otherwise getString
                        // throws and nothing is posted.
                        intent.setData(Uri.parse(obj.getString("ToExternalUrl")));

                        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.icon_final_1080)
                                .setContentTitle(CommonUtillity.APP_NAME)
                                .setContentText(msg).setAutoCancel(true)
                                .setSound(defaultSoundUri).setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                .setContentIntent(pendingIntent);

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.notify(id, notificationBuilder.build());
                    }
                } else {
                    // A message without a ToAppPage key takes the same broadcast route as a
                    // non-zero page.
                    Intent intent = new Intent(this, MyPushNotifyRec.class);
                    intent.setAction("hk.ralvador.com.android");
                    intent.putExtra("pushMessage", message);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icon_final_1080)
                            .setContentTitle(CommonUtillity.APP_NAME)
                            .setContentText(msg).setAutoCancel(true)
                            .setSound(defaultSoundUri).setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                            .setContentIntent(pendingIntent);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.notify(id, notificationBuilder.build());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    // check application background
    public static boolean isBackground(Context context) {
        // Finds this app's process by package name and returns true only when its importance
        // equals IMPORTANCE_BACKGROUND. The loop stops at the first matching process, and false is
        // returned when no process matches.
        boolean isInBackground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.processName.equals(context.getPackageName())) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    isInBackground = true;
                }
                break;
            }
        }
        return isInBackground;
    }

    private void gotoPrizePopActivity(String giftList) {
        // An empty gift list starts nothing.
        if (!TextUtils.isEmpty(giftList)) {
            Intent intent = new Intent(MyGcmListenerService.this.getApplication(), PopPrizeActivity.class);
            // NEW_TASK is needed because the activity is started from a service, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only the gift list text is passed as the message extra, not the whole JSON.
            intent.putExtra("message", giftList);
            startActivity(intent);
        }
    }

}
