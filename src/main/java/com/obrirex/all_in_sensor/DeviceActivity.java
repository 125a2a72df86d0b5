package com.obrirex.all_in_sensor;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.appyvet.materialrangebar.RangeBar;
import java.util.List;
import org.apache.http.client.HttpClient;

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

    private String defaultDeviceName;
    private String defaultNetworkID;
    private String defaultSecretKey;
    private String defaultUserPassword;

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

    private int orient = 1;

    private String lastSThreshold1, lastSThreshold2, lastSThreshold3, lastSThreshold4;
    /**
     * Only lastPos, lastRangeLeft and lastRangeRight have written initializers. The other int
     * fields here still start at 0 because instance fields take default values.
     */
    private int lastThreshold1, lastThreshold2, lastThreshold3, lastThreshold4,
            lastThreshold5, lastThreshold6, lastThreshold7, lastThreshold8,
            lastPos = 0, lastRangeLeft = 0, lastRangeRight =0;

    /**
     * These sensor-type codes are blank finals, so Java requires every constructor to assign each
     * of them exactly once, and they cannot change afterwards.
     */
    final int SENSOR_TYPE_MOTION;
    final int SENSOR_TYPE_SABOTAGE;
    final int SENSOR_TYPE_MAGNET;
    final int SENSOR_TYPE_DAYLIGHT;
    final int SENSOR_TYPE_TEMPERATURE;
    final int SENSOR_TYPE_HUMIDITY;
    final int SENSOR_TYPE_SMOKE;
    final int SENSOR_TYPE_3G;
    final int SENSOR_TYPE_3G_ZERO;
    final int SENSOR_TYPE_RTC;
    final int SENSOR_TYPE_USB;
    final int SENSOR_TYPE_IR;
    private int lastSensorType;

    private RangeBar DayRangeBar;

    /**
     * A blank final callback must also be assigned during construction. Being public and final,
     * other classes can read this reference but never replace it, so the same instance lasts for
     * the activity object's lifetime.
     */
    public final BluetoothGattCallback mGattCallback;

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
    private final AdvertiseCallback advertiseCallback;

    private final AdvertiseCallback advertiseCallback2;

    /**
     * The USB side identifiers are blank finals, so every constructor must set them, and they
     * cannot be reassigned later.
     */
    private final int USB_SENSOR_LEFT;

    private final int USB_SENSOR_RIGHT;

}
