package com.obrirex.all_in_sensor;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

public class DeviceActivity extends AppCompatActivity {
    private SwitchCompat SwitcherDaylight;
    private SwitchCompat SwitcherMotion;
    private LinearLayout entryFieldDaylight;
    private LinearLayout entryFieldMotion;
    private int lastPos;
    private int lastThreshold1;
    private int lastThreshold2;
    private int lastThreshold3;
    private int lastThreshold4;
    private int lastThreshold5;
    private int lastThreshold6;
    private int lastThreshold7;
    private SharedPreferences prefs;
    public Handler progressHandler;
    public Runnable progressRunnable;
    private Button thresholdButton1;
    private Button thresholdButton4;
    private Button thresholdButton4_1;
    private boolean switchNoFunction = false;
    private boolean waitingManualRead = false;
    private boolean submitActive;
    private boolean waitingForHumidityRead;
    private boolean waitingForHumidityWrite;
    private boolean waitingForDaylightRead;
    private boolean waitingForDaylightWrite;
    private boolean waitingForDaylightPower;
    private boolean waitingForMotionWrite;
    private boolean waitingForMotionPower;
    private boolean waitingForSuccess;
    private long waitingFetchUpdatesTime;
    private boolean waitingFetchUpdates;

    private void setThresholdHumidityAdvertise(int threshold1, int threshold2, final boolean read, boolean manual) {
        if(read) {
            if(manual)
                showProgress(getString(R.string.humidity_reading), false, false);
            waitingForHumidityRead = true;
            // Waiting flags are stored per sensor position so each sensor keeps its own pending
            // state. commit() writes synchronously, so the stored value is current before the
            // advertisement starts.
            prefs.edit().putBoolean("waitingForHumidityRead"+lastPos, true).commit();
        }
        else {
            showProgress(getString(R.string.thresholds_transmitting), false, false);
            lastThreshold1 = threshold1;
            lastThreshold2 = threshold2;
            waitingForHumidityWrite = true;
            prefs.edit().putBoolean("waitingForHumidityWrite"+lastPos, true).commit();
        }
        waitingForSuccess = true;
        // "waitingForSuccess" has no position suffix. It is one flag shared by all sensors, so
        // only one advertised request can be awaited at a time.
        prefs.edit().putBoolean("waitingForSuccess", true).commit();
        int mID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        // The payload is the two threshold fields, the fixed segment "05000000", one read flag
        // ("01" to read, "00" to write) and 14 zero characters of padding. The read flag decides
        // whether the sensor applies the values or only reports.
        String hexData = IntToHex(threshold1, 2) + IntToHex(threshold2, 2) + "05000000" + (read ? "01" : "00") + "00000000000000";
        Log.e("HexData", hexData);
        startAdvertise(mID, "32", hexData);
        if(read) {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    submitActive = false;
                    waitingForHumidityRead = false;
                    prefs.edit().putBoolean("waitingForHumidityRead"+lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();
                    long now = System.currentTimeMillis();
                    // A failed read is reported only when no fetch-updates cycle is running, or
                    // when that cycle started at least 11000 ms ago. Otherwise its own result
                    // stands in and the toast would be noise.
                    if(!waitingFetchUpdates || now - waitingFetchUpdatesTime >= 11000) {
                        if(waitingManualRead) {
                            resetRefreshHumidity();
                            waitingManualRead = false;
                        }
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_humidity_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            // A read that gets no answer within 6000 ms is treated as failed. Flags and the
            // progress dialog are cleared unconditionally here.
            progressHandler.postDelayed(progressRunnable, 6000);
        }
        else {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    // The write timeout acts only if the write flag is still set after 14000 ms. A
                    // write confirmed before then has already cleared it, and the runnable then
                    // just hides the progress dialog.
                    if(waitingForHumidityWrite) {
                        submitActive = false;
                        waitingForHumidityWrite = false;
                        prefs.edit().putBoolean("waitingForHumidityWrite"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 14000);
        }
    }

    private void setThresholdHumidityGATT(int threshold1, int threshold2) {
        showProgress(getString(R.string.thresholds_transmitting), false, false);
        // Over GATT the thresholds go in the opposite order from the advertised payload:
        // threshold2 first, then threshold1.
        submitThreshold(6, false, false, threshold2, threshold1, 0, 0, 0, 0, 0, 0, "", "", "", "");
    }

    private void readHumidityGATT() {
        showProgress(getString(R.string.humidity_reading), false, false);
        submitThreshold(6, true, true, 0, 0, 0, 0, 0, 0, 0, 0, "", "", "", "");
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            public void run() {
                hideProgress();
                submitActive = false;
                // A GATT read that times out also tears the connection down, so the next attempt
                // starts fresh.
                stopGatt();
                Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_humidity_failure, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
            }
        };
        progressHandler.postDelayed(progressRunnable, 6000);
    }

    private void setThresholdDaylight(int threshold1, int threshold2, int threshold3, int threshold4, int threshold5, int threshold6, boolean powerOn, boolean switcher) {
        // A sensor is written by advertisement only when "PowerConnected" is stored as true. A
        // missing key means GATT here.
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false)) {
            // Pending flags from an earlier request are cleared first, so a stale timeout or reply
            // cannot be taken for this one.
            resetWaiting();
            setThresholdDaylightAdvertise(threshold1, threshold2, threshold3, threshold4, threshold5, threshold6, false, true, powerOn, switcher);
        }
        else
            setThresholdDaylightGATT(threshold1, threshold2, threshold3, threshold4, threshold5, threshold6, powerOn, switcher);
    }

