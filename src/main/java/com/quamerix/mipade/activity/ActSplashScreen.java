package com.quamerix.mipade.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamerix.mipade.AppServer;
import com.quamerix.mipade.R;

public class ActSplashScreen extends ActBase0 {

    /** Constants **/

    private static final long MIN_SPLASH_TIME = 10L;
    private Context context;


    private static final String TAG = "Mipade#" + ActSplashScreen.class.getSimpleName();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PROPERTY_REG_ID = "gcm_reg_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    /** Activity Lifecycle **/

    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);
        View content = new View(this);
        this.setContentView(content);

        context = getApplicationContext();

        // Setup goes on past the Play services dialog, but not once finished as unsupported.
        checkPlayServices();
        if (isFinishing()) return;
        registerNotificationsIfNeeded();

        this.startSplashScreen();
    }

    /**
     * Asynchronous firebase preparation
     */
    private void registerNotificationsIfNeeded() {

        // A stored ID for the current app version skips fetching a token and only re-subscribes to
        // the "all" topic.
        String regId = getRegistrationId();
        if (regId != null) {
            subscribeToTopicAll();
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.d(getClass().getSimpleName(), "onSuccess token: "+token);

                        // The token is stored with the current versionCode, so an app update
                        // forces a new fetch and server registration.
                        storeRegistrationId(token);
                        AppServer.factory(ActSplashScreen.this).register(token);
                        subscribeToTopicAll();
                    }
                });
    }

    private void subscribeToTopicAll() {
        FirebaseMessaging.getInstance().subscribeToTopic("all")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = getString(R.string.msg_subscribed);
                        if (!task.isSuccessful()) {
                            msg = getString(R.string.msg_subscribe_failed);
                            Log.w(TAG, msg, task.getException());
                            return;
                        }
                        Log.d(TAG, msg);
                    }
                });
    }

    private void startSplashScreen() {

        // The Handler binds to the main looper, so startApp runs on the UI thread after
        // MIN_SPLASH_TIME, which is 10 ms. The splash activity is not finished here: its manifest
        // entry (noHistory) leaves no trace of it once the next one starts.
        Handler splash = new Handler();
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActSplashScreen.this.startApp();
            }
        }, ActSplashScreen.MIN_SPLASH_TIME);
    }

    private void startApp() {

        Class<? extends Activity > activity ;

        // The first flag that parses as "true" wins, in this order; if none is set, the kiosk
        // opens.
        if(Boolean.parseBoolean(getString(R.string.kPostSplash))) {
            activity = ActIntro.class;
        }
        else if(Boolean.parseBoolean(getString(R.string.kWall))) {
            activity = ActWall.class;
        }
        else if(Boolean.parseBoolean(getString(R.string.kCatalogue))) {
            activity = ActCatalogue.class;
        }
        else {
            activity = ActKiosk.class;
        }

        Intent intent = new Intent(this, activity);
        this.startActivity(intent);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The dialog is shown, but registration and navigation continue regardless.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or null if none is stored or the app version was changed.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return null;
        }

        // An ID stored by a different app version is not reused.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return null;
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(ActSplashScreen.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is unexpected, so it is turned into an unchecked crash.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID "regid" and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId Registration ID
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously on the calling thread, which here is the task callback.
        editor.commit();
    }

}
