/*
 * Shows the details of one server entry and saves its VPN configuration as a file that a matching
 * client app can open. onCreate reads the entry as JSON from the "profile" intent extra into
 * dataItem, fills the text views and flag, and starts an ad load. The import button first checks
 * the external-storage write permission. When the permission is missing, a request is made,
 * optionally after an explanation dialog, and doImport runs from the permission callback;
 * otherwise doImport runs at once. doImport writes the decoded config into a VpnGate folder and
 * hands it to a viewer for the profile MIME type, or offers to download one.
 */
package com.open.applis11;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.io.File;

public class DetailActivity extends AppCompatActivity {

    TextView detailCountry;
    TextView detailIPAddr;
    TextView detailScore;
    TextView detailSpeed;
    TextView detailSessions;
    TextView detailUptime;
    TextView detailTotalUsers;
    TextView detailTotalTraffic;
    TextView detailLogType;
    TextView detailOperator;
    Button importBtn;

    /**
     * Set in onCreate from the intent extra and read later by doImport; stays null if the extra
     * could not be parsed.
     */
    DataItem dataItem;
    Context mContext;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Intent intent = getIntent();
        mContext = this;

        detailCountry = findViewById(R.id.detail_country);
        detailIPAddr = findViewById(R.id.detail_ipaddr);
        detailScore = findViewById(R.id.detail_score);
        detailSpeed = findViewById(R.id.detail_speed);
        detailSessions = findViewById(R.id.detail_session);
        detailUptime = findViewById(R.id.detail_uptime);
        detailTotalUsers = findViewById(R.id.detail_totalUsers);
        detailTotalTraffic = findViewById(R.id.detail_totalTraffic);
        detailLogType = findViewById(R.id.detail_logtype);
        detailOperator = findViewById(R.id.detail_operator);

        importBtn = findViewById(R.id.importBtn);
        importBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // shouldShowRequestPermissionRationale is true when the user has denied the
                // permission before without asking not to be asked again, so an explanation dialog
                // comes first and its OK button makes the request.
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Check Permissions Now
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Display UI and wait for user interaction
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
                        builder.setMessage("Permission to write is required for this app to save VPN Configuration File for import.")
                                .setTitle("Permission required");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                makeRequest();
                            }
                        });
                        android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        makeRequest();
                    }
                }else {
                    doImport();
                }

            }
        });

        // Any failure while parsing or binding, such as a missing extra, is swallowed, leaving the
        // remaining views empty; the ad below still loads.
        try {
            Gson gson = new Gson();
            String data = intent.getStringExtra("profile");
            dataItem = gson.fromJson(data, DataItem.class);

            detailCountry.setText(dataItem.getCountryLong());
            detailIPAddr.setText(dataItem.getIp());
            detailScore.setText(dataItem.getScore());
            detailSpeed.setText(dataItem.getQuality());
            detailSessions.setText(dataItem.getNumVpnSessions());
            detailUptime.setText(dataItem.getUpTime());
            detailTotalUsers.setText(dataItem.getTotalUsers());
            detailTotalTraffic.setText(dataItem.getTotalTraffic());
            detailLogType.setText(dataItem.getLogtype());
            detailOperator.setText(dataItem.getOperator());

            ImageView image = findViewById(R.id.detail_image);
            // Uses the same flag naming as the list rows: "img_" plus the lower-cased short
            // country code.
            int resID = getResources().getIdentifier("img_" + dataItem.getCountryShort().toLowerCase(), "drawable", getPackageName());
            image.setImageResource(resID);

        } catch (Exception e) {

        }

        mAdView = findViewById(R.id.ad_view_detail);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void doImport() {
        // Decodes the Base64 config text carried by the entry; new String then uses the platform
        // default charset.
        byte[] decodedBytes = Base64.decode(dataItem.getOpenVpnConfigDataBase64(), Base64.DEFAULT);

        try {
            String data = new String(decodedBytes);
            File path = Environment.getExternalStorageDirectory();
            File dir = new File(path.getAbsolutePath() + "/VpnGate/");
            // mkdir creates only the VpnGate folder itself and returns false if it already exists,
            // which is harmless here.
            dir.mkdir();
            File file = new File(dir, dataItem.getName() + ".ovpn");
            // The file name comes from the entry's name, so the file is refused unless it lands
            // directly inside VpnGate. A name such as "a/b" would resolve to parent VpnGate/a, and
            // a name with ".." could climb out; both show the error dialog.
            if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                showErrorDialog();
                return;
            }
            if (Helper.writeToFile(file, data)) {
                Uri uri = Uri.fromFile(file);
                // The URI is handed on only if some installed app can view this MIME type;
                // otherwise the user is offered the client download.
                if (isUriAvailable(this, uri)) {
                    Intent rueckIntent = new Intent();
                    rueckIntent.setAction(Intent.ACTION_VIEW);
                    rueckIntent.setDataAndType(uri, "application/x-openvpn-profile");
                    startActivityForResult(rueckIntent, 100);

                } else {
                    showDownloadOpenVpnClientDialog();
                }
            } else {
                showErrorDialog();
            }

        } catch (Exception e) {
            // Exceptions from canonical path resolution or from launching the viewer are only
            // logged, with no dialog shown.
            e.printStackTrace();
        }
    }

    /**
     * Asks the package manager for an activity matching ACTION_VIEW with this URI and the profile
     * MIME type; resolveActivity gives null when none is installed.
     */
    public static boolean isUriAvailable(Context context, Uri fileUri) {
        Intent abfrageIntent = new Intent(Intent.ACTION_VIEW, fileUri);
        abfrageIntent.setDataAndType(fileUri, "application/x-openvpn-profile");
        PackageManager packman = context.getPackageManager();
        if (packman.resolveActivity(abfrageIntent, 0) != null) { // For vpn apps
            return true;
        }
        return false;
    }


    /**
     * Request code 112 is not examined when the result arrives.
     */
    protected void makeRequest() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                112);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs doImport for every permission result without reading grantResults; if the write
        // then fails, writeToFile returns false and the error dialog shows.
        doImport();
    }


    public void showDownloadOpenVpnClientDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Application not Found")
                .setMessage("Open VPN Connect application is not available on your device, application is required to import profiles.")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("Download App", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        try {
                            // Tries the store app through the market scheme first;
                            // ActivityNotFoundException means no app handles that scheme, so the
                            // web listing is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=net.openvpn.openvpn")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=net.openvpn.openvpn")));
                        }
                    }
                })
                .setNegativeButton("Cancel", null).create().show();
    }

    public void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Failed to Download Config")
                .setMessage("Failed to save configuration file, make sure you have enough storage and try again.")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("OK", null).create().show();
    }


    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        // The ad is paused before the superclass pause and, in onResume, resumed after the
        // superclass resume, so it is active only while the activity is in the foreground.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Releases the ad view's resources before the activity is torn down.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

}
