/*
 * Drives the app end to end under Robolectric. A local ValuesServer is filled with six readings
 * for central C100, sensor MID 31, and the shared preferences point the app at that server and
 * describe sensor 0. MainActivity's list is then clicked, and DeviceActivity is launched from the
 * captured intent. After waiting for the graph download, the test prints the toolbar title, every
 * switch state and the three value labels, then renders the window to a PNG.
 */
package com.obrirex.all_in_sensor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import valuesserver.ValuesServer;

/**
 * The start: runs the app under Robolectric as its host, from MainActivity with one stored
 * sensor, opens that sensor and prints what its screen shows; saves target/device-screen.png.
 * mvn -B -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        // the start example: one sensor, and the values server stand-in holding its last hour
        ValuesServer server = new ValuesServer(0);
        long now = System.currentTimeMillis() / 1000;
        // Six readings 600 seconds apart, from now back to now minus 3000, in the argument order
        // central, MID, time, temperature, light, humidity: temperature alternates 20 and 21,
        // light stays 40, and humidity rises from 50 to 55.
        for (int i = 0; i < 6; i++) server.addReading("C100", 31, now - i * 600, 20 + i % 2, 40, 50 + i);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AllInSensor_Prefs", Context.MODE_PRIVATE);
        // The URL carries the port the server reports, and centralID plus sensor0MID 31 match the
        // readings above; commit writes synchronously, so both activities read these values at
        // setup.
        prefs.edit().putString("ValuesServer", "http://127.0.0.1:" + server.getPort() + "/i/ais/").putString("centralID", "C100")
                .putString("sensor0Caption", "Living room").putInt("sensor0MID", 31).putInt("sensor0SubSensorTemperatureLastValue", 21)
                .putInt("sensor0SubSensorHumidityLastValue", 48).putInt("sensor0SubSensorDaylightLastValue", 40)
                .putBoolean("sensor0SubSensorDaylight", true).putBoolean("sensor0SubSensorMotion", true).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is taken as the first child of the content frame, so MainActivity is expected
        // to set a bare ListView as its content.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity lists: " + list.getAdapter().getItem(0));
        // Under Robolectric the click only records the intent, so DeviceActivity is built from it
        // by hand.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();

        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, open).setup().get();
        // The graph download runs off the main thread: up to 50 rounds of 100 ms, about five
        // seconds, each idling the main looper so the posted result is applied, until list
        // position 0 has temperatures.
        for (int i = 0; i < 50 && GeneralFunctions.aTemps.get(0) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Toolbar: " + ((Toolbar) device.findViewById(R.id.toolbar)).getTitle());
        int[] switches = {R.id.switchPowerConnected, R.id.SwitcherTemp, R.id.SwitcherHumidity, R.id.SwitcherDaylight, R.id.SwitcherMotion,
                R.id.SwitcherSmoke, R.id.SwitcherSmokeAlarm, R.id.Switcher3G, R.id.SwitcherSabotage, R.id.SwitcherMagnet, R.id.SwitcherRTC,
                R.id.SwitcherUSB, R.id.SwitcherUSB2, R.id.SwitcherIR, R.id.SwitcherEmergency};
        for (int id : switches) {
            CompoundButton s = device.findViewById(id);
            System.out.println("  " + s.getText() + ": " + (s.isChecked() ? "on" : "off"));
        }
        System.out.println("Temperature: " + ((TextView) device.findViewById(R.id.subSensorTemperatureValue)).getText());
        System.out.println("Humidity: " + ((TextView) device.findViewById(R.id.subSensorHumidityValue)).getText());
        System.out.println("Daylight: " + ((TextView) device.findViewById(R.id.subSensorDaylightValue)).getText());
        System.out.println("Graph values downloaded: " + GeneralFunctions.aTemps.get(0));

        View root = device.getWindow().getDecorView();
        // Drawing yields real pixels only because the class runs in native graphics mode; the
        // bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/device-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/device-screen.png");
        server.stop();
    }
}
