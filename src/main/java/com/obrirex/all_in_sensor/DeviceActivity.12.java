package com.obrirex.all_in_sensor;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

public class DeviceActivity extends AppCompatActivity {
    private int lastPos;
    private SharedPreferences prefs;
    private SwitchCompat SwitcherTemperature;
    private SwitchCompat SwitcherHumidity;
    private SwitchCompat SwitcherDaylight;
    private SwitchCompat SwitcherMotion;
    private SwitchCompat SwitcherSmoke;
    private SwitchCompat Switcher3G;
    private SwitchCompat SwitcherSabotage;
    private SwitchCompat SwitcherMagnet;
    private SwitchCompat SwitcherUSB;
    private SwitchCompat SwitcherUSB2;
    private SwitchCompat SwitcherIR;
    private SwitchCompat SwitcherEmergency;
    private SwitchCompat SwitcherRTC;
    private ImageView pictoTimerMotionOn, pictoTimerMotionOn2, pictoTimerMotionOff, pictoTimer3GOn, pictoTimer3GOn2, pictoTimer3GOff, pictoTimerSmokeOn, pictoTimerSmokeOn2, pictoTimerSmokeOff;
    private SwitchCompat SwitcherSmokeAlarm;
    private Button thresholdButton4;
    private Button thresholdButton1;
    private Button thresholdButton7;
    private Button thresholdButton8;
    private Button thresholdButton4_1;
    private Button thresholdButton5_1;
    private Button thresholdButton6_1;
    private Button thresholdButton8_1;
    private Button thresholdButton10;
    private LinearLayout bottomButtonsTemperature;
    private LinearLayout bottomButtonsHumidity;
    private LinearLayout bottomButtonsDaylight;
    private LinearLayout bottomButtonsMotion;
    private LinearLayout bottomButtonsSmoke;
    private LinearLayout bottomButtons3G;
    private LinearLayout bottomButtonsRTC;
    private LinearLayout entryField3G;
    private LinearLayout entryFieldIR;
    private LinearLayout entryFieldDaylight;
    private LinearLayout entryFieldMotion;
    private LinearLayout entryFieldSmoke;
    private LinearLayout entryFieldUSB;
    private LinearLayout entryFieldUSB2;
    private RelativeLayout loadingThresholdButton6_1;
    private RelativeLayout loadingThresholdButton5_1;
    private RelativeLayout loadingThresholdButton4_1;
    private Button autoRefreshButton;
    private RelativeLayout loadingButtonAutorefresh;
    private boolean switchNoFunction = false;
    public Handler progressHandler;
    public Runnable progressRunnable;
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
    private boolean waitingFetchUpdates;
    /**
     * Cancels every pending progress and fetch callback and drops the handlers, then restores the
     * three refresh buttons. It does nothing unless waitingFetchUpdates is set, so calling it
     * twice is harmless.
     */
    private void stopFetchUpdates() {

        if (waitingFetchUpdates) {

            // The flag is cleared first, so a second call made while this one is still running
            // returns at once.
            waitingFetchUpdates = false;

            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
                // Each handler is nulled after its callbacks are removed. The null checks below
                // then skip fetches that were never scheduled.
                progressHandler = null;
            }

            if (fetchHandler0 != null) {
                fetchHandler0.removeCallbacks(fetchRunnable0);
                fetchHandler0 = null;
            }

            if (fetchHandler1 != null) {
                fetchHandler1.removeCallbacks(fetchRunnable1);
                fetchHandler1 = null;
            }

            if (fetchHandler2 != null) {
                fetchHandler2.removeCallbacks(fetchRunnable2);
                fetchHandler2 = null;
            }

            if (fetchHandler3 != null) {
                fetchHandler3.removeCallbacks(fetchRunnable3);
                fetchHandler3 = null;
           }

            if (fetchHandler4 != null) {
                fetchHandler4.removeCallbacks(fetchRunnable4);
                fetchHandler4 = null;
            }

            // The refresh buttons are restored only after every callback is removed, so no pending
            // fetch can switch them back to loading afterwards.
            resetRefreshTemperature();

            resetRefreshHumidity();

            resetRefreshDaylight();

        }

    }

    /**
     * Brings every sensor switch, entry field and threshold button into line with the stored
     * preferences for the sensor at lastPos. Keys follow the pattern "sensor" + lastPos + name.
     * For example, lastPos 2 reads "sensor2SubSensorMotion".
     */
    private void checkSensorSwitches() {

        // Defaults apply when a key has never been stored. Temperature, humidity, sabotage and RTC
        // default to on; all other sub-sensors and timers default to off.
        boolean temperatureState = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
        boolean humidityState = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
        boolean daylightState = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);
        boolean motionState = prefs.getBoolean("sensor" + lastPos + "SubSensorMotion", false);
        boolean smokeState = prefs.getBoolean("sensor" + lastPos + "SubSensorSmoke", false);
        boolean gsmState = prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false);
        boolean sabotageState = prefs.getBoolean("sensor" + lastPos + "SubSensorSabotage", true);
        boolean magnetState = prefs.getBoolean("sensor" + lastPos + "SubSensorMagnet", false);
        boolean rtcState = prefs.getBoolean("sensor" + lastPos + "SubSensorRTC", true);
        boolean usb1State = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB", false);
        boolean usb2State = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB2", false);
        boolean irState = prefs.getBoolean("sensor" + lastPos + "SubSensorIR", false);
        boolean em4State = prefs.getBoolean("sensor" + lastPos + "SubSensorEmergency", false);
        boolean motionTimerState = prefs.getBoolean("sensor" + lastPos + "SubSensorMotionTimer", false);
        boolean smokeGSMTimerState = prefs.getBoolean("sensor" + lastPos + "SubSensor3GTimer", false);
        boolean smokeTimerState = prefs.getBoolean("sensor" + lastPos + "SubSensorSmokeTimer", false);

        // A sensor with no stored mode is treated as mode 2, which leaves the switches editable.
        int mode = prefs.getInt("sensor" + lastPos + "LastMode", 2);

        // setChecked is called only on a real difference, so switches that already match trigger
        // no change.
        if (temperatureState != SwitcherTemperature.isChecked()) SwitcherTemperature.setChecked(temperatureState);

        if (humidityState != SwitcherHumidity.isChecked()) SwitcherHumidity.setChecked(humidityState);

        // When the stored state differs from the switch, this branch only flips the switch and
        // raises switchNoFunction; the entry field and threshold buttons are not restyled here.
        // The else branches below restyle them only when the switch already matches the stored
        // state.
        if (daylightState != SwitcherDaylight.isChecked()) {
            // The flag is set before setChecked, so it is already true while the checked-state
            // change is being processed.
            switchNoFunction = true;
            SwitcherDaylight.setChecked(daylightState);
        }

        else if (daylightState) {
            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton4.setEnabled(true);
            thresholdButton4_1.setEnabled(true);
        } else {
            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton4.setEnabled(false);
            thresholdButton4_1.setEnabled(false);
        }

        if (motionState != SwitcherMotion.isChecked())
        {
            switchNoFunction = true;
            SwitcherMotion.setChecked(motionState);
        }

        else
        if (motionState) {
            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton1.setEnabled(true);
        } else {
            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton1.setEnabled(false);
        }

        if (smokeState != SwitcherSmoke.isChecked())
        {
            switchNoFunction = true;
            SwitcherSmoke.setChecked(smokeState);
        }

        else
        if (smokeState) {
            entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton7.setEnabled(true);
            SwitcherSmokeAlarm.setEnabled(true);
        } else {
            entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton7.setEnabled(false);
            SwitcherSmokeAlarm.setEnabled(false);
        }

        if (gsmState != Switcher3G.isChecked())
        {
            switchNoFunction = true;
            Switcher3G.setChecked(gsmState);
        }

        else
        if (gsmState) {
            entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton8.setEnabled(true);
            thresholdButton8_1.setEnabled(true);
        } else {
            entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton8.setEnabled(false);
            thresholdButton8_1.setEnabled(false);
        }

        if (sabotageState != SwitcherSabotage.isChecked()) SwitcherSabotage.setChecked(sabotageState);

        if (magnetState != SwitcherMagnet.isChecked()) SwitcherMagnet.setChecked(magnetState);

        // USB entries only change their background; they have no threshold button to enable.
        if (usb1State != SwitcherUSB.isChecked()) {
            switchNoFunction = true;
            SwitcherUSB.setChecked(usb1State);
        } else if (usb1State) entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_2);
        else entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_disabled);

        if (usb2State != SwitcherUSB2.isChecked()) {
            switchNoFunction = true;
            SwitcherUSB2.setChecked(usb2State);
        } else if (usb2State) entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_2);
        else entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_disabled);

        if (irState != SwitcherIR.isChecked())
        {
            switchNoFunction = true;
            SwitcherIR.setChecked(irState);
        }

        else
        if (irState) {
            entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton10.setEnabled(true);
        } else {
            entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton10.setEnabled(false);
        }

        if (em4State != SwitcherEmergency.isChecked()) SwitcherEmergency.setChecked(em4State);

        // RTC raises switchNoFunction like the others, but it has no entry field to restyle when
        // the state already matches.
        if (rtcState != SwitcherRTC.isChecked()) {
            switchNoFunction = true;
            SwitcherRTC.setChecked(rtcState);
        }

        // The timer pictograms depend only on the stored timer flags. Exactly one of the On or Off
        // pictograms is left visible.
        if (motionTimerState)
        {
            if (motionState) pictoTimerMotionOn.setVisibility(View.VISIBLE);
            else pictoTimerMotionOn.setVisibility(View.VISIBLE);
            pictoTimerMotionOff.setVisibility(View.GONE);
        }
        else
        {
            pictoTimerMotionOn.setVisibility(View.GONE);
            pictoTimerMotionOn2.setVisibility(View.GONE);
            pictoTimerMotionOff.setVisibility(View.VISIBLE);
        }

        if (smokeTimerState)
        {
            if (smokeState) pictoTimerSmokeOn.setVisibility(View.VISIBLE);
            else pictoTimerSmokeOn.setVisibility(View.VISIBLE);
            pictoTimerSmokeOff.setVisibility(View.GONE);
        }
        else
        {
            pictoTimerSmokeOn.setVisibility(View.GONE);
            pictoTimerSmokeOn2.setVisibility(View.GONE);
            pictoTimerSmokeOff.setVisibility(View.VISIBLE);
        }

        if (smokeGSMTimerState)
        {
            if (gsmState) pictoTimer3GOn.setVisibility(View.VISIBLE);
            else pictoTimer3GOn.setVisibility(View.VISIBLE);
            pictoTimer3GOff.setVisibility(View.GONE);
        }
        else
        {
            pictoTimer3GOn.setVisibility(View.GONE);
            pictoTimer3GOn2.setVisibility(View.GONE);
            pictoTimer3GOff.setVisibility(View.VISIBLE);
        }

        // In mode 3 the sensor switches are locked and the action buttons hidden
        if (mode == 3)
        {
            // Locking here overrides the enabled state for every switch, whatever each
            // sub-sensor's stored value is.
            SwitcherTemperature.setEnabled(false);
            SwitcherHumidity.setEnabled(false);
            SwitcherDaylight.setEnabled(false);
            SwitcherMotion.setEnabled(false);
            SwitcherSmoke.setEnabled(false);
            Switcher3G.setEnabled(false);
            SwitcherSabotage.setEnabled(false);
            SwitcherMagnet.setEnabled(false);
            SwitcherUSB.setEnabled(false);
            SwitcherUSB2.setEnabled(false);
            SwitcherIR.setEnabled(false);
            SwitcherEmergency.setEnabled(false);
            SwitcherRTC.setEnabled(false);

            // Half alpha marks the locked switches. The else branch restores full alpha, so
            // leaving mode 3 fully undoes this block.
            SwitcherTemperature.setAlpha(0.5f);
            SwitcherHumidity.setAlpha(0.5f);
            SwitcherDaylight.setAlpha(0.5f);
            SwitcherMotion.setAlpha(0.5f);
            SwitcherSmoke.setAlpha(0.5f);
            Switcher3G.setAlpha(0.5f);
            SwitcherSabotage.setAlpha(0.5f);
            SwitcherMagnet.setAlpha(0.5f);
            SwitcherUSB.setAlpha(0.5f);
            SwitcherUSB2.setAlpha(0.5f);
            SwitcherIR.setAlpha(0.5f);
            SwitcherEmergency.setAlpha(0.5f);
            SwitcherRTC.setAlpha(0.5f);

            bottomButtonsTemperature.setVisibility(View.GONE);
            bottomButtonsHumidity.setVisibility(View.GONE);
            bottomButtonsDaylight.setVisibility(View.GONE);
            bottomButtonsMotion.setVisibility(View.GONE);
            bottomButtonsSmoke.setVisibility(View.GONE);
            bottomButtons3G.setVisibility(View.GONE);
            bottomButtonsRTC.setVisibility(View.GONE);
        }

        else
        {
            // Every mode other than 3 re-enables all switches. A later call reverses a previous
            // lock.
            SwitcherTemperature.setEnabled(true);
            SwitcherHumidity.setEnabled(true);
            SwitcherDaylight.setEnabled(true);
            SwitcherMotion.setEnabled(true);
            SwitcherSmoke.setEnabled(true);
            Switcher3G.setEnabled(true);
            SwitcherSabotage.setEnabled(true);
            SwitcherMagnet.setEnabled(true);
            SwitcherUSB.setEnabled(true);
            SwitcherUSB2.setEnabled(true);
            SwitcherIR.setEnabled(true);
            SwitcherEmergency.setEnabled(true);
            SwitcherRTC.setEnabled(true);

            SwitcherTemperature.setAlpha(1f);
            SwitcherHumidity.setAlpha(1f);
            SwitcherDaylight.setAlpha(1f);
            SwitcherMotion.setAlpha(1f);
            SwitcherSmoke.setAlpha(1f);
            Switcher3G.setAlpha(1f);
            SwitcherSabotage.setAlpha(1f);
            SwitcherMagnet.setAlpha(1f);
            SwitcherUSB.setAlpha(1f);
            SwitcherUSB2.setAlpha(1f);
            SwitcherIR.setAlpha(1f);
            SwitcherEmergency.setAlpha(1f);
            SwitcherRTC.setAlpha(1f);

            bottomButtonsTemperature.setVisibility(View.VISIBLE);
            bottomButtonsHumidity.setVisibility(View.VISIBLE);
            bottomButtonsDaylight.setVisibility(View.VISIBLE);
            bottomButtonsMotion.setVisibility(View.VISIBLE);
            bottomButtonsSmoke.setVisibility(View.VISIBLE);
            bottomButtons3G.setVisibility(View.VISIBLE);
            bottomButtonsRTC.setVisibility(View.VISIBLE);
        }

    }

    private boolean waitingForTemperatureRead, waitingForTemperatureWrite, waitingForHumidityRead, waitingForHumidityWrite, waitingForDaylightRead, waitingForDaylightWrite, waitingForDaylightPower, waitingForMotionWrite, waitingForMotionPower;
    private boolean waitingFor3GWrite, waitingFor3GPower, last3GWriteZero, waitingForHeatWrite, waitingForHeatPower;
    private boolean waitingForRTCRead, waitingForRTCWrite, waitingForUSBRead, waitingForUSBWrite, waitingForIRRead, waitingForIRWrite;
    private boolean waitingForSuccess;
    /**
     * Clears every pending read, write and power wait, including last3GWriteZero and
     * waitingForSuccess. After this, no earlier request counts as outstanding.
     */
    private void resetWaiting() {
        waitingForTemperatureRead = false;
        waitingForTemperatureWrite = false;
        waitingForHumidityRead = false;
        waitingForHumidityWrite = false;
        waitingForDaylightRead = false;
        waitingForDaylightWrite = false;
        waitingForDaylightPower = false;
        waitingForMotionWrite = false;
        waitingForMotionPower = false;
        waitingFor3GWrite = false;
        waitingFor3GPower = false;
        last3GWriteZero = false;
        waitingForHeatWrite = false;
        waitingForHeatPower = false;
        waitingForRTCRead = false;
        waitingForRTCWrite = false;
        waitingForUSBRead = false;
        waitingForUSBWrite = false;
        waitingForIRRead = false;
        waitingForIRWrite = false;
        waitingForSuccess = false;
    }
    /**
     * Disables and dims the temperature refresh button and shows its spinner while a read is
     * pending. resetRefreshTemperature undoes this.
     */
    private void setLoadingRefreshTemperature() {
        thresholdButton5_1.setEnabled(false);
        thresholdButton5_1.setAlpha(0.2f);
        loadingThresholdButton5_1.setVisibility(View.VISIBLE);
    }
    /**
     * Always hides the spinner, but re-enables the button only if the temperature sub-sensor is
     * stored as on. When it is off, the button stays disabled and dimmed at 0.2.
     */
    private void resetRefreshTemperature() {

        // The default of true matches the one checkSensorSwitches uses for temperature.
        boolean temperatureState = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
        loadingThresholdButton5_1.setVisibility(View.GONE);
        if (temperatureState)
        {
            thresholdButton5_1.setEnabled(true);
            thresholdButton5_1.setAlpha(1f);
        }

    }
    /**
     * Humidity counterpart of setLoadingRefreshTemperature; resetRefreshHumidity undoes it.
     */
    private void setLoadingRefreshHumidity() {
        thresholdButton6_1.setEnabled(false);
        thresholdButton6_1.setAlpha(0.2f);
        loadingThresholdButton6_1.setVisibility(View.VISIBLE);
    }
    /**
     * Re-enables the humidity refresh button only when humidity is stored as on, which defaults to
     * true.
     */
    private void resetRefreshHumidity() {

        boolean humState = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
        loadingThresholdButton6_1.setVisibility(View.GONE);
        if (humState)
        {
            thresholdButton6_1.setEnabled(true);
            thresholdButton6_1.setAlpha(1f);
        }

    }
    /**
     * Daylight counterpart, acting on thresholdButton4_1. checkSensorSwitches also enables or
     * disables this button from the daylight state.
     */
    private void setLoadingRefreshDaylight() {
        thresholdButton4_1.setEnabled(false);
        thresholdButton4_1.setAlpha(0.2f);
        loadingThresholdButton4_1.setVisibility(View.VISIBLE);
    }
    /**
     * Daylight defaults to off, so with no stored value the button stays disabled and dimmed after
     * the spinner hides.
     */
    private void resetRefreshDaylight() {

        boolean daylightState = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);
        loadingThresholdButton4_1.setVisibility(View.GONE);
        if (daylightState)
        {
            thresholdButton4_1.setEnabled(true);
            thresholdButton4_1.setAlpha(1f);
        }

    }
    /**
     * Disables the auto-refresh button and shows its spinner.
     */
    private void setLoadingAutorefresh() {
        autoRefreshButton.setEnabled(false);
        autoRefreshButton.setAlpha(0.2f);
        loadingButtonAutorefresh.setVisibility(View.VISIBLE);
    }
    /**
     * Unlike the per-sensor resets, this re-enables the button unconditionally, with no preference
     * check.
     */
    private void resetAutorefresh() {
        loadingButtonAutorefresh.setVisibility(View.GONE);
        autoRefreshButton.setEnabled(true);
        autoRefreshButton.setAlpha(1f);
    }
}
