/*
 * Tests the push path with Robolectric. The page hands its binding over the JavaScript bridge,
 * ShopMessagingService is started with the message fields as intent extras, and the posted
 * notification is looked up by tag "wb-shop-push-" plus the campaign, with id 1. tap replays the
 * notification's content intent into PushLinkActivity. The tests show that only the stored binding
 * posts, that a new token clears the binding, and that an external link opens nothing.
 */
package com.valnorix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.valnorix.shop.push.PushApplication;
import com.valnorix.shop.push.PushLinkActivity;
import com.valnorix.shop.push.ShopMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification deliver(String binding, String link) {
        Intent message = new Intent(app, ShopMessagingService.class).putExtra("binding", binding).putExtra("campaign", "42")
                .putExtra("category", "offer").putExtra("title", "Sale").putExtra("body", "Half price").putExtra("link", link);
        // startCommand hands the message intent to the service, as a delivery would.
        Robolectric.buildService(ShopMessagingService.class, message).create().startCommand(0, 1);
        // Gives null when the service posted nothing for this campaign.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("wb-shop-push-42", 1);
    }

    /** Taps the notification; gives the activity that PushLinkActivity starts, or null. */
    static Intent tap(Notification notification) {
        // The intent saved in the notification's PendingIntent is the one PushLinkActivity
        // receives.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(PushLinkActivity.class, opened).setup();
        // Gives null when PushLinkActivity started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The page hands its binding to the app through the JavaScript interface. */
    static void handBinding(WebView web, String binding) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("ValnorixShopPush");
        // Reflection is used because the bridge is an anonymous class. The call reaches setBinding
        // as the page's script would.
        bridge.getClass().getMethod("setBinding", String.class).invoke(bridge, binding);
    }

    private void pageHandsBinding() {
        try { handBinding(MainActivityTest.find(MainActivityTest.start(null)), "binding-1234"); } catch (Exception e) { throw new AssertionError(e); }
        // This clears MainActivity's own start, so tap sees only what PushLinkActivity starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test public void offerForStoredBindingPostsAndTapOpensLink() {
        pageHandsBinding();
        Notification notification = deliver("binding-1234", "https://shop.example/shop-management/stores/42");
        assertEquals("wb_shop_offers", notification.getChannelId());
        Intent main = tap(notification);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Launching MainActivity with the tapped intent loads the notification's destination.
        assertEquals("https://shop.example/shop-management/stores/42", MainActivityTest.find(Robolectric.buildActivity(MainActivity.class, main).setup().get()).getUrl());
    }

    @Test public void otherBindingOrNewTokenPostsNothing() {
        pageHandsBinding();
        assertNull(deliver("binding-9999", "https://shop.example/shop-management"));
        // A start carrying only a "token" extra clears the stored binding.
        Robolectric.buildService(ShopMessagingService.class, new Intent().putExtra("token", "t2")).create().startCommand(0, 1);
        assertEquals("", PushApplication.preferences(app).getString("binding", ""));
        // With the stored binding now empty, even the old binding posts nothing.
        assertNull(deliver("binding-1234", "https://shop.example/shop-management"));
    }

    @Test public void tapWithExternalLinkOpensNothing() {
        pageHandsBinding();
        // The notification is still posted, since tap reads its content intent, but the tap starts
        // nothing.
        assertNull(tap(deliver("binding-1234", "https://evil.example/")));
    }
}
