/*
 * Exercises the actions in the track long-press menu: sharing, a track-info dialog that includes a
 * stream's status page, and setting a track as ringtone, notification or alarm sound, together
 * with the cases where each is refused. A loopback JDK HttpServer serves byte pages from the pages
 * map and logs each path with its User-Agent in requests; both collections are concurrent because
 * the handler runs on server threads. menu, item and select build the menu through
 * onCreateTrackMenu and pick an entry by group id without a real long press. External storage
 * starts each test mounted.
 */
package com.calbelix.band.pharis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * Prefix shared by SetRingtoneService's extra names and broadcast actions.
     */
    private static final String SERVICE = "com.calbelix.band.pharis.SetRingtoneService.";

    private final AppHost host = new AppHost();
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Listens on loopback at a port chosen by the system; url reads that port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = pages.get(exchange.getRequestURI().getPath());
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // A length of -1 means a 404 is sent with no body.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? page.length : -1);
            if (page != null) {
                exchange.getResponseBody().write(page);
            }
            // Closing the exchange ends the response for both outcomes.
            exchange.close();
        });
        server.start();
        // Mounted storage is the default; a test that needs it removed switches it back itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        Audio520445 activity = host.launch().get();

        // Group 4 shares a chosen track; the text holds the title and the item's URL from the
        // playlist data.
        select(activity, index(activity, "Far Shore"), 4);
        assertEquals("Listening to Far Shore http://localhost:8000/audio/pharis_5.wav", sent(activity));
        // The toolbar share for the current track sends only its title, with no URL.
        playlist(activity).setCurrentIndex(index(activity, "Harbour Lights"));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Harbour Lights", sent(activity));
    }

    @Test
    public void showsALiveStreamsStatusInTheTrackInfoDialog() {
        // Status fields in order: current 3, online 1, peak 5, max 32, total 2, bitrate 64, then
        // the song. The dialog reads "Listeners: 3 of 2" as current of total, and online 1 gives
        // "Stream is online".
        page("/7.html", "<html><body>3,1,5,32,2,64,Salt Road, live</body></html>");
        Audio520445 activity = host.launch().get();
        int index = index(activity, "Pharis Radio");
        // Points the stream at the local server; the lookup asks that host for /7.html whatever
        // the stream's path is.
        playlist(activity).getItem(index).url = url("/stream");

        // Group 6 opens track info: progress dialog 3 shows while the lookup runs, and idling lets
        // dialog 2 replace it.
        select(activity, index, 6);
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog info = shadowOf(activity).getDialogById(2);
        assertNull(shadowOf(activity).getDialogById(3));
        // The title text is the track title, a blank line, then the song taken from the status
        // page.
        assertEquals("Pharis Radio\n\nSalt Road, live", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 of 2\nPeak listeners: 5\nMax listeners: 32\nBitrate: 64 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("The band's live radio stream.", text(info, R.id.description_text));
    }

    @Test
    public void anAssetsTrackInfoSurvivesARecreationBeforeThePlaylistIsLoaded() {
        ActivityController<Audio520445> controller = host.launch();
        List<Runnable> lookups = new ArrayList<>();
        // Captures AsyncTask work instead of running it, so the lookup is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        select(controller.get(), index(controller.get(), "Morning Tide"), 6);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        // The recreated screen has no playlist yet, because the load has not been delivered.
        Audio520445 recreated = Robolectric.buildActivity(Audio520445.class).create(state).get();
        assertNull(playlist(recreated));
        // as Android brings back the showing dialog; Robolectric keeps managed dialogs to itself
        recreated.onPrepareDialog(3, recreated.onCreateDialog(3));
        // Index 1 is the second captured lookup; running it and then delivering the load must
        // still fill dialog 2 with the track's title.
        lookups.get(1).run();
        host.deliver();

        assertEquals("Morning Tide", text(shadowOf(recreated).getDialogById(2), R.id.title_text));
    }

    @Test
    public void setsANotificationSoundThroughThePermissionFlow() throws IOException {
        // Denies the write-settings app op, so the flow must first send the user to the settings
        // screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio520445 activity = host.launch().get();
        ShadowActivity shadow = shadowOf(activity);

        select(activity, index(activity, "Morning Tide"), 2);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // The settings screen is opened for a result with request code 50.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS 50", settings.intent.getAction() + " "
                + settings.requestCode);
        // Allowing the op before returning RESULT_OK lets the flow go on to ask for storage
        // permission.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants the permission in the shadow and invokes the result callback directly with the
        // grant.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliver();

        // Expected: folder and name "Notifications/pharis_1.wav", flags ringtone 0, notification
        // 1, alarm 0, and content equal to the asset's bytes.
        assertEquals("Notifications/pharis_1.wav 010 " + Arrays.hashCode(asset("audio/pharis_1.wav")),
                defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void readsA7HtmlPageOfTheStatusFormOnly() throws IOException {
        List<String> results = new ArrayList<>();
        // Records each outcome as text, with the metric fields in a fixed order for comparison.
        InfoTask.Listener listener = new InfoTask.Listener() {
            @Override
            public void onError(AudioItem item) {
                results.add("error " + item.title);
            }

            @Override
            public void onResult(AudioItem item, TrackMetadata m) {
                results.add(item.title + ": " + m.getTitle() + " " + Arrays.toString(new int[]{m.currentListeners,
                        m.online, m.peakListeners, m.maxListeners, m.totalListeners, m.bitrate}));
            }
        };
        // Upper-case tags and a head are allowed; only the first six commas split fields, so the
        // song "A, B, C" is kept whole.
        page("/7.html", "<HTML><head><title>SHOUTcast</title></head><BODY>4,0,9,50,3,128,A, B, C</BODY></HTML>");
        // A path and a query on the stream URL still lead to the /7.html request.
        info(listener, "good", url("/stream/live?x=1"));
        // A body without seven comma-separated fields is an error.
        page("/7.html", "<html><body>Server is down</body></html>");
        info(listener, "not seven fields", url("/stream"));
        // A non-numeric third field is an error.
        page("/7.html", "<html><body>1,1,x,32,1,64,Song</body></html>");
        info(listener, "not a number", url("/stream"));
        // With no pages, the server answers 404, which is an error.
        pages.clear();
        info(listener, "no page", url("/stream"));
        int port;
        // Binding and then closing the socket yields a port with no listener, so the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        info(listener, "no answer", "http://127.0.0.1:" + port + "/stream");

        assertEquals(Arrays.asList("good: A, B, C [4, 0, 9, 50, 3, 128]", "error not seven fields",
                "error not a number", "error no page", "error no answer"), results);
        // The first request's User-Agent must begin "Mozilla/5.0"; the assertion message shows the
        // logged request.
        assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/5.0"));
    }

    @Test
    public void refusesALiveStreamNoStorageAndARingtoneWithoutPhone() {
        // With storage permission already granted, each refusal below comes from the menu's own
        // checks.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio520445 activity = host.launch().get();

        // Group 3 sets the alarm sound; a live stream is refused with a toast.
        select(activity, index(activity, "Pharis Radio"), 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification sound is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, 0, 2);
        assertEquals("No storage to copy the notification sound to", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built while the device still has a phone, so its ringtone entry can be selected later.
        Menu withPhone = menu(activity, 0);
        shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, the menu has no group 1 entry; selecting the older entry is still
        // refused with a toast, and no service starts.
        assertNull(item(menu(activity, 0), 1));
        activity.onContextItemSelected(item(withPhone, 1));
        assertEquals("This device has no phone service, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void copiesTheTrackOrReportsAnError() throws IOException {
        List<String> results = new ArrayList<>();
        // Receives both the success and the error broadcasts from the service.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action suffix and the MESSAGE extra; a success carries no message,
                // so it is recorded as "null".
                results.add(intent.getAction().substring(SERVICE.length()) + " " + intent.getStringExtra(SERVICE + "MESSAGE"));
            }
        }, filter);
        // The URL case downloads pharis_5.wav's bytes under the name far.wav.
        pages.put("/files/far.wav", asset("audio/pharis_5.wav"));

        // An asset is looked up under its folder, here audio/pharis_2.wav; URL items pass a null
        // folder; gone.wav is not an asset, and lost.wav gets a 404.
        setSound(new AudioItem("pharis_2.wav", "Harbour Lights", "", AudioItem.TYPE_ASSET), "audio",
                RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem(url("/files/far.wav"), "Far Shore", "", AudioItem.TYPE_URL), null,
                RingtoneManager.TYPE_RINGTONE);
        setSound(new AudioItem("gone.wav", "Gone", "", AudioItem.TYPE_ASSET), "audio", RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem(url("/files/lost.wav"), "Lost", "", AudioItem.TYPE_URL), null,
                RingtoneManager.TYPE_RINGTONE);
        // Idling delivers the service's broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // An alarm is stored under Alarms/ with its asset name and flags 001.
        assertEquals("Alarms/pharis_2.wav 001 " + Arrays.hashCode(asset("audio/pharis_2.wav")),
                defaultSound(RingtoneManager.TYPE_ALARM));
        // A ringtone is stored under Ringtones/ with the name from its URL and flags 100.
        assertEquals("Ringtones/far.wav 100 " + Arrays.hashCode(asset("audio/pharis_5.wav")),
                defaultSound(RingtoneManager.TYPE_RINGTONE));
        // Results follow the order in which the four sounds were started.
        assertEquals(Arrays.asList("RINGTONE_SET null", "RINGTONE_SET null",
                "ERROR Unable to set Gone as the alarm sound", "ERROR Unable to set Lost as the ringtone"), results);
    }

    private void setSound(AudioItem item, String folder, int type) {
        // Passes the item, its asset folder and the RingtoneManager type as extras.
        host.start(new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder).putExtra(SERVICE + "RINGTONE_TYPE", type));
    }

    private void info(InfoTask.Listener listener, String title, String url) {
        // Idling the main looper lets the listener's callback run before the next case changes the
        // page.
        new UrlInfoTask(listener, new AudioItem(url, title, "", AudioItem.TYPE_STREAM)).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings op for this app's uid and package to the given mode.
        shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void page(String path, String body) {
        pages.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = host.app.getAssets().open(name)) {
            // Reads the whole asset, so its bytes can be hashed against a stored copy.
            return in.readAllBytes();
        }
    }

    /** The default sound's MediaStore entry: folder and name, ringtone/notification/alarm flags, bytes. */
    private String defaultSound(int type) throws IOException {
        // Resolves the type's current default and reads its MediaStore row and its content. It
        // returns relative path plus name, the three flags as digits, and the hash of the bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentResolver resolver = host.app.getContentResolver();
        try (Cursor entry = resolver.query(uri, new String[]{MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME,
                AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM}, null, null, null);
                InputStream in = resolver.openInputStream(uri)) {
            entry.moveToFirst();
            return entry.getString(0) + entry.getString(1) + " " + entry.getInt(2) + entry.getInt(3) + entry.getInt(4)
                    + " " + Arrays.hashCode(in.readAllBytes());
        }
    }

    private static Playlist playlist(Audio520445 activity) {
        // Reads the private "playlist" field by reflection; it is null until the playlist has
        // loaded.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private static int index(Audio520445 activity, String title) {
        Playlist playlist = playlist(activity);
        for (int i = 0; i < playlist.getSize(); i++) {
            if (title.equals(playlist.getItem(i).title)) {
                return i;
            }
        }
        // Fails the test when no track has that title.
        throw new AssertionError("No track " + title);
    }

    /** The long-press menu that the activity builds for the track. */
    private static Menu menu(Audio520445 activity, int index) {
        // ContextMenuBuilder serves as a plain Menu that onCreateTrackMenu fills for the track at
        // index.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackMenu(menu, index);
        return menu;
    }

    private static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Returns null when the group is absent; this lets the no-phone case assert that the
        // ringtone entry is gone.
        return null;
    }

    private static void select(Audio520445 activity, int index, int group) {
        // Builds a fresh menu each time, so it reflects the device state at the moment of the
        // call.
        activity.onContextItemSelected(item(menu(activity, index), group));
    }

    private static String sent(Audio520445 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Consumes the next started activity and checks that it is a plain-text send before
        // returning its text.
        assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Dialog dialog, int id) {
        // Returns the dialog view's text as a plain String for comparison.
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }
}
