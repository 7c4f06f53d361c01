/*
 * Starts the app through its launcher intent under Robolectric and checks the updates list that
 * UpdateFragment fills from the stub server: the first page, loading more, pull to refresh, failed
 * answers and opening a title. start stores the activity that fragment and more then read, so
 * those helpers work only after an activity has been built. The until helper runs the main looper
 * while the background requests finish.
 */
package com.zalrito.ndrakor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// The start and the updates list (UpdateFragment in MainActivity), against the stub server
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    MainActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        Support.startServer();
    }

    ListView start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalrito.ndrakor");
        // The launch intent must name MainActivity, so the manifest's launcher entry is checked as
        // well.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = activity.findViewById(R.id.listData);
        // Eleven items mark the first page as shown; the stub answers each page with at most ten
        // catalogue rows.
        Support.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
        return list;
    }

    UpdateFragment fragment() {
        return (UpdateFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    Button more() {
        return fragment().lblMore;
    }

    @Test
    public void startShowsFirstUpdatesWithTitleAndCover() throws Exception {
        ListView list = start();
        View row = list.getChildAt(0);
        assertEquals("Blue Lantern Eps 3", ((TextView) row.findViewById(R.id.lblJudul)).getText().toString());
        // Waits for Fresco to deliver the cover, which loads in the background after the row is
        // bound.
        Support.until(() -> ((SimpleDraweeView) row.findViewById(R.id.imgCover)).getHierarchy().hasImage());
    }

    @Test
    public void loadMoreAppendsTheLastShortPage() throws Exception {
        ListView list = start();
        more().performClick();
        // The next page brings only two rows, and the button must then read "Habis, no more" and
        // stay disabled.
        Support.until(() -> list.getAdapter().getCount() == 13);
        assertEquals("Salt Garden Eps 14", list.getAdapter().getItem(11));
        assertEquals("Habis, no more", more().getText().toString());
        assertFalse(more().isEnabled());
    }

    @Test
    public void pullStartsAgainFromFirstPage() throws Exception {
        ListView list = start();
        SwipeRefreshLayout pull = activity.findViewById(R.id.segarkan);
        Support.pull(pull);
        // The spinner must still be on right after the pull, before the looper has run the answer.
        assertTrue(pull.isRefreshing());
        list.performItemClick(list.getChildAt(1), 1, 1); // the rows shown stay usable while it loads
        assertEquals("Winter Harbor", shadowOf(activity).getNextStartedActivity().getStringExtra("judul"));
        Support.until(() -> !pull.isRefreshing());
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Blue Lantern Eps 3", list.getAdapter().getItem(0));
        // A refresh starts again from the first page and turns loading more back on.
        assertTrue(more().isEnabled());
    }

    @Test
    public void failedOrNonJsonAnswerSaysErrorAndLoadMoreRetriesThatPage() throws Exception {
        String url = Utils.Url_get_update;
        try {
            // Two failures: a refused loopback port, and the request page, whose HTML answer
            // cannot be read as the expected JSON list.
            for (String broken : new String[] {"http://127.0.0.1:1/update?ini=NAMAPAKET&page=", Utils.Url_get_request + "&page="}) {
                // Clears earlier toasts so that until sees only the one from this round.
                ShadowToast.reset();
                Utils.Url_get_update = broken;
                activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                Support.until(() -> "Terjadi kesalahan".equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.segarkan)).isRefreshing());
            }
        } finally {
            Utils.Url_get_update = url;
        }
        // Gives the fragment the real address with the package name filled in; the load-more tap
        // must then retry and bring back the first page.
        fragment().URL = url.replace("NAMAPAKET", MainActivity.NAMA_PAKET);
        more().performClick();
        ListView list = activity.findViewById(R.id.listData);
        Support.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
        assertEquals("Blue Lantern Eps 3", list.getAdapter().getItem(0));
    }

    @Test
    public void tappingRowOpensItsTitle() throws Exception {
        ListView list = start();
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetilActivity.class.getName(), detail.getComponent().getClassName());
        // The tapped row's series title and cover address reach the detail screen as the judul and
        // imgurl extras.
        assertEquals("Winter Harbor", detail.getStringExtra("judul"));
        assertEquals(Utils.server + "/covers/winter-harbor.png", detail.getStringExtra("imgurl"));
    }
}
