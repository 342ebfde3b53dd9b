/*
 * Turns incoming GCM push messages into one system notification for the taxi app.
 * onMessageReceived reads the numeric notificationCode from the data bundle and passes it, with
 * the bundle, to sendNotification. That method picks a string resource name, up to three extra
 * text lines, optional car details and the screen to open for the code. It then builds a
 * NotificationCompat with sound, lights and vibration, shows the lines in an inbox style when
 * there are any, and attaches the tap intent only for some codes. Several branches also call
 * MobiTaxiUtil helpers with this service as the context.
 */
package com.parse.mobitaxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.google.android.gms.gcm.GcmListenerService;
import com.parse.mobitaxi.util.MobiTaxiUtil;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";
    /**
     * Looked up again on every sendNotification call before use, so a value from an earlier
     * message is never relied on.
     */
    private NotificationManager notificationManager;    
    private Notification notification;  
    

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages without a notificationCode key are dropped here. When the key is present it
        // must hold a decimal integer string, since Integer.parseInt throws NumberFormatException
        // otherwise.
        String notification = data.getString("notificationCode");
        if (notification != null){
            int notificationCode = Integer.parseInt(notification);            
            sendNotification(notificationCode, data);
        }
    }

    /**
     * Create and show a notification for the received GCM message.
     *
     * @param notificationCode is an int describing type of notification
     */
    private void sendNotification(int notificationCode, Bundle data) {
        // Code 7 is ignored entirely: no notification is posted and no MobiTaxiUtil helper is
        // called.
        if (notificationCode != 7){
            Intent intent = null;
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);           
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // mainText holds a string resource name, not display text, and is resolved below with
            // getIdentifier. It stays empty for code 8 and for unknown codes, which then get no
            // content text.
            String mainText = "";
            String firstLine = null;
            String secondLine = null;
            String thirdLine = null;
            String carInfo = null;
            if (notificationCode == 1){
                // уведомление о принятии заказа водителем
                mainText = "your_order_accepted";
                intent = new Intent(this, DriverMapsActivity.class);
                carInfo = data.getString("carInfo");
                // performerId and orderPrice arrive as strings in the bundle and are parsed to int
                // extras, so both keys must hold integers for codes 1 and 3.
                intent.putExtra("performerId", Integer.parseInt(data.getString("performerId")));
                intent.putExtra("orderPrice", Integer.parseInt(data.getString("orderPrice")));

            } else if (notificationCode == 2){
                // уведомление об отмене заказа водителем
                mainText = "your_order_cancelled";
                intent = new Intent(this, WelcomeActivity.class);
                MobiTaxiUtil.checkIfUserControlled(this);

            } else if (notificationCode == 3){
                // уведомление что водитель приехал
                mainText = "driver_arrived";
                carInfo = data.getString("carInfo");
                intent = new Intent(this, DriverMapsActivity.class);
                intent.putExtra("performerId", Integer.parseInt(data.getString("performerId")));
                intent.putExtra("orderPrice", Integer.parseInt(data.getString("orderPrice")));
                MobiTaxiUtil.checkIfUserControlled(this);

            } else if (notificationCode == 4){
                // уведомление о завершении заказа
                mainText = "your_order_done";
                firstLine = getString(R.string.click_rate_driver);
                intent = new Intent(this, TaxiOrderActivity2.class);
                intent.putExtra("performerId", Integer.parseInt(data.getString("performerId")));
                MobiTaxiUtil.checkIfUserControlled(this);

            } else if (notificationCode == 5){
                // уведомление о новом заказе, водитель заходит на экран заказов
                mainText = "new_order";
                intent = new Intent(this, OrdersActivity.class);

            } else if (notificationCode == 6){
                // уведомление об отмене заказа пользователем
                mainText = "order_cancelled_by_user";
                // The addresses arrive Base64-encoded. They are decoded, turned into text with the
                // platform default charset, and prefixed with the short label resource.
                firstLine = getString(R.string.from_short) + " " + new String(Base64.decode(data.getString("fromAddress"), Base64.DEFAULT));
                secondLine = getString(R.string.dest_short) + " " + new String(Base64.decode(data.getString("destinationAddress"), Base64.DEFAULT));
                thirdLine = getString(R.string.price) + " " + data.getString("price") + getString(R.string.tenge_in_short);
                intent = new Intent(this, WelcomeActivity.class);
                MobiTaxiUtil.checkIfUserHasOrdersInWork(this);
                MobiTaxiUtil.checkIfUserControlled(this);

            } else if (notificationCode == 8){
                // push уведомление с рассылкой
                firstLine = new String(Base64.decode(data.getString("message"), Base64.DEFAULT));
                intent = new Intent(this, WelcomeActivity.class);
                // The decoded broadcast text is shown as the notification line and is also passed
                // to WelcomeActivity under the message extra, together with the broadcast flag.
                intent.putExtra("broadcast", true);
                intent.putExtra("message", firstLine);

            } else if (notificationCode == 9 || notificationCode == 10){
                // уведомление что пришло время вызвать водителя пользователю на проверку
                mainText = "safety_control";
                firstLine = getString(R.string.safety_control_message);
                secondLine = getString(R.string.safety_control_message2);
                intent = new Intent(this, SafetyControlActivity.class);
            } else if (notificationCode == 11){
                mainText = "new_order_bid";
                // Car model and brand are Base64-decoded, while year and price are used as sent.
                // For example, year 2015 and price 1500 give a line ending in "2015, 1500"
                // followed by the tenge_in_short string.
                firstLine = new String(Base64.decode(data.getString("carModel"), Base64.DEFAULT)) + " " +
                        new String(Base64.decode(data.getString("carBrand"), Base64.DEFAULT)) + " " +
                        data.getString("carYear") + ", " +
                        data.getString("price") + getString(R.string.tenge_in_short);
                intent = new Intent(this, PassengerOrdersActivity.class);

            } else if (notificationCode == 12){
                // уведомление о принятии предложения водителя
                mainText = "order_bid_accepted";
                intent = new Intent(this, DriverOrdersActivity2.class);
            } else {
                // Unknown codes build a WelcomeActivity intent, but it is never attached below
                // because those codes are not in the content-intent list.
                intent = new Intent(this, WelcomeActivity.class);
            }
            // CLEAR_TOP brings an existing instance of the target screen in the task forward and
            // closes the screens above it, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With FLAG_ONE_SHOT this PendingIntent can be sent only once; FLAG_UPDATE_CURRENT gives an
            // unused earlier one for the same screen this message's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);        
            // Every notification shares the same title, icon and light color, blinking 1000 ms on
            // and 500 ms off. In the vibration pattern the first value is the delay before
            // vibrating and the rest alternate on and off durations in milliseconds. Auto-cancel
            // removes the notification once it is tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_toolbar_mobi_taxi)
                    .setContentTitle("MobiTaxi")
                    .setAutoCancel(true)
                    .setLights(Color.rgb(253, 188, 57), 1000, 500)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setSound(defaultSoundUri);

            int messageId = 0;
            if (!mainText.equals("")) {
                // getIdentifier returns 0 when no string resource has that name, and the checks
                // below treat 0 as having no main message.
                messageId = getResources().getIdentifier(mainText, "string", getApplicationContext().getPackageName());
            }

            if (messageId != 0) {
                notificationBuilder.setContentText(getString(messageId));
            }

            // The expanded inbox view is used only when there is at least one extra line or car
            // info. For example, code 6 yields four lines (main message, from, destination,
            // price), and code 1 with carInfo present yields two.
            if (firstLine != null || carInfo != null){
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                // Ten slots exceed the five possible entries (main message, three lines, car
                // info), so i cannot run past the array and ends as the count of filled slots.
                String [] events= new String[10];
                int i=0;
                if (messageId != 0) {
                    events[i] = getString(messageId);
                    i++;
                }

                if (firstLine != null){
                    events[i] = firstLine;
                    i++;
                }
                if (secondLine != null){
                    events[i] = secondLine;
                    i++;
                }
                if (thirdLine != null){
                    events[i] = thirdLine;
                    i++;
                }
                if (carInfo != null){
                    events[i] = carInfo;
                    i++;
                }
                
                for (int k=0; k < i; k++){
                    inboxStyle.addLine(events[k]);
                }
                notificationBuilder.setStyle(inboxStyle);
            }

            // Codes 2 and 6, and unknown codes, get no content intent, so tapping their
            // notification opens no screen even though an intent was built.
            if (notificationCode == 1 || notificationCode == 3 || notificationCode == 4 || notificationCode == 5
                    || notificationCode == 8 || notificationCode == 9 || notificationCode == 10 || notificationCode == 11
                    || notificationCode == 12){
                notificationBuilder.setContentIntent(pendingIntent);
            }

            // The fixed id 9999 means each new message replaces the notification this service
            // posted before, rather than adding another one.
            notificationManager.notify(9999, notificationBuilder.build());
            // Runs for every handled code after posting. For code 6 this is the second call, since
            // that branch already invoked it.
            MobiTaxiUtil.checkIfUserHasOrdersInWork(getApplicationContext());
        }        
    }      
           
}
