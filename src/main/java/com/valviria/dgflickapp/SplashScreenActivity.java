/*
 * Shows a splash screen with the app version, makes sure storage and camera permissions are held,
 * then prepares app folders and settings before opening the web view screen. onCreate sets shared
 * CommonUtils paths and reads the notification flag, then askMarshmallowPermissions either
 * requests missing permissions or, once all are held, waits five seconds and calls
 * callAfterPermission. That starts LongRunningSplash, which updates the stored version code and
 * creates folders on a worker thread and then opens WebViewActivity with request code 155. When
 * that screen returns, onActivityResult either finishes this activity too or reopens the web view
 * with the base URL it handed back.
 */
package com.valviria.dgflickapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashScreenActivity extends AppCompatActivity
{

    /**
     * Storage root copied from CommonUtils.ROOT_SD in onCreate; used to build SDCardBasePath and
     * also passed as the folder path to the directory setup and the background task.
     */
    private String root_sd = "";
    /**
     * Stays 1 if the package info lookup fails; LongRunningSplash compares it with the stored
     * version code.
     */
    private int versionCode = 1;
    private String myFilePath = "";
    /**
     * Handed on to WebViewActivity; it can become null when the launching intent has extras
     * without this key, because getString is called here without a default.
     */
    private String myIsFromNotification = "false";
    /**
     * Created while the activity is constructed on the main thread, so the delayed runnables
     * posted to it run on the UI thread.
     */
    private final Handler mSplashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        ProgressBar pBar = findViewById(R.id.progressBar);
        pBar.setIndeterminate(true);

        // CommonUtils keeps these paths in static fields, so they are set here, before any later
        // step in this class reads CommonUtils.AppFolderName.
        root_sd = CommonUtils.ROOT_SD;

        CommonUtils.AppFolderName = this.getResources().getString(R.string.app_name);
        // For example, a root of /storage and an app name of Demo gives /storage/Demo.
        CommonUtils.SDCardBasePath = root_sd + "/" + CommonUtils.AppFolderName;
        CommonUtils.clearApplicationData();

        String mVersionName = "0.0";
        // If the lookup throws, the shown version text stays "0.0" and versionCode stays 1.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionName = pInfo.versionName;
            versionCode = pInfo.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView txtVersion = findViewById(R.id.textViewSplashScreen);
        txtVersion.setText(mVersionName);
        ImageView myImageViewSplashScreen = findViewById(R.id.imageViewSplashScreen);
        myImageViewSplashScreen.setImageResource(R.drawable.splash);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            try {
                myIsFromNotification = intentExtras.getString("intent_is_from_notification");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Last step of onCreate; the rest of the splash flow continues only from the permission
        // outcome.
        askMarshmallowPermissions();
    }

    @SuppressLint("LongLogTag")
    private void storeRegistrationId(Context context, String regid) {
        final SharedPreferences prefs = CommonUtils.getGcmPreferences(context, "gcmNotificationName");
        int appVersion = CommonUtils.getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regid);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * Reached only after all three permissions are held, since it creates the external app
     * directory; the background task then receives the version code and the storage root.
     */
    private void callAfterPermission() {
        final String myAppFolderPath = root_sd;
        CommonUtils.createExDirectory(CommonUtils.AppFolderName, this, myAppFolderPath);
        CommonUtils.setCommonVariables(this, this);

        LongRunningSplash longRunningSplash = new LongRunningSplash(this, versionCode, myAppFolderPath);
        longRunningSplash.execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Collects every permission not yet granted into permissionsList, and a readable label into
     * permissionsNeeded only when addPermission returns true. If something is missing and at least
     * one label exists, an OK/Cancel dialog lists the labels and OK sends the request; if labels
     * are empty, the request goes out at once. When nothing is missing, the five second delayed
     * start runs directly.
     */
    private void askMarshmallowPermissions()
    {

        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList<String>();
        if (addPermission(permissionsList, android.Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read to storage");
        if (addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write to storage");
        if (addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add("Camera");

        if (permissionsList.size() > 0)
        {
            if (permissionsNeeded.size() > 0)
            {
                // Explain to the user before requesting
                String message = "You need to grant access to " + permissionsNeeded.get(0);
                // Joins the labels with commas, e.g. storage read and camera missing gives "You
                // need to grant access to Read to storage, Camera".
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(SplashScreenActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 124);
                    }
                });
                // Returns so the request is sent only from the OK button, not a second time below.
                return;
            }
            ActivityCompat.requestPermissions(SplashScreenActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 124);
        } else
        {
            CommonUtils.createMId(this);
            // The five second delay keeps the splash visible; the same delay follows a successful
            // permission result.
            mSplashHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    callAfterPermission();
                }
            }, 5000);
        }
    }

    /**
     * Adds the permission to the list whenever it is not granted, but returns true only when it is
     * missing and shouldShowRequestPermissionRationale is false. A granted permission is not added
     * and returns false.
     */
    private boolean addPermission(List<String> permissionsList, String permission)
    {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsList.add(permission);
            // Check for Rationale Option
            return ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ? false : true;
        }
        return false;
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose; Cancel hands
     * over to CommonUtils with the restart message instead of requesting anything.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override

                    public void onClick(DialogInterface dialog, int which)
                    {
                        CommonUtils.showAlertDialogWithFinishActivity(SplashScreenActivity.this, "Please grant all required permissions to continue running the app. Please restart the app and allow permissions.", CommonUtils.AlertTitle, true, -5, null);
                    }
                })
                .create()
                .show();
    }


    @Override

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)

    {

        // Request code 124 is the one used by askMarshmallowPermissions; any other code goes to
        // the superclass.
        switch (requestCode)

        {

            case 124:

                // Every key starts as granted, so a permission left out of this request because it
                // was already held still passes the check below. The results then overwrite those
                // entries. If the request is interrupted, both arrays come back empty, which counts
                // as denied.
                Map<String, Integer> perms = new HashMap<String, Integer>();

                // Initial

                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);


                // Fill with results

                for (int i = 0; i < permissions.length; i++)

                    perms.put(permissions[i], grantResults[i]);


                if (grantResults.length > 0 && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

                        && perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)

                {

                    // All Permissions Granted

                    CommonUtils.createMId(this);
                    // Same five second delayed start as the already-granted path in
                    // askMarshmallowPermissions.
                    mSplashHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callAfterPermission();
                        }
                    }, 5000);

                } else {

                    // Permission Denied

                    CommonUtils.showAlertDialogWithFinishActivity(SplashScreenActivity.this, "Please grant all required permissions to continue running the app. Please restart the app and allow permissions.", CommonUtils.AlertTitle, true, -5, null);

                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;

        }

    }

    @Override
    protected void onDestroy()
    {
        // Drops a pending splash delay, so a closed or recreated screen opens nothing.
        mSplashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Non-static inner task, so on completion it can call callNextActivity and read
     * myIsFromNotification of the enclosing activity; the context it receives is that activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class LongRunningSplash extends AsyncTask<String, String, String>
    {
        private Context ctx;
        private int myVersionCode;
        private String myAppFolderPath;

        LongRunningSplash(Context context,int mVersionCode, String appFolderPath)
        {
            this.ctx = context;
            this.myVersionCode = mVersionCode;
            this.myAppFolderPath = appFolderPath;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            CommonUtils.callSendRegistationIdService(ctx);

            SettingPreferenceInfo mPref = CommonUtils.getPropertiesSettingPreference(ctx);
            String versionCodeStr = mPref.getmVersionCode();
            int oldVersionCode = 1;
            if (!versionCodeStr.isEmpty())
            {
                // Integer.parseInt throws NumberFormatException if the stored text is not a whole
                // number.
                oldVersionCode = Integer.parseInt(versionCodeStr);
            }
            if (this.myVersionCode > oldVersionCode) {
                // store new version code
                CommonUtils.setSettingPreference(ctx, "version_code", String.valueOf(this.myVersionCode));
            }

            CommonUtils.createRequiredFolders(ctx, this.myAppFolderPath);

            return "true";
        }

        @Override
        protected void onProgressUpdate(String... text)
        {
            super.onProgressUpdate(text);

        }

        @SuppressLint("RestrictedApi")
        @Override
        protected void onPostExecute(String isSuccess)
        {
            if (isSuccess.equals("false"))
            {
                Toast.makeText(ctx, "6001 - Error : Unable to load app file, please try again or restoring / reinstall app.", Toast.LENGTH_LONG).show();
            } else {
                callNextActivity("", myIsFromNotification);
            }
        }
    }

    /**
     * An empty baseUrl is replaced by the bundle_path string plus "/Engine/", so a bundle path of
     * P gives P/Engine/. The web view screen is started for result with code 155, so
     * onActivityResult can react to how it closed.
     */
    void callNextActivity(String baseUrl, String isFromNotification)
    {
        if (baseUrl.isEmpty())
        {
            baseUrl = this.getResources().getString(R.string.bundle_path) + "/Engine/";
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("BaseUrl", baseUrl);
        intent.putExtra("intent_is_from_notification", isFromNotification);
        startActivityForResult(intent, 155);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for code 155 that carries data is handled: auto_close_app true ends
        // the splash as well; otherwise the web view is opened again with the BaseUrl it returned
        // and the notification flag reset to "false".
        if (requestCode == 155 && resultCode == RESULT_OK && data != null)
        {
            boolean isAutoClose = data.getBooleanExtra("auto_close_app", false);

            if (isAutoClose)
            {
                this.finish();
            } else {
                String baseUrl = data.getStringExtra("BaseUrl");
                callNextActivity(baseUrl, "false");
            }
        }
    }
}
