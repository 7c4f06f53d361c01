/*
 * Opens RequestActivity the way a user does, through the main screen's menu, and checks the notice
 * loaded from the stub's request page, a reload, a failed load and the store button. open waits
 * until the refresh spinner stops, which marks the request as answered.
 */
package com.zalrito.ndrakor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The request page, opened from the main screen's menu, against the stub server
@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // Sets the server property before Utils loads, so the request address points at the stub.
        Support.startServer();
    }

    static RequestActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 0 is the only menu entry MainActivity adds, Request.
        shadowOf(main).clickMenuItem(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        RequestActivity activity = Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
        Support.until(() -> !activity.swipeRefreshLayout.isRefreshing());
        return activity;
    }

    @Test
    public void showsServersNoticeAndReloads() throws Exception {
        RequestActivity activity = open();
        // The stub's HTML notice read as plain text, with the package name sent as ini filled in.
        String notice = "Request film / drama\n\nTulis judul yang kamu mau di ulasan Play Store com.zalrito.ndrakor, nanti kami tambahkan.";
        assertEquals(notice, activity.lblInfo.getText().toString().trim());
        // Emptying the label first shows that the pull really fills it again.
        activity.lblInfo.setText("");
        Support.pull(activity.swipeRefreshLayout);
        Support.until(() -> !activity.swipeRefreshLayout.isRefreshing());
        assertEquals(notice, activity.lblInfo.getText().toString().trim());
    }

    @Test
    public void unreachableServerSaysError() throws Exception {
        String url = Utils.Url_get_request;
        try {
            // Loopback port 1 refuses the connection; the finally block puts the address back,
            // since Utils is shared by every test.
            Utils.Url_get_request = "http://127.0.0.1:1/request?ini=NAMAPAKET";
            open();
            assertEquals("Terjadi kesalahan", ShadowToast.getTextOfLatestToast());
        } finally {
            Utils.Url_get_request = url;
        }
    }

    @Test
    public void buttonOpensStorePage() throws Exception {
        RequestActivity activity = open();
        activity.btnReq.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is addressed by the app's package name.
        assertEquals("http://play.google.com/store/apps/details?id=com.zalrito.ndrakor", store.getDataString());
    }
}
