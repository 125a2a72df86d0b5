package com.obrirex.all_in_sensor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyvet.materialrangebar.RangeBar;
import java.util.List;

public class DeviceActivity extends AppCompatActivity {

	private boolean DEBUG = true;

	private boolean mConnected = false;
	private boolean writeSuccess = false;
	private boolean readSuccess = false;

	private boolean serviceScanFinished = false;

	private BluetoothGattCharacteristic MotionLevelCharacteristic;
	private BluetoothGattCharacteristic MotionDurationCharacteristic;
	private BluetoothGattCharacteristic MotionTriggerCharacteristic;
	private BluetoothGattCharacteristic MotionPowerCharacteristic;

	private BluetoothGattCharacteristic TemperatureValueCharacteristic;
	private BluetoothGattCharacteristic TemperatureTopLevelCharacteristic;
	private BluetoothGattCharacteristic TemperatureLowLevelCharacteristic;

	private BluetoothGattCharacteristic HumidityValueCharacteristic;
	private BluetoothGattCharacteristic HumidityTopLevelCharacteristic;
	private BluetoothGattCharacteristic HumidityLowLevelCharacteristic;

	private BluetoothGattCharacteristic USBTypeCharacteristic;

	private BluetoothGattCharacteristic HeatTopLevelCharacteristic;
	private BluetoothGattCharacteristic HeatLowLevelCharacteristic;

	private BluetoothGattCharacteristic GyroAnyMotionCharacteristic;
	private BluetoothGattCharacteristic GyroFlatCharacteristic;

	private BluetoothGattCharacteristic GyroYTopLevelCharacteristic;
	private BluetoothGattCharacteristic GyroYLowLevelCharacteristic;
	private BluetoothGattCharacteristic GyroZTopLevelCharacteristic;
	private BluetoothGattCharacteristic GyroZLowLevelCharacteristic;
	private BluetoothGattCharacteristic GyroSetZeroCharacteristic;

	private BluetoothGattCharacteristic CDSValueCharacteristic;
	private BluetoothGattCharacteristic CDSDarkValueCharacteristic;
	private BluetoothGattCharacteristic CDSDuskValueCharacteristic;
	private BluetoothGattCharacteristic CDSDaylightValueCharacteristic;
	private BluetoothGattCharacteristic CDSBrightsunValueCharacteristic;

	private BluetoothGattCharacteristic RTCTimeCharacteristic;
	private BluetoothGattCharacteristic upcCharacteristic;

	private List<BluetoothGattService> gattServices;

	private SharedPreferences prefs;

	/**
	 * This is the number of completed characteristic writes needed before a submit counts as
	 * successful. gattCharWriteCount is compared against it after each write.
	 */
	private int gattCharMaxWriteCount;
	private int gattCharWriteCount = 0;
	// Handler for timing callbacks
	private Handler submitHandler2;
	private Runnable submitRunnable2;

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

	private RangeBar DayRangeBar = null;
	private Button DayThresholdRefresh = null;

	/**
	 * These fields hold the state of the submit in progress. lastThreshold1 to lastThreshold6
	 * supply the values for the later steps of a write chain.
	 */
	private int lastPos;
	private int lastSensorType;
	private int lastThreshold1;
	private int lastThreshold2;
	private int lastThreshold3;
	private int lastThreshold4;
	private int lastThreshold5;
	private int lastThreshold6;

	private String defaultDeviceName = "amg-4gs";
	private String defaultNetworkID = "0000";
	private String defaultUserPassword = "0";
	private String defaultSecretKey = "0123456789abcdef";

	private boolean progressShown = false;
	private boolean lastReadOnly = false;
	private boolean noServiceDiscovery = false;

	private boolean submitActive = false;

	private int messageCount = 0;

	private boolean waitingForTemperatureRead = false;
	private boolean waitingForTemperatureWrite = false;
	private boolean waitingForHumidityRead = false;
	private boolean waitingForHumidityWrite = false;
	private boolean waitingForDaylightRead = false;
	private boolean waitingForDaylightWrite = false;
	private boolean waitingForDaylightPower = false;
	private boolean waitingForMotionWrite = false;
	private boolean waitingForMotionPower = false;
	private boolean waitingFor3GWrite = false;
	private boolean waitingFor3GPower = false;
	private boolean last3GWriteZero = false;
	private boolean waitingForHeatWrite = false;
	private boolean waitingForHeatPower = false;
	private boolean waitingForRTCRead = false;
	private boolean waitingForRTCWrite = false;
	private boolean waitingForUSBRead = false;
	private boolean waitingForUSBWrite = false;
	private boolean waitingForIRRead = false;
	private boolean waitingForIRWrite = false;
	private boolean waitingForSuccess = false;

	private final int USB_SENSOR_LEFT = 1;
	private final int USB_SENSOR_RIGHT = 2;

	private long waitingFetchUpdatesTime = 0L;
	private boolean waitingFetchUpdates = false;

	private int gError = 0;
	private int gErrorCount = 0;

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

			// This flag is set for every read callback, whatever the status and whichever
			// characteristic was read.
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

	// Advertising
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

}
