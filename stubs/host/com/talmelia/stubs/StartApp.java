/*
 * The start: does the Android host's part under Robolectric. It starts the stand-in pay server,
 * launches the app's launcher activity as the launcher does, waits for the store to load its
 * products and prints them, with what MyStoreHelper was told.
 */
package com.talmelia.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talmelia.lib.MyStoreHelper;
import com.talmelia.util.SkuDetails;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        PayServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup();
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("MyStoreHelper").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        System.out.println("Products loaded by the store:");
        for (SkuDetails product : MyStoreHelper.mStore.getProducts()) {
            System.out.println("  " + product.getSku() + "  " + product.getTitle() + "  " + product.getPrice());
        }
        System.out.println("MyStoreHelper was told:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyStoreHelper")) {
            System.out.println("  " + item.msg);
        }
    }
}
