/*
 * Answers script requests about connectivity. isReachable sends an HTTP GET to a URL on a new
 * thread and reports _onrecvsuccess with the connection type when the server answers 200, and
 * _onrecverror with 6001 otherwise. watchStart polls the mobile and Wi-Fi state on a Timer at a
 * given interval and reports each sample; watchStop and release cancel it. execute checks
 * permissions first, and onPermissionGranted re-enters the same dispatcher. In both events
 * availabletype is 2 for Wi-Fi and 1 for mobile; only the watch can report 0.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCheck extends TalrifenPlugin {

    private static final String LOG_TAG = "NetworkCheck";

    /**
     * Null while no watch runs; a new Timer is made for each watchStart.
     */
    private Timer timer = null;
    /**
     * Set by isReachable just before the request thread starts, and read on that thread by
     * isWifiActive.
     */
    private ConnectivityManager sockMan;

    public NetworkCheck(String device) {
        super(device);
    }

    private void isReachable(String uri) {
        Log.w(LOG_TAG, "uri:" + uri);
        sockMan = (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The request runs on a thread of its own: a device refuses network I/O on the UI thread.
        new Callrun(uri).start();
    }

    private class Callrun extends Thread {
        private String uri = "";

        public Callrun(String uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            String reqUrl = uri;
            URL url = null;
            JSONObject result = new JSONObject();
            if (!reqUrl.startsWith("http://") && !reqUrl.startsWith("https://")) {
                reqUrl = "http://" + uri;
            }
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(reqUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Connect and read timeouts of 5 and 8 seconds end in an IOException, which is
                // reported as 6001.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(8000);
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                try {
                    result.put("timestamp", System.currentTimeMillis());
                    // Checks the active network's type name against "WIFI"; any other type, or no
                    // active network, is reported as 1.
                    if (isWifiActive()) {                        //wifi
                        result.put("availabletype",2);
                    } else {                                     //3g
                        result.put("availabletype",1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only 200 counts as reachable; every other code is reported as 6001.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    getApplication().sendDeviceEvent(getObjectId(), "_onrecvsuccess", result.toString());
                } else {
                    errorSend("6001", "Not Reachable");
                }
            } catch (IOException e) {
                errorSend("6001", "Not Reachable");
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            super.run();
        }
    }

    private boolean isWifiActive() {
        NetworkInfo activeNetworkInfo = sockMan.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        } else {
            return activeNetworkInfo.getTypeName().equals("WIFI");
        }
    }

    private void watchStart(String interval) {
        // Stops any running watch first, so a second watchStart replaces the old timer rather than
        // adding another one.
        watchStop();
        // interval is the period in milliseconds. A non-numeric, empty, zero or negative value
        // is logged and no watch is started.
        final int delay;
        try {
            delay = Integer.valueOf(interval);
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, "invalid interval:" + interval);
            return;
        }
        if (delay <= 0) {
            Log.w(LOG_TAG, "invalid interval:" + interval);
            return;
        }
        if (null == timer) {
            timer = new Timer();
        }
        TimerTask sendPacket_task = new TimerTask() {
            @Override
            public void run() {
                NetworkChecking();
            }
        };
        // The first check runs at once, then every delay milliseconds on the Timer's own thread;
        // "5000" gives a check now and every 5 seconds.
        timer.schedule(sendPacket_task, 0, delay);
    }

    private void watchStop() {
        if (null != timer) {
            // A cancelled Timer cannot take new tasks, so it is dropped and watchStart creates a
            // fresh one.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Wi-Fi wins when both are connected, giving 2; mobile alone gives 1, and neither gives 0.
     * Each sample is sent as _onrecvsuccess with a timestamp.
     */
    private void NetworkChecking() {
        Context context = getManager().getActivity();

        boolean mobile = false;
        boolean wifi = false;
        int result = 0;

        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (null != net) { mobile = net.isConnected(); }
        net = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != net) { wifi = net.isConnected(); }

        if (mobile || wifi) {
            if (wifi) {                 //wifi
                result = 2;
            }else if (mobile) {         //3g
                result = 1;
            }
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("availabletype", result);
            jsonObject.put("timestamp", System.currentTimeMillis());
            getApplication().sendDeviceEvent(getObjectId(), "_onrecvsuccess", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(JSONObject obj) {

    }

    @Override
    public void release(JSONObject obj) {
        watchStop();
    }

    @Override
    public void execute(String cmd, JSONObject obj) {
        TalrifenPermissionManager permM = TalrifenPermissionManager.getInstance();
        permM.setClazz(this.getClass());
        if(!permM.hasPermissions()){
            permM.permissionrunUiThread();
            return;
        }
        executeNetwork(obj);
    }
    /**
     * A missing "params" entry leaves url or target as an empty string, which is still passed on;
     * an empty target is rejected by watchStart's number check. Unknown methods are ignored.
     */
    private void executeNetwork(JSONObject obj) {
        String method;
        try {
            method = obj.getString("method");
            if (method.equals("isReachable")) {
                String uri = "";
                try {
                    uri = obj.getJSONObject("params").getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                isReachable(uri);
            } else if (method.equals("watchStart")) {
                String delay = "";
                try {
                    delay = obj.getJSONObject("params").getString("target");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                watchStart(delay);
            } else if (method.equals("watchStop")) {
                watchStop();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionGranted(JSONObject obj){
        executeNetwork(obj);
    }

    /**
     * Errors use _onrecverror, the counterpart of the _onrecvsuccess event sent by both
     * isReachable and the watch.
     */
    private void errorSend(String errorCode, String errorString) {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("errorcode", errorCode);
            result.putOpt("errormsg", errorString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getApplication().sendDeviceEvent(getObjectId(), "_onrecverror", result.toString());
    }
}
