package com.obrirex.all_in_sensor;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

public class DeviceActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ImageView backButton;
    private SharedPreferences prefs;
    private android.content.SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private Vibrator vib;
    private RelativeLayout mainBackground;
    private String networkID;
    private String networkIDHex, defaultSecretKey;
    private int lastPos;
    private byte[] secretKeyByte, secretKeyByteDefault;
    public Handler progressHandler;
    public Runnable progressRunnable;
    private TextView lastMessagesText;
    private RelativeLayout timerButtonMotion, timerButton3G, timerButtonSmoke;
    private RelativeLayout loadingButtonAutorefresh, loadingThresholdButton4_1, loadingThresholdButton5_1, loadingThresholdButton6_1;

    private boolean switchNoFunction = false;
    private boolean waitingManualRead = false;
    private boolean submitActive;
    private boolean waitingForTemperatureRead;
    private int lastThreshold1, lastThreshold2, lastThreshold3, lastThreshold4, lastThreshold5, lastThreshold6, lastThreshold7;
    private Handler fetchHandler1, fetchHandler4;
    private Runnable fetchRunnable1, fetchRunnable4;
    private Handler daylightThresholdRefreshHandler;
    private Runnable daylightThresholdRefreshRunnable;
    private Button DayThresholdRefresh;
    private LinearLayout entryFieldTemperature,
            entryFieldHumidity,
            entryFieldMotion,
            entryFieldSmoke,
            entryField3G,
            entryFieldSabotage,
            entryFieldMagnet,
            entryFieldDaylight,
            entryFieldRTC,
            entryFieldUSB,
            entryFieldUSB2,
            entryFieldIR,
            entryFieldEmergency;
    private LinearLayout bottomButtonsTemperature;
    private RelativeLayout sensorMessagesButton;
    private LinearLayout bottomButtonsHumidity;
    private LinearLayout bottomButtonsDaylight;
    private LinearLayout bottomButtonsMotion;

    private LinearLayout bottomButtonsSmoke;
    private LinearLayout bottomButtons3G;

    private LinearLayout bottomButtonsRTC;
    private LinearLayout autoRefreshContainer;
    private Button autoRefreshButton;
    private TextView subSensorTemperatureValue, subSensorHumidityValue, subSensorDaylightValue;
    private Button thresholdButton1, thresholdButton2, thresholdButton3, thresholdButton4, thresholdButton5, thresholdButton6, thresholdButton7, thresholdButton8, thresholdButton9, thresholdButton10, thresholdButton4_1, thresholdButton5_1, thresholdButton6_1, thresholdButton8_1, thresholdButton4_2, thresholdButton5_2, thresholdButton6_2;
    private Switch SwitcherPower;
    private SwitchCompat SwitcherTemperature, SwitcherHumidity, SwitcherMotion, SwitcherSmoke, SwitcherUSB, SwitcherUSB2, SwitcherIR, SwitcherEmergency, Switcher3G, SwitcherSabotage, SwitcherMagnet, SwitcherDaylight, SwitcherRTC, SwitcherSmokeAlarm;
    private Button button4GSTCOn, button4GSTCOff;
    private TextView PowerConnectedInfo;
    private TextView BLEAdvertiseErrorText;
    private BluetoothAdapter mBtAdapter;
    private BluetoothManager bluetoothManager;
    private ParcelUuid BEACON_UUID, BEACON_UUID1;
    private boolean canAdvertise = false;
    private BluetoothLeAdvertiser BtAdvertiser = null;
    private ImageView pictoTimerMotionOn, pictoTimerMotionOn2, pictoTimerMotionOff, pictoTimer3GOn, pictoTimer3GOn2, pictoTimer3GOff, pictoTimerSmokeOn, pictoTimerSmokeOn2, pictoTimerSmokeOff;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is chosen by device type. Every findViewById call below expects these IDs to
        // exist in both layouts.
        setContentView(isTablet(getApplicationContext()) ? R.layout.device_main_tablet : R.layout.device_main);

        isTablet(getApplicationContext());

        prefs = getSharedPreferences("AllInSensor_Prefs", Context.MODE_PRIVATE);


        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        backButton = (ImageView) findViewById(R.id.backButton);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter() may return null on devices without Bluetooth, and the capability check
        // below would then throw.
        mBtAdapter = bluetoothManager.getAdapter();

        // Advertising is enabled only on API 21 or later and when the adapter supports multiple
        // advertisements. Otherwise BtAdvertiser stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canAdvertise = true;
            if (!mBtAdapter.isMultipleAdvertisementSupported()) {
                canAdvertise = false;
            }
        } else {
            canAdvertise = false;
        }

        if (canAdvertise) {
            BtAdvertiser = mBtAdapter.getBluetoothLeAdvertiser();
        }


        // An empty stored key counts as "not yet generated". A new 16-character phrase is stored
        // with commit() before it is used, so later reads in this method see the same value.
        if (prefs.getString("secretKey", "").equals("")) {
            // generate and store a new secret key
            String bytes = randomPhrase(16);
            prefs.edit().putString("secretKey", bytes).commit();

            secretKeyByte = bytes.getBytes();

        }
        else {
            secretKeyByte = prefs.getString("secretKey", "").getBytes();
        }

        secretKeyByteDefault = defaultSecretKey.getBytes();


        // The network ID is created only once and then reused on every launch, so the beacon UUID
        // stays the same between sessions. Clearing the preferences creates a new ID.
        if (prefs.getString("UserNetworkID", "").equals("")) {
            String bytes = randomPhrase(4);
            prefs.edit().putString("UserNetworkID", bytes).commit();
        }

        networkID = prefs.getString("UserNetworkID", "");

        // The beacon UUID below is built from this hex form, so the stored network ID must convert
        // to at least two bytes.
        networkIDHex = byteToHex(StringToByte(networkID));


        // The network ID's first two bytes are swapped into the 16-bit slot of the Bluetooth base
        // UUID. For example, a hex ID starting "A1B2" gives
        // "0000B2A1-0000-1000-8000-00805F9B34FB". byteToHex must return at least four characters,
        // or substring throws.
        BEACON_UUID = ParcelUuid.fromString("0000" + networkIDHex.substring(2, 4) + networkIDHex.substring(0, 2) + "-0000-1000-8000-00805F9B34FB");

        BEACON_UUID1 = ParcelUuid.fromString("00001801" + "-0000-1000-8000-00805F9B34FB");


        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();

        mainBackground = (RelativeLayout) findViewById(R.id.mainBackground);
        sensorMessagesButton = (RelativeLayout) findViewById(R.id.sensorMessagesButton);
        lastMessagesText = (TextView) findViewById(R.id.lastMessagesText);
        entryFieldTemperature = (LinearLayout) findViewById(R.id.entryFieldTemp);
        entryFieldHumidity = (LinearLayout) findViewById(R.id.entryFieldHumidity);
        entryFieldMotion = (LinearLayout) findViewById(R.id.entryFieldMotion);
        entryFieldSmoke = (LinearLayout) findViewById(R.id.entryFieldSmoke);
        entryField3G = (LinearLayout) findViewById(R.id.entryField3G);
        entryFieldSabotage = (LinearLayout) findViewById(R.id.entryFieldsabotage);
        entryFieldMagnet = (LinearLayout) findViewById(R.id.entryFieldMagnet);
        entryFieldDaylight = (LinearLayout) findViewById(R.id.entryFieldDaylight);
        entryFieldRTC = (LinearLayout) findViewById(R.id.entryFieldRTC);
        entryFieldUSB = (LinearLayout) findViewById(R.id.entryFieldUSB);
        entryFieldUSB2 = (LinearLayout) findViewById(R.id.entryFieldUSB2);
        entryFieldIR = (LinearLayout) findViewById(R.id.entryFieldIR);
        entryFieldEmergency = (LinearLayout) findViewById(R.id.entryFieldEmergency);
        bottomButtonsTemperature = (LinearLayout) findViewById(R.id.bottomButtonsTemperature);
        bottomButtonsHumidity = (LinearLayout) findViewById(R.id.bottomButtonsHumidity);
        bottomButtonsDaylight = (LinearLayout) findViewById(R.id.bottomButtonsDaylight);
        bottomButtonsMotion = (LinearLayout) findViewById(R.id.bottomButtonsMotion);
        bottomButtonsSmoke = (LinearLayout) findViewById(R.id.bottomButtonsSmoke);
        bottomButtons3G = (LinearLayout) findViewById(R.id.bottomButtons3G);
        bottomButtonsRTC = (LinearLayout) findViewById(R.id.bottomButtonsRTC);

        autoRefreshContainer = (LinearLayout) findViewById(R.id.autoRefreshContainer);

        autoRefreshButton = (Button) findViewById(R.id.autoRefreshButton);

        subSensorTemperatureValue = (TextView) findViewById(R.id.subSensorTemperatureValue);
        subSensorHumidityValue = (TextView) findViewById(R.id.subSensorHumidityValue);
        subSensorDaylightValue = (TextView) findViewById(R.id.subSensorDaylightValue);
        SwitcherTemperature = (SwitchCompat) findViewById(R.id.SwitcherTemp);
        SwitcherHumidity = (SwitchCompat) findViewById(R.id.SwitcherHumidity);
        SwitcherMotion = (SwitchCompat) findViewById(R.id.SwitcherMotion);
        SwitcherSmoke = (SwitchCompat) findViewById(R.id.SwitcherSmoke);

        Switcher3G = (SwitchCompat) findViewById(R.id.Switcher3G);
        SwitcherSabotage = (SwitchCompat) findViewById(R.id.SwitcherSabotage);
        SwitcherMagnet = (SwitchCompat) findViewById(R.id.SwitcherMagnet);
        SwitcherDaylight = (SwitchCompat) findViewById(R.id.SwitcherDaylight);
        SwitcherRTC = (SwitchCompat) findViewById(R.id.SwitcherRTC);
        SwitcherUSB = (SwitchCompat) findViewById(R.id.SwitcherUSB);
        SwitcherUSB2 = (SwitchCompat) findViewById(R.id.SwitcherUSB2);
        SwitcherIR = (SwitchCompat) findViewById(R.id.SwitcherIR);
        SwitcherEmergency = (SwitchCompat) findViewById(R.id.SwitcherEmergency);
        SwitcherSmokeAlarm = (SwitchCompat) findViewById(R.id.SwitcherSmokeAlarm);
        SwitcherPower = (Switch) findViewById(R.id.switchPowerConnected);
        PowerConnectedInfo = (TextView) findViewById(R.id.powerConnectedInfo);
        BLEAdvertiseErrorText = (TextView) findViewById(R.id.bleAdvertiseErrorText);
        thresholdButton1 = (Button) findViewById(R.id.thresholdButton1);
        thresholdButton2 = (Button) findViewById(R.id.thresholdButton2);
        thresholdButton3 = (Button) findViewById(R.id.thresholdButton3);
        thresholdButton4 = (Button) findViewById(R.id.thresholdButton4);
        thresholdButton4_1 = (Button) findViewById(R.id.thresholdButton4_1);
        thresholdButton4_2 = (Button) findViewById(R.id.thresholdButton4_2);
        thresholdButton5 = (Button) findViewById(R.id.thresholdButton5);
        thresholdButton5_1 = (Button) findViewById(R.id.thresholdButton5_1);
        thresholdButton5_2 = (Button) findViewById(R.id.thresholdButton5_2);
        thresholdButton6 = (Button) findViewById(R.id.thresholdButton6);
        thresholdButton6_1 = (Button) findViewById(R.id.thresholdButton6_1);
        thresholdButton6_2 = (Button) findViewById(R.id.thresholdButton6_2);
        thresholdButton7 = (Button) findViewById(R.id.thresholdButton7);
        thresholdButton8 = (Button) findViewById(R.id.thresholdButton8);
        thresholdButton8_1 = (Button) findViewById(R.id.thresholdButton8_1);
        thresholdButton9 = (Button) findViewById(R.id.thresholdButton9);
        thresholdButton10 = (Button) findViewById(R.id.thresholdButton10);
        timerButtonMotion = (RelativeLayout) findViewById(R.id.timerButtonMotion);
        timerButton3G = (RelativeLayout) findViewById(R.id.timerButton3G);
        timerButtonSmoke = (RelativeLayout) findViewById(R.id.timerButtonSmoke);

        pictoTimerMotionOff = (ImageView) findViewById(R.id.pictoTimerMotionOff);
        pictoTimerMotionOn = (ImageView) findViewById(R.id.pictoTimerMotionOn);
        pictoTimerMotionOn2 = (ImageView) findViewById(R.id.pictoTimerMotionOn2);

        pictoTimer3GOff = (ImageView) findViewById(R.id.pictoTimer3GOff);
        pictoTimer3GOn = (ImageView) findViewById(R.id.pictoTimer3GOn);
        pictoTimer3GOn2 = (ImageView) findViewById(R.id.pictoTimer3GOn2);

        pictoTimerSmokeOff = (ImageView) findViewById(R.id.pictoTimerSmokeOff);
        pictoTimerSmokeOn = (ImageView) findViewById(R.id.pictoTimerSmokeOn);
        pictoTimerSmokeOn2 = (ImageView) findViewById(R.id.pictoTimerSmokeOn2);


        loadingThresholdButton4_1 = (RelativeLayout) findViewById(R.id.loadingThresholdButton4_1);
        loadingThresholdButton5_1 = (RelativeLayout) findViewById(R.id.loadingThresholdButton5_1);
        loadingThresholdButton6_1 = (RelativeLayout) findViewById(R.id.loadingThresholdButton6_1);
        loadingButtonAutorefresh = (RelativeLayout) findViewById(R.id.loadingButtonAutorefresh);

        // Load Sensor Position
        lastPos = prefs.getInt("LastDeviceOpen", 0);

        button4GSTCOn = (Button) findViewById(R.id.button4gsTCOn);
        button4GSTCOff = (Button) findViewById(R.id.button4gsTCOff);

        button4GSTCOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                // Power, position and timer are committed before the trigger flag flips, so a
                // listener reacting to "Set4GSTC" reads the new values and not stale ones.
                prefs.edit().putBoolean("Set4GSTCPower", true).commit();
                prefs.edit().putInt("Set4GSTCPos", lastPos).commit();
                // A 30 here with power true asks for the timed on state; the off button sends 0
                // with power false.
                prefs.edit().putInt("Set4GSTCTimer", 30).commit();
                // The flag is written false and then true because SharedPreferences only notifies
                // listeners when a value actually changes. Writing true alone would do nothing if
                // the flag was already true.
                prefs.edit().putBoolean("Set4GSTC", false).commit();
                prefs.edit().putBoolean("Set4GSTC", true).commit();
            }
        });
        button4GSTCOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                prefs.edit().putBoolean("Set4GSTCPower", false).commit();
                prefs.edit().putInt("Set4GSTCPos", lastPos).commit();
                prefs.edit().putInt("Set4GSTCTimer", 0).commit();
                prefs.edit().putBoolean("Set4GSTC", false).commit();
                prefs.edit().putBoolean("Set4GSTC", true).commit();
            }
        });

        // mark power as connected
        if (!prefs.getBoolean("sensor" + lastPos + "PowerConnected", false)) {
            prefs.edit().putBoolean("sensor" + lastPos + "PowerConnected", true).commit();
        }

        // reset daylight levels to their defaults
        if (prefs.getInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5) != 5
                || prefs.getInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", 30) != 30
                || prefs.getInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87) != 87
                || prefs.getInt("sensor" + lastPos + "SubSensorDaylightBrightsunLevel", 127) != 127) {

            prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5).commit();
            prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", 30).commit();
            prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87).commit();
            prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightBrightsunLevel", 127).commit();

            // These reads only fetch the low and top levels with their defaults and do not store
            // anything.
            prefs.getInt("sensor" + lastPos + "SubSensorDaylightLowLevel", 15);
            prefs.getInt("sensor" + lastPos + "SubSensorDaylightTopLevel", 80);
        }

        // check if sensor switches are active
        boolean SensorSwitchTemperature = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
        boolean SensorSwitchHumidity = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
        boolean SensorSwitchMotion = prefs.getBoolean("sensor" + lastPos + "SubSensorMotion", false);
        boolean SensorSwitchSmoke = prefs.getBoolean("sensor" + lastPos + "SubSensorSmoke", false);
        boolean SensorSwitch3G = prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false);
        boolean SensorSwitchSabotage = prefs.getBoolean("sensor" + lastPos + "SubSensorSabotage", true);
        boolean SensorSwitchMagnet = prefs.getBoolean("sensor" + lastPos + "SubSensorMagnet", false);
        boolean SensorSwitchDaylight = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);
        boolean SensorSwitchRTC = prefs.getBoolean("sensor" + lastPos + "SubSensorRTC", true);
        boolean SensorSwitchUSB = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB", false);
        boolean SensorSwitchUSB2 = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB2", false);
        boolean SensorSwitchIR = prefs.getBoolean("sensor" + lastPos + "SubSensorIR", false);
        boolean SensorSwitchEmergency = prefs.getBoolean("sensor" + lastPos + "SubSensorEmergency", false);
        boolean SensorSwitchSmokeAlarm = prefs.getBoolean("sensor" + lastPos + "SubSensorSmokeInstantAlarm", false);
        boolean SensorSwitchPowerConnected = prefs.getBoolean("sensor" + lastPos + "PowerConnected", false);

        SwitcherTemperature.setChecked(SensorSwitchTemperature);
        SwitcherHumidity.setChecked(SensorSwitchHumidity);
        SwitcherMotion.setChecked(SensorSwitchMotion);
        SwitcherSmoke.setChecked(SensorSwitchSmoke);
        Switcher3G.setChecked(SensorSwitch3G);
        SwitcherSabotage.setChecked(SensorSwitchSabotage);
        SwitcherMagnet.setChecked(SensorSwitchMagnet);
        SwitcherDaylight.setChecked(SensorSwitchDaylight);
        SwitcherRTC.setChecked(SensorSwitchRTC);
        SwitcherUSB.setChecked(SensorSwitchUSB);
        SwitcherUSB2.setChecked(SensorSwitchUSB2);
        SwitcherIR.setChecked(SensorSwitchIR);
        SwitcherEmergency.setChecked(SensorSwitchEmergency);

        SwitcherSmokeAlarm.setChecked(SensorSwitchSmokeAlarm);

        autoRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                setAutoRefreshTimer();

            }
        });


        // The initial enabled state of each row mirrors the stored switch. Rows that are switched
        // on keep their layout defaults.
        if (!SensorSwitchTemperature) {
            entryFieldTemperature.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton5.setEnabled(false);

            thresholdButton5_1.setEnabled(false);
        }

        if (!SensorSwitchHumidity) {
            entryFieldHumidity.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton6.setEnabled(false);

            thresholdButton6_1.setEnabled(false);

        }

        if (!SensorSwitchDaylight) {
            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton4.setEnabled(false);

            thresholdButton4_1.setEnabled(false);

        }

        if (!SensorSwitchMotion) {
            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton1.setEnabled(false);

        }

        if (!SensorSwitchSmoke) {
            entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton7.setEnabled(false);

            SwitcherSmokeAlarm.setEnabled(false);
        }

        if (!SensorSwitch3G) {
            entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton8.setEnabled(false);

            thresholdButton8_1.setEnabled(false);
        }

        if (!SensorSwitchSabotage) {
            entryFieldSabotage.setBackgroundResource(R.drawable.entry_layout2_disabled);
        }

        if (!SensorSwitchMagnet) {
            entryFieldMagnet.setBackgroundResource(R.drawable.entry_layout2_disabled);
        }

        if (!SensorSwitchRTC) {
            entryFieldRTC.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton9.setEnabled(false);
        }

        if (!SensorSwitchUSB) {
            entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_disabled);
        }

        if (!SensorSwitchUSB2) {
            entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_disabled);
        }

        if (!SensorSwitchIR) {
            entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_disabled);

            thresholdButton10.setEnabled(false);
        }

        if (!SensorSwitchEmergency) {
            entryFieldEmergency.setBackgroundResource(R.drawable.entry_layout2_disabled);
        }

        SwitcherPower.setChecked(SensorSwitchPowerConnected);

        SwitcherSmokeAlarm.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vib.vibrate(10);

                prefs.edit().putBoolean("sensor" + lastPos + "SubSensorSmokeInstantAlarm", isChecked).commit();
            }
        });

        entryFieldEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        SwitcherPower.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                vib.vibrate(10);

                prefs.edit().putBoolean("sensor" + lastPos + "PowerConnected", isChecked).commit();
                if (isChecked) {
                    PowerConnectedInfo.setText(R.string.info_power_connected);
                } else {
                    PowerConnectedInfo.setText(R.string.info_battery_connected);
                }
            }
        });

        sensorMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vib.vibrate(10);
                showLastMessagesDialog(lastPos);
            }
        });

        SwitcherTemperature.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                vib.vibrate(10);

                prefs.edit().putBoolean("sensor" + lastPos + "SubSensorTemperature", isChecked).commit();

                String toastText;

                if (isChecked) {
                    toastText = getString(R.string.subsensor_temperature) + " " + getString(R.string.turned_on);
                    entryFieldTemperature.setBackgroundResource(R.drawable.entry_layout2_2);

                    thresholdButton5.setEnabled(true);

                    thresholdButton5_1.setEnabled(true);
                } else {
                    toastText = getString(R.string.subsensor_temperature) + " " + getString(R.string.turned_off);
                    entryFieldTemperature.setBackgroundResource(R.drawable.entry_layout2_disabled);

                    thresholdButton5.setEnabled(false);

                    thresholdButton5_1.setEnabled(false);
                }

                prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                // The false-then-true pair forces a change notification on "SendUpdateValues" even
                // when it was already true. The position is written first so the receiver knows
                // which sensor to send.
                prefs.edit().putBoolean("SendUpdateValues", false).commit();
                prefs.edit().putBoolean("SendUpdateValues", true).commit();

                Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
            }
        });

        SwitcherHumidity.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                vib.vibrate(10);

                prefs.edit().putBoolean("sensor" + lastPos + "SubSensorHumidity", isChecked).commit();

                String toastText;

                if (isChecked) {
                    toastText = getString(R.string.subsensor_humidity) + " " + getString(R.string.turned_on);
                    entryFieldHumidity.setBackgroundResource(R.drawable.entry_layout2_2);

                    thresholdButton6.setEnabled(true);

                    thresholdButton6_1.setEnabled(true);
                } else {
                    toastText = getString(R.string.subsensor_humidity) + " " + getString(R.string.turned_off);

                    entryFieldHumidity.setBackgroundResource(R.drawable.entry_layout2_disabled);

                    thresholdButton6.setEnabled(false);
                    thresholdButton6_1.setEnabled(false);
                }

                prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                prefs.edit().putBoolean("SendUpdateValues", false).commit();
                prefs.edit().putBoolean("SendUpdateValues", true).commit();

                Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
            }
        });


        SwitcherMotion.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switchNoFunction marks a change made by code rather than by the user. In that
                // case only the row's look and buttons are updated, no device command is sent, and
                // the flag is cleared so the next user tap works normally.
                if (!switchNoFunction) { // Check if set by code
                    vib.vibrate(10);

                    int l1, l2;
                    l1 = prefs.getInt("sensor" + lastPos + "SubSensorMotionSensitivity", 0);
                    l2 = prefs.getInt("sensor" + lastPos + "SubSensorMotionDuration", 15);
                    // Pending fetch timers are stopped before a new write. Otherwise their reset
                    // callbacks could clear the loading state of this command.
                    stopFetchUpdates();
                    // The stored sensitivity and duration are sent again unchanged, so switching
                    // motion on or off keeps the user's thresholds. The defaults are 0 and 15 when
                    // none are stored.
                    setThresholdMotion(l1, l2, isChecked, true);
                } else if (switchNoFunction) {
                    if (isChecked) {
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton1.setEnabled(true);
                    } else {
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton1.setEnabled(false);
                    }

                    // The flag is cleared here so it suppresses exactly one listener call. If the
                    // flag is set but the switch state does not change, no listener runs and the
                    // flag stays set.
                    switchNoFunction = false;
                }


            }
        });


        SwitcherSmoke.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!switchNoFunction) {
                    vib.vibrate(10);

                    int l1;
                    l1 = prefs.getInt("sensor" + lastPos + "SubSensorSmokeSensitivity", 50);
                    stopFetchUpdates();
                    setThresholdHeat(l1, isChecked, true);
                } else if (switchNoFunction) {
                    if (isChecked) {
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton7.setEnabled(true);
                        SwitcherSmokeAlarm.setEnabled(true);
                    } else {
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton7.setEnabled(false);
                        SwitcherSmokeAlarm.setEnabled(false);
                    }

                    switchNoFunction = false;
                }

            }
        });


        Switcher3G.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!switchNoFunction) {
                    vib.vibrate(10);

                    int l1, l2, l3;
                    l1 = prefs.getInt("sensor" + lastPos + "SubSensor3GType", 1);
                    l2 = prefs.getInt("sensor" + lastPos + "SubSensor3GSensitivity", 50);
                    l3 = prefs.getInt("sensor" + lastPos + "SubSensor3GDuration", 3);

                    // A stored type of 0 or less cannot be used to switch on, so type 1 is forced
                    // when enabling. When disabling, the stored type is passed through as it is.
                    if (isChecked && l1 <= 0) {
                        l1 = 1;
                    }

                    stopFetchUpdates();

                    // The fourth argument is false here, unlike the button handler below, which
                    // passes true with the current stored status.
                    setThreshold3G(l1, l2, l3, false, isChecked, true);
                } else if (switchNoFunction) {
                    if (isChecked) {
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton8.setEnabled(true);

                        thresholdButton8_1.setEnabled(true);
                    } else {
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton8.setEnabled(false);

                        thresholdButton8_1.setEnabled(false);
                    }

                    switchNoFunction = false;
                }

            }
        });


        SwitcherRTC.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vib.vibrate(10);

                prefs.edit().putBoolean("sensor" + lastPos + "SubSensorRTC", isChecked).commit();

                String toastText;

                if (isChecked) {
                    toastText = getString(R.string.rtc_title) + " " + getString(R.string.turned_on);
                    entryFieldRTC.setBackgroundResource(R.drawable.entry_layout2_2);

                    thresholdButton9.setEnabled(true);
                } else {
                    toastText = getString(R.string.rtc_title) + " " + getString(R.string.turned_off);
                    entryFieldRTC.setBackgroundResource(R.drawable.entry_layout2_disabled);
                    thresholdButton9.setEnabled(false);
                }

                Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
            }
        });


        SwitcherSabotage.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                vib.vibrate(10);

                prefs.edit().putBoolean("sensor" + lastPos + "SubSensorSabotage", isChecked).commit();

                String toastText;

                if (isChecked) {
                    toastText = getString(R.string.sensor_sabotage) + " " + getString(R.string.turned_on);
                    entryFieldSabotage.setBackgroundResource(R.drawable.entry_layout2_2);
                } else {
                    toastText = getString(R.string.sensor_sabotage) + " " + getString(R.string.turned_off);
                    entryFieldSabotage.setBackgroundResource(R.drawable.entry_layout2_disabled);
                }

                prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                prefs.edit().putBoolean("SendUpdateValues", false).commit();
                prefs.edit().putBoolean("SendUpdateValues", true).commit();

                Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
            }
        });


        SwitcherMagnet.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                vib.vibrate(10);

                prefs.edit().putBoolean("sensor" + lastPos + "SubSensorMagnet", isChecked).commit();

                String toastText;

                if (isChecked) {
                    toastText = getString(R.string.magnet_contact) + " " + getString(R.string.turned_on);
                    entryFieldMagnet.setBackgroundResource(R.drawable.entry_layout2_2);
                } else {
                    toastText = getString(R.string.magnet_contact) + " " + getString(R.string.turned_off);
                    entryFieldMagnet.setBackgroundResource(R.drawable.entry_layout2_disabled);
                }

                prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                prefs.edit().putBoolean("SendUpdateValues", false).commit();
                prefs.edit().putBoolean("SendUpdateValues", true).commit();

                Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
            }
        });


        SwitcherDaylight.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!switchNoFunction) {
                    vib.vibrate(10);

                    int l1, l2, l3, l4, l5, l6;
                    l1 = prefs.getInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5);
                    l2 = prefs.getInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", 30);
                    l3 = prefs.getInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87);
                    l4 = prefs.getInt("sensor" + lastPos + "SubSensorDaylightBrightsunLevel", 127);

                    l5 = prefs.getInt("sensor" + lastPos + "SubSensorDaylightLowLevel", 15);
                    l6 = prefs.getInt("sensor" + lastPos + "SubSensorDaylightTopLevel", 80);
                    stopFetchUpdates();
                    setThresholdDaylight(l1, l2, l3, l4, l5, l6, isChecked, true);
                } else if (switchNoFunction) {
                    if (isChecked) {
                        entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton4.setEnabled(true);

                        thresholdButton4_1.setEnabled(true);
                    } else {
                        entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton4.setEnabled(false);

                        thresholdButton4_1.setEnabled(false);
                    }

                    switchNoFunction = false;
                }

            }
        });


        SwitcherUSB.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!switchNoFunction) {
                    vib.vibrate(10);


                    // Both USB ports are sent in one command. The port being changed takes the new
                    // switch state, the other takes its stored state, and the third argument says
                    // which port (1 or 2) triggered it.
                    boolean l1 = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB2", false);

                    setThresholdUSB(isChecked, l1, 1, false);
                } else if (switchNoFunction) {
                    if (isChecked) {
                        entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_2);
                    } else {
                        entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_disabled);
                    }

                    switchNoFunction = false;
                }


            }
        });

        SwitcherUSB2.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!switchNoFunction) {
                    vib.vibrate(10);

                    boolean l1 = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB", false);
                    setThresholdUSB(l1, isChecked, 2, false);
                } else if (switchNoFunction) {
                    if (isChecked) {
                        entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_2);
                    } else {
                        entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_disabled);
                    }

                    switchNoFunction = false;
                }

            }
        });

        SwitcherIR.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (!switchNoFunction) {
                    vib.vibrate(10);
                    stopFetchUpdates();
                    setTurnonIR(isChecked);
                } else if (switchNoFunction) {
                    if (isChecked) {
                        entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton10.setEnabled(true);
                    } else {
                        entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton10.setEnabled(false);
                    }

                    switchNoFunction = false;
                }

            }
        });


        SwitcherEmergency.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vib.vibrate(10);

                prefs.edit().putBoolean("sensor" + lastPos + "SubSensorEmergency", isChecked).commit();

                String toastText;

                if (isChecked) {
                    toastText = getString(R.string.emergency_alarm) + " " + getString(R.string.turned_on);
                    entryFieldEmergency.setBackgroundResource(R.drawable.entry_layout2_2);
                } else {
                    toastText = getString(R.string.emergency_alarm) + " " + getString(R.string.turned_off);
                    entryFieldEmergency.setBackgroundResource(R.drawable.entry_layout2_disabled);
                }

                prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                prefs.edit().putBoolean("SendUpdateValues", false).commit();
                prefs.edit().putBoolean("SendUpdateValues", true).commit();

                Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();


            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(30);

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP returns to the existing main screen, and finish() removes this screen
                // from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in_fast, R.anim.push_right_out_fast);

                finish();

            }

        });

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

                // Every trigger key is cleared back to false after it is handled. That write fires
                // this listener again with false, which each branch ignores, so each trigger is
                // handled once per false-to-true change.
                if (key.equals("refreshSensors")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        Log.e("refreshSensors", "true");
                        prefs.edit().putBoolean(key, false).commit();

                        checkSensorSwitches();

                        // notify the alarm tab to update
                        prefs.edit().putBoolean("UpdateSensorsAlarmtab", false).commit();
                        prefs.edit().putBoolean("UpdateSensorsAlarmtab", true).commit();


                        updateValues();
                    }
                }

                if (key.equals("FetchValues2")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        prefs.edit().putBoolean(key, false).commit();

                        int p = prefs.getInt("FetchValuesPos", 0);

                        // Fetch requests for other sensor positions are ignored; only the sensor
                        // shown here reacts.
                        if (p == lastPos) {
                            String sType = prefs.getString("FetchValuesSensorType", "");

                            if (sType.equals("all")) {
                                fetchValueUpdatesDummy();
                            } else if (sType.equals("temp")) {
                                setLoadingRefreshTemperature();

                                fetchHandler1 = new Handler();
                                fetchRunnable1 = new Runnable() {
                                    @Override
                                    public void run() {
                                        resetRefreshTemperature();
                                    }
                                };
                                // If no reply arrives, the loading indicator is cleared after 5
                                // seconds. A later request replaces fetchHandler1, so only the
                                // newest timeout can still be cancelled through this field.
                                fetchHandler1.postDelayed(fetchRunnable1, 5000);

                            } else if (sType.equals("hum")) {
                                setLoadingRefreshHumidity();

                                fetchHandler1 = new Handler();
                                fetchRunnable1 = new Runnable() {
                                    @Override
                                    public void run() {
                                        resetRefreshHumidity();
                                    }
                                };
                                fetchHandler1.postDelayed(fetchRunnable1, 5000);

                            } else if (sType.equals("light")) {
                                setLoadingRefreshDaylight();

                                fetchHandler1 = new Handler();
                                fetchRunnable1 = new Runnable() {
                                    @Override
                                    public void run() {
                                        resetRefreshDaylight();
                                    }
                                };
                                fetchHandler1.postDelayed(fetchRunnable1, 5000);

                            }
                        }
                    }
                }


                if (key.equals("NewMessage2")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        // The switches are not reloaded while any power or write command is still
                        // pending, so an incoming message cannot overwrite the state the user just
                        // requested.
                        if (!waitingFor3GPower && !waitingForDaylightPower && !waitingForHeatPower && !waitingForIRWrite && !waitingForMotionPower && !waitingForUSBWrite) {
                            checkSensorSwitches();
                        }

                        updateValues();


                        setDayRangeBar();
                        // The refresh button only exists while the daylight threshold dialog is
                        // open. Re-enabling it and dropping its timeout shows that a reply
                        // arrived.
                        if (DayThresholdRefresh != null) {
                            try {
                                DayThresholdRefresh.setEnabled(true);
                                if (daylightThresholdRefreshHandler != null) {
                                    daylightThresholdRefreshHandler.removeCallbacks(daylightThresholdRefreshRunnable);
                                    daylightThresholdRefreshHandler = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }


                if (key.equals("TemperatureReadSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForTemperatureRead = false;
                        waitingForSuccess = false;

                        // The progress timeout is cancelled before the progress view is hidden, so
                        // the timeout cannot fire later for a request that already succeeded.
                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();


                        int l = 0;

                        // A stored correction of a non-integer type would make getInt throw. It
                        // then stays 0, the reading is shown uncorrected, and the handler carries
                        // on.
                        try {
                            l = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureCorrection", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int value = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureLastValue", 0);
                        value = GeneralFunctions.formatTemperatureValue(getApplicationContext(), value);

                        // The correction is added after unit conversion, so it is applied in the
                        // displayed unit. For example, a converted 21 with correction 2 shows 23.
                        value = value + l;

                        String title = getString(R.string.current_temperature);
                        String r = value + " " + GeneralFunctions.getTemperatureUnit(getApplicationContext());

                        long currentTime = System.currentTimeMillis();

                        // Both branches reset the temperature indicator. The 10-second window only
                        // decides whether waitingFetchUpdates is kept for the remaining reads of a
                        // fetch-all.
                        if (waitingFetchUpdates && currentTime - waitingFetchUpdatesTime < 10000) {
                            resetRefreshTemperature();
                        } else {
                            waitingFetchUpdates = false;
                            resetRefreshTemperature();
                        }


                        if (waitingManualRead) {
                            waitingManualRead = false;
                        }

                        updateValues();
                    }

                }


                if (key.equals("HumidityReadSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForHumidityRead = false;
                        waitingForSuccess = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();


                        int l = 0;
                        try {
                            l = prefs.getInt("sensor" + lastPos + "SubSensorHumidityCorrection", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int value = prefs.getInt("sensor" + lastPos + "SubSensorHumidityLastValue", 0);
                        value = value + l;

                        String result = getString(R.string.current_humidity) + "\n" + value + " %";

                        long currentTime = System.currentTimeMillis();

                        if (waitingFetchUpdates && currentTime - waitingFetchUpdatesTime < 10000) {
                            resetRefreshHumidity();
                        } else {
                            waitingFetchUpdates = false;
                            resetRefreshHumidity();
                        }


                        if (waitingManualRead) {
                            waitingManualRead = false;
                        }
                        updateValues();
                    }
                }


                if (key.equals("DaylightReadSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForDaylightRead = false;
                        waitingForSuccess = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        int value = prefs.getInt("sensor" + lastPos + "SubSensorDaylightLastValue", 0);

                        String level;

                        // The value is placed in the first band whose upper limit it does not
                        // exceed. With the defaults, 5 is dark, 6 to 30 is dusk, 31 to 87 is
                        // daylight and anything above 87 is brightsun.
                        if (value <= prefs.getInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5)) {
                            level = getString(R.string.dark_title);
                        } else if (value <= prefs.getInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", 30)) {
                            level = getString(R.string.dusk_title);
                        } else if (value <= prefs.getInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87)) {
                            level = getString(R.string.Daylight_title);
                        } else {
                            level = getString(R.string.brightsun_title);
                        }

                        String title = getString(R.string.current_value_title);
                        String value2 = (prefs.getInt("sensor" + lastPos + "SubSensorDaylightLastValue", 0)) + " (" + level + ")";

                        long currentTime = System.currentTimeMillis();

                        // Daylight is treated as the last reply of a fetch-all. Within 11 seconds
                        // of the start, it clears all three indicators and cancels the fetch-all
                        // timeout.
                        if (waitingFetchUpdates && currentTime - waitingFetchUpdatesTime < 11000) {
                            resetRefreshTemperature();
                            resetRefreshHumidity();
                            resetRefreshDaylight();

                            waitingFetchUpdates = false;

                            if (fetchHandler4 != null) {
                                fetchHandler4.removeCallbacks(fetchRunnable4);
                                fetchHandler4 = null;
                            }
                        } else {
                            waitingFetchUpdates = false;
                            resetRefreshDaylight();
                        }

                        if (waitingManualRead) {
                            waitingManualRead = false;
                        }

                        setDayRangeBar();
                        if (DayThresholdRefresh != null) {
                            try {
                                DayThresholdRefresh.setEnabled(true);
                                if (daylightThresholdRefreshHandler != null) {
                                    daylightThresholdRefreshHandler.removeCallbacks(daylightThresholdRefreshRunnable);
                                    daylightThresholdRefreshHandler = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        updateValues();

                    }
                }


                if (key.equals("TemperatureWriteSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForTemperatureWrite = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        // The stored thresholds are updated only after the device confirms the
                        // write. Until then the requested values exist only in lastThreshold
                        // fields.
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorTemperatureLowLevel", lastThreshold1).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorTemperatureTopLevel", lastThreshold2).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_success, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();

                        updateValues();
                    }

                }


                if (key.equals("TemperatureWriteSuccess2")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();
                    }
                }


                if (key.equals("HumidityWriteSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForHumidityWrite = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        prefs.edit().putInt("sensor" + lastPos + "SubSensorHumidityLowLevel", lastThreshold1).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorHumidityTopLevel", lastThreshold2).commit();


                        long currentTime = System.currentTimeMillis();

                        // During a fetch-all that started less than 10 seconds ago, the success
                        // toast is suppressed. After that window the toast shows and the fetch
                        // state is dropped.
                        if (!waitingFetchUpdates || currentTime - waitingFetchUpdatesTime >= 10000) {
                            waitingFetchUpdates = false;
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_success, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, 300);
                            toast.show();
                        }

                        updateValues();
                    }
                }


                if (key.equals("DaylightWriteSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForDaylightWrite = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        // Only the dusk level and the low and top levels come from the write.
                        // Dark, daylight and brightsun are reset to their fixed defaults of 5, 87
                        // and 127.
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", lastThreshold2).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightBrightsunLevel", 127).commit();

                        prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightLowLevel", lastThreshold5).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightTopLevel", lastThreshold6).commit();

                        long currentTime = System.currentTimeMillis();

                        if (!waitingFetchUpdates || currentTime - waitingFetchUpdatesTime >= 10000) {
                            waitingFetchUpdates = false;
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_success, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, 300);
                            toast.show();
                        }
                        updateValues();
                    }
                }


                if (key.equals("DaylightPowerSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForDaylightPower = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        boolean status2 = false;

                        // lastThreshold7 carries the requested daylight power state; only exactly
                        // 1 means on.
                        if (lastThreshold7 == 1) {
                            status2 = true;
                        }

                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensorDaylight", status2).commit();

                        String toastText;
                        if (status2) {
                            toastText = getString(R.string.daylight_sensor) + " " + getString(R.string.turned_on);

                            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_2);

                            thresholdButton4.setEnabled(true);

                            thresholdButton4_1.setEnabled(true);
                        } else {
                            toastText = getString(R.string.daylight_sensor) + " " + getString(R.string.turned_off);

                            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_disabled);

                            thresholdButton4.setEnabled(false);

                            thresholdButton4_1.setEnabled(false);
                        }

                        checkSensorSwitches();

                        prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                        prefs.edit().putBoolean("SendUpdateValues", false).commit();
                        prefs.edit().putBoolean("SendUpdateValues", true).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("MotionWriteSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForMotionWrite = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();


                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionSensitivity", lastThreshold1).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionDuration", lastThreshold2).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_success, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("MotionPowerSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForMotionPower = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        boolean status2 = false;
                        // For motion power the requested state is in lastThreshold3; for IR below
                        // it is in lastThreshold1. Which slot holds which value differs from
                        // command to command.
                        if (lastThreshold3 == 1) {
                            status2 = true;
                        }

                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensorMotion", status2).commit();

                        String toastText;
                        if (status2) {
                            toastText = getString(R.string.subsensor_pir) + " " + getString(R.string.turned_on) + "\n(" + getString(R.string.please_wait_30_sec) + ")";

                            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);

                            thresholdButton1.setEnabled(true);
                        } else {
                            toastText = getString(R.string.subsensor_pir) + " " + getString(R.string.turned_off);

                            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);

                            thresholdButton1.setEnabled(false);
                        }

                        prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                        prefs.edit().putBoolean("SendUpdateValues", false).commit();
                        prefs.edit().putBoolean("SendUpdateValues", true).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("IRPowerSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForIRWrite = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        boolean status2 = false;
                        if (lastThreshold1 == 1) {
                            status2 = true;
                        }

                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensorIR", status2).commit();

                        String toastText;
                        if (status2) {
                            toastText = getString(R.string.sensor_ir) + " " + getString(R.string.turned_on);

                            entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_2);

                            thresholdButton10.setEnabled(true);
                        } else {
                            toastText = getString(R.string.sensor_ir) + " " + getString(R.string.turned_off);

                            entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_disabled);

                            thresholdButton10.setEnabled(false);
                        }

                        prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                        prefs.edit().putBoolean("SendUpdateValues", false).commit();
                        prefs.edit().putBoolean("SendUpdateValues", true).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("3GWriteSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingFor3GWrite = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();


                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GType", lastThreshold1).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GSensitivity", lastThreshold2).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GDuration", lastThreshold3).commit();

                        int message = R.string.thresholds_set_success;

                        if (last3GWriteZero) {
                            message = R.string.gyro_zero_success;
                        }

                        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("3GPowerSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingFor3GPower = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        // The stored 3G state is inverted here instead of taken from a threshold
                        // value, so each power success flips it once. Two successes for one
                        // command would leave it in the wrong state.
                        boolean status2 = true;

                        if (prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false)) {
                            status2 = false;
                        }

                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensor3G", status2).commit();

                        String toastText;
                        if (status2) {
                            toastText = getString(R.string.subsensor_3g) + " " + getString(R.string.turned_on);

                            entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);

                            thresholdButton8.setEnabled(true);

                            thresholdButton8_1.setEnabled(true);
                        } else {
                            toastText = getString(R.string.subsensor_3g) + " " + getString(R.string.turned_off);

                            entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);

                            thresholdButton8.setEnabled(false);

                            thresholdButton8_1.setEnabled(false);
                        }

                        prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                        prefs.edit().putBoolean("SendUpdateValues", false).commit();
                        prefs.edit().putBoolean("SendUpdateValues", true).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("HeatWriteSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForHeatWrite = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();


                        prefs.edit().putInt("sensor" + lastPos + "SubSensorSmokeSensitivity", lastThreshold1).commit();
                        boolean status2 = false;
                        if (lastThreshold2 == 1) {
                            status2 = true;
                        }
                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensorSmoke", status2).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_success, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("HeatPowerSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForHeatPower = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        boolean status2 = false;
                        if (lastThreshold2 == 1) {
                            status2 = true;
                        }

                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensorSmoke", status2).commit();

                        String toastText;
                        if (status2) {
                            toastText = getString(R.string.subsensor_heat) + " " + getString(R.string.turned_on) + "\n(" + getString(R.string.please_wait_2_min) + ")";

                            entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);

                            thresholdButton7.setEnabled(true);
                            SwitcherSmokeAlarm.setEnabled(true);
                        } else {
                            toastText = getString(R.string.subsensor_heat) + " " + getString(R.string.turned_off);

                            entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);

                            thresholdButton7.setEnabled(false);
                            SwitcherSmokeAlarm.setEnabled(false);
                        }

                        prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                        prefs.edit().putBoolean("SendUpdateValues", false).commit();
                        prefs.edit().putBoolean("SendUpdateValues", true).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("RTCWriteSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForRTCWrite = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        Toast toast = Toast.makeText(getApplicationContext(), R.string.rtc_transmit_success, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("USBWriteSuccess")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingForUSBWrite = false;
                        waitingForSuccess = false;
                        submitActive = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        hideProgress();

                        boolean status2 = false;

                        // lastThreshold5 holds the port that started the write (1 or any other
                        // value for port 2). The port counts as on if either of its two threshold
                        // values is at least 1.
                        if (lastThreshold5 == 1) {
                            if (lastThreshold1 >= 1 || lastThreshold2 >= 1) {
                                status2 = true;
                            }
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB", status2).commit();
                        } else {
                            if (lastThreshold3 >= 1 || lastThreshold4 >= 1) {
                                status2 = true;
                            }
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB2", status2).commit();
                        }

                        String toastText;
                        if (status2) {
                            toastText = getString(R.string.subsensor_usb) + " " + getString(R.string.turned_on);

                            if (lastThreshold5 == 1) {
                                entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_2);
                            } else {
                                entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_2);
                            }
                        } else {
                            toastText = getString(R.string.subsensor_usb) + " " + getString(R.string.turned_off);

                            if (lastThreshold5 == 1) {
                                entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_disabled);
                            } else {
                                entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_disabled);
                            }
                        }


                        prefs.edit().putInt("SendUpdateValuesPos", lastPos).commit();
                        prefs.edit().putBoolean("SendUpdateValues", false).commit();
                        prefs.edit().putBoolean("SendUpdateValues", true).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                // An alarm from the service sends the user back to the main screen. CLEAR_TOP
                // reuses an existing MainActivity instead of stacking a new one.
                if (key.equals("startAlarm2")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        prefs.edit().putBoolean(key, false).commit();

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        overridePendingTransition(R.anim.push_left_in_fast, R.anim.push_right_out_fast);

                        finish();
                    }
                }


                // Another component can stop pending fetch timers through this key without having
                // a reference to this screen.
                if (key.equals("stopFetchUpdates")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        prefs.edit().putBoolean(key, false).commit();

                        stopFetchUpdates();
                    }
                }


                // After a timer change, the switches are reloaded from preferences, because the
                // timer may have changed a sensor's state.
                if (key.equals("SetTimerFinished")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        checkSensorSwitches();

                        Toast toast = Toast.makeText(getApplicationContext(), R.string.timer_changed_text, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }


                if (key.equals("SetAutorefreshFinished")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        updateValues();
                    }
                }


                if (key.equals("AutoRefreshSuccess2")) {
                    boolean status = preferences.getBoolean(key, false);

                    if (status) {
                        preferences.edit().putBoolean(key, false).commit();

                        waitingManualRead = false;

                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                            progressHandler = null;
                        }

                        // The progress timeout is cancelled before the autorefresh UI is reset, so
                        // a late timeout cannot undo this success.
                        resetAutorefresh();


                        Toast toast = Toast.makeText(getApplicationContext(), R.string.set_autorefresh_success, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();

                        updateValues();
                    }
                }
            }
        };


        timerButtonMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                showTimer(1);
            }
        });


        timerButton3G.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                showTimer(8);
            }
        });


        timerButtonSmoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                showTimer(7);
            }
        });


        thresholdButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, 1);

            }
        });

        thresholdButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, 2);

            }
        });

        thresholdButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, 3);

            }
        });

        thresholdButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, 4);

            }
        });

        thresholdButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, 5);

            }
        });

        thresholdButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, 6);

            }
        });

        thresholdButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, 7);

            }
        });

        thresholdButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, 8);

            }
        });

        thresholdButton4_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                Intent i = new Intent(DeviceActivity.this, GraphActivity.class);
                // The graph screen receives its IDs as strings, including the MID, which is turned
                // into a string by concatenation. The interval is passed as "24".
                i.putExtra("EXTRA_CENTRAL_ID", prefs.getString("centralID", ""));
                i.putExtra("EXTRA_MID", "" + GeneralFunctions.getSensorMID(getApplicationContext(), lastPos));
                i.putExtra("EXTRA_TYPE", "light");
                i.putExtra("EXTRA_INTERVAL", "24");
                startActivity(i);

                overridePendingTransition(R.anim.push_right_in_fast, R.anim.slide_none);

            }
        });

        thresholdButton5_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                Intent i = new Intent(DeviceActivity.this, GraphActivity.class);
                i.putExtra("EXTRA_CENTRAL_ID", prefs.getString("centralID", ""));
                i.putExtra("EXTRA_MID", "" + GeneralFunctions.getSensorMID(getApplicationContext(), lastPos));
                i.putExtra("EXTRA_TYPE", "temp");
                i.putExtra("EXTRA_INTERVAL", "24");
                startActivity(i);

                overridePendingTransition(R.anim.push_right_in_fast, R.anim.slide_none);

            }
        });

        thresholdButton6_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                Intent i = new Intent(DeviceActivity.this, GraphActivity.class);
                i.putExtra("EXTRA_CENTRAL_ID", prefs.getString("centralID", ""));
                i.putExtra("EXTRA_MID", "" + GeneralFunctions.getSensorMID(getApplicationContext(), lastPos));
                i.putExtra("EXTRA_TYPE", "hum");
                i.putExtra("EXTRA_INTERVAL", "24");
                startActivity(i);

                overridePendingTransition(R.anim.push_right_in_fast, R.anim.slide_none);

            }
        });


        thresholdButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                setThresholdRTC(false);
            }
        });


        thresholdButton8_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                int l1, l2, l3;
                l1 = prefs.getInt("sensor" + lastPos + "SubSensor3GType", 1);
                l2 = prefs.getInt("sensor" + lastPos + "SubSensor3GSensitivity", 50);
                l3 = prefs.getInt("sensor" + lastPos + "SubSensor3GDuration", 3);

                boolean status = prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false);

                // The current on/off status is passed unchanged, so this button sends a 3G write
                // without changing power. The success handler then shows the separate zero message
                // when last3GWriteZero is set.
                setThreshold3G(l1, l2, l3, true, status, false);
            }
        });


        /** read buttons **/
        thresholdButton4_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                // Other sensors' loading indicators are cleared first, so only the daylight row
                // shows loading during this manual read.
                boolean TempStatus = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
                boolean HumStatus = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);

                if (TempStatus) {
                    resetRefreshTemperature();
                }

                if (HumStatus) {
                    resetRefreshHumidity();
                }


                // This flag marks the read as user-initiated. Every matching success handler
                // clears it.
                waitingManualRead = true;

                setLoadingRefreshDaylight();

                readDaylight(false);

            }
        });


        thresholdButton5_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);


                boolean HumStatus = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
                boolean DayStatus = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);

                if (HumStatus) {
                    resetRefreshHumidity();
                }

                if (DayStatus) {
                    resetRefreshDaylight();
                }

                waitingManualRead = true;

                setLoadingRefreshTemperature();

                readTemperature(false);

            }
        });


        thresholdButton6_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);


                boolean TempStatus = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
                boolean DayStatus = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);

                if (TempStatus) {
                    resetRefreshTemperature();
                }

                if (DayStatus) {
                    resetRefreshDaylight();
                }

                waitingManualRead = true;

                setLoadingRefreshHumidity();

                readHumidity(false);

            }
        });


    }
}
