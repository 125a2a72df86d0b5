package com.obrirex.all_in_sensor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.appyvet.materialrangebar.RangeBar;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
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

/**
 * This suppresses the empty-statement-body inspection for the whole class, not just for one
 * method.
 */
@SuppressWarnings("StatementWithEmptyBody")
public class DeviceActivity extends AppCompatActivity {

    /**
     * DEBUG is not final, so it is not a compile-time constant. Branches guarded by it stay in the
     * compiled class and can be switched at runtime.
     */
    private boolean DEBUG = true; //Debug messages
    private boolean TESTING = false;

    private boolean mConnected = false;

    private BluetoothAdapter mBtAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * The explicit null matches the default for object fields. A method called on it before a
     * connection is stored throws a NullPointerException.
     */
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothDevice lastDevice;
    BluetoothSocket mSocket;

    private boolean writeSuccess = false;
    private boolean readSuccess = false;
    private boolean serviceScanFinished = false;

    private ParcelUuid BEACON_UUID;
    private ParcelUuid BEACON_UUID1;

    private String defaultDeviceName = "amg-4gs";
    private String defaultNetworkID = "0000";
    private String defaultSecretKey = "0123456789abcdef";
    private String defaultUserPassword = "0";

    private BluetoothGattCharacteristic deviceCharacteristic;
    private BluetoothGattCharacteristic keyCharacteristic;
    private byte[] secretKeyByte;
    private byte[] secretKeyByteDefault;

    private BluetoothGattCharacteristic nidCharacteristic;
    private String networkID, networkIDHex;

    private BluetoothGattCharacteristic midCharacteristic;
    private BluetoothGattCharacteristic upsCharacteristic;
    private BluetoothGattCharacteristic upcCharacteristic;

    private BluetoothGattCharacteristic wmCharacteristic;

    private BluetoothGattCharacteristic MotionDurationCharacteristic;
    private BluetoothGattCharacteristic MotionPowerCharacteristic;
    private BluetoothGattCharacteristic MotionLevelCharacteristic;
    private BluetoothGattCharacteristic MotionTriggerCharacteristic;

    private BluetoothGattCharacteristic TemperatureValueCharacteristic;
    private BluetoothGattCharacteristic TemperatureTopLevelCharacteristic;
    private BluetoothGattCharacteristic TemperatureLowLevelCharacteristic;

    private BluetoothGattCharacteristic HumidityValueCharacteristic;
    private BluetoothGattCharacteristic HumidityTopLevelCharacteristic;
    private BluetoothGattCharacteristic HumidityLowLevelCharacteristic;

    private BluetoothGattCharacteristic CDSValueCharacteristic;
    private BluetoothGattCharacteristic CDSDarkValueCharacteristic;
    private BluetoothGattCharacteristic CDSDaylightValueCharacteristic;
    private BluetoothGattCharacteristic CDSDuskValueCharacteristic;
    private BluetoothGattCharacteristic CDSBrightsunValueCharacteristic;

    private HttpClient httpclient;
    private JsonGetValuesTask getValuesTask;

    private String jsonResult, lastMessageCode="";

    private boolean canAdvertise = false, isAdvertising=false;
    private BluetoothLeAdvertiser BtAdvertiser = null;
    private boolean emergencyOn = false;
    private boolean switchNoFunction = false, waitingManualRead=false;

    private int orient = Configuration.ORIENTATION_PORTRAIT;

    private String lastSThreshold1, lastSThreshold2, lastSThreshold3, lastSThreshold4;
    /**
     * Only lastPos, lastRangeLeft and lastRangeRight have written initializers. The other int
     * fields here still start at 0 because instance fields take default values.
     */
    private int lastThreshold1, lastThreshold2, lastThreshold3, lastThreshold4,
            lastThreshold5, lastThreshold6, lastThreshold7, lastThreshold8,
            lastPos = 0, lastRangeLeft = 0, lastRangeRight =0;

    /**
     * These sensor-type codes are final, so they cannot change.
     */
    final int SENSOR_TYPE_MOTION = 1;
    final int SENSOR_TYPE_SABOTAGE = 2;
    final int SENSOR_TYPE_MAGNET = 3;
    final int SENSOR_TYPE_DAYLIGHT = 4;
    final int SENSOR_TYPE_TEMPERATURE = 5;
    final int SENSOR_TYPE_HUMIDITY = 6;
    final int SENSOR_TYPE_SMOKE = 7;
    final int SENSOR_TYPE_3G = 8;
    /**
     * This is a separate type code used for the 3G zeroing case, distinct from SENSOR_TYPE_3G.
     */
    final int SENSOR_TYPE_3G_ZERO = 80;
    final int SENSOR_TYPE_RTC = 9;
    final int SENSOR_TYPE_USB = 10;
    final int SENSOR_TYPE_IR = 11;
    private int lastSensorType;

    private RangeBar DayRangeBar;

    /**
     * Being public and final, other classes can read this reference but never replace it, so the
     * same instance lasts for the activity object's lifetime.
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Both status and state are checked. A non-success status with any state is handled as
            // a failure further down and tears the connection down through stopGatt.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                DeviceActivity.this.mConnected = true;
                if (DEBUG) Log.e("GATT", "Connected to GATT server.");
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");

                // Service discovery is requested only after a successful connect. Everything that
                // uses the characteristic fields depends on it completing.
                runOnUiThread(new Runnable() {
                    public void run() {
                        gatt.discoverServices();
                    }
                });
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                DeviceActivity.this.mConnected = false;
                if (DEBUG) Log.e("GATT", "Disconnected from GATT server.");
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                // A clean disconnect and a failed connection both end in stopGatt on the UI
                // thread, so GATT cleanup happens on the same thread as setup.
                runOnUiThread(new Runnable() {
                    public void run() {
                        stopGatt();
                    }
                });
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                DeviceActivity.this.mConnected = false;
                if (DEBUG) Log.e("GATT", "Connection failed.");
                runOnUiThread(new Runnable() {
                    public void run() {
                        stopGatt();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                DeviceActivity.this.mConnected = false;
                if (DEBUG) Log.e("GATT", "Disconnected.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("GATT", "onServicesDiscovered");
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");

                // Each characteristic field is filled only when its service and UUID are present.
                // Characteristics the device does not expose stay null, so setters for them must
                // handle a null characteristic.
                gattServices = gatt.getServices();

                for (BluetoothGattService gattService : gatt.getServices()) {
                    if (gattService.getUuid().equals(GeneralFunctions.SETTINGS_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().equals(GeneralFunctions.SETTINGS_UPC_UUID)) {
                                upcCharacteristic = gattCharacteristic;
                            }
                        }
                    } else if (gattService.getUuid().equals(GeneralFunctions.PIR_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().equals(GeneralFunctions.PIR_SENSITIVITY_LEVEL_UUID)) {
                                MotionLevelCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.PIR_DURATION_UUID)) {
                                MotionDurationCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.PIR_TRIGGER_COUNT_UUID)) {
                                MotionTriggerCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.PIR_POWER_UUID)) {
                                MotionPowerCharacteristic = gattCharacteristic;
                            }
                        }
                    } else if (gattService.getUuid().equals(GeneralFunctions.TEMPERATURE_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().equals(GeneralFunctions.TEMPERATURE_GET_VALUE_UUID)) {
                                TemperatureValueCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.TEMPERATURE_TOP_LEVEL_UUID)) {
                                TemperatureTopLevelCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.TEMPERATURE_LOW_LEVEL_UUID)) {
                                TemperatureLowLevelCharacteristic = gattCharacteristic;
                            }
                        }
                    } else if (gattService.getUuid().equals(GeneralFunctions.HUMIDITY_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().equals(GeneralFunctions.HUMIDITY_GET_VALUE_UUID)) {
                                HumidityValueCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.HUMIDITY_TOP_LEVEL_UUID)) {
                                HumidityTopLevelCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.HUMIDITY_LOW_LEVEL_UUID)) {
                                HumidityLowLevelCharacteristic = gattCharacteristic;
                            }
                        }
                    } else if (gattService.getUuid().equals(GeneralFunctions.USB_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().equals(GeneralFunctions.USB_OUTPUT_TYPE_UUID)) {
                                USBTypeCharacteristic = gattCharacteristic;
                            }
                        }
                    } else if (gattService.getUuid().equals(GeneralFunctions.HEAT_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().equals(GeneralFunctions.HEAT_TOP_LEVEL_UUID)) {
                                HeatTopLevelCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.HEAT_LOW_LEVEL_UUID)) {
                                HeatLowLevelCharacteristic = gattCharacteristic;
                            }
                        }
                    } else if (gattService.getUuid().equals(GeneralFunctions.GYRO_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().equals(GeneralFunctions.GYRO_SENSOR_ANY_MOTION_THRESHOLD_BASE_UUID)) {
                                GyroAnyMotionCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.GYRO_SENSOR_FLAT_THRESHOLD_BASE_UUID)) {
                                GyroFlatCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.GYRO_Y_TOP_LEVEL_UUID)) {
                                GyroYTopLevelCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.GYRO_Y_LOW_LEVEL_UUID)) {
                                GyroYLowLevelCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.GYRO_Z_TOP_LEVEL_UUID)) {
                                GyroZTopLevelCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.GYRO_Z_LOW_LEVEL_UUID)) {
                                GyroZLowLevelCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.GYRO_SET_ZERO_UUID)) {
                                GyroSetZeroCharacteristic = gattCharacteristic;
                            }
                        }
                    } else if (gattService.getUuid().equals(GeneralFunctions.CDS_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().equals(GeneralFunctions.CDS_GET_VALUE_UUID)) {
                                CDSValueCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.CDS_DARK_VALUE_UUID)) {
                                CDSDarkValueCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.CDS_DUSK_VALUE_UUID)) {
                                CDSDuskValueCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.CDS_DAYLIGHT_VALUE_UUID)) {
                                CDSDaylightValueCharacteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().equals(GeneralFunctions.CDS_BRIGHTSUN_VALUE_UUID)) {
                                CDSBrightsunValueCharacteristic = gattCharacteristic;
                            }
                        }
                    } else if (gattService.getUuid().equals(GeneralFunctions.RTC_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().equals(GeneralFunctions.RTC_SET_DATE_TIME_UUID)) {
                                RTCTimeCharacteristic = gattCharacteristic;
                            }
                        }
                    }
                }
                // The flag is set before checkUserPass so that anything started from there sees
                // the scan as complete. A failed discovery leaves it false and does not call
                // checkUserPass.
                serviceScanFinished = true;
                checkUserPass();
            } else {
                Log.e("GATT", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (DEBUG) Log.e("GATT", "Characteristic changed");
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read stores nothing and finishes nothing; the read's timeout reports it.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            Log.e("GATT", "Characteristic read success");

            broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);

            // Characteristics are compared by reference with the objects captured in
            // onServicesDiscovered. A characteristic the device lacks stays null and therefore
            // never matches here.
            if (characteristic == MotionLevelCharacteristic) {
                try {
                    Log.e("MotionLevelRead", "" + characteristic.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MotionLevelReadFailure", "true");
                }
            } else if (characteristic == TemperatureValueCharacteristic) {
                Log.e("GATT", "Read Temp");
                try {
                    final byte[] data = characteristic.getValue();
                    int tempValueHex = 0;
                    try {
                        // Only the first byte is used, and Java bytes are signed. A raw 0xC8 is
                        // stored as -56, not 200. An empty value array throws here; the exception
                        // is caught, nothing is stored, and the submit is not finished.
                        tempValueHex = data[0];
                        // The preference key includes lastPos, so the value belongs to whichever
                        // sensor slot was selected when the read was requested.
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorTemperatureLastValue", tempValueHex).commit();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishSuccessSubmit();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("TemperatueValueRead", "" + tempValueHex);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TempValReadFailure", "true");
                }
            } else if (characteristic == CDSValueCharacteristic) {
                Log.e("GATT", "Read Daylight");
                try {
                    final byte[] data = characteristic.getValue();
                    int cdsValueHex = 0;
                    try {
                        // The same single signed byte applies here as for temperature. A reading
                        // above 127 is stored as a negative number.
                        cdsValueHex = data[0];
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightLastValue", cdsValueHex).commit();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishSuccessSubmit();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("DaylightValueRead", "" + cdsValueHex);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TempValReadFailure", "true");
                }
            } else if (characteristic == HumidityValueCharacteristic) {
                Log.e("GATT", "Read Hum");
                try {
                    final byte[] data = characteristic.getValue();
                    int humValueHex = 0;
                    try {
                        // The same single signed byte applies here as well. A failed read leaves
                        // the preference unchanged and does not call finishSuccessSubmit.
                        humValueHex = data[0];
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorHumidityLastValue", humValueHex).commit();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishSuccessSubmit();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("HumidityValueRead", "" + humValueHex);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("HumValReadFailure", "true");
                }
            }

            // This flag is set for every successful read callback, whichever characteristic was
            // read.
            readSuccess = true;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic Characteristic, final int Status) {
            // Write callbacks arrive on a binder thread. Everything below runs on the UI thread so
            // that the Handler created here binds to the main looper and the chained setters touch
            // the fields from one thread only.
            DeviceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Status == BluetoothGatt.GATT_SUCCESS) {
                        if (DEBUG) Log.e("GATT", "Characteristic write success");
                        // A UPC write is not counted toward gattCharMaxWriteCount. It hands
                        // control to continueThresholdSubmit, which starts the actual threshold
                        // writes.
                        if (Characteristic.equals(upcCharacteristic)) {
                            Log.e("GATT", "onCharacteristicWrite Success: " + "UPC");
                            continueThresholdSubmit();
                        } else {
                            // Each successful non-UPC write schedules the next step 200 ms later
                            // rather than at once. A new write is not issued until the stack has
                            // reported the previous one, and only one write may be outstanding on
                            // a BluetoothGatt at a time.
                            submitHandler2 = new Handler();
                            submitRunnable2 = new Runnable() {
                                public void run() {
                                    // The string is used only for logging; the branch chosen is
                                    // what decides the next write in the chain.
                                    String uuid = "";

                                    // The write chains are: motion level, then duration, then
                                    // power. Temperature top, then low. Daylight dark, then dusk,
                                    // then daylight, then brightsun. Humidity top, then low. Heat
                                    // top, then low. Gyro any-motion or flat, then duration. Gyro
                                    // Y low, then Z top, then Z low. Each step passes on the
                                    // lastThreshold value saved when the submit began, so those
                                    // fields must not change until the chain ends.
                                    if (Characteristic.equals(MotionLevelCharacteristic)) {
                                        uuid = "MotionLevel";
                                        setMotionDuration(lastThreshold2);
                                    } else if (Characteristic.equals(MotionDurationCharacteristic)) {
                                        uuid = "MotionDuration";
                                        setMotionPower(lastThreshold3);
                                    } else if (Characteristic.equals(MotionPowerCharacteristic)) {
                                        uuid = "MotionPower";
                                    } else if (Characteristic.equals(MotionTriggerCharacteristic)) {
                                        uuid = "MotionTrigger";
                                    } else if (Characteristic.equals(TemperatureTopLevelCharacteristic)) {
                                        uuid = "TemperatureTop";
                                        setTemperatureLowLevel(lastThreshold2);
                                    } else if (Characteristic.equals(TemperatureLowLevelCharacteristic)) {
                                        uuid = "TemperatureLow";
                                    } else if (Characteristic.equals(CDSDarkValueCharacteristic)) {
                                        uuid = "DaylightDark";
                                        setDaylightDuskLevel(lastThreshold2);
                                    } else if (Characteristic.equals(CDSDuskValueCharacteristic)) {
                                        uuid = "DaylightDusk";
                                        setDaylightDaylightLevel(lastThreshold3);
                                    } else if (Characteristic.equals(CDSDaylightValueCharacteristic)) {
                                        uuid = "DaylightDaylight";
                                        setDaylightBrightsunLevel(lastThreshold4);
                                    } else if (Characteristic.equals(CDSBrightsunValueCharacteristic)) {
                                        uuid = "DaylightBrightsun";
                                    } else if (Characteristic.equals(HumidityTopLevelCharacteristic)) {
                                        uuid = "HumidityTop";
                                        setHumidityLowLevel(lastThreshold2);
                                    } else if (Characteristic.equals(HumidityLowLevelCharacteristic)) {
                                        uuid = "HumidityLow";
                                    } else if (Characteristic.equals(HeatTopLevelCharacteristic)) {
                                        uuid = "HeatTop";
                                        setHeatLowLevel(lastThreshold2);
                                    } else if (Characteristic.equals(HeatLowLevelCharacteristic)) {
                                        uuid = "HeatLow";
                                    } else if (Characteristic.equals(GyroAnyMotionCharacteristic)) {
                                        uuid = "3GAnyMotion";
                                        setGyroDuration(lastThreshold3);
                                    } else if (Characteristic.equals(GyroFlatCharacteristic)) {
                                        uuid = "3GFlat";
                                        setGyroDuration(lastThreshold3);
                                    } else if (Characteristic.equals(GyroYTopLevelCharacteristic)) {
                                        // The label here is "3GDuration" although the
                                        // characteristic is the Y top level. The step after it
                                        // writes the gyro zero with lastThreshold1.
                                        uuid = "3GDuration";
                                        setGyroZero(lastThreshold1);
                                    } else if (Characteristic.equals(GyroYLowLevelCharacteristic)) {
                                        uuid = "3GYLow";
                                        setGyroZTopLevel(lastThreshold5);
                                    } else if (Characteristic.equals(GyroZTopLevelCharacteristic)) {
                                        uuid = "3GZTop";
                                        setGyroZLowLevel(lastThreshold6);
                                    } else if (Characteristic.equals(GyroZLowLevelCharacteristic)) {
                                        uuid = "3GZLow";
                                    } else if (Characteristic.equals(GyroSetZeroCharacteristic)) {
                                        uuid = "3GZero";
                                    } else if (Characteristic.equals(RTCTimeCharacteristic)) {
                                        uuid = "RTCTime";
                                    }

                                    // Every completed write in a chain is counted, including the
                                    // last one. The submit is treated as done only when the count
                                    // reaches gattCharMaxWriteCount, so that maximum must equal
                                    // the number of writes the chain will issue.
                                    gattCharWriteCount++;
                                    Log.e("GATT", "onCharacteristicWrite Success: " + uuid);
                                    writeSuccess = true;

                                    if (gattCharWriteCount >= gattCharMaxWriteCount) {
                                        // In read-only mode only smoke, 3G and motion sensors
                                        // finish on the write count. The other types finish from
                                        // onCharacteristicRead once their value arrives.
                                        if (!lastReadOnly) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finishSuccessSubmit();
                                                }
                                            });
                                        } else {
                                            if (lastSensorType == SENSOR_TYPE_SMOKE || lastSensorType == SENSOR_TYPE_3G || lastSensorType == SENSOR_TYPE_MOTION) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finishSuccessSubmit();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            };
                            submitHandler2.postDelayed(submitRunnable2, 200);
                        }
                    } else {
                        if (DEBUG) Log.e("GATT", "onCharacteristicWrite: " + Status);
                        if (Status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                            if (DEBUG) Log.e("GATT", "Characteristic write not permitted");
                        } else {
                            if (DEBUG) Log.e("GATT", "Characteristic write error");
                        }

                        // A failed write stops its chain. No next setter is called and the count
                        // is not increased, so finishSuccessSubmit is not reached through this
                        // path.
                        writeSuccess = false;
                    }
                }
            });
        }
    };

    private boolean
            progressShown = false,
            lastReadOnly = false,
            noServiceDiscovery = false;

    /**
     * gattCharMaxWriteCount has no initializer, so it reads 0 until something assigns it. Any
     * comparison against gattCharWriteCount sees both at 0 at start.
     */
    private int
            gattCharWriteCount = 0,
            gattCharMaxWriteCount,
            messageCount = 0;

    /**
     * submitActive defaults to false like every uninitialized boolean field.
     */
    private boolean submitActive;

    /**
     * Every waiting flag starts false. A flag only becomes true when some code sets it, so a
     * freshly created activity waits on no read or write.
     */
    private boolean
            waitingForTemperatureRead = false,
            waitingForTemperatureWrite = false,
            waitingForHumidityRead = false,
            waitingForHumidityWrite = false,
            waitingForDaylightRead = false,
            waitingForDaylightWrite = false,
            waitingForDaylightPower = false,
            waitingForMotionWrite = false,
            waitingForMotionPower = false,
            waitingFor3GWrite = false,
            waitingFor3GPower = false,
            last3GWriteZero = false,
            waitingForHeatWrite = false,
            waitingForHeatPower = false,
            waitingForRTCRead = false,
            waitingForRTCWrite = false,
            waitingForUSBRead = false,
            waitingForUSBWrite = false,
            waitingForIRRead = false,
            waitingForIRWrite = false,
            waitingForSuccess = false;

    private List<BluetoothGattService> gattServices;

    /**
     * Both error counters start at 0.
     */
    private int gError = 0, gErrorCount = 0;

    private boolean  waitingFetchUpdates = false;
    /**
     * As a long field this defaults to 0 until it is assigned.
     */
    private long waitingFetchUpdatesTime;

    private BluetoothGattCharacteristic
            GyroSetZeroCharacteristic,
            GyroAnyMotionCharacteristic,
            GyroFlatCharacteristic,
            GyroYTopLevelCharacteristic,
            GyroYLowLevelCharacteristic,
            GyroZTopLevelCharacteristic,
            GyroZLowLevelCharacteristic,
            HeatTopLevelCharacteristic,
            HeatLowLevelCharacteristic,
            USBTypeCharacteristic,
            RTCTimeCharacteristic;

