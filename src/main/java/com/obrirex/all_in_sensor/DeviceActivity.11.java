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
import java.util.ArrayList;

/**
 * Screen for one sensor (index lastPos) that sends settings either as a BLE advertisement or over
 * GATT, with a 14 s progress timeout for each advertised write.
 */
public class DeviceActivity extends AppCompatActivity {
    private LinearLayout entryFieldUSB;
    private String lastSThreshold1;
    private int lastThreshold1;
    private int lastThreshold2;
    private int lastThreshold3;
    private int lastThreshold4;
    private int lastThreshold5;
    private SharedPreferences prefs;
    private int lastPos;
    private Handler fetchHandler0;
    private Handler fetchHandler1;
    private Handler fetchHandler2;
    private Handler fetchHandler3;
    private Handler fetchHandler4;
    private Runnable fetchRunnable0;
    private Runnable fetchRunnable1;
    private Runnable fetchRunnable2;
    private Runnable fetchRunnable3;
    private Runnable fetchRunnable4;

    private boolean switchNoFunction = false;
    private boolean waitingForUSBWrite;
    private boolean waitingForSuccess;
    public Handler progressHandler;
    public Runnable progressRunnable;

    private boolean waitingFetchUpdates;
    private long waitingFetchUpdatesTime;
    private boolean waitingForIRWrite;

    private SwitchCompat SwitcherUSB;
    private LinearLayout entryFieldUSB2;
    private SwitchCompat SwitcherIR;
    private LinearLayout entryFieldIR;
    private Button thresholdButton10;
    private boolean submitActive;
    private SwitchCompat SwitcherUSB2;

    private boolean waitingForRTCWrite;


