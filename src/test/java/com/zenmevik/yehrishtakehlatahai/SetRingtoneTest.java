package com.zenmevik.yehrishtakehlatahai;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String S = "com.zenmevik.yehrishtakehlatahai.SetRingtoneService.";
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private Audio568680 activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone(TelephonyManager.PHONE_TYPE_GSM);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        bindable("audio", AudioService.class);
        bindable("AudioCache", AudioCacheService.class);
        activity = Robolectric.buildActivity(Audio568680.class).setup().get();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().endsWith("_PlaylistManager")) {
                Robolectric.buildIntentService(Audio568680_PlaylistManager.class, started).create().handleIntent();
                idle();
            }
        }
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(S + "ERROR_MESSAGE");
                results.add(intent.getAction().substring(S.length()) + (message != null ? ":" + message : ""));
            }
        }, filter);
    }

    private void bindable(String prefix, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
            "com.zenmevik.yehrishtakehlatahai." + prefix + ".action.START", null, app, type),
            new ComponentName(app, type), service.onBind(null));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), mode);
    }

    private void phone(int type) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(type);
    }

    /** Picks the track's context-menu entry of a group, if the menu has it; returns the tone service start */
    private Intent pick(int group, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
            }
        }
        return toneStart();
    }

    private Intent toneStart() {
        idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    private void run(Intent start) {
        Robolectric.buildIntentService(SetRingtoneService.class, start).create().handleIntent();
        idle();
    }

    private byte[] read(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void setsEachToneTypeFromTheContextMenu() throws Exception {
        byte[] asset = read(app.getAssets().open("tone1.mp3"));
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        Uri first = null;
        for (int group = 1; group <= 4; group++) {
            int g = (group - 1) % 3;
            run(pick(g + 1, 0));
            assertEquals("RINGTONE_SET", results.get(group - 1));
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, types[g]);
            try (Cursor row = app.getContentResolver().query(tone, flags, null, null, null)) {
                assertTrue(row.moveToFirst());
                for (int f = 0; f < 3; f++) {
                    assertEquals(f == g ? 1 : 0, row.getInt(f));
                }
            }
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(tone)));
            if (group == 1) {
                first = tone;
            } else if (group == 4) {
                // Setting the same file again updates its row
                assertEquals(first, tone);
            }
        }
    }

    @Test
    public void remoteTrackComesFromTheAudioCacheElseOverHttp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            exchange.getResponseBody().write(found ? new byte[]{1, 2, 3, 4} : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Intent start = new Intent(app, SetRingtoneService.class);
            start.putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
            start.putExtra(S + "AUDIO_ITEM", new AudioItem("Song", base + "song.mp3", AudioItem.Source.REMOTE, null));
            run(start);
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            assertArrayEquals(new byte[]{1, 2, 3, 4}, read(app.getContentResolver().openInputStream(tone)));
            // A cached copy is used instead of the server's
            AudioCacheMap map = new AudioCacheMap(null);
            map.setPath(base + "song.mp3", "cached");
            map.setDownloaded(base + "song.mp3", true);
            File cached = new File(map.getPath(base + "song.mp3"));
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[]{9, 8});
            AudioCacheService.register("audio_cache.dat", map);
            run(start);
            assertArrayEquals(new byte[]{9, 8}, read(app.getContentResolver().openInputStream(tone)));
            start.putExtra(S + "AUDIO_ITEM", new AudioItem("Gone", base + "gone.mp3", AudioItem.Source.REMOTE, null));
            run(start);
            assertTrue(results.get(2), results.get(2).startsWith("ERROR:Unable to set the sound: HTTP 404"));
        } finally {
            server.stop(0);
            AudioCacheService.register("audio_cache.dat", null);
        }
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutPhoneAndMissingStorage() {
        assertNull(pick(2, 3));
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        phone(TelephonyManager.PHONE_TYPE_NONE);
        // No ringtone entry in the menu, and none set if asked for
        assertNull(pick(1, 0));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertNull(toneStart());
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(pick(3, 0));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForWriteSettingsAndStorageFirst() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        assertNull(pick(2, 0));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(50, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(toneStart());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, toneStart().getIntExtra(S + "RINGTONE_TYPE", -1));
        // After a refusal the reason is shown before asking again
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertNull(pick(3, 0));
        assertEquals(app.getString(R.string.file_save_permission_request),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(toneStart());
    }
}
