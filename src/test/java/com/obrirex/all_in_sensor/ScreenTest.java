/*
 * Drives DeviceActivity, the screen of one stored sensor, under Robolectric. Each test seeds a
 * sensor with Sensors.store and opens the screen, then taps views, fills dialogs or raises
 * preference keys. It checks the views, the stored values, the toasts and the next started
 * activity. trigger imitates the app-wide signals by writing a key false then true, and press
 * confirms a dialog and runs the main looper. changes collects the boolean keys the screen raises,
 * and background reads the drawable resource a view was styled with. Timed behaviour such as
 * spinners and auto-refresh timeouts is checked by advancing the main looper's clock through
 * Sensors.idle.
 */
package com.obrirex.all_in_sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The sensor screen itself: opening, plain switches, timers, auto refresh, last messages, the
 * 4GS TC buttons, the app-wide keys and back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final SharedPreferences prefs = Sensors.prefs();

    /**
     * The false write comes first because preferences notify listeners only when a value changes;
     * without it, a key left true by an earlier trigger would reach no listener. Separate commits
     * are needed, since within one editor the second put replaces the first.
     */
    private static void trigger(String key) {
        Sensors.prefs().edit().putBoolean(key, false).commit();
        Sensors.prefs().edit().putBoolean(key, true).commit();
    }

    // the dialog handles its button on the main looper
    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks already due without moving the looper's clock.
        Sensors.idle(0);
    }

    /**
     * Robolectric records the resource a drawable was inflated from, so row styles are compared by
     * drawable id, such as R.drawable.entry_layout2_disabled for a switched-off row.
     */
    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String text(DeviceActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Records, from this call on, every key whose new value is Boolean true, so keys raised while
     * the screen opened are not in the list. The getAll check comes first because getBoolean
     * throws ClassCastException on a key holding another type.
     */
    private List<String> changes() {
        final List<String> keys = new ArrayList<>();
        prefs.registerOnSharedPreferenceChangeListener(listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences p, String key) {
                if (p.getAll().get(key) instanceof Boolean && p.getBoolean(key, false)) keys.add(key);
            }
        });
        return keys;
    }

    /**
     * Keeps the listener from changes referenced while it stays registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Test
    public void opensWithStoredStatesValuesArmedColoursAndKeptKeys() {
        Sensors.store(2, "Hall", 5).putBoolean("TemperatureImperial", true)
                .putInt("sensor2SubSensorTemperatureLastValue", 20).putInt("sensor2SubSensorTemperatureCorrection", 2)
                .putInt("sensor2SubSensorHumidityLastValue", 48).putInt("sensor2SubSensorHumidityCorrection", -3)
                .putInt("sensor2SubSensorDaylightLastValue", 3).putBoolean("sensor2SubSensorHumidity", false)
                .putBoolean("sensor2SubSensorMotion", true).putBoolean("sensor2SubSensorMotionTimer", true)
                .putBoolean("SensorsArmed", true).putInt("SensorsArmedType", 1).commit();

        DeviceActivity a = Sensors.open().get();

        // The title pads the MID to two digits: 5 gives "Hall (05)".
        assertEquals("Hall (05)", ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        // 20 °C converts to 68 °F, and the correction 2 added to that gives 70°F; humidity 48 with
        // correction -3 gives 45%.
        assertEquals("70°F", text(a, R.id.subSensorTemperatureValue));
        assertEquals("45%", text(a, R.id.subSensorHumidityValue));
        assertEquals("Dark", text(a, R.id.subSensorDaylightValue));
        assertTrue(((SwitchCompat) a.findViewById(R.id.SwitcherMotion)).isChecked());
        // A row that is on takes entry_layout2_2 and one that is off takes entry_layout2_disabled;
        // humidity being off also disables threshold button 6.
        assertEquals(R.drawable.entry_layout2_2, background(a.findViewById(R.id.entryFieldMotion)));
        assertFalse(((SwitchCompat) a.findViewById(R.id.SwitcherHumidity)).isChecked());
        assertEquals(R.drawable.entry_layout2_disabled, background(a.findViewById(R.id.entryFieldHumidity)));
        assertFalse(a.findViewById(R.id.thresholdButton6).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pictoTimerMotionOn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pictoTimerMotionOff).getVisibility());
        // Armed with type 1, the screen shows a background colour and last-messages style that
        // differ from the unarmed screen in the next test, and it shows the auto-refresh row.
        assertEquals(0x198F166D, ((ColorDrawable) a.findViewById(R.id.mainBackground).getBackground()).getColor());
        assertEquals(R.drawable.entry_addbutton_text_local, background(a.findViewById(R.id.lastMessagesText)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.autoRefreshContainer).getVisibility());

        // The secretKey of 16 characters and the UserNetworkID of 4 exist after the first open.
        // They are captured before a second open, which must leave both unchanged.
        String key = prefs.getString("secretKey", "");
        String networkID = prefs.getString("UserNetworkID", "");
        assertEquals(16, key.length());
        assertEquals(4, networkID.length());
        Sensors.open();
        assertEquals(key, prefs.getString("secretKey", ""));
        assertEquals(networkID, prefs.getString("UserNetworkID", ""));
    }

    @Test
    public void notArmedModeThreeLocksTheSwitchesAndBleErrorHidesTheRows() {
        // Unarmed with sensor0LastMode 3, the switches are disabled and the button rows and
        // auto-refresh row are hidden, while the power info line shows.
        Sensors.store(0, "Hall", 31).putInt("sensor0LastMode", 3).commit();
        DeviceActivity a = Sensors.open().get();
        assertFalse(a.findViewById(R.id.SwitcherTemp).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.bottomButtonsTemperature).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.powerConnectedInfo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.autoRefreshContainer).getVisibility());
        assertEquals(0xFFEDF3E9, ((ColorDrawable) a.findViewById(R.id.mainBackground).getBackground()).getColor());
        assertEquals(R.drawable.entry_addbutton_text, background(a.findViewById(R.id.lastMessagesText)));

        // The screen picks up mode 2 and the lost BLE advertising only when refreshSensors is
        // raised. The switches and button rows return and the BLE error text shows, while auto
        // refresh stays hidden for the still unarmed sensor.
        prefs.edit().putInt("sensor0LastMode", 2).putBoolean("CanAdvertiseBLE", false).commit();
        trigger("refreshSensors");
        assertTrue(a.findViewById(R.id.SwitcherTemp).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottomButtonsTemperature).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bleAdvertiseErrorText).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.powerConnectedInfo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.autoRefreshContainer).getVisibility());
    }

    @Test
    public void rotationRefreshesTheValues() {
        Sensors.store(0, "Hall", 31).commit();
        ActivityController<DeviceActivity> controller = Sensors.open();
        // The value changes after opening and no key is raised, so the 25°C seen after the
        // configuration change comes from the screen reloading stored values at that point.
        prefs.edit().putInt("sensor0SubSensorTemperatureLastValue", 25).commit();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals("25°C", text(controller.get(), R.id.subSensorTemperatureValue));
    }

    @Test
    public void plainSwitchesStoreRestyleToastAndAskToSendTheValues() {
        Sensors.store(1, "Hall", 31).commit();
        DeviceActivity a = Sensors.open().get();
        List<String> fired = changes();

        // Turning temperature off stores false, shows a toast and restyles the row. It also
        // disables thresholdButton5_1 and raises SendUpdateValues for position 1.
        a.findViewById(R.id.SwitcherTemp).performClick();
        assertFalse(prefs.getBoolean("sensor1SubSensorTemperature", true));
        assertEquals("Temperature sensor turned off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.entry_layout2_disabled, background(a.findViewById(R.id.entryFieldTemp)));
        assertFalse(a.findViewById(R.id.thresholdButton5_1).isEnabled());
        assertTrue(fired.contains("SendUpdateValues"));
        assertEquals(1, prefs.getInt("SendUpdateValuesPos", -1));

        int[] ids = {R.id.SwitcherHumidity, R.id.SwitcherSabotage, R.id.SwitcherMagnet, R.id.SwitcherEmergency, R.id.SwitcherRTC};
        String[] keys = {"Humidity", "Sabotage", "Magnet", "Emergency", "RTC"};
        String[] names = {"Humidity sensor", "Sabotage contact", "Magnet contact", "Emergency alarm", "Real-time clock"};
        for (int i = 0; i < ids.length; i++) {
            CompoundButton s = a.findViewById(ids[i]);
            s.performClick();
            // The default given to getBoolean is the opposite of the checked state, so a state
            // that was never written fails here instead of passing by default.
            assertEquals(s.isChecked(), prefs.getBoolean("sensor1SubSensor" + keys[i], !s.isChecked()));
            assertEquals(names[i] + (s.isChecked() ? " turned on" : " turned off"), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(R.drawable.entry_layout2_2, background(a.findViewById(R.id.entryFieldMagnet)));

        // The smoke instant-alarm switch is tapped only after smoke is stored as on and
        // refreshSensors has reloaded the screen.
        prefs.edit().putBoolean("sensor1SubSensorSmoke", true).commit();
        trigger("refreshSensors");
        a.findViewById(R.id.SwitcherSmokeAlarm).performClick();
        assertTrue(prefs.getBoolean("sensor1SubSensorSmokeInstantAlarm", false));

        a.findViewById(R.id.switchPowerConnected).performClick();
        assertFalse(prefs.getBoolean("sensor1PowerConnected", true));
        assertEquals(a.getString(R.string.info_battery_connected), text(a, R.id.powerConnectedInfo));
    }

    @Test
    public void timerDialogStoresTheWindowAndShowsThePictogram() {
        Sensors.store(0, "Hall", 31).commit();
        DeviceActivity a = Sensors.open().get();
        List<String> fired = changes();

        // Enabling the 3G timer with start hour 22 and end minute 30 stores those fields and
        // raises CheckTimer. A first enable toasts "Timer enabled" and shows pictoTimer3GOn2 in
        // place of the off pictogram.
        a.findViewById(R.id.timerButton3G).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switchTimerEnabled)).setChecked(true);
        ((TimePicker) dialog.findViewById(R.id.startTimePicker)).setHour(22);
        ((TimePicker) dialog.findViewById(R.id.endTimePicker)).setMinute(30);
        press(dialog);

        assertTrue(prefs.getBoolean("sensor0SubSensor3GTimer", false));
        assertEquals(22, prefs.getInt("sensor0SubSensor3GTimerStartHour", 0));
        assertEquals(30, prefs.getInt("sensor0SubSensor3GTimerEndMinute", 0));
        assertTrue(fired.contains("CheckTimer"));
        assertEquals("Timer enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pictoTimer3GOn2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pictoTimer3GOff).getVisibility());

        // The reopened dialog is preloaded with the stored start hour, and confirming an already
        // enabled timer toasts "Timer changed".
        a.findViewById(R.id.timerButton3G).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(22, ((TimePicker) dialog.findViewById(R.id.startTimePicker)).getHour());
        press(dialog);
        assertEquals("Timer changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoRefreshRequestIsAnsweredOrTimesOut() {
        Sensors.store(0, "Hall", 31).commit();
        DeviceActivity a = Sensors.open().get();
        List<String> fired = changes();

        a.findViewById(R.id.autoRefreshButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.autorefreshRadioButton2)).setChecked(true);
        press(dialog);
        assertEquals(30, prefs.getInt("waitingForAutorefreshValue", 0));
        assertEquals(0, prefs.getInt("waitingForAutorefreshPos", -1));
        assertTrue(fired.contains("StartAutorefresh"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadingButtonAutorefresh).getVisibility());
        assertFalse(a.findViewById(R.id.autoRefreshButton).isEnabled());

        // the answer, as the app's scanner gives it
        prefs.edit().putInt("sensor0AutoRefreshValue", 30).commit();
        trigger("AutoRefreshSuccess2");
        assertEquals("Auto refresh interval set", ShadowToast.getTextOfLatestToast());
        assertEquals("AUTO REFRESH\n(30 s)", ((Button) a.findViewById(R.id.autoRefreshButton)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.loadingButtonAutorefresh).getVisibility());
        // Ten seconds of looper time pass and the success toast is still the latest, so the answer
        // stopped the timeout.
        Sensors.idle(10000);
        assertEquals("Auto refresh interval set", ShadowToast.getTextOfLatestToast());

        // A second request gets no answer: within 10 s the failure toast appears,
        // waitingForAutorefresh is cleared and the button is enabled again.
        a.findViewById(R.id.autoRefreshButton).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog());
        Sensors.idle(10000);
        assertEquals("Setting the auto refresh interval failed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("waitingForAutorefresh", true));
        assertTrue(a.findViewById(R.id.autoRefreshButton).isEnabled());
    }

    @Test
    public void lastMessagesShowInStoredOrderUntilAGap() {
        // Slots 01, 02 and 04 are filled and 03 is not. Reading stops at the first empty slot, so
        // two lines show, in slot order.
        Sensors.store(0, "Hall", 31).putLong("sensor0LastMessageTime01", 1765500000000L).putString("sensor0LastMessageText01", "Motion")
                .putLong("sensor0LastMessageTime02", 1765400000000L).putString("sensor0LastMessageText02", "Sabotage")
                .putLong("sensor0LastMessageTime04", 1765300000000L).putString("sensor0LastMessageText04", "After the gap").commit();
        DeviceActivity a = Sensors.open().get();

        a.findViewById(R.id.sensorMessagesButton).performClick();
        LinearLayout lines = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.messagesContainer);
        assertEquals(2, lines.getChildCount());
        assertEquals("Motion", ((TextView) lines.getChildAt(0).findViewById(R.id.message)).getText().toString());
        // The expected time is built with the same getDate call and pattern, with date and time on
        // two lines, so no particular formatted string is fixed in the test.
        assertEquals(GeneralFunctions.getDate(1765400000000L, "dd.MM.yyyy\nHH:mm:ss"),
                ((TextView) lines.getChildAt(1).findViewById(R.id.time)).getText().toString());
        assertEquals(View.GONE, lines.getChildAt(0).findViewById(R.id.vertLine).getVisibility());

        // A zero time in slot 01 counts as empty, so no lines show although slot 02 is still
        // filled, and emptyText replaces the container.
        prefs.edit().putLong("sensor0LastMessageTime01", 0).commit();
        a.findViewById(R.id.sensorMessagesButton).performClick();
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyText).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.messagesContainer).getVisibility());
    }

    @Test
    public void tcButtonsAskTheCentralToSwitchTheOutput() {
        Sensors.store(3, "Hall", 31).commit();
        DeviceActivity a = Sensors.open().get();
        List<String> fired = changes();

        // On sensor 3, with no preset seeded, the TC on button raises Set4GSTC with power true,
        // position 3 and timer 30; the off button writes power false and timer 0.
        a.findViewById(R.id.button4gsTCOn).performClick();
        assertTrue(fired.contains("Set4GSTC"));
        assertTrue(prefs.getBoolean("Set4GSTCPower", false));
        assertEquals(3, prefs.getInt("Set4GSTCPos", -1));
        assertEquals(30, prefs.getInt("Set4GSTCTimer", -1));

        a.findViewById(R.id.button4gsTCOff).performClick();
        assertFalse(prefs.getBoolean("Set4GSTCPower", true));
        assertEquals(0, prefs.getInt("Set4GSTCTimer", -1));
    }

    @Test
    public void appWideKeysUpdateTheScreen() {
        Sensors.store(0, "Hall", 31).putBoolean("sensor0SubSensorDaylight", true).commit();
        DeviceActivity a = Sensors.open().get();

        // A fetch for position 0 and temp shows the spinner on thresholdButton5_1; after 5000 ms
        // of looper time without an answer it is hidden again.
        prefs.edit().putInt("FetchValuesPos", 0).putString("FetchValuesSensorType", "temp").commit();
        trigger("FetchValues2");
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadingThresholdButton5_1).getVisibility());
        Sensors.idle(5000);
        assertEquals(View.GONE, a.findViewById(R.id.loadingThresholdButton5_1).getVisibility());
        // Type "all" shows spinners on other rows too, checked after 500 ms of looper time.
        prefs.edit().putString("FetchValuesSensorType", "all").commit();
        trigger("FetchValues2");
        Sensors.idle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadingThresholdButton4_1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadingThresholdButton6_1).getVisibility());

        // NewMessage2 and refreshSensors each reload stored values and switch states into the open
        // screen.
        prefs.edit().putInt("sensor0SubSensorHumidityLastValue", 61).putBoolean("sensor0SubSensorMotion", true).commit();
        trigger("NewMessage2");
        assertEquals("61%", text(a, R.id.subSensorHumidityValue));
        assertTrue(((SwitchCompat) a.findViewById(R.id.SwitcherMotion)).isChecked());

        prefs.edit().putBoolean("sensor0SubSensorMotion", false).putInt("sensor0SubSensorHumidityLastValue", 62)
                .putBoolean("sensor0SubSensorRTC", false).commit();
        trigger("refreshSensors");
        assertFalse(((SwitchCompat) a.findViewById(R.id.SwitcherMotion)).isChecked());
        assertFalse(((SwitchCompat) a.findViewById(R.id.SwitcherRTC)).isChecked());
        assertEquals("62%", text(a, R.id.subSensorHumidityValue));
        // the user's next tap after the refresh is sent
        a.findViewById(R.id.SwitcherMotion).performClick();
        assertEquals("Turning on sensor...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

        // SetTimerFinished toasts "Timer changed" and shows the smoke timer pictogram seeded just
        // before.
        prefs.edit().putBoolean("sensor0SubSensorSmokeTimer", true).commit();
        trigger("SetTimerFinished");
        assertEquals("Timer changed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pictoTimerSmokeOn2).getVisibility());

        trigger("stopFetchUpdates");
        // The screen resets the key to false after handling it.
        assertFalse(prefs.getBoolean("stopFetchUpdates", true));

        // startAlarm2 leaves the screen: MainActivity starts and this one finishes.
        trigger("startAlarm2");
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyReturnsToTheSensorList() {
        Sensors.store(0, "Hall", 31).commit();
        DeviceActivity a = Sensors.open().get();
        // The system back key starts MainActivity and finishes the screen.
        a.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
