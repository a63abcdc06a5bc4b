/*
 * Runs in the background and, once started, reports the stored number and the device's Android ID
 * to the API once a day. onCreate builds one Volley queue. The first onStartCommand starts a
 * single thread that queues a logDeviceId request, sleeps for a day and repeats. onDestroy
 * interrupts that thread to end the loop. Both the response and error listeners only write an
 * empty debug log.
 */
package com.pribezo.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pribezo.activities.ActivityBase;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.LogActionRequest;
import com.pribezo.api.valueObjects.LogActionResponse;

public class ETService extends Service {

    /**
     * Created in onCreate and reused by every daily request.
     */
    private RequestQueue _requestQueue;
    /**
     * Read by onStartCommand and onDestroy to tell whether the loop thread exists.
     */
    private Thread _thread;

    @Override
    public void onCreate() {
        super.onCreate();

        this._requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start command launches the one loop thread; later ones leave it running.
        if (_thread != null) return START_NOT_STICKY;
        Thread thread = new Thread() {
            public void run() {
                // Each pass queues one request and then sleeps 86400000 ms, which is 24 × 60 × 60
                // × 1000, one day; the first request goes out as soon as the thread starts.
                while (true) {
                    try {

                        LogActionRequest logActionRequest = new LogActionRequest();
                        // Reads msisdn from the preference file named after the package; if
                        // nothing was saved it is empty, and the request is still sent.
                        logActionRequest.msisdn = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getString("msisdn", "");
                        logActionRequest.action_type = "logDeviceId";
                        // ANDROID_ID is sent to the server as device_id.
                        logActionRequest.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                        // The URL comes from ActivityBase.getAPIUrl, whereas the Firebase service
                        // reads R.string.url_api directly.
                        GsonRequest<LogActionResponse> request = new GsonRequest<LogActionResponse>
                                (ActivityBase.getAPIUrl(getApplicationContext()), logActionRequest, LogActionResponse.class, null, new Response.Listener<LogActionResponse>() {
                                    @Override
                                    public void onResponse(LogActionResponse response) {
                                        Log.d("", "");
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d("", "");
                                    }
                                });

                        // This only queues the request, and Volley runs the HTTP call on its own
                        // threads, so the loop does not wait for the reply.
                        ETService.this._requestQueue.add(request);
                    } catch(Exception e) {
                        // A failure while building or queueing is printed, and the loop still
                        // sleeps, so the next attempt comes a day later.
                        e.printStackTrace();
                    }

                    // An interrupt, sent by onDestroy, ends the loop.
                    try {
                        // Sleep for 24 hours
                        Thread.sleep(86400000);
                    } catch (InterruptedException e) {
                        // Returning ends run(), so the thread finishes.
                        return;
                    }
                }
            }
        };

        // Stored before start() so that any later start command sees a thread already exists.
        _thread = thread;
        thread.start();

        // With START_NOT_STICKY the system does not recreate the service after killing it; it runs
        // again only when something calls startService, such as StartupReceiver.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The interrupt wakes the sleep and ends the loop; a request already in the queue is not
        // cancelled here.
        if (_thread != null) _thread.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
}
