/*
 * Builds a query from the intent extras, downloads the value rows for one sensor on a pooled
 * background task, and turns each row into a line of time and value that the main thread shows in
 * a plain list. Download or parse failures only shorten or empty the list.
 */
package com.obrirex.all_in_sensor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shows the values of one type ("light", "temp" or "hum") of one sensor over the last hours, one
 * line per value with its time.
 */
public class GraphActivity extends AppCompatActivity {

    private ListView valueList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        valueList = new ListView(this);
        setContentView(valueList);

        final String type = getIntent().getStringExtra("EXTRA_TYPE");
        // Extras are concatenated unencoded, and a missing one becomes the text null in the query.
        final String url = GeneralFunctions.getValuesServer(getApplicationContext()) + "getvaluesgraph2.php?cid=" + getIntent().getStringExtra("EXTRA_CENTRAL_ID")
                + "&mid=" + getIntent().getStringExtra("EXTRA_MID") + "&type=" + type + "&interval=" + getIntent().getStringExtra("EXTRA_INTERVAL");

        Utils.executeAsyncTask(new AsyncTask<String, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(String... params) {
                ArrayList<String> lines = new ArrayList<>();
                HttpParams httpParameters = new BasicHttpParams();
                // Both the connect and the read wait give up after 4 seconds.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
                HttpConnectionParams.setSoTimeout(httpParameters, 4000);
                try {
                    // BasicResponseHandler throws on a status of 300 or above, which the outer
                    // catch only logs, leaving the list empty.
                    String result = new DefaultHttpClient(httpParameters).execute(new HttpGet(url), new BasicResponseHandler());
                    JSONArray rows = new JSONObject(result).getJSONArray("ais_sensor_values");
                    // Any type other than light or hum reads the temperature column.
                    String field = type.equals("light") ? "ais_light" : type.equals("hum") ? "ais_hum" : "ais_temp";
                    for (int i = 0; i < rows.length(); i++) {
                        // a row with a bad value or time is left out
                        try {
                            JSONObject row = rows.getJSONObject(i);
                            int value = Integer.parseInt(row.getString(field));
                            // Temperatures arrive in Celsius and are converted to the chosen unit,
                            // e.g. 20 shows as 68°F when imperial.
                            String text = type.equals("temp") ? GeneralFunctions.formatTemperatureValue(getApplicationContext(), value) + GeneralFunctions.getTemperatureUnit(getApplicationContext())
                                    : type.equals("hum") ? value + "%" : "" + value;
                            // The server time is in seconds, so it is scaled to milliseconds; e.g.
                            // 60 becomes 60000.
                            lines.add(GeneralFunctions.getDate(Long.parseLong(row.getString("time")) * 1000, "dd.MM.yyyy HH:mm") + "   " + text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e("GraphValues", "" + e);
                }
                return lines;
            }

            @Override
            protected void onPostExecute(ArrayList<String> lines) {
                // Runs on the main thread, so the view can be touched here; an empty list simply
                // shows no rows.
                valueList.setAdapter(new ArrayAdapter<>(GraphActivity.this, android.R.layout.simple_list_item_1, lines));
            }
        });
    }
}
