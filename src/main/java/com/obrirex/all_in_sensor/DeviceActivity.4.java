package com.obrirex.all_in_sensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyvet.materialrangebar.RangeBar;
import java.util.ArrayList;

public class DeviceActivity extends AppCompatActivity {
    
    //==================================================
    //screen variables
    private LinearLayout autoRefreshContainer;
    private RelativeLayout mainBackground;
    private Button autoRefreshButton;
    private TextView subSensorTemperatureValue;
    private TextView subSensorHumidityValue;
    private TextView subSensorDaylightValue;
    private RangeBar DayRangeBar;
    private TextView PowerConnectedInfo;
    private TextView BLEAdvertiseErrorText;

    
    //==================================================
    //local variables
    private Runnable submitRunnable, submitRunnable2;
    public Runnable progressRunnable;
    private Handler submitHandler, submitHandler2;
    private Runnable fetchRunnable0, fetchRunnable1, fetchRunnable2, fetchRunnable3, fetchRunnable4;
    public Handler progressHandler;
    private Handler fetchHandler0, fetchHandler1, fetchHandler2, fetchHandler3, fetchHandler4;
    private Handler advertiseHandler, advertiseHandler2, advertiseHandler3, advertiseHandler4;
    private Runnable advertiseRunnable, advertiseRunnable2, advertiseRunnable3, advertiseRunnable4;
    private Handler emergencyButtonHandler;
    private Runnable emergencyButtonRunnable;
    private int lastPos;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private TextView lastMessagesText;
    private Toolbar toolbar;
    private Vibrator vib;
    private boolean isAdvertising = false;
    private boolean emergencyOn = false;
    private boolean waitingManualRead = false;
    private int orient = 1;


    private Handler daylightThresholdRefreshHandler;
    private Runnable daylightThresholdRefreshRunnable;


