/*
 * Drives DetilActivity under Robolectric against the stub server. Each test opens the screen with
 * the extras that UpdateFragment would pass, waits for the episode request to finish, and then
 * acts on the activity's views and fields. A play goes through pick: tap an episode, choose a
 * server from the list, wait out the contacting dialog, then use the answer dialog's play or
 * download button. Robolectric's shadow toasts, dialogs and download manager let the tests read
 * what the user would see.
 */
package com.zalrito.ndrakor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.concurrent.ScheduledExecutorService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// The detail screen as UpdateFragment opens it, against the stub server
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetilActivityTest {

    /**
     * Runs before any test touches Utils, so the server property is set when Utils loads and every
     * address points at the stub.
     */
    @BeforeClass
    public static void server() throws Exception {
        Support.startServer();
    }

    static DetilActivity open(String judul, String cover) throws Exception {
        // The stub server picks episodes by a cover address that ends in /covers/ and this file
        // name, so the file name, not the title, decides which episodes come back.
        Intent intent = new Intent().putExtra("judul", judul).putExtra("imgurl", Utils.server + "/covers/" + cover);
        // setup takes the activity through create, start and resume, so its first load has already
        // started.
        DetilActivity activity = Robolectric.buildActivity(DetilActivity.class, intent).setup().get();
        // The refresh spinner stopping marks the episode request as answered, whether it succeeded
        // or failed.
        Support.until(() -> !activity.swipeRefreshLayout.isRefreshing());
        return activity;
    }

    static String snackbar(DetilActivity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Gives empty text when no snackbar is on screen, so until can poll it from the first
        // moment.
        return text == null ? "" : text.getText().toString();
    }

    static int heart(DetilActivity activity) {
        // Reads which drawable resource the favourite icon was last set from, via Robolectric's
        // shadow.
        return shadowOf(activity.imgFavorite.getDrawable()).getCreatedFromResId();
    }

    // taps the episode at row, then the server at item of the offered list
    static AlertDialog pick(DetilActivity activity, int row, int item) throws Exception {
        activity.listView.performItemClick(null, row, row);
        // After the episode tap, the latest dialog is the server list.
        AlertDialog servers = (AlertDialog) ShadowDialog.getLatestDialog();
        servers.getListView().performItemClick(null, item, item);
        // Taken right after the server tap, this is the dialog shown while the server is asked;
        // pick waits for it to close.
        Dialog contacting = ShadowDialog.getLatestDialog();
        Support.until(() -> !contacting.isShowing());
        // The latest dialog afterwards is the answer with play and download buttons; anything that
        // is not a support AlertDialog gives null, as after the full-server toast.
        Dialog answer = ShadowDialog.getLatestDialog();
        return answer instanceof AlertDialog ? (AlertDialog) answer : null;
    }

    @Test
    public void showsTitleBlurredCoverAndEpisodesAndReloads() throws Exception {
        DetilActivity activity = open("Winter Harbor", "winter-harbor.png");
        assertEquals("Winter Harbor", activity.getSupportActionBar().getSubtitle());
        ListAdapter episodes = activity.listView.getAdapter();
        assertEquals(3, episodes.getCount());
        assertEquals("Winter Harbor Eps 8", episodes.getItem(0));
        Support.until(() -> ((SimpleDraweeView) activity.imgCover).getHierarchy().hasImage());
        // Calls the layout's own refresh listener, as a swipe would, so the reload is still in
        // flight when the next line taps.
        Support.pull(activity.swipeRefreshLayout);
        activity.listView.performItemClick(null, 2, 2); // the episodes shown stay usable while it loads
        assertEquals("Winter Harbor Eps 6", activity.JUDULVIDEO);
        Support.until(() -> !activity.swipeRefreshLayout.isRefreshing());
        assertEquals(3, activity.listView.getAdapter().getCount());
        // Utils is shared static state, so the real address is put back in the finally block for
        // the tests that follow.
        String url = Utils.Url_get_eps;
        try {
            // Port 1 on loopback refuses the connection, so this open fails at once and must end
            // in the error toast.
            Utils.Url_get_eps = "http://127.0.0.1:1/eps?ini=NAMAPAKET";
            open("Winter Harbor", "winter-harbor.png");
            assertEquals("Terjadi kesalahan", ShadowToast.getTextOfLatestToast());
        } finally {
            Utils.Url_get_eps = url;
        }
    }

    @Test
    public void favouriteTogglesAndIsKept() throws Exception {
        DetilActivity activity = open("Paper Crane", "paper-crane.png");
        // A title that was never saved shows the white heart.
        assertEquals(R.drawable.ic_favorite_putih_24dp, heart(activity));
        activity.imgFavorite.performClick();
        assertEquals("Ditambahkan ke daftar Favorite", ShadowToast.getTextOfLatestToast());
        // Favourites live in the Favorite preferences: the title maps to "1", and "Cover" plus the
        // title maps to the cover address.
        assertEquals("1", activity.getSharedPreferences("Favorite", Context.MODE_PRIVATE).getString("Paper Crane", ""));
        assertEquals(Utils.server + "/covers/paper-crane.png",
                activity.getSharedPreferences("Favorite", Context.MODE_PRIVATE).getString("CoverPaper Crane", ""));
        // A new activity reads the saved state, so the heart now starts pink; the removal must
        // also hold for the next open.
        activity = open("Paper Crane", "paper-crane.png");
        assertEquals(R.drawable.ic_favorite_pink_24dp, heart(activity));
        activity.imgFavorite.performClick();
        assertEquals("Dihapus dari daftar Favorite", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_putih_24dp, heart(activity));
        assertEquals(R.drawable.ic_favorite_putih_24dp, heart(open("Paper Crane", "paper-crane.png")));
    }

    @Test
    public void lastViewedTellsTheLastEpisodePlayed() throws Exception {
        DetilActivity activity = open("Blue Lantern", "blue-lantern.png");
        activity.btnLastView.performClick();
        // The snackbar shows only after the main looper runs, so the check polls instead of
        // reading the text at once.
        Support.until(() -> snackbar(activity).equals("Belum ada eps yang kamu tonton"));
        // Writes the last-viewed entry under the series title, as playing an episode does.
        activity.shareLastView.edit().putString("Blue Lantern", "Blue Lantern Eps 2").apply();
        activity.btnLastView.performClick();
        Support.until(() -> snackbar(activity).equals("Eps yang terakhir kamu tonton adalah \nBlue Lantern Eps 2"));
    }

    @Test
    public void episodeOffersItsServersOrSaysUnderRepair() throws Exception {
        DetilActivity activity = open("Winter Harbor", "winter-harbor.png");
        activity.listView.performItemClick(null, 0, 0);
        ListAdapter servers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // Only the servers that have a link for this episode are expected in the list, each
        // labelled by its number.
        assertEquals(2, servers.getCount());
        assertEquals(" > Server #2", servers.getItem(0));
        assertEquals(" > Server #4", servers.getItem(1));
        activity = open("Salt Garden", "salt-garden.png");
        activity.listView.performItemClick(null, 0, 0);
        // An episode with no server link must give the under-repair toast instead of a list.
        assertEquals("Maaf yah, untuk sementara video sedang dalam perbaikan :-)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenServerIsAskedAndFullOneSaysSo() throws Exception {
        DetilActivity activity = open("Winter Harbor", "winter-harbor.png");
        pick(activity, 1, 1); // Eps 7, Server #2: a link that server has no video for
        // For a link it has no video for, the stub answers with fixed text instead of a video
        // address, and the activity must show this toast.
        assertEquals("Maaf, server sedang penuh\nSilahkan pilih server yang lain :-)", ShadowToast.getTextOfLatestToast());
        AlertDialog choice = pick(activity, 0, 0); // Eps 8, Server #2
        // URL2 is the chosen server's address followed by the episode's link for that server.
        assertEquals(Utils.Url_server2 + "wh8b", activity.URL2);
        assertEquals("Putar", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void playSavesLastViewedAndPlaysTheServersVideo() throws Exception {
        DetilActivity activity = open("Winter Harbor", "winter-harbor.png");
        pick(activity, 0, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work that the click posted run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("Winter Harbor Eps 8", activity.shareLastView.getString("Winter Harbor", ""));
        assertEquals(View.VISIBLE, activity.jvPlayer.getVisibility());
        assertEquals(View.GONE, activity.imgCover.getVisibility());
        // The player gets the video address that the stub server returned, not the server's own
        // address.
        assertEquals(Utils.server + "/videos/winter-harbor-8.mp4", activity.jvPlayer.url);
        // Playing again must shut down the previous scheduled executor and make a new one;
        // destroying the activity must stop the current one.
        ScheduledExecutorService first = activity.sc;
        pick(activity, 0, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // played again
        ShadowLooper.idleMainLooper();
        assertTrue(first.isShutdown());
        assertFalse(activity.sc.isShutdown());
        activity.onDestroy();
        assertTrue(activity.sc.isShutdown());
    }

    @Test
    public void downloadGoesToDownloadsFolderOrFromDrive() throws Exception {
        DetilActivity activity = open("Winter Harbor", "winter-harbor.png");
        // The shadow records every enqueued request, so the last one is the newest download.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        pick(activity, 0, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        assertEquals(Utils.server + "/videos/winter-harbor-8.mp4", shadowOf(request).getUri().toString());
        // The name is func_judul_video of the episode title plus tipe_video, inside vDrakor under
        // Download; the pattern allows doubled slashes.
        assertTrue(shadowOf(request).getDestination().toString().matches(".*/Download/+vDrakor/Winter_Harbor_Eps_8\\.mp4"));
        pick(activity, 0, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Server #4: a Drive file id
        ShadowLooper.idleMainLooper();
        request = downloads.getRequest(downloads.getRequestCount() - 1);
        // A server 4 link is a Drive file id, so the download goes to the Drive files API with
        // alt=media instead of going through the stub.
        assertEquals("https://www.googleapis.com/drive/v3/files/1WH8fileId?alt=media&key=YOUR_API_KEY",
                shadowOf(request).getUri().toString());
    }

    @Test
    public void backNeedsSecondPressAndUpLeavesAtOnce() throws Exception {
        DetilActivity activity = open("Blue Lantern", "blue-lantern.png");
        // Starts the activity's timer, whose executor sc must be shut down once the screen
        // finishes.
        activity.mulaiHitungan();
        activity.onBackPressed();
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        // Waits past the two-second window, so this press counts as a first press again and only
        // shows the toast.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A second press inside the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(activity.sc.isShutdown());
        DetilActivity up = open("Blue Lantern", "blue-lantern.png");
        up.mulaiHitungan();
        // The up button finishes the screen at once, with no second press.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertTrue(up.sc.isShutdown());
    }
}