    /**
     * These handlers are null until assigned. Posting or removing callbacks through one before
     * then throws a NullPointerException.
     */
    private Handler
            advertiseHandler,
            advertiseHandler2,
            advertiseHandler3,
            advertiseHandler4,
            daylightThresholdRefreshHandler,
            emergencyButtonHandler,
            fetchHandler0,
            fetchHandler1,
            fetchHandler2,
            fetchHandler3,
            fetchHandler4,
            readValueHandler,
            submitHandler,
            submitHandler2;

    /**
     * The runnables likewise stay null until assigned.
     */
    private Runnable
            advertiseRunnable,
            advertiseRunnable2,
            advertiseRunnable3,
            advertiseRunnable4,
            daylightThresholdRefreshRunnable,
            emergencyButtonRunnable,
            fetchRunnable0,
            fetchRunnable1,
            fetchRunnable2,
            fetchRunnable3,
            fetchRunnable4,
            readValueRunnable,
            submitRunnable,
            submitRunnable2;

    ProgressDialog progressDialog;
    public Handler progressHandler;
    public Runnable progressRunnable;

    private Vibrator vib;

    private RelativeLayout
            timerButtonMotion,
            timerButtonSmoke,
            timerButton3G,
            loadingButtonAutorefresh,
            loadingThresholdButton4_1,
            loadingThresholdButton5_1,
            loadingThresholdButton6_1,
            sensorMessagesButton,
            mainBackground;

    private ImageView
            backButton,
            pictoTimerMotionOn,
            pictoTimerSmokeOn,
            pictoTimer3GOn,
            pictoTimerMotionOff,
            pictoTimerSmokeOff,
            pictoTimer3GOff,
            pictoTimerMotionOn2,
            pictoTimerSmokeOn2,
            pictoTimer3GOn2;

    private Button
            autoRefreshButton,
            thresholdButton1,
            thresholdButton2,
            thresholdButton3,
            thresholdButton4,
            thresholdButton5,
            thresholdButton6,
            thresholdButton7,
            thresholdButton8,
            thresholdButton9,
            thresholdButton10,
            button4GSTCOn,
            button4GSTCOff,
            thresholdButton4_1,
            thresholdButton5_1,
            thresholdButton6_1,
            thresholdButton4_2,
            thresholdButton5_2,
            thresholdButton6_2,
            thresholdButton8_1,
            DayThresholdRefresh;

    /**
     * SwitcherPower is the platform Switch while the others are SwitchCompat. The two types are
     * unrelated classes, so it cannot be passed where a SwitchCompat is expected.
     */
    private Switch SwitcherPower;
    private SwitchCompat
            SwitcherMotion,
            SwitcherSabotage,
            SwitcherMagnet,
            Switcher3G,
            SwitcherDaylight,
            SwitcherHumidity,
            SwitcherTemperature,
            SwitcherSmoke,
            SwitcherSmokeAlarm,
            SwitcherRTC,
            SwitcherUSB,
            SwitcherUSB2,
            SwitcherEmergency,
            SwitcherIR;

    private LinearLayout
            entryFieldMotion,
            entryFieldSabotage,
            entryFieldMagnet,
            entryField3G,
            entryFieldDaylight,
            entryFieldHumidity,
            entryFieldTemperature,
            entryFieldSmoke,
            entryFieldRTC,
            entryFieldUSB,
            entryFieldUSB2,
            entryFieldEmergency,
            entryFieldIR,
            extraDataHumidity,
            extraDataTemperature,
            extraDataDaylight,
            autoRefreshContainer,
            bottomButtonsMotion,
            bottomButtonsSmoke,
            bottomButtons3G,
            bottomButtonsDaylight,
            bottomButtonsHumidity,
            bottomButtonsTemperature,
            bottomButtonsRTC;

    private TextView
            lastMessagesText,
            PowerConnectedInfo,
            BLEAdvertiseErrorText,
            subSensorTemperatureValue,
            subSensorHumidityValue,
            subSensorDaylightValue;

    private Toolbar
            toolbar;

