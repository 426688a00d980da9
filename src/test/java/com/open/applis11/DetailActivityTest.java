/*
 * Drives DetailActivity's import button under Robolectric and checks each outcome. A granted
 * permission writes the profile to a VpnGate folder on external storage and opens it in a VPN app.
 * A missing permission leads to a request or an explanation dialog. When no app opens the profile,
 * the screen offers a store page, and unmounted storage or a name that leaves the folder ends in a
 * failure dialog. Each test builds its own activity from a JSON DataItem and registers only the
 * outside handlers it needs.
 */
package com.open.applis11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The export job of the details screen, each branch as the system and other apps answer. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Decoded form of the profile that open() puts Base64-encoded into the last field; an export
     * must write back exactly these bytes.
     */
    private static final String PROFILE = "client\nremote 203.0.113.10 1194\n";

    private Application app;

    @Before
    public void mount() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with storage mounted; the failure test unmounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private DetailActivity open(String host) {
        // Fields follow the list API's column order, so the host comes first and Japan is the long
        // country name, which makes the item's name "host - Japan" as exported() expects; the
        // message field is left empty.
        DataItem item = new DataItem(host + ",203.0.113.10,500,30,200,Japan,JP,40,86400000,1200,500000000,"
                + "2weeks,Operator One,," + Base64.encodeToString(PROFILE.getBytes(), Base64.NO_WRAP));
        Intent intent = new Intent(app, DetailActivity.class).putExtra("profile", new Gson().toJson(item));
        // setup() takes the activity through create, start and resume, so its views and click
        // handlers are ready.
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private void handle(String scheme, String type) throws Exception {
        // The class name only has to differ per registration; the package manager just reports
        // this component as able to answer.
        ComponentName handler = new ComponentName("other.app", scheme + type);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // With no type, the filter matches bare URIs such as http or market links, which carry no
        // MIME type.
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /** Checks the title of the dialog shown last, then presses its positive button. */
    private void press(String title) {
        // Robolectric records each dialog shown, so the latest is the one the click under test
        // just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle))
                .getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, such as a new permission request
        // or an activity start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File exported(String name) {
        // Mirrors the export path: "vpn1 - Japan" gives VpnGate/vpn1 - Japan.ovpn under the
        // storage root.
        return new File(Environment.getExternalStorageDirectory(), "VpnGate/" + name + ".ovpn");
    }

    @Test
    public void importWritesTheProfileAndOpensItInTheVpnApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        handle("file", "application/x-openvpn-profile");
        DetailActivity activity = open("vpn1");
        activity.findViewById(R.id.importBtn).performClick();
        File file = exported("vpn1 - Japan");
        assertEquals(PROFILE, new String(Files.readAllBytes(file.toPath())));
        // The view intent must carry the file Uri and the OpenVPN profile MIME type, matching the
        // filter that handle() registered.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/x-openvpn-profile", view.getType());
        assertEquals(Uri.fromFile(file), view.getData());
    }

    @Test
    public void withoutPermissionItExplainsOrAsksThenExportsOnTheAnswer() throws Exception {
        // No permission is granted here, so the first click asks for it with request code 112 and
        // writes nothing yet.
        DetailActivity activity = open("vpn1");
        activity.findViewById(R.id.importBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(exported("vpn1 - Japan").exists());

        // Once the system says a rationale should be shown, the click opens the explanation dialog
        // instead of a second request, so the last request stays the same object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.findViewById(R.id.importBtn).performClick();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        press("Permission required");
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A result of 0 is PERMISSION_GRANTED; the grant alone triggers the export, with no
        // further click.
        activity.onRequestPermissionsResult(112, request.requestedPermissions, new int[] {0});
        assertEquals(PROFILE, new String(Files.readAllBytes(exported("vpn1 - Japan").toPath())));
    }

    @Test
    public void withoutAVpnAppItOffersTheStoreOrElseTheWebPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checking on, starting an intent that nothing resolves throws, which is how
        // the screen finds that no VPN app is installed.
        shadowOf(app).checkActivities(true);
        handle("http", null);
        DetailActivity activity = open("vpn1");
        activity.findViewById(R.id.importBtn).performClick();
        press("Application not Found");
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=net.openvpn.openvpn"),
                shadowOf(activity).getNextStartedActivity().getData());

        // Once a market handler exists, the same path leads to the market URI, so that is tried
        // first and the http page is the fallback.
        handle("market", null);
        activity.findViewById(R.id.importBtn).performClick();
        press("Application not Found");
        assertEquals(Uri.parse("market://details?id=net.openvpn.openvpn"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void unmountedStorageOrANameLeavingTheFolderFails() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        handle("file", "application/x-openvpn-profile");
        // The storage state is read at export time, and unmounted storage ends in the failure
        // dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        DetailActivity activity = open("vpn1");
        activity.findViewById(R.id.importBtn).performClick();
        press("Failed to Download Config");
        assertFalse(exported("vpn1 - Japan").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The host "../vpn1" yields the name "../vpn1 - Japan", which would resolve to the storage
        // root; the export must refuse it.
        activity = open("../vpn1");
        activity.findViewById(R.id.importBtn).performClick();
        press("Failed to Download Config");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "vpn1 - Japan.ovpn").exists());
        // A failed export also starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
