/*
 * Exercises DeviceActivity's Bluetooth jobs for sensor 0 once its power-connected switch is off.
 * Each test triggers a job from the screen, then plays the sensor with Robolectric's Bluetooth
 * shadows: it offers a fixed table of services on the newest BluetoothGatt and reports the
 * connection. Assertions read back what the app wrote through the shared characteristic map, the
 * latest written bytes, the toast, the stored preferences and the switch state. openBatterySensor
 * must run first, because it sets the screen and fills the map and service list that answer and
 * value rely on.
 */
package com.obrirex.all_in_sensor;

import static com.obrirex.all_in_sensor.GeneralFunctions.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Battery sensors (power connected switched off) over GATT: each job from its button, switch or
 * dialog, with Robolectric's Bluetooth shadows playing the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class GattTest {

    /**
     * Stored as sensor0Address; the app's connections are made to this remote device, and
     * latestGatt looks them up through it.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * The app's preferences, taken through Sensors so the assertions see what the app stored.
     */
    private final SharedPreferences prefs = Sensors.prefs();
    /**
     * Every characteristic of the table by UUID. The app writes into these very objects, so
     * value() returns what was last written to each, or null if nothing was.
     */
    private final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
    /**
     * One entry per service, offered again on every new connection by addServices.
     */
    private final List<BluetoothGattService> services = new ArrayList<>();
    private DeviceActivity screen;

    @Test
    public void motionThresholdsWriteLevelDurationAndPower() {
        openBatterySensor();
        AlertDialog d = dialog(R.id.thresholdButton1);
        // Medium sensitivity is expected to become level 1, and the second duration choice 30,
        // which is written as a four-byte big-endian count.
        d.findViewById(R.id.motionSensitivityMedium).performClick();
        d.findViewById(R.id.motionDurationRadioButton2).performClick();
        send(d);
        BluetoothGatt gatt = answer(true);

        // The password bytes are the first write of every chain; openBatterySensor stores 1234 as
        // SensorUserPassword.
        assertArrayEquals("1234".getBytes(), value(SETTINGS_UPC_UUID));
        assertArrayEquals(new byte[]{1}, value(PIR_SENSITIVITY_LEVEL_UUID));
        assertArrayEquals(new byte[]{0, 0, 0, 30}, value(PIR_DURATION_UUID));
        // The power byte 1 is the last write, after level and duration, and the connection is
        // closed once the chain ends.
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Thresholds set", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("sensor0SubSensorMotionSensitivity", -1));
        assertEquals(30, prefs.getInt("sensor0SubSensorMotionDuration", -1));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void motionSwitchTurnsThePirOn() {
        // The switch takes its values from stored settings, not from a dialog: level 2 and
        // duration 60 are written before power.
        prefs.edit().putInt("sensor0SubSensorMotionSensitivity", 2).putInt("sensor0SubSensorMotionDuration", 60).commit();
        openBatterySensor();
        click(R.id.SwitcherMotion);
        BluetoothGatt gatt = answer(true);

        assertArrayEquals(new byte[]{2}, value(PIR_SENSITIVITY_LEVEL_UUID));
        assertArrayEquals(new byte[]{0, 0, 0, 60}, value(PIR_DURATION_UUID));
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Motion sensor turned on", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("sensor0SubSensorMotion", false));
        assertTrue(checked(R.id.SwitcherMotion));

        // the next tap is the user's again: it opens a new connection
        click(R.id.SwitcherMotion);
        // The shadow device keeps every BluetoothGatt opened to it, so two entries show that the
        // second tap opened its own connection rather than reusing the closed one.
        assertEquals(2, shadowOf(adapter().getRemoteDevice(MAC)).getBluetoothGatts().size());
    }

    @Test
    public void heatSensitivityWritesTopThenLow() {
        openBatterySensor();
        // Heat sensitivity runs opposite to the top level: progress 75 is expected to write 30,
        // while the smoke switch test stores 25 and expects 90.
        AlertDialog d = dialog(R.id.thresholdButton7);
        ((SeekBar) d.findViewById(R.id.heatSensitivitySeekBar)).setProgress(75);
        send(d);
        BluetoothGatt gatt = answer(true);

        assertArrayEquals(new byte[]{30}, value(HEAT_TOP_LEVEL_UUID));
        // The low level 0 is written after the top level, and the raw progress 75, not the derived
        // level, is what gets stored.
        assertArrayEquals(new byte[]{0}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Thresholds set", ShadowToast.getTextOfLatestToast());
        assertEquals(75, prefs.getInt("sensor0SubSensorSmokeSensitivity", -1));
    }

    @Test
    public void smokeSwitchTurnsTheHeatSensorOn() {
        // The stored sensitivity 25 decides the top level written when the switch turns the sensor
        // on.
        prefs.edit().putInt("sensor0SubSensorSmokeSensitivity", 25).commit();
        openBatterySensor();
        click(R.id.SwitcherSmoke);
        BluetoothGatt gatt = answer(true);

        assertArrayEquals(new byte[]{90}, value(HEAT_TOP_LEVEL_UUID));
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Heat/smoke sensor turned on", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("sensor0SubSensorSmoke", false));
        assertTrue(checked(R.id.SwitcherSmoke));
    }

    @Test
    public void gyroThresholdsWriteAnyMotionDurationAndZero() {
        openBatterySensor();
        // Sensitivity 80 is expected as a two-byte big-endian any-motion threshold of 20, and
        // duration 5 as a four-byte big-endian value in GYRO_Y_TOP_LEVEL_UUID; the raw 80 and 5
        // are what is stored.
        AlertDialog d = dialog(R.id.thresholdButton8);
        ((SeekBar) d.findViewById(R.id.gyroSensitivitySeekBar)).setProgress(80);
        ((NumberPicker) d.findViewById(R.id.gyroDurationPicker)).setValue(5);
        send(d);
        BluetoothGatt gatt = answer(true);

        assertArrayEquals(new byte[]{0, 20}, value(GYRO_SENSOR_ANY_MOTION_THRESHOLD_BASE_UUID));
        assertArrayEquals(new byte[]{0, 0, 0, 5}, value(GYRO_Y_TOP_LEVEL_UUID));
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Thresholds set", ShadowToast.getTextOfLatestToast());
        assertEquals(80, prefs.getInt("sensor0SubSensor3GSensitivity", -1));
        assertEquals(5, prefs.getInt("sensor0SubSensor3GDuration", -1));
    }

    @Test
    public void gyroSwitchTurnsThe3GSensorOn() {
        // The stored 3G type 2 is the value the switch writes to turn the sensor on.
        prefs.edit().putInt("sensor0SubSensor3GType", 2).commit();
        openBatterySensor();
        click(R.id.Switcher3G);
        BluetoothGatt gatt = answer(true);

        // a power change writes only the zero characteristic: the type to turn on, 0 to turn off
        assertNull(value(GYRO_SENSOR_FLAT_THRESHOLD_BASE_UUID));
        assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("3G/gyro sensor turned on", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("sensor0SubSensor3G", false));
        assertTrue(checked(R.id.Switcher3G));
    }

    @Test
    public void gyroZeroButtonWritesTheZeroPoint() {
        openBatterySensor();
        // The zero button opens no dialog; the click alone starts a chain that writes the single
        // byte 1.
        click(R.id.thresholdButton8_1);
        BluetoothGatt gatt = answer(true);

        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(new byte[]{1}, value(GYRO_SET_ZERO_UUID));
        assertEquals("Gyro zero point set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void daylightThresholdsWriteDarkDuskDaylightBrightsun() {
        openBatterySensor();
        // Dusk picker value 3 is expected to be stored and written as level 20, while the range
        // bar pins give the dark level 25 and the daylight level 60 directly.
        AlertDialog d = dialog(R.id.thresholdButton4);
        ((NumberPicker) d.findViewById(R.id.daylightDuskPicker)).setValue(3);
        ((RangeBar) d.findViewById(R.id.rangebarDaylight)).setRangePinsByValue(25, 60);
        send(d);
        BluetoothGatt gatt = answer(true);

        // low, dusk, top, bright sun
        assertArrayEquals(new byte[]{25}, value(CDS_DARK_VALUE_UUID));
        assertArrayEquals(new byte[]{20}, value(CDS_DUSK_VALUE_UUID));
        assertArrayEquals(new byte[]{60}, value(CDS_DAYLIGHT_VALUE_UUID));
        // The chain ends with the bright sun value 127, which is not stored in the preferences.
        assertArrayEquals(new byte[]{127}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Thresholds set", ShadowToast.getTextOfLatestToast());
        assertEquals(20, prefs.getInt("sensor0SubSensorDaylightDuskLevel", -1));
        assertEquals(25, prefs.getInt("sensor0SubSensorDaylightLowLevel", -1));
        assertEquals(60, prefs.getInt("sensor0SubSensorDaylightTopLevel", -1));
    }

    @Test
    public void temperatureThresholdsWriteTopThenLow() {
        openBatterySensor();
        // The temperature pickers hold the degree plus 20, so picker 50 means 30 °C and picker 25
        // means 5 °C.
        AlertDialog d = dialog(R.id.thresholdButton5);
        ((NumberPicker) d.findViewById(R.id.temperatureTopLevelPicker)).setValue(30 + 20);
        ((NumberPicker) d.findViewById(R.id.temperatureLowLevelPicker)).setValue(5 + 20);
        send(d);
        BluetoothGatt gatt = answer(true);

        assertArrayEquals(new byte[]{0x1E}, value(TEMPERATURE_TOP_LEVEL_UUID));
        // The top level 30 is written before the low level, so 0x05 is the latest write seen on
        // the connection.
        assertArrayEquals(new byte[]{0x05}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Thresholds set", ShadowToast.getTextOfLatestToast());
        assertEquals(30, prefs.getInt("sensor0SubSensorTemperatureTopLevel", -1));
        assertEquals(5, prefs.getInt("sensor0SubSensorTemperatureLowLevel", -1));
    }

    @Test
    public void humidityThresholdsWriteTopThenLow() {
        openBatterySensor();
        // Humidity pickers carry no offset: 70 and 20 are written and stored as they are, top
        // first.
        AlertDialog d = dialog(R.id.thresholdButton6);
        ((NumberPicker) d.findViewById(R.id.humidityTopLevelPicker)).setValue(70);
        ((NumberPicker) d.findViewById(R.id.humidityLowLevelPicker)).setValue(20);
        send(d);
        BluetoothGatt gatt = answer(true);

        assertArrayEquals(new byte[]{70}, value(HUMIDITY_TOP_LEVEL_UUID));
        assertArrayEquals(new byte[]{20}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("Thresholds set", ShadowToast.getTextOfLatestToast());
        assertEquals(70, prefs.getInt("sensor0SubSensorHumidityTopLevel", -1));
        assertEquals(20, prefs.getInt("sensor0SubSensorHumidityLowLevel", -1));
    }

    @Test
    public void readButtonsStoreAndShowTheValueRead() {
        // The daylight sub-sensor is enabled here; with it, a read value of 100 is expected to
        // show as Bright sun.
        prefs.edit().putBoolean("sensor0SubSensorDaylight", true).commit();
        openBatterySensor();
        // The values the sensor holds for the three read buttons; each read stores its value as
        // the last value and shows it with its unit.
        chars.get(TEMPERATURE_GET_VALUE_UUID).setValue(new byte[]{23});
        chars.get(HUMIDITY_GET_VALUE_UUID).setValue(new byte[]{55});
        chars.get(CDS_GET_VALUE_UUID).setValue(new byte[]{100});

        click(R.id.thresholdButton5_1);
        answer(true);
        // Each read's end must leave its button enabled and its spinner hidden.
        assertUsable(R.id.thresholdButton5_1, R.id.loadingThresholdButton5_1);
        click(R.id.thresholdButton6_1);
        answer(true);
        assertUsable(R.id.thresholdButton6_1, R.id.loadingThresholdButton6_1);
        click(R.id.thresholdButton4_1);
        answer(true);
        assertUsable(R.id.thresholdButton4_1, R.id.loadingThresholdButton4_1);

        assertEquals(23, prefs.getInt("sensor0SubSensorTemperatureLastValue", -1));
        assertEquals(55, prefs.getInt("sensor0SubSensorHumidityLastValue", -1));
        assertEquals(100, prefs.getInt("sensor0SubSensorDaylightLastValue", -1));
        assertEquals("23°C", text(R.id.subSensorTemperatureValue));
        assertEquals("55%", text(R.id.subSensorHumidityValue));
        assertEquals("Bright sun", text(R.id.subSensorDaylightValue));

        // a sensor that does not answer: the timeout ends the read
        click(R.id.thresholdButton5_1);
        // This connection is never answered, so only waiting past the timeout ends the read, and
        // the stored value 23 stays.
        Sensors.idle(7000);
        assertEquals("Reading the temperature failed", ShadowToast.getTextOfLatestToast());
        assertUsable(R.id.thresholdButton5_1, R.id.loadingThresholdButton5_1);

        // a read that the sensor answers with an error: its stale value is neither stored nor shown
        ShadowToast.reset();
        BluetoothGattCharacteristic temperature = chars.get(TEMPERATURE_GET_VALUE_UUID);
        // The value is cleared before connecting, so the characteristic holds nothing until the
        // failure callback below.
        temperature.setValue((byte[]) null);
        click(R.id.thresholdButton5_1);
        BluetoothGatt gatt = latestGatt();
        addServices(gatt, true);
        shadowOf(gatt).notifyConnection(MAC);
        Sensors.idle(200);
        temperature.setValue(new byte[]{9});
        // Calling the activity's callback directly delivers value 9 with a failure status; the
        // read must count as failed even though the characteristic now carries a value.
        screen.mGattCallback.onCharacteristicRead(gatt, temperature, BluetoothGatt.GATT_FAILURE);
        Sensors.idle(7000);
        assertEquals(23, prefs.getInt("sensor0SubSensorTemperatureLastValue", -1));
        assertEquals("23°C", text(R.id.subSensorTemperatureValue));
        assertEquals("Reading the temperature failed", ShadowToast.getTextOfLatestToast());
    }

    private void assertUsable(int button, int spinner) {
        assertTrue(screen.findViewById(button).isEnabled());
        assertEquals(View.GONE, screen.findViewById(spinner).getVisibility());
    }

    @Test
    public void rtcButtonSendsTheDateAndTime() {
        openBatterySensor();
        click(R.id.thresholdButton9);
        Calendar now = Calendar.getInstance();
        BluetoothGatt gatt = answer(true);

        byte[] sent = shadowOf(gatt).getLatestWrittenBytes();
        int year = now.get(Calendar.YEAR);
        // The date and time go out as one 8-byte value.
        assertEquals(8, sent.length);
        // Only the first three bytes are compared: the year as two big-endian bytes, then the
        // month, which Calendar counts from 0, plus 1.
        assertArrayEquals(new byte[]{(byte) (year >> 8), (byte) year, (byte) (now.get(Calendar.MONTH) + 1)},
                new byte[]{sent[0], sent[1], sent[2]});
        assertEquals("Date and time sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usbSwitchesTurnTheOutputsOn() {
        openBatterySensor();
        // USB and USB2 each run their own chain ending with the power byte 1, and each stores its
        // own flag.
        click(R.id.SwitcherUSB);
        BluetoothGatt gatt = answer(true);

        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("USB output turned on", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("sensor0SubSensorUSB", false));

        // The toast is reset because the second job's toast has the same text as the first.
        ShadowToast.reset();
        click(R.id.SwitcherUSB2);
        answer(true);

        assertEquals("USB output turned on", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("sensor0SubSensorUSB2", false));
    }

    @Test
    public void aFailedWriteStopsTheChainWithoutSuccess() {
        openBatterySensor();
        // The dialog is sent unchanged, so whatever thresholds it opens with are attempted.
        send(dialog(R.id.thresholdButton5));
        BluetoothGatt gatt = latestGatt();
        addServices(gatt, true);
        shadowOf(gatt).notifyConnection(MAC);
        // The failure is set after the connection is reported but before idling, so the first
        // write of the chain already fails.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        Sensors.idle(6000);

        // Only the password write was attempted; the chain stops there, so the low level is never
        // written and no threshold is stored.
        assertArrayEquals("1234".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertNull(value(TEMPERATURE_LOW_LEVEL_UUID));
        assertEquals("Setting the thresholds failed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("sensor0SubSensorTemperatureTopLevel"));
    }

    @Test
    public void aSensorWithoutThePasswordCharacteristicIsDisconnected() {
        openBatterySensor();
        click(R.id.thresholdButton9);
        // Without the settings service the password characteristic is missing: nothing is written,
        // and the connection is closed.
        BluetoothGatt gatt = answer(false);

        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isClosed());
        // Only the success toast is ruled out; any failure text passes.
        assertFalse("Date and time sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnansweredPowerChangeRestoresTheSwitch() {
        openBatterySensor();
        click(R.id.SwitcherSmoke);
        // The connection is never answered; after the wait, the switch must be back off, the
        // connection closed and no flag stored.
        Sensors.idle(6000);

        assertFalse(checked(R.id.SwitcherSmoke));
        assertEquals("Turning on the sensor failed", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(latestGatt()).isClosed());
        assertFalse(prefs.getBoolean("sensor0SubSensorSmoke", false));
    }

    // sensor 0 with an address and the user password; the user switches "power connected" off
    private void openBatterySensor() {
        // Sensors.store returns an editor, so the address and password are committed together with
        // sensor 0's entry.
        Sensors.store(0, "Hall", 31).putString("sensor0Address", MAC).putString("SensorUserPassword", "1234").commit();
        // Bluetooth is switched on in the shadow adapter before the screen opens.
        shadowOf(adapter()).setEnabled(true);
        screen = Sensors.open().get();
        click(R.id.switchPowerConnected);
        // Each row holds the service UUID followed by its characteristics; all of them get read
        // and write properties with no permissions.
        for (UUID[] s : new UUID[][]{
                {PIR_UUID, PIR_SENSITIVITY_LEVEL_UUID, PIR_DURATION_UUID, PIR_TRIGGER_COUNT_UUID, PIR_POWER_UUID},
                {TEMPERATURE_UUID, TEMPERATURE_GET_VALUE_UUID, TEMPERATURE_TOP_LEVEL_UUID, TEMPERATURE_LOW_LEVEL_UUID},
                {HUMIDITY_UUID, HUMIDITY_GET_VALUE_UUID, HUMIDITY_TOP_LEVEL_UUID, HUMIDITY_LOW_LEVEL_UUID},
                {USB_UUID, USB_OUTPUT_TYPE_UUID},
                {HEAT_UUID, HEAT_TOP_LEVEL_UUID, HEAT_LOW_LEVEL_UUID},
                {GYRO_UUID, GYRO_SENSOR_ANY_MOTION_THRESHOLD_BASE_UUID, GYRO_SENSOR_FLAT_THRESHOLD_BASE_UUID, GYRO_Y_TOP_LEVEL_UUID,
                        GYRO_Y_LOW_LEVEL_UUID, GYRO_Z_TOP_LEVEL_UUID, GYRO_Z_LOW_LEVEL_UUID, GYRO_SET_ZERO_UUID},
                {CDS_UUID, CDS_GET_VALUE_UUID, CDS_DARK_VALUE_UUID, CDS_DUSK_VALUE_UUID, CDS_DAYLIGHT_VALUE_UUID, CDS_BRIGHTSUN_VALUE_UUID},
                {RTC_UUID, RTC_SET_DATE_TIME_UUID},
                {SETTINGS_UUID, SETTINGS_UPC_UUID}}) {
            BluetoothGattService service = new BluetoothGattService(s[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < s.length; i++) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(s[i],
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
                service.addCharacteristic(c);
                chars.put(s[i], c);
            }
            services.add(service);
        }
    }

    // the sensor accepts the connection the app opened and plays along until the chain ends
    private BluetoothGatt answer(boolean withPassword) {
        // The newest BluetoothGatt is the one the job just opened.
        BluetoothGatt gatt = latestGatt();
        addServices(gatt, withPassword);
        // Reporting the connection starts the app's side of the exchange, and the long idle lets
        // the chain run to its end.
        shadowOf(gatt).notifyConnection(MAC);
        Sensors.idle(7000);
        return gatt;
    }

    private void addServices(BluetoothGatt gatt, boolean withPassword) {
        for (BluetoothGattService s : services) {
            // Leaving out the settings service removes SETTINGS_UPC_UUID, the characteristic the
            // password is written to.
            if (withPassword || !s.getUuid().equals(SETTINGS_UUID)) shadowOf(gatt).addDiscoverableService(s);
        }
    }

    private BluetoothGatt latestGatt() {
        // The shadow device lists every BluetoothGatt opened to MAC in order, so the last one is
        // the newest; an empty list would throw.
        List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(MAC)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private byte[] value(UUID uuid) {
        return chars.get(uuid).getValue();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs what the click queued before the test inspects the screen.
        Sensors.idle(0);
    }

    private AlertDialog dialog(int button) {
        click(button);
        // The dialog the button just showed is the latest one shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void send(AlertDialog d) {
        // The positive button sends the dialog's current values.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sensors.idle(0);
    }

    private boolean checked(int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
