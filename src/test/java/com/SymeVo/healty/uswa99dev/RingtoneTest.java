/*
 * Drives the Audio568514 row menu through DeviceHost to set tracks as ringtone, notification and
 * alarm sound, and checks the system defaults through RingtoneManager. Each test controls the
 * Robolectric shadows the screen consults: the write-settings app op, the storage permission and
 * its rationale flag, the external storage state and the phone type. Permission screens are
 * answered by feeding results back into the activity. soundBytes confirms a sound was stored by
 * reading the whole stream behind the default URI.
 */
package com.SymeVo.healty.uswa99dev;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import localserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final DeviceHost host = new DeviceHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Mounted storage and a GSM phone are the starting state; refusalsAreToasts changes each
        // one to show the refusal it causes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    /**
     * A denial is MODE_ERRORED, so the write-settings op is refused for this app's uid and
     * package.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns null when no default is set for the type, which is what the tests expect after a
     * refused choice.
     */
    private String defaultSound(int type) {
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        return uri == null ? null : uri.toString();
    }

    /** The system's permission screen answers the activity's pending request. */
    private static void answerStoragePermission(android.app.Activity activity, int result) {
        // Takes the intent the activity started for its permission request and returns it with
        // RESULT_OK, carrying one permission name and one matching result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, answer);
    }

    private int soundBytes(int type) {
        // Counts the bytes one read at a time; an IOException fails the test as an AssertionError
        // instead of a checked exception.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            int n = 0;
            while (in.read() != -1) {
                n++;
            }
            return n;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 0, "Set as ringtone");
        // soundBytes opens the stream at the current default ringtone URI, so a count of 2044
        // means that URI resolves to readable content of that length.
        assertEquals(2044, soundBytes(RingtoneManager.TYPE_RINGTONE));
        // Row 4's sound is fetched from the stub server, which runs only around this one choice
        // and is stopped even if the choice fails.
        StubServer server = StubServer.start();
        try {
            host.choose(activity, 4, "Set as notification sound");
        } finally {
            server.stop();
        }
        assertEquals(2044, soundBytes(RingtoneManager.TYPE_NOTIFICATION));
        host.choose(activity, 1, "Set as alarm sound");
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
        // Row 1 differs from row 0, so the alarm must point at a different URI than the ringtone
        // set above.
        assertFalse(defaultSound(RingtoneManager.TYPE_ALARM).equals(defaultSound(RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsOpenedFirst() {
        allowWriteSettings(false);
        grantStorage();
        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 0, "Set as ringtone");
        // With write settings refused, the choice first shows an explanation; its positive button
        // opens the system screen with request code 50.
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // The permission is granted while the settings screen is open and the result comes back as
        // RESULT_CANCELED, yet the ringtone is set, so the outcome follows the permission and not
        // the result code.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        host.settle();
        assertEquals(2044, soundBytes(RingtoneManager.TYPE_RINGTONE));

        allowWriteSettings(false);
        host.choose(activity, 1, "Set as alarm sound");
        // Cancelling the explanation instead of confirming it, then reporting request 50 with the
        // permission now granted, leaves the alarm unset.
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        allowWriteSettings(true);
        activity.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutStoragePermissionItIsAskedForAndOnlyAGrantSetsTheSound() {
        allowWriteSettings(true);
        Audio568514 activity = host.open(Audio568514.class);
        host.choose(activity, 0, "Set as ringtone");
        // Without storage permission the ringtone choice asks for it with request code 1, and a
        // denial leaves the ringtone default null.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerStoragePermission(activity, PackageManager.PERMISSION_DENIED);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With the rationale flag set, the notification choice first shows a dialog; its positive
        // button makes the request with code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.choose(activity, 0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is recorded before the answer arrives, so a permission check made while
        // handling the result also passes.
        grantStorage();
        answerStoragePermission(activity, PackageManager.PERMISSION_GRANTED);
        host.settle();

        assertEquals(2044, soundBytes(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsAreToasts() {
        allowWriteSettings(true);
        grantStorage();
        Audio568514 activity = host.open(Audio568514.class);
        // Row 3 is a live stream, and choosing it as alarm sound is refused with a toast.
        host.choose(activity, 3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, a playable row is refused too and the alarm default stays null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.choose(activity, 0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // With no phone radio the ringtone entry is absent, so the menu is opened by a long click
        // and every listed title is checked instead of choosing one.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        DeviceHost.row(activity, 0).performLongClick();
        android.widget.ListAdapter items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int k = 0; k < items.getCount(); ++k) {
            assertFalse("Set as ringtone".equals(String.valueOf(((android.view.MenuItem) items.getItem(k)).getTitle())));
        }
    }

    @Test
    public void shareSendsTheTrackWithItsTagsAndWebAddress() {
        Audio568514 activity = host.open(Audio568514.class);
        // Artist and year are set on the adapter's item directly; the share text then reads the
        // title, "(artist, year)" and the track's address.
        AudioItem evening = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).getItem(4);
        evening.artist = "Night Choir";
        evening.year = "2023";
        host.choose(activity, 4, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Calm (Night Choir, 2023) http://localhost:8000/evening.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
