/*
 * Drives GCMRegistrar and the push path under Robolectric. Each test installs a fake Play services
 * package, builds a resumed activity, initializes the plugin on it, calls execute, and then
 * inspects the PluginResults captured by a CallbackContext subclass. regist waits for AsyncTask's
 * serial executor, so the registration task's results and the registration_id it saves in shared
 * preferences are in place before a test asserts on them. A push goes from a broadcast to
 * GCMBroadcastReceiver and then to a started service intent. Robolectric only records that intent,
 * so push() builds GCMIntentService and runs it by hand, and the resulting notification is read
 * back by its ID.
 */
package com.bravatro.mobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the host's part: Cordova calls the plugin as a Cordova app does, and Play services is
 * installed on the device and delivers push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {

    /**
     * Digits only, so the GoogleCloudMessaging stub accepts it, while "my-project" below is
     * rejected with INVALID_SENDER.
     */
    private static final String SENDER_ID = "123456789012";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    /**
     * Every PluginResult the plugin sends, in order; helpers read the last one, and tests clear it
     * between calls.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private GCMRegistrar plugin;
    private CallbackContext callbackContext;

    @Before
    public void setUp() {
        // The GooglePlayServicesUtil stub treats Play services as installed only while this
        // package is known to the PackageManager.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        packageManager.installPackage(playServices);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new GCMRegistrar();
        // As Cordova's PluginManager sets up the plugin that config.xml names.
        plugin.privateInitialize("GCMRegistrar", new CordovaInterfaceImpl(activity), null, null);
        // The callback ID is arbitrary and no webview is given, because sendPluginResult is
        // overridden to record results instead of sending them.
        callbackContext = new CallbackContext("GCMRegistrar0", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                synchronized (results) {
                    results.add(pluginResult);
                }
            }
        };
    }

    @Test
    public void registReportsAndStoresOneRegistrationId() throws Exception {
        assertTrue(regist(SENDER_ID));
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        String regid = results.get(0).getStrMessage();
        assertEquals(regid, storedRegistrationId());

        results.clear();
        // The stub's register adds a fresh UUID on every call, so getting the same ID back shows
        // that the plugin reused the stored one instead of registering again.
        assertTrue(regist(SENDER_ID));
        assertEquals(1, results.size());
        assertEquals(regid, results.get(0).getStrMessage());
        assertEquals(regid, storedRegistrationId());
    }

    @Test
    public void registRejectsMissingAndInvalidSenderIds() throws Exception {
        // An empty sender ID fails inside execute, which returns false. A non-numeric one gets
        // past execute (true) and fails in the registration task, which stores nothing.
        assertFalse(regist(""));
        assertError("set your Sender ID(Project ID)");

        assertTrue(regist("my-project"));
        assertError("Error :INVALID_SENDER");
        assertNull(storedRegistrationId());
    }

    @Test
    public void registWithoutPlayServicesShowsErrorDialog() throws Exception {
        packageManager.removePackage("com.google.android.gms");

        // With the package gone, the stub reports SERVICE_MISSING; the plugin is expected to
        // refuse the action and show the stub's error dialog.
        assertFalse(regist(SENDER_ID));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(storedRegistrationId());
    }

    @Test
    public void registReportsManifestErrors() throws Exception {
        // Because an ID is already stored, the test expects the manifest checks to run even when a
        // stored ID could be reused.
        app.getSharedPreferences(GCMConstants.GCM_NOTI_PREFERENCE, Context.MODE_PRIVATE).edit()
                .putString("registration_id", "stored").commit();
        // The mutable package info lets the test edit the app's manifest entries in place;
        // receivers[0] and services[0] are assumed to be the GCM receiver and service.
        PackageInfo own = packageManager.getInternalMutablePackageInfo(app.getPackageName());

        own.receivers[0].permission = null;
        assertManifestError("Define receiver's permission");

        own.receivers[0].permission = GCMConstants.GCM_BROADCASTRECEIVER_PERMISSION;
        // The entry is replaced by a copy before renaming, so the original ServiceInfo object is
        // left unchanged.
        own.services[0] = new ServiceInfo(own.services[0]);
        own.services[0].name = "com.example.host.OtherService";
        assertManifestError("Service must be defined");
    }

    @Test
    public void otherActionsAreNotHandled() throws Exception {
        // For any other action, execute returns false and sends nothing, which Cordova reports to
        // the caller as an invalid action.
        assertFalse(plugin.execute("unregist", new JSONArray(), callbackContext));
        assertTrue(results.isEmpty());
    }

    @Test
    public void pushMessagePostsNotificationThatOpensApp() {
        // A MAIN/LAUNCHER activity gives the notification's content intent a target to open.
        ComponentName launcher = new ComponentName(app, "com.example.host.MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        // GCMBroadcastReceiver drops an intent with no extras, so no service starts and nothing is
        // posted.
        push(new Intent());
        assertNull(latestNotification());

        // number counts the posted messages, 1 and then 2, while the ticker, title and text come
        // from the latest message, which replaces the earlier one under the same ID.
        push(message("Ticker 1", "Title 1", "Content 1"));
        assertEquals(1, latestNotification().number);

        push(message("Ticker 2", "Title 2", "Content 2"));
        Notification notification = latestNotification();
        assertEquals(2, notification.number);
        assertEquals("Ticker 2", notification.tickerText.toString());
        assertEquals("Title 2", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Content 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(launcher, opens.getComponent());
        assertEquals("Title 2", opens.getStringExtra(GCMConstants.NOTIFICATION_TITLE));
        assertEquals("Content 2", opens.getStringExtra(GCMConstants.NOTIFICATION_CONTENT));
    }

    /** Runs the action and waits for the registration task it may start. */
    private boolean regist(String senderId) throws Exception {
        // finally makes the wait happen even when execute throws, as the manifest check does, so
        // any result from a started task is in before assertions run.
        try {
            return plugin.execute("regist", new JSONArray().put(senderId), callbackContext);
        } finally {
            // AsyncTask's serial executor runs this after the registration task.
            FutureTask<Void> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            // The 10-second limit turns a stuck task into a TimeoutException instead of a hung
            // test.
            done.get(10, TimeUnit.SECONDS);
        }
    }

    private String storedRegistrationId() {
        return app.getSharedPreferences(GCMConstants.GCM_NOTI_PREFERENCE, Context.MODE_PRIVATE)
                .getString("registration_id", null);
    }

    private void assertError(String message) {
        PluginResult last = results.get(results.size() - 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), last.getStatus());
        assertEquals(message, last.getStrMessage());
    }

    private void assertManifestError(String message) throws Exception {
        try {
            regist(SENDER_ID);
            // Reached only if execute returned normally, meaning the manifest check did not throw.
            fail("checkManifest passed");
        } catch (IllegalStateException expected) {
            assertEquals(message, expected.getMessage());
        }
        // Besides throwing, the plugin must have sent the same message as its last error result.
        assertError(message);
    }

    private static Intent message(String ticker, String title, String content) {
        return new Intent()
                .putExtra("noti_ticker", ticker)
                .putExtra("noti_title", title)
                .putExtra("noti_content", content);
    }

    /** Delivers a message as Play services does, then runs the service that the receiver started. */
    private void push(Intent message) {
        // Sent the way GCM delivers it: the RECEIVE action with the app's package name as the
        // category, which the receiver's filter must match.
        app.sendBroadcast(message.setAction(GCMConstants.GCM_BROADCASTRECEIVER_INTENT_FILTER_ACTION)
                .addCategory(app.getPackageName()));
        // Robolectric queues broadcasts on the main looper; idling the looper runs onReceive.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // null when the receiver started nothing, as happens for the empty message.
        if (started != null) {
            // onHandleIntent runs directly on the test thread, so the notification already exists
            // when push returns.
            Robolectric.buildService(GCMIntentService.class, started).create().get()
                    .onHandleIntent(started);
        }
    }

    private Notification latestNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // 9889 is the ID the notification is posted under; posting again with that ID replaces the
        // earlier notification.
        return shadowOf(manager).getNotification(9889);
    }
}
