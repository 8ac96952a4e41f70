/*
 * The application class. Holds the push binding that the page hands over in private preferences;
 * a new Firebase token makes that binding stale, so it is dropped until the page hands it again.
 */
package com.valnorix.shop.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

public final class PushApplication extends Application {
    public static SharedPreferences preferences(Context context) { return context.getApplicationContext().getSharedPreferences("wb_shop_push", Context.MODE_PRIVATE); }
    public static void tokenChanged(Context context) { preferences(context).edit().remove("binding").apply(); }
    public static boolean validBinding(String binding) { return binding != null && binding.matches("[A-Za-z0-9._-]{8,128}"); }
    public static boolean notificationsEnabled(Context context) { NotificationManager manager = context.getSystemService(NotificationManager.class); return manager != null && manager.areNotificationsEnabled(); }
}
