/*
 * Walks from the sensor list to one sensor's screen and back. Two sensors are stored at positions
 * 0 and 1, and MainActivity lists both by caption. Choosing position 1 stores it as LastDeviceOpen
 * and starts DeviceActivity. That screen shows the chosen sensor's title and stored values, and
 * its back button starts MainActivity again and finishes.
 */
package com.obrirex.all_in_sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void choosingAStoredSensorOpensItsScreenAndBackReturns() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AllInSensor_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("ValuesServer", "http://127.0.0.1:9/").putString("sensor0Caption", "Hall").putInt("sensor0MID", 31)
                .putString("sensor1Caption", "Garage").putInt("sensor1MID", 7)
                .putInt("sensor1SubSensorTemperatureLastValue", 21).putInt("sensor1SubSensorHumidityLastValue", 48).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is the first child of the content view; its item 1 is the caption with the MID
        // padded to two digits, so 7 gives "Garage (07)".
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Garage (07)", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, prefs.getInt("LastDeviceOpen", -1));

        // Robolectric only records the started intent, so the device screen is built here from
        // that intent to follow the navigation.
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, next).setup();
        DeviceActivity device = controller.get();
        assertEquals("Garage (07)", ((Toolbar) device.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("21°C", ((TextView) device.findViewById(R.id.subSensorTemperatureValue)).getText().toString());
        assertEquals("48%", ((TextView) device.findViewById(R.id.subSensorHumidityValue)).getText().toString());

        device.findViewById(R.id.backButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(device).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, device.isFinishing());
    }
}
