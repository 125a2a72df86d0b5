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

    private SwitchCompat Switcher3G;
    private SwitchCompat SwitcherMotion;
    private SwitchCompat SwitcherSmoke;
    private SwitchCompat SwitcherSmokeAlarm;
    private LinearLayout entryField3G;
    private LinearLayout entryFieldMotion;
    private LinearLayout entryFieldSmoke;
    private int lastPos;
    private int lastThreshold1;
    private int lastThreshold2;
    private int lastThreshold3;
    private SharedPreferences prefs;
    public Handler progressHandler;
    public Runnable progressRunnable;
    private Button thresholdButton1;
    private Button thresholdButton7;
    private Button thresholdButton8;
    private Button thresholdButton8_1;
    private boolean switchNoFunction = false;
    private boolean submitActive;
    private boolean waitingForMotionPower;
    private boolean waitingFor3GWrite;
    private boolean waitingFor3GPower;
    private boolean last3GWriteZero;
    private boolean waitingForHeatWrite;
    private boolean waitingForHeatPower;
    private boolean waitingForSuccess;



    /**
     * Sends the motion sensor (command 1) over GATT. Power changes arm a 6 s failure timeout that
     * restores the switch from prefs.
     */
    private void setThresholdMotionGATT(final int type, final int size, final boolean power, final boolean powerChange){


        int value = power?1:0;

        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
        }else{
            showProgress(getString(R.string.thresholds_transmitting), false, false);
        }


        if(powerChange) {
            this.waitingForMotionPower = true;
            // A new Handler is created on each call, and progressHandler and progressRunnable are
            // overwritten. Only the latest timeout can still be cancelled through these fields.
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    // The GATT timeout fires only for power changes. Plain threshold writes get no
                    // timeout here.
                    hideProgress();
                    submitActive = false;
                    // The GATT connection is stopped before the UI is restored, so a late reply
                    // cannot arrive after the failure is reported.
                    stopGatt();

                    prefs.edit().putBoolean("waitingForMotionPower"+lastPos, false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    if(prefs.getBoolean("sensor" + lastPos + "SubSensorMotion", false)){
                        switchNoFunction = true;
                        SwitcherMotion.setChecked(true);
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton1.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        SwitcherMotion.setChecked(false);
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton1.setEnabled(false);
                    }

                    waitingForMotionPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            };
            progressHandler.postDelayed(progressRunnable, 6000);
        }else{
            // When only thresholds are sent, the value is forced to 1, so the power argument has
            // no effect on this call.
            value = 1;
        }

        submitThreshold(1, powerChange, false, type, size, value, 0, 0, 0, 0, 0, "", "", "", "");

    }


    /**
     * Routes a 3G threshold, zeroing or power request either to advertising or to GATT, depending
     * on the stored PowerConnected flag.
     */
    private void setThreshold3G(final int type, final int size, final int sampling, final boolean setzero, final boolean power, final boolean powerChange){

        // Sensors flagged as power-connected are configured by advertising. All others go through
        // a GATT connection with a shorter timeout.
        if(prefs.getBoolean("sensor" + lastPos + "PowerConnected", false)){
            // Waiting flags are cleared first, so a leftover flag from an earlier request cannot
            // pick the wrong branch in the timeout below.
            resetWaiting();

            setThreshold3GAdvertise(type, size, sampling, setzero, power, powerChange);

        }else{
            if(setzero){
                setThreshold3GZeroGATT(type, size, sampling);
            }else{
                setThreshold3GGATT(type, size, sampling, power, powerChange);
            }
        }

    }


    /**
     * Builds the 14-byte 3G advertise frame under type "33" and arms a 14 s timeout.
     */
    private void setThreshold3GAdvertise(final int type, final int size, final int sampling, final boolean setzero, final boolean power, final boolean powerChange){


        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
            // Each waiting flag is kept both in memory and in prefs keyed by lastPos, and each is
            // cleared again in the timeout. The waitingForSuccess key is not per position, so only
            // one advertise request can be tracked at a time.
            this.waitingFor3GPower = true;
            prefs.edit().putBoolean("waitingFor3GPower"+lastPos, true).commit();
        }else if(setzero){
            last3GWriteZero = true;
            showProgress(getString(R.string.gyro_zero_reading), false, false);
            this.waitingFor3GWrite = true;
            prefs.edit().putBoolean("waitingFor3GWrite"+lastPos, true).commit();
        }else {
            last3GWriteZero = false;
            showProgress(getString(R.string.thresholds_transmitting), false, false);
            this.waitingFor3GWrite = true;
            prefs.edit().putBoolean("waitingFor3GWrite"+lastPos, true).commit();
        }

        this.waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();

        // The last values are stored so a later confirmation can compare them or resend them.
        this.lastThreshold1 = type;
        this.lastThreshold2 = size;
        this.lastThreshold3 = sampling;

        int sensorMID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);


        // Convert the size threshold into the rotation and acceleration values of the payload
        int rot = (int)((10.0-(size/10.0)+2.0)*5.12);
        // A zero rotation value is raised to 1, so the payload always carries a non-zero rot
        // field.
        rot = rot==0?1:rot;
        // A non-positive size is replaced by 1 before the acceleration formula runs.
        int acc = size<=0?1:size;
        // This reduces to acc * 0.448. Size 50 gives 22.4, which truncates to 22. The size of 1
        // substituted on the line above still truncates to 0, so this field can be 0.
        acc = (int)((100.0-(acc/10.0)-100.0)*-1.0/10.0*44.8);
        String hexRot = IntToHexReverse(rot, 4);
        String hexAcc = IntToHexReverse(acc, 4);
        // When power is false, the type byte is sent as "00" whatever type holds. This is how the
        // advertise frame carries power off.
        String hexType = power?IntToHex(type, 2):"00";
        String hexDur = IntToHexReverse(sampling, 8);

        Log.e("HexAny", hexRot);
        Log.e("HexFlat", hexAcc);
        Log.e("HexType", hexType);
        Log.e("HexDur", hexDur);

        // Field widths in hex characters are rot 4, acc 4, type 2, duration 8, plus 10 of padding.
        // That makes 28 characters, or 14 bytes.
        String hexData = hexRot+hexAcc+hexType+hexDur+"0000000000";

        Log.e("HexData", hexData);

        startAdvertise(sensorMID, "33", hexData);




        // The advertise timeout is 14 s, against 6 s for GATT, because there is no connection to
        // report a failure sooner.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                hideProgress();

                // The write flag is checked before the power flag, so only one failure toast is
                // shown even if both flags are set.
                if(waitingFor3GWrite) {

                    submitActive = false;
                    waitingFor3GWrite = false;
                    prefs.edit().putBoolean("waitingFor3GWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    int string = setzero?R.string.gyro_zero_failure:R.string.thresholds_set_failure;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }else if(waitingFor3GPower){

                    submitActive = false;

                    // The in-memory waitingFor3GPower flag is cleared only after the switch has
                    // been restored below.
                    prefs.edit().putBoolean("waitingFor3GPower"+lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    // On failure the switch and buttons go back to the state last stored in prefs,
                    // not the state the user requested.
                    if(prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false)){
                        // switchNoFunction is raised before every setChecked. This marks the
                        // toggle as a restore rather than a new user request.
                        switchNoFunction = true;
                        Switcher3G.setChecked(true);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton8.setEnabled(true);
                        thresholdButton8_1.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        Switcher3G.setChecked(false);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton8.setEnabled(false);
                        thresholdButton8_1.setEnabled(false);
                    }

                    waitingFor3GPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);

    }


    /**
     * Sends the 3G settings over GATT with command 8.
     */
    private void setThreshold3GGATT(int type, int size, final int sampling, final boolean power, final boolean powerChange){

        Log.e("ValType3G0", "_"+type);

        int value = type;

        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
        }else{
            showProgress(getString(R.string.thresholds_transmitting), false, false);
        }


        if(powerChange) {
            // Powering off sends 0 in place of the type. Powering on or a plain threshold write
            // sends the type unchanged.
            value = power?value:0;
            this.waitingFor3GPower = true;
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    hideProgress();
                    submitActive = false;
                    stopGatt();

                    prefs.edit().putBoolean("waitingFor3GPower"+lastPos, false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    if(prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false)){
                        switchNoFunction = true;
                        Switcher3G.setChecked(true);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton8.setEnabled(true);
                        thresholdButton8_1.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        Switcher3G.setChecked(false);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton8.setEnabled(false);
                        thresholdButton8_1.setEnabled(false);
                    }

                    waitingFor3GPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            };
            progressHandler.postDelayed(progressRunnable, 6000);
        }

        Log.e("ValType3G", "_"+value);

        submitThreshold(8, powerChange, false, value, size, sampling, 0, 0, 0, 0, 0, "", "", "", "");

    }


    private void setThreshold3GZeroGATT(final int type, final int size, final int sampling){

        showProgress(getString(R.string.gyro_zero_reading), false, false);

        // Command 80 passes only the type. The size and sampling arguments are not forwarded.
        submitThreshold(80, false, false, type, 0, 0, 0, 0, 0, 0, 0, "", "", "", "");

    }

    /**
     * Routes a heat request by the same PowerConnected rule as the 3G routing above.
     */
    private void setThresholdHeat(final int type, final boolean power, final boolean powerChange){

        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false)){
            resetWaiting();

            setThresholdHeatAdvertise(type, power, powerChange);

        }else {

            setThresholdHeatGATT(type, power, powerChange);
        }

    }



    /**
     * Builds the heat advertise frame under type "35".
     */
    private void setThresholdHeatAdvertise(final int type, final boolean power, final boolean powerChange){

        this.lastThreshold1 = type;

        // lastThreshold2 records the requested power state as 1 or 0.
        this.lastThreshold2 = 0;
        if(power) this.lastThreshold2 = 1;

        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
            this.waitingForHeatPower = true;

            prefs.edit().putBoolean("waitingForHeatPower"+lastPos, true).commit();
        }else {
            showProgress(getString(R.string.thresholds_transmitting), false, false);
            this.waitingForHeatWrite = true;

            prefs.edit().putBoolean("waitingForHeatWrite"+lastPos, true).commit();
        }

        this.waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();

        int sensorMID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);



        // This simplifies to 250 - type. Type 30 gives 220 (hex "DC"). The result fits the two hex
        // characters only while type is between -5 and 250.
        int temp = (int)(((100-type)*2)*0.5+150);
        String hexTemp = IntToHex(temp, 2);
        String hexPower = power?"01":"00";

        Log.e("HexSens", hexTemp);
        Log.e("HexPower", hexPower);

        // The frame is temp 2, power 2 and padding 24 hex characters, 28 in all, the same length
        // as the 3G frame.
        String hexData = hexTemp+hexPower+"000000000000000000000000";

        Log.e("HexData", hexData);

        startAdvertise(sensorMID, "35", hexData);




        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                hideProgress();

                if(waitingForHeatWrite) {

                    submitActive = false;
                    waitingForHeatWrite = false;
                    prefs.edit().putBoolean("waitingForHeatWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }else if(waitingForHeatPower){

                    submitActive = false;

                    prefs.edit().putBoolean("waitingForHeatPower"+lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    if(prefs.getBoolean("sensor" + lastPos + "SubSensorSmoke", false)){
                        switchNoFunction = true;
                        SwitcherSmoke.setChecked(true);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton7.setEnabled(true);
                        SwitcherSmokeAlarm.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        SwitcherSmoke.setChecked(false);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton7.setEnabled(false);
                        SwitcherSmokeAlarm.setEnabled(false);
                    }

                    waitingForHeatPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);



    }



    /**
     * Sends heat over GATT with command 7, using a 6 s timeout for power changes only.
     */
    private void setThresholdHeatGATT(final int type, final boolean power, final boolean powerChange){

        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
        }else{
            showProgress(getString(R.string.thresholds_transmitting), false, false);
        }


        if(powerChange) {
            this.waitingForHeatPower = true;
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    hideProgress();
                    submitActive = false;
                    stopGatt();

                    prefs.edit().putBoolean("waitingForHeatPower"+lastPos, false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    if(prefs.getBoolean("sensor" + lastPos + "SubSensorSmoke", false)){
                        switchNoFunction = true;
                        SwitcherSmoke.setChecked(true);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton7.setEnabled(true);
                        SwitcherSmokeAlarm.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        SwitcherSmoke.setChecked(false);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton7.setEnabled(false);
                        SwitcherSmokeAlarm.setEnabled(false);
                    }

                    waitingForHeatPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            };
            progressHandler.postDelayed(progressRunnable, 6000);
        }


        // For heat, the power state travels in the size slot as 1 or 0.
        submitThreshold(7, powerChange, false, type, power?1:0, 0, 0, 0, 0, 0, 0, "", "", "", "");

    }

    /**
     * Routes an RTC request by the same PowerConnected rule.
     */
    private void setThresholdRTC(final boolean power){

        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false)){
            resetWaiting();

            setThresholdRTCAdvertise(power);

        }else {

            setThresholdRTCGATT(power);
        }

    }

}
