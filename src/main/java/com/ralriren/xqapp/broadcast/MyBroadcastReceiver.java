/*
 * Starts RestartService when a broadcast arrives with one specific action string, and ignores
 * every other action.
 */
package com.ralriren.xqapp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralriren.xqapp.im.RestartService;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // TextUtils.equals compares without throwing on null, so an intent that carries no action
        // simply falls through.
        if (TextUtils.equals("com.ralriren.xqapp.action.broadcasttest.startActivity", intent.getAction())){
            Intent mIntent = new Intent(context, RestartService.class);//开启的消息服务
            context.startService(mIntent);
        }
    }
}
