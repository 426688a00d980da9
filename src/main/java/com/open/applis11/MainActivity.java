/*
 * Lists servers downloaded as text lines from a configurable URL, lets the user filter and sort
 * them, and opens a detail screen for the tapped one. On create, a background MyTask downloads and
 * parses the list, and its UI-thread completion builds a new DataAdapter and hides the loading
 * panel; a swipe refresh reruns the same task. A tap stores the item in selectedItem and goes
 * through showInterstitial, which either shows an interstitial ad whose close listener calls
 * startDetail or calls startDetail at once. A tap counter kept in shared preferences decides when
 * ads appear, and a second interstitial is preloaded to show when the activity is destroyed.
 */
package com.open.applis11;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * The system property vpngate.url, when set, overrides the default endpoint used by the first
     * load and every refresh.
     */
    static final String url = System.getProperty("vpngate.url", "https://www.vpngate.net/api/iphone/");

    ListView listData;

    /**
     * Replaced with a new list at the start of each MyTask run and returned to onPostExecute,
     * which hands it to a new adapter.
     */
    ArrayList<DataItem> listDataItem;
    final String TAG = "VPNGATE";
    DataAdapter myAdapter;
    /**
     * Preference key of the persistent tap counter; initUse seeds it to 1 and showInterstitial
     * adds one per tap.
     */
    final String skey = "TOTAL_USE";
    private SwipeRefreshLayout swipeContainer;
    public static final String PREFS_NAME = "VPNGATEPrefsFile";
    SharedPreferences settings;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAdExit;

    /**
     * Set on each tap before showInterstitial and read later by startDetail, which may run only
     * when an ad closes, so it must still hold the tapped item then.
     */
    DataItem selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        View fl = findViewById(R.id.loadingPanel);
        // Stays visible until the first MyTask finishes and its onPostExecute hides it.
        fl.setVisibility(View.VISIBLE);

        // Lookup the swipe container view
        swipeContainer = findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each refresh starts a new task, and its onPostExecute swaps in a new adapter
                // built from the freshly parsed list and stops the spinner.
                MyTask task = new MyTask();
                task.execute(url);
            }
        });

        listData = findViewById(R.id.listData);
        MyTask task = new MyTask();
        task.execute(url);
        listData.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Stored rather than passed on because the detail screen may open later,
                        // from the ad close listener.
                        selectedItem = (DataItem) parent.getItemAtPosition(position);

                        showInterstitial();
                    }
                });

        mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // Seeds the tap counter and sets settings before any tap can read them.
        initUse();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_intertitial_id));
        mInterstitialAd.loadAd(adRequest);
        // When an ad is shown for a tap, the detail screen opens only once the user closes it,
        // through this listener.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                startDetail();
            }
        });

        // Loads a separate interstitial up front so it may be ready by the time onDestroy tries to
        // show it.
        initLoadAdExit();


    }

    /**
     * Writes 1 only when the counter is missing or 0, so the first tap reads 1 rather than 0; a
     * stored nonzero value is kept across launches. It also sets settings, which showInterstitial
     * and onResume read, so it must run before either.
     */
    private void initUse() {
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int total = settings.getInt(skey, 0);
        if (total == 0) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(skey, total+1);
            editor.commit();
        }
    }

    /**
     * Passes the item as Gson JSON under the extra key profile, which DetailActivity has to read
     * back; a null selectedItem would be sent as the text null.
     */
    private void startDetail() {
        Intent intent = new Intent(MainActivity.this, DetailActivity.class);

        Gson gson = new Gson();
        String json = gson.toJson(selectedItem);

        intent.putExtra("profile", json);
        startActivity(intent);
    }

    private void initLoadAdExit() {
        mInterstitialAdExit = new InterstitialAd(this);
        mInterstitialAdExit.setAdUnitId(getString(R.string.banner_ad_intertitial_id));
        mInterstitialAdExit.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Increments the stored counter on every tap but compares the value read before the increment:
     * seeded to 1, taps one to six open the detail directly, and from the seventh tap (value 7) on
     * the ad is tried. If the ad has not loaded, the detail opens at once, so a tap never waits on
     * an unloaded ad.
     */
    private void showInterstitial() {
        int total = settings.getInt(skey, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(skey, total + 1);
        editor.commit();
        if (total > 6 ) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                startDetail();
            }

        } else {
            startDetail();
        }

    }

    /**
     * Shows the exit ad only if it finished loading; otherwise does nothing.
     */
    private void showInterstitialExit() {
        if (mInterstitialAdExit != null && mInterstitialAdExit.isLoaded()) {
            mInterstitialAdExit.show();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }

        // Runs again on every resume so settings is set and the counter seeded before it is read
        // below.
        initUse();
        int total = settings.getInt(skey, 0);
        // Past five taps, about half the resumes (getRandom below 5 out of 0 to 9) replace the
        // interstitial with a fresh one when it is missing or not loaded, for example after it was
        // shown; a loaded ad is kept.
        if (total > 5) {

            int random = getRandom();
            if (random < 5) {
                if (mInterstitialAd == null || !mInterstitialAd.isLoaded()) {
                    mInterstitialAd = new InterstitialAd(this);
                    mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_intertitial_id));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            startDetail();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // The exit ad is shown while the activity is being destroyed, after the banner has been
        // released.
        showInterstitialExit();
        super.onDestroy();
    }

    /**
     * Returns a value from 0 to 9, using a new Random on each call.
     */
    private int getRandom() {
        Random r = new Random();
        return r.nextInt(10);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * myAdapter is null until the first download completes, so typing before then filters nothing;
     * returning false leaves the SearchView's default handling in place.
     */
    public boolean onQueryTextChange(String newText) {
        if (myAdapter != null) {
            myAdapter.getFilter().filter(newText);
        }
        return false;
    }

    /**
     * Filtering already happens on each keystroke, so submitting adds nothing.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Each key passed to sort matches a branch in Sorter; sort choices made before the
            // first load are dropped because myAdapter is still null.
            case R.id.action_sortbyspeed:
                Log.i(TAG, "Choose sortbyspeed item");
                if (myAdapter != null) {
                    myAdapter.sort("sortbyspeed");
                }
                break;
            case R.id.action_sortbycountry:
                Log.i(TAG, "Choose sortbycountry item");
                if (myAdapter != null) {
                    myAdapter.sort("sortbycountry");
                }
                break;
            case R.id.action_sortbyping:
                Log.i(TAG, "Choose sortbyping item");
                if (myAdapter != null) {
                    myAdapter.sort("sortbyping");
                }
                break;
            case R.id.action_sortbyscore:
                Log.i(TAG, "Choose sortbyscore item");
                if (myAdapter != null) {
                    myAdapter.sort("sortbyscore");
                }
                break;
            case R.id.action_nosort:
                Log.i(TAG, "Choose nosort item");
                if (myAdapter != null) {
                    myAdapter.sort("nosort");
                }
                break;
            case R.id.action_share:
                Log.i(TAG, "Share app");
                // The shared link is built from this app's package name, so it follows whatever
                // package the app is installed under.
                String homeurl = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, homeurl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.action_removeads:
                Log.i(TAG, "Choose removeads item");
                Toast.makeText(this, "Function is coming soon", Toast.LENGTH_LONG).show();
                break;

            default:
                // Items not handled here go to the superclass, whose result is returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Downloads and parses the list off the UI thread and delivers the result to onPostExecute on
     * the UI thread.
     */
    private class MyTask extends AsyncTask<String, Integer, ArrayList<DataItem>> {

        protected void onPreExecute() {
        }

        protected ArrayList<DataItem> doInBackground(String... params) {

            listDataItem = new ArrayList<DataItem>();
            CloseableHttpClient client = HttpClients.createDefault();
            try {
                String myurl = params[0];
                Log.i(TAG, "myurl = " + myurl);
                HttpUriRequest request = new HttpGet(myurl);
                request.setHeader("Content-Type", "text/html; charset=utf-8");
                request.setHeader("Accept", "text/html,application/xhtml+xml");
                HttpResponse response = client.execute(request);
                // The status code is only logged; the body is read whatever the status.
                int statusCode = response.getStatusLine().getStatusCode();
                Log.i(TAG,"Load data status = " + statusCode);
                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String line;
                int count = 0;
                // Reading stops at end of stream or once 100 items are kept, so the list never
                // holds more than 100.
                while ((line = in.readLine()) != null && listDataItem.size() < 100) {
                    // count is the zero-based line index: the first two lines and blank lines are
                    // skipped, yet count still advances, so each item's id is its line index (the
                    // first data line gets id 2), which Sorter's nosort uses to restore download
                    // order.
                    if (count > 1 && !line.equalsIgnoreCase("")) {
                        DataItem item = new DataItem(line);
                        item.setId(count);
                        // A null name becomes empty, and items with an empty name are not kept.
                        if (item.getName() == null) {
                            item.setName("");
                        }

                        if (!item.getName().equalsIgnoreCase("")) {
                            listDataItem.add(item);
                        }

                    }

                    count = count + 1;
                }
                    in.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing the client also closes its connection, and with it the response stream
                // that a read error leaves open.
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return listDataItem;
        }

        //Code runs on the UI thread.
        protected void onPostExecute(ArrayList<DataItem> listDataItem) {
            // Runs even after a failed download, so the panel is hidden and an empty or partial
            // list is shown.
            View fl = findViewById(R.id.loadingPanel);
            fl.setVisibility(View.GONE);

            myAdapter = new DataAdapter(getApplicationContext(),
                    R.layout.item_view, listDataItem);
            // Stops the pull-to-refresh spinner that a swipe started.
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }

            listData.setAdapter(myAdapter);


        }
    }

}
