/*
 * Drives SetRingtoneService from the activity's context menu and checks which default sound each
 * pick sets, where its bytes come from, and what is refused or asked for first. setUp puts the app
 * in a state where every step is allowed, starts the activity through a Host that binds the audio
 * services, and records the service's results; each test then narrows one condition. A pick
 * returns the intent started for the service, or null when nothing was started. run executes that
 * intent on the test thread before the test reads the results and the default tone URIs.
 */
package com.zenmevik.yehrishtakehlatahai;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.MODE_ALLOWED;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's extra keys, used with RINGTONE_TYPE, AUDIO_ITEM and ERROR_MESSAGE.
     */
    private static final String S = "com.zenmevik.yehrishtakehlatahai.SetRingtoneService.";
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * One string per result the service reported, in run order; an error entry starts with "ERROR"
     * and is followed by its message, as the assertions read it.
     */
    private List<String> results;
    private Audio568680 activity;

    /**
     * Storage, phone type, write-settings mode and permission are set before the activity starts,
     * so it starts in the allowed case.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone(TelephonyManager.PHONE_TYPE_GSM);
        writeSettings(MODE_ALLOWED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host = new Host().bind(AudioService.class, AudioCacheService.class);
        activity = host.start(Audio568680.class, null);
        results = host.record(S, S + "ERROR_MESSAGE", "RINGTONE_SET", "ERROR");
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package; with MODE_ERRORED a pick
     * first asks to open the write-settings screen.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * PHONE_TYPE_NONE removes the ringtone entry from the menu, as
     * refusesLiveStreamsRingtonesWithoutPhoneAndMissingStorage checks.
     */
    private void phone(int type) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(type);
    }

    /**
     * Handles the intent synchronously on the test thread, then idles so whatever the run posted
     * has arrived before the caller asserts.
     */
    private void run(Intent start) {
        Robolectric.buildIntentService(SetRingtoneService.class, start).create().handleIntent();
        Host.idle();
    }

    /**
     * Reads the current default sound of the given type through the content resolver, for
     * comparison with the source the service copied.
     */
    private byte[] tone(int type) throws Exception {
        try (var in = app.getContentResolver().openInputStream(getActualDefaultRingtoneUri(app, type))) {
            return in.readAllBytes();
        }
    }

    /**
     * Idles after the click so the activity's response, such as starting an activity or requesting
     * a permission, has happened.
     */
    private void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void setsEachToneTypeFromTheContextMenu() throws Exception {
        // Flag f belongs to types[f], and menu group g + 1 picks types[g].
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        Uri first = null;
        // n = 0..3 gives g = 0, 1, 2, 0, so groups 1, 2, 3, 1 are picked and run n's result is
        // results.get(n).
        for (int n = 0; n < 4; n++) {
            // The fourth time sets the ringtone's file again, which updates its row
            int g = n % 3;
            run(host.pick(0, g + 1));
            assertEquals("RINGTONE_SET", results.get(n));
            var tone = getActualDefaultRingtoneUri(app, types[g]);
            try (var row = app.getContentResolver().query(tone, flags, null, null, null)) {
                assertTrue(row.moveToFirst());
                for (int f = 0; f < 3; f++) {
                    // Only the flag of the type just set is 1; for g = 1 the row reads 0, 1, 0.
                    assertEquals(f == g ? 1 : 0, row.getInt(f));
                }
            }
            assertArrayEquals(app.getAssets().open("tone1.mp3").readAllBytes(), tone(types[g]));
            first = first == null ? tone : first;
        }
        assertEquals(first, getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackComesFromTheAudioCacheElseOverHttp() throws Exception {
        // Loopback server on a free port: /a.mp3 gets two bytes, any other path gets 404 with
        // length -1, meaning no body.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 2 : -1);
            exchange.getResponseBody().write(found ? new byte[]{1, 2} : new byte[0]);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        // putExtra changes this intent in place, so the second run still carries item A.
        Intent start = new Intent(app, SetRingtoneService.class).putExtra(S + "RINGTONE_TYPE", TYPE_ALARM);
        try {
            // No cache map is registered yet, so the alarm bytes must be the two served over HTTP.
            run(start.putExtra(S + "AUDIO_ITEM", new AudioItem("A", url, AudioItem.Source.REMOTE, null)));
            assertArrayEquals(new byte[]{1, 2}, tone(TYPE_ALARM));
            // The URL is marked downloaded with a one-byte file holding 9; once registered, the
            // next run must use the file, not the server, which still returns {1, 2}.
            var map = new AudioCacheMap(null);
            map.setPath(url, "cached");
            map.setDownloaded(url, true);
            var cached = Path.of(map.getPath(url));
            Files.createDirectories(cached.getParent());
            Files.write(cached, new byte[]{9});
            AudioCacheService.register("audio_cache.dat", map);
            run(start);
            assertArrayEquals(new byte[]{9}, tone(TYPE_ALARM));
            // Item B's path is /a.mp3x, which gets 404, so the third result is an error carrying
            // that status.
            run(start.putExtra(S + "AUDIO_ITEM", new AudioItem("B", url + "x", AudioItem.Source.REMOTE, null)));
            assertTrue(results.get(2).startsWith("ERROR Unable to set the sound: HTTP 404"));
        } finally {
            server.stop(0);
            AudioCacheService.register("audio_cache.dat", null);
        }
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutPhoneAndMissingStorage() {
        // Item 3 is a live stream; asked for as the notification sound (group 2), it starts
        // nothing and shows a toast.
        assertNull(host.pick(3, 2));
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        phone(TelephonyManager.PHONE_TYPE_NONE);
        // No ringtone entry in the menu, and none set if asked for
        assertNull(host.entry(0, 1));
        // A hand-made group 1 item asks for a ringtone the menu no longer offers, and the activity
        // must still refuse it.
        var ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertNull(host.pump());
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(host.pick(0, 3));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForWriteSettingsAndStorageFirst() {
        // Both checks fail here; the write-settings dialog comes first, and storage is requested
        // only after the settings screen returns with writing allowed.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(STORAGE);
        assertNull(host.pick(0, 2));
        clickOk();
        var settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        writeSettings(MODE_ALLOWED);
        // -1 is RESULT_OK, and the mode was switched to allowed before it, so storage is requested
        // with code 2, the group picked.
        shadowOf(activity).receiveResult(settings.intent, -1, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(host.pump());
        shadowOf(app).grantPermissions(STORAGE);
        // The grant resumes the pending notification pick, so its intent carries
        // TYPE_NOTIFICATION.
        activity.onRequestPermissionsResult(2, STORAGE, new int[]{0});
        assertEquals(TYPE_NOTIFICATION, host.pump().getIntExtra(S + "RINGTONE_TYPE", -1));
        // After a refusal the reason is shown before asking again
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertNull(host.pick(0, 3));
        assertEquals(app.getString(R.string.file_save_permission_request),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A refusal (-1) ends the alarm pick without starting the service.
        activity.onRequestPermissionsResult(3, STORAGE, new int[]{-1});
        assertNull(host.pump());
    }
}
