/*
 * Tests the three "Set as ..." entries of a playlist row's context menu under Robolectric. setUp
 * grants storage access, starts a local AudioFileServer and saves a playlist before AppHost
 * launches the app. The playlist holds the resource tracks, then a 3-byte local file, an HTTP file
 * and a live stream. Each test picks an entry through select() and checks the outcome in three
 * places: the default URI that RingtoneManager reports, that URI's MediaStore row, and the copied
 * file in the public folder. Tests that need a refusal or a permission prompt first change the
 * storage permission, the write-settings app op, the phone type or the storage state.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Row menu Ringtone / Notification sound / Alarm sound. The saved playlist holds the
 * resource tracks (row 1 is the Bell asset), then a file, a web file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RingtoneTest
{
    /**
     * Granted in setUp so that most tests reach the copy step; the storage-permission test denies
     * it again to bring up the request flow.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Indexed by type - 1, so select(1, ...) is ringtone, select(2, ...) notification and
     * select(3, ...) alarm; AppHost.entry matches these titles ignoring case.
     */
    private static final String[] ENTRIES = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
    private AppHost host;
    private AudioFileServer server;
    /**
     * The launched activity; a test that recreates it must reassign this field, because later
     * helpers read the menu, dialogs and services through it.
     */
    private Audio524209 a;

    @Before
    public void setUp() throws Exception
    {
        // Granted before launch so the app sees storage access from its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        host = new AppHost();
        server = new AudioFileServer();
        File knock = new File(host.app.getFilesDir(), "knock.ogg");
        // Three bytes, so a copy of this track is recognisable by its length of 3 in
        // fileAndHttpTracksAreCopiedToo.
        Files.write(knock.toPath(), new byte[] { 1, 2, 3 });
        List<AudioItem> tracks = host.resourceTracks();
        tracks.add(new AudioItem(knock.getPath(), "Bell", "", AudioItem.Source.FILE));
        // Served by the local server; the copy of this track must come out AudioFileServer.SIZE
        // bytes long with type audio/mpeg.
        tracks.add(new AudioItem(server.url("/tone.mp3"), "Bell", "", AudioItem.Source.URL));
        // A live stream, which refusalsShowTheirToasts expects the menu to turn down with a toast.
        tracks.add(new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.Source.LIVE));
        // Saved before launch so the playlist manager loads it at start; with the resource tracks
        // in rows 0 to 2, the three added items land in rows 3, 4 and 5.
        host.savePlaylist(tracks);
        a = host.launch();
        // Must follow launch because it reads the activity's AppOpsManager; it overrides the
        // errored mode that AppHost's constructor sets for a newly installed app.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** Type 1 ringtone, 2 notification, 3 alarm: the row menu's entry, picked as the user does. */
    private void select(int type, int position)
    {
        // Fails the test when the row's menu has no such entry; e.g. select(3, 1) long-presses row
        // 1 and picks "Set as alarm sound".
        assertTrue(host.pick(a, position, ENTRIES[type - 1]));
    }

    private void allowWriteSettings(int mode)
    {
        AppOpsManager ops = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for the user not having allowed "modify system settings" for this
        // app, and MODE_ALLOWED for having allowed it.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), mode);
    }

    private Dialog clickOk()
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Takes the most recent dialog, which is the rationale or request that the last pick
        // showed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumps so that the permission request or settings screen started by the click is actually
        // issued before the test inspects it.
        host.pump();
        return dialog;
    }

    private static String message(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The file behind the default of that type, through its MediaStore row (the Bell track). */
    private File defaultFile(int type, String flag, String mimeType)
    {
        // Reads the system setting for the type, which is null until the app has set that default.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, type);
        assertNotNull(uri);
        // The projection order fixes the indices read below: 0 is the file path, 1 the title, 2
        // the MIME type and 3 the IS_... flag, which must be 1.
        Cursor row = a.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, flag }, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Bell", row.getString(1));
        assertEquals(mimeType, row.getString(2));
        assertEquals(1, row.getInt(3));
        File file = new File(row.getString(0));
        row.close();
        return file;
    }

    @Test
    public void rowMenuSetsTheTrackAsEachDefault() throws Exception
    {
        // available() on the asset stream serves as the asset's byte size, which the copied file
        // must match.
        InputStream in = a.getAssets().open("audio/bell.ogg");
        long size = in.available();
        in.close();
        // Parallel arrays: index i gives the RingtoneManager type, the public folder and the
        // MediaStore flag for menu entry i + 1.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
        for (int i = 0; i < 3; i++)
        {
            // Row 1 is the Bell asset, so each pass copies the same track and sets it as the next
            // default type.
            select(i + 1, 1);
            File file = defaultFile(types[i], flags[i], "audio/ogg");
            // The public folder is <external storage>/<DIRECTORY_...>.
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), file.getParentFile());
            assertEquals(size, file.length());
        }
        // The alarm default must also be readable from the ALARM_ALERT key of Settings.System, the
        // setting that RingtoneManager reads for TYPE_ALARM.
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM).toString(),
                Settings.System.getString(a.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void fileAndHttpTracksAreCopiedToo() throws Exception
    {
        // Row 3 is the local 3-byte file, set as notification sound.
        select(2, 3);
        assertEquals(3, defaultFile(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "audio/ogg").length());
        // Row 4 is the HTTP track, downloaded and set as alarm sound.
        select(3, 4);
        assertEquals(AudioFileServer.SIZE, defaultFile(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "audio/mpeg").length());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedAndTheRequestRepeated()
    {
        // Without write-settings access, the pick must show an explanation before anything is set.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        select(2, 1);
        assertEquals(a.getString(R.string.write_settings_permission_request), message(clickOk()));
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The app asks for the write-settings screen with request code 50, and the result comes
        // back under that code.
        assertEquals(50, request.requestCode);
        // Nothing is set while the user is still on the settings screen.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Allowing the op before the result arrives lets the repeated attempt succeed, so the
        // sound gets set without a second pick.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.pump();
        assertTrue(defaultFile(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "audio/ogg").exists());
    }

    /** Answers the pending permission request the way Android delivers it to the activity. */
    private void answer(int requestCode, int result)
    {
        if (result == PackageManager.PERMISSION_GRANTED)
        {
            // The grant is made before dispatch, so a permission check that the app makes while
            // handling the result sees the new state.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        // The "@android:requestPermissions:" key together with these two extras is how Activity
        // routes a result to onRequestPermissionsResult, here with the same request code the app
        // used.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
        host.pump();
    }

    @Test
    public void withoutStoragePermissionItIsAskedAndTheGrantSetsTheSound()
    {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // First time: the request at once, with the menu setting (3 = alarm) as request code.
        select(3, 1);
        // The request code carries the menu setting, so the answer can tell which default to set;
        // 3 means alarm.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(3, PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
        // After a denial: the rationale first, the request on OK, the sound set on the grant.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(2, 1);
        assertEquals(a.getString(R.string.file_save_permission_request), message(clickOk()));
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        // The answer arrives at a new activity instance, so the pending notification choice must
        // survive the recreation for the grant to still set the sound.
        a = host.recreate(); // the screen turned while Android asked
        answer(2, PackageManager.PERMISSION_GRANTED);
        assertTrue(defaultFile(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "audio/ogg").exists());
    }

    @Test
    public void refusalsShowTheirToasts()
    {
        // Row 5 is the live stream, which cannot be copied to a file.
        select(2, 5);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // the telephony goes between the long press and the pick
        MenuItem ringtone = host.entry(a, 1, ENTRIES[0]);
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is what the app treats as a device without telephony, which has no
        // ringtone to set.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        a.onContextItemSelected(ringtone);
        host.pump();
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Removing storage last keeps it from affecting the two refusals above.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 1);
        assertEquals("External storage is not available, so the alarm sound can't be set", ShadowToast.getTextOfLatestToast());

        // None of the refusals may have left a default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }
}
