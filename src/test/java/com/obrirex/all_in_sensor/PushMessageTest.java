/*
 * Hands hand-built push messages to MyFBService and checks what they leave behind: values in the
 * app's preferences, boolean trigger keys raised to true and, where a sensor screen is open, what
 * DeviceActivity shows. start builds a fresh service for each test and registers the listener that
 * collects raised keys into fired. Any true written after that lands in fired, whether the service
 * or a test's own setup writes it. send turns a notification type and name/value pairs into
 * message data, so each test is a series of sends with assertions after each.
 */
package com.obrirex.all_in_sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Push messages handed to MyFBService as its host does, checked by what they store and trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final SharedPreferences prefs = Sensors.prefs();
    // trigger keys seen turning true; those an open DeviceActivity clears at once are checked by
    // what the screen shows instead, since it may clear them before this listener looks
    private final Set<String> fired = new HashSet<>();
    // held here: the preferences keep their listeners only weakly
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences p, String key) {
            // Only values that are Boolean true count; keys turned false, removed (getAll then
            // gives null) or holding other types are skipped.
            if (p.getAll().get(key) == Boolean.TRUE) fired.add(key);
        }
    };
    private MyFBService service;

    @Before
    public void start() {
        // create() runs the service's onCreate first; registering the listener only afterwards
        // keeps keys raised during start-up out of fired.
        service = Robolectric.buildService(MyFBService.class).create().get();
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Fields alternate name and value: send("fetch_values", "sensor_type", "temp") yields
     * {notification_type=fetch_values, sensor_type=temp}. An odd count throws
     * ArrayIndexOutOfBoundsException at fields[i + 1], and a repeated name keeps its last value.
     */
    private void send(String type, String... fields) {
        Map<String, String> data = new HashMap<>();
        data.put("notification_type", type);
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        // Called directly on the test thread, so the assertions after send see whatever the
        // handler wrote before returning.
        service.onMessageReceived(new RemoteMessage("server", data, null));
    }

    private static Set<String> keys(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /**
     * A foreign mail only raises PlayTestPing. The second mail matches the stored one except for
     * letter case and starts the add flow, so the mails are compared ignoring case.
     */
    @Test
    public void addToCentralOnlyForTheCentralsMail() {
        prefs.edit().putString("centralIDMail", "Owner@Example.com").commit();
        send("add_to_central", "email", "someone@example.com", "token", "T1");
        // remove both checks that PlayTestPing was raised and drops it, so the next line can
        // demand that nothing else was.
        assertTrue(fired.remove("PlayTestPing"));
        assertEquals(keys(), fired);

        send("add_to_central", "email", "OWNER@example.COM", "token", "T2");
        assertEquals(keys("PlayTestPing", "AddCentral", "UpdateStatus"), fired);
        assertEquals("T2", prefs.getString("AddCentralToken", ""));
    }

    /**
     * Only the open sensor's screen reacts: a fetch for position 2 leaves sensor 1's spinner
     * hidden, while one for position 1 shows it and disables thresholdButton5_1. The spinner is
     * looked up once and read after each send.
     */
    @Test
    public void fetchValuesShowsLoadingOnTheOpenSensorOnly() {
        Sensors.store(1, "Hall", 31).commit();
        DeviceActivity device = Sensors.open().get();
        View loading = device.findViewById(R.id.loadingThresholdButton5_1);

        send("fetch_values", "sensor_type", "temp", "sensor_pos", "2");
        assertEquals(View.GONE, loading.getVisibility());

        send("fetch_values", "sensor_type", "temp", "sensor_pos", "1");
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertFalse(device.findViewById(R.id.thresholdButton5_1).isEnabled());
        assertTrue(fired.contains("FetchValues"));
        assertEquals("temp", prefs.getString("FetchValuesSensorType", ""));
    }

    /**
     * Times are in milliseconds: A is one minute old, B sixteen minutes, and C has none. A and C
     * survive and are renumbered 1 and 2, so C's token and OS move from slot 3 to slot 2; the
     * cut-off lies between one and sixteen minutes.
     */
    @Test
    public void getReceiversKeepsRecentOrUntimedOnesElseRemovesAll() {
        long now = System.currentTimeMillis();
        send("get_receivers", "central_id", "C1", "receiver_count", "3",
                "receiver_token1", "A", "receiver_os1", "android", "receiver_time1", "" + (now - 60000),
                "receiver_token2", "B", "receiver_os2", "ios", "receiver_time2", "" + (now - 16 * 60000),
                "receiver_token3", "C", "receiver_os3", "ios", "receiver_time3", "");
        assertEquals(2, prefs.getInt("ReceiverCount", -1));
        assertEquals("A", prefs.getString("receiver1Token", ""));
        assertEquals("C", prefs.getString("receiver2Token", ""));
        assertEquals("ios", prefs.getString("receiver2OS", ""));
        assertTrue(fired.contains("refreshMain"));

        // With its only receiver twenty minutes old, the list is emptied: the count becomes 0 and
        // the receiver1Token stored by the first message is removed.
        send("get_receivers", "central_id", "C1", "receiver_count", "1",
                "receiver_token1", "A", "receiver_os1", "android", "receiver_time1", "" + (now - 20 * 60000));
        assertEquals(0, prefs.getInt("ReceiverCount", -1));
        assertFalse(prefs.contains("receiver1Token"));
    }

    @Test
    public void forceUpdateAndNewTokenRaiseTheirTriggers() {
        send("force_update");
        assertEquals(keys("PlayTestPing", "UpdateStatus"), fired);

        service.onNewToken("NEW");
        assertEquals("NEW", prefs.getString("fbToken", ""));
        assertTrue(fired.contains("UpdateTokenDB"));
    }

    /**
     * "fire" maps to sensor 1's Smoke keys; the window 22:15 to 06:45 crosses midnight and is
     * stored as sent, field by field.
     */
    @Test
    public void setTimerStoresTheWindowAndTheOpenScreenShowsTheToast() {
        Sensors.store(1, "Hall", 31).commit();
        Sensors.open();
        send("set_timer", "sensor_type", "fire", "sensor_pos", "1", "timer_enable", "1",
                "start_hour", "22", "start_minute", "15", "end_hour", "6", "end_minute", "45");
        assertTrue(prefs.getBoolean("sensor1SubSensorSmokeTimer", false));
        assertEquals(22, prefs.getInt("sensor1SubSensorSmokeTimerStartHour", 0));
        assertEquals(45, prefs.getInt("sensor1SubSensorSmokeTimerEndMinute", 0));
        assertEquals(1, prefs.getInt("SendUpdateValuesPos", -1));
        assertTrue(fired.containsAll(keys("SetTimerFinished2", "SendUpdateValues")));
        assertEquals("Timer changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autorefreshAndThresholdsAreHandedOn() {
        Sensors.store(3, "Hall", 31).commit();
        Button autoRefresh = Sensors.open().get().findViewById(R.id.autoRefreshButton);
        assertEquals("AUTO REFRESH\n(10 s)", autoRefresh.getText().toString());
        send("set_autorefresh", "sensor_pos", "3", "duration", "30");
        assertEquals("AUTO REFRESH\n(30 s)", autoRefresh.getText().toString());
        assertEquals(30, prefs.getInt("SetAutorefreshFinishedDur", 0));
        assertEquals(3, prefs.getInt("SetAutorefreshFinishedPos", 0));

        // Empty threshold values are stored as 0 rather than skipped, as the -1 default in the
        // reads shows. This message is for sensor 2 while sensor 3's screen is open.
        send("set_thresholds", "sensor_type", "temp", "sensor_pos", "2", "value1", "28", "value2", "5",
                "value3", "", "value4", "", "value5", "", "value6", "", "value7", "", "value8", "9");
        assertEquals(2, prefs.getInt("SetThresholdsPos", 0));
        assertEquals("temp", prefs.getString("SetThresholdsSensorType", ""));
        assertEquals(28, prefs.getInt("SetThresholdsValue1", -1));
        assertEquals(0, prefs.getInt("SetThresholdsValue3", -1));
        assertEquals(9, prefs.getInt("SetThresholdsValue8", -1));
        assertTrue(fired.containsAll(keys("SetAutorefreshFinished2", "SetThresholds", "SetThresholds2")));
    }

    @Test
    public void switchSensorUpdatesTheOpenScreenOrHandsTheSwitchOn() {
        Sensors.store(1, "Hall", 31).commit();
        SwitchCompat humidity = Sensors.open().get().findViewById(R.id.SwitcherHumidity);
        assertTrue(humidity.isChecked());

        send("switch_sensor", "main_type", "ais", "sensor_type", "hum", "sensor_state", "0", "sensor_pos", "1");
        assertFalse(humidity.isChecked());
        assertFalse(prefs.getBoolean("sensor1SubSensorHumidity", true));
        assertTrue(fired.containsAll(keys("SendUpdateValues", "refreshMain")));

        fired.clear();
        // A motion switch is not applied here, so no sensor1SubSensorMotion key is written.
        // Instead the type is stored and SwitchSubsensor and SwitchSubsensorNewState are raised
        // beside PlayTestPing.
        send("switch_sensor", "main_type", "ais", "sensor_type", "motion", "sensor_state", "1", "sensor_pos", "1");
        assertEquals(keys("PlayTestPing", "SwitchSubsensor", "SwitchSubsensorNewState"), fired);
        assertEquals("motion", prefs.getString("SwitchSubsensorType", ""));
        assertFalse(prefs.contains("sensor1SubSensorMotion"));

        fired.clear();
        // For main_type tc, position 1 disables sensorTC1Enabled. Refreshes are then asked for
        // through CheckUpdateTC, refreshSensorsMain with type tc, and refreshMain.
        send("switch_sensor", "main_type", "tc", "sensor_type", "", "sensor_state", "0", "sensor_pos", "1");
        assertFalse(prefs.getBoolean("sensorTC1Enabled", true));
        assertEquals("tc", prefs.getString("refreshSensorsMainType", ""));
        assertTrue(fired.containsAll(keys("CheckUpdateTC", "refreshSensorsMain", "refreshMain")));
    }

    @Test
    public void switchTcByMidWhenEnabledAndNewer() {
        long now = System.currentTimeMillis();
        // TC MIDs 80 and 82 sit at indexes 0 and 1. The messages give an empty sensor_pos and mid
        // 82, so index 1 is found by MID and its preset timer 45 becomes TurnTCOnTimer.
        prefs.edit().putInt("sensorTC0MID", 80).putInt("sensorTC1MID", 82).putInt("sensorTC1PresetTimer", 45)
                .putLong("lastSwitchMessageTime", now - 60000).commit();
        send("switch_tc", "sensor_state", "1", "sensor_pos", "", "sensor_mid", "82", "time", "" + now / 1000);
        assertTrue(fired.contains("TurnTCOn"));
        assertEquals(82, prefs.getInt("TurnTCOnMID", 0));
        assertEquals(45, prefs.getInt("TurnTCOnTimer", 0));

        fired.clear();
        // A time 120000 below now, earlier than the seeded last switch time of now - 60000, raises
        // no TurnTCOff.
        send("switch_tc", "sensor_state", "0", "sensor_pos", "", "sensor_mid", "82", "time", "" + (now - 120000));
        assertFalse(fired.contains("TurnTCOff"));

        // With TC 1 disabled even a current time is refused; enabling it again at the next step
        // lets the same message through.
        prefs.edit().putBoolean("sensorTC1Enabled", false).commit();
        send("switch_tc", "sensor_state", "0", "sensor_pos", "", "sensor_mid", "82", "time", "" + now);
        assertFalse(fired.contains("TurnTCOff"));

        prefs.edit().putBoolean("sensorTC1Enabled", true).commit();
        send("switch_tc", "sensor_state", "0", "sensor_pos", "", "sensor_mid", "82", "time", "" + now);
        assertTrue(fired.contains("TurnTCOff"));
        assertEquals(82, prefs.getInt("TurnTCOffMID", 0));
    }

    @Test
    public void switchPpTakesThePresetTimerOfItsMid() {
        // The same MID lookup applies to PP: 152 is at index 1, so sensorPP1PresetTimer 12 becomes
        // TurnPPOnTimer.
        prefs.edit().putInt("sensorPP0MID", 150).putInt("sensorPP1MID", 152).putInt("sensorPP1PresetTimer", 12).commit();
        send("switch_pp", "sensor_state", "1", "sensor_pos", "", "sensor_mid", "152", "time", "" + System.currentTimeMillis());
        assertTrue(fired.contains("TurnPPOn"));
        assertEquals(152, prefs.getInt("TurnPPOnMID", 0));
        assertEquals(12, prefs.getInt("TurnPPOnTimer", 0));
    }

    @Test
    public void presetsOnlyWhenNewerThanTheLastForThatMid() {
        long now = System.currentTimeMillis();
        // Last preset times are kept per MID: with lastPresetTCMessageTime82 at now, a message
        // with time now is refused and one with now + 1 is accepted, so a preset must be strictly
        // newer.
        prefs.edit().putLong("lastPresetTCMessageTime82", now).commit();
        send("preset_tc", "preset_time", "60", "sensor_pos", "", "sensor_mid", "82", "time", "" + now);
        assertFalse(fired.contains("SetPresetTC"));
        send("preset_tc", "preset_time", "60", "sensor_pos", "", "sensor_mid", "82", "time", "" + (now + 1));
        assertTrue(fired.contains("SetPresetTC"));
        assertEquals(60, prefs.getInt("SetPresetTCTimer", 0));

        // No last preset time was seeded for PP, so a message with time now is accepted.
        send("preset_pp", "preset_time", "15", "sensor_pos", "", "sensor_mid", "152", "time", "" + now);
        assertTrue(fired.contains("SetPresetPP"));
        assertEquals(152, prefs.getInt("SetPresetPPMID", 0));
        assertEquals(15, prefs.getInt("SetPresetPPTimer", 0));
    }

    @Test
    public void missingFieldOrBadNumberIsCaughtAndTheNextMessageWorks() {
        // sensor_pos is missing here and "x7" below is not a number. send returns normally both
        // times, so these failures are caught inside onMessageReceived.
        send("fetch_values", "sensor_type", "temp");
        send("set_timer", "sensor_type", "motion", "sensor_pos", "1", "timer_enable", "1",
                "start_hour", "x7", "start_minute", "0", "end_hour", "8", "end_minute", "0");
        // Neither failed message wrote anything, not even the sensor type that was present.
        assertFalse(prefs.contains("FetchValuesSensorType"));
        assertFalse(prefs.contains("sensor1SubSensorMotionTimer"));
        assertFalse(fired.contains("SetTimerFinished"));

        send("fetch_values", "sensor_type", "hum", "sensor_pos", "4");
        assertEquals(4, prefs.getInt("FetchValuesPos", 0));
        assertEquals("hum", prefs.getString("FetchValuesSensorType", ""));
    }
}