    /**
     * Sends the current date to the sensor as advertisement command "36". With triggerGetTemp true
     * no progress dialog is shown and no waiting flags are set, so the timeout below only hides
     * progress.
     */
    private void setThresholdRTCAdvertise(boolean triggerGetTemp) {
        String hexDate = GeneralFunctions.getDateHexValue(getApplicationContext(), false);
        // The date hex is kept so later handling can compare against what was sent.
        lastSThreshold1 = hexDate;

        if (!triggerGetTemp) {
            showProgress(getString(R.string.rtc_transmitting), false, false);
            waitingForRTCWrite = true;
            // The waiting flags are written to prefs as well as to fields. The RTC flag is keyed
            // per sensor position, while "waitingForSuccess" is one key shared by all sensors.
            prefs.edit().putBoolean("waitingForRTCWrite" + lastPos, true).commit();
            waitingForSuccess = true;
            prefs.edit().putBoolean("waitingForSuccess", true).commit();
        }

        int idMan = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        String tGetTemp = "00";
        if (triggerGetTemp) tGetTemp = "01";
        Log.e("HexDate", hexDate);
        // Payload layout is the date hex, one flag byte ("01" asks for a temperature reading, "00"
        // does not), then five zero bytes.
        String data = hexDate + tGetTemp + "0000000000";
        Log.e("HexData", data);

        startAdvertise(idMan, "36", data);

        // The failure path runs only if waitingForRTCWrite is still true when 14 s have passed.
        // Clearing that flag before then makes this runnable only hide the progress.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (waitingForRTCWrite) {
                    // Clears both the field and the pref copy of each flag so that state read back
                    // from prefs matches this failure.
                    submitActive = false;
                    waitingForRTCWrite = false;
                    prefs.edit().putBoolean("waitingForRTCWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.rtc_transmitting_failure, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);

    }

    private void setThresholdRTCGATT(boolean triggerGetTemp) {

        // getDateValues must return at least seven entries. Indexes 0 to 6 are passed straight on,
        // and a shorter list throws IndexOutOfBoundsException.
        ArrayList<Integer> values = GeneralFunctions.getDateValues(getApplicationContext());
        showProgress(getString(R.string.rtc_transmitting), false, false);

        // GATT path uses threshold id 9 for the date. triggerGetTemp is not used here.
        submitThreshold(9, false, false, values.get(0), values.get(1), values.get(2), values.get(3), values.get(4), values.get(5), values.get(6), 0, "", "", "", "");
    }

    /**
     * Switches the two USB outputs by advertisement command "37". stats picks which output the
     * user changed: 1 means output 1 (sub1), any other value means output 2 (sub2).
     */
    private void setThresholdUSBAdvertise(boolean sub1, boolean sub2, int stats, boolean turnOnSensor) {

        // The lastThreshold fields record the state that was requested. lastThreshold5 keeps stats
        // so that later handling knows which output changed.
        lastThreshold1 = 0;
        lastThreshold2 = 0;
        lastThreshold3 = 0;
        lastThreshold4 = 0;
        lastThreshold5 = stats;

        if (sub1) {
            lastThreshold1 = 1;
            lastThreshold2 = 0;
        }
        if (sub2) {
            lastThreshold3 = 1;
            lastThreshold4 = 0;
        }

        // A request that only turns the sensor on (turnOnSensor) shows no progress and sets no
        // waiting flags.
        if (!turnOnSensor) {
            // The message follows the changed output only. With stats 1 it depends on sub1 alone,
            // otherwise on sub2 alone.
            int textId = stats == 1 ? (sub1 ? R.string.turning_on_sensor : R.string.turning_off_sensor) : (sub2 ? R.string.turning_on_sensor : R.string.turning_off_sensor);
            showProgress(getString(textId), false, false);
            waitingForUSBWrite = true;
            prefs.edit().putBoolean("waitingForUSBWrite" + lastPos, true).commit();
            waitingForSuccess = true;
            prefs.edit().putBoolean("waitingForSuccess", true).commit();
        }

        // Each field is one hex byte, and every value is followed by a "00" spacer byte.
        String usbState1 = "00", usbState2 = "00", updateMain = "00", usbLastState1 = "00", triggerGetTemp = "00";

        if (turnOnSensor) triggerGetTemp = "01";
        if (sub1) {
            usbState1 = "03";
            usbLastState1 = "01";
        }
        if (sub2) {
            usbState2 = "02";
            updateMain = "01";
        }

        int idMan = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        // Example: sub1=true, sub2=false, turnOnSensor=false gives "03 00 00 00 01 00 00 00 00"
        // followed by five zero bytes. That is 28 hex chars (14 bytes), the same length as the IR
        // payload.
        String thresholdHex = "".concat(usbState1).concat("00").concat(usbState2).concat("00").concat(usbLastState1).concat("00").concat(updateMain).concat("00").concat(triggerGetTemp).concat("0000000000");

        Log.e("HexData", thresholdHex);

        startAdvertise(idMan, "37", thresholdHex);

        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // On timeout both USB switches are reset from the last stored state in prefs
                // rather than from what was requested.
                if (waitingForUSBWrite) {
                    submitActive = false;
                    int stringId;
                    if (stats == 1) {
                        stringId = sub1 ? R.string.power_on_set_failed : R.string.power_off_set_failed;
                    } else {
                        stringId = sub2 ? R.string.power_on_set_failed : R.string.power_off_set_failed;
                    }

                    if (prefs.getBoolean("sensor" + lastPos + "SubSensorUSB", false)) {
                        // switchNoFunction is raised before each setChecked, because setChecked
                        // fires the switch's change listener when the state changes.
                        switchNoFunction = true;
                        SwitcherUSB.setChecked(true);
                        entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_2);
                    } else {
                        switchNoFunction = true;
                        SwitcherUSB.setChecked(false);
                        entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_disabled);
                    }

                    if (prefs.getBoolean("sensor" + lastPos + "SubSensorUSB2", false)) {
                        switchNoFunction = true;
                        SwitcherUSB2.setChecked(true);
                        entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_2);
                    } else {
                        switchNoFunction = true;
                        SwitcherUSB2.setChecked(false);
                        entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_disabled);
                    }

                    waitingForUSBWrite = false;
                    prefs.edit().putBoolean("waitingForUSBWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    Toast toast = Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);

    }

    /**
     * Turns IR temperature reading on or off by advertisement command "38". Unlike USB, this
     * always shows progress and sets the waiting flags.
     */
    private void setThresholdIRAdvertise(boolean getTemp) {

        int textId;
        if (getTemp) {
            textId = R.string.turning_on_sensor;
            lastThreshold1 = 1;
        }
        else {
            textId = R.string.turning_off_sensor;
            lastThreshold1 = 0;
        }
        showProgress(getString(textId), false, false);
        waitingForIRWrite = true;
        prefs.edit().putBoolean("waitingForIRWrite" + lastPos, true).commit();
        waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();

        int idMan = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        String getTempS = "";
        if (getTemp) getTempS = "01";
        else getTempS = "00";
        // One flag byte followed by 13 zero bytes, which is 28 hex chars in total.
        String thresholdHex = getTempS + "00000000000000000000000000";
        Log.e("HexData", thresholdHex);

        startAdvertise(idMan, "38", thresholdHex);

        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // As with USB, an IR timeout restores the switch, its background and
                // thresholdButton10 from the stored "SubSensorIR" state.
                if (waitingForIRWrite) {
                    submitActive = false;
                    prefs.edit().putBoolean("waitingForIRWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    int stringId = getTemp ? R.string.power_on_set_failed : R.string.power_off_set_failed;

                    if (prefs.getBoolean("sensor" + lastPos + "SubSensorIR", false)) {
                        switchNoFunction = true;
                        SwitcherIR.setChecked(true);
                        entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_2);
                        // The IR threshold button is enabled only while the stored IR state is on.
                        thresholdButton10.setEnabled(true);

                    } else {
                        switchNoFunction = true;
                        SwitcherIR.setChecked(false);
                        entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton10.setEnabled(false);
                    }

                    waitingForIRWrite = false;

                    Toast toast = Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);
    }

    /**
     * The IR command is sent only when the sensor reports external power. Otherwise this call does
     * nothing.
     */
    private void setTurnonIR(boolean getTemp) {

        if (prefs.getBoolean("sensor" + lastPos + "PowerConnected", false)) {
            resetWaiting();
            setThresholdIRAdvertise(getTemp);
        }
    }

    /**
     * A powered sensor takes the advertisement path. Any other sensor takes the GATT path, which
     * skips resetWaiting.
     */
    private void setThresholdUSB(boolean sub1, boolean sub2, int stats, boolean turnOnSensor) {

        if (prefs.getBoolean("sensor" + lastPos + "PowerConnected", false)) {
            resetWaiting();
            setThresholdUSBAdvertise(sub1, sub2, stats, turnOnSensor);
        } else {
            setThresholdUSBGATT(sub1, sub2, stats, turnOnSensor);
        }
    }

    /**
     * Reads temperature, humidity and daylight one after another, each in its own time slot. The
     * last step clears the loading indicators if no result arrived before the timeout.
     */
    private void fetchValueUpdates() {

        int latestMessage = prefs.getInt("sensor" + lastPos + "LastMessage", 0);

        // Nothing is fetched when every fetchable sub-sensor is disabled, or when the sensor's
        // last message type is 16.
        if (GeneralFunctions.allFetchUpdateSubsensorsDisabled(getApplicationContext(), lastPos) || latestMessage == 16) return;

        final long now = System.currentTimeMillis();
        long elapsed = now - waitingFetchUpdatesTime;
        // waitingFetchUpdatesTime is set only inside fetchRunnable0, 500 ms after this check
        // passes.
        if (elapsed <= 12000) return; //New fetch update must be at least 12 seconds apart

        // Defaults match the enabled flags used elsewhere: temperature and humidity default to on,
        // daylight to off.
        boolean temp_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
        boolean hum_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
        boolean light_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);

        // Delays (ms) of the humidity read, the daylight read and the final timeout
        int handler1_delay;
        int handler2_delay;
        int handler3_delay;
        // Delays count from the start of fetchRunnable0. Each read after the first gets a 3600 ms
        // slot. Example with all three enabled: temperature at 0 ms, humidity at 3600 ms, daylight
        // at 7200 ms, timeout at 12000 ms, each 500 ms later in wall time.
        if (temp_enabled) {
            if (hum_enabled) {
                if (light_enabled) {

                    //All
                    handler1_delay = 3600;
                    handler2_delay = 7200;
                    handler3_delay = 12000;
                }
                else {

                    //Temp and Hum
                    handler1_delay = 3600;
                    handler2_delay = 0;
                    handler3_delay = 8000;
                }
            }
            else {
                if (light_enabled) {

                    //Temp and Light
                    handler1_delay = 0;
                    handler2_delay = 3600;
                    handler3_delay = 8000;
                }
                else {

                    //Only Temp
                    handler1_delay = 0;
                    handler2_delay = 0;
                    handler3_delay = 5000;
                }
            }
        }
        else {
            if (hum_enabled) {
                if (light_enabled) {

                    //Hum and Light
                    handler1_delay = 0;
                    handler2_delay = 3600;
                    handler3_delay = 8000;
                }
                else {

                    //Only Hum
                    handler1_delay = 0;
                    handler2_delay = 0;
                    handler3_delay = 5000;
                }
            }
            else {
                if (light_enabled) {

                    //Only Light
                    handler1_delay = 0;
                    // The daylight delay is 100 ms, not 0. The daylight step itself checks
                    // daylightEnabled, so with nothing enabled it does nothing.
                    handler2_delay = 100;
                    handler3_delay = 5000;
                }
                else {

                    //Nothing
                    handler1_delay = 0;
                    handler2_delay = 100;
                    handler3_delay = 5000;
                }
            }
        }

        final boolean temperatureEnabled = temp_enabled;
        final boolean humidityEnabled = hum_enabled;
        final boolean daylightEnabled = light_enabled;

        fetchHandler0 = new Handler();
        final int FHandler1_delay = handler1_delay;
        final int FHandler2_delay = handler2_delay;
        final int FHandler3_delay = handler3_delay;
        fetchRunnable0 = new Runnable() {
            @Override
            public void run() {

                if (temperatureEnabled) setLoadingRefreshTemperature();
                if (humidityEnabled) setLoadingRefreshHumidity();
                if (daylightEnabled) setLoadingRefreshDaylight();

                // Uses the time captured before the 500 ms post, so the 12 s spacing counts from
                // when the checks passed.
                waitingFetchUpdatesTime = now;
                waitingFetchUpdates = true;
                prefs.edit().putBoolean("waitingFetchUpdates", true).commit();

                fetchHandler1 = new Handler();
                fetchRunnable1 = new Runnable() {
                    @Override
                    public void run() {
                        if (temperatureEnabled) readTemperature(false);
                    }
                };
                fetchHandler1.postDelayed(fetchRunnable1, 0);

                fetchHandler2 = new Handler();
                fetchRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (humidityEnabled) {

                            // Clears the temperature spinner before the humidity read starts, so
                            // only one sub-sensor shows loading at a time.
                            if (temperatureEnabled) resetRefreshTemperature();
                            readHumidity(false);

                        }
                    }
                };
                fetchHandler2.postDelayed(fetchRunnable2, FHandler1_delay);

                fetchHandler3 = new Handler();
                fetchRunnable3 = new Runnable() {
                    @Override
                    public void run() {
                        if (daylightEnabled) {

                            if (temperatureEnabled) resetRefreshTemperature();
                            if (humidityEnabled) resetRefreshHumidity();
                            readDaylight(false);

                        }
                    }
                };
                fetchHandler3.postDelayed(fetchRunnable3, FHandler2_delay);

                fetchHandler4 = new Handler();
                fetchRunnable4 = new Runnable() {
                    @Override
                    public void run() {
                        // The timeout resets the indicators only if waitingFetchUpdates is still
                        // true. Clearing the flag earlier leaves the spinners to the code that
                        // cleared it.
                        if (waitingFetchUpdates) {
                            waitingFetchUpdates = false;
                            if (temperatureEnabled) resetRefreshTemperature();
                            if (humidityEnabled) resetRefreshHumidity();
                            if (daylightEnabled) resetRefreshDaylight();
                        }
                    }
                };
                fetchHandler4.postDelayed(fetchRunnable4, FHandler3_delay);
            }
        };
        fetchHandler0.postDelayed(fetchRunnable0, 500);

    }

    /**
     * Runs the same loading-indicator schedule as fetchValueUpdates but issues no reads. It does
     * not check the last message type, and it never sets waitingFetchUpdates or
     * waitingFetchUpdatesTime.
     */
    private void fetchValueUpdatesDummy() {

        if (GeneralFunctions.allFetchUpdateSubsensorsDisabled(getApplicationContext(), lastPos)) return;

        long timeDiff = System.currentTimeMillis() - waitingFetchUpdatesTime;
        // Because waitingFetchUpdatesTime is not updated here, repeated calls are limited only by
        // the last real fetch.
        if (timeDiff <= 12000) return; //New fetch update must be at least 12 seconds apart

        boolean temp_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
        boolean hum_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
        boolean light_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);

        // Delays (ms) of the humidity step, the daylight step and the final timeout
        int handler1_delay;
        int handler2_delay;
        int handler3_delay;
        if (temp_enabled) {
            if (hum_enabled) {
                if (light_enabled) {

                    //All
                    handler1_delay = 3600;
                    handler2_delay = 7200;
                    handler3_delay = 12000;
                }
                else {

                    //Temp and Hum
                    handler1_delay = 3600;
                    handler2_delay = 0;
                    handler3_delay = 8000;
                }
            }
            else {
                if (light_enabled) {

                    //Temp and Light
                    handler1_delay = 0;
                    handler2_delay = 3600;
                    handler3_delay = 8000;
                }
                else {

                    //Only Temp
                    handler1_delay = 0;
                    handler2_delay = 0;
                    handler3_delay = 5000;
                }
            }
        }
        else {
            if (hum_enabled) {
                if (light_enabled) {

                    //Hum and Light
                    handler1_delay = 0;
                    handler2_delay = 3600;
                    handler3_delay = 8000;
                }
                else {

                    //Only Hum
                    handler1_delay = 0;
                    handler2_delay = 0;
                    handler3_delay = 5000;
                }
            }
            else {
                if (light_enabled) {

                    //Only Light
                    handler1_delay = 0;
                    handler2_delay = 100;
                    handler3_delay = 5000;
                }
                else {

                    //Nothing
                    handler1_delay = 0;
                    handler2_delay = 100;
                    handler3_delay = 5000;
                }
            }
        }

        final boolean temperatureEnabled = temp_enabled;
        final boolean humidityEnabled = hum_enabled;
        final boolean daylightEnabled = light_enabled;

        fetchHandler0 = new Handler();
        final int FHandler1_delay = handler1_delay;
        final int FHandler2_delay = handler2_delay;
        final int FHandler3_delay = handler3_delay;
        fetchRunnable0 = new Runnable() {
            @Override
            public void run() {
                if (temperatureEnabled) setLoadingRefreshTemperature();
                if (humidityEnabled) setLoadingRefreshHumidity();
                if (daylightEnabled) setLoadingRefreshDaylight();

                fetchHandler1 = new Handler();
                fetchRunnable1 = new Runnable() {
                    @Override
                    public void run() {
                    }
                };
                fetchHandler1.postDelayed(fetchRunnable1, 0);

                fetchHandler2 = new Handler();
                fetchRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (humidityEnabled) {
                            if (temperatureEnabled) resetRefreshTemperature();
                        }
                    }
                };
                fetchHandler2.postDelayed(fetchRunnable2, FHandler1_delay);

                fetchHandler3 = new Handler();
                fetchRunnable3 = new Runnable() {
                    @Override
                    public void run() {
                        if (daylightEnabled) {
                            if (temperatureEnabled) resetRefreshTemperature();
                            if (humidityEnabled) resetRefreshHumidity();
                        }
                    }
                };
                fetchHandler3.postDelayed(fetchRunnable3, FHandler2_delay);

                fetchHandler4 = new Handler();
                fetchRunnable4 = new Runnable() {
                    @Override
                    public void run() {
                        // Spinners are cleared here only if a real fetch left waitingFetchUpdates
                        // set. Otherwise the indicators set in fetchRunnable0 stay on.
                        if (waitingFetchUpdates) {
                            waitingFetchUpdates = false;
                            if (temperatureEnabled) resetRefreshTemperature();
                            if (humidityEnabled) resetRefreshHumidity();
                            if (daylightEnabled) resetRefreshDaylight();
                        }
                    }
                };
                fetchHandler4.postDelayed(fetchRunnable4, FHandler3_delay);
            }
        };
        fetchHandler0.postDelayed(fetchRunnable0, 500);

    }

}
