/*
 * Lists stored notifications newest first and lets the user delete one by long-pressing it.
 * onCreate takes the NotificationData list from the "notification_data_list" extra.
 * initializeAllControls then sorts that list by date and attaches NotificationAdapter, which draws
 * rows straight from it. A confirmed delete removes the matching entry from the stored JSON in
 * setting preferences and from the in-memory list, then redraws the list view. Tapping a row or
 * pressing back closes the screen, and the home icon starts MainActivity.
 */
package com.valviria.dgflickapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity implements View.OnClickListener {

    private ListView myListViewNotification;
    private ImageView myImageViewNotificationHome;
    private Button myButtonNotificationBack;
    private NotificationAdapter myNotificationAdapter;
    /**
     * Shared by the adapter, the sort and the delete path. It stays null when the intent has no
     * extras or the extra is absent.
     */
    private ArrayList<NotificationData> myArrayListNotificationData = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        CommonUtils.setCommonVariables(this, this);
        if (getIntent().getExtras() != null) {
            // The unchecked cast relies on the sender putting an ArrayList of NotificationData
            // under this key, as MainActivity does.
            myArrayListNotificationData = (ArrayList<NotificationData>) getIntent().getSerializableExtra("notification_data_list");
        }
        // initializeAllControls must follow the extra read, because it sorts the list and builds
        // the adapter from it.
        this.initializeAllControls();
        this.setListenerToAllControls();

    }

    private void setListenerToAllControls() {
        myButtonNotificationBack.setOnClickListener(this);
        myImageViewNotificationHome.setOnClickListener(this);
        myListViewNotification.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A short tap on any row just closes this screen.
                NotificationActivity.this.finish();
            }
        });

        myListViewNotification.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                callDeleteNotificationDialog(NotificationActivity.this,position);
                // Returning true marks the long press as handled, so no ordinary click follows it.
                return true;
            }
        });
    }
    /**
     * Shows a title-less confirmation dialog. Only Delete calls removeNotificationJsonArray with
     * the row's position, and either button closes the dialog.
     */
    private void callDeleteNotificationDialog(Context mContext, int thePosition) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_confirm);
        TextView txtmsg = dialog.findViewById(R.id.textViewDialogDeleteMsg);
        Button deleteBtn = dialog.findViewById(R.id.buttonDialogDelete);
        Button cancelBtn = dialog.findViewById(R.id.buttonDialogCancel);
        txtmsg.setText("Would you like to delete this notification?");

        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeNotificationJsonArray(thePosition);
                dialog.cancel();

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    private void initializeAllControls() {

        myButtonNotificationBack = findViewById(R.id.buttonNotificationBack);
        myImageViewNotificationHome = findViewById(R.id.imageViewNotificationHome);
        myListViewNotification = findViewById(R.id.listViewNotification);

        // With a null or empty list no adapter is set, so the ListView stays empty and the adapter
        // never sees a null list.
        if (myArrayListNotificationData != null && myArrayListNotificationData.size() > 0) {
            // Sorting happens once here, so the positions the ListView reports index this sorted
            // order.
            Collections.sort(myArrayListNotificationData, new NotificationDateComparator());
            myNotificationAdapter = new NotificationAdapter();
            myListViewNotification.setAdapter(myNotificationAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageViewNotificationHome) {
            // Home starts MainActivity with a plain intent and does not finish this activity.
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        } else if (id == R.id.buttonNotificationBack) {
            this.finish();
        }
    }

    /**
     * The position indexes the in-memory list; the stored "Notification" JSON array loses the entry
     * shown there. The edited JSON is written back under "notification_data".
     */
    private void removeNotificationJsonArray(int position) {
        JSONArray getArray = null;
        ArrayList<NotificationData> notificationDataList = new ArrayList<NotificationData>();
        // Deletion happens only when a non-empty JSON string is stored; otherwise neither the
        // stored data nor the on-screen list changes.
        String notificationJsonString = CommonUtils.getPropertiesSettingPreference(NotificationActivity.this).getmNotificationJsonString();
        if (notificationJsonString != null && !notificationJsonString.isEmpty()) {
            try {
                JSONObject object = new JSONObject(notificationJsonString);
                getArray = object.getJSONArray("Notification");
                notificationJsonString = CommonUtils.getPropertiesSettingPreference(NotificationActivity.this).getmNotificationJsonString();
                if (notificationJsonString != null && !notificationJsonString.isEmpty()) {
                    try {
                        JSONObject object2 = new JSONObject(notificationJsonString);
                        JSONArray notificationJsonArray = object2.getJSONArray("Notification");
                        // The stored array need not be in the list's sorted order, so the stored
                        // entry is found by its title, message and date. Android's
                        // JSONArray.remove returns null rather than throwing when none matches.
                        NotificationData removed = myArrayListNotificationData.get(position);
                        int storedPosition = -1;
                        // The loop stops at the first match, so when several stored entries are
                        // identical only the earliest is removed.
                        for (int i = 0; i < notificationJsonArray.length() && storedPosition < 0; i++) {
                            JSONObject stored = notificationJsonArray.getJSONObject(i);
                            if (CommonUtils.getStringFromJson(stored, "Title", "").equals(removed.mNotificationTitle)
                                    && CommonUtils.getStringFromJson(stored, "Message", "").equals(removed.mNotificationMessage)
                                    && CommonUtils.getStringFromJson(stored, "Date", "").equals(removed.mNotificationDate)) {
                                storedPosition = i;
                            }
                        }
                        notificationJsonArray.remove(storedPosition);
                        try {
                            object2.put("Notification", notificationJsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CommonUtils.setSettingPreference(NotificationActivity.this, "notification_data", object2.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The in-memory row is removed even if editing the stored JSON failed, as long
                    // as the stored string was non-empty and its outer "Notification" array
                    // parsed. invalidateViews then redraws the rows from the shortened list.
                    myArrayListNotificationData.remove(position);
                    myListViewNotification.invalidateViews();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Orders newest first: it parses mNotificationDate as day-month-year with hour, minute and
     * second in the US locale and compares the second date against the first. A date that fails to
     * parse, or a null date, makes compare return 0, so that entry counts as equal to everything.
     */
    private class NotificationDateComparator implements Comparator<NotificationData> {

        @Override
        public int compare(NotificationData notification1, NotificationData notification2) {
            try {
                SimpleDateFormat inputSdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
                Date dateTime1 = inputSdf.parse(notification1.mNotificationDate);
                Date dateTime2 = inputSdf.parse(notification2.mNotificationDate);
                return dateTime2.compareTo(dateTime1);
            } catch (ParseException ie) {
                ie.printStackTrace();
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Row adapter that reads straight from myArrayListNotificationData, so removing an element and
     * redrawing is enough to update the list. Item ids are simply positions.
     */
    private class NotificationAdapter extends BaseAdapter {

        private View mView;
        private LayoutInflater mInflater;

        public NotificationAdapter() {
            mInflater = LayoutInflater.from(NotificationActivity.this);
        }

        @Override
        public int getCount() {
            return myArrayListNotificationData.size();
        }

        @Override
        public Object getItem(int position) {
            return myArrayListNotificationData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            mView = convertView;
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as a tag; only fresh rows are inflated
            // and have their views looked up once.
            if (mView == null) {
                mView = mInflater.inflate(R.layout.notification_item_layout, null);
                holder = new ViewHolder();
                holder.mImageViewNotificationPhoto = mView.findViewById(R.id.imageViewNotificationPhoto);
                holder.mTextViewNotificationTitle = mView.findViewById(R.id.textViewNotificationTitle);
                holder.mTextViewNotificationMessage = mView.findViewById(R.id.textViewNotificationMessage);
                mView.setTag(holder);
            }
            if (mView != null) {
                holder = (ViewHolder) mView.getTag();

                // Every row gets the same icon, loaded by Glide from ic_luncher.png under
                // CommonUtils.SDCardBasePath.
                String iconUrl = CommonUtils.SDCardBasePath + "/ic_luncher.png";
                Glide.with(NotificationActivity.this).load(iconUrl).into(holder.mImageViewNotificationPhoto);
                holder.mTextViewNotificationMessage.setText(myArrayListNotificationData.get(position).mNotificationMessage);

                String title = myArrayListNotificationData.get(position).mNotificationTitle;
                holder.mTextViewNotificationTitle.setText(title);
            }
            return mView;
        }



        class ViewHolder {

            ImageView mImageViewNotificationPhoto;
            TextView mTextViewNotificationTitle;
            TextView mTextViewNotificationMessage;
        }
    }
}
