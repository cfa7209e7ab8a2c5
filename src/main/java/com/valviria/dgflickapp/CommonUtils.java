package com.valviria.dgflickapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state and helpers of the screens and the push service: settings and device
 * preferences, JSON and asset reading, the app folder on external storage, permissions, dialogs
 * and the device registration call.
 */
public class CommonUtils {

    /** The extra that hands WebViewActivity its base URL; it reads it as "BaseUrl". */
    public static final String INTENT_CONTENT_URL_STRING = "BaseUrl";
    public static String AlertTitle = "Alert";
    public static String ROOT_SD = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String AppFolderName = "";
    public static String SDCardBasePath = "";
    /** Height in px of the bottom container that holds the buttons fragment. */
    public static int cuBottomViewHeight = 0;

    private static final String SETTING_PREFERENCE = "setting_preference";
    private static final String DEVICE_PREFERENCE = "device_preference";

    /** Returns the value under theKey as a string, or theDefaultValue when it is absent or null. */
    public static String getStringFromJson(JSONObject theJsonObject, String theKey, String theDefaultValue) {
        return theJsonObject.isNull(theKey) ? theDefaultValue : theJsonObject.optString(theKey, theDefaultValue);
    }

    /** Returns the asset's text, or "" when it cannot be read. */
    public static String readFileFromAssets(String theFileName, Context theContext) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = theContext.getAssets().open(theFileName)) {
            copyStream(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sets theKey to theValue in each view whose theIdKey equals theIdValue, and returns the JSON.
     * The views are the top-level object when theArrayKey is empty, else the entries of that array.
     */
    public static String updateView(String theJsonString, String theIdKey, String theIdValue, String theKey, String theArrayKey, String theValue) {
        try {
            JSONObject root = new JSONObject(theJsonString);
            JSONArray views = theArrayKey.isEmpty() ? new JSONArray().put(root) : root.getJSONArray(theArrayKey);
            for (int i = 0; i < views.length(); i++) {
                JSONObject view = views.getJSONObject(i);
                if (getStringFromJson(view, theIdKey, "").equals(theIdValue)) {
                    view.put(theKey, theValue);
                }
            }
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return theJsonString;
        }
    }

    public static int pixalToDps(Context theContext, int thePixels) {
        return Math.round(thePixels / theContext.getResources().getDisplayMetrics().density);
    }

    /** Sets cuBottomViewHeight to an eighth of the display height. */
    public static void setCommonVariables(Context theContext, Activity theActivity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        theActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        cuBottomViewHeight = displayMetrics.heightPixels / 8;
    }

    public static void loadImageWithGlide(Context theContext, String theUrl, ImageView theImageView) {
        Glide.with(theContext).load(theUrl).into(theImageView);
    }

    public static SharedPreferences getGcmPreferences(Context theContext, String thePreferenceName) {
        return theContext.getSharedPreferences(thePreferenceName, Context.MODE_PRIVATE);
    }

    public static SettingPreferenceInfo getPropertiesSettingPreference(Context theContext) {
        SharedPreferences preferences = getGcmPreferences(theContext, SETTING_PREFERENCE);
        SettingPreferenceInfo settingPreferenceInfo = new SettingPreferenceInfo();
        settingPreferenceInfo.setmVersionCode(preferences.getString("version_code", ""));
        settingPreferenceInfo.setmNotificationJsonString(preferences.getString("notification_data", ""));
        return settingPreferenceInfo;
    }

    public static void setSettingPreference(Context theContext, String theKey, String theValue) {
        getGcmPreferences(theContext, SETTING_PREFERENCE).edit().putString(theKey, theValue).commit();
    }

    /**
     * Puts the notification in front of the stored "Notification" array, so the array stays newest
     * first.
     */
    public static void saveNotificationValuesToJson(Context theContext, String theMessage, String theTitle) throws JSONException {
        Date now = new Date();
        JSONObject notification = new JSONObject();
        notification.put("Title", theTitle);
        notification.put("Message", theMessage);
        notification.put("Date", new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US).format(now));
        notification.put("AlertTime", new SimpleDateFormat("hh:mm a", Locale.US).format(now));
        JSONArray notifications = new JSONArray().put(notification);
        String storedJson = getPropertiesSettingPreference(theContext).getmNotificationJsonString();
        if (!storedJson.isEmpty()) {
            JSONArray storedNotifications = new JSONObject(storedJson).getJSONArray("Notification");
            for (int i = 0; i < storedNotifications.length(); i++) {
                notifications.put(storedNotifications.get(i));
            }
        }
        setSettingPreference(theContext, "notification_data", new JSONObject().put("Notification", notifications).toString());
    }

    public static SharedPreferences getDevicePreference(Context theContext) {
        return getGcmPreferences(theContext, DEVICE_PREFERENCE);
    }

    public static void setDevicePreference(Context theContext, String theKey, String theValue) {
        getDevicePreference(theContext).edit().putString(theKey, theValue).commit();
    }

    /** Stores the device id "MId", the SHA-1 of the Android id and package, once. */
    public static void createMId(Context theContext) {
        if (!getDevicePreference(theContext).getString("MId", "").isEmpty()) {
            return;
        }
        try {
            String androidId = Settings.Secure.getString(theContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            setDevicePreference(theContext, "MId", SimpleSHA1.SHA1(androidId + theContext.getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the device id and the push token to registration_url. Runs off the main thread; a
     * backend that fails or does not answer is logged and the caller goes on.
     */
    public static void callSendRegistationIdService(Context theContext) {
        SharedPreferences devicePreference = getDevicePreference(theContext);
        HttpURLConnection connection = null;
        try {
            String body = "MId=" + URLEncoder.encode(devicePreference.getString("MId", ""), "UTF-8")
                    + "&RegId=" + URLEncoder.encode(devicePreference.getString("RegId", ""), "UTF-8");
            connection = (HttpURLConnection) new URL(theContext.getString(R.string.registration_url)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            Log.d("ASTODO", "Registration sent: " + connection.getResponseCode());
        } catch (Exception e) {
            Log.e("ASTODO", "Registration failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean isConnected(Context theContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Type 3 asks for CAMERA, with request code 152, when it is not held. */
    public static void askPermissionsWhenRequired(Activity theActivity, int thePermissionType) {
        if (thePermissionType == 3 && ContextCompat.checkSelfPermission(theActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(theActivity, new String[]{Manifest.permission.CAMERA}, 152);
        }
    }

    /** Shows the message; with theIsFinishActivity, OK sets the result and finishes theActivity. */
    public static void showAlertDialogWithFinishActivity(final Activity theActivity, String theMessage, String theTitle, final boolean theIsFinishActivity, final int theResultCode, final Intent theResultData) {
        new AlertDialog.Builder(theActivity)
                .setTitle(theTitle)
                .setMessage(theMessage)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (theIsFinishActivity) {
                            theActivity.setResult(theResultCode, theResultData);
                            theActivity.finish();
                        }
                    }
                })
                .show();
    }

    /** Deletes the app folder SDCardBasePath with all it holds; the splash's setup makes it again. */
    public static void clearApplicationData() {
        deleteRecursive(new File(SDCardBasePath));
    }

    private static void deleteRecursive(File theFile) {
        File[] children = theFile.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        theFile.delete();
    }

    public static void createExDirectory(String theFolderName, Context theContext, String theParentPath) {
        new File(theParentPath, theFolderName).mkdirs();
    }

    /** Makes the app folder and puts the app icon in it as ic_luncher.png, for the notification list. */
    public static void createRequiredFolders(Context theContext, String theAppFolderPath) {
        File appFolder = new File(theAppFolderPath, AppFolderName);
        appFolder.mkdirs();
        try (InputStream in = theContext.getResources().openRawResource(R.drawable.ic_launcher);
             OutputStream out = new FileOutputStream(new File(appFolder, "ic_luncher.png"))) {
            copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getAppVersion(Context theContext) {
        try {
            return theContext.getPackageManager().getPackageInfo(theContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static void copyStream(InputStream theInput, OutputStream theOutput) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = theInput.read(buffer)) != -1) {
            theOutput.write(buffer, 0, read);
        }
    }
}