    private void readDaylight(boolean manual) {
        // For reads, a missing "PowerConnected" key defaults to true, so the advertised path is
        // used. This differs from the write paths, which default to false.
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", true))
            setThresholdDaylightAdvertise(prefs.getInt("sensor"+lastPos+"SubSensorDaylightDarkLevel", 5), prefs.getInt("sensor"+lastPos+"SubSensorDaylightDuskLevel", 30),
                    prefs.getInt("sensor"+lastPos+"SubSensorDaylightDaylightLevel", 87), prefs.getInt("sensor"+lastPos+"SubSensorDaylightBrightsunLevel", 127),
                    prefs.getInt("sensor"+lastPos+"SubSensorDaylightLowLevel", 15), prefs.getInt("sensor"+lastPos+"SubSensorDaylightTopLevel", 80), true, manual, false, false);
        else
            readDaylightGATT();
    }

    private void setThresholdDaylightAdvertise(int threshold1, int threshold2, int threshold3, int threshold4, int threshold5, int threshold6, final boolean read, boolean manual, boolean powerOn, boolean switcher) {
        // The dusk level must stay below the top level. If it does not, it is pulled down by the
        // low level. Example: dusk 90, top 80, low 15 gives 80 - 15 = 65.
        if(threshold2 >= threshold6)
            threshold2 = threshold6 - threshold5;
        // The last* fields keep what was sent, so a later reply from the sensor can be compared
        // with or stored as these values.
        lastThreshold1 = threshold5;
        lastThreshold2 = threshold2;
        lastThreshold3 = threshold6;
        lastThreshold4 = threshold4;
        lastThreshold5 = threshold5;
        lastThreshold6 = threshold6;
        // A power toggle and a threshold change share one message. lastThreshold7 records the
        // power state sent: 1 for on, 0 for off.
        if(switcher) {
            if(!powerOn)
                lastThreshold7 = 0;
            else
                lastThreshold7 = 1;
            showProgress(getString(powerOn ? R.string.turning_on_sensor : R.string.turning_off_sensor), false, false);
            waitingForDaylightPower = true;
            prefs.edit().putBoolean("waitingForDaylightPower"+lastPos, true).commit();
        }
        else {
            // Any non-switch request keeps the sensor powered, which is why lastThreshold7 is 1
            // here.
            lastThreshold7 = 1;
            if(read) {
                if(manual)
                    showProgress(getString(R.string.daylight_reading2), false, false);
                waitingForDaylightRead = true;
                prefs.edit().putBoolean("waitingForDaylightRead"+lastPos, true).commit();
            }
            else {
                showProgress(getString(R.string.thresholds_transmitting), false, false);
                waitingForDaylightWrite = true;
                prefs.edit().putBoolean("waitingForDaylightWrite"+lastPos, true).commit();
            }
        }
        waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();
        int mID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        String thresh1 = IntToHex(threshold5, 2);
        String thresh2 = IntToHex(threshold2, 2);
        String thresh3 = IntToHex(threshold6, 2);
        String thresh4 = IntToHex(threshold4, 2);
        String thresh5 = IntToHexReverse(0, 8);
        // The power byte is "00" only when the switch requests power off. Plain reads and writes
        // always send "01".
        String power = (!switcher || powerOn) ? "01" : "00";
        String read2 = read ? "01" : "00";
        Log.e("HexDark", thresh1);
        Log.e("HexDusk", thresh2);
        Log.e("HexDaylight", thresh3);
        Log.e("HexBrightsun", thresh4);
        Log.e("LowLevel", "_" + threshold5);
        Log.e("TopLevel", "_" + threshold6);
        // The fields are laid out as dark (low level), dusk, daylight (top level), bright sun,
        // then a zero field of width 8, power, the read flag and 8 zero characters.
        String hexData = thresh1 + thresh2 + thresh3 + thresh4 + thresh5 + power + read2 + "00000000";
        Log.e("HexData", hexData);
        startAdvertise(mID, "30", hexData);
        if(read) {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    submitActive = false;
                    waitingForDaylightRead = false;
                    prefs.edit().putBoolean("waitingForDaylightRead"+lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();
                    long now = System.currentTimeMillis();
                    // For daylight the fetch-updates grace window is 15000 ms, longer than the
                    // 11000 ms used for humidity.
                    if(!waitingFetchUpdates || now - waitingFetchUpdatesTime >= 15000) {
                        if(waitingManualRead) {
                            resetRefreshDaylight();
                            waitingManualRead = false;
                        }
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_daylight_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 6000);
        }
        else {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    if(waitingForDaylightWrite) {
                        submitActive = false;
                        waitingForDaylightWrite = false;
                        prefs.edit().putBoolean("waitingForDaylightWrite"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                    else if(waitingForDaylightPower) {
                        submitActive = false;
                        prefs.edit().putBoolean("waitingForDaylightPower"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        int toastText = powerOn ? R.string.power_on_set_failed : R.string.power_off_set_failed;
                        if(prefs.getBoolean("sensor"+lastPos+"SubSensorDaylight", false)) {
                            // switchNoFunction is raised before setChecked, so the programmatic
                            // change can be told apart from a user toggle.
                            switchNoFunction = true;
                            SwitcherDaylight.setChecked(true);
                            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_2);
                            thresholdButton4.setEnabled(true);
                            thresholdButton4_1.setEnabled(true);
                        }
                        else {
                            switchNoFunction = true;
                            SwitcherDaylight.setChecked(false);
                            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_disabled);
                            thresholdButton4.setEnabled(false);
                            thresholdButton4_1.setEnabled(false);
                        }
                        waitingForDaylightPower = false;
                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 14000);
        }
    }

    private void setThresholdDaylightGATT(int threshold1, int threshold2, int threshold3, int threshold4, int threshold5, int threshold6, boolean powerOn, boolean switcher) {
        showProgress(getString(R.string.thresholds_transmitting), false, false);
        // Over GATT the daylight slots take low, dusk, top and bright sun, followed by low and top
        // again.
        submitThreshold(4, false, false, threshold5, threshold2, threshold6, threshold4, threshold5, threshold6, 0, 0, "", "", "", "");
    }

    private void readDaylightGATT() {
        showProgress(getString(R.string.daylight_reading), false, false);
        submitThreshold(4, true, true, 0, 0, 0, 0, 0, 0, 0, 0, "", "", "", "");
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            public void run() {
                hideProgress();
                submitActive = false;
                stopGatt();
                Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_daylight_failure, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
            }
        };
        progressHandler.postDelayed(progressRunnable, 6000);
    }

    private void setThresholdMotion(int threshold1, int threshold2, boolean powerOn, boolean switcher) {
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false)) {
            resetWaiting();
            setThresholdMotionAdvertise(threshold1, threshold2, false, powerOn, switcher);
        }
        else
            setThresholdMotionGATT(threshold1, threshold2, powerOn, switcher);
    }

    private void setThresholdMotionAdvertise(final int threshold1, final int threshold2, final boolean read, boolean powerOn, boolean switcher) {
        lastThreshold1 = threshold1;
        lastThreshold2 = threshold2;
        if(switcher) {
            if(!powerOn)
                lastThreshold3 = 0;
            else
                lastThreshold3 = 1;
            showProgress(getString(powerOn ? R.string.turning_on_sensor : R.string.turning_off_sensor), false, false);
            waitingForMotionPower = true;
            prefs.edit().putBoolean("waitingForMotionPower"+lastPos, true).commit();
        }
        else {
            showProgress(getString(R.string.thresholds_transmitting), false, false);
            lastThreshold3 = 1;
            waitingForMotionWrite = true;
            prefs.edit().putBoolean("waitingForMotionWrite"+lastPos, true).commit();
        }
        waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();
        int mID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        String thresh1 = IntToHex(threshold1, 2);
        // The duration field is built with IntToHexReverse at width 8, while sensitivity uses
        // IntToHex at width 2.
        String thresh2 = IntToHexReverse(threshold2, 8);
        // The read byte is always "01" for motion, whatever the read argument says.
        String isRead = "01";
        String power = (!switcher || powerOn) ? "01" : "00";
        Log.e("HexSens", thresh1);
        Log.e("HexDur", thresh2);
        // The payload is sensitivity, read byte, duration, power byte and 14 zero characters.
        String hexData = thresh1 + isRead + thresh2 + power + "00000000000000";
        Log.e("HexData", hexData);
        startAdvertise(mID, "34", hexData);
        // Only writes and power changes get a timeout. A motion read posts no runnable, so nothing
        // here clears its progress.
        if(!read) {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    if(waitingForMotionWrite) {
                        submitActive = false;
                        waitingForMotionWrite = false;
                        prefs.edit().putBoolean("waitingForMotionWrite"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                    else if(waitingForMotionPower) {
                        submitActive = false;
                        prefs.edit().putBoolean("waitingForMotionPower"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        int toastText = powerOn ? R.string.power_on_set_failed : R.string.power_off_set_failed;
                        // On a failed power change the motion switch falls back to the stored
                        // "SubSensorMotion" state.
                        if(prefs.getBoolean("sensor"+lastPos+"SubSensorMotion", false)) {
                            switchNoFunction = true;
                            SwitcherMotion.setChecked(true);
                            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);
                            thresholdButton1.setEnabled(true);
                        }
                        else {
                            switchNoFunction = true;
                            SwitcherMotion.setChecked(false);
                            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
                            thresholdButton1.setEnabled(false);
                        }
                        waitingForMotionPower = false;
                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 14000);
        }
    }

}
