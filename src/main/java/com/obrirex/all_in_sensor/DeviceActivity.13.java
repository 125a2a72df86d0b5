package com.obrirex.all_in_sensor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends AppCompatActivity {

    private int lastPos;
    private SharedPreferences prefs;
    private Vibrator vib;

    public Handler progressHandler;
    public Runnable progressRunnable;

    private boolean waitingManualRead = false;

    private HttpClient httpclient;
    private JsonGetValuesTask getValuesTask;
    private String jsonResult;
    private int gError;
    private int gErrorCount;

    /**
     * Shows a dialog to edit the daily activation window of one sub-sensor of the sensor at
     * lastPos and saves it to preferences.
     */
    private void showTimer(final int sensorType){

        AlertDialog.Builder alert = new AlertDialog.Builder(DeviceActivity.this);
        alert.setTitle(getString(R.string.activation_time));

        View dialogView = getLayoutInflater().inflate(R.layout.timer_dialog, null);

        TextView timerDescription = (TextView) dialogView.findViewById(R.id.timerDescription);

        final TimePicker startTimePicker = (TimePicker) dialogView.findViewById(R.id.startTimePicker);
        final TimePicker endTimePicker = (TimePicker) dialogView.findViewById(R.id.endTimePicker);
        final SwitchCompat switchTimerEnabled = (SwitchCompat) dialogView.findViewById(R.id.switchTimerEnabled);

        boolean isSensorTimerEnabled = false;
        int startHour = 0;
        int startMinute = 0;
        int endHour = 0;
        int endMinute = 0;

        // sensorType selects the preference key prefix: 1 is Motion, 8 is 3G and 7 is Smoke. Any
        // other value leaves the timer disabled with all times at 0.
        if (sensorType == 1){
            isSensorTimerEnabled = prefs.getBoolean("sensor" + lastPos + "SubSensorMotionTimer", false);
            startHour = prefs.getInt("sensor" + lastPos + "SubSensorMotionTimerStartHour", 0);
            startMinute = prefs.getInt("sensor" + lastPos + "SubSensorMotionTimerStartMinute", 0);
            endHour = prefs.getInt("sensor" + lastPos + "SubSensorMotionTimerEndHour", 0);
            endMinute = prefs.getInt("sensor" + lastPos + "SubSensorMotionTimerEndMinute", 0);
        }else if (sensorType == 8){
            isSensorTimerEnabled = prefs.getBoolean("sensor" + lastPos + "SubSensor3GTimer", false);
            startHour = prefs.getInt("sensor" + lastPos + "SubSensor3GTimerStartHour", 0);
            startMinute = prefs.getInt("sensor" + lastPos + "SubSensor3GTimerStartMinute", 0);
            endHour = prefs.getInt("sensor" + lastPos + "SubSensor3GTimerEndHour", 0);
            endMinute = prefs.getInt("sensor" + lastPos + "SubSensor3GTimerEndMinute", 0);
        }else if (sensorType == 7){
            isSensorTimerEnabled = prefs.getBoolean("sensor" + lastPos + "SubSensorSmokeTimer", false);
            startHour = prefs.getInt("sensor" + lastPos + "SubSensorSmokeTimerStartHour", 0);
            startMinute = prefs.getInt("sensor" + lastPos + "SubSensorSmokeTimerStartMinute", 0);
            endHour = prefs.getInt("sensor" + lastPos + "SubSensorSmokeTimerEndHour", 0);
            endMinute = prefs.getInt("sensor" + lastPos + "SubSensorSmokeTimerEndMinute", 0);
        }

        switchTimerEnabled.setChecked(isSensorTimerEnabled);

        startTimePicker.setIs24HourView(true);
        endTimePicker.setIs24HourView(true);

        // TimePicker.setHour and setMinute exist only from API 23 on. On older versions the
        // pickers keep their own defaults.
        if (Build.VERSION.SDK_INT >= 23) {
            startTimePicker.setHour(startHour);
            startTimePicker.setMinute(startMinute);
            endTimePicker.setHour(endHour);
            endTimePicker.setMinute(endMinute);
        }

        alert.setView(dialogView);

        // The value the dialog opened with is captured here so the message can tell enabling or
        // disabling apart from just changing the times.
        final boolean finalIsSensorTimerEnabled = isSensorTimerEnabled;
        alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                vib.vibrate(10);

                boolean mIsSensorTimerEnabled = switchTimerEnabled.isChecked();

                try {
                    int sensorStartHour = 0;
                    int sensorStartMinute = 0;
                    int sensorEndHour = 0;
                    int sensorEndMinute = 0;
                    // Below API 23 the pickers are not read and all four stored times are saved as
                    // 0.
                    if (Build.VERSION.SDK_INT >= 23 ) {
                        sensorStartHour = startTimePicker.getHour();
                        sensorStartMinute = startTimePicker.getMinute();
                        sensorEndHour = endTimePicker.getHour();
                        sensorEndMinute = endTimePicker.getMinute();
                    }


                    // The keys must match those read above for the same sensorType, or the dialog
                    // will not show the saved values next time.
                    if (sensorType == 1){
                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensorMotionTimer", mIsSensorTimerEnabled).commit();     //Wert merken und speichern
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionTimerStartHour", sensorStartHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionTimerStartMinute", sensorStartMinute).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionTimerEndHour", sensorEndHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionTimerEndMinute", sensorEndMinute).commit();
                    }else if(sensorType == 8){
                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensor3GTimer", mIsSensorTimerEnabled).commit();    //Wert merken und speichern
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GTimerStartHour", sensorStartHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GTimerStartMinute", sensorStartMinute).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GTimerEndHour", sensorEndHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GTimerEndMinute", sensorEndMinute).commit();
                    }else if(sensorType == 7){
                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensorSmokeTimer", mIsSensorTimerEnabled).commit();    //Wert merken und speichern
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorSmokeTimerStartHour", sensorStartHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorSmokeTimerStartMinute", sensorStartMinute).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorSmokeTimerEndHour", sensorEndHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorSmokeTimerEndMinute", sensorEndMinute).commit();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                String message = "";
                if (finalIsSensorTimerEnabled != mIsSensorTimerEnabled) {
                    if (mIsSensorTimerEnabled) {
                        message = getString(R.string.timer_enabled_text);
                    } else {
                        message = getString(R.string.timer_disabled_text);
                    }
                } else {
                    message = getString(R.string.timer_changed_text);
                }

                prefs.edit().putBoolean("CheckTimer", false).commit();
                // Writing false and then true makes sure the stored value really changes, so a
                // shared-preference change listener fires even when CheckTimer was already true.
                prefs.edit().putBoolean("CheckTimer", true).commit();

                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();

                checkSensorSwitches();

                dialog.dismiss();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                vib.vibrate(10);
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alert.create();
        // The dialog can only be closed with Save or Cancel, not with back or by touching outside
        // it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    /**
     * Lets the user choose an auto-refresh interval of 10, 30 or 60 for the current sensor, then
     * asks for it to be applied and waits for confirmation.
     */
    private void setAutoRefreshTimer(){

        AlertDialog.Builder alert = new AlertDialog.Builder(DeviceActivity.this);
        alert.setTitle(getString(R.string.auto_refresh_time));

        View dialogView = getLayoutInflater().inflate(R.layout.autorefresh_dialog, null);

        TextView Description = (TextView) dialogView.findViewById(R.id.Description);
        Description.setText(R.string.auto_refresh_description);

        final RadioGroup autorefreshRadioGroup = (RadioGroup) dialogView.findViewById(R.id.autorefreshRadioGroup);
        RadioButton autorefreshRadioButton1 = (RadioButton) dialogView.findViewById(R.id.autorefreshRadioButton1);
        RadioButton autorefreshRadioButton2 = (RadioButton) dialogView.findViewById(R.id.autorefreshRadioButton2);
        RadioButton autorefreshRadioButton3 = (RadioButton) dialogView.findViewById(R.id.autorefreshRadioButton3);

        // The stored refresh interval is in the same units as the radio options, 10, 30 or 60, and
        // it defaults to 10.
        final int lastAutoRefreshValue = prefs.getInt("sensor" + lastPos + "AutoRefreshValue", 10);

        final int firstAutoIDRadio = autorefreshRadioButton1.getId();
        final int secondAutoIDRadio = autorefreshRadioButton2.getId();
        final int thirdAutoIDRadio = autorefreshRadioButton3.getId();

        int firstAutoIndex = autorefreshRadioGroup.indexOfChild(autorefreshRadioButton1);
        int secondAutoIndex = autorefreshRadioGroup.indexOfChild(autorefreshRadioButton2);
        int thirdAutoIndex = autorefreshRadioGroup.indexOfChild(autorefreshRadioButton3);

        if (lastAutoRefreshValue == 10) {
            autorefreshRadioGroup.check(firstAutoIDRadio);
        }else if (lastAutoRefreshValue == 30) {
            autorefreshRadioGroup.check(secondAutoIDRadio);
        }else if (lastAutoRefreshValue == 60) {
            autorefreshRadioGroup.check(thirdAutoIDRadio);
        }else {
            autorefreshRadioGroup.check(firstAutoIDRadio);
        }

        alert.setView(dialogView);

        alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                vib.vibrate(10);

                waitingManualRead = true;

                // If no radio button is checked, the previously stored interval is sent again.
                int newValue = lastAutoRefreshValue;

                int checked_rb = autorefreshRadioGroup.getCheckedRadioButtonId();

                if (checked_rb == firstAutoIDRadio) {
                    newValue = 10;
                }else if (checked_rb == secondAutoIDRadio) {
                    newValue = 30;
                }else if (checked_rb == thirdAutoIDRadio) {
                    newValue = 60;
                }

                setLoadingAutorefresh();
                // The chosen interval and the sensor position are stored before
                // waitingForAutorefresh and StartAutorefresh, so whatever reacts to those flags
                // already finds the value and position it needs.
                prefs.edit().putInt("waitingForAutorefreshValue", newValue).commit();
                prefs.edit().putInt("waitingForAutorefreshPos", lastPos).commit();
                prefs.edit().putBoolean("waitingForAutorefresh", true).commit();
                prefs.edit().putBoolean("StartAutorefresh", false).commit();
                // As with CheckTimer, StartAutorefresh is set to false and then to true so each
                // save counts as a change and any listener on this key is triggered again.
                prefs.edit().putBoolean("StartAutorefresh", true).commit();

                // Report a failure if the auto-refresh was not confirmed within 10 seconds
                progressHandler = new Handler();
                // This runs on the main thread after the delay. It resets the loading state and
                // clears waitingForAutorefresh, so a later confirmation for this request is no
                // longer expected.
                progressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        resetAutorefresh();
                        waitingManualRead = false;
                        prefs.edit().putBoolean("waitingForAutorefresh", false).commit();

                        long myTime = System.currentTimeMillis();

                        if (waitingManualRead){
                            resetRefreshDaylight();
                            waitingManualRead = false;
                        }

                        Toast toast = Toast.makeText(getApplicationContext(), R.string.set_autorefresh_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                };
                // If nothing cancels progressRunnable within 10000 ms, it clears the waiting state
                // and shows the failure toast.
                progressHandler.postDelayed(progressRunnable, 10000);

                dialog.dismiss();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                vib.vibrate(10);
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // Values GET
    private class JsonGetValuesTask extends AsyncTask<String, Void, String> {
        JsonGetValuesTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // The error flag is cleared before each run so onPostExecute sees only the result of
            // this attempt.
            gError = 0;
        }

        @Override
        protected String doInBackground(String... urls) {
            // The URL asks for "temp" values over an interval of 168. An empty string is sent for
            // cid when centralID is not stored.
            String url = "https://sensors.example/i/ais/getvaluesgraph2.php?cid=" + prefs.getString("centralID", "") + "&mid=" + GeneralFunctions.getSensorMID(getApplicationContext(), lastPos) + "&type=temp&interval=168";

            // Verbindungstimeout
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect and the read timeout are 4 seconds, so an unreachable server fails
            // quickly and the single retry happens soon after.
            int timeoutConnection = 4000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 4000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            final SchemeRegistry supportedSchemes = new SchemeRegistry();
            SSLSocketFactory ssfFactory = SSLSocketFactory.getSocketFactory();
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            supportedSchemes.register(new Scheme("https", ssfFactory, 443));
            ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters, supportedSchemes);
            // Client erstellen
            httpclient = new DefaultHttpClient(manager, httpParameters);

            HttpGet httpget = new HttpGet(url);

            HttpResponse response;

            try{
                response = httpclient.execute(httpget);           // Server-Antwort
                // The body lines are joined without separators, which is fine for JSON because
                // line breaks carry no meaning there.
                jsonResult = inputStreamToString(response.getEntity().getContent()).toString();

                // The response is parsed on the background thread, so the cached graph values are
                // written off the main thread.
                ListValues();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                gError = 1;
            } catch (IOException e) {
                e.printStackTrace();
                gError = 1;
            }catch (Exception e) {
                e.printStackTrace();
                gError = 1;
            }

            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            }catch (IOException e) {
                e.printStackTrace();
            }

            return answer;
        }

        @Override
        protected void onPostExecute(String result) {
            // After a failed request the fetch is retried once. A second failure in a row resets
            // the counter and stops, so at most two attempts are made per call chain.
            if (gError>0){
                gErrorCount +=1;
                if (gErrorCount<=1) {
                    getGraphValues();
                }else{
                    gErrorCount = 0;
                }
            }else{
                gErrorCount = 0;
            }
        }
    }

    public boolean checkOnline() {
        AppStatus appStatus = AppStatus.getInstance(this);
        boolean isOnline = appStatus.isOnline(this);
        return isOnline;
    }

    public void getGraphValues() {
        // When the device is offline no request is started and the retry counter is left
        // unchanged.
        if (checkOnline()) {
            // Any running fetch is cancelled first so only one task writes jsonResult and the
            // shared caches at a time.
            if (getValuesTask != null) {
                getValuesTask.cancel(true);
                getValuesTask = null;
            }
            getValuesTask = new JsonGetValuesTask();
            Utils.executeAsyncTask(getValuesTask);
        }
    }

    /**
     * Parses jsonResult into matching temperature, light, humidity and time lists and caches them
     * per sensor position.
     */
    public void ListValues() {
        if (jsonResult != null) {
            JSONObject jsonResponse;

            try {
                jsonResponse = new JSONObject(jsonResult);
                JSONArray key;
                // optJSONArray returns null when the key is missing or is not an array, and then
                // nothing is cached.
                key = jsonResponse.optJSONArray("ais_sensor_values");

                if (key != null) {
                    Log.e("GraphValues", jsonResult);

                    int number = key.length();

                    ArrayList<Integer> aTemp = new ArrayList<Integer>();
                    ArrayList<Integer> aLight = new ArrayList<Integer>();
                    ArrayList<Integer> aHum = new ArrayList<Integer>();
                    ArrayList<Long> aTime = new ArrayList<Long>();

                    for (int i = 0; i < key.length(); i++) {
                        JSONObject product = key.getJSONObject(i);

                        int row = product.optInt("row");
                        String ais_temp = product.optString("ais_temp");
                        String ais_light = product.optString("ais_light");
                        String ais_hum = product.optString("ais_hum");
                        String time = product.optString("time");

                        // All four fields are parsed before anything is added, so one bad field
                        // drops the whole row and the four lists stay the same length and aligned
                        // by index.
                        try {
                            int iTemp = Integer.parseInt(ais_temp);
                            int iLight = Integer.parseInt(ais_light);
                            int iHum = Integer.parseInt(ais_hum);
                            // seconds to milliseconds
                            long lTime = Long.parseLong(time + "000");

                            aTemp.add(iTemp);
                            aLight.add(iLight);
                            aHum.add(iHum);
                            aTime.add(lTime);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The cached series for this position are only replaced when the server sent
                    // at least one row. If every row failed to parse, empty lists are still
                    // stored.
                    if (key.length() > 0) {
                        try {
                            GeneralFunctions.aTemps.put(lastPos, aTemp);
                            GeneralFunctions.aLights.put(lastPos, aLight);
                            GeneralFunctions.aHums.put(lastPos, aHum);
                            GeneralFunctions.aTimes.put(lastPos, aTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    public static boolean isTablet(Context context) {
        // The screen is treated as a tablet when its size class is LARGE or above, which includes
        // XLARGE.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Maps 0 to 15 to a single lowercase hex digit. Anything outside that range gives "0".
     */
    private String getHexValue(int value)
    {
        String dialValue = "0";

        switch(value){
            case 0:  dialValue = "0"; break;
            case 1:  dialValue = "1"; break;
            case 2:  dialValue = "2"; break;
            case 3:  dialValue = "3"; break;
            case 4:  dialValue = "4"; break;
            case 5:  dialValue = "5"; break;
            case 6:  dialValue = "6"; break;
            case 7:  dialValue = "7"; break;
            case 8:  dialValue = "8"; break;
            case 9:  dialValue = "9"; break;
            case 10: dialValue = "a"; break;
            case 11: dialValue = "b"; break;
            case 12: dialValue = "c"; break;
            case 13: dialValue = "d"; break;
            case 14: dialValue = "e"; break;
            case 15: dialValue = "f"; break;
            default: dialValue = "0";
        }

        return dialValue;
    }


    private void setThresholdIRGATT(final boolean on){

    }

    private void setThresholdUSBGATT(final boolean ir, final boolean dusk, final int motionThreshUS, final boolean auto){

    }

}
