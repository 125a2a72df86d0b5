package com.obrirex.all_in_sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import java.nio.ByteBuffer;

public class DeviceActivity extends AppCompatActivity
{
    private boolean DEBUG = true;

    private SwitchCompat Switcher3G, SwitcherMotion, SwitcherSmoke, SwitcherSmokeAlarm;
    private LinearLayout entryField3G, entryFieldMotion, entryFieldSmoke;
    private Button thresholdButton1, thresholdButton7, thresholdButton8, thresholdButton8_1;

    private BluetoothGatt mBluetoothGatt = null;

    private BluetoothGattCharacteristic MotionLevelCharacteristic, MotionDurationCharacteristic, MotionPowerCharacteristic;
    private BluetoothGattCharacteristic RTCTimeCharacteristic;
    private BluetoothGattCharacteristic TemperatureTopLevelCharacteristic, TemperatureLowLevelCharacteristic;
    private BluetoothGattCharacteristic HumidityTopLevelCharacteristic, HumidityLowLevelCharacteristic;
    private BluetoothGattCharacteristic CDSDarkValueCharacteristic, CDSDuskValueCharacteristic, CDSDaylightValueCharacteristic, CDSBrightsunValueCharacteristic;
    private BluetoothGattCharacteristic HeatTopLevelCharacteristic, HeatLowLevelCharacteristic;
    private BluetoothGattCharacteristic GyroAnyMotionCharacteristic, GyroFlatCharacteristic;
    private BluetoothGattCharacteristic GyroYTopLevelCharacteristic, GyroYLowLevelCharacteristic, GyroSetZeroCharacteristic;
    private BluetoothGattCharacteristic USBTypeCharacteristic;

    private boolean switchNoFunction = false;
    private boolean submitActive, waitingForMotionPower, waitingFor3GPower, waitingForHeatPower, lastReadOnly;
    private int lastSensorType, lastPos;
    private int lastThreshold1, lastThreshold2, lastThreshold3, lastThreshold4, lastThreshold5, lastThreshold6;

    private SharedPreferences prefs;