    //==================================================
    //orientation listener
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape is treated as portrait (1).
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orient = 2;
        } else {
            orient = 1;
        }
        //check sensor components
        checkSensorSwitches();
        //update values of the assigned devices
        updateValues();

    }

    
    //==================================================
    //activity lifecycle
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("OnResume","true");
        // Returning to the screen cancels any pending manual read and restarts the three refresh
        // cycles.
        waitingManualRead = false;
        resetRefreshTemperature();
        resetRefreshHumidity();
        resetRefreshDaylight();
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.e("OnStart","true");

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // The configuration orientation constants are 1 for portrait and 2 for landscape, matching
        // the values set in onConfigurationChanged.
        orient = getResources().getConfiguration().orientation;
        emergencyOn = false;

        int DeviceNumber = prefs.getInt("LastDeviceOpen",0);
        String topBarTitle = prefs.getString("sensor" + DeviceNumber + "Caption", "");
        int sMID = GeneralFunctions.getSensorMID(getApplicationContext(),DeviceNumber);
        // The sensor number is padded to two digits, so 7 becomes "(07)" and 12 stays "(12)".
        topBarTitle = topBarTitle + " (" + (sMID<10?"0"+sMID:""+sMID) + ")";

        toolbar.setTitle(topBarTitle);
        // The framework action bar may be absent when the AppCompat toolbar is used. The exception
        // is caught so the title failure does not abort onStart.
        try {
            getActionBar().setTitle(topBarTitle);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        boolean armed = prefs.getBoolean("SensorsArmed",false);
        int troubleShootSearchType = prefs.getInt("SensorsArmedType",2);
        if(armed) {
            // Armed type 1 uses the local colours. Any other value, including the default 2, uses
            // the silent colours.
            if(troubleShootSearchType==1) {// local
                mainBackground.setBackgroundColor(Color.parseColor("#198F166D"));
                lastMessagesText.setBackgroundResource(R.drawable.entry_addbutton_text_local);
            }else{
                mainBackground.setBackgroundColor(Color.parseColor("#19501BA0"));
                lastMessagesText.setBackgroundResource(R.drawable.entry_addbutton_text_silent);
            }
        }else{
            mainBackground.setBackgroundColor(Color.parseColor("#EDF3E9"));
            lastMessagesText.setBackgroundResource(R.drawable.entry_addbutton_text);
        }

        //check sensor components
        checkSensorSwitches();
        //update values of the assigned devices
        updateValues();
        try {
            if(GeneralFunctions.aTemps!=null) {
                // Graph values are fetched only when the cached list has no entry for this device.
                // A missing cache (null aTemps) skips the fetch entirely.
                if (GeneralFunctions.aTemps.get(DeviceNumber) == null) {
                    Log.e("GetInitialGraphV","true");
                    getGraphValues();
                }
            }
        }catch (Exception e){e.printStackTrace();}


    }
    @Override
    public void onBackPressed() {
        // Back returns to MainActivity with CLEAR_TOP, so an existing instance is reused rather
        // than stacked. This screen then finishes.
        super.onBackPressed();
        Intent i_temp = new Intent(getApplicationContext(), MainActivity.class);
        i_temp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i_temp);
        overridePendingTransition(R.anim.push_left_in_fast, R.anim.push_right_out_fast);
        finish();
    }
    @Override
    protected void onStop() {
        // This unregisters the listener registered in onStart, keeping each registration paired
        // with one removal per start/stop cycle.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onStop();
        // Each pending callback is removed before its handler is nulled, so no fetch, submit or
        // progress task runs on a stopped screen. The advertise and emergency handlers are
        // deliberately left alone here and only cleared in onDestroy.
        if(submitHandler!=null) {
            submitHandler.removeCallbacks(submitRunnable);
            submitHandler = null;
        }
        if(submitHandler2!=null) {
            submitHandler2.removeCallbacks(submitRunnable2);
            submitHandler2 = null;
        }
        if(progressHandler!=null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
        if(fetchHandler0!=null) {
            fetchHandler0.removeCallbacks(fetchRunnable0);
            fetchHandler0 = null;
        }
        if(fetchHandler1!=null) {
            fetchHandler1.removeCallbacks(fetchRunnable1);
            fetchHandler1 = null;
        }
        if(fetchHandler2!=null) {
            fetchHandler2.removeCallbacks(fetchRunnable2);
            fetchHandler2 = null;
        }
        if(fetchHandler3!=null) {
            fetchHandler3.removeCallbacks(fetchRunnable3);
            fetchHandler3 = null;
        }
        if(fetchHandler4!=null) {
            fetchHandler4.removeCallbacks(fetchRunnable4);
            fetchHandler4 = null;
        }
        if(daylightThresholdRefreshHandler!=null) {
            daylightThresholdRefreshHandler.removeCallbacks(daylightThresholdRefreshRunnable);
            daylightThresholdRefreshHandler = null;
        }
        hideProgress();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Advertising handlers outlive onStop and are only torn down when the activity is
        // destroyed.
        if(advertiseHandler!=null) {
            advertiseHandler.removeCallbacks(advertiseRunnable);
            advertiseHandler = null;
        }
        if(advertiseHandler2!=null) {
            advertiseHandler2.removeCallbacks(advertiseRunnable2);
            advertiseHandler2 = null;
        }
        if(advertiseHandler3!=null) {
            advertiseHandler3.removeCallbacks(advertiseRunnable3);
            advertiseHandler3 = null;
        }
        if(advertiseHandler4!=null) {
            advertiseHandler4.removeCallbacks(advertiseRunnable4);
            advertiseHandler4 = null;
        }
        if(emergencyButtonHandler!=null) {
            emergencyButtonHandler.removeCallbacks(emergencyButtonRunnable);
            emergencyButtonHandler = null;
        }
        // stopAdvertise is called only while advertising is active.
        if(isAdvertising){
            stopAdvertise();
        }
    }


    //******************************************************************
    //screen / UI functions
    private void updateValues(){
        // The auto refresh interval defaults to 10 seconds when none is stored.
        int refTime = prefs.getInt("sensor" + lastPos + "AutoRefreshValue", 10);
        String refTimeString = getString(R.string.auto_refresh_time2).toUpperCase() + "\n(" + refTime + " " + getString(R.string.seconds_short) + ")";
        autoRefreshButton.setText(refTimeString);
        int subSensorTempVal = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureLastValue",0);
        int subSensorHumiVal = prefs.getInt("sensor" + lastPos + "SubSensorHumidityLastValue",0);
        int subSensorDayliVal = prefs.getInt("sensor" + lastPos + "SubSensorDaylightLastValue",0);
        int lastMode = prefs.getInt("sensor" + lastPos + "LastMode",2);
        int tempCorr = 0;
        // A stored value of the wrong type makes getInt throw, and the correction then stays 0.
        try {
            tempCorr = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureCorrection", 0);
        }catch (Exception e){e.printStackTrace();}
        // The correction is added after unit formatting, so it is in the displayed unit. A
        // formatted 21 with a correction of -2 shows 19.
        int tempVal = GeneralFunctions.formatTemperatureValue(getApplicationContext(),subSensorTempVal ) + tempCorr;
        int humiCorr = 0;
        try {
            humiCorr = prefs.getInt("sensor" + lastPos + "SubSensorHumidityCorrection", 0);
        }catch (Exception e){e.printStackTrace();}
        // The humidity correction is added directly to the raw reading, e.g. 48 + 3 shows 51%.
        int humiVal = subSensorHumiVal + humiCorr;
        String tempString = tempVal + GeneralFunctions.getTemperatureUnit(getApplicationContext());
        String humiString = humiVal + "%";
        // The raw daylight value maps to a range, then to this device's level for that range, then
        // to its display name.
        int rangeID = GeneralFunctions.getDaylightValueRange(subSensorDayliVal);
        int levelID = GeneralFunctions.getDaylightRangeLevel(getApplicationContext(),lastPos, rangeID);
        String levelString =  GeneralFunctions.getDaylightLevelName(getApplicationContext(),levelID);
        subSensorTemperatureValue.setText(tempString);
        subSensorHumidityValue.setText(humiString);
        subSensorDaylightValue.setText(levelString);
        // A failed BLE advertise capability overrides the power-mode check and hides both the
        // power info and the auto refresh controls.
        if(!prefs.getBoolean("CanAdvertiseBLE",true)){
            // show error message
            BLEAdvertiseErrorText.setVisibility(View.VISIBLE);
            PowerConnectedInfo.setVisibility(View.GONE);
            autoRefreshContainer.setVisibility(View.GONE);
        }else{
            // everything is fine, hide error message
            BLEAdvertiseErrorText.setVisibility(View.GONE);
            // check power connected
            if(lastMode==3){
                PowerConnectedInfo.setVisibility(View.VISIBLE);
                autoRefreshContainer.setVisibility(View.GONE);
            }else{
                PowerConnectedInfo.setVisibility(View.GONE);
                autoRefreshContainer.setVisibility(View.VISIBLE);
            }
        }
    }
    private void showLastMessagesDialog(int devID){
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(DeviceActivity.this);
        alertDialog2.setTitle(getString(R.string.last_10_messages));

        View view = inflater.inflate(R.layout.log_layout, null);
        LinearLayout lines = view.findViewById(R.id.messagesContainer);
        LinearLayout headlines = view.findViewById(R.id.headlinesContainer);
        TextView emptyText = view.findViewById(R.id.emptyText);

        //01
        int mode0 = prefs.getInt("sensor" + devID + "LastMessage01",0);
        String text0 = prefs.getString("sensor" + devID + "LastMessageText01", "");
        long time0 = prefs.getLong("sensor" + devID + "LastMessageTime01", 0);

        // Only the first entry's time decides between the list and the empty text. A stored time
        // of 0 counts as "no messages".
        if(time0>0) {
            emptyText.setVisibility(View.GONE);
            lines.setVisibility(View.VISIBLE);
            headlines.setVisibility(View.VISIBLE);

            // Reads up to 20 stored entries and stops at the first one whose time is 0, so a gap
            // hides all later entries.
            for (int a = 1; a <= 20; a++) {
                View view2 = inflater.inflate(R.layout.messages_item, null);
                LinearLayout line = view2.findViewById(R.id.line);
                TextView time = view2.findViewById(R.id.time);
                TextView message = view2.findViewById(R.id.message);
                View vertLine = view2.findViewById(R.id.vertLine);

                String text0b;
                long time0b;
                // Preference keys are zero-padded to two digits, so entries 1 to 9 read "...01" to
                // "...09" and entries 10 to 20 read "...10" to "...20".
                String msp1 = "sensor" + devID + "LastMessage0" + a;
                String msp2 = "sensor" + devID + "LastMessageText0" + a;
                String msp3 = "sensor" + devID + "LastMessageTime0" + a;
                if (a >= 10) {
                    msp1 = "sensor" + devID + "LastMessage" + a;
                    msp2 = "sensor" + devID + "LastMessageText" + a;
                    msp3 = "sensor" + devID + "LastMessageTime" + a;
                }

                time0b = prefs.getLong(msp3, 0);
                text0b = prefs.getString(msp2, "");

                if (time0b > 0) {
                    time.setText(GeneralFunctions.getDate(time0b, "dd.MM.yyyy\nHH:mm:ss"));
                    message.setText(text0b);

                    // The first row drops its connecting vertical line, and every later row shows
                    // one.
                    if (a == 1) {
                        vertLine.setVisibility(View.GONE);
                    } else {
                        vertLine.setVisibility(View.VISIBLE);
                    }

                    lines.addView(view2);
                } else {
                    break;
                }
            }

        }else{
            // no messages
            lines.setVisibility(View.GONE);
            headlines.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }

        alertDialog2.setView(view);
        alertDialog2.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A 10 ms vibration gives tap feedback before closing.
                vib.vibrate(10);
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialog2.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
    
    
    //set tick labels and colors of the daylight range bar, marking the current value
    private void setDayRangeBar(){
        if(DayRangeBar!=null) {
            DayRangeBar.setDrawTicks(true);
            DayRangeBar.setConnectingLineColor(Color.parseColor("#303F9F"));
            int val = prefs.getInt("sensor" + lastPos + "SubSensorDaylightLastValue", 0);
            int b = 75;
            CharSequence bottomTexts[] = new CharSequence[b];
            ArrayList<Integer> colors = new ArrayList<>();

            int colorAlert = Color.parseColor("#FFD53458");

            // tick x stands for value x + 10; the first and last ticks also cover values outside the range
            for (int x = 0; x < b; x++) {
                String tex = "";
                // Unmarked ticks get a fully transparent colour and an empty label, so only the
                // current value shows.
                int col = Color.parseColor("#00FFFFFF");
                if (x == 0) {
                    if (val < 10) {
                        tex = "\n" + getString(R.string.current_value2);
                        col = colorAlert;
                    }
                } else if (x == 74) {
                    // Value 84 is tick 74 itself, so the >= test also covers the exact match that
                    // the generic branch below never reaches for x == 74.
                    if (val >= 84) {
                        tex = "\n" + getString(R.string.current_value2);
                        col = colorAlert;
                    }
                } else if ((x + 10) == val) {
                    tex = "\n" + getString(R.string.current_value2);
                    col = colorAlert;
                }
                bottomTexts[x] = tex;
                colors.add(col);
            }
            DayRangeBar.setTickBottomLabels(bottomTexts);
            DayRangeBar.setTickColors(colors);
        }
    }

}
