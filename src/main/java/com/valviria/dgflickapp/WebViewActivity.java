/*
 * Hosts the app's web content in a WebView set up for JavaScript, DOM storage and file access with
 * caching turned off, and routes certain page URLs to native screens. onCreate reads the base URL
 * and flags from the intent, binds the views and listeners, and callWebView loads the base URL
 * plus the index path when a connection exists, or returns auto_close_app to the caller and
 * finishes when it does not. Navigation callbacks pass URLs to takeActionOnLoadOfPage, which
 * reloads the index for the home URL and opens NotificationActivity for notification URLs. Camera
 * requests from the page are granted when the app holds the camera permission, otherwise the user
 * is asked first.
 */
package com.valviria.dgflickapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity
{
    WebView myWebViewShowUrl;
    ImageView myImageViewNotificationWebViewActivity;
    Button myButtonWebViewBack;

    /**
     * Last URL loaded or routed; reloaded after the camera permission is granted and reused when
     * the index is loaded again.
     */
    private String myUrlString = "";
    /**
     * Prefix for every index load, taken from the BaseUrl extra.
     */
    private String myBaseUrl = "";
    private String myJumpToActivity = "";
    private String myIsFromNotification = "false";

    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String[] PERM_CAMERA = {Manifest.permission.CAMERA};
    /**
     * Kept so the permission result or the dialog buttons can grant or deny the page's camera
     * request after onPermissionRequest has returned.
     */
    private PermissionRequest myPermissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        CommonUtils.setCommonVariables(this, this);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            try {
                myBaseUrl = intentExtras.getString("BaseUrl");
                // Bundle.getString with a default returns "" when the key is missing or mapped to
                // null.
                myIsFromNotification = intentExtras.getString("intent_is_from_notification", "");
                myJumpToActivity = intentExtras.getString("selection", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (myIsFromNotification == null)
        {
            myIsFromNotification = "false";
        }

        // Order matters: views are looked up before listeners are attached, and both happen before
        // callWebView uses myWebViewShowUrl.
        initializeAllControls();
        setListnersToAllControls();
        callWebView();
    }

    @Override
    public void onBackPressed()
    {
        // Back only steps back through WebView history; closing the screen is left to the back
        // button view, which calls finish.
        myWebViewShowUrl.goBack();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void callWebView()
    {
        // Cache, history and form data are wiped before setup, and LOAD_NO_CACHE below keeps later
        // loads from being served from cache.
        myWebViewShowUrl.clearCache(true);
        myWebViewShowUrl.clearHistory();
        myWebViewShowUrl.clearFormData();

        myWebViewShowUrl.setBackgroundColor(getResources().getColor(R.color.activity_title_color));
        WebSettings myWebSettings = myWebViewShowUrl.getSettings();

        myWebSettings.setJavaScriptEnabled(true);
        myWebSettings.setAllowContentAccess(true);
        myWebSettings.setAllowFileAccess(true);
        myWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        myWebSettings.setDomStorageEnabled(true);
        myWebSettings.setMediaPlaybackRequiresUserGesture(false);
        myWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        try {
            // Each setting call sits in its own try, so a NullPointerException from one does not
            // skip the other.
            myWebSettings.setAllowFileAccessFromFileURLs(true);
        } catch (NullPointerException ex) {

        }
        try {
            myWebSettings.setAllowUniversalAccessFromFileURLs(false);
        } catch (NullPointerException ex) {

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        myWebViewShowUrl.setWebChromeClient(new WebChromeClient()
        {

            // Grant permissions for cam
            @Override
            public void onPermissionRequest(PermissionRequest request)
            {
                Log.i("ASTODO", "onPermissionRequest");
                myPermissionRequest = request;

                // PermissionRequest.getResources is available from Lollipop on; older versions get
                // an alert through CommonUtils instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    final String[] requestedResources = request.getResources();
                    // The loop stops after the first video capture entry, whichever branch handled
                    // it.
                    for (String r : requestedResources)
                    {
                        if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        {
                            // Only video capture requests are handled.
                            if (hasCameraPermission())
                            {
                                myPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                            } else {
                                new AlertDialog.Builder(WebViewActivity.this)
                                        .setTitle("Allow Permission to camera")
                                        .setPositiveButton("Allow", new DialogInterface.OnClickListener()
                                        {

                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                // Hands the request for the app permission to
                                                // CommonUtils while the page request waits in
                                                // myPermissionRequest.
                                                CommonUtils.askPermissionsWhenRequired(WebViewActivity.this, 3);
                                                Log.d("ASTODO", "Granted");
                                            }

                                        })
                                        .setNegativeButton("Deny", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                // Denies the page's pending request so the page is
                                                // told the camera is unavailable.
                                                myPermissionRequest.deny();
                                                Log.d("ASTODO", "Denied");
                                            }
                                        })
                                        .create().show();
                            }
                            break;
                        }
                    }
                } else {
                    CommonUtils.showAlertDialogWithFinishActivity(WebViewActivity.this, "The phone OS does not support this functionality.", CommonUtils.AlertTitle, false, -1, null);
                }
            }
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request)
            {
                super.onPermissionRequestCanceled(request);
                Toast.makeText(WebViewActivity.this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        });

        myWebViewShowUrl.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                Log.d("ASTODO", "onPageStarted() :- " + url);
                // Below Android O the routing check also runs when a page starts; its return value
                // is ignored here, so a matched URL still starts loading.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    takeActionOnLoadOfPage(url, url);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                String d_url = url;
                String u_path = url;
                Log.d("ASTODO", "shouldOverrideUrlLoading() :- " + d_url + "\n" + u_path);
                // This String overload routes only below N and the WebResourceRequest overload
                // only from N on, so each URL is checked by one of them; returning true stops the
                // WebView from loading it itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && takeActionOnLoadOfPage(u_path, d_url))
                {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // u_path is only the path of the URL while d_url is the full URL;
                // takeActionOnLoadOfPage matches on d_url.
                String u_path = request.getUrl().getPath();
                String d_url = request.getUrl().toString();
                Log.d("ASTODO", "shouldOverrideUrlLoading() :- " + u_path + "\n" + d_url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && takeActionOnLoadOfPage(u_path, d_url))
                {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Left empty, so errors reported through this overload are not passed to the
            // superclass.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Log.d("ASTODO", "onPageFinished: "+url);
            }
        });

        // Without a connection, auto_close_app makes SplashScreenActivity finish as well, so the
        // app closes.
        boolean isInternet = CommonUtils.isConnected(this);
        if (isInternet)
        {
            myUrlString = myBaseUrl + this.getResources().getString(R.string.index_url);
            myWebViewShowUrl.loadUrl(myUrlString);
        } else {
            Intent intent = new Intent();
            intent.putExtra("auto_close_app", true);
            setResult(RESULT_OK, intent);
            this.finish();

            Toast.makeText(this, "\"004 - Error: \nNo Network Connection available.\"", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the app's own camera permission, not the page's request.
     */
    private boolean hasCameraPermission() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return rc == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 147 is the code used to open NotificationActivity; coming back from it always reloads
        // the index page.
        if (requestCode == 147)
        {
            myWebViewShowUrl.loadUrl(myBaseUrl + this.getResources().getString(R.string.index_url));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            // Only request code 152 is handled; the camera starts as granted, so empty result
            // arrays also count as granted.
            case 152:

                Map<String, Integer> perms = new HashMap<String, Integer>();

                // Initial

                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);


                // Fill with results

                for (int i = 0; i < permissions.length; i++)

                    perms.put(permissions[i], grantResults[i]);


                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)

                {

                    // All Permissions Granted
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // Grants the page's pending video capture request, then reloads the last
                        // routed URL.
                        myPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        myWebViewShowUrl.loadUrl(myUrlString);
                    }
                } else
                {

                    // Permission Denied

                    CommonUtils.showAlertDialogWithFinishActivity(WebViewActivity.this, "Please grant all required permissions to continue running the app.", CommonUtils.AlertTitle, false, -5, null);

                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;

        }

    }

    /**
     * Returns true when the URL was handled natively and the WebView must not load it: an exact
     * match on home_url reloads the index, and a URL containing notification_url opens
     * NotificationActivity with the stored notifications. A URL containing instascan_cam_url is
     * only remembered in myUrlString and, like any other URL, returns false so loading continues.
     */
    private boolean takeActionOnLoadOfPage(String u_path, String d_url)
    {
        if (d_url.equals(this.getResources().getString(R.string.home_url)))
        {
            myUrlString = myBaseUrl + this.getResources().getString(R.string.index_url);
            myWebViewShowUrl.loadUrl(myUrlString);
            return true;
        } else if (d_url.contains(this.getResources().getString(R.string.notification_url)))
        {
            myUrlString = d_url;
            ArrayList<NotificationData> notificationDataArrayList = getValueFromPreference();
            try
            {
                Intent iNotification = new Intent(this, NotificationActivity.class);
                iNotification.putExtra("notification_data_list",notificationDataArrayList);
                startActivityForResult(iNotification, 147);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (d_url.contains(this.getResources().getString(R.string.instascan_cam_url)))
        {
            myUrlString = d_url;
            return false;
        }

        return false;
    }
    private void initializeAllControls()
    {
        myImageViewNotificationWebViewActivity = findViewById(R.id.imageViewNotificationWebViewActivity);
        myWebViewShowUrl = findViewById(R.id.webViewShowUrlWebViewActivity);
        myButtonWebViewBack = findViewById(R.id.buttonWebViewBack);
    }

    private void setListnersToAllControls()
    {
        // Opens notifications the same way as the notification_url route, with the same request
        // code 147.
        myImageViewNotificationWebViewActivity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayList<NotificationData> notificationDataArrayList = getValueFromPreference();
                try
                {
                    Intent iNotification = new Intent(WebViewActivity.this, NotificationActivity.class);
                    iNotification.putExtra("notification_data_list",notificationDataArrayList);
                    startActivityForResult(iNotification, 147);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Closes without setting a result, so SplashScreenActivity's onActivityResult sees no data
        // and does nothing.
        myButtonWebViewBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Parses the stored JSON, an object holding a Notification array, into NotificationData items,
     * reading each field through CommonUtils.getStringFromJson with an empty default. A null or
     * empty string gives an empty list, and a JSONException stops parsing but keeps items already
     * added, so if the third entry is not an object the list holds the first two.
     */
    private ArrayList<NotificationData> getValueFromPreference()
    {
        ArrayList<NotificationData> notificationDataArrayList = new ArrayList<>();
        SettingPreferenceInfo mPref = CommonUtils.getPropertiesSettingPreference(this);
        String notificationJsonString = mPref.getmNotificationJsonString();
        if (notificationJsonString != null && !notificationJsonString.isEmpty())
        {
            try
            {
                JSONObject jsonObject = new JSONObject(notificationJsonString);
                JSONArray notificationJsonArray = jsonObject.getJSONArray("Notification");
                for (int i = 0; i < notificationJsonArray.length(); i++) {
                    JSONObject dataObj = notificationJsonArray.getJSONObject(i);
                    String title_str = CommonUtils.getStringFromJson(dataObj, "Title", "");
                    String message_str = CommonUtils.getStringFromJson(dataObj, "Message", "");
                    String date_str = CommonUtils.getStringFromJson(dataObj, "Date", "");
                    String time_str = CommonUtils.getStringFromJson(dataObj, "AlertTime", "");

                    notificationDataArrayList.add(new NotificationData(title_str, message_str, date_str, time_str));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return notificationDataArrayList;
    }
}
