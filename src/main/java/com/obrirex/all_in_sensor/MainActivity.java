/*
 * Lists each stored sensor by caption and two-digit MID, rebuilt on every start, and on a tap
 * saves the tapped row as the last opened device before opening DeviceActivity.
 */
package com.obrirex.all_in_sensor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the stored sensors; choosing one opens its screen.
 */
public class MainActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private ListView sensorList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("AllInSensor_Prefs", Context.MODE_PRIVATE);

        sensorList = new ListView(this);
        setContentView(sensorList);

        sensorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row index equals storage position because onStart adds sensors in order from 0.
                prefs.edit().putInt("LastDeviceOpen", position).commit();

                startActivity(new Intent(MainActivity.this, DeviceActivity.class));
                overridePendingTransition(R.anim.push_right_in_fast, R.anim.slide_none);
            }
        });
    }

    @Override
    protected void onStart() {
        // Rebuilt here rather than in onCreate, so sensors added or renamed elsewhere show when
        // this screen returns.
        super.onStart();

        // sensors are stored at positions 0, 1, 2, ... each with its MID
        ArrayList<String> sensors = new ArrayList<>();
        // Stops at the first position without a MID key.
        for (int pos = 0; prefs.contains("sensor" + pos + "MID"); pos++) {
            int mid = GeneralFunctions.getSensorMID(getApplicationContext(), pos);
            // Pads MIDs below 10 with a zero, so 7 shows as (07); a missing caption shows as
            // empty.
            sensors.add(prefs.getString("sensor" + pos + "Caption", "") + " (" + (mid < 10 ? "0" + mid : "" + mid) + ")");
        }
        sensorList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sensors));
    }
}
