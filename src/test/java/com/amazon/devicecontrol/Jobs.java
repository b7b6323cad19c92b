/*
 * Test helper that drives a Service through Robolectric's create and start-command steps. It then
 * idles every looper, so work the service posted to its handler threads has finished before the
 * caller asserts.
 */
package com.amazon.devicecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Runs a service as the framework starts it and waits for its worker thread to finish. */
public final class Jobs {

    private Jobs() {
    }

    public static <T extends Service> T run(Class<T> service, Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        return started;
    }
}