    /**
     * The listener field keeps a strong reference. SharedPreferences holds registered listeners
     * weakly, so without a field like this a registered listener could be collected.
     */
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Callbacks for the two BLE advertisements
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @SuppressLint("Override")
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.e("Advertise Callback", "Advertisement successful");

            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }

        @SuppressLint("Override")
        @Override
        public void onStartFailure(int errorCode) {
            String myAdString = "Advertisement failed error code: " + errorCode + "\n";

            // Codes other than these constants leave only the numeric code in the message.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                myAdString += "ADVERTISE_FAILED_DATA_TOO_LARGE";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                myAdString += "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                myAdString += "ADVERTISE_FAILED_ALREADY_STARTED";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                myAdString += "ADVERTISE_FAILED_INTERNAL_ERROR";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                myAdString += "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
            }

            Log.e("Advertise Callback", myAdString);
        }
    };

    private final AdvertiseCallback advertiseCallback2 = new AdvertiseCallback() {
        @SuppressLint("Override")
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d("Advertise Callback", "Confirm Advertisement successful");

            // This callback reports advertising results to the user with a toast. The first
            // callback only logs them.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast advertiseToast = Toast.makeText(getApplicationContext(),
                            "Confirm Advertisement successful",
                            Toast.LENGTH_SHORT);
                    advertiseToast.setGravity(Gravity.BOTTOM, 0, 300);
                    advertiseToast.show();
                }
            });
        }

        @SuppressLint("Override")
        @Override
        public void onStartFailure(int errorCode) {
            String myAdString = "Advertisement failed error code: " + errorCode + "\n";

            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                myAdString += "ADVERTISE_FAILED_DATA_TOO_LARGE";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                myAdString += "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                myAdString += "ADVERTISE_FAILED_ALREADY_STARTED";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                myAdString += "ADVERTISE_FAILED_INTERNAL_ERROR";
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                myAdString += "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
            }

            Log.e("Advertise Callback", myAdString);

            final String message = myAdString;
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast advertiseToast = Toast.makeText(getApplicationContext(),
                            message,
                            Toast.LENGTH_LONG);
                    advertiseToast.setGravity(Gravity.BOTTOM, 0, 300);
                    advertiseToast.show();
                }
            });
        }
    };

    /**
     * The USB side identifiers are final, so they cannot be reassigned.
     */
    private final int USB_SENSOR_LEFT = 1;

    private final int USB_SENSOR_RIGHT = 2;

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
            String newSecretKey = randomPhrase(16);
            prefs.edit().putString("secretKey", newSecretKey).commit();

            secretKeyByte = newSecretKey.getBytes();

        }
        else {
            secretKeyByte = prefs.getString("secretKey", "").getBytes();
        }

        secretKeyByteDefault = defaultSecretKey.getBytes();


        // The network ID is created only once and then reused on every launch, so the beacon UUID
        // stays the same between sessions. Clearing the preferences creates a new ID.
        if (prefs.getString("UserNetworkID", "").equals("")) {
            String newNetworkID = randomPhrase(4);
            prefs.edit().putString("UserNetworkID", newNetworkID).commit();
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
                    boolean usb2State = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB2", false);

                    setThresholdUSB(isChecked, usb2State, USB_SENSOR_LEFT, false);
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

                    boolean usb1State = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB", false);
                    setThresholdUSB(usb1State, isChecked, USB_SENSOR_RIGHT, false);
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


                        int correction = 0;

                        // A stored correction of a non-integer type would make getInt throw. It
                        // then stays 0, the reading is shown uncorrected, and the handler carries
                        // on.
                        try {
                            correction = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureCorrection", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int value = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureLastValue", 0);
                        value = GeneralFunctions.formatTemperatureValue(getApplicationContext(), value);

                        // The correction is added after unit conversion, so it is applied in the
                        // displayed unit. For example, a converted 21 with correction 2 shows 23.
                        value = value + correction;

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


                        int correction = 0;
                        try {
                            correction = prefs.getInt("sensor" + lastPos + "SubSensorHumidityCorrection", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int value = prefs.getInt("sensor" + lastPos + "SubSensorHumidityLastValue", 0);
                        value = value + correction;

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
                        if (lastThreshold5 == USB_SENSOR_LEFT) {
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

                            if (lastThreshold5 == USB_SENSOR_LEFT) {
                                entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_2);
                            } else {
                                entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_2);
                            }
                        } else {
                            toastText = getString(R.string.subsensor_usb) + " " + getString(R.string.turned_off);

                            if (lastThreshold5 == USB_SENSOR_LEFT) {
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

                showTimer(SENSOR_TYPE_MOTION);
            }
        });


        timerButton3G.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                showTimer(SENSOR_TYPE_3G);
            }
        });


        timerButtonSmoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);

                showTimer(SENSOR_TYPE_SMOKE);
            }
        });


        thresholdButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, SENSOR_TYPE_MOTION);

            }
        });

        thresholdButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, SENSOR_TYPE_SABOTAGE);

            }
        });

        thresholdButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, SENSOR_TYPE_MAGNET);

            }
        });

        thresholdButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, SENSOR_TYPE_DAYLIGHT);

            }
        });

        thresholdButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, SENSOR_TYPE_TEMPERATURE);

            }
        });

        thresholdButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, SENSOR_TYPE_HUMIDITY);

            }
        });

        thresholdButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, SENSOR_TYPE_SMOKE);

            }
        });

        thresholdButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(10);
                showThresholdSetDialog(lastPos, SENSOR_TYPE_3G);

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

    //==================================================
    //orientation listener
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape is treated as portrait (1).
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orient = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            orient = Configuration.ORIENTATION_PORTRAIT;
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
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean armed = prefs.getBoolean("SensorsArmed",false);
        int armedType = prefs.getInt("SensorsArmedType",2);
        if(armed) {
            // Armed type 1 uses the local colours. Any other value, including the default 2, uses
            // the silent colours.
            if(armedType==1) {// local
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
                View itemView = inflater.inflate(R.layout.messages_item, null);
                LinearLayout line = itemView.findViewById(R.id.line);
                TextView time = itemView.findViewById(R.id.time);
                TextView message = itemView.findViewById(R.id.message);
                View vertLine = itemView.findViewById(R.id.vertLine);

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

                    lines.addView(itemView);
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
            int tickCount = 75;
            CharSequence bottomTexts[] = new CharSequence[tickCount];
            ArrayList<Integer> colors = new ArrayList<>();

            int colorAlert = Color.parseColor("#FFD53458");

            // tick x stands for value x + 10; the first and last ticks also cover values outside the range
            for (int x = 0; x < tickCount; x++) {
                String tex = "";
                // Unmarked ticks get a fully transparent colour and an empty label, so only the
                // current value shows.
                int col = Color.parseColor("#00FFFFFF");
                if (x == 0) {
                    if (val <= 10) {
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

    /**
     * Builds and shows the threshold dialog for one sensor type: 1 motion, 4 daylight, 5
     * temperature, 6 humidity, 7 heat/smoke, 8 3G/gyro. Only the views of the chosen type are made
     * visible. The stored values of the sensor at lastPos fill the controls. The positive button
     * sends the new thresholds and starts a timeout that closes the progress display.
     */
    private void showThresholdSetDialog(final int devicePos, final int sensor_type) {

        AlertDialog.Builder thresholdSetDialogBuilder = new AlertDialog.Builder(DeviceActivity.this);
        thresholdSetDialogBuilder.setTitle(getString(R.string.set_thresholds));

        final View thresholdSetDialogView = getLayoutInflater().inflate(R.layout.threshold_dialog, null);


        // Motion Sensor
        TextView motionTitle = (TextView) thresholdSetDialogView.findViewById(R.id.motionSensitivityTitle);
        final RadioGroup motionSensRadioGroup = (RadioGroup) thresholdSetDialogView.findViewById(R.id.motionSensitivityRadioGroup);
        final RadioButton motionSensLow = (RadioButton) thresholdSetDialogView.findViewById(R.id.motionSensitivityLow);
        final RadioButton motionSensNormal = (RadioButton) thresholdSetDialogView.findViewById(R.id.motionSensitivityMedium);
        final RadioButton motionSensHigh = (RadioButton) thresholdSetDialogView.findViewById(R.id.motionSensitivityHigh);
        TextView motionDurationTitle = (TextView) thresholdSetDialogView.findViewById(R.id.motionDurationTitle);
        final NumberPicker motionDurationPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.motionDurationPicker);
        final LinearLayout motionDurationLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.motionDurationPickerContainer);
        final RadioGroup motionDurationRadioGroup = (RadioGroup) thresholdSetDialogView.findViewById(R.id.motionDurationRadioGroup);
        final RadioButton motionDuration15 = (RadioButton) thresholdSetDialogView.findViewById(R.id.motionDurationRadioButton1);
        final RadioButton motionDuration30 = (RadioButton) thresholdSetDialogView.findViewById(R.id.motionDurationRadioButton2);
        final RadioButton motionDuration60 = (RadioButton) thresholdSetDialogView.findViewById(R.id.motionDurationRadioButton3);

        // Temperature Sensor
        TextView temperatureTopLevelTitle = (TextView) thresholdSetDialogView.findViewById(R.id.temperatureTopLevelTitle);
        TextView temperatureLowLevelTitle = (TextView) thresholdSetDialogView.findViewById(R.id.temperatureLowLevelTitle);
        TextView temperatureCorrectionTitle = (TextView) thresholdSetDialogView.findViewById(R.id.temperatureCorrectionTitle);
        final NumberPicker temperatureTopLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.temperatureTopLevelPicker);
        final NumberPicker temperatureLowLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.temperatureLowLevelPicker);
        LinearLayout temperatureTopLevelLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.temperatureTopLevelPickerContainer);
        LinearLayout temperatureLowLevelLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.temperatureLowLevelPickerContainer);
        LinearLayout temperatureCorrectionLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.temperatureCorrectionContainer);
        EditText temperatureCorrectionInput = (EditText) thresholdSetDialogView.findViewById(R.id.temperatureCorrectionInput);
        final NumberPicker temperatureCorrectionPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.temperatureCorrectionPicker);
        TextView temperatureTopLevelUnit = (TextView) thresholdSetDialogView.findViewById(R.id.temperatureTopLevelPickerUnit);
        TextView temperatureLowLevelUnit = (TextView) thresholdSetDialogView.findViewById(R.id.temperatureLowLevelPickerUnit);
        TextView temperatureCorrectionUnit = (TextView) thresholdSetDialogView.findViewById(R.id.temperatureCorrectionPickerUnit);

        // Daylight Sensor
        TextView daylightDarkTitle = (TextView) thresholdSetDialogView.findViewById(R.id.daylightDarkTitle);
        TextView daylightDuskTitle = (TextView) thresholdSetDialogView.findViewById(R.id.daylightDuskTitle);
        TextView daylightDaylightTitle = (TextView) thresholdSetDialogView.findViewById(R.id.daylightDaylightTitle);
        TextView daylightBrightsunTitle = (TextView) thresholdSetDialogView.findViewById(R.id.daylightBrightsunTitle);
        TextView daylightRangeTitle = (TextView) thresholdSetDialogView.findViewById(R.id.daylightRangeTitle);
        NumberPicker daylightDarkPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.daylightDarkPicker);
        NumberPicker daylightDuskPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.daylightDuskPicker);
        NumberPicker daylightDaylightPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.daylightDaylightPicker);
        NumberPicker daylightBrightsunPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.daylightBrightsunPicker);
        LinearLayout daylightDarkLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.daylightDarkPickerContainer);
        LinearLayout daylightDuskLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.daylightDuskPickerContainer);
        LinearLayout daylightDaylightLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.daylightDaylightPickerContainer);
        LinearLayout daylightBrightsunLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.daylightBrightsunPickerContainer);
        final TextView daylightBrightsunTextfield = (TextView) thresholdSetDialogView.findViewById(R.id.daylightBrightsunTextfield);
        LinearLayout daylightRangeLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.daylightRangeContainer);
        final RangeBar rangeBarDaylight = (RangeBar) thresholdSetDialogView.findViewById(R.id.rangebarDaylight);
        Button daylightThresholdRefresh = (Button) thresholdSetDialogView.findViewById(R.id.daylightThresholdRefresh);

        // Humidity Sensor
        TextView humidityTopLevelTitle = (TextView) thresholdSetDialogView.findViewById(R.id.humidityTopLevelTitle);
        TextView humidityLowLevelTitle = (TextView) thresholdSetDialogView.findViewById(R.id.humidityLowLevelTitle);
        TextView humidityCorrectionTitle = (TextView) thresholdSetDialogView.findViewById(R.id.humidityCorrectionTitle);
        final NumberPicker humidityTopLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.humidityTopLevelPicker);
        final NumberPicker humidityLowLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.humidityLowLevelPicker);
        LinearLayout humidityTopLevelLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.humidityTopLevelPickerContainer);
        LinearLayout humidityLowLevelLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.humidityLowLevelPickerContainer);
        LinearLayout humidityCorrectionLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.humidityCorrectionContainer);
        EditText humidityCorrectionInput = (EditText) thresholdSetDialogView.findViewById(R.id.humidityCorrectionInput);
        final NumberPicker humidityCorrectionPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.humidityCorrectionPicker);

        // Heat/Smoke Sensor
        TextView heatTopLevelTitle = (TextView) thresholdSetDialogView.findViewById(R.id.heatTopLevelTitle);
        TextView heatLowLevelTitle = (TextView) thresholdSetDialogView.findViewById(R.id.heatLowLevelTitle);
        TextView heatSensitivity = (TextView) thresholdSetDialogView.findViewById(R.id.heatSensitivityTitle);
        final TextView heatSensitivityPercent = (TextView) thresholdSetDialogView.findViewById(R.id.heatSensitivityValue);
        NumberPicker heatTopLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.heatTopLevelPicker);
        NumberPicker heatLowLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.heatLowLevelPicker);
        LinearLayout heatTopLevelLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.heatTopLevelPickerContainer);
        LinearLayout heatLowLevelLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.heatLowLevelPickerContainer);
        RelativeLayout heatSensitivityLayout = (RelativeLayout) thresholdSetDialogView.findViewById(R.id.heatSensitivityContainer);
        final SeekBar heatSensitivitySeekbar = (SeekBar) thresholdSetDialogView.findViewById(R.id.heatSensitivitySeekBar);

        // 3G/Gyro Sensor
        final RadioGroup gyroTypeRadioGroup = (RadioGroup) thresholdSetDialogView.findViewById(R.id.gyroTypeRadioGroup);
        final RadioButton gyroType1 = (RadioButton) thresholdSetDialogView.findViewById(R.id.gyroTypeAnyMotion);
        final RadioButton gyroType2 = (RadioButton) thresholdSetDialogView.findViewById(R.id.gyroTypeFlat);
        final SeekBar gyroSensitivitySeekbar = (SeekBar) thresholdSetDialogView.findViewById(R.id.gyroSensitivitySeekBar);

        TextView gyroType3GTitle = (TextView) thresholdSetDialogView.findViewById(R.id.gyroTypeTitle);
        TextView sensitivity3GTitle = (TextView) thresholdSetDialogView.findViewById(R.id.gyroSensitivityTitle);
        final TextView sensitivity3GPercentValue = (TextView) thresholdSetDialogView.findViewById(R.id.gyroSensitivityValue);
        final RelativeLayout sensitivity3GLayout = (RelativeLayout) thresholdSetDialogView.findViewById(R.id.gyroSensitivityContainer);
        TextView duration3GTitle = (TextView) thresholdSetDialogView.findViewById(R.id.gyroDurationTitle);
        final NumberPicker duration3GPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.gyroDurationPicker);
        LinearLayout duration3GLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.gyroDurationPickerContainer);
        TextView gyroXTopLowLevelTitle = (TextView) thresholdSetDialogView.findViewById(R.id.gyroXTopLowLevelTitle);
        TextView gyroYTopLowLevelTitle = (TextView) thresholdSetDialogView.findViewById(R.id.gyroYTopLowLevelTitle);
        TextView gyroZTopLowLevelTitle = (TextView) thresholdSetDialogView.findViewById(R.id.gyroZTopLowLevelTitle);
        NumberPicker gyroXTopLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.gyroXTopLevelPicker);
        NumberPicker gyroXLowLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.gyroXLowLevelPicker);
        NumberPicker gyroYTopLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.gyroYTopLevelPicker);
        NumberPicker gyroYLowLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.gyroYLowLevelPicker);
        NumberPicker gyroZTopLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.gyroZTopLevelPicker);
        NumberPicker gyroZLowLevelPicker = (NumberPicker) thresholdSetDialogView.findViewById(R.id.gyroZLowLevelPicker);
        LinearLayout gyroXTopLowLevelLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.gyroXTopLowLevelPickerContainer);
        LinearLayout gyroYTopLowLevelLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.gyroYTopLowLevelPickerContainer);
        LinearLayout gyroZTopLowLevelLayout = (LinearLayout) thresholdSetDialogView.findViewById(R.id.gyroZTopLowLevelPickerContainer);


        int motionSensitivity1, motionSensitivity2;

        // Every preference key is prefixed with "sensor" + lastPos, so each stored device keeps
        // its own thresholds. The second argument is the default used when the key has not been
        // set yet.
        int motionDuration = prefs.getInt("sensor" + lastPos + "SubSensorMotionDuration", 15);
        int motionSensitivity = prefs.getInt("sensor" + lastPos + "SubSensorMotionSensitivity", 0);
        int topTemperatureLevel = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureTopLevel", 35);
        int lowTemperatureLevel = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureLowLevel", 5);
        int temperatureCorrection = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureCorrection", 0);

        int lightDarkLevel = prefs.getInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5);
        int lightDuskLevel = prefs.getInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", 30);
        int lightDaylightLevel = prefs.getInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87);
        int lightBrightsunLevel = prefs.getInt("sensor" + lastPos + "SubSensorDaylightBrightsunLevel", 127);
        int lightLowLevel = prefs.getInt("sensor" + lastPos + "SubSensorDaylightLowLevel", 15);
        int lightTopLevel = prefs.getInt("sensor" + lastPos + "SubSensorDaylightTopLevel", 80);

        int humidityTopLevel = prefs.getInt("sensor" + lastPos + "SubSensorHumidityTopLevel", 90);
        int humidityLowLevel = prefs.getInt("sensor" + lastPos + "SubSensorHumidityLowLevel", 10);
        int humidityCorrection = prefs.getInt("sensor" + lastPos + "SubSensorHumidityCorrection", 0);

        int heatSmokeTopLevel = prefs.getInt("sensor" + lastPos + "SubSensorSmokeTopLevel", 90);
        int heatSmokeLowLevel = prefs.getInt("sensor" + lastPos + "SubSensorSmokeLowLevel", 0);
        int heatSmokeSensitivity = prefs.getInt("sensor" + lastPos + "SubSensorSmokeSensitivity", 50);

        int gyroType = prefs.getInt("sensor" + lastPos + "SubSensor3GType", 1);
        int gyroSensitivity = prefs.getInt("sensor" + lastPos + "SubSensor3GSensitivity", 50);
        // The stored gyro duration must fall within the picker's 0..30 range.
        // NumberPicker.setValue clamps anything outside it.
        int gyroDuration = prefs.getInt("sensor" + lastPos + "SubSensor3GDuration", 3);

        temperatureTopLevelUnit.setText(GeneralFunctions.getTemperatureUnit(getApplicationContext()));
        temperatureLowLevelUnit.setText(GeneralFunctions.getTemperatureUnit(getApplicationContext()));
        temperatureCorrectionUnit.setText(GeneralFunctions.getTemperatureUnit(getApplicationContext()));

        final int temperatureCorrectionMin = 10;
        final int minTemperature;
        final int maxTemperature;
        final int temperatureDiff;

        int mlowSens = motionSensLow.getId();
        int mlowNorm = motionSensNormal.getId();
        int mlowHigh = motionSensHigh.getId();

        int m15 = motionDuration15.getId();
        int m30 = motionDuration30.getId();
        int m60 = motionDuration60.getId();


        int g1 = gyroType1.getId();
        int g2 = gyroType2.getId();


        if (sensor_type == SENSOR_TYPE_MOTION) {
            motionSensitivity1 = motionSensRadioGroup.indexOfChild(motionSensLow);
            motionSensitivity2 = motionSensRadioGroup.indexOfChild(motionSensNormal);
            motionSensitivity2 = motionSensRadioGroup.indexOfChild(motionSensHigh);

            // Stored sensitivity 0, 1 or 2 selects low, medium or high. Unknown values fall back
            // to low.
            switch (motionSensitivity) {
                case 0:
                    motionSensRadioGroup.check(mlowSens);
                    break;
                case 1:
                    motionSensRadioGroup.check(mlowNorm);
                    break;
                case 2:
                    motionSensRadioGroup.check(mlowHigh);
                    break;


                default:
                    motionSensRadioGroup.check(mlowSens);
                    break;
            }

            motionSensitivity1 = motionDurationRadioGroup.indexOfChild(motionDuration15);
            motionSensitivity1 = motionDurationRadioGroup.indexOfChild(motionDuration30);
            motionSensitivity1 = motionDurationRadioGroup.indexOfChild(motionDuration60);

            // Only 15, 30 and 60 have buttons. Any other stored duration selects 15.
            switch (motionDuration) {
                case 15:
                    motionDurationRadioGroup.check(m15);
                    break;
                case 30:
                    motionDurationRadioGroup.check(m30);
                    break;
                case 60:
                    motionDurationRadioGroup.check(m60);
                    break;


                default:
                    motionDurationRadioGroup.check(m15);
                    break;
            }

            // The picker accepts 0..60, so every stored button value also fits it.
            motionDurationPicker.setMaxValue(60);
            motionDurationPicker.setMinValue(0);
            motionDurationPicker.setValue(motionDuration);


            motionTitle.setVisibility(View.VISIBLE);
            motionDurationTitle.setVisibility(View.VISIBLE);
            motionSensRadioGroup.setVisibility(View.VISIBLE);
            motionDurationLayout.setVisibility(View.VISIBLE);
        } else if (sensor_type == SENSOR_TYPE_TEMPERATURE) {

            // In imperial mode both the limits and the stored levels are converted from Celsius to
            // Fahrenheit. This keeps the picker offsets in the same unit as the displayed numbers.
            if (GeneralFunctions.isImperial(getApplicationContext())) {
                maxTemperature = GeneralFunctions.calcCelsiusToFahrenheit(60);
                minTemperature = GeneralFunctions.calcCelsiusToFahrenheit(-20);
                temperatureDiff = maxTemperature - minTemperature;

                topTemperatureLevel = GeneralFunctions.calcCelsiusToFahrenheit(topTemperatureLevel);
                lowTemperatureLevel = GeneralFunctions.calcCelsiusToFahrenheit(lowTemperatureLevel);
            } else {
                maxTemperature = 60;
                minTemperature = -20;
                temperatureDiff = maxTemperature - minTemperature;
            }

            // Clamps the stored correction to ±10 so the centred picker below can show it. For
            // example, 14 becomes 10 and -12 becomes -10.
            if (temperatureCorrection > temperatureCorrectionMin)
                temperatureCorrection = temperatureCorrectionMin;
            else if (temperatureCorrection < -temperatureCorrectionMin)
                temperatureCorrection = -temperatureCorrectionMin;

            temperatureTopLevelTitle.setVisibility(View.VISIBLE);
            temperatureLowLevelTitle.setVisibility(View.VISIBLE);
            temperatureCorrectionTitle.setVisibility(View.VISIBLE);
            temperatureTopLevelLayout.setVisibility(View.VISIBLE);
            temperatureLowLevelLayout.setVisibility(View.VISIBLE);
            temperatureCorrectionLayout.setVisibility(View.VISIBLE);

            temperatureTopLevelPicker.setMinValue(0);
            temperatureTopLevelPicker.setMaxValue(temperatureDiff);
            // The picker cannot hold negative values, so it stores level minus minimum. In Celsius
            // a top level of 35 is stored as 55, and the formatter adds the minimum back for
            // display.
            temperatureTopLevelPicker.setValue((topTemperatureLevel - minTemperature));
            temperatureTopLevelPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return Integer.toString(value + minTemperature);
                }
            });


            temperatureLowLevelPicker.setMinValue(0);
            temperatureLowLevelPicker.setMaxValue(temperatureDiff);
            temperatureLowLevelPicker.setValue((lowTemperatureLevel - minTemperature));
            temperatureLowLevelPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return Integer.toString(value + minTemperature);
                }
            });


            temperatureCorrectionPicker.setMinValue(0);
            temperatureCorrectionPicker.setMaxValue(temperatureCorrectionMin * 2);
            // A correction of -3 sets the picker to 7, which is displayed as "-3".
            temperatureCorrectionPicker.setValue(temperatureCorrection + temperatureCorrectionMin);
            temperatureCorrectionPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return Integer.toString(value + (-temperatureCorrectionMin));
                }
            });


            // Blocking descendant focus keeps the picker's text field from taking focus, so no
            // keyboard opens. Values are changed only by scrolling.
            temperatureLowLevelPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            temperatureTopLevelPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            temperatureCorrectionPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


            // Turning wrapping off stops a scroll past one end from jumping to the other end, for
            // example from +10 straight to -10.
            temperatureLowLevelPicker.setWrapSelectorWheel(false);
            temperatureTopLevelPicker.setWrapSelectorWheel(false);
            temperatureCorrectionPicker.setWrapSelectorWheel(false);

            Handler closeKeyboardHandler2 = new Handler();
            closeKeyboardHandler2.postDelayed(new Runnable() {
                @Override
                public void run() {


                }
            }, 0);


        } else if (sensor_type == SENSOR_TYPE_DAYLIGHT) {

            // These are stored in fields so the click handler and the positive button can use the
            // same views.
            DayRangeBar = rangeBarDaylight;
            DayThresholdRefresh = daylightThresholdRefresh;

            // A manual refresh disables the button for 5 s to limit repeated reads. Before reading
            // daylight it resets the temperature and humidity displays, but only for sub-sensors
            // that are enabled. The flag waitingManualRead marks the coming read as one the user
            // asked for.
            DayThresholdRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vib.vibrate(10);

                    DayThresholdRefresh.setEnabled(false);

                    boolean temperatureEnabled = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
                    boolean humidityEnabled = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);

                    if (temperatureEnabled)
                        resetRefreshTemperature();
                    if (humidityEnabled)
                        resetRefreshHumidity();

                    waitingManualRead = true;
                    setLoadingRefreshDaylight();
                    readDaylight(false);

                    daylightThresholdRefreshHandler = new Handler();

                    daylightThresholdRefreshRunnable = new Runnable() {
                        @Override
                        public void run() {
                            DayThresholdRefresh.setEnabled(true);
                        }
                    };

                    daylightThresholdRefreshHandler.postDelayed(daylightThresholdRefreshRunnable, 5000);
                }
            });


            daylightRangeTitle.setVisibility(View.VISIBLE);

            setDayRangeBar();


            DayRangeBar.setConnectingLineColor(Color.parseColor("#850D064D"));

             Log.e("dayLowValue", "_" + lightLowLevel);
             Log.e("dayTopValue", "_" + lightTopLevel);

            // The range pins are held between 10 and 85 before they are placed. lastRangeLeft and
            // lastRangeRight record the clamped values.
            lightLowLevel = lightLowLevel < 10 ? 10 : lightLowLevel;
            lightTopLevel = lightTopLevel > 85 ? 85 : lightTopLevel;

            float dLowValue = lightLowLevel;
            float dHighValue = lightTopLevel;

             Log.e("dLowValue", "_" + lightLowLevel);
             Log.e("dayTopValue", "_" + lightTopLevel);

            lastRangeLeft = lightLowLevel;
            lastRangeRight = lightTopLevel;


            // Pins are placed by value. This assumes the bar set up by setDayRangeBar() covers
            // these values.
            DayRangeBar.setRangePinsByValue(dLowValue, dHighValue);

            DayRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                }

                @Override
                public void onTouchStarted(RangeBar rangeBar) {
                }


                @Override
                public void onTouchEnded(RangeBar rangeBar) {
                    rangeBar.getLeftIndex();
                    rangeBar.getRightIndex();
                }
            });

            daylightRangeLayout.setVisibility(View.VISIBLE);

            // Each picker allows only its own band of range steps. Dark uses 0-1, dusk 2-4 and
            // daylight 5-9, and bright sun is fixed at 10. Stored raw levels are mapped into these
            // steps with getDaylightValueRange(), and the positive button maps them back with
            // getDaylightRangeMaxValue().
            daylightDarkPicker.setMaxValue(1);
            daylightDarkPicker.setMinValue(0);

            daylightDuskPicker.setMaxValue(4);
            daylightDuskPicker.setMinValue(2);

            daylightDaylightPicker.setMaxValue(9);
            daylightDaylightPicker.setMinValue(5);

            daylightBrightsunPicker.setMaxValue(10);
            daylightBrightsunPicker.setMinValue(10);

            int brightDark = GeneralFunctions.getDaylightValueRange(lightDarkLevel);
            int brightDusk = GeneralFunctions.getDaylightValueRange(lightDuskLevel);
            int brightDaylight = GeneralFunctions.getDaylightValueRange(lightDaylightLevel);

            daylightDarkPicker.setValue(brightDark);
            daylightDuskPicker.setValue(brightDusk);
            daylightDaylightPicker.setValue(brightDaylight);

            daylightBrightsunPicker.setValue(10);


            daylightDarkPicker.setWrapSelectorWheel(false);
            daylightDuskPicker.setWrapSelectorWheel(false);
            daylightDaylightPicker.setWrapSelectorWheel(false);

            Log.e("ValDark", "_" + lightDarkLevel);
            Log.e("ValDusk", "_" + lightDuskLevel);
            Log.e("ValDaylight", "_" + lightDaylightLevel);

            // The bright-sun text depends on the daylight step, so it is set now and refreshed
            // whenever the daylight picker changes.
            daylightBrightsunTextfield.setText(GeneralFunctions.getBrightsunText(getApplicationContext(), brightDaylight));

            daylightDaylightPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    daylightBrightsunTextfield.setText(GeneralFunctions.getBrightsunText(getApplicationContext(), newVal));
                }
            });

        } else if (sensor_type == SENSOR_TYPE_HUMIDITY) {

            final int humidityCorrectionMin = 10;
            final int humidityCorrectionMax;

            humidityCorrectionMax = humidityCorrectionMin;

            // Clamps the stored humidity correction to ±10, in the same way as the temperature
            // correction.
            if (humidityCorrection > humidityCorrectionMin)
                humidityCorrection = humidityCorrectionMin;
            else if (humidityCorrection < -humidityCorrectionMin)
                humidityCorrection = -humidityCorrectionMin;

            humidityTopLevelTitle.setVisibility(View.VISIBLE);
            humidityLowLevelTitle.setVisibility(View.VISIBLE);
            humidityCorrectionTitle.setVisibility(View.VISIBLE);
            humidityTopLevelLayout.setVisibility(View.VISIBLE);
            humidityLowLevelLayout.setVisibility(View.VISIBLE);
            humidityCorrectionLayout.setVisibility(View.VISIBLE);

            // The humidity limits are whole percentages from 0 to 100 and are stored without any
            // offset.
            humidityTopLevelPicker.setMaxValue(100);
            humidityTopLevelPicker.setMinValue(0);

            humidityLowLevelPicker.setMaxValue(100);
            humidityLowLevelPicker.setMinValue(0);

            humidityTopLevelPicker.setValue(humidityTopLevel);
            humidityLowLevelPicker.setValue(humidityLowLevel);


            humidityCorrectionPicker.setMinValue(0);
            humidityCorrectionPicker.setMaxValue(humidityCorrectionMax * 2);
            // A correction of 4 puts the picker at 14, which is displayed as "4".
            humidityCorrectionPicker.setValue(humidityCorrection + humidityCorrectionMin);
            humidityCorrectionPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return Integer.toString(value + (-humidityCorrectionMin));
                }
            });


            humidityCorrectionInput.setText(humidityCorrection + "");

            humidityLowLevelPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            humidityTopLevelPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            humidityCorrectionPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


            humidityLowLevelPicker.setWrapSelectorWheel(false);
            humidityTopLevelPicker.setWrapSelectorWheel(false);
            humidityCorrectionPicker.setWrapSelectorWheel(false);


        } else if (sensor_type == SENSOR_TYPE_SMOKE) {
            // The seek bar uses its default maximum here. The stored sensitivity is shown as a
            // percentage both next to it and while dragging.
            String printMySensitivityValue = heatSmokeSensitivity + "%";

            heatSensitivity.setVisibility(View.VISIBLE);
            heatSensitivityLayout.setVisibility(View.VISIBLE);
            heatSensitivityPercent.setVisibility(View.VISIBLE);
            heatSensitivityPercent.setText(printMySensitivityValue);


            heatSensitivitySeekbar.setProgress(heatSmokeSensitivity);

            heatSensitivitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    String printPercentValue = progress + "%";
                    heatSensitivityPercent.setText(printPercentValue);

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else if (sensor_type == SENSOR_TYPE_3G) {

            gyroType3GTitle.setVisibility(View.VISIBLE);
            sensitivity3GTitle.setVisibility(View.VISIBLE);
            sensitivity3GPercentValue.setVisibility(View.VISIBLE);
            gyroTypeRadioGroup.setVisibility(View.VISIBLE);
            sensitivity3GLayout.setVisibility(View.VISIBLE);

            sensitivity3GPercentValue.setText(gyroSensitivity + "%");

            // SeekBar.setMin exists only from API 26. On older versions the minimum is already 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                gyroSensitivitySeekbar.setMin(0);

            // The range is 0..100, so the progress value is the sensitivity percentage sent to the
            // device.
            gyroSensitivitySeekbar.setMax(100);
            gyroSensitivitySeekbar.setProgress(gyroSensitivity);

            gyroSensitivitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    String printPercentValue = progress + "%";
                    sensitivity3GPercentValue.setText(printPercentValue);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            gyroTypeRadioGroup.indexOfChild(gyroType1);
            gyroTypeRadioGroup.indexOfChild(gyroType2);

            // The stored type 1 or 2 selects the matching button. Any other value falls back to
            // type 1.
            switch (gyroType) {
                case 1:
                    gyroTypeRadioGroup.check(g1);
                    break;
                case 2:
                    gyroTypeRadioGroup.check(g2);
                    break;
                default:
                    gyroTypeRadioGroup.check(g1);
                    break;
            }
            duration3GPicker.setMaxValue(30);
            duration3GPicker.setMinValue(0);
            duration3GPicker.setValue(gyroDuration);

            duration3GTitle.setVisibility(View.VISIBLE);
            duration3GLayout.setVisibility(View.VISIBLE);
        }


        thresholdSetDialogBuilder.setView(thresholdSetDialogView);

        thresholdSetDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                vib.vibrate(10);
                dialog.dismiss();
            }
        });


        thresholdSetDialogBuilder.setPositiveButton(R.string.set_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                vib.vibrate(10);

                // Progress is shown before the send so the user cannot act while the thresholds
                // are being transmitted.
                showProgress(getString(R.string.thresholds_transmitting), false, false);

                if (sensor_type == SENSOR_TYPE_MOTION) {
                    int selectedId = motionSensRadioGroup.getCheckedRadioButtonId();
                    int sensitivity;
                    motionDurationPicker.getValue();
                    int timespan = 15;

                    // If no button in the group is checked, the stored sensitivity is sent
                    // unchanged.
                    if (selectedId == mlowSens)
                        sensitivity = 0;
                    else if (selectedId == mlowNorm)
                        sensitivity = 1;
                    else if (selectedId == mlowHigh)
                        sensitivity = 2;
                    else
                        sensitivity = motionSensitivity;

                    selectedId = motionDurationRadioGroup.getCheckedRadioButtonId();

                    // If no duration button is checked, timespan keeps its starting value of 15.
                    if (selectedId == m15)
                        timespan = 15;
                    else if (selectedId == m30)
                        timespan = 30;
                    else if (selectedId == m60)
                        timespan = 60;

                    setThresholdMotion(sensitivity, timespan, true, false);

                } else if (sensor_type == SENSOR_TYPE_TEMPERATURE) {
                    // Picker values are offsets from the lowest selectable temperature (-20 °C in the display unit)
                    int minValue = -20;
                    if (GeneralFunctions.isImperial(getApplicationContext()))
                        minValue = GeneralFunctions.calcCelsiusToFahrenheit(-20);

                    // Picker values are offsets, so adding the minimum gives the real reading in
                    // the display unit. For example, in Celsius a value of 55 gives 55 + (-20) =
                    // 35 °C.
                    int topLevel = temperatureTopLevelPicker.getValue() + minValue;
                    int lowLevel = temperatureLowLevelPicker.getValue() + minValue;
                    // The correction picker runs from 0 to 20 and centres on 10. A value of 7
                    // gives 7 - 10 = -3.
                    int correction = temperatureCorrectionPicker.getValue() + (-temperatureCorrectionMin);

                    // The device takes Celsius, so imperial readings are converted back before
                    // sending. The correction is not converted and is saved as chosen.
                    if (GeneralFunctions.isImperial(getApplicationContext())) {
                        topLevel = GeneralFunctions.calcFahrenheitToCelsius(topLevel);
                        lowLevel = GeneralFunctions.calcFahrenheitToCelsius(lowLevel);
                    }
                    // The correction is only stored locally, and it is written before
                    // updateValues() runs so that call sees the new value.
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorTemperatureCorrection", correction).commit();

                    Log.e("newTempCorr", "" + correction);
                    updateValues();
                    setThresholdTemperature(lowLevel, topLevel);

                } else if (sensor_type == SENSOR_TYPE_DAYLIGHT) {
                    int darkLevel = daylightDarkPicker.getValue();
                    int duskLevel = daylightDuskPicker.getValue();
                    int daylightLevel = daylightDaylightPicker.getValue();

                    darkLevel = GeneralFunctions.getDaylightRangeMaxValue(darkLevel);
                    duskLevel = GeneralFunctions.getDaylightRangeMaxValue(duskLevel);
                    daylightLevel = GeneralFunctions.getDaylightRangeMaxValue(daylightLevel);

                    int brightsunLevel = 127;

                    // Pin indices start at 0 while the range starts at 10, so 10 is added to each.
                    int lowLevel = DayRangeBar.getLeftIndex() + 10;
                    int topLevel = DayRangeBar.getRightIndex() + 10;

                    Log.e("NewDLow0", "_" + lowLevel);
                    Log.e("NewDTop0", "_" + topLevel);

                    // These steps keep the left value at least 10 and the right value no more than
                    // 100. They also keep the right value at least 10 above the left when the gap
                    // is too small. For example, left 40 and right 45 become 40 and 50. Left 95
                    // would need a right of 105, so the pair is pinned to 90 and 100.
                    lowLevel = lowLevel < 10 ? 10 : lowLevel;

                    if ((topLevel - lowLevel) < 10) {
                        topLevel = lowLevel + 10;

                        if (topLevel > 100) {
                            topLevel = 100;
                            lowLevel = 90;
                        }
                    } else if (topLevel > 100) {
                        topLevel = 100;
                        lowLevel = (topLevel - lowLevel) < 10 ? 90 : lowLevel;
                    }
                    Log.e("NewDLow", "_" + lowLevel);
                    Log.e("NewDTop", "_" + topLevel);
                    setThresholdDaylight(darkLevel, duskLevel, daylightLevel, brightsunLevel, lowLevel, topLevel, true, false);
                    // The dialog is closing, so the shared daylight references are released. Any
                    // pending re-enable of the refresh button is cancelled so it cannot act on a
                    // view that is gone.
                    DayRangeBar = null;
                    DayThresholdRefresh = null;
                    if (daylightThresholdRefreshHandler != null) {
                        daylightThresholdRefreshHandler.removeCallbacks(daylightThresholdRefreshRunnable);
                        daylightThresholdRefreshHandler = null;
                    }

                } else if (sensor_type == SENSOR_TYPE_HUMIDITY) {

                    int topLevel = humidityTopLevelPicker.getValue();
                    int lowLevel = humidityLowLevelPicker.getValue();
                    String correctionString = humidityCorrectionInput.getText().toString();
                    // The picker is centred on 10, so subtracting 10 gives a correction from -10
                    // to +10.
                    int correction = humidityCorrectionPicker.getValue() - 10;

                    // Like the temperature correction, this value is only stored locally and is
                    // written before updateValues().
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorHumidityCorrection", correction).commit();

                    Log.e("newHumCorr", "" + correction);
                    updateValues();
                    setThresholdHumidity(lowLevel, topLevel);

                } else if (sensor_type == SENSOR_TYPE_SMOKE) {
                    int sensitivity = heatSensitivitySeekbar.getProgress();
                    // The smoke flag comes from preferences, not from the dialog.
                    boolean isSmoke = prefs.getBoolean("sensor" + lastPos + "SubSensorSmoke", false);

                    setThresholdHeat(sensitivity, isSmoke, false);


                } else if (sensor_type == SENSOR_TYPE_3G) {


                    int selectedId = gyroTypeRadioGroup.getCheckedRadioButtonId();

                    int sensitivity = gyroSensitivitySeekbar.getProgress();
                    int type;


                    // If no type button is checked, the stored gyro type is sent unchanged.
                    if (selectedId == g1)
                        type = 1;
                    else if (selectedId == g2)
                        type = 2;
                    else
                        type = gyroType;


                    int duration = duration3GPicker.getValue();
                    // The current enabled state of the 3G sensor is read from preferences and sent
                    // unchanged.
                    boolean is3GEnabled = prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false);

                    setThreshold3G(type, sensitivity, duration, false, is3GEnabled, false);

                }


                // A powered device waits 10 s for the reply, any other device 4 s. If the timeout
                // fires on a device that is not powered, the GATT connection is stopped and a
                // failure toast is shown. On a powered device the progress display is simply
                // hidden.
                boolean isConnected = prefs.getBoolean("sensor" + lastPos + "PowerConnected", true);

                int timeout = isConnected == true ? 10000 : 4000;

                // These are fields, so other code in the activity can cancel this timeout, for
                // example once a reply arrives.
                progressHandler = new Handler();
                progressRunnable = new Runnable() {
                    @Override
                    public void run() {

                        hideProgress();
                        // The submit flag is cleared whichever way the timeout ends, so a new
                        // submit can start.
                        submitActive = false;
                        if (!isConnected) {
                            stopGatt();
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, 300);
                            toast.show();
                        }
                    }
                };

                progressHandler.postDelayed(progressRunnable, timeout);

                dialog.dismiss();
            }
        });

        final AlertDialog alert = thresholdSetDialogBuilder.create();

        // With cancelling off, back or an outside tap cannot close the dialog, so it closes only
        // through one of its two buttons.
        alert.setCancelable(false);

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Keeps the soft keyboard hidden when the dialog window gets focus.
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            }
        });
        alert.show();
    }

    private String randomPhrase(int num){
        char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < num; i++)
            sb.append(chars[random.nextInt(chars.length)]);
        return sb.toString();
    }

    private String byteToHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        int value;
        for (byte aB : b) {
            // The mask makes negative bytes read as 128 to 255 rather than sign-extended values.
            value = aB & 0xFF;
            if (value < 16) {
                // if value less than 16, then it's hex String will be only
                // one character, so we need to append a character of '0'
                sb.append("0");
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }

    private byte[] HexToByte(String s) {
        // An odd-length input drops its last character. A non-hex pair throws
        // NumberFormatException.
        int len = s.length() / 2;
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Parsing as int then taking byteValue lets pairs above 7F wrap to negative bytes; for
            // example "FF" becomes -1.
            b[i] = Integer.valueOf(s.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return b;
    }

    private byte[] StringToByte(String s) {
        // An empty string becomes a single zero byte, so a write never carries an empty value.
        if (s.length() > 0) return s.getBytes();
        else return new byte[]{0x00};
    }

    private void connectDevice(BluetoothDevice _device) {
        lastDevice = _device;
        // autoConnect is false, so this attempts a direct connection; the result arrives in
        // mGattCallback.
        mBluetoothGatt = lastDevice.connectGatt(getApplicationContext(), false, mGattCallback);
    }

    private void stopGatt(){
        if(mBtAdapter != null){
            if (bluetoothManager.getAdapter()!=null && bluetoothManager.getAdapter().isEnabled()) {
                bluetoothManager.getConnectionState(lastDevice, BluetoothProfile.GATT);
                if ( mBluetoothGatt != null) {
                    // disconnect is wrapped so that close still runs if it throws. It is skipped
                    // once the callback has reported the link down (mConnected false), so the
                    // stopGatt that this report starts does not disconnect again.
                    try
                    {
                        if (mConnected) mBluetoothGatt.disconnect();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    mBluetoothGatt.close();
                }
                if(DEBUG) Log.e("GATT", "GATT Disconnect");
            }

        }
        // The scan-block flag is always cleared, even when there was no adapter or Bluetooth was
        // off, so scanning is never left blocked after a stop.
        prefs.edit().putBoolean("blockLEScan", false).commit();
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {

        // Sends the value as text followed by its bytes formatted in HEX.
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();


        // A null or empty value still sends the intent, but without the data extra.
        if (data != null && data.length > 0) {
            try {
                //make it readable
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                // The extra holds the raw bytes decoded as text, a newline, then each byte as two
                // hex digits plus a space.
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", new String(data) + "\n" +stringBuilder.toString());
            }
            catch (Exception e){
                e.printStackTrace();
                Log.e("Error read chara.", characteristic.toString());
            }
        }
        sendBroadcast(intent);
    }

    private void checkUserPass(){
        if(upcCharacteristic != null) {
            if (DEBUG) Log.e("checkUserPass", "true");
            // An empty string is written when no password has been stored.
            upcCharacteristic.setValue(prefs.getString("SensorUserPassword", ""));
            mBluetoothGatt.writeCharacteristic(upcCharacteristic);
        }
        else{
            if (DEBUG) Log.e("checkUserPass", "failure");
            // Without the credential characteristic the session cannot go on, so the connection is
            // dropped.
            stopGatt();
        }
    }

    public void showProgress(String msg, boolean fullScreen, boolean top){
        // Any dialog already showing is dismissed first, so only one stays on screen.
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressShown = true;
        progressDialog = new ProgressDialog(this, R.style.MyDialogStyle);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
        if(top){
            progressDialog.getWindow().setGravity(Gravity.TOP);
            WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
            // With top set, the dialog sits 150 px below the top of the window.
            params.y = 150;
            progressDialog.getWindow().setAttributes(params);
        }
    }

    public void hideProgress(){
        if(progressDialog != null && progressDialog.isShowing())
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        progressShown = false;
        // Cancels any pending progress callback and drops its handler, so a later hide cannot
        // remove it twice.
        if(progressHandler != null){
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
    }

    private void getTemperatureValue(){
        readValueHandler = new Handler();
        readValueRunnable = new Runnable() {
            @Override
            public void run() {

            }
        };
    }

    /**
     * Stores every argument in the last* fields so the GATT callback can finish the submit after
     * connecting. A submit starts only when a MAC address is stored for the sensor at lastPos;
     * with an empty address nothing connects and submitActive is left unchanged.
     */
    private void submitThreshold(int _type, boolean _onlyCheckValue, boolean _noServiceDiscovery, int threshold1, int threshold2, int threshold3, int threshold4, int threshold5, int threshold6, int threshold7, int threshold8, String sThreshold1, String sThreshold2, String sThreshold3, String sThreshold4) {
        lastSensorType = _type;
        lastReadOnly = _onlyCheckValue;
        noServiceDiscovery = _noServiceDiscovery;
        lastThreshold1 = threshold1;
        lastThreshold2 = threshold2;
        lastThreshold3 = threshold3;
        lastThreshold4 = threshold4;
        lastThreshold5 = threshold5;
        lastThreshold6 = threshold6;
        lastThreshold7 = threshold7;
        lastThreshold8 = threshold8;
        lastSThreshold1 = sThreshold1;
        lastSThreshold2 = sThreshold2;
        lastSThreshold3 = sThreshold3;
        lastSThreshold4 = sThreshold4;

        // Restarts the write counter for this new submit.
        gattCharWriteCount = 0;

        String mac = prefs.getString("sensor" + lastPos + "Address", "");
        if(!mac.equals("")) {
            submitActive = true;
            connectDevice(mBtAdapter.getRemoteDevice(mac));
        }

    }

    private void continueThresholdSubmit(){
        // The counter is reset here and again inside each branch, so a stale count from an earlier
        // submit cannot carry over.
        gattCharWriteCount = 0;
        submitHandler = new Handler();
        submitRunnable = new Runnable() {
            @Override
            public void run() {
                if(lastSensorType == SENSOR_TYPE_MOTION){
                    // gattCharMaxWriteCount is the number of characteristic writes expected for
                    // this sensor type. The counter is reset so the chain of writes starts from
                    // the first one.
                    gattCharMaxWriteCount = 3;
                    gattCharWriteCount = 0;
                    setMotionLevel(lastThreshold1);
                }
                else if(lastSensorType == SENSOR_TYPE_USB){
                    //USB: one write of output 1
                    gattCharMaxWriteCount = 1;
                    gattCharWriteCount = 0;
                    setUSBLeft1(lastThreshold1);
                }
                else if(lastSensorType == SENSOR_TYPE_RTC){
                    //RTC
                    gattCharMaxWriteCount = 1;
                    gattCharWriteCount = 0;
                    setRTCTime(lastThreshold1, lastThreshold2, lastThreshold3, lastThreshold4, lastThreshold5, lastThreshold6, lastThreshold7);
                }
                else if(lastSensorType == SENSOR_TYPE_TEMPERATURE){
                    if(lastReadOnly){
                        // Max count 0 means nothing is written. Only a single read of the value
                        // characteristic is issued.
                        gattCharMaxWriteCount = 0;
                        gattCharWriteCount = 0;
                        // The read is skipped when no GATT connection exists. It also relies on
                        // the characteristic having been found earlier.
                        if(mBluetoothGatt != null) mBluetoothGatt.readCharacteristic(TemperatureValueCharacteristic);
                    }
                    else {
                        gattCharMaxWriteCount = 2;
                        gattCharWriteCount = 0;
                        setTemperatureTopLevel(lastThreshold1);
                    }
                }
                else if(lastSensorType == SENSOR_TYPE_HUMIDITY) {
                    if(lastReadOnly){
                        gattCharMaxWriteCount = 0;
                        gattCharWriteCount = 0;
                        if(mBluetoothGatt != null) mBluetoothGatt.readCharacteristic(HumidityValueCharacteristic);
                    }
                    else {
                        gattCharMaxWriteCount = 2;
                        gattCharWriteCount = 0;
                        setHumidityTopLevel(lastThreshold1);
                    }
                }
                else if(lastSensorType == SENSOR_TYPE_SMOKE){
                    gattCharMaxWriteCount = 2;
                    gattCharWriteCount = 0;
                    // Inverts and rescales the level. Worked example: level 100 gives 0, level 50
                    // gives 60, level 0 gives 120.
                    setHeatTopLevel((int) ((100 - lastThreshold1) * 2 * 0.6));
                }
                else if(lastSensorType == SENSOR_TYPE_DAYLIGHT){
                    if(lastReadOnly){
                        gattCharMaxWriteCount = 0;
                        gattCharWriteCount = 0;
                        if(mBluetoothGatt != null) mBluetoothGatt.readCharacteristic(CDSValueCharacteristic);
                    }
                    else {
                        gattCharMaxWriteCount = 4;
                        gattCharWriteCount = 0;
                        setDaylightDarkLevel(lastThreshold1);
                    }
                }
                else if(lastSensorType == SENSOR_TYPE_3G){
                    // For this type, the read-only flag does not read a value; it writes a single
                    // zeroing command instead.
                    if(lastReadOnly){
                        gattCharMaxWriteCount = 1;
                        gattCharWriteCount = 0;
                        setGyroZero(lastThreshold1);
                    }
                    else {
                        gattCharMaxWriteCount = 3;
                        gattCharWriteCount = 0;
                        if (lastThreshold1 == 1) {
                            // Scale the level to the any-motion register value (at least 1)
                            int AnyMotionValue = (int) ((10.0-((lastThreshold2))/10.0+2.0)*5.12);
                            // The cast truncates toward zero, so the register value is raised to 1
                            // here whenever it would be 0.
                            if(AnyMotionValue == 0) AnyMotionValue = 1;
                            Log.e("AnyMotionValue", "_" + AnyMotionValue);
                            setGyroAnyMotion(AnyMotionValue);
                        }
                        else {
                            // A level of 0 or below is treated as 1. Worked example: level 100
                            // gives ((100 - 10) - 100) * -1 / 10 * 44.8 = 44.8, truncated to 44;
                            // level 1 gives about 0.448, truncated to 0.
                            int FlatValue = (int) ((((100.0-((lastThreshold2<=0?1:lastThreshold2))/10.0))-100.0)*-1.0/10.0*44.8);
                            Log.e("FlatValue", "_" + FlatValue);
                            setGyroFlat(FlatValue);
                        }
                    }
                }
                else if(lastSensorType == SENSOR_TYPE_3G_ZERO) {
                    gattCharMaxWriteCount = 1;
                    gattCharWriteCount = 0;
                    setGyroZero(lastThreshold1);
                }
            }
        };
        // The type-specific writes start 100 ms after this call rather than inline. A type that
        // matches no branch does nothing.
        submitHandler.postDelayed(submitRunnable, 100);
    }

    /**
     * Runs once per completed submit or read. The submitActive flag is cleared right after the
     * GATT connection is stopped, so a second completion callback for the same operation does
     * nothing.
     */
    private void finishSuccessSubmit()
    {
        if(submitActive)
        {
            if(DEBUG) Log.e("GATT", "Write finished");
            // The GATT connection is stopped before any result is stored or shown, so the stored
            // state and the UI below reflect an operation that has already ended.
            stopGatt();

            submitActive = false;

            String successMessage = "";
            int successMessageResId = R.string.thresholds_set_success;
            // lastSensorType selects the branch: 1 motion, 4 daylight, 5 temperature, 6 humidity,
            // 7 heat, 8 3G, 9 RTC, 10 USB and 80 gyro zero. Any other value stores nothing and
            // shows the generic thresholds message.
            if(lastSensorType == SENSOR_TYPE_MOTION) // motion
            {
                // For motion, lastThreshold3 carries the power state, and only exactly 1 counts as
                // on.
                boolean active = lastThreshold3==1;

                // A read-only result syncs the switch with the device. switchNoFunction is set
                // first so that setChecked below is treated as a programmatic change and does not
                // send a new write.
                if(lastReadOnly)
                {
                    switchNoFunction = true;
                    if (active)
                    {
                        successMessage = getString(R.string.subsensor_pir)+" "+getString(R.string.turned_on);
                        SwitcherMotion.setChecked(true);
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton1.setEnabled(true);
                    }
                    else
                    {
                        successMessage = getString(R.string.subsensor_pir)+" "+getString(R.string.turned_off);
                        SwitcherMotion.setChecked(false);
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton1.setEnabled(false);
                    }

                    waitingForMotionPower = false;
                    prefs.edit().putBoolean("sensor"+lastPos+"SubSensorMotion", active).commit();
                }
                else
                {
                    // After a write, only sensitivity and duration are stored. The power
                    // preference is updated only by a read-only result.
                    prefs.edit().putInt("sensor"+lastPos+"SubSensorMotionSensitivity", lastThreshold1).commit();
                    prefs.edit().putInt("sensor"+lastPos+"SubSensorMotionDuration", lastThreshold2).commit();
                }
            }
            else if(lastSensorType == SENSOR_TYPE_TEMPERATURE) // temperature
            {
                if(!lastReadOnly)
                {
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorTemperatureTopLevel", lastThreshold1).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorTemperatureLowLevel", lastThreshold2).commit();
                }
                else
                {
                    successMessageResId = R.string.temperature_read_success;
                }
            }
            else if(lastSensorType == SENSOR_TYPE_USB) // USB
            {
                if(!lastReadOnly)
                {
                    // lastThreshold5 chooses the USB port. With 1, the first preference is derived
                    // from lastThreshold1 and lastThreshold2. Otherwise the "USB2" preference is
                    // derived from lastThreshold3 and lastThreshold4. A port counts as off only
                    // when both of its values are below 1, so 0 and 0 is off, while 0 and 2 is on.
                    if(lastThreshold5 == USB_SENSOR_LEFT)
                    {
                        if (lastThreshold1 < 1 && lastThreshold2 < 1)
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB", false).commit();
                        else
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB", true).commit();
                    }
                    else
                    {
                        if (lastThreshold3 < 1 && lastThreshold4 < 1)
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB2", false).commit();
                        else
                            prefs.edit().putBoolean("sensor" + lastPos + "SubSensorUSB2", true).commit();
                    }
                }
            }
            else if(lastSensorType == SENSOR_TYPE_RTC) // RTC
            {
                // nothing to store
            }
            else if(lastSensorType == SENSOR_TYPE_DAYLIGHT) // daylight
            {
                if(lastReadOnly)
                {
                    successMessageResId = R.string.daylight_read_success;
                }
                else
                {
                    // The dark, daylight and brightsun levels are stored as the fixed values 5, 87
                    // and 127. Only the dusk level and the low and top levels come from the
                    // submitted thresholds.
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", lastThreshold2).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightBrightsunLevel", 127).commit();

                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightLowLevel", lastThreshold5).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorDaylightTopLevel", lastThreshold6).commit();
                }
            }
            else if(lastSensorType == SENSOR_TYPE_HUMIDITY) // humidity
            {
                if(lastReadOnly)
                {
                    successMessageResId = R.string.humidity_read_success;
                }
                else
                {
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorHumidityTopLevel", lastThreshold1).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorHumidityLowLevel", lastThreshold2).commit();
                }
            }
            else if(lastSensorType == SENSOR_TYPE_SMOKE) // heat
            {
                // For heat, lastThreshold2 is the power state and must be exactly 1. Unlike
                // motion, a write also stores this state.
                boolean active = lastThreshold2==1;

                if(lastReadOnly)
                {
                    switchNoFunction = true;
                    if (active)
                    {
                        successMessage = getString(R.string.subsensor_heat)+" "+getString(R.string.turned_on);
                        SwitcherSmoke.setChecked(true);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton7.setEnabled(true);
                        // The smoke alarm switch is enabled only while the heat sensor is on.
                        SwitcherSmokeAlarm.setEnabled(true);
                    }
                    else
                    {
                        successMessage = getString(R.string.subsensor_heat)+" "+getString(R.string.turned_off);
                        SwitcherSmoke.setChecked(false);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton7.setEnabled(false);
                        SwitcherSmokeAlarm.setEnabled(false);
                    }

                    waitingForHeatPower = false;
                    prefs.edit().putBoolean("sensor"+lastPos+"SubSensorSmoke", active).commit();
                }
                else
                {
                    prefs.edit().putInt("sensor" + lastPos + "SubSensorSmokeSensitivity", lastThreshold1).commit();
                    prefs.edit().putBoolean("sensor" + lastPos + "SubSensorSmoke", active).commit();
                }
            }
            else if(lastSensorType == SENSOR_TYPE_3G) // 3G
            {
                // For 3G, any positive type value counts as on, so 0 or a negative value means
                // off.
                boolean active = lastThreshold1>0;

                if(lastReadOnly)
                {
                    switchNoFunction = true;
                    if (active)
                    {
                        successMessage = getString(R.string.subsensor_3g)+" "+getString(R.string.turned_on);
                        Switcher3G.setChecked(true);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton8.setEnabled(true);
                        thresholdButton8_1.setEnabled(true);
                    }
                    else
                    {
                        successMessage = getString(R.string.subsensor_3g)+" "+getString(R.string.turned_off);
                        Switcher3G.setChecked(false);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton8.setEnabled(false);
                        thresholdButton8_1.setEnabled(false);
                    }

                    waitingFor3GPower = false;
                    prefs.edit().putBoolean("sensor"+lastPos+"SubSensor3G", active).commit();
                }
                else
                {
                    // After a 3G write, the type, sensitivity and duration come from
                    // lastThreshold1, lastThreshold2 and lastThreshold3.
                    prefs.edit().putInt("sensor" + lastPos + "SubSensor3GType", lastThreshold1).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensor3GSensitivity", lastThreshold2).commit();
                    prefs.edit().putInt("sensor" + lastPos + "SubSensor3GDuration", lastThreshold3).commit();
                }
            }

            // A switch that already shows the state fires no listener, so the flag raised above
            // is dropped here; the user's next tap is sent again.
            switchNoFunction = false;

            // The progress indicator is hidden only after every preference write above has been
            // committed, because commit() is synchronous.
            hideProgress();

            if(lastReadOnly)
            {
                if(lastSensorType == SENSOR_TYPE_TEMPERATURE)
                {
                    // The correction falls back to 0 if the stored preference cannot be read as an
                    // int, for example when it was saved under another type.
                    int correction = 0;
                    try
                    {
                        correction = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureCorrection", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int temp = prefs.getInt("sensor" + lastPos + "SubSensorTemperatureLastValue", 0);
                    // The displayed value is the converted last reading plus the correction. For
                    // example, a converted reading of 21 with a correction of -2 shows 19.
                    int value = GeneralFunctions.formatTemperatureValue(getApplicationContext(), temp)+correction;

                    getString(R.string.current_temperature);
                    String text = value+" "+GeneralFunctions.getTemperatureUnit(getApplicationContext());

                    if (waitingManualRead) {
                        resetRefreshTemperature();
                        waitingManualRead = false;
                    }
                }
                else if(lastSensorType == SENSOR_TYPE_HUMIDITY)
                {
                    int correction = 0;
                    try
                    {
                        correction = prefs.getInt("sensor" + lastPos + "SubSensorHumidityCorrection", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int value = prefs.getInt("sensor"+lastPos+"SubSensorHumidityLastValue", 0)+correction;
                    getString(R.string.current_humidity);
                    String text = value+" %";

                    if (waitingManualRead) {
                        resetRefreshHumidity();
                        waitingManualRead = false;
                    }
                }
                else if(lastSensorType == SENSOR_TYPE_DAYLIGHT)
                {
                    int value = prefs.getInt("sensor" + lastPos + "SubSensorDaylightLastValue", 0);

                    String type = "";
                    // The daylight bands are checked in ascending order, each bound inclusive.
                    // With the default levels 5, 30 and 87, a value of 30 is dusk, 31 is daylight
                    // and 88 is brightsun.
                    if (value <= prefs.getInt("sensor" + lastPos + "SubSensorDaylightDarkLevel", 5))
                        type = getString(R.string.dark_title);
                    else if (value <= prefs.getInt("sensor" + lastPos + "SubSensorDaylightDuskLevel", 30))
                        type = getString(R.string.dusk_title);
                    else if (value <= prefs.getInt("sensor" + lastPos + "SubSensorDaylightDaylightLevel", 87))
                        type = getString(R.string.Daylight_title);
                    else
                        type = getString(R.string.brightsun_title);

                    getString(R.string.current_value_title);
                    String text = prefs.getInt("sensor" + lastPos + "SubSensorDaylightLastValue", 0)+" ("+type+")";

                    if (waitingManualRead) {
                        resetRefreshDaylight();
                        waitingManualRead = false;
                    }
                }
                else if(lastSensorType == SENSOR_TYPE_3G || lastSensorType == SENSOR_TYPE_SMOKE || lastSensorType == SENSOR_TYPE_MOTION)
                {
                    Toast msg = Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_LONG);
                    msg.setGravity(Gravity.BOTTOM, 0, 300);
                    msg.show();
                }

                // The values on screen are refreshed after every read-only result, whatever the
                // sensor type.
                updateValues();
            }
            else
            {
                String message = getString(successMessageResId);

                // The sensor-specific message replaces the default taken from successMessageResId.
                if(lastSensorType == SENSOR_TYPE_3G_ZERO) // gyro zero
                {
                    message = getString(R.string.gyro_zero_success);
                }
                else if(lastSensorType == SENSOR_TYPE_RTC)
                {
                    message = getString(R.string.rtc_transmit_success);
                }
                else if(lastSensorType == SENSOR_TYPE_USB)
                {
                    // The USB message uses the same port and "both below 1" rule as the stored
                    // preference above, so the toast matches what was saved.
                    if (lastThreshold5 == USB_SENSOR_LEFT)
                    {
                        if (lastThreshold1 < 1 && lastThreshold2 < 1)
                            message = getString(R.string.success_usb_sensor_turned_off);
                        else
                            message = getString(R.string.success_usb_sensor_turned_on);
                    }
                    else
                    {
                        if (lastThreshold3 < 1 && lastThreshold4 < 1)
                            message = getString(R.string.success_usb_sensor_turned_off);
                        else
                            message = getString(R.string.success_usb_sensor_turned_on);
                    }
                }

                Toast msg = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                msg.setGravity(Gravity.BOTTOM, 0, 300);
                msg.show();
            }
        }
    }

    /**
     * All of the single-byte setters below keep only the low 8 bits of the value. For example, 300
     * is sent as 44, and -1 is sent as 0xFF.
     */
    private void setMotionLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        MotionLevelCharacteristic.setValue(data);
        // Each setter issues one writeCharacteristic call. Android's BluetoothGatt accepts only
        // one outstanding operation at a time, so callers must wait for the write callback before
        // calling the next setter.
        mBluetoothGatt.writeCharacteristic(MotionLevelCharacteristic);
    }

    private void setMotionDuration(int value)
    {
        byte b = (byte) (value & 0xFF);
        // The duration is sent as 4 bytes with the value in the last byte and the first three
        // bytes always zero. Values above 255 are truncated to their low byte.
        byte[] data = new byte[] { 0,0,0, b };

        MotionDurationCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(MotionDurationCharacteristic);
    }

    private void setMotionPower(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        MotionPowerCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(MotionPowerCharacteristic);
    }

    private void setUSBLeft1(int value)
    {
        byte[] data = new byte[] { (byte) (value & 0xFF) };

        USBTypeCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(USBTypeCharacteristic);
    }

    /**
     * Payload layout, 8 bytes: the year as 2 bytes from a 4-digit hex string, then one byte each
     * for month, day, hour, minute, second and week. For example, year 2024 becomes 0x07E8, so the
     * first two bytes are 0x07 and 0xE8.
     */
    private void setRTCTime(int year, int month, int day, int hour, int minute, int second, int week)
    {
        byte[] byteVal = HexToByte(IntToHex(year, 4));
        byte[] data = new byte[] { byteVal[0], byteVal[1], (byte) (month & 0xFF), (byte) (day & 0xFF), (byte) (hour & 0xFF), (byte) (minute & 0xFF), (byte) (second & 0xFF), (byte) (week & 0xFF) };

        RTCTimeCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(RTCTimeCharacteristic);
    }

    private void setTemperatureTopLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        TemperatureTopLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(TemperatureTopLevelCharacteristic);
    }

    private void setTemperatureLowLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        TemperatureLowLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(TemperatureLowLevelCharacteristic);
    }

    private void setHumidityTopLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        HumidityTopLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(HumidityTopLevelCharacteristic);
    }

    private void setHumidityLowLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        HumidityLowLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(HumidityLowLevelCharacteristic);
    }

    private void setDaylightDarkLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        CDSDarkValueCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(CDSDarkValueCharacteristic);
    }

    private void setDaylightDuskLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        CDSDuskValueCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(CDSDuskValueCharacteristic);
    }

    private void setDaylightDaylightLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        CDSDaylightValueCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(CDSDaylightValueCharacteristic);
    }

    private void setDaylightBrightsunLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        CDSBrightsunValueCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(CDSBrightsunValueCharacteristic);
    }

    private void setHeatTopLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        HeatTopLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(HeatTopLevelCharacteristic);
    }

    private void setHeatLowLevel(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        HeatLowLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(HeatLowLevelCharacteristic);
    }

    private void setGyroAnyMotion(int value)
    {
        byte b = (byte) (value & 0xFF);
        // The gyro value is sent as two bytes, with a zero first byte and the value in the second.
        byte[] data = new byte[] { 0, b };

        GyroAnyMotionCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(GyroAnyMotionCharacteristic);
    }

    private void setGyroFlat(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { 0, b };

        GyroFlatCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(GyroFlatCharacteristic);
    }

    private void setGyroDuration(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { 0,0,0, b };

        GyroYTopLevelCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(GyroYTopLevelCharacteristic);
    }

    private void setGyroZero(int value)
    {
        byte b = (byte) (value & 0xFF);
        byte[] data = new byte[] { b };

        GyroSetZeroCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(GyroSetZeroCharacteristic);
    }

    private void setGyroYTopLevel(int value)
    {
        // ByteBuffer is big-endian by default, so the full int is sent as 4 bytes, most
        // significant first. For example, 258 becomes 00 00 01 02, and negative values are sent in
        // two's complement.
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();

        GyroYTopLevelCharacteristic.setValue(bytes);
        mBluetoothGatt.writeCharacteristic(GyroYTopLevelCharacteristic);
    }

    private void setGyroYLowLevel(int value)
    {
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();

        GyroYLowLevelCharacteristic.setValue(bytes);
        mBluetoothGatt.writeCharacteristic(GyroYLowLevelCharacteristic);
    }

    private void setGyroZTopLevel(int value){

        byte[] newValue = ByteBuffer.allocate(4).putInt(value).array();

        GyroZTopLevelCharacteristic.setValue(newValue);

        mBluetoothGatt.writeCharacteristic(GyroZTopLevelCharacteristic);
    }

    private void setGyroZLowLevel(int value){

        byte[] newValue = ByteBuffer.allocate(4).putInt(value).array();

        GyroZLowLevelCharacteristic.setValue(newValue);

        mBluetoothGatt.writeCharacteristic(GyroZLowLevelCharacteristic);
    }

    private void showInfoDialog(String title, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                vib.vibrate(10);

                dialog.dismiss();
            }
        });
        AlertDialog alert1 = builder.create();
        alert1.setCancelable(true);
        alert1.show();
    }

    private void startAdvertise(final int mid, final String func, final String hexData){

        if(canAdvertise) {

            if(isAdvertising) {
                stopAdvertise();
            }

            messageCount = prefs.getInt("MessageCount", 10);

            isAdvertising = true;

            if(advertiseHandler3 != null) {
                advertiseHandler3.removeCallbacks(advertiseRunnable3);
                advertiseHandler3 = null;
            }

            if(advertiseHandler4 != null) {
                advertiseHandler4.removeCallbacks(advertiseRunnable4);
                advertiseHandler4 = null;
            }

            advertiseHandler2 = new Handler();
            advertiseRunnable2 = new Runnable() {
                @Override
                public void run () {
                    advertiseUriBeacon(mid, func, hexData);
                }
            };
            advertiseHandler2.postDelayed(advertiseRunnable2, 1 * 1000);

            advertiseHandler = new Handler();
            advertiseRunnable = new Runnable() {
                @Override
                public void run () {

                    stopAdvertise();

                    if(waitingForSuccess) {

                        advertiseHandler4 = new Handler();
                        advertiseRunnable4 = new Runnable() {
                            @Override
                            public void run() {

                                isAdvertising = true;

                                advertiseUriBeacon(mid, func, hexData);
                            }
                        };
                        advertiseHandler4.postDelayed(advertiseRunnable4, 2 * 1000);

                    }
                    else {
                        if(advertiseHandler3 != null) {
                            advertiseHandler3.removeCallbacks(advertiseRunnable3);
                            advertiseHandler3 = null;
                        }
                    }
                }
            };
            advertiseHandler.postDelayed(advertiseRunnable, 7 * 1000);

            advertiseHandler3 = new Handler();
            advertiseRunnable3 = new Runnable() {
                @Override
                public void run () {

                    stopAdvertise();

                    waitingForSuccess = false;
                }
            };
            advertiseHandler3.postDelayed(advertiseRunnable3, 2*7 * 1000);
        }
    }

    private void stopAdvertise(){

        if(canAdvertise) {

            BtAdvertiser.stopAdvertising(advertiseCallback);
            BtAdvertiser.stopAdvertising(advertiseCallback2);

            if(advertiseHandler != null) {
                advertiseHandler.removeCallbacks(advertiseRunnable);
                advertiseHandler = null;
            }

            if(advertiseHandler2 != null) {
                advertiseHandler2.removeCallbacks(advertiseRunnable2);
                advertiseHandler2 = null;
            }
        }

        isAdvertising = false;
    }

    private void advertiseUriBeacon(int mid, String func, String data) {

        AdvertiseData advertiseData = null;
        AdvertiseData scanData = null;

        try {

            advertiseData = getAdvertisementData(mid, func, data);

            scanData = getEmptyAdvertisementData();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AdvertiseSettings settings = getAdvertiseSettings();

        BtAdvertiser.startAdvertising(settings, advertiseData, scanData, advertiseCallback);

    }

    private AdvertiseData getEmptyAdvertisementData() throws Exception {

        AdvertiseData.Builder data = new AdvertiseData.Builder();

        return data.build();
    }

    private AdvertiseSettings getAdvertiseSettings() {

        AdvertiseSettings.Builder settings = new AdvertiseSettings.Builder();

        settings.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settings.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        settings.setTimeout(0);

        return settings.build();
    }

    private AdvertiseData getAdvertisementData(int mid, String func, String data) throws Exception {

        AdvertiseData.Builder manufacturerData = new AdvertiseData.Builder();

        String ModID = IntToHex(mid, 2);
        Log.e("ModID", ModID);

        messageCount++;

        // the counter is a single byte and wraps back to 1
        if(messageCount > 255)
            messageCount = 1;

        Log.e("MessageCount", "_"+messageCount);

        String counter = IntToHex(messageCount, 2);

        prefs.edit().putInt("MessageCount", messageCount).commit();

        String hex = networkIDHex.substring(4, networkIDHex.length()) + "01" + ModID + counter;

        String hex2 = networkIDHex + "01" + ModID + counter;

        byte[] macData = HexToByte(hex);

        byte[] macKey = HexToByte(hex2);

        byte[] payload = HexToByte(ModID + func + data);

        byte[] enc = payload;

        // the payload is sent AES-encrypted unless in testing mode
        if(!TESTING)
            enc = encrypt(secretKeyByte, payload);

        mergeBytes(macData, enc);

        byte[] res = mergeBytes(macKey, enc);

        manufacturerData.setIncludeDeviceName(false);
        manufacturerData.setIncludeTxPowerLevel(false);

        byte[] data_24bytes = new byte[24];

        for(int i = 0; i < data_24bytes.length - 1; i++){

            data_24bytes[i] = res[i];
        }

        data_24bytes[data_24bytes.length - 1] = 0x01;

        manufacturerData.addManufacturerData(0x1122, data_24bytes);

        return manufacturerData.build();
    }

    private String IntToHex(int n, int fillBytes)
    {
        String h = Integer.toHexString(n);

        String fillString = "";

        int fillLength = fillBytes - h.length();

        if(fillLength > 0) {

            for (int i = 0; i < fillLength; i++)
                fillString += "0";

        }

        return fillString+h;
    }

    private String IntToHexReverse(int n, int fillBytes)
    {
        String h = IntToHex(n, fillBytes);

        int len = h.length();

        if(len > 2) {

            String h2 = "";

            for(int i = len-2 ; i >= 0 ; i--) {

                if(i % 2 == 0)
                    h2 += h.substring(i, i + 2);
            }

            return h2;
        } else
            return h;
    }

    private byte[] mergeBytes(byte[] field1, byte[] field2) {

        byte[] newArray = new byte[field1.length + field2.length];

        for (int i = 0; i < newArray.length; ++i)
        {
            newArray[i] = i < field1.length ? field1[i] : field2[i - field1.length];
        }

        return newArray;
    }

    private byte[] decrypt(byte[] key, byte[] encrypted) throws Exception {

        byte[] decrypted = null;

        try {

            SecretKeySpec skeySpec = new SecretKeySpec(secretKeyByte, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decrypted = cipher.doFinal(encrypted);

        } catch (Exception ex) {
        }

        return decrypted;
    }

    private byte[] encrypt(byte[] key, byte[] data) throws Exception {

        byte[] encrypted = null;

        try {

            SecretKeySpec skeySpec = new SecretKeySpec(secretKeyByte, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(data);

        } catch (Exception ex) {
        }

        return encrypted;
    }

    private int getIntValue(String hex) {
        switch (hex.toLowerCase()) {
            case "1":
                return 1;
            case "2":
                return 2;
            case "3":
                return 3;
            case "4":
                return 4;
            case "5":
                return 5;
            case "6":
                return 6;
            case "7":
                return 7;
            case "8":
                return 8;
            case "9":
                return 9;
            case "a":
                return 10;
            case "b":
                return 11;
            case "c":
                return 12;
            case "d":
                return 13;
            case "e":
                return 14;
            case "f":
                return 15;
            default:
                return 0;
        }
    }

    private String singleIntToHex(int n)
    {
        if(n < 256) {
            int div = n / 16;
            int res = n % 16;

            return getHexValue(div) + getHexValue(res);
        } else
            return "00";
    }

    private void setThresholdTemperature(int lowLevel, int topLevel)
    {
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false))
            setThresholdTemperatureAdvertise(lowLevel, topLevel, false, true);
        else
            setThresholdTemperatureGATT(lowLevel, topLevel);
    }

    private void readTemperature(boolean initial)
    {
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false))
            setThresholdTemperatureAdvertise(prefs.getInt("sensor"+lastPos+"SubSensorTemperatureLowLevel", 5), prefs.getInt("sensor"+lastPos+"SubSensorTemperatureTopLevel", 35), true, initial);
        else
            readTemperatureGATT();
    }

    private void setThresholdTemperatureAdvertise(int lowLevel, int topLevel, boolean read, boolean initial)
    {
        if(read) {
            if(initial) showProgress(getString(R.string.temperature_reading), false, false);
            waitingForTemperatureRead = true;
            prefs.edit().putBoolean("waitingForTemperatureRead"+lastPos, true).commit();
        } else {
            showProgress(getString(R.string.thresholds_transmitting), false, false);
            lastThreshold1 = lowLevel;
            lastThreshold2 = topLevel;
            waitingForTemperatureWrite = true;
            prefs.edit().putBoolean("waitingForTemperatureWrite"+lastPos, true).commit();
        }

        waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();

        int mid = GeneralFunctions.getSensorMID(getApplicationContext(),lastPos);

        String hexLowLevel = lowLevel<0?String.format("%02X", (byte)(lowLevel+256)).toLowerCase():IntToHex(lowLevel, 2);
        String hexTopLevel = topLevel<0?String.format("%02X", (byte)(topLevel+256)).toLowerCase():IntToHex(topLevel, 2);
        Log.e("HexLow", hexLowLevel);
        Log.e("HexTop", hexTopLevel);
        String hexData = hexLowLevel + hexTopLevel + "05000000" + (read?"01":"00") + "00000000000000";
        Log.e("HexData", hexData);

        startAdvertise(mid, "31", hexData);

        if(read) {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    hideProgress();

                    submitActive = false;

                    waitingForTemperatureRead = false;
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForTemperatureRead" + lastPos, false).commit();
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    long currentTime = System.currentTimeMillis();

                    if (!waitingFetchUpdates || currentTime - waitingFetchUpdatesTime >= 11 * 1000) {

                        if (waitingManualRead) {

                            resetRefreshTemperature();

                            waitingManualRead = false;
                        }

                        Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_temperature_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();

                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 6 * 1000);
        } else {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    hideProgress();

                    if(waitingForTemperatureWrite) {

                        submitActive = false;

                        waitingForTemperatureWrite = false;
                        prefs.edit().putBoolean("waitingForTemperatureWrite" + lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();

                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();

                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 14 * 1000);
        }
    }

    private void setThresholdTemperatureGATT(int lowLevel, int topLevel)
    {
        showProgress(getString(R.string.thresholds_transmitting), false, false);
        submitThreshold(SENSOR_TYPE_TEMPERATURE, false, false, topLevel, lowLevel, 0, 0, 0, 0, 0, 0, "", "", "", "");
    }

    private void readTemperatureGATT()
    {
        showProgress(getString(R.string.temperature_reading), false, false);
        submitThreshold(SENSOR_TYPE_TEMPERATURE, true,true, 0, 0, 0, 0, 0, 0, 0, 0, "", "", "", "");

        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                hideProgress();

                    submitActive = false;

                    stopGatt();

                    if (waitingManualRead) {
                        resetRefreshTemperature();
                        waitingManualRead = false;
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_temperature_failure, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();


            }
        };
        progressHandler.postDelayed(progressRunnable, 6 * 1000);
    }

    private void setThresholdHumidity(int lowLevel, int topLevel)
    {
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false))
            setThresholdHumidityAdvertise(lowLevel, topLevel, false, true);
        else
            setThresholdHumidityGATT(lowLevel, topLevel);
    }

    private void readHumidity(boolean initial)
    {
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false))
            setThresholdHumidityAdvertise(prefs.getInt("sensor"+lastPos+"SubSensorHumidityLowLevel", 10), prefs.getInt("sensor"+lastPos+"SubSensorHumidityTopLevel", 90), true, initial);
        else
            readHumidityGATT();
    }

    private void setThresholdHumidityAdvertise(int threshold1, int threshold2, final boolean read, boolean manual) {
        if(read) {
            if(manual)
                showProgress(getString(R.string.humidity_reading), false, false);
            waitingForHumidityRead = true;
            // Waiting flags are stored per sensor position so each sensor keeps its own pending
            // state. commit() writes synchronously, so the stored value is current before the
            // advertisement starts.
            prefs.edit().putBoolean("waitingForHumidityRead"+lastPos, true).commit();
        }
        else {
            showProgress(getString(R.string.thresholds_transmitting), false, false);
            lastThreshold1 = threshold1;
            lastThreshold2 = threshold2;
            waitingForHumidityWrite = true;
            prefs.edit().putBoolean("waitingForHumidityWrite"+lastPos, true).commit();
        }
        waitingForSuccess = true;
        // "waitingForSuccess" has no position suffix. It is one flag shared by all sensors, so
        // only one advertised request can be awaited at a time.
        prefs.edit().putBoolean("waitingForSuccess", true).commit();
        int mID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        // The payload is the two threshold fields, the fixed segment "05000000", one read flag
        // ("01" to read, "00" to write) and 14 zero characters of padding. The read flag decides
        // whether the sensor applies the values or only reports.
        String hexData = IntToHex(threshold1, 2) + IntToHex(threshold2, 2) + "05000000" + (read ? "01" : "00") + "00000000000000";
        Log.e("HexData", hexData);
        startAdvertise(mID, "32", hexData);
        if(read) {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    submitActive = false;
                    waitingForHumidityRead = false;
                    prefs.edit().putBoolean("waitingForHumidityRead"+lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();
                    long now = System.currentTimeMillis();
                    // A failed read is reported only when no fetch-updates cycle is running, or
                    // when that cycle started at least 11000 ms ago. Otherwise its own result
                    // stands in and the toast would be noise.
                    if(!waitingFetchUpdates || now - waitingFetchUpdatesTime >= 11000) {
                        if(waitingManualRead) {
                            resetRefreshHumidity();
                            waitingManualRead = false;
                        }
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_humidity_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            // A read that gets no answer within 6000 ms is treated as failed. Flags and the
            // progress dialog are cleared unconditionally here.
            progressHandler.postDelayed(progressRunnable, 6000);
        }
        else {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    // The write timeout acts only if the write flag is still set after 14000 ms. A
                    // write confirmed before then has already cleared it, and the runnable then
                    // just hides the progress dialog.
                    if(waitingForHumidityWrite) {
                        submitActive = false;
                        waitingForHumidityWrite = false;
                        prefs.edit().putBoolean("waitingForHumidityWrite"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 14000);
        }
    }

    private void setThresholdHumidityGATT(int threshold1, int threshold2) {
        showProgress(getString(R.string.thresholds_transmitting), false, false);
        // Over GATT the thresholds go in the opposite order from the advertised payload:
        // threshold2 first, then threshold1.
        submitThreshold(SENSOR_TYPE_HUMIDITY, false, false, threshold2, threshold1, 0, 0, 0, 0, 0, 0, "", "", "", "");
    }

    private void readHumidityGATT() {
        showProgress(getString(R.string.humidity_reading), false, false);
        submitThreshold(SENSOR_TYPE_HUMIDITY, true, true, 0, 0, 0, 0, 0, 0, 0, 0, "", "", "", "");
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            public void run() {
                hideProgress();
                submitActive = false;
                // A GATT read that times out also tears the connection down, so the next attempt
                // starts fresh.
                stopGatt();
                if(waitingManualRead) {
                    resetRefreshHumidity();
                    waitingManualRead = false;
                }
                Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_humidity_failure, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
            }
        };
        progressHandler.postDelayed(progressRunnable, 6000);
    }

    private void setThresholdDaylight(int threshold1, int threshold2, int threshold3, int threshold4, int threshold5, int threshold6, boolean powerOn, boolean switcher) {
        // A sensor is written by advertisement only when "PowerConnected" is stored as true. A
        // missing key means GATT here.
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false)) {
            // Pending flags from an earlier request are cleared first, so a stale timeout or reply
            // cannot be taken for this one.
            resetWaiting();
            setThresholdDaylightAdvertise(threshold1, threshold2, threshold3, threshold4, threshold5, threshold6, false, true, powerOn, switcher);
        }
        else
            setThresholdDaylightGATT(threshold1, threshold2, threshold3, threshold4, threshold5, threshold6, powerOn, switcher);
    }

    private void readDaylight(boolean manual) {
        // For reads, a missing "PowerConnected" key defaults to true, so the advertised path is
        // used. This differs from the write paths, which default to false.
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", true))
            setThresholdDaylightAdvertise(prefs.getInt("sensor"+lastPos+"SubSensorDaylightDarkLevel", 5), prefs.getInt("sensor"+lastPos+"SubSensorDaylightDuskLevel", 30),
                    prefs.getInt("sensor"+lastPos+"SubSensorDaylightDaylightLevel", 87), prefs.getInt("sensor"+lastPos+"SubSensorDaylightBrightsunLevel", 127),
                    prefs.getInt("sensor"+lastPos+"SubSensorDaylightLowLevel", 15), prefs.getInt("sensor"+lastPos+"SubSensorDaylightTopLevel", 80), true, manual, false, false);
        else
            readDaylightGATT();
    }

    private void setThresholdDaylightAdvertise(int threshold1, int threshold2, int threshold3, int threshold4, int threshold5, int threshold6, final boolean read, boolean manual, boolean powerOn, boolean switcher) {
        // The dusk level must stay below the top level. If it does not, it is pulled down by the
        // low level. Example: dusk 90, top 80, low 15 gives 80 - 15 = 65.
        if(threshold2 >= threshold6)
            threshold2 = threshold6 - threshold5;
        // The last* fields keep what was sent, so a later reply from the sensor can be compared
        // with or stored as these values.
        lastThreshold1 = threshold5;
        lastThreshold2 = threshold2;
        lastThreshold3 = threshold6;
        lastThreshold4 = threshold4;
        lastThreshold5 = threshold5;
        lastThreshold6 = threshold6;
        // A power toggle and a threshold change share one message. lastThreshold7 records the
        // power state sent: 1 for on, 0 for off.
        if(switcher) {
            if(!powerOn)
                lastThreshold7 = 0;
            else
                lastThreshold7 = 1;
            showProgress(getString(powerOn ? R.string.turning_on_sensor : R.string.turning_off_sensor), false, false);
            waitingForDaylightPower = true;
            prefs.edit().putBoolean("waitingForDaylightPower"+lastPos, true).commit();
        }
        else {
            // Any non-switch request keeps the sensor powered, which is why lastThreshold7 is 1
            // here.
            lastThreshold7 = 1;
            if(read) {
                if(manual)
                    showProgress(getString(R.string.daylight_reading2), false, false);
                waitingForDaylightRead = true;
                prefs.edit().putBoolean("waitingForDaylightRead"+lastPos, true).commit();
            }
            else {
                showProgress(getString(R.string.thresholds_transmitting), false, false);
                waitingForDaylightWrite = true;
                prefs.edit().putBoolean("waitingForDaylightWrite"+lastPos, true).commit();
            }
        }
        waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();
        int mID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        String thresh1 = IntToHex(threshold5, 2);
        String thresh2 = IntToHex(threshold2, 2);
        String thresh3 = IntToHex(threshold6, 2);
        String thresh4 = IntToHex(threshold4, 2);
        String thresh5 = IntToHexReverse(0, 8);
        // The power byte is "00" only when the switch requests power off. Plain reads and writes
        // always send "01".
        String power = (!switcher || powerOn) ? "01" : "00";
        String read2 = read ? "01" : "00";
        Log.e("HexDark", thresh1);
        Log.e("HexDusk", thresh2);
        Log.e("HexDaylight", thresh3);
        Log.e("HexBrightsun", thresh4);
        Log.e("LowLevel", "_" + threshold5);
        Log.e("TopLevel", "_" + threshold6);
        // The fields are laid out as dark (low level), dusk, daylight (top level), bright sun,
        // then a zero field of width 8, power, the read flag and 8 zero characters.
        String hexData = thresh1 + thresh2 + thresh3 + thresh4 + thresh5 + power + read2 + "00000000";
        Log.e("HexData", hexData);
        startAdvertise(mID, "30", hexData);
        if(read) {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    submitActive = false;
                    waitingForDaylightRead = false;
                    prefs.edit().putBoolean("waitingForDaylightRead"+lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();
                    long now = System.currentTimeMillis();
                    // For daylight the fetch-updates grace window is 15000 ms, longer than the
                    // 11000 ms used for humidity.
                    if(!waitingFetchUpdates || now - waitingFetchUpdatesTime >= 15000) {
                        if(waitingManualRead) {
                            resetRefreshDaylight();
                            waitingManualRead = false;
                        }
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_daylight_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 6000);
        }
        else {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    if(waitingForDaylightWrite) {
                        submitActive = false;
                        waitingForDaylightWrite = false;
                        prefs.edit().putBoolean("waitingForDaylightWrite"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                    else if(waitingForDaylightPower) {
                        submitActive = false;
                        prefs.edit().putBoolean("waitingForDaylightPower"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        int toastText = powerOn ? R.string.power_on_set_failed : R.string.power_off_set_failed;
                        if(prefs.getBoolean("sensor"+lastPos+"SubSensorDaylight", false)) {
                            // switchNoFunction is raised before setChecked, so the programmatic
                            // change can be told apart from a user toggle.
                            switchNoFunction = true;
                            SwitcherDaylight.setChecked(true);
                            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_2);
                            thresholdButton4.setEnabled(true);
                            thresholdButton4_1.setEnabled(true);
                        }
                        else {
                            switchNoFunction = true;
                            SwitcherDaylight.setChecked(false);
                            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_disabled);
                            thresholdButton4.setEnabled(false);
                            thresholdButton4_1.setEnabled(false);
                        }
                        waitingForDaylightPower = false;
                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 14000);
        }
    }

    private void setThresholdDaylightGATT(int threshold1, int threshold2, int threshold3, int threshold4, int threshold5, int threshold6, boolean powerOn, boolean switcher) {
        showProgress(getString(R.string.thresholds_transmitting), false, false);
        // Over GATT the daylight slots take low, dusk, top and bright sun, followed by low and top
        // again.
        submitThreshold(SENSOR_TYPE_DAYLIGHT, false, false, threshold5, threshold2, threshold6, threshold4, threshold5, threshold6, 0, 0, "", "", "", "");
    }

    private void readDaylightGATT() {
        showProgress(getString(R.string.daylight_reading), false, false);
        submitThreshold(SENSOR_TYPE_DAYLIGHT, true, true, 0, 0, 0, 0, 0, 0, 0, 0, "", "", "", "");
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            public void run() {
                hideProgress();
                submitActive = false;
                stopGatt();
                if(waitingManualRead) {
                    resetRefreshDaylight();
                    waitingManualRead = false;
                }
                Toast toast = Toast.makeText(getApplicationContext(), R.string.reading_daylight_failure, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
            }
        };
        progressHandler.postDelayed(progressRunnable, 6000);
    }

    private void setThresholdMotion(int threshold1, int threshold2, boolean powerOn, boolean switcher) {
        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false)) {
            resetWaiting();
            setThresholdMotionAdvertise(threshold1, threshold2, false, powerOn, switcher);
        }
        else
            setThresholdMotionGATT(threshold1, threshold2, powerOn, switcher);
    }

    private void setThresholdMotionAdvertise(final int threshold1, final int threshold2, final boolean read, boolean powerOn, boolean switcher) {
        lastThreshold1 = threshold1;
        lastThreshold2 = threshold2;
        if(switcher) {
            if(!powerOn)
                lastThreshold3 = 0;
            else
                lastThreshold3 = 1;
            showProgress(getString(powerOn ? R.string.turning_on_sensor : R.string.turning_off_sensor), false, false);
            waitingForMotionPower = true;
            prefs.edit().putBoolean("waitingForMotionPower"+lastPos, true).commit();
        }
        else {
            showProgress(getString(R.string.thresholds_transmitting), false, false);
            lastThreshold3 = 1;
            waitingForMotionWrite = true;
            prefs.edit().putBoolean("waitingForMotionWrite"+lastPos, true).commit();
        }
        waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();
        int mID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        String thresh1 = IntToHex(threshold1, 2);
        // The duration field is built with IntToHexReverse at width 8, while sensitivity uses
        // IntToHex at width 2.
        String thresh2 = IntToHexReverse(threshold2, 8);
        // The read byte is always "01" for motion, whatever the read argument says.
        String isRead = "01";
        String power = (!switcher || powerOn) ? "01" : "00";
        Log.e("HexSens", thresh1);
        Log.e("HexDur", thresh2);
        // The payload is sensitivity, read byte, duration, power byte and 14 zero characters.
        String hexData = thresh1 + isRead + thresh2 + power + "00000000000000";
        Log.e("HexData", hexData);
        startAdvertise(mID, "34", hexData);
        // Only writes and power changes get a timeout. A motion read posts no runnable, so nothing
        // here clears its progress.
        if(!read) {
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                public void run() {
                    hideProgress();
                    if(waitingForMotionWrite) {
                        submitActive = false;
                        waitingForMotionWrite = false;
                        prefs.edit().putBoolean("waitingForMotionWrite"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                    else if(waitingForMotionPower) {
                        submitActive = false;
                        prefs.edit().putBoolean("waitingForMotionPower"+lastPos, false).commit();
                        waitingForSuccess = false;
                        prefs.edit().putBoolean("waitingForSuccess", false).commit();
                        int toastText = powerOn ? R.string.power_on_set_failed : R.string.power_off_set_failed;
                        // On a failed power change the motion switch falls back to the stored
                        // "SubSensorMotion" state.
                        if(prefs.getBoolean("sensor"+lastPos+"SubSensorMotion", false)) {
                            switchNoFunction = true;
                            SwitcherMotion.setChecked(true);
                            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);
                            thresholdButton1.setEnabled(true);
                        }
                        else {
                            switchNoFunction = true;
                            SwitcherMotion.setChecked(false);
                            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
                            thresholdButton1.setEnabled(false);
                        }
                        waitingForMotionPower = false;
                        Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 300);
                        toast.show();
                    }
                }
            };
            progressHandler.postDelayed(progressRunnable, 14000);
        }
    }

    /**
     * Sends the motion sensor (command 1) over GATT. Power changes arm a 6 s failure timeout that
     * restores the switch from prefs.
     */
    private void setThresholdMotionGATT(final int sensitivity, final int duration, final boolean power, final boolean powerChange){


        int value = power?1:0;

        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
        }else{
            showProgress(getString(R.string.thresholds_transmitting), false, false);
        }


        if(powerChange) {
            this.waitingForMotionPower = true;
            // A new Handler is created on each call, and progressHandler and progressRunnable are
            // overwritten. Only the latest timeout can still be cancelled through these fields.
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    // The GATT timeout fires only for power changes. Plain threshold writes get no
                    // timeout here.
                    hideProgress();
                    submitActive = false;
                    // The GATT connection is stopped before the UI is restored, so a late reply
                    // cannot arrive after the failure is reported.
                    stopGatt();

                    prefs.edit().putBoolean("waitingForMotionPower"+lastPos, false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    if(prefs.getBoolean("sensor" + lastPos + "SubSensorMotion", false)){
                        switchNoFunction = true;
                        SwitcherMotion.setChecked(true);
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton1.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        SwitcherMotion.setChecked(false);
                        entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton1.setEnabled(false);
                    }

                    waitingForMotionPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            };
            progressHandler.postDelayed(progressRunnable, 6000);
        }else{
            // When only thresholds are sent, the value is forced to 1, so the power argument has
            // no effect on this call.
            value = 1;
        }

        submitThreshold(SENSOR_TYPE_MOTION, powerChange, false, sensitivity, duration, value, 0, 0, 0, 0, 0, "", "", "", "");

    }

    /**
     * Routes a 3G threshold, zeroing or power request either to advertising or to GATT, depending
     * on the stored PowerConnected flag.
     */
    private void setThreshold3G(final int type, final int size, final int sampling, final boolean setzero, final boolean power, final boolean powerChange){

        // Sensors flagged as power-connected are configured by advertising. All others go through
        // a GATT connection with a shorter timeout.
        if(prefs.getBoolean("sensor" + lastPos + "PowerConnected", false)){
            // Waiting flags are cleared first, so a leftover flag from an earlier request cannot
            // pick the wrong branch in the timeout below.
            resetWaiting();

            setThreshold3GAdvertise(type, size, sampling, setzero, power, powerChange);

        }else{
            if(setzero){
                setThreshold3GZeroGATT(type, size, sampling);
            }else{
                setThreshold3GGATT(type, size, sampling, power, powerChange);
            }
        }

    }

    /**
     * Builds the 14-byte 3G advertise frame under type "33" and arms a 14 s timeout.
     */
    private void setThreshold3GAdvertise(final int type, final int size, final int sampling, final boolean setzero, final boolean power, final boolean powerChange){


        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
            // Each waiting flag is kept both in memory and in prefs keyed by lastPos, and each is
            // cleared again in the timeout. The waitingForSuccess key is not per position, so only
            // one advertise request can be tracked at a time.
            this.waitingFor3GPower = true;
            prefs.edit().putBoolean("waitingFor3GPower"+lastPos, true).commit();
        }else if(setzero){
            last3GWriteZero = true;
            showProgress(getString(R.string.gyro_zero_reading), false, false);
            this.waitingFor3GWrite = true;
            prefs.edit().putBoolean("waitingFor3GWrite"+lastPos, true).commit();
        }else {
            last3GWriteZero = false;
            showProgress(getString(R.string.thresholds_transmitting), false, false);
            this.waitingFor3GWrite = true;
            prefs.edit().putBoolean("waitingFor3GWrite"+lastPos, true).commit();
        }

        this.waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();

        // The last values are stored so a later confirmation can compare them or resend them.
        this.lastThreshold1 = type;
        this.lastThreshold2 = size;
        this.lastThreshold3 = sampling;

        int sensorMID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);


        // Convert the size threshold into the rotation and acceleration values of the payload
        int rot = (int)((10.0-(size/10.0)+2.0)*5.12);
        // A zero rotation value is raised to 1, so the payload always carries a non-zero rot
        // field.
        rot = rot==0?1:rot;
        // A non-positive size is replaced by 1 before the acceleration formula runs.
        int acc = size<=0?1:size;
        // This reduces to acc * 0.448. Size 50 gives 22.4, which truncates to 22. The size of 1
        // substituted on the line above still truncates to 0, so this field can be 0.
        acc = (int)((100.0-(acc/10.0)-100.0)*-1.0/10.0*44.8);
        String hexRot = IntToHexReverse(rot, 4);
        String hexAcc = IntToHexReverse(acc, 4);
        // When power is false, the type byte is sent as "00" whatever type holds. This is how the
        // advertise frame carries power off.
        String hexType = power?IntToHex(type, 2):"00";
        String hexDur = IntToHexReverse(sampling, 8);

        Log.e("HexAny", hexRot);
        Log.e("HexFlat", hexAcc);
        Log.e("HexType", hexType);
        Log.e("HexDur", hexDur);

        // Field widths in hex characters are rot 4, acc 4, type 2, duration 8, plus 10 of padding.
        // That makes 28 characters, or 14 bytes.
        String hexData = hexRot+hexAcc+hexType+hexDur+"0000000000";

        Log.e("HexData", hexData);

        startAdvertise(sensorMID, "33", hexData);




        // The advertise timeout is 14 s, against 6 s for GATT, because there is no connection to
        // report a failure sooner.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                hideProgress();

                // The write flag is checked before the power flag, so only one failure toast is
                // shown even if both flags are set.
                if(waitingFor3GWrite) {

                    submitActive = false;
                    waitingFor3GWrite = false;
                    prefs.edit().putBoolean("waitingFor3GWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    int string = setzero?R.string.gyro_zero_failure:R.string.thresholds_set_failure;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }else if(waitingFor3GPower){

                    submitActive = false;

                    // The in-memory waitingFor3GPower flag is cleared only after the switch has
                    // been restored below.
                    prefs.edit().putBoolean("waitingFor3GPower"+lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    // On failure the switch and buttons go back to the state last stored in prefs,
                    // not the state the user requested.
                    if(prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false)){
                        // switchNoFunction is raised before every setChecked. This marks the
                        // toggle as a restore rather than a new user request.
                        switchNoFunction = true;
                        Switcher3G.setChecked(true);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton8.setEnabled(true);
                        thresholdButton8_1.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        Switcher3G.setChecked(false);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton8.setEnabled(false);
                        thresholdButton8_1.setEnabled(false);
                    }

                    waitingFor3GPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);

    }

    /**
     * Sends the 3G settings over GATT with command 8.
     */
    private void setThreshold3GGATT(int type, int size, final int sampling, final boolean power, final boolean powerChange){

        Log.e("ValType3G0", "_"+type);

        int value = type;

        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
        }else{
            showProgress(getString(R.string.thresholds_transmitting), false, false);
        }


        if(powerChange) {
            // Powering off sends 0 in place of the type. Powering on or a plain threshold write
            // sends the type unchanged.
            value = power?value:0;
            this.waitingFor3GPower = true;
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    hideProgress();
                    submitActive = false;
                    stopGatt();

                    prefs.edit().putBoolean("waitingFor3GPower"+lastPos, false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    if(prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false)){
                        switchNoFunction = true;
                        Switcher3G.setChecked(true);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton8.setEnabled(true);
                        thresholdButton8_1.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        Switcher3G.setChecked(false);
                        entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton8.setEnabled(false);
                        thresholdButton8_1.setEnabled(false);
                    }

                    waitingFor3GPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            };
            progressHandler.postDelayed(progressRunnable, 6000);
        }

        Log.e("ValType3G", "_"+value);

        submitThreshold(SENSOR_TYPE_3G, powerChange, false, value, size, sampling, 0, 0, 0, 0, 0, "", "", "", "");

    }

    private void setThreshold3GZeroGATT(final int type, final int size, final int sampling){

        showProgress(getString(R.string.gyro_zero_reading), false, false);

        // Command 80 passes only the type. The size and sampling arguments are not forwarded.
        submitThreshold(SENSOR_TYPE_3G_ZERO, false, false, type, 0, 0, 0, 0, 0, 0, 0, "", "", "", "");

    }

    /**
     * Routes a heat request by the same PowerConnected rule as the 3G routing above.
     */
    private void setThresholdHeat(final int type, final boolean power, final boolean powerChange){

        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false)){
            resetWaiting();

            setThresholdHeatAdvertise(type, power, powerChange);

        }else {

            setThresholdHeatGATT(type, power, powerChange);
        }

    }

    /**
     * Builds the heat advertise frame under type "35".
     */
    private void setThresholdHeatAdvertise(final int type, final boolean power, final boolean powerChange){

        this.lastThreshold1 = type;

        // lastThreshold2 records the requested power state as 1 or 0.
        this.lastThreshold2 = 0;
        if(power) this.lastThreshold2 = 1;

        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
            this.waitingForHeatPower = true;

            prefs.edit().putBoolean("waitingForHeatPower"+lastPos, true).commit();
        }else {
            showProgress(getString(R.string.thresholds_transmitting), false, false);
            this.waitingForHeatWrite = true;

            prefs.edit().putBoolean("waitingForHeatWrite"+lastPos, true).commit();
        }

        this.waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();

        int sensorMID = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);



        // This simplifies to 250 - type. Type 30 gives 220 (hex "DC"). The result fits the two hex
        // characters only while type is between -5 and 250.
        int temp = (int)(((100-type)*2)*0.5+150);
        String hexTemp = IntToHex(temp, 2);
        String hexPower = power?"01":"00";

        Log.e("HexSens", hexTemp);
        Log.e("HexPower", hexPower);

        // The frame is temp 2, power 2 and padding 24 hex characters, 28 in all, the same length
        // as the 3G frame.
        String hexData = hexTemp+hexPower+"000000000000000000000000";

        Log.e("HexData", hexData);

        startAdvertise(sensorMID, "35", hexData);




        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                hideProgress();

                if(waitingForHeatWrite) {

                    submitActive = false;
                    waitingForHeatWrite = false;
                    prefs.edit().putBoolean("waitingForHeatWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.thresholds_set_failure, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }else if(waitingForHeatPower){

                    submitActive = false;

                    prefs.edit().putBoolean("waitingForHeatPower"+lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    if(prefs.getBoolean("sensor" + lastPos + "SubSensorSmoke", false)){
                        switchNoFunction = true;
                        SwitcherSmoke.setChecked(true);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton7.setEnabled(true);
                        SwitcherSmokeAlarm.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        SwitcherSmoke.setChecked(false);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton7.setEnabled(false);
                        SwitcherSmokeAlarm.setEnabled(false);
                    }

                    waitingForHeatPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);



    }

    /**
     * Sends heat over GATT with command 7, using a 6 s timeout for power changes only.
     */
    private void setThresholdHeatGATT(final int type, final boolean power, final boolean powerChange){

        if(powerChange) {
            showProgress(getString(power?R.string.turning_on_sensor:R.string.turning_off_sensor), false, false);
        }else{
            showProgress(getString(R.string.thresholds_transmitting), false, false);
        }


        if(powerChange) {
            this.waitingForHeatPower = true;
            progressHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    hideProgress();
                    submitActive = false;
                    stopGatt();

                    prefs.edit().putBoolean("waitingForHeatPower"+lastPos, false).commit();

                    int string = power?R.string.power_on_set_failed:R.string.power_off_set_failed;

                    if(prefs.getBoolean("sensor" + lastPos + "SubSensorSmoke", false)){
                        switchNoFunction = true;
                        SwitcherSmoke.setChecked(true);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);
                        thresholdButton7.setEnabled(true);
                        SwitcherSmokeAlarm.setEnabled(true);
                    }else{
                        switchNoFunction = true;
                        SwitcherSmoke.setChecked(false);
                        entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton7.setEnabled(false);
                        SwitcherSmokeAlarm.setEnabled(false);
                    }

                    waitingForHeatPower = false;

                    Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            };
            progressHandler.postDelayed(progressRunnable, 6000);
        }


        // For heat, the power state travels in the size slot as 1 or 0.
        submitThreshold(SENSOR_TYPE_SMOKE, powerChange, false, type, power?1:0, 0, 0, 0, 0, 0, 0, "", "", "", "");

    }

    /**
     * Routes an RTC request by the same PowerConnected rule.
     */
    private void setThresholdRTC(final boolean triggerGetTemp){

        if(prefs.getBoolean("sensor"+lastPos+"PowerConnected", false)){
            resetWaiting();

            setThresholdRTCAdvertise(triggerGetTemp);

        }else {

            setThresholdRTCGATT(triggerGetTemp);
        }

    }

    /**
     * Sends the current date to the sensor as advertisement command "36". With triggerGetTemp true
     * no progress dialog is shown and no waiting flags are set, so the timeout below only hides
     * progress.
     */
    private void setThresholdRTCAdvertise(boolean triggerGetTemp) {
        String hexDate = GeneralFunctions.getDateHexValue(getApplicationContext(), false);
        // The date hex is kept so later handling can compare against what was sent.
        lastSThreshold1 = hexDate;

        if (!triggerGetTemp) {
            showProgress(getString(R.string.rtc_transmitting), false, false);
            waitingForRTCWrite = true;
            // The waiting flags are written to prefs as well as to fields. The RTC flag is keyed
            // per sensor position, while "waitingForSuccess" is one key shared by all sensors.
            prefs.edit().putBoolean("waitingForRTCWrite" + lastPos, true).commit();
            waitingForSuccess = true;
            prefs.edit().putBoolean("waitingForSuccess", true).commit();
        }

        int idMan = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        String tGetTemp = "00";
        if (triggerGetTemp) tGetTemp = "01";
        Log.e("HexDate", hexDate);
        // Payload layout is the date hex, one flag byte ("01" asks for a temperature reading, "00"
        // does not), then five zero bytes.
        String data = hexDate + tGetTemp + "0000000000";
        Log.e("HexData", data);

        startAdvertise(idMan, "36", data);

        // The failure path runs only if waitingForRTCWrite is still true when 14 s have passed.
        // Clearing that flag before then makes this runnable only hide the progress.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (waitingForRTCWrite) {
                    // Clears both the field and the pref copy of each flag so that state read back
                    // from prefs matches this failure.
                    submitActive = false;
                    waitingForRTCWrite = false;
                    prefs.edit().putBoolean("waitingForRTCWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.rtc_transmitting_failure, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);

    }

    private void setThresholdRTCGATT(boolean triggerGetTemp) {

        // getDateValues must return at least seven entries. Indexes 0 to 6 are passed straight on,
        // and a shorter list throws IndexOutOfBoundsException.
        ArrayList<Integer> values = GeneralFunctions.getDateValues(getApplicationContext());
        showProgress(getString(R.string.rtc_transmitting), false, false);

        // GATT path uses threshold id 9 for the date. triggerGetTemp is not used here.
        submitThreshold(SENSOR_TYPE_RTC, false, false, values.get(0), values.get(1), values.get(2), values.get(3), values.get(4), values.get(5), values.get(6), 0, "", "", "", "");
    }

    /**
     * Switches the two USB outputs by advertisement command "37". stats picks which output the
     * user changed: 1 means output 1 (sub1), any other value means output 2 (sub2).
     */
    private void setThresholdUSBAdvertise(boolean sub1, boolean sub2, int stats, boolean turnOnSensor) {

        // The lastThreshold fields record the state that was requested. lastThreshold5 keeps stats
        // so that later handling knows which output changed.
        lastThreshold1 = 0;
        lastThreshold2 = 0;
        lastThreshold3 = 0;
        lastThreshold4 = 0;
        lastThreshold5 = stats;

        if (sub1) {
            lastThreshold1 = 1;
            lastThreshold2 = 0;
        }
        if (sub2) {
            lastThreshold3 = 1;
            lastThreshold4 = 0;
        }

        // A request that only turns the sensor on (turnOnSensor) shows no progress and sets no
        // waiting flags.
        if (!turnOnSensor) {
            // The message follows the changed output only. With stats 1 it depends on sub1 alone,
            // otherwise on sub2 alone.
            int textId = stats == USB_SENSOR_LEFT ? (sub1 ? R.string.turning_on_sensor : R.string.turning_off_sensor) : (sub2 ? R.string.turning_on_sensor : R.string.turning_off_sensor);
            showProgress(getString(textId), false, false);
            waitingForUSBWrite = true;
            prefs.edit().putBoolean("waitingForUSBWrite" + lastPos, true).commit();
            waitingForSuccess = true;
            prefs.edit().putBoolean("waitingForSuccess", true).commit();
        }

        // Each field is one hex byte, and every value is followed by a "00" spacer byte.
        String usbState1 = "00", usbState2 = "00", updateMain = "00", usbLastState1 = "00", triggerGetTemp = "00";

        if (turnOnSensor) triggerGetTemp = "01";
        if (sub1) {
            usbState1 = "03";
            usbLastState1 = "01";
        }
        if (sub2) {
            usbState2 = "02";
            updateMain = "01";
        }

        int idMan = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        // Example: sub1=true, sub2=false, turnOnSensor=false gives "03 00 00 00 01 00 00 00 00"
        // followed by five zero bytes. That is 28 hex chars (14 bytes), the same length as the IR
        // payload.
        String thresholdHex = "".concat(usbState1).concat("00").concat(usbState2).concat("00").concat(usbLastState1).concat("00").concat(updateMain).concat("00").concat(triggerGetTemp).concat("0000000000");

        Log.e("HexData", thresholdHex);

        startAdvertise(idMan, "37", thresholdHex);

        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // On timeout both USB switches are reset from the last stored state in prefs
                // rather than from what was requested.
                if (waitingForUSBWrite) {
                    submitActive = false;
                    int stringId;
                    if (stats == USB_SENSOR_LEFT) {
                        stringId = sub1 ? R.string.power_on_set_failed : R.string.power_off_set_failed;
                    } else {
                        stringId = sub2 ? R.string.power_on_set_failed : R.string.power_off_set_failed;
                    }

                    if (prefs.getBoolean("sensor" + lastPos + "SubSensorUSB", false)) {
                        // switchNoFunction is raised before each setChecked, because setChecked
                        // fires the switch's change listener when the state changes. The output
                        // that was not changed fires no listener, so the flag is dropped below.
                        switchNoFunction = true;
                        SwitcherUSB.setChecked(true);
                        entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_2);
                    } else {
                        switchNoFunction = true;
                        SwitcherUSB.setChecked(false);
                        entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_disabled);
                    }

                    if (prefs.getBoolean("sensor" + lastPos + "SubSensorUSB2", false)) {
                        switchNoFunction = true;
                        SwitcherUSB2.setChecked(true);
                        entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_2);
                    } else {
                        switchNoFunction = true;
                        SwitcherUSB2.setChecked(false);
                        entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_disabled);
                    }
                    switchNoFunction = false;

                    waitingForUSBWrite = false;
                    prefs.edit().putBoolean("waitingForUSBWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    Toast toast = Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);

    }

    /**
     * Turns IR temperature reading on or off by advertisement command "38". Unlike USB, this
     * always shows progress and sets the waiting flags.
     */
    private void setThresholdIRAdvertise(boolean getTemp) {

        int textId;
        if (getTemp) {
            textId = R.string.turning_on_sensor;
            lastThreshold1 = 1;
        }
        else {
            textId = R.string.turning_off_sensor;
            lastThreshold1 = 0;
        }
        showProgress(getString(textId), false, false);
        waitingForIRWrite = true;
        prefs.edit().putBoolean("waitingForIRWrite" + lastPos, true).commit();
        waitingForSuccess = true;
        prefs.edit().putBoolean("waitingForSuccess", true).commit();

        int idMan = GeneralFunctions.getSensorMID(getApplicationContext(), lastPos);
        String getTempS = "";
        if (getTemp) getTempS = "01";
        else getTempS = "00";
        // One flag byte followed by 13 zero bytes, which is 28 hex chars in total.
        String thresholdHex = getTempS + "00000000000000000000000000";
        Log.e("HexData", thresholdHex);

        startAdvertise(idMan, "38", thresholdHex);

        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // As with USB, an IR timeout restores the switch, its background and
                // thresholdButton10 from the stored "SubSensorIR" state.
                if (waitingForIRWrite) {
                    submitActive = false;
                    prefs.edit().putBoolean("waitingForIRWrite" + lastPos, false).commit();
                    waitingForSuccess = false;
                    prefs.edit().putBoolean("waitingForSuccess", false).commit();

                    int stringId = getTemp ? R.string.power_on_set_failed : R.string.power_off_set_failed;

                    if (prefs.getBoolean("sensor" + lastPos + "SubSensorIR", false)) {
                        switchNoFunction = true;
                        SwitcherIR.setChecked(true);
                        entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_2);
                        // The IR threshold button is enabled only while the stored IR state is on.
                        thresholdButton10.setEnabled(true);

                    } else {
                        switchNoFunction = true;
                        SwitcherIR.setChecked(false);
                        entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_disabled);
                        thresholdButton10.setEnabled(false);
                    }

                    waitingForIRWrite = false;

                    Toast toast = Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 14000);
    }

    /**
     * The IR command is sent only when the sensor reports external power. Otherwise this call does
     * nothing.
     */
    private void setTurnonIR(boolean getTemp) {

        if (prefs.getBoolean("sensor" + lastPos + "PowerConnected", false)) {
            resetWaiting();
            setThresholdIRAdvertise(getTemp);
        }
    }

    /**
     * A powered sensor takes the advertisement path. Any other sensor takes the GATT path, which
     * skips resetWaiting.
     */
    private void setThresholdUSB(boolean sub1, boolean sub2, int stats, boolean turnOnSensor) {

        if (prefs.getBoolean("sensor" + lastPos + "PowerConnected", false)) {
            resetWaiting();
            setThresholdUSBAdvertise(sub1, sub2, stats, turnOnSensor);
        } else {
            setThresholdUSBGATT(sub1, sub2, stats, turnOnSensor);
        }
    }

    /**
     * Reads temperature, humidity and daylight one after another, each in its own time slot. The
     * last step clears the loading indicators if no result arrived before the timeout.
     */
    private void fetchValueUpdates() {

        int latestMessage = prefs.getInt("sensor" + lastPos + "LastMessage", 0);

        // Nothing is fetched when every fetchable sub-sensor is disabled, or when the sensor's
        // last message type is 16.
        if (GeneralFunctions.allFetchUpdateSubsensorsDisabled(getApplicationContext(), lastPos) || latestMessage == 16) return;

        final long now = System.currentTimeMillis();
        long elapsed = now - waitingFetchUpdatesTime;
        // waitingFetchUpdatesTime is set only inside fetchRunnable0, 500 ms after this check
        // passes.
        if (elapsed <= 12000) return; //New fetch update must be at least 12 seconds apart

        // Defaults match the enabled flags used elsewhere: temperature and humidity default to on,
        // daylight to off.
        boolean temp_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
        boolean hum_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
        boolean light_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);

        // Delays (ms) of the humidity read, the daylight read and the final timeout
        int handler1_delay;
        int handler2_delay;
        int handler3_delay;
        // Delays count from the start of fetchRunnable0. Each read after the first gets a 3600 ms
        // slot. Example with all three enabled: temperature at 0 ms, humidity at 3600 ms, daylight
        // at 7200 ms, timeout at 12000 ms, each 500 ms later in wall time.
        if (temp_enabled) {
            if (hum_enabled) {
                if (light_enabled) {

                    //All
                    handler1_delay = 3600;
                    handler2_delay = 7200;
                    handler3_delay = 12000;
                }
                else {

                    //Temp and Hum
                    handler1_delay = 3600;
                    handler2_delay = 0;
                    handler3_delay = 8000;
                }
            }
            else {
                if (light_enabled) {

                    //Temp and Light
                    handler1_delay = 0;
                    handler2_delay = 3600;
                    handler3_delay = 8000;
                }
                else {

                    //Only Temp
                    handler1_delay = 0;
                    handler2_delay = 0;
                    handler3_delay = 5000;
                }
            }
        }
        else {
            if (hum_enabled) {
                if (light_enabled) {

                    //Hum and Light
                    handler1_delay = 0;
                    handler2_delay = 3600;
                    handler3_delay = 8000;
                }
                else {

                    //Only Hum
                    handler1_delay = 0;
                    handler2_delay = 0;
                    handler3_delay = 5000;
                }
            }
            else {
                if (light_enabled) {

                    //Only Light
                    handler1_delay = 0;
                    // The daylight delay is 100 ms, not 0. The daylight step itself checks
                    // daylightEnabled, so with nothing enabled it does nothing.
                    handler2_delay = 100;
                    handler3_delay = 5000;
                }
                else {

                    //Nothing
                    handler1_delay = 0;
                    handler2_delay = 100;
                    handler3_delay = 5000;
                }
            }
        }

        final boolean temperatureEnabled = temp_enabled;
        final boolean humidityEnabled = hum_enabled;
        final boolean daylightEnabled = light_enabled;

        fetchHandler0 = new Handler();
        final int FHandler1_delay = handler1_delay;
        final int FHandler2_delay = handler2_delay;
        final int FHandler3_delay = handler3_delay;
        fetchRunnable0 = new Runnable() {
            @Override
            public void run() {

                if (temperatureEnabled) setLoadingRefreshTemperature();
                if (humidityEnabled) setLoadingRefreshHumidity();
                if (daylightEnabled) setLoadingRefreshDaylight();

                // Uses the time captured before the 500 ms post, so the 12 s spacing counts from
                // when the checks passed.
                waitingFetchUpdatesTime = now;
                waitingFetchUpdates = true;
                prefs.edit().putBoolean("waitingFetchUpdates", true).commit();

                fetchHandler1 = new Handler();
                fetchRunnable1 = new Runnable() {
                    @Override
                    public void run() {
                        if (temperatureEnabled) readTemperature(false);
                    }
                };
                fetchHandler1.postDelayed(fetchRunnable1, 0);

                fetchHandler2 = new Handler();
                fetchRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (humidityEnabled) {

                            // Clears the temperature spinner before the humidity read starts, so
                            // only one sub-sensor shows loading at a time.
                            if (temperatureEnabled) resetRefreshTemperature();
                            readHumidity(false);

                        }
                    }
                };
                fetchHandler2.postDelayed(fetchRunnable2, FHandler1_delay);

                fetchHandler3 = new Handler();
                fetchRunnable3 = new Runnable() {
                    @Override
                    public void run() {
                        if (daylightEnabled) {

                            if (temperatureEnabled) resetRefreshTemperature();
                            if (humidityEnabled) resetRefreshHumidity();
                            readDaylight(false);

                        }
                    }
                };
                fetchHandler3.postDelayed(fetchRunnable3, FHandler2_delay);

                fetchHandler4 = new Handler();
                fetchRunnable4 = new Runnable() {
                    @Override
                    public void run() {
                        // The timeout resets the indicators only if waitingFetchUpdates is still
                        // true. Clearing the flag earlier leaves the spinners to the code that
                        // cleared it.
                        if (waitingFetchUpdates) {
                            waitingFetchUpdates = false;
                            if (temperatureEnabled) resetRefreshTemperature();
                            if (humidityEnabled) resetRefreshHumidity();
                            if (daylightEnabled) resetRefreshDaylight();
                        }
                    }
                };
                fetchHandler4.postDelayed(fetchRunnable4, FHandler3_delay);
            }
        };
        fetchHandler0.postDelayed(fetchRunnable0, 500);

    }

    /**
     * Runs the same loading-indicator schedule as fetchValueUpdates but issues no reads. It does
     * not check the last message type, and it never sets waitingFetchUpdates or
     * waitingFetchUpdatesTime.
     */
    private void fetchValueUpdatesDummy() {

        if (GeneralFunctions.allFetchUpdateSubsensorsDisabled(getApplicationContext(), lastPos)) return;

        long timeDiff = System.currentTimeMillis() - waitingFetchUpdatesTime;
        // Because waitingFetchUpdatesTime is not updated here, repeated calls are limited only by
        // the last real fetch.
        if (timeDiff <= 12000) return; //New fetch update must be at least 12 seconds apart

        boolean temp_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
        boolean hum_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
        boolean light_enabled = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);

        // Delays (ms) of the humidity step, the daylight step and the final timeout
        int handler1_delay;
        int handler2_delay;
        int handler3_delay;
        if (temp_enabled) {
            if (hum_enabled) {
                if (light_enabled) {

                    //All
                    handler1_delay = 3600;
                    handler2_delay = 7200;
                    handler3_delay = 12000;
                }
                else {

                    //Temp and Hum
                    handler1_delay = 3600;
                    handler2_delay = 0;
                    handler3_delay = 8000;
                }
            }
            else {
                if (light_enabled) {

                    //Temp and Light
                    handler1_delay = 0;
                    handler2_delay = 3600;
                    handler3_delay = 8000;
                }
                else {

                    //Only Temp
                    handler1_delay = 0;
                    handler2_delay = 0;
                    handler3_delay = 5000;
                }
            }
        }
        else {
            if (hum_enabled) {
                if (light_enabled) {

                    //Hum and Light
                    handler1_delay = 0;
                    handler2_delay = 3600;
                    handler3_delay = 8000;
                }
                else {

                    //Only Hum
                    handler1_delay = 0;
                    handler2_delay = 0;
                    handler3_delay = 5000;
                }
            }
            else {
                if (light_enabled) {

                    //Only Light
                    handler1_delay = 0;
                    handler2_delay = 100;
                    handler3_delay = 5000;
                }
                else {

                    //Nothing
                    handler1_delay = 0;
                    handler2_delay = 100;
                    handler3_delay = 5000;
                }
            }
        }

        final boolean temperatureEnabled = temp_enabled;
        final boolean humidityEnabled = hum_enabled;
        final boolean daylightEnabled = light_enabled;

        fetchHandler0 = new Handler();
        final int FHandler1_delay = handler1_delay;
        final int FHandler2_delay = handler2_delay;
        final int FHandler3_delay = handler3_delay;
        fetchRunnable0 = new Runnable() {
            @Override
            public void run() {
                if (temperatureEnabled) setLoadingRefreshTemperature();
                if (humidityEnabled) setLoadingRefreshHumidity();
                if (daylightEnabled) setLoadingRefreshDaylight();

                fetchHandler1 = new Handler();
                fetchRunnable1 = new Runnable() {
                    @Override
                    public void run() {
                    }
                };
                fetchHandler1.postDelayed(fetchRunnable1, 0);

                fetchHandler2 = new Handler();
                fetchRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (humidityEnabled) {
                            if (temperatureEnabled) resetRefreshTemperature();
                        }
                    }
                };
                fetchHandler2.postDelayed(fetchRunnable2, FHandler1_delay);

                fetchHandler3 = new Handler();
                fetchRunnable3 = new Runnable() {
                    @Override
                    public void run() {
                        if (daylightEnabled) {
                            if (temperatureEnabled) resetRefreshTemperature();
                            if (humidityEnabled) resetRefreshHumidity();
                        }
                    }
                };
                fetchHandler3.postDelayed(fetchRunnable3, FHandler2_delay);

                fetchHandler4 = new Handler();
                fetchRunnable4 = new Runnable() {
                    @Override
                    public void run() {
                        // Spinners are cleared here only if a real fetch left waitingFetchUpdates
                        // set. Otherwise the indicators set in fetchRunnable0 stay on.
                        if (waitingFetchUpdates) {
                            waitingFetchUpdates = false;
                            if (temperatureEnabled) resetRefreshTemperature();
                            if (humidityEnabled) resetRefreshHumidity();
                            if (daylightEnabled) resetRefreshDaylight();
                        }
                    }
                };
                fetchHandler4.postDelayed(fetchRunnable4, FHandler3_delay);
            }
        };
        fetchHandler0.postDelayed(fetchRunnable0, 500);

    }

    /**
     * Cancels every pending progress and fetch callback and drops the handlers, then restores the
     * three refresh buttons. It does nothing unless waitingFetchUpdates is set, so calling it
     * twice is harmless.
     */
    private void stopFetchUpdates() {

        if (waitingFetchUpdates) {

            // The flag is cleared first, so a second call made while this one is still running
            // returns at once.
            waitingFetchUpdates = false;

            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
                // Each handler is nulled after its callbacks are removed. The null checks below
                // then skip fetches that were never scheduled.
                progressHandler = null;
            }

            if (fetchHandler0 != null) {
                fetchHandler0.removeCallbacks(fetchRunnable0);
                fetchHandler0 = null;
            }

            if (fetchHandler1 != null) {
                fetchHandler1.removeCallbacks(fetchRunnable1);
                fetchHandler1 = null;
            }

            if (fetchHandler2 != null) {
                fetchHandler2.removeCallbacks(fetchRunnable2);
                fetchHandler2 = null;
            }

            if (fetchHandler3 != null) {
                fetchHandler3.removeCallbacks(fetchRunnable3);
                fetchHandler3 = null;
           }

            if (fetchHandler4 != null) {
                fetchHandler4.removeCallbacks(fetchRunnable4);
                fetchHandler4 = null;
            }

            // The refresh buttons are restored only after every callback is removed, so no pending
            // fetch can switch them back to loading afterwards.
            resetRefreshTemperature();

            resetRefreshHumidity();

            resetRefreshDaylight();

        }

    }

    /**
     * Brings every sensor switch, entry field and threshold button into line with the stored
     * preferences for the sensor at lastPos. Keys follow the pattern "sensor" + lastPos + name.
     * For example, lastPos 2 reads "sensor2SubSensorMotion".
     */
    private void checkSensorSwitches() {

        // Defaults apply when a key has never been stored. Temperature, humidity, sabotage and RTC
        // default to on; all other sub-sensors and timers default to off.
        boolean temperatureState = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
        boolean humidityState = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
        boolean daylightState = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);
        boolean motionState = prefs.getBoolean("sensor" + lastPos + "SubSensorMotion", false);
        boolean smokeState = prefs.getBoolean("sensor" + lastPos + "SubSensorSmoke", false);
        boolean sensor3GState = prefs.getBoolean("sensor" + lastPos + "SubSensor3G", false);
        boolean sabotageState = prefs.getBoolean("sensor" + lastPos + "SubSensorSabotage", true);
        boolean magnetState = prefs.getBoolean("sensor" + lastPos + "SubSensorMagnet", false);
        boolean rtcState = prefs.getBoolean("sensor" + lastPos + "SubSensorRTC", true);
        boolean usb1State = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB", false);
        boolean usb2State = prefs.getBoolean("sensor" + lastPos + "SubSensorUSB2", false);
        boolean irState = prefs.getBoolean("sensor" + lastPos + "SubSensorIR", false);
        boolean emergencyState = prefs.getBoolean("sensor" + lastPos + "SubSensorEmergency", false);
        boolean motionTimerState = prefs.getBoolean("sensor" + lastPos + "SubSensorMotionTimer", false);
        boolean sensor3GTimerState = prefs.getBoolean("sensor" + lastPos + "SubSensor3GTimer", false);
        boolean smokeTimerState = prefs.getBoolean("sensor" + lastPos + "SubSensorSmokeTimer", false);

        // A sensor with no stored mode is treated as mode 2, which leaves the switches editable.
        int mode = prefs.getInt("sensor" + lastPos + "LastMode", 2);

        // setChecked is called only on a real difference, so switches that already match trigger
        // no change.
        if (temperatureState != SwitcherTemperature.isChecked()) SwitcherTemperature.setChecked(temperatureState);

        if (humidityState != SwitcherHumidity.isChecked()) SwitcherHumidity.setChecked(humidityState);

        // When the stored state differs from the switch, this branch only flips the switch and
        // raises switchNoFunction; the entry field and threshold buttons are not restyled here.
        // The else branches below restyle them only when the switch already matches the stored
        // state.
        if (daylightState != SwitcherDaylight.isChecked()) {
            // The flag is set before setChecked, so it is already true while the checked-state
            // change is being processed.
            switchNoFunction = true;
            SwitcherDaylight.setChecked(daylightState);
        }

        else if (daylightState) {
            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton4.setEnabled(true);
            thresholdButton4_1.setEnabled(true);
        } else {
            entryFieldDaylight.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton4.setEnabled(false);
            thresholdButton4_1.setEnabled(false);
        }

        if (motionState != SwitcherMotion.isChecked())
        {
            switchNoFunction = true;
            SwitcherMotion.setChecked(motionState);
        }

        else
        if (motionState) {
            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton1.setEnabled(true);
        } else {
            entryFieldMotion.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton1.setEnabled(false);
        }

        if (smokeState != SwitcherSmoke.isChecked())
        {
            switchNoFunction = true;
            SwitcherSmoke.setChecked(smokeState);
        }

        else
        if (smokeState) {
            entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton7.setEnabled(true);
            SwitcherSmokeAlarm.setEnabled(true);
        } else {
            entryFieldSmoke.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton7.setEnabled(false);
            SwitcherSmokeAlarm.setEnabled(false);
        }

        if (sensor3GState != Switcher3G.isChecked())
        {
            switchNoFunction = true;
            Switcher3G.setChecked(sensor3GState);
        }

        else
        if (sensor3GState) {
            entryField3G.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton8.setEnabled(true);
            thresholdButton8_1.setEnabled(true);
        } else {
            entryField3G.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton8.setEnabled(false);
            thresholdButton8_1.setEnabled(false);
        }

        if (sabotageState != SwitcherSabotage.isChecked()) SwitcherSabotage.setChecked(sabotageState);

        if (magnetState != SwitcherMagnet.isChecked()) SwitcherMagnet.setChecked(magnetState);

        // USB entries only change their background; they have no threshold button to enable.
        if (usb1State != SwitcherUSB.isChecked()) {
            switchNoFunction = true;
            SwitcherUSB.setChecked(usb1State);
        } else if (usb1State) entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_2);
        else entryFieldUSB.setBackgroundResource(R.drawable.entry_layout2_disabled);

        if (usb2State != SwitcherUSB2.isChecked()) {
            switchNoFunction = true;
            SwitcherUSB2.setChecked(usb2State);
        } else if (usb2State) entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_2);
        else entryFieldUSB2.setBackgroundResource(R.drawable.entry_layout2_disabled);

        if (irState != SwitcherIR.isChecked())
        {
            switchNoFunction = true;
            SwitcherIR.setChecked(irState);
        }

        else
        if (irState) {
            entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_2);
            thresholdButton10.setEnabled(true);
        } else {
            entryFieldIR.setBackgroundResource(R.drawable.entry_layout2_disabled);
            thresholdButton10.setEnabled(false);
        }

        if (emergencyState != SwitcherEmergency.isChecked()) SwitcherEmergency.setChecked(emergencyState);

        // RTC's listener does not read switchNoFunction, so no flag is raised for it.
        if (rtcState != SwitcherRTC.isChecked()) {
            SwitcherRTC.setChecked(rtcState);
        }

        // A timer that is on shows On while its sub-sensor is on and On2 while it is off; a timer
        // that is off shows Off. Exactly one of the three pictograms is left visible.
        if (motionTimerState)
        {
            pictoTimerMotionOn.setVisibility(motionState ? View.VISIBLE : View.GONE);
            pictoTimerMotionOn2.setVisibility(motionState ? View.GONE : View.VISIBLE);
            pictoTimerMotionOff.setVisibility(View.GONE);
        }
        else
        {
            pictoTimerMotionOn.setVisibility(View.GONE);
            pictoTimerMotionOn2.setVisibility(View.GONE);
            pictoTimerMotionOff.setVisibility(View.VISIBLE);
        }

        if (smokeTimerState)
        {
            pictoTimerSmokeOn.setVisibility(smokeState ? View.VISIBLE : View.GONE);
            pictoTimerSmokeOn2.setVisibility(smokeState ? View.GONE : View.VISIBLE);
            pictoTimerSmokeOff.setVisibility(View.GONE);
        }
        else
        {
            pictoTimerSmokeOn.setVisibility(View.GONE);
            pictoTimerSmokeOn2.setVisibility(View.GONE);
            pictoTimerSmokeOff.setVisibility(View.VISIBLE);
        }

        if (sensor3GTimerState)
        {
            pictoTimer3GOn.setVisibility(sensor3GState ? View.VISIBLE : View.GONE);
            pictoTimer3GOn2.setVisibility(sensor3GState ? View.GONE : View.VISIBLE);
            pictoTimer3GOff.setVisibility(View.GONE);
        }
        else
        {
            pictoTimer3GOn.setVisibility(View.GONE);
            pictoTimer3GOn2.setVisibility(View.GONE);
            pictoTimer3GOff.setVisibility(View.VISIBLE);
        }

        // In mode 3 the sensor switches are locked and the action buttons hidden
        if (mode == 3)
        {
            // Locking here overrides the enabled state for every switch, whatever each
            // sub-sensor's stored value is.
            SwitcherTemperature.setEnabled(false);
            SwitcherHumidity.setEnabled(false);
            SwitcherDaylight.setEnabled(false);
            SwitcherMotion.setEnabled(false);
            SwitcherSmoke.setEnabled(false);
            Switcher3G.setEnabled(false);
            SwitcherSabotage.setEnabled(false);
            SwitcherMagnet.setEnabled(false);
            SwitcherUSB.setEnabled(false);
            SwitcherUSB2.setEnabled(false);
            SwitcherIR.setEnabled(false);
            SwitcherEmergency.setEnabled(false);
            SwitcherRTC.setEnabled(false);

            // Half alpha marks the locked switches. The else branch restores full alpha, so
            // leaving mode 3 fully undoes this block.
            SwitcherTemperature.setAlpha(0.5f);
            SwitcherHumidity.setAlpha(0.5f);
            SwitcherDaylight.setAlpha(0.5f);
            SwitcherMotion.setAlpha(0.5f);
            SwitcherSmoke.setAlpha(0.5f);
            Switcher3G.setAlpha(0.5f);
            SwitcherSabotage.setAlpha(0.5f);
            SwitcherMagnet.setAlpha(0.5f);
            SwitcherUSB.setAlpha(0.5f);
            SwitcherUSB2.setAlpha(0.5f);
            SwitcherIR.setAlpha(0.5f);
            SwitcherEmergency.setAlpha(0.5f);
            SwitcherRTC.setAlpha(0.5f);

            bottomButtonsTemperature.setVisibility(View.GONE);
            bottomButtonsHumidity.setVisibility(View.GONE);
            bottomButtonsDaylight.setVisibility(View.GONE);
            bottomButtonsMotion.setVisibility(View.GONE);
            bottomButtonsSmoke.setVisibility(View.GONE);
            bottomButtons3G.setVisibility(View.GONE);
            bottomButtonsRTC.setVisibility(View.GONE);
        }

        else
        {
            // Every mode other than 3 re-enables all switches. A later call reverses a previous
            // lock.
            SwitcherTemperature.setEnabled(true);
            SwitcherHumidity.setEnabled(true);
            SwitcherDaylight.setEnabled(true);
            SwitcherMotion.setEnabled(true);
            SwitcherSmoke.setEnabled(true);
            Switcher3G.setEnabled(true);
            SwitcherSabotage.setEnabled(true);
            SwitcherMagnet.setEnabled(true);
            SwitcherUSB.setEnabled(true);
            SwitcherUSB2.setEnabled(true);
            SwitcherIR.setEnabled(true);
            SwitcherEmergency.setEnabled(true);
            SwitcherRTC.setEnabled(true);

            SwitcherTemperature.setAlpha(1f);
            SwitcherHumidity.setAlpha(1f);
            SwitcherDaylight.setAlpha(1f);
            SwitcherMotion.setAlpha(1f);
            SwitcherSmoke.setAlpha(1f);
            Switcher3G.setAlpha(1f);
            SwitcherSabotage.setAlpha(1f);
            SwitcherMagnet.setAlpha(1f);
            SwitcherUSB.setAlpha(1f);
            SwitcherUSB2.setAlpha(1f);
            SwitcherIR.setAlpha(1f);
            SwitcherEmergency.setAlpha(1f);
            SwitcherRTC.setAlpha(1f);

            bottomButtonsTemperature.setVisibility(View.VISIBLE);
            bottomButtonsHumidity.setVisibility(View.VISIBLE);
            bottomButtonsDaylight.setVisibility(View.VISIBLE);
            bottomButtonsMotion.setVisibility(View.VISIBLE);
            bottomButtonsSmoke.setVisibility(View.VISIBLE);
            bottomButtons3G.setVisibility(View.VISIBLE);
            bottomButtonsRTC.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Clears every pending read, write and power wait, including last3GWriteZero and
     * waitingForSuccess. After this, no earlier request counts as outstanding.
     */
    private void resetWaiting() {
        waitingForTemperatureRead = false;
        waitingForTemperatureWrite = false;
        waitingForHumidityRead = false;
        waitingForHumidityWrite = false;
        waitingForDaylightRead = false;
        waitingForDaylightWrite = false;
        waitingForDaylightPower = false;
        waitingForMotionWrite = false;
        waitingForMotionPower = false;
        waitingFor3GWrite = false;
        waitingFor3GPower = false;
        last3GWriteZero = false;
        waitingForHeatWrite = false;
        waitingForHeatPower = false;
        waitingForRTCRead = false;
        waitingForRTCWrite = false;
        waitingForUSBRead = false;
        waitingForUSBWrite = false;
        waitingForIRRead = false;
        waitingForIRWrite = false;
        waitingForSuccess = false;
    }

    /**
     * Disables and dims the temperature refresh button and shows its spinner while a read is
     * pending. resetRefreshTemperature undoes this.
     */
    private void setLoadingRefreshTemperature() {
        thresholdButton5_1.setEnabled(false);
        thresholdButton5_1.setAlpha(0.2f);
        loadingThresholdButton5_1.setVisibility(View.VISIBLE);
    }

    /**
     * Always hides the spinner, but re-enables the button only if the temperature sub-sensor is
     * stored as on. When it is off, the button stays disabled and dimmed at 0.2.
     */
    private void resetRefreshTemperature() {

        // The default of true matches the one checkSensorSwitches uses for temperature.
        boolean temperatureState = prefs.getBoolean("sensor" + lastPos + "SubSensorTemperature", true);
        loadingThresholdButton5_1.setVisibility(View.GONE);
        if (temperatureState)
        {
            thresholdButton5_1.setEnabled(true);
            thresholdButton5_1.setAlpha(1f);
        }

    }

    /**
     * Humidity counterpart of setLoadingRefreshTemperature; resetRefreshHumidity undoes it.
     */
    private void setLoadingRefreshHumidity() {
        thresholdButton6_1.setEnabled(false);
        thresholdButton6_1.setAlpha(0.2f);
        loadingThresholdButton6_1.setVisibility(View.VISIBLE);
    }

    /**
     * Re-enables the humidity refresh button only when humidity is stored as on, which defaults to
     * true.
     */
    private void resetRefreshHumidity() {

        boolean humState = prefs.getBoolean("sensor" + lastPos + "SubSensorHumidity", true);
        loadingThresholdButton6_1.setVisibility(View.GONE);
        if (humState)
        {
            thresholdButton6_1.setEnabled(true);
            thresholdButton6_1.setAlpha(1f);
        }

    }

    /**
     * Daylight counterpart, acting on thresholdButton4_1. checkSensorSwitches also enables or
     * disables this button from the daylight state.
     */
    private void setLoadingRefreshDaylight() {
        thresholdButton4_1.setEnabled(false);
        thresholdButton4_1.setAlpha(0.2f);
        loadingThresholdButton4_1.setVisibility(View.VISIBLE);
    }

    /**
     * Daylight defaults to off, so with no stored value the button stays disabled and dimmed after
     * the spinner hides.
     */
    private void resetRefreshDaylight() {

        boolean daylightState = prefs.getBoolean("sensor" + lastPos + "SubSensorDaylight", false);
        loadingThresholdButton4_1.setVisibility(View.GONE);
        if (daylightState)
        {
            thresholdButton4_1.setEnabled(true);
            thresholdButton4_1.setAlpha(1f);
        }

    }

    /**
     * Disables the auto-refresh button and shows its spinner.
     */
    private void setLoadingAutorefresh() {
        autoRefreshButton.setEnabled(false);
        autoRefreshButton.setAlpha(0.2f);
        loadingButtonAutorefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the per-sensor resets, this re-enables the button unconditionally, with no preference
     * check.
     */
    private void resetAutorefresh() {
        loadingButtonAutorefresh.setVisibility(View.GONE);
        autoRefreshButton.setEnabled(true);
        autoRefreshButton.setAlpha(1f);
    }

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
        if (sensorType == SENSOR_TYPE_MOTION){
            isSensorTimerEnabled = prefs.getBoolean("sensor" + lastPos + "SubSensorMotionTimer", false);
            startHour = prefs.getInt("sensor" + lastPos + "SubSensorMotionTimerStartHour", 0);
            startMinute = prefs.getInt("sensor" + lastPos + "SubSensorMotionTimerStartMinute", 0);
            endHour = prefs.getInt("sensor" + lastPos + "SubSensorMotionTimerEndHour", 0);
            endMinute = prefs.getInt("sensor" + lastPos + "SubSensorMotionTimerEndMinute", 0);
        }else if (sensorType == SENSOR_TYPE_3G){
            isSensorTimerEnabled = prefs.getBoolean("sensor" + lastPos + "SubSensor3GTimer", false);
            startHour = prefs.getInt("sensor" + lastPos + "SubSensor3GTimerStartHour", 0);
            startMinute = prefs.getInt("sensor" + lastPos + "SubSensor3GTimerStartMinute", 0);
            endHour = prefs.getInt("sensor" + lastPos + "SubSensor3GTimerEndHour", 0);
            endMinute = prefs.getInt("sensor" + lastPos + "SubSensor3GTimerEndMinute", 0);
        }else if (sensorType == SENSOR_TYPE_SMOKE){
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sensorStartHour = startTimePicker.getHour();
                        sensorStartMinute = startTimePicker.getMinute();
                        sensorEndHour = endTimePicker.getHour();
                        sensorEndMinute = endTimePicker.getMinute();
                    }


                    // The keys must match those read above for the same sensorType, or the dialog
                    // will not show the saved values next time.
                    if (sensorType == SENSOR_TYPE_MOTION){
                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensorMotionTimer", mIsSensorTimerEnabled).commit();     //Wert merken und speichern
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionTimerStartHour", sensorStartHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionTimerStartMinute", sensorStartMinute).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionTimerEndHour", sensorEndHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensorMotionTimerEndMinute", sensorEndMinute).commit();
                    }else if(sensorType == SENSOR_TYPE_3G){
                        prefs.edit().putBoolean("sensor" + lastPos + "SubSensor3GTimer", mIsSensorTimerEnabled).commit();    //Wert merken und speichern
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GTimerStartHour", sensorStartHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GTimerStartMinute", sensorStartMinute).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GTimerEndHour", sensorEndHour).commit();
                        prefs.edit().putInt("sensor" + lastPos + "SubSensor3GTimerEndMinute", sensorEndMinute).commit();
                    }else if(sensorType == SENSOR_TYPE_SMOKE){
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
            String url = GeneralFunctions.getValuesServer(getApplicationContext()) + "getvaluesgraph2.php?cid=" + prefs.getString("centralID", "") + "&mid=" + GeneralFunctions.getSensorMID(getApplicationContext(), lastPos) + "&type=temp&interval=168";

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
        return AppStatus.getInstance(this).isOnline(this);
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
                JSONArray values;
                // optJSONArray returns null when the key is missing or is not an array, and then
                // nothing is cached.
                values = jsonResponse.optJSONArray("ais_sensor_values");

                if (values != null) {
                    Log.e("GraphValues", jsonResult);

                    int number = values.length();

                    ArrayList<Integer> aTemp = new ArrayList<Integer>();
                    ArrayList<Integer> aLight = new ArrayList<Integer>();
                    ArrayList<Integer> aHum = new ArrayList<Integer>();
                    ArrayList<Long> aTime = new ArrayList<Long>();

                    for (int i = 0; i < values.length(); i++) {
                        JSONObject reading = values.getJSONObject(i);

                        int row = reading.optInt("row");
                        String ais_temp = reading.optString("ais_temp");
                        String ais_light = reading.optString("ais_light");
                        String ais_hum = reading.optString("ais_hum");
                        String time = reading.optString("time");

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
                    if (values.length() > 0) {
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

    private void setThresholdUSBGATT(final boolean sub1, final boolean sub2, final int stats, final boolean turnOnSensor){
        int textId = stats == USB_SENSOR_LEFT ? (sub1 ? R.string.turning_on_sensor : R.string.turning_off_sensor) : (sub2 ? R.string.turning_on_sensor : R.string.turning_off_sensor);
        showProgress(getString(textId), false, false);
        // The thresholds mean what setThresholdUSBAdvertise makes them mean: output 1, 0, output 2,
        // 0 and stats, the output that changed.
        submitThreshold(SENSOR_TYPE_USB, false, false, sub1?1:0, 0, sub2?1:0, 0, stats, 0, 0, 0, "", "", "", "");
    }
}
