/*
 * Reports accelerometer readings, smoothed by a low-pass filter, as '_onrecvsuccess' device
 * events, either once (getCurrentAcceleration) or repeatedly (watchStart until watchStop or
 * release). execute parses the string parameters and calls start, which checks the interval and
 * the accuracy level, sends an '_onrecverror' event on failure and otherwise registers the
 * listener at the matching sensor rate. The listener throttles reports by m_lSetTime and, in
 * one-shot mode flagged by m_bState, stops itself after the first report. init has to run before
 * any reading, since it allocates the gravity array that the filter writes to.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelListener extends TalrifenPlugin {

    public AccelListener(String apiName) {
        super(apiName);
    }

    private static final String LOG_TAG = "AccelListener";

    private SensorManager sensorManager;
    /**
     * Time of the last report in milliseconds; -1 means none yet, so the first event always passes
     * the throttle. stop does not reset it.
     */
    private long lastUpdate = -1;
    private long m_lSetTime = 0;
    private int m_nSetAccuracy;
    /**
     * True while a one-shot request is pending: the filter is seeded with the reading, and the
     * listener stops after reporting.
     */
    private boolean m_bState;
    public JSONObject acceleration;

    /**
     * Filter state for x, y and z. stop resets it to zeros, so each new watch starts filtering
     * from zero.
     */
    private float gravity[];

    private final SensorEventListener mListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                return;

            long curTime = System.currentTimeMillis();
            // A reading passes when none has been reported or more than m_lSetTime ms have passed,
            // so an interval of 0 or less lets every event through.
            if (lastUpdate == -1 || (curTime - lastUpdate) > m_lSetTime) {
                lastUpdate = curTime;
                JSONObject jsonObj = new JSONObject();
                try {
                    // A one-shot reading has no earlier state to smooth from, so the filter
                    // starts at the reading itself.
                    if (m_bState) System.arraycopy(event.values, 0, gravity, 0, 3);
                    // low-pass filter
                    gravity[0] = gravity[0] * 0.8f + event.values[0] * 0.19999999f;
                    // Each axis keeps 80% of its previous value and adds about 20% of the new one.
                    // Example: from 0 with a steady 10 the outputs go about 2, 3.6, 4.88, while a
                    // seeded one-shot gives about 10 at once.
                    gravity[1] = gravity[1] * 0.8f + event.values[1] * 0.19999999f;
                    gravity[2] = gravity[2] * 0.8f + event.values[2] * 0.19999999f;

                    // '%-10.4f' keeps four decimals and pads with trailing spaces to ten
                    // characters, so 9.8066 becomes '9.8066    '.
                    String aStr[] = {
                            String.format("%-10.4f", gravity[0]),
                            String.format("%-10.4f", gravity[1]),
                            String.format("%-10.4f", gravity[2])};

                    jsonObj.put("xpos", aStr[0]);
                    jsonObj.put("ypos", aStr[1]);
                    jsonObj.put("zpos", aStr[2]);
                    jsonObj.put("timestamp", System.currentTimeMillis());
                    jsonObj.put("accuracy", m_nSetAccuracy);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The event is sent even when a put failed, carrying whatever fields were already
                // added.
                getApplication().sendDeviceEvent(getObjectId(), "_onrecvsuccess", jsonObj.toString());

                if (m_bState) {
                    stop();
                    m_bState = false;
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void onPermissionGranted(JSONObject jsonParams)
    {

    }

    @Override
    public void init(JSONObject jsonParams)
    {
        gravity = new float[3];
        acceleration = new JSONObject();
    }

    @Override
    public void execute(String actionName, JSONObject jsonParams)
    {
        // Parameters arrive as strings under 'params' and are parsed as decimal integers.
        if (actionName.equals("getCurrentAcceleration"))
        {
            String strAccuracy = "";
            try {
                // If parsing fails, the error is logged and the action returns without starting.
                strAccuracy = jsonParams.getJSONObject("params").getString("Accuracy");
            } catch (JSONException e) {
                Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
                e.printStackTrace();
                return;
            }
            getCurrent(Integer.valueOf(strAccuracy));
        }
        else if (actionName.equals("watchStart"))
        {
            String strIntervalTime = "", strAccuracy = "";
            try {
                strIntervalTime = jsonParams.getJSONObject("params").getString("IntervalTime");
                strAccuracy = jsonParams.getJSONObject("params").getString("Accuracy");
            } catch (JSONException e) {
                Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
                e.printStackTrace();
                return;
            }
            start(Integer.valueOf(strIntervalTime), Integer.valueOf(strAccuracy));
        }
        else if (actionName.equals("watchStop"))
        {
            stop();
        }
    }

    /**
     * Unregisters the listener so that a released plugin gets no further sensor events.
     */
    @Override
    public void release(JSONObject jsonParams)
    {
        stop();
    }

    /**
     * The interval is checked first, and if it fails nothing else changes. An accuracy outside 0
     * to 3 sends error 5001, clears the one-shot flag and registers nothing. Accuracy 0, 1, 2 and
     * 3 select the fastest, game, UI and normal sensor rates.
     */
    private void start(int intervalTime, int accuracy)
    {
        if (!timeCheck(intervalTime)) return;
        boolean bResult = accuracyCheck(accuracy);
        m_nSetAccuracy = accuracy;
        if (!bResult) m_bState = false;

        if (bResult) {
        	sensorManager = (SensorManager) getManager().getActivity().getSystemService(Context.SENSOR_SERVICE);

            switch (accuracy) {
                case 0:
                    sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
                    break;
                case 1:
                    sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                    break;
                case 2:
                    sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                    break;
                case 3:
                    sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The one-shot flag is always cleared. Unregistering and resetting gravity happen only after
     * some start has obtained the sensor manager.
     */
    private void stop()
    {
        m_bState = false;
        if(mListener != null)
        {
            if(sensorManager != null)
            {
                sensorManager.unregisterListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                gravity = new float[3];
            }
        }
    }

    /**
     * Sends the code and message as a JSON '_onrecverror' device event for this plugin's object.
     */
    private void errorSend(String errorcode , String errormsg)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("errorcode", errorcode);
            obj.putOpt("errormsg", errormsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getApplication().sendDeviceEvent(getObjectId(), "_onrecverror", obj.toString());
    }

    /**
     * The limit is 518,400,000 ms; larger values send error 5000. An accepted value becomes the
     * throttle interval.
     */
    private boolean timeCheck(int intervalTime)
    {
        // at most six days, in milliseconds
        if(intervalTime > 60*60*24*6*1000)
        {
            String errormsg = "Interval Time Value Error";
            errorSend("5000", errormsg);

            return false;
        }
        m_lSetTime = intervalTime;
        return true;
    }

    private boolean accuracyCheck(int accuracy){
        if(Integer.valueOf(accuracy) >= 0 && Integer.valueOf(accuracy) <= 3)
        {
            m_nSetAccuracy = accuracy;
            return true;
        }
        else
        {
            String errormsg = "Accuracy Value Error";
            errorSend("5001", errormsg);
        }
        return false;
    }

    /**
     * The one-shot flag is set before start so that the first reading ends the request. The 1000
     * ms interval only delays the reading when a report was sent within the last second.
     */
    private void getCurrent(int accuracy){
        m_bState = true;
        start(1000, accuracy);
    }
}
