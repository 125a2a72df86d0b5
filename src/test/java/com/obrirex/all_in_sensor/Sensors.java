package com.obrirex.all_in_sensor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Test helpers: the app's preferences, a stored sensor, its screen and the main looper's clock.
 */
class Sensors {

    /**
     * Each test gets a fresh application, so these preferences start empty every test.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AllInSensor_Prefs", Context.MODE_PRIVATE);
    }

    // stores a sensor at pos as the one to open; the values server points at a closed port here
    static SharedPreferences.Editor store(int pos, String caption, int mid) {
        // This field is static and outlives a test, so it is cleared to start each screen from
        // scratch.
        GeneralFunctions.aTemps.clear();
        return prefs().edit().putString("ValuesServer", "http://127.0.0.1:9/").putInt("LastDeviceOpen", pos)
                .putString("sensor" + pos + "Caption", caption).putInt("sensor" + pos + "MID", mid);
    }

    /**
     * Created, started and resumed, so the screen is ready for clicks.
     */
    static ActivityController<DeviceActivity> open() {
        return Robolectric.buildActivity(DeviceActivity.class).setup();
    }

    /**
     * Advances the main looper's clock and runs whatever falls due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
