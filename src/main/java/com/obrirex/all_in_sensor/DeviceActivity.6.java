package com.obrirex.all_in_sensor;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Random;

public class DeviceActivity extends AppCompatActivity {
    private boolean DEBUG = true;
    private BluetoothAdapter mBtAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothGatt mBluetoothGatt = null;
    public final BluetoothGattCallback mGattCallback;

    private BluetoothDevice lastDevice;
    private int lastPos, lastSensorType, lastThreshold1, lastThreshold2, lastThreshold3, lastThreshold4, lastThreshold5, lastThreshold6, lastThreshold7, lastThreshold8;
    private String lastSThreshold1, lastSThreshold2, lastSThreshold3, lastSThreshold4;
    private boolean lastReadOnly = false;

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
            value = (int) aB & 0xFF;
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
                    // disconnect is wrapped so that close still runs if it throws.
                    try
                    {
                        mBluetoothGatt.disconnect();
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

    ProgressDialog progressDialog;
    boolean progressShown = false;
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

    public Handler progressHandler;
    public Runnable progressRunnable;

    private Handler submitHandler;
    private Runnable submitRunnable;
    private int gattCharWriteCount = 0, gattCharMaxWriteCount = 0;
    private boolean noServiceDiscovery = false;
    private SharedPreferences prefs;
    private BluetoothGattCharacteristic upcCharacteristic;
    private void getTemperatureValue(){
        readValueHandler = new Handler();
        readValueRunnable = new Runnable() {
            @Override
            public void run() {

            }
        };
    }
    private Handler readValueHandler;
    private Runnable readValueRunnable;

    private BluetoothGattCharacteristic TemperatureValueCharacteristic, HumidityValueCharacteristic, CDSValueCharacteristic;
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
    private boolean submitActive = false;

    private void continueThresholdSubmit(){
        // The counter is reset here and again inside each branch, so a stale count from an earlier
        // submit cannot carry over.
        gattCharWriteCount = 0;
        submitHandler = new Handler();
        submitRunnable = new Runnable() {
            @Override
            public void run() {
                if(lastSensorType == 1){
                    // gattCharMaxWriteCount is the number of characteristic writes expected for
                    // this sensor type. The counter is reset so the chain of writes starts from
                    // the first one.
                    gattCharMaxWriteCount = 3;
                    gattCharWriteCount = 0;
                    setMotionLevel(lastThreshold1);
                }
                else if(lastSensorType == 10){
                    //USB
                    gattCharMaxWriteCount = 4;
                    gattCharWriteCount = 0;
                    setUSBLeft1(lastThreshold1);
                }
                else if(lastSensorType == 9){
                    //RTC
                    gattCharMaxWriteCount = 1;
                    gattCharWriteCount = 0;
                    setRTCTime(lastThreshold1, lastThreshold2, lastThreshold3, lastThreshold4, lastThreshold5, lastThreshold6, lastThreshold7);
                }
                else if(lastSensorType == 5){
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
                else if(lastSensorType == 6) {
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
                else if(lastSensorType == 7){
                    gattCharMaxWriteCount = 2;
                    gattCharWriteCount = 0;
                    // Inverts and rescales the level. Worked example: level 100 gives 0, level 50
                    // gives 60, level 0 gives 120.
                    setHeatTopLevel((int) ((100 - lastThreshold1) * 2 * 0.6));
                }
                else if(lastSensorType == 4){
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
                else if(lastSensorType == 8){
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
                else if(lastSensorType == 80) {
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

}
