/*
 * Runs MainActivity under Robolectric against ListServer, a local HTTP server that answers the
 * list API. The tests check the server list, pull-to-refresh, search, the sort, share and
 * remove-ads menu items, the ad placements and the step into DetailActivity. Class setup points
 * the activity's list address at that server before any activity is built. Each test then builds a
 * fresh activity whose background fetch waits in a paused executor until load() runs it. A test
 * can swap the server's table through the vpngate.table property before the next request.
 */
package com.open.applis11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import listapi.ListServer;

/** The list screen's jobs, run as a user would against the server-list stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds AsyncTask background work until load() runs it, so a test can see the screen before
     * the list arrives.
     */
    private PausedExecutorService executor;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Menu menu;

    @BeforeClass
    public static void pointAtStandIn() throws Exception {
        // Runs once for the class; the server stays up, and every test's activity fetches its list
        // from the address set here.
        System.setProperty("vpngate.url", ListServer.start());
    }

    @Before
    public void start() {
        executor = new PausedExecutorService();
        // Installed before the activity is built, so the fetch its creation starts lands in this
        // executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The menu sits on the app-compat action bar toolbar; tests fire the search, sort, share
        // and remove-ads items through it.
        menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    @After
    public void reset() {
        ShadowPausedAsyncTask.reset();
        executor.shutdown();
        // Clearing the table property sends the server back to its default servers.csv for the
        // next test.
        System.clearProperty("vpngate.table");
    }

    private void load() {
        // Runs the held fetch on the test thread, then idles the main looper so its result reaches
        // the list and the loading panel.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.listData);
    }

    private List<String> hosts() {
        List<String> hosts = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Names read "host - country", so the first word is the host; reading through the
            // adapter reflects the current filter and sort.
            hosts.add(((DataItem) list().getAdapter().getItem(i)).getName().split(" ")[0]);
        }
        return hosts;
    }

    private void search(String query) {
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, false);
        // The filter works on a thread of its own, then publishes on the main looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the stand-in another table, which it reads at the next request. */
    private void handTable(String rows) throws Exception {
        // Rows carry 14 fields, and the server appends the Base64 profile as the 15th.
        File table = File.createTempFile("servers", ".csv");
        Files.write(table.toPath(), rows.getBytes());
        System.setProperty("vpngate.table", table.getPath());
    }

    private Object field(String name) throws Exception {
        // Reads a private field of the activity by reflection; the tests use it to reach the
        // interstitial ads.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void listShowsTheServersOfTheApi() {
        View panel = activity.findViewById(R.id.loadingPanel);
        // The panel shows while the fetch is still held in the executor.
        assertEquals(View.VISIBLE, panel.getVisibility());
        load();
        assertEquals(View.GONE, panel.getVisibility());
        // The blank line, the short row and the closing line are left out.
        assertEquals(Arrays.asList("vpn1", "vpn2", "vpn3", "vpn4", "vpn5"), hosts());
        View row = list().getAdapter().getView(0, null, list());
        // The row text mixes fixed words with the first server's fields, and the flag drawable
        // matches its country.
        assertEquals("vpn1 - Japan", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        assertEquals("TCP(203.0.113.10)", ((TextView) row.findViewById(R.id.item_protocal)).getText().toString());
        assertEquals("Quality 200", ((TextView) row.findViewById(R.id.item_quality)).getText().toString());
        assertEquals("Ping 30ms", ((TextView) row.findViewById(R.id.item_ping)).getText().toString());
        assertEquals(R.drawable.img_jp, shadowOf(((android.widget.ImageView) row.findViewById(R.id.item_image))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listKeepsAtMostAHundredServers() throws Exception {
        StringBuilder rows = new StringBuilder();
        // The server sends 105 identical rows, and the list must cap them at 100.
        for (int i = 0; i < 105; i++) {
            rows.append("vpn,203.0.113.1,1,1,1,Japan,JP,1,1,1,1,2weeks,Op,\n");
        }
        handTable(rows.toString());
        load();
        assertEquals(100, list().getAdapter().getCount());
    }

    @Test
    public void pullDownReloadsTheListAndStopsTheSpinner() throws Exception {
        load();
        // Handed over before the pull, so the refresh fetches this one-row table.
        handTable("vpn9,203.0.113.90,1,2,3,Thailand,TH,1,1,1,1,2weeks,Nine,\n");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        long now = SystemClock.uptimeMillis();
        // A touch pressed near the top and dragged down in steps of 100 pixels to y=450 before
        // release is far enough for the layout to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 450; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 450, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric runs view animations without drawing, so the spinner's end callback, which
        // starts the refresh, is delivered here.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(swipe.getChildAt(1));
        // The refresh's fetch waits in the executor like the first one, so load() runs it.
        load();
        assertFalse(swipe.isRefreshing());
        // The refreshed list replaces the old rows instead of adding to them.
        assertEquals(Arrays.asList("vpn9"), hosts());
    }

    @Test
    public void searchFiltersByCountryPrefixIgnoringCase() {
        load();
        // The query must match the start of the country name, ignoring case, so "JA" keeps the two
        // Japan servers while "apan", from inside the name, keeps none.
        search("JA");
        assertEquals(Arrays.asList("vpn1", "vpn5"), hosts());
        search("apan");
        assertEquals(Arrays.asList(), hosts());
        // An empty query brings back every row in the API's order.
        search("");
        assertEquals(Arrays.asList("vpn1", "vpn2", "vpn3", "vpn4", "vpn5"), hosts());
    }

    @Test
    public void sortItemsReorderTheRowsShown() {
        load();
        menu.performIdentifierAction(R.id.action_sortbyspeed, 0);
        assertEquals(Arrays.asList("vpn3", "vpn5", "vpn1", "vpn4", "vpn2"), hosts());
        menu.performIdentifierAction(R.id.action_sortbycountry, 0);
        assertEquals(Arrays.asList("vpn5", "vpn1", "vpn2", "vpn4", "vpn3"), hosts());
        menu.performIdentifierAction(R.id.action_sortbyping, 0);
        assertEquals(Arrays.asList("vpn4", "vpn2", "vpn5", "vpn1", "vpn3"), hosts());
        menu.performIdentifierAction(R.id.action_sortbyscore, 0);
        assertEquals(Arrays.asList("vpn2", "vpn5", "vpn1", "vpn4", "vpn3"), hosts());
        // After several sorts, this item still restores the order the API gave.
        menu.performIdentifierAction(R.id.action_nosort, 0);
        assertEquals(Arrays.asList("vpn1", "vpn2", "vpn3", "vpn4", "vpn5"), hosts());
        // Sorting a filtered list reorders only its rows.
        search("ja");
        menu.performIdentifierAction(R.id.action_sortbyping, 0);
        // vpn5 comes before vpn1 by ping, and clearing the search then shows the full list in API
        // order, so the sort touched only the filtered rows.
        assertEquals(Arrays.asList("vpn5", "vpn1"), hosts());
        search("");
        assertEquals(Arrays.asList("vpn1", "vpn2", "vpn3", "vpn4", "vpn5"), hosts());
    }

    @Test
    public void shareSendsTheStoreLink() {
        // The share item starts a plain-text send whose text is the store page of this app's own
        // package.
        menu.performIdentifierAction(R.id.action_share, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.open.applis11",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void removeAdsSaysItIsComingSoon() {
        menu.performIdentifierAction(R.id.action_removeads, 0);
        // The remove-ads item shows only a toast.
        assertEquals("Function is coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensDetailsAndFromTheSeventhTapTheInterstitialFirst() throws Exception {
        load();
        // Read by reflection to see when the ad is shown, since show() in the ads library here
        // unloads it.
        InterstitialAd interstitial = (InterstitialAd) field("mInterstitialAd");
        for (int tap = 1; tap <= 6; tap++) {
            // Position 1 is the second server, vpn2; only position and id are passed, with no row
            // view.
            list().performItemClick(null, 1, 1);
            assertEquals(DetailActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(interstitial.isLoaded());
        }
        list().performItemClick(null, 1, 1);
        // The seventh tap shows the interstitial, which leaves it unloaded; its close callback
        // fires at once, so the detail screen has already started.
        assertFalse(interstitial.isLoaded());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        DataItem item = new Gson().fromJson(detail.getStringExtra("profile"), DataItem.class);
        assertEquals("vpn2 - Korea Republic of", item.getName());

        // Building DetailActivity from the very intent the list sent checks the JSON round trip as
        // well as the detail views.
        DetailActivity details = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        int[] ids = {R.id.detail_country, R.id.detail_ipaddr, R.id.detail_score, R.id.detail_speed,
                R.id.detail_session, R.id.detail_uptime, R.id.detail_totalUsers, R.id.detail_totalTraffic,
                R.id.detail_logtype, R.id.detail_operator};
        // Each value appears as the raw field text, e.g. uptime 3600000 with no unit conversion.
        String[] shown = {"Korea Republic of", "203.0.113.20", "900", "100", "25", "3600000", "800",
                "200000000", "2weeks", "Operator Two"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) details.findViewById(ids[i])).getText().toString());
        }
        assertEquals(R.drawable.img_kr, shadowOf(((android.widget.ImageView) details.findViewById(R.id.detail_image))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void exitInterstitialLoadsOnCreateAndShowsOnDestroy() throws Exception {
        // The layout holds the ads library's AdView banner.
        assertTrue(activity.findViewById(R.id.ad_view) instanceof com.google.android.gms.ads.AdView);
        InterstitialAd exit = (InterstitialAd) field("mInterstitialAdExit");
        assertTrue(exit.isLoaded());
        controller.pause().stop().destroy();
        // Destroying the activity shows the exit interstitial, which leaves it unloaded.
        assertFalse(exit.isLoaded());
    }
}
