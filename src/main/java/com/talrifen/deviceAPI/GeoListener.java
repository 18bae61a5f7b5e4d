/*
 * Serves two location requests arriving as JSON: a one-shot getCurrentPosition and a repeating
 * watchStart that watchStop ends. Each request checks permissions and confirms GPS is enabled. It
 * then creates a Compass and posts a Callrun to the UI thread, which registers listeners on every
 * enabled provider and starts a Timer. Listener callbacks only store the latest Location. The
 * timer thread reads that fix, and sendLocationInfo turns it plus the compass heading into an
 * "_onrecvsuccess" event, while failures go out as "_onrecverror" with a numeric code. A non-null
 * mHeading marks a request in progress, so a second start is ignored until a stop method clears
 * it.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoListener extends TalrifenPlugin {

    private static final String LOG_TAG = "GeoListener";
    /**
     * Non-null from a start until a stop method clears it; both start methods return early while
     * it is set, and sendLocationInfo sends nothing while it is null.
     */
    private Compass mHeading = null;

    /**
     * Set by watchStart and cleared by either stop method; the watch listener callbacks and the
     * last-known fallback in sendLocationInfo read it.
     */
    private LocationManager mLocMWatchStart = null;
    private LocationManager mLocMGetCurrentPosition = null;

    /**
     * Latest fixes, written by listener callbacks through the synchronized success methods and
     * read by the timer tasks.
     */
    private Location mLocationWatchStartLoc = null;
    private Location mGetCurrentPositionLoc = null;

    /**
     * Source type paired with each stored fix: "2" for the network provider, "1" for any other.
     */
    private String mSourcesTypeWatchStart = "";
    private String mSourcesTypeGetCurrentPosition = "";

    /**
     * Enabled providers captured by watchStart; a non-null value lets sendLocationInfo fall back
     * to last known fixes when no live fix is stored.
     */
    List<String> mWatchStartLastProvider = null;

    /**
     * One Timer field serves both modes; only one runs at a time because mHeading blocks a second
     * start.
     */
    private Timer timer = null;
    /**
     * Shared success payload; nulling it in a stop method makes later sendLocationInfo calls
     * return without sending.
     */
    private JSONObject position = null;

    private Thread thread = null;

    /**
     * Selects the branch Callrun takes, so it is set before callrunUiThread is reached.
     */
    private String method = null;

    /**
     * Tick counter for the getCurrentPosition timeout, reset to 1 on each request.
     */
    public static int _count = 1;
    private static int m_nAccuracy;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public GeoListener(String instanceId) {
        super(instanceId);
    }

    @Override
    public void execute(String method, JSONObject args) {

        TalrifenPermissionManager Pm = TalrifenPermissionManager.getInstance();
        Pm.setClazz(this.getClass());
        if (!Pm.hasPermissions()) {
            // Without permissions the request goes to the permission manager, and args are not
            // acted on here.
            Pm.permissionrunUiThread();
        } else {
            executeGeoListener(args);
        }
        return;
    }

    private void executeGeoListener(JSONObject args) {
        try {
            // Dispatches on args "method"; the "params" values are strings parsed later. A missing
            // key or a non-numeric number only prints a stack trace, so no error event reaches the
            // caller.
            String serviceMethod = args.getString("method");
            if (serviceMethod.equals("getCurrentPosition")) {
                setMethod("getCurrentPosition");
                JSONObject argParam = args.getJSONObject("params");
                getCurrentLocation(argParam.getString("Accuracy"), argParam.getString("Timeout"));
            } else if (serviceMethod.equals("watchStart")) {
                setMethod("watchStart");
                JSONObject argParam = args.getJSONObject("params");
                watchStart(argParam.getString("IntervalTime"), argParam.getString("Accuracy"));
            } else if (serviceMethod.equals("watchStop")) {
                stopWatchStart();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionGranted(JSONObject args) {

        try {
            String serviceMethod = args.getString("method");
            // A denial is reported as type 3, which errorevent maps to code 4002, "Time out".
            if (serviceMethod.equals("permissiondeny")) {
                errorevent("", 3);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any other method, or args without a readable "method", continues to the normal dispatch.
        executeGeoListener(args);
    }

    private void getCurrentLocation(String EnableHighAccuracy, String Timeout) {

        // Returns silently while an earlier request of either mode still holds mHeading.
        if (mHeading != null) {
            return;
        }

        mLocMGetCurrentPosition = (LocationManager) this.getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is tested; when it is off, type 2 (code 4003) is sent and no state
        // is set.
        if (!mLocMGetCurrentPosition.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(LOG_TAG, " GPS Off");
            errorevent("provider", 2);
            return;
        }

        position = new JSONObject();
        // Integer.valueOf throws NumberFormatException on a non-numeric string, before mHeading
        // is set. The catch in executeGeoListener handles it.
        m_nAccuracy = Integer.valueOf(EnableHighAccuracy);
        mHeading = new Compass(this.getManager().getActivity());

        // getProviders(true) lists enabled providers only; an empty list makes Callrun send code
        // 4003 instead of starting the timer.
        List<String> provider = mLocMGetCurrentPosition.getProviders(true);

        Log.d(LOG_TAG, "provider      ====>  " + provider.size());

        // Resets the tick counter so the Timeout limit counts from this request.
        _count = 1;
        this.callrunUiThread(provider, Timeout);
    }

    private void watchStart(String IntervalTime, String EnableHighAccuracy) {

        if (mHeading != null) {
            return;
        }

        mLocMWatchStart = (LocationManager) this.getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!mLocMWatchStart.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(LOG_TAG, " GPS Off");
            errorevent("provider", 2);
            return;
        }

        position = new JSONObject();
        m_nAccuracy = Integer.valueOf(EnableHighAccuracy);
        mHeading = new Compass(this.getManager().getActivity());
        mWatchStartLastProvider = mLocMWatchStart.getProviders(true);
        // The compass is started here, while the current-position path starts it inside Callrun on
        // the UI thread.
        mHeading.Start();

        // IntervalTime becomes the timer period in milliseconds inside Callrun.
        this.callrunUiThread(mWatchStartLastProvider, IntervalTime);
    }

    /**
     * @brief 	Stops watching: removes the location updates, cancels the timer, stops the compass and frees the position.
     */
    private synchronized void stopWatchStart() {

        if (mLocMWatchStart != null) {
            mLocMWatchStart.removeUpdates(WatchStartLocListener);
            mLocMWatchStart = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (mHeading != null) {
            if (mHeading.mSensorManager != null) {
                mHeading.Stop();
                mHeading = null;
            }
        }

        // A null position turns any timer tick still pending into a no-op in sendLocationInfo.
        if (position != null) {
            position = null;
        }

    }

    LocationListener WatchStartLocListener = new LocationListener() {
        public void onLocationChanged(Location loc) {
            String SourceType = "";
            // Fixes from the "network" provider are tagged "2"; gps, passive or any other provider
            // gets "1".
            if (loc.getProvider().equals("network")) {
                SourceType = "2";
            } else {
                SourceType = "1";
            }
            successWatchStart(loc, SourceType);
        }

        public void onProviderDisabled(String arg0) {

            // On any provider change, updates are requested again from every provider still
            // enabled, with zero minimum time and distance so each fix is delivered.
            List<String> provider1 = mLocMWatchStart.getProviders(true);
            Log.d(LOG_TAG, " changeProvider provider : " + provider1.size());

            for (String str1 : provider1) {

                mLocMWatchStart.requestLocationUpdates(str1, 0, 0, WatchStartLocListener);
            }

        }

        public void onProviderEnabled(String arg0) {

            List<String> provider1 = mLocMWatchStart.getProviders(true);
            Log.d(LOG_TAG, " changeProvider provider : " + provider1.size());

            for (String str1 : provider1) {
                mLocMWatchStart.requestLocationUpdates(str1, 0, 0, WatchStartLocListener);
            }

        }

        public void onStatusChanged(final String provider, final int status, final Bundle extras) {

            /**
             0 OUT_OF_SERVICE 서비스 압외 상태
             1 TEMPORARILY_UNAVAILABLE 일시적 서비스 불가능 상태
             2 AVAILABLE  이용 가능 상태
             */
            if (status == 0 || status == 1) {
                // Status 0 and 1 both map to code 4001 in errorevent; status 2 sends nothing.
                errorevent(provider, status);
            }

        }
    };

    /**
     * @category get Current position data
     */
    LocationListener GetCurrentPositionListener = new LocationListener() {
        public void onLocationChanged(Location loc) {
            String SourceType = "";
            if (loc.getProvider().equals("network")) {
                SourceType = "2";
            } else {
                SourceType = "1";
            }
            // Only stores the fix; the 200 ms timer task picks it up, sends it and ends the
            // request.
            successGetCurrentPosition(loc, SourceType);
        }

        // Provider changes are ignored here; the timeout ends the request instead.
        public void onProviderDisabled(String arg0) {
        }

        public void onProviderEnabled(String arg0) {
        }

        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            /**
             0 OUT_OF_SERVICE 서비스 압외 상태
             1 TEMPORARILY_UNAVAILABLE 일시적 서비스 불가능 상태
             2 AVAILABLE  이용 가능 상태
             */
            if (status == 0 || status == 1) {
                errorevent(provider, status);
            }
        }
    };

    private synchronized void sendLocationInfo(Location loc, String sourceType) {

        // Returns when no request is active, so a tick that races with a stop sends nothing.
        if (mHeading == null || position == null) {
            return;
        }

        if (loc != null) {
            Log.d(LOG_TAG, "get cur loc");
            sendLocationJs(loc, sourceType);

        } else if (mWatchStartLastProvider != null) {

            // With no live fix during a watch, the last known GPS fix is used, then the network
            // one, tagged "1" or "2" by the same rule; nothing is sent if both are null. The watch
            // timer's first tick at 0 ms often takes this path.
            Log.d(LOG_TAG, "get watch loc");
            String providerSet = "";
            Location lastLocation = mLocMWatchStart.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation == null) {

                lastLocation = mLocMWatchStart.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                providerSet = (lastLocation != null) ? "2" : "";

            } else {
                providerSet = "1";
            }

            if (lastLocation != null) {
                sendLocationJs(lastLocation, providerSet);
            }
        }
    }

    private void sendLocationJs(Location loc, String sourceType) {
        JSONObject coords = new JSONObject();

        // mHeading is non-null here because sendLocationInfo checked it under the same lock.
        float head = mHeading.getHeading();
        Log.i(LOG_TAG, "latitude : " + loc.getLatitude() + " longitude : " + loc.getLongitude()
                + " altitude : " + loc.getAltitude() + " heading : " + head + " speed : " + loc.getSpeed());

        try {
            coords.put("latitude", loc.getLatitude());
            coords.put("longitude", loc.getLongitude());
            coords.put("altitude", loc.getAltitude());
            coords.put("heading", head);
            coords.put("speed", loc.getSpeed());
            coords.put("accuracy", loc.getAccuracy());
            coords.put("altitudeaccuracy", "0");

            // The shared position object is overwritten on each call, so each event carries only
            // the newest fix.
            position.put("coords", coords);
            position.put("sourcetype", sourceType);

            // Network fixes get the current wall-clock time; others keep Location.getTime(), both
            // in milliseconds since the epoch.
            if (sourceType.equals("2")) {
                position.put("timestamp", System.currentTimeMillis());
            } else {
                position.put("timestamp", loc.getTime());
            }

            getApplication().sendDeviceEvent(getObjectId(), "_onrecvsuccess", position.toString());

        } catch (JSONException jsonEx) {
        }

    }

    @Override
    public void init(JSONObject config) {

    }

    @Override
    public void release(JSONObject result) {

    }

    /**
     * Stores the latest location received by the listeners.
     */
    private synchronized void successWatchStart(Location loc, String SourceType) {
        mLocationWatchStartLoc = loc;
        mSourcesTypeWatchStart = SourceType;
    }

    /**
     * Synchronized like sendLocationInfo, so a fix and its source type are written as a pair.
     */
    private synchronized void successGetCurrentPosition(Location loc, String SourceType) {
        mGetCurrentPositionLoc = loc;
        mSourcesTypeGetCurrentPosition = SourceType;
    }

    private void errorevent(String sourceType, int type) {
        // A local object, separate from the position field, so errors still go out after a stop
        // has nulled that field.
        JSONObject position = new JSONObject();
        try {
            // 0 OUT_OF_SERVICE 서비스 압외 상태
            // 1 TEMPORARILY_UNAVAILABLE 일시적 서비스 불가능 상태
            // 2 AVAILABLE 이용 가능 상태
            String errormsg = "";
            int errorcode = 0;
            // Type is a provider status (0, 1) or an internal code: 2 for a disabled provider, 3
            // for timeout or permission denial. Any other value sends code 0 with an empty
            // message.
            switch (type) {
                case 0:
                    errorcode = 4001;
                    errormsg = "Position unavailable";
                    break;
                case 1:
                    errorcode = 4001;
                    errormsg = "Position unavailable";
                    break;
                case 2:
                    errorcode = 4003;
                    errormsg = "Device provider disable";
                    break;
                case 3:
                    errorcode = 4002;
                    errormsg = "Time out";
                    break;
            }
            position.put("errorcode", errorcode);
            position.put("errormsg", errormsg);
            getApplication().sendDeviceEvent(getObjectId(), "_onrecverror", position.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @brief Registers the location updates and starts the polling timer on the UI thread.
     */
    public void callrunUiThread(List<String> provider, String Timeout) {
        // runOnUiThread calls Callrun.run directly on the UI thread; no new thread is started even
        // though Callrun extends Thread.
        this.getManager().getActivity().runOnUiThread(new Callrun(provider, Timeout));
    }

    /**
     * Carries the provider list and the Timeout or IntervalTime string to the UI thread.
     */
    private class Callrun extends Thread {

        private List<String> providers = null;
        private String time = "";

        public Callrun(List<String> provider, String Timeout) {
            this.providers = provider;
            this.time = Timeout;
        }

        @Override
        public void run() {
            // getMethod is read when run executes, so it reflects the latest setMethod call.
            if (getMethod().equals("getCurrentPosition")) {

                mHeading.Start();
                if (providers.size() > 0 && mLocMGetCurrentPosition != null) {

                    for (String str1 : providers) {
                        mLocMGetCurrentPosition.requestLocationUpdates(str1, 0, 0, GetCurrentPositionListener);
                    }

                    // Polls for a received location until the timeout (in ms) is exceeded
                    timer = new Timer();
                    // The first check comes 200 ms after the start and then every 200 ms, until a
                    // location arrives or the count limit is passed.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            // The fix is read on the Timer thread. After sending,
                            // stopGetCurrentPosition removes the listener and cancel stops further
                            // ticks.
                            if (mGetCurrentPositionLoc != null) {
                                Log.d(LOG_TAG, "Success get location=>" + mGetCurrentPositionLoc);

                                sendLocationInfo(mGetCurrentPositionLoc, mSourcesTypeGetCurrentPosition);
                                stopGetCurrentPosition();
                                cancel();
                                Log.d(LOG_TAG, "Success get location END");
                                return;
                            }

                            // _count counts timer ticks, which are 200 ms apart, as the limit
                            // uses 200 per tick. With Timeout "3000" the error fires on the
                            // 16th tick (16 * 200 > 3000), which comes about 16 * 200 = 3200
                            // ms after start.
                            if ((_count * 200) > Integer.valueOf(time)) {
                                Log.d(LOG_TAG, "Fail get location");
                                // Type 3 sends code 4002.
                                errorevent("provider", 3);
                                stopGetCurrentPosition();
                                cancel();
                                Log.d(LOG_TAG, "Fail get location END");
                            }

                            // Incremented after the limit check, so tick n tests n * 200 against
                            // the Timeout.
                            _count++;
                        }
                    }, 200, 200);

                } else {
                    errorevent("provider", 2);
                }
            } else if (getMethod().equals("watchStart")) {
                // The size check uses mWatchStartLastProvider, the same list passed in as
                // providers.
                if (mWatchStartLastProvider.size() > 0 && mLocMWatchStart != null) {
                    for (String str1 : providers) {
                        mLocMWatchStart.requestLocationUpdates(str1, 0, 0, WatchStartLocListener);
                    }
                } else {
                    errorevent("provider", 2);
                }

                // The timer is scheduled whether or not updates were requested; the first tick
                // runs at once, then every IntervalTime ms.
                timer = new Timer();
                // parseLong's NumberFormatException is an IllegalArgumentException, as is the one
                // Timer.schedule throws for a period of zero or less, so "abc" or "0" both end the
                // watch through stopWatchStart.
                try {
                    timer.schedule(new TimerTask() {
                        public void run() {
                            sendLocationInfo(mLocationWatchStartLoc, mSourcesTypeWatchStart);
                        }
                    }, 0, Long.parseLong(String.valueOf(time)));
                } catch (IllegalArgumentException e) {
                    Log.d(LOG_TAG, "invalid interval");
                    stopWatchStart();
                }

            } else {
                Log.d(LOG_TAG, "error");
            }

            super.run();
        }

    }

    /**
     * @category exit getCurrentPosition
     */
    public void stopGetCurrentPosition() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        // Watch updates are removed too, so this also ends the registrations of a running watch.
        if (mLocMWatchStart != null) {
            mLocMWatchStart.removeUpdates(WatchStartLocListener);
            mLocMWatchStart = null;
        }

        if (mLocMGetCurrentPosition != null) {
            mLocMGetCurrentPosition.removeUpdates(GetCurrentPositionListener);
            mLocMGetCurrentPosition = null;
        }

        // Clearing the stored fix keeps the next request from sending this old fix on its first
        // tick.
        if (mGetCurrentPositionLoc != null) {
            mGetCurrentPositionLoc = null;
        }

        if (mHeading != null) {
            if (mHeading.mSensorManager != null) {
                mHeading.Stop();
                mHeading = null;
            }
        }

        if (position != null) {
            position = null;
        }
    }

    private Criteria getCriteria(int Accuracy) {
        Criteria c = new Criteria();
        // Altitude
        c.setAltitudeRequired(true);
        // Bearing
        c.setBearingRequired(true);
        // Speed
        c.setSpeedRequired(true);
        // Cost
        c.setCostAllowed(true);
        // Power
        c.setPowerRequirement(Criteria.POWER_LOW);

        // 0 maps to fine and 1 to coarse; any other value keeps the Criteria default.
        switch (Accuracy) {
            case 0:
                c.setAccuracy(Criteria.ACCURACY_FINE);
                break;
            case 1:
                c.setAccuracy(Criteria.ACCURACY_COARSE);
                break;
            case 2:
                try {
                    // setAccuracy accepts only ACCURACY_FINE or ACCURACY_COARSE and throws
                    // IllegalArgumentException for other values, which the empty catch absorbs, so
                    // case 2 also keeps the default.
                    c.setAccuracy(Criteria.ACCURACY_HIGH);
                } catch (Exception ex) {
                }
                break;
        }
        return c;
    }

}
