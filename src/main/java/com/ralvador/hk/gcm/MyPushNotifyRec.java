/*
 * Handles the broadcast fired when a push notification is tapped; the broadcast carries the
 * message JSON in the pushMessage extra. When CommonUtillity.getMainPageTag reports true, the
 * message is posted on the default EventBus as a PushNotifyEvent. Otherwise SplashActivity is
 * started in a fresh task with the same extra.
 */
package com.ralvador.hk.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvador.hk.domain.PushNotifyEvent;
import com.ralvador.hk.login.SplashActivity;
import com.ralvador.hk.taker.CommonUtillity;

import de.greenrobot.event.EventBus;

public class MyPushNotifyRec extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String message = intent.getStringExtra("pushMessage");

            if (CommonUtillity.getMainPageTag(context)) {
                EventBus.getDefault().post(new PushNotifyEvent(message));
                Log.d("message----->>>>", "message------>>>>");
            } else {
                Intent serviceIntent = new Intent(context, SplashActivity.class);
                // Together these flags discard the existing task and start SplashActivity as the
                // root of a new one; NEW_TASK is also required to start an activity from a
                // receiver's context.
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                serviceIntent.putExtra("pushMessage", message);
                context.startActivity(serviceIntent);
                Log.d("message111----->>>>", "message1111------>>>>");
            }

        }
    }
}
