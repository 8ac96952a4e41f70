/*
 * Opened by a tapped push notification. Opens the notification's destination in MainActivity only
 * when its binding is the stored one and the destination is internal; finishes either way.
 */
package com.valnorix.shop.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valnorix.shop.MainActivity;
import com.valnorix.shop.TrustedUrl;

public final class PushLinkActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        String destination = getIntent().getStringExtra("destination"), binding = getIntent().getStringExtra("binding");
        if (PushApplication.validBinding(binding) && binding.equals(PushApplication.preferences(this).getString("binding", "")) && TrustedUrl.isInternal(destination)) {
            startActivity(new Intent(this, MainActivity.class).setData(Uri.parse(destination)));
        }
        finish();
    }
}
