/*
 * On each connectivity broadcast it asks ConnectivityManager for the active network and posts a
 * NetEvent on the default EventBus. The event is true only when an active network exists and is
 * connected, and false when there is none.
 */
package com.lorrolia.sushenBike.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorrolia.sushenBike.utils.NetEvent;

import de.greenrobot.event.EventBus;

/** 网络变化时（注册于 CONNECTIVITY_CHANGE）发出 NetEvent */
public class NetReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		EventBus.getDefault().post(new NetEvent(info != null && info.isConnected()));
	}
}
