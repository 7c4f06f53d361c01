package com.zalrito.ndrakor;

import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;

import drama.StubServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

final class Support {

    // points Utils at the stub server (started here unless -Dndrakor.server names one); call before Utils loads
    static void startServer() throws Exception {
        if (System.getProperty("ndrakor.server") == null) {
            System.setProperty("ndrakor.server", "http://127.0.0.1:" + StubServer.start(0).getAddress().getPort());
        }
    }

    // runs the main looper until the background work has come back and done holds
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    // what a pull on the list does
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
