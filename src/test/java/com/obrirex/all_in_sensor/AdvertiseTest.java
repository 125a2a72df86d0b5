package com.obrirex.all_in_sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The advertise path of a powered sensor (MID 31 at position 0): each job from its button, switch
 * or dialog to the decrypted advertisement, then the scanner's answer key or the timeout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdvertiseTest.Radio.class)
public class AdvertiseTest {

    // the radio: Robolectric 4.18's advertiser shadow records only the 3-argument startAdvertising,
    // and the app calls the 4-argument one (with a scan response)
    @Implements(BluetoothLeAdvertiser.class)
    public static class Radio {
        static final List<AdvertiseData> sent = new ArrayList<>();
        @RealObject BluetoothLeAdvertiser real;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scan, AdvertiseCallback callback) {
            sent.add(data);
            reflector(Advertiser.class, real).startAdvertising(settings, data, scan, callback);
        }
    }

    @ForType(BluetoothLeAdvertiser.class)
    interface Advertiser {
        @Direct
        void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scan, AdvertiseCallback callback);
    }

    private DeviceActivity a;

    @Before
    public void storeSensor() {
        Radio.sent.clear();
        Sensors.store(0, "Hall", 31).putBoolean("sensor0SubSensorDaylight", true).putBoolean("sensor0SubSensor3G", true)
                .putBoolean("sensor0SubSensorMotion", true).putBoolean("sensor0SubSensorSmoke", true).commit();
    }

    private void open() {
        a = Sensors.open().get();
    }

    // the manufacturer data of the last advertisement
    private byte[] manufacturerData() {
        return Radio.sent.get(Radio.sent.size() - 1).getManufacturerSpecificData().get(0x1122);
    }

    // the 16-byte block before the trailing 0x01, decrypted with the stored secret key, as hex
    private String block() throws Exception {
        byte[] m = manufacturerData();
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Sensors.prefs().getString("secretKey", "").getBytes(), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(Arrays.copyOfRange(m, m.length - 17, m.length - 1))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private AlertDialog dialog(int button) {
        a.findViewById(button).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private View in(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    private void send(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sensors.idle(1100);
    }

    private void answer(String key) {
        Sensors.prefs().edit().putBoolean(key, true).commit();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    // a tap on a switch, then the 1 s until the advertisement starts
    private void tap(int id) {
        a.findViewById(id).performClick();
        Sensors.idle(1100);
    }

    private boolean stored(String key) {
        return Sensors.prefs().getBoolean("sensor0" + key, false);
    }

    private int storedInt(String key) {
        return Sensors.prefs().getInt("sensor0" + key, -1);
    }

    @Test
    public void temperatureThresholdsAreSentAndStoredOnTheAnswer() throws Exception {
        open();
        AlertDialog d = dialog(R.id.thresholdButton5);
        ((NumberPicker) in(d, R.id.temperatureLowLevelPicker)).setValue(25);
        ((NumberPicker) in(d, R.id.temperatureTopLevelPicker)).setValue(50);
        ((NumberPicker) in(d, R.id.temperatureCorrectionPicker)).setValue(12);
        send(d);
        assertEquals("1f" + "31" + "05" + "1e" + "05000000" + "00" + "00000000000000", block());
        assertTrue(Sensors.prefs().getBoolean("waitingForTemperatureWrite0", false));
        assertTrue(Sensors.prefs().getBoolean("waitingForSuccess", false));

        answer("TemperatureWriteSuccess");
        assertEquals("Thresholds set", toast());
        assertEquals(5, storedInt("SubSensorTemperatureLowLevel"));
        assertEquals(30, storedInt("SubSensorTemperatureTopLevel"));
        assertEquals(2, storedInt("SubSensorTemperatureCorrection"));
    }

    @Test
    public void humidityThresholdsAreSentAndStoredOnTheAnswer() throws Exception {
        open();
        AlertDialog d = dialog(R.id.thresholdButton6);
        ((NumberPicker) in(d, R.id.humidityLowLevelPicker)).setValue(20);
        ((NumberPicker) in(d, R.id.humidityTopLevelPicker)).setValue(70);
        send(d);
        assertEquals("1f" + "32" + "14" + "46" + "05000000" + "00" + "00000000000000", block());

        answer("HumidityWriteSuccess");
        assertEquals("Thresholds set", toast());
        assertEquals(20, storedInt("SubSensorHumidityLowLevel"));
        assertEquals(70, storedInt("SubSensorHumidityTopLevel"));
    }

    @Test
    public void daylightThresholdsAreSentAndStoredOnTheAnswer() throws Exception {
        open();
        AlertDialog d = dialog(R.id.thresholdButton4);
        ((NumberPicker) in(d, R.id.daylightDuskPicker)).setValue(2);
        ((RangeBar) in(d, R.id.rangebarDaylight)).setRangePinsByValue(20, 70);
        send(d);
        // low, dusk, top, bright sun, zero field, power on, write
        assertEquals("1f" + "30" + "14" + "0a" + "46" + "7f" + "00000000" + "01" + "00" + "00000000", block());

        answer("DaylightWriteSuccess");
        assertEquals("Thresholds set", toast());
        assertEquals(10, storedInt("SubSensorDaylightDuskLevel"));
        assertEquals(20, storedInt("SubSensorDaylightLowLevel"));
        assertEquals(70, storedInt("SubSensorDaylightTopLevel"));
    }

    @Test
    public void daylightSwitchOffIsSentAndStoredOnTheAnswer() throws Exception {
        open();
        tap(R.id.SwitcherDaylight);
        assertEquals("1f" + "30" + "0f" + "1e" + "50" + "7f" + "00000000" + "00" + "00" + "00000000", block());
        assertTrue(Sensors.prefs().getBoolean("waitingForDaylightPower0", false));

        answer("DaylightPowerSuccess");
        assertEquals("Daylight sensor turned off", toast());
        assertFalse(stored("SubSensorDaylight"));
        assertFalse(a.findViewById(R.id.thresholdButton4).isEnabled());
    }

    @Test
    public void motionThresholdsAreSentAndStoredOnTheAnswer() throws Exception {
        open();
        AlertDialog d = dialog(R.id.thresholdButton1);
        ((RadioGroup) in(d, R.id.motionSensitivityRadioGroup)).check(R.id.motionSensitivityHigh);
        ((RadioGroup) in(d, R.id.motionDurationRadioGroup)).check(R.id.motionDurationRadioButton2);
        send(d);
        // sensitivity, "01", duration 30 little-endian, power on
        assertEquals("1f" + "34" + "02" + "01" + "1e000000" + "01" + "00000000000000", block());

        answer("MotionWriteSuccess");
        assertEquals("Thresholds set", toast());
        assertEquals(2, storedInt("SubSensorMotionSensitivity"));
        assertEquals(30, storedInt("SubSensorMotionDuration"));
    }

    @Test
    public void motionSwitchOffIsSentAndStoredOnTheAnswer() throws Exception {
        open();
        tap(R.id.SwitcherMotion);
        assertEquals("1f" + "34" + "00" + "01" + "0f000000" + "00" + "00000000000000", block());

        answer("MotionPowerSuccess");
        assertEquals("Motion sensor turned off", toast());
        assertFalse(stored("SubSensorMotion"));
    }

    @Test
    public void heatSensitivityIsSentAndStoredOnTheAnswer() throws Exception {
        open();
        AlertDialog d = dialog(R.id.thresholdButton7);
        ((SeekBar) in(d, R.id.heatSensitivitySeekBar)).setProgress(70);
        send(d);
        // 250 - 70 = 180, power on
        assertEquals("1f" + "35" + "b4" + "01" + "000000000000000000000000", block());

        answer("HeatWriteSuccess");
        assertEquals("Thresholds set", toast());
        assertEquals(70, storedInt("SubSensorSmokeSensitivity"));
        assertTrue(stored("SubSensorSmoke"));
    }

    @Test
    public void heatSwitchOffIsSentAndStoredOnTheAnswer() throws Exception {
        open();
        tap(R.id.SwitcherSmoke);
        assertEquals("1f" + "35" + "c8" + "00" + "000000000000000000000000", block());

        answer("HeatPowerSuccess");
        assertEquals("Heat/smoke sensor turned off", toast());
        assertFalse(stored("SubSensorSmoke"));
    }

    @Test
    public void gyroThresholdsAreSentAndStoredOnTheAnswer() throws Exception {
        open();
        AlertDialog d = dialog(R.id.thresholdButton8);
        ((RadioGroup) in(d, R.id.gyroTypeRadioGroup)).check(R.id.gyroTypeFlat);
        ((SeekBar) in(d, R.id.gyroSensitivitySeekBar)).setProgress(50);
        ((NumberPicker) in(d, R.id.gyroDurationPicker)).setValue(5);
        send(d);
        // rotation 35 and acceleration 22 little-endian, type 2, duration 5 little-endian
        assertEquals("1f" + "33" + "2300" + "1600" + "02" + "05000000" + "0000000000", block());

        answer("3GWriteSuccess");
        assertEquals("Thresholds set", toast());
        assertEquals(2, storedInt("SubSensor3GType"));
        assertEquals(50, storedInt("SubSensor3GSensitivity"));
        assertEquals(5, storedInt("SubSensor3GDuration"));
    }

    @Test
    public void gyroSwitchOffIsSentAndStoredOnTheAnswer() throws Exception {
        open();
        tap(R.id.Switcher3G);
        assertEquals("1f" + "33" + "2300" + "1600" + "00" + "03000000" + "0000000000", block());

        answer("3GPowerSuccess");
        assertEquals("3G/gyro sensor turned off", toast());
        assertFalse(stored("SubSensor3G"));
    }

    @Test
    public void gyroZeroIsSentAndConfirmed() throws Exception {
        open();
        a.findViewById(R.id.thresholdButton8_1).performClick();
        Sensors.idle(1100);
        assertEquals("1f" + "33" + "2300" + "1600" + "01" + "03000000" + "0000000000", block());

        answer("3GWriteSuccess");
        assertEquals("Gyro zero point set", toast());
    }

    @Test
    public void rtcSendsThePhonesDateAndTime() throws Exception {
        open();
        String before = GeneralFunctions.getDateHexValue(a, false);
        a.findViewById(R.id.thresholdButton9).performClick();
        String after = GeneralFunctions.getDateHexValue(a, false);
        Sensors.idle(1100);
        String sent = block();
        assertTrue(sent, sent.equals("1f36" + before + "000000000000") || sent.equals("1f36" + after + "000000000000"));

        answer("RTCWriteSuccess");
        assertEquals("Date and time sent", toast());
    }

    @Test
    public void usbOutputOneIsSentAndStoredOnTheAnswer() throws Exception {
        open();
        tap(R.id.SwitcherUSB);
        assertEquals("1f" + "37" + "03000000" + "01000000" + "00" + "0000000000", block());

        answer("USBWriteSuccess");
        assertEquals("USB output turned on", toast());
        assertTrue(stored("SubSensorUSB"));
        assertFalse(stored("SubSensorUSB2"));
    }

    @Test
    public void usbOutputTwoIsSentAndStoredOnTheAnswer() throws Exception {
        open();
        tap(R.id.SwitcherUSB2);
        assertEquals("1f" + "37" + "00000200" + "00000100" + "00" + "0000000000", block());

        answer("USBWriteSuccess");
        assertEquals("USB output turned on", toast());
        assertTrue(stored("SubSensorUSB2"));
        assertFalse(stored("SubSensorUSB"));
    }

    @Test
    public void irSwitchIsSentAndStoredOnTheAnswer() throws Exception {
        open();
        tap(R.id.SwitcherIR);
        assertEquals("1f" + "38" + "01" + "00000000000000000000000000", block());

        answer("IRPowerSuccess");
        assertEquals("IR switch turned on", toast());
        assertTrue(stored("SubSensorIR"));
    }

    @Test
    public void temperatureReadShowsTheNewValueWithUnitAndCorrection() throws Exception {
        Sensors.prefs().edit().putInt("sensor0SubSensorTemperatureCorrection", -1).putInt("sensor0SubSensorTemperatureLowLevel", -8)
                .putInt("sensor0SubSensorTemperatureTopLevel", -2).commit();
        open();
        a.findViewById(R.id.thresholdButton5_1).performClick();
        Sensors.idle(1100);
        // the stored thresholds go along, below zero as one byte each
        assertEquals("1f" + "31" + "f8" + "fe" + "05000000" + "01" + "00000000000000", block());
        assertTrue(Sensors.prefs().getBoolean("waitingForTemperatureRead0", false));

        Sensors.prefs().edit().putInt("sensor0SubSensorTemperatureLastValue", 22).commit();
        answer("TemperatureReadSuccess");
        assertEquals("21°C", ((TextView) a.findViewById(R.id.subSensorTemperatureValue)).getText().toString());
        assertTrue(a.findViewById(R.id.thresholdButton5_1).isEnabled());
    }

    @Test
    public void humidityReadShowsTheNewValueWithUnitAndCorrection() throws Exception {
        Sensors.prefs().edit().putInt("sensor0SubSensorHumidityCorrection", 2).commit();
        open();
        a.findViewById(R.id.thresholdButton6_1).performClick();
        Sensors.idle(1100);
        assertEquals("1f" + "32" + "0a" + "5a" + "05000000" + "01" + "00000000000000", block());

        Sensors.prefs().edit().putInt("sensor0SubSensorHumidityLastValue", 55).commit();
        answer("HumidityReadSuccess");
        assertEquals("57%", ((TextView) a.findViewById(R.id.subSensorHumidityValue)).getText().toString());
    }

    @Test
    public void daylightReadShowsTheNewLevel() throws Exception {
        open();
        a.findViewById(R.id.thresholdButton4_1).performClick();
        Sensors.idle(1100);
        assertEquals("1f" + "30" + "0f" + "1e" + "50" + "7f" + "00000000" + "01" + "01" + "00000000", block());

        Sensors.prefs().edit().putInt("sensor0SubSensorDaylightLastValue", 100).commit();
        answer("DaylightReadSuccess");
        assertEquals("Bright sun", ((TextView) a.findViewById(R.id.subSensorDaylightValue)).getText().toString());
    }

    @Test
    public void daylightDialogRefreshReadsAndMarksTheValueOnTheRangeBar() throws Exception {
        open();
        AlertDialog d = dialog(R.id.thresholdButton4);
        in(d, R.id.daylightThresholdRefresh).performClick();
        Sensors.idle(1100);
        assertEquals("1f" + "30" + "0f" + "1e" + "50" + "7f" + "00000000" + "01" + "01" + "00000000", block());
        assertFalse(in(d, R.id.daylightThresholdRefresh).isEnabled());

        Sensors.prefs().edit().putInt("sensor0SubSensorDaylightLastValue", 40).commit();
        answer("DaylightReadSuccess");
        assertTrue(in(d, R.id.daylightThresholdRefresh).isEnabled());
        assertEquals("Daylight", ((TextView) a.findViewById(R.id.subSensorDaylightValue)).getText().toString());
    }

    @Test
    public void noAnswerToASwitchShowsTheFailureAndPutsTheSwitchBack() throws Exception {
        open();
        tap(R.id.SwitcherUSB);
        Sensors.idle(14000);
        assertEquals("Turning on the sensor failed", toast());
        assertFalse(((CompoundButton) a.findViewById(R.id.SwitcherUSB)).isChecked());
        assertFalse(stored("SubSensorUSB"));
        assertFalse(Sensors.prefs().getBoolean("waitingForSuccess", true));

        // the next tap is sent again
        tap(R.id.SwitcherUSB2);
        assertEquals("1f" + "37" + "00000200" + "00000100" + "00" + "0000000000", block());
    }

    @Test
    public void noAnswerToAReadShowsTheFailureAfterSixSeconds() throws Exception {
        open();
        a.findViewById(R.id.thresholdButton5_1).performClick();
        Sensors.idle(6100);
        assertEquals("Reading the temperature failed", toast());
        assertTrue(a.findViewById(R.id.thresholdButton5_1).isEnabled());
    }

    @Test
    public void noAnswerToThresholdsShowsTheFailureAndKeepsTheStoredValues() throws Exception {
        open();
        AlertDialog d = dialog(R.id.thresholdButton6);
        ((NumberPicker) in(d, R.id.humidityTopLevelPicker)).setValue(70);
        send(d);
        Sensors.idle(14000);
        assertEquals("Setting the thresholds failed", toast());
        assertEquals(-1, storedInt("SubSensorHumidityTopLevel"));
    }

    @Test
    public void theCounterRisesByOnePerMessageAndWrapsAfter255() throws Exception {
        Sensors.prefs().edit().putInt("MessageCount", 254).commit();
        open();
        tap(R.id.SwitcherIR);
        byte[] m = manufacturerData();
        // network ID, 01, MID, counter, the 16-byte block, 01
        assertArrayEquals((Sensors.prefs().getString("UserNetworkID", "") + "\u0001\u001f").getBytes(), Arrays.copyOf(m, 6));
        assertEquals((byte) 255, m[6]);
        assertEquals(24, m.length);
        assertEquals(1, m[23]);
        answer("IRPowerSuccess");
        tap(R.id.SwitcherIR);
        assertEquals(1, manufacturerData()[6]);
    }

    @Test
    public void nothingIsSentWhenAdvertisingIsUnsupported() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        open();
        tap(R.id.SwitcherIR);
        Sensors.idle(14000);
        assertTrue(Radio.sent.isEmpty());
        assertEquals("Turning on the sensor failed", toast());
    }
}
