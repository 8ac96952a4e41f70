/*
 * Receives Firebase push messages for the shop app and turns the ones that qualify into system
 * notifications. A message is dropped without notice unless its binding matches the stored one,
 * notifications are enabled, and its campaign, title, body and category pass format checks.
 * Accepted messages go to an offers or a business-news channel. Tapping one opens PushLinkActivity
 * with the message's link and binding.
 */
package com.valnorix.shop.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valnorix.shop.R;

import java.util.Map;

public final class ShopMessagingService extends FirebaseMessagingService {
    /**
     * The new token itself is not passed on; PushApplication is only told that it changed.
     */
    @Override public void onNewToken(String token){PushApplication.tokenChanged(this);}
    @Override public void onMessageReceived(RemoteMessage message){
        Map<String,String>data=message.getData();
        String binding=data.get("binding");
        // Only show messages addressed to the currently stored binding while notifications are on
        if(!PushApplication.validBinding(binding)||!binding.equals(PushApplication.preferences(this).getString("binding",""))||!PushApplication.notificationsEnabled(this))return;
        String campaign=data.get("campaign"),category=data.get("category"),title=data.get("title"),body=data.get("body");
        // The campaign must be 1 to 18 digits with no leading zero, so "42" passes and "042"
        // fails. The title and body must not be blank and are capped at 140 and 380 characters.
        if(campaign==null||!campaign.matches("[1-9][0-9]{0,17}")||title==null||body==null||title.trim().isEmpty()||body.trim().isEmpty()||title.length()>140||body.length()>380)return;
        boolean offer="offer".equals(category);
        // A missing category fails both tests and is dropped.
        if(!offer&&!"news".equals(category))return;
        NotificationManager manager=getSystemService(NotificationManager.class);
        if(manager==null)return;
        String channel=offer?"wb_shop_offers":"wb_shop_business_news";
        // This runs on every message so the channel exists before the notification is posted.
        manager.createNotificationChannel(new NotificationChannel(channel,offer?"অফার":"ব্যবসার খবর",NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent=new Intent(this,PushLinkActivity.class);
        // Per-campaign action keeps the pending intents of different campaigns apart
        intent.setAction(getPackageName()+".NOTIFICATION."+campaign);
        intent.putExtra("destination",data.get("link"));
        intent.putExtra("binding",binding);
        // With FLAG_UPDATE_CURRENT, a later push for the same campaign replaces the stored link
        // and binding extras.
        PendingIntent pending=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification notification=new Notification.Builder(this,channel).setSmallIcon(R.drawable.ic_wb_push).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).build();
        // The per-campaign tag with a fixed id means a repeated campaign replaces its earlier
        // notification instead of adding another. A SecurityException only drops this
        // notification.
        try{manager.notify("wb-shop-push-"+campaign,1,notification);}catch(SecurityException ignored){}
    }
}