    /**
     * Runs once per completed submit or read. The submitActive flag is cleared right after the
     * GATT connection is stopped, so a second completion callback for the same operation does
     * nothing.
     */
    private void finishSuccessSubmit()
    {
        if(submitActive)
        {
            if(DEBUG) Log.e("GATT", "Write finished");
            // The GATT connection is stopped before any result is stored or shown, so the stored
            // state and the UI below reflect an operation that has already ended.
            stopGatt();

            submitActive = false;

            String successMessage = "";
            int successMessageResId = R.string.thresholds_set_success;
            // lastSensorType selects the branch: 1 motion, 4 daylight, 5 temperature, 6 humidity,
            // 7 heat, 8 3G, 9 RTC, 10 USB and 80 gyro zero. Any other value stores nothing and
            // shows the generic thresholds message.
            if(lastSensorType == 1) // motion
            {
                // For motion, lastThreshold3 carries the power state, and only exactly 1 counts as
                // on.
                boolean active = lastThreshold3==1;

                // A read-only result syncs the switch with the device. switchNoFunction is set
                // first so that setChecked below is treated as a programmatic change and does not
                // send a new write.
                if(lastReadOnly)
                {
                    switchNoFunction = true;
                    if (active)
                    {
                        successMessage = getString(R.string.subsensor_pir)+" "+getString(R.string.turned_on);
                        SwitcherMotion.setChecked(true);
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton1.setEnabled(true);
                    }
                    else
                    {
                        successMessage = getString(R.string.subsensor_pir)+" "+getString(R.string.turned_off);
                        SwitcherMotion.setChecked(false);
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton1.setEnabled(false);
                    }

                    waitingForMotionPower = false;
                    prefs.edit().putBoolean("sensor"+lastPos+"SubSensorMotion", active).commit();
                }
                else
                {
                    // After a write, only sensitivity and duration are stored. The power
                    // preference is updated only by a read-only result.
                    prefs.edit().putInt("sensor"+lastPos+"SubSensorMotionSensitivity", lastThreshold1).commit();
                    prefs.edit().putInt("sensor"+lastPos+"SubSensorMotionDuration", lastThreshold2).commit();
                }
            }
            else if(lastSensorType == 5) // temperature
            {
                if(!lastReadOnly)
                {
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorTemperatureTopLevel", lastThreshold1).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorTemperatureLowLevel", lastThreshold2).commit();
                }
                else
                {
                    successMessageResId = R.string.temperature_read_success;
                }
            }
            else if(lastSensorType == 10) // USB
            {
                if(!lastReadOnly)
                {
                    // lastThreshold5 chooses the USB port. With 1, the first preference is derived
                    // from lastThreshold1 and lastThreshold2. Otherwise the "USB2" preference is
                    // derived from lastThreshold3 and lastThreshold4. A port counts as off only
                    // when both of its values are below 1, so 0 and 0 is off, while 0 and 2 is on.
                    if(lastThreshold5 == 1)
                    {
                        if (lastThreshold1 < 1 && lastThreshold2 < 1)
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB", false).commit();
                        else
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB", true).commit();
                    }
                    else
                    {
                        if (lastThreshold3 < 1 && lastThreshold4 < 1)
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB2", false).commit();
                        else
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB2", true).commit();
                    }
                }
            }
            else if(lastSensorType == 9) // RTC
            {
                // nothing to store
            }
            else if(lastSensorType == 4) // daylight
            {
                if(lastReadOnly)
                {
                    successMessageResId = R.string.daylight_read_success;
                }
                else
                {
                    // The dark, daylight and brightsun levels are stored as the fixed values 5, 87
                    // and 127. Only the dusk level and the low and top levels come from the
                    // submitted thresholds.
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", lastThreshold2).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightBrightsunLevel", 127).commit();

                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightLowLevel", lastThreshold5).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightTopLevel", lastThreshold6).commit();
                }
            }
            else if(lastSensorType == 6) // humidity
            {
                if(lastReadOnly)
                {
                    successMessageResId = R.string.humidity_read_success;
                }
                else
                {
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorHumidityTopLevel", lastThreshold1).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorHumidityLowLevel", lastThreshold2).commit();
                }
            }
            else if(lastSensorType == 7) // heat
            {
                // For heat, lastThreshold2 is the power state and must be exactly 1. Unlike
                // motion, a write also stores this state.
                boolean active = lastThreshold2==1;

                if(lastReadOnly)
                {
                    switchNoFunction = true;
                    if (active)
                    {
                        successMessage = getString(R.string.subsensor_heat)+" "+getString(R.string.turned_on);
                        SwitcherSmoke.setChecked(true);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton7.setEnabled(true);
                        // The smoke alarm switch is enabled only while the heat sensor is on.
                        SwitcherSmokeAlarm.setEnabled(true);
                    }
                    else
                    {
                        successMessage = getString(R.string.subsensor_heat)+" "+getString(R.string.turned_off);
                        SwitcherSmoke.setChecked(false);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton7.setEnabled(false);
                        SwitcherSmokeAlarm.setEnabled(false);
                    }

                    waitingForHeatPower = false;
                    prefs.edit().putBoolean("sensor"+lastPos+"SubSensorSmoke", active).commit();
                }
                else
                {
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorSmokeSensitivity", lastThreshold1).commit();
                    prefs.edit().putBoolean("sensor" + lastPos + "SubSensorSmoke", active).commit();
                }
            }
            else if(lastSensorType == 8) // 3G
            {
                // For 3G, any positive type value counts as on, so 0 or a negative value means
                // off.
                boolean active = lastThreshold1>0;

                if(lastReadOnly)
                {
                    switchNoFunction = true;
                    if (active)
                    {
                        successMessage = getString(R.string.subsensor_3g)+" "+getString(R.string.turned_on);
                        Switcher3G.setChecked(true);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton8.setEnabled(true);
                        thresholdButton8_1.setEnabled(true);
                    }
                    else
                    {
                        successMessage = getString(R.string.subsensor_3g)+" "+getString(R.string.turned_off);
                        Switcher3G.setChecked(false);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton8.setEnabled(false);
                        thresholdButton8_1.setEnabled(false);
                    }

                    waitingFor3GPower = false;
                    prefs.edit().putBoolean("sensor"+lastPos+"SubSensor3G", active).commit();
                }
                else
                {
                    // After a 3G write, the type, sensitivity and duration come from
                    // lastThreshold1, lastThreshold2 and lastThreshold3.
                    prefs.edit().putInt("sensor" + lastPos + "SubSensor3GType", lastThreshold1).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensor3GSensitivity", lastThreshold2).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensor3GDuration", lastThreshold3).commit();
                }
            }

            // The progress indicator is hidden only after every preference write above has been
            // committed, because commit() is synchronous.
            hideProgress();

            if(lastReadOnly)
            {
                if(lastSensorType == 5)
                {
                    // The correction falls back to 0 if the stored preference cannot be read as an
                    // int, for example when it was saved under another type.
                    int correction = 0;
                    try
                    {
                        correction = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureCorrection", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int temp = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureLastValue", 0);
                    // The displayed value is the converted last reading plus the correction. For
                    // example, a converted reading of 21 with a correction of -2 shows 19.
                    int value = GeneralFunctions.formatTemperatureValue(getApplicationContext(), temp)+correction;

                    getString(R.string.current_temperature);
                    String text = value+" "+GeneralFunctions.getTemperatureUnit(getApplicationContext());
                }
                else if(lastSensorType == 6)
                {
                    int correction = 0;
                    try
                    {
                        correction = prefs.getInt("sensor" + lastPos + "SubSensorHumidityCorrection", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int value = prefs.getInt("sensor"+lastPos+"SubSensorHumidityLastValue", 0)+correction;
                    getString(R.string.current_humidity);
                    String text = value+" %";
                }
                else if(lastSensorType == 4)
                {
                    int value = prefs.getInt("sensor" + lastPos + "SubSensorDaylightLastValue", 0);

                    String type = "";
                    // The daylight bands are checked in ascending order, each bound inclusive.
                    // With the default levels 5, 30 and 87, a value of 30 is dusk, 31 is daylight
                    // and 88 is brightsun.
                    if (value <= prefs.getInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5))
                        type = getString(R.string.dark_title);
                    else if (value <= prefs.getInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", 30))
                        type = getString(R.string.dusk_title);
                    else if (value <= prefs.getInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87))
                        type = getString(R.string.Daylight_title);
                    else
                        type = getString(R.string.brightsun_title);

                    getString(R.string.current_value_title);
                    String text = prefs.getInt("sensor" + lastPos + "SubSensorDaylightLastValue", 0)+" ("+type+")";
                }
                else if(lastSensorType == 8 || lastSensorType == 7 || lastSensorType == 1)
                {
                    Toast msg = Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_LONG);
                    msg.setGravity(Gravity.BOTTOM, 0, 300);
                    msg.show();
                }

                // The values on screen are refreshed after every read-only result, whatever the
                // sensor type.
                updateValues();
            }
            else
            {
                String message = getString(successMessageResId);

                // The sensor-specific message replaces the default taken from successMessageResId.
                if(lastSensorType == 80) // gyro zero
                {
                    message = getString(R.string.gyro_zero_success);
                }
                else if(lastSensorType == 9)
                {
                    message = getString(R.string.rtc_transmit_success);
                }
                else if(lastSensorType == 10)
                {
                    // The USB message uses the same port and "both below 1" rule as the stored
                    // preference above, so the toast matches what was saved.
                    if (lastThreshold5 == 1)
                    {
                        if (lastThreshold1 < 1 && lastThreshold2 < 1)
                            message = getString(R.string.success_usb_sensor_turned_off);
                        else
                            message = getString(R.string.success_usb_sensor_turned_on);
                    }
                    else
                    {
                        if (lastThreshold3 < 1 && lastThreshold4 < 1)
                            message = getString(R.string.success_usb_sensor_turned_off);
                        else
                            message = getString(R.string.success_usb_sensor_turned_on);
                    }
                }

                Toast msg = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                msg.setGravity(Gravity.BOTTOM, 0, 300);
                msg.show();
            }
        }
    }

    /**
     * All of the single-byte setters below keep only the low 8 bits of the value. For example, 300
     * is sent as 44, and -1 is sent as 0xFF.
     */
    private void setMotionLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        MotionLevelCharacteristic.setValue(data);
        // Each setter issues one writeCharacteristic call. Android's BluetoothGatt accepts only
        // one outstanding operation at a time, so callers must wait for the write callback before
        // calling the next setter.
        mBluetoothGatt.writeCharacteristic(MotionLevelCharacteristic);
    }

    private void setMotionDuration(int value)
    {
        byte b = (byte) (value & 0xFF);
        // The duration is sent as 4 bytes with the value in the last byte and the first three
        // bytes always zero. Values above 255 are truncated to their low byte.
        byte[] data = new byte[] { 0,0,0, b };

        MotionDurationCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(MotionDurationCharacteristic);
    }

    private void setMotionPower(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        MotionPowerCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(MotionPowerCharacteristic);
    }

    private void setUSBLeft1(int value)
    {
        byte[] data = new byte[] { (byte) (value & 0xFF) };

        USBTypeCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(USBTypeCharacteristic);
    }

    /**
     * Payload layout, 8 bytes: the year as 2 bytes from a 4-digit hex string, then one byte each
     * for month, day, hour, minute, second and week. For example, year 2024 becomes 0x07E8, so the
     * first two bytes are 0x07 and 0xE8.
     */
    private void setRTCTime(int year, int month, int day, int hour, int minute, int second, int week)
    {
        byte[] byteVal = HexToByte(IntToHex(year, 4));
        byte[] data = new byte[] { byteVal[0], byteVal[1], (byte) (month & 0xFF), (byte) (day & 0xFF), (byte) (hour & 0xFF), (byte) (minute & 0xFF), (byte) (second & 0xFF), (byte) (week & 0xFF) };

        RTCTimeCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(RTCTimeCharacteristic);
    }

    private void setTemperatureTopLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        TemperatureTopLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(TemperatureTopLevelCharacteristic);
    }

    private void setTemperatureLowLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        TemperatureLowLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(TemperatureLowLevelCharacteristic);
    }

    private void setHumidityTopLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        HumidityTopLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(HumidityTopLevelCharacteristic);
    }

    private void setHumidityLowLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        HumidityLowLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(HumidityLowLevelCharacteristic);
    }

    private void setDaylightDarkLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        CDSDarkValueCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(CDSDarkValueCharacteristic);
    }

    private void setDaylightDuskLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        CDSDuskValueCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(CDSDuskValueCharacteristic);
    }

    private void setDaylightDaylightLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        CDSDaylightValueCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(CDSDaylightValueCharacteristic);
    }

    private void setDaylightBrightsunLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        CDSBrightsunValueCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(CDSBrightsunValueCharacteristic);
    }

    private void setHeatTopLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        HeatTopLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(HeatTopLevelCharacteristic);
    }

    private void setHeatLowLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        HeatLowLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(HeatLowLevelCharacteristic);
    }

    private void setGyroAnyMotion(int value)
    {
        byte b = (byte) (value & 0xFF);
        // The gyro value is sent as two bytes, with a zero first byte and the value in the second.
        byte[] data = new byte[] { 0, b };

        GyroAnyMotionCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(GyroAnyMotionCharacteristic);
    }

    private void setGyroFlat(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { 0, b };

        GyroFlatCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(GyroFlatCharacteristic);
    }

    private void setGyroDuration(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { 0,0,0, b };

        GyroYTopLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(GyroYTopLevelCharacteristic);
    }

    private void setGyroZero(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        GyroSetZeroCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(GyroSetZeroCharacteristic);
    }

    private void setGyroYTopLevel(int value)
    {
        // ByteBuffer is big-endian by default, so the full int is sent as 4 bytes, most
        // significant first. For example, 258 becomes 00 00 01 02, and negative values are sent in
        // two's complement.
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();

        GyroYTopLevelCharacteristic.setValue(bytes);
        mBluetoothGatt.writeCharacteristic(GyroYTopLevelCharacteristic);
    }

    private void setGyroYLowLevel(int value)
    {
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();

        GyroYLowLevelCharacteristic.setValue(bytes);
        mBluetoothGatt.writeCharacteristic(GyroYLowLevelCharacteristic);
    }

}
