package com.evrafen.celreport.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.evrafen.celreport.ActivityDetails;
import com.evrafen.celreport.ApplicationCelreport;
import com.evrafen.celreport.NotificationsActivity;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.providers.ReportContract;

import java.io.IOException;

import pt.vodafone.netreport.R;

/**
 * Receiver that is notified of C2DM related Intents. This class manages the
 * different types of intents that are received: 1. REGISTRATION intent: called
 * to return a registration ID or an error. 2. RECEIVE intent: actual
 * C2DM-delivered notification prompting application to communicate with its
 * server.
 */
public class ReceiverC2DM extends BroadcastReceiver {
    private static final String TAG = "ReceiverC2DM";
    /**
     * Reassigned on every onReceive and read later by RegisterTokenTask on a background thread.
     */
    private ApplicationCelreport mAppContext;    
    /**
     * Static, so one JsonManager is shared by every receiver instance.
     */
    private static final JsonManager mJsonManager = new JsonManager();
    
    /**
     * Static so it outlives this receiver instance. It stays null until a registration succeeds.
     */
    public static String mNotificationToken = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String action = intent.getAction();
        mAppContext = (ApplicationCelreport)context.getApplicationContext();

        // Any other action is ignored.
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        }
    }

    /**
     * Handle C2DM Message Event
     */
    private void handleMessage(final Context context, final Intent intent) {
        final String from = intent.getExtras().getString("from");
        final String collapseKey = intent.getExtras().getString("collapse_key");
        final String message = intent.getExtras().getString("message");

        // When reportId is present, tapping opens that report's details. Otherwise it opens the
        // notifications list.
        if(intent.getExtras().containsKey("reportId")){
            final String repId = intent.getExtras().getString("reportId");
            Log.i(TAG, "from: " + from + " collapseKey: " + collapseKey + " text: " + repId);
            createNotification(context, message, repId, null);
        }else{
            createNotification(context, message, null, null);
        }             
    }

    /**
     * Fire Notification to user
     * 
     * @param context
     * @param text
     *            - text of notification
     */
    public void createNotification(Context context, String text, String id, String matchID) {
        // A null id targets NotificationsActivity. A non-null id targets ActivityDetails with the
        // report URI as data.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Get a Notification, set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.android_notification_icon,
                text,
                System.currentTimeMillis());

        // The PendingIntent to launch our activity if user selects this
        // notification
        PendingIntent contentIntent = null;
        Intent startAppIntent = null;
        
        if(id == null){
            startAppIntent = new Intent(context, NotificationsActivity.class);
            startAppIntent.putExtra("notification", true);
        }else{
            // Start the details activity
            startAppIntent = new Intent(context, ActivityDetails.class);
            
            final Uri reportUri = ReportContract.Reports.buildReportUri(id);
            startAppIntent.setData(reportUri);
            startAppIntent.putExtra("notification", true);
        }
        
        Log.i(TAG, "id sent: " + id);
        // NEW_TASK is required because the activity is started from a non-activity context.
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Request code 0 means intents with the same target and data share one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras.
        contentIntent = PendingIntent.getActivity(context, 0, startAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context, "Notification", text, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Uses the default sound, vibration and lights. The notification is then posted under id
        // 0, so each new one replaces the one before.
        notification.defaults = Notification.DEFAULT_ALL;

        // Send the notification.
        notificationManager.notify(0, notification);

    }

    /**
     * Handle registration of Push Notification
     * 
     * @param context
     * @param intent
     */
    private void handleRegistration(final Context context, final Intent intent) {
        final String error = intent.getStringExtra("error");

        // Success or failure is decided by whether the error extra exists, not by its value.
        if (intent.hasExtra("error")) {
            Log.w(TAG, "Error registering: " + error);
        } else {
            // Save token or send it to the server
            mNotificationToken = intent.getStringExtra("registration_id");
            Log.d(TAG, "Token received");
            // Failures inside the task are only printed. The token stays set in mNotificationToken
            // either way.
            new RegisterTokenTask().execute();
        }
    }

    /**
     * The receiver returns before this task finishes.
     */
    private class RegisterTokenTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mJsonManager.registerNotificationToken(mAppContext);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ErrorException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
