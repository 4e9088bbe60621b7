/*
 * A Cordova plugin action, "regist", that makes sure the device has a GCM registration ID and that
 * the app manifest is set up for GCM. execute first checks for Play Services, then looks for a
 * stored ID. If none is stored, it starts a background registration with the sender ID from the
 * first argument. That task reports the new ID or the error to the callback and stores the ID.
 * checkManifest then checks the permission, receiver, intent filter and service entries, and
 * throws IllegalStateException on the first that is missing. callbackContext and cordovaActivity
 * are replaced on each execute call and are read later by the background task.
 */
package com.bravatro.mobile.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GCMRegistrar extends CordovaPlugin {

    private static final String TAG = "GlueGCMRegistrar";

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Key inside the GCM_NOTI_PREFERENCE file.
     */
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * The background task reads this field when it finishes, so it reports to whichever context
     * the latest execute call set.
     */
    private CallbackContext callbackContext;

    private Activity cordovaActivity;

    /**
     * Set from preferences in execute and overwritten from the worker thread once registration
     * succeeds.
     */
    private String regid;

    private GoogleCloudMessaging gcm;

    /**
     * Override method for cordova plugin.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        this.callbackContext = callbackContext;
        this.cordovaActivity = cordova.getActivity();

        // Any other action returns false, which tells Cordova the action was not handled.
        if (action.equals("regist")) {

            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(cordovaActivity);
                regid = getRegistrationId();
                // getRegistrationId returns "" rather than null, so empty means that no ID is
                // stored.
                final boolean stored = !regid.isEmpty();

                // When an ID is already stored, no registration runs. The stored ID is sent to the
                // callback once checkManifest has passed.
                if (!stored) {
                    // Throws JSONException when the first argument is missing; only an exact empty
                    // string is rejected below.
                    String sId = args.getString(0);
                    if ("".equals(sId)) {
                        callbackContext.error("set your Sender ID(Project ID)");
                        return false;
                    }
                    // Registration runs asynchronously, so checkManifest below can run, and fail,
                    // before its result reaches the callback.
                    registerInBackground(sId);
                }

                checkManifest(cordovaActivity);
                if (stored) {
                    callbackContext.success(regid);
                }

                return true;
            } else {
                // No callback is sent; checkPlayServices has already shown a dialog or closed the
                // activity.
                Log.i(TAG, "No valid Google Play Services APK found.");
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Asynchronous registeration each device refID for GCM. return refID for device .
     * @param senderId
     */
    private void registerInBackground(final String senderId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The message is only logged in onPostExecute; the callback gets its own success
                // or error call.
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(cordovaActivity);
                    }

                    // register makes a network round trip, which is why it runs on the AsyncTask's
                    // worker thread.
                    regid = gcm.register(senderId);
                    // The ID is reported before it is stored; once stored, later execute calls
                    // skip registration and return it directly.
                    callbackContext.success(regid);
                    msg = "Device registered, registration ID=" + regid;

                    storeRegistrationId(regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    // Only IOException is caught; the error text sent to the callback includes the
                    // exception message.
                    callbackContext.error(msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread after doInBackground and logs either the success text or
                // the error text.
                Log.i(TAG, "Reg ID : " + msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(cordovaActivity);
        // Recoverable codes show the Play Services resolution dialog; other codes finish the host
        // activity. Both cases return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, cordovaActivity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                cordovaActivity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service. If
     * result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if the registration is not
     *         complete.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences(cordovaActivity);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // A missing key and a stored empty value both come back as "".
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        return registrationId;
    }

    /**
     * Stores the registration ID in the application's
     * {@code SharedPreferences}.
     *
     * @param regId
     *            registration ID
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGcmPreferences(cordovaActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // commit writes synchronously; its only caller runs on the background thread.
        editor.commit();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Activity activity) {
        // The same file that holds the notification count.
        return activity.getSharedPreferences(GCMConstants.GCM_NOTI_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Check the project configure for GCM.
     *
     * @param context
     */
    private void checkManifest(Context context) {
        PackageManager pManager = context.getPackageManager();
        String packageName = context.getPackageName();

        // check manifest for permission
        try {
            // GET_PERMISSIONS fills permissions with those the app declares itself; null is
            // treated as none.
            PackageInfo packageInfo = pManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            PermissionInfo[] pInfo = packageInfo.permissions != null ? packageInfo.permissions : new PermissionInfo[0];

            boolean permissionFlag = false;

            for (PermissionInfo perInfo : pInfo) {
                // For example, package com.example.app must declare
                // com.example.app.permission.C2D_MESSAGE.
                if (perInfo.name.equals(packageName + "." + GCMConstants.MESSAGE_PERMISSION)) {
                    permissionFlag = true;
                    // checkPermission tests whether the package holds the permission, that is,
                    // whether it also requests it with uses-permission.
                    if (pManager.checkPermission(perInfo.name, packageName) == PackageManager.PERMISSION_DENIED) {
                        callbackContext.error("Define uses-permission - C2D_MESSAGE");
                        throw new IllegalStateException("Define uses-permission - C2D_MESSAGE");
                    }
                    if (pManager.checkPermission(GCMConstants.RECEIVE_PERMISSION, packageName) == PackageManager.PERMISSION_DENIED) {
                        callbackContext.error("Define uses-permission - " + GCMConstants.RECEIVE_PERMISSION);
                        throw new IllegalStateException("Define uses-permission - " + GCMConstants.RECEIVE_PERMISSION);
                    }
                    break;
                }
            }
            // Reached when no declared permission has the expected name, including when none are
            // declared.
            if (!permissionFlag) {
                callbackContext.error("Permission must be defined");
                throw new IllegalStateException("Permission must be defined");
            }

            // Check Broadcast Receiver
            PackageInfo receiverInfo = pManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            ActivityInfo[] rInfo = receiverInfo.receivers != null ? receiverInfo.receivers : new ActivityInfo[0];

            boolean receiverFlag = false;

            for (ActivityInfo activityInfo : rInfo) {
                if (activityInfo.name.equals(GCMConstants.GCM_BROADCASTRECEIVER)) {
                    receiverFlag = true;
                    // The receiver must require the SEND permission, and then the intent filter is
                    // checked. The loop keeps scanning, so a second matching entry would repeat
                    // the check.
                    if (GCMConstants.GCM_BROADCASTRECEIVER_PERMISSION.equals(activityInfo.permission)) {
                        // Check Intent filter action
                        checkIntentFilter(context);
                        continue;
                    }
                    callbackContext.error("Define receiver's permission");
                    throw new IllegalStateException("Define receiver's permission");
                }
            }

            if (!receiverFlag) {
                callbackContext.error("Receiver must be defined");
                throw new IllegalStateException("Receiver must be defined");
            }

            // Check Service
            PackageInfo serviceInfo = pManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
            ServiceInfo[] sInfo = serviceInfo.services != null ? serviceInfo.services : new ServiceInfo[0];

            boolean serviceFlag = false;

            for (ServiceInfo servInfo : sInfo) {
                // Matched by exact class name only; the service's attributes are not checked.
                if (servInfo.name.equals(GCMConstants.GCM_SERVICE)) {
                    serviceFlag = true;
                    break;
                }
            }

            if (!serviceFlag) {
                callbackContext.error("Service must be defined");
                throw new IllegalStateException("Service must be defined");
            }

        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // Any of the three package lookups can raise this; the message is the same whichever
            // one failed.
            callbackContext.error("Application does not define permission");
            throw new IllegalStateException("Application does not define permission");
        }
    }

    /**
     * Check the intent filter action on project manifest for GCM.
     *
     * @param context
     */
    private void checkIntentFilter(Context context) {

        PackageManager pm = context.getPackageManager();
        Intent rIntent = new Intent(GCMConstants.GCM_BROADCASTRECEIVER_INTENT_FILTER_ACTION);
        // Restricting the query to this package means receivers in other apps cannot satisfy the
        // check.
        rIntent.setPackage(context.getPackageName());

        // Queries this package's receivers for the action. Any match passes.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(rIntent, PackageManager.GET_INTENT_FILTERS);

        // Any receiver in the app with the RECEIVE action passes; it need not be the GCM receiver
        // checked above.
        if (receivers.isEmpty()) {
            callbackContext.error("No receivers for action " + GCMConstants.GCM_BROADCASTRECEIVER_INTENT_FILTER_ACTION);
            throw new IllegalStateException("No receivers for action " + GCMConstants.GCM_BROADCASTRECEIVER_INTENT_FILTER_ACTION);
        }

    }
}
