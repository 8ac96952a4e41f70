/*
 * Stand-in for Firebase Cloud Messaging's service base class (firebase-messaging is served only as
 * an AAR, which a Maven class path cannot use); called members only. The host delivers by starting
 * the service: an intent with a "token" extra is a new token, any other intent is a message whose
 * string extras are its data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("token")) onNewToken(intent.getStringExtra("token"));
        else if (intent != null && intent.getExtras() != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
}
