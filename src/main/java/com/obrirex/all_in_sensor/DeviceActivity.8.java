package com.obrirex.all_in_sensor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DeviceActivity extends AppCompatActivity{

    private int lastPos;

    private Vibrator vib;

    private SharedPreferences prefs;

    private String networkIDHex;
    private byte[] secretKeyByte;

    private boolean TESTING = false;

    private BluetoothGatt mBluetoothGatt = null;

    private boolean canAdvertise = false;
    private boolean isAdvertising = false;
    private BluetoothLeAdvertiser BtAdvertiser = null;
    private final AdvertiseCallback advertiseCallback;
    private final AdvertiseCallback advertiseCallback2;

    private Handler advertiseHandler;
    private Runnable advertiseRunnable;
    private Handler advertiseHandler2;
    private Runnable advertiseRunnable2;
    private Handler advertiseHandler3;
    private Runnable advertiseRunnable3;
    private Handler advertiseHandler4;
    private Runnable advertiseRunnable4;

    private int messageCount;

    private long waitingFetchUpdatesTime;

    private boolean waitingManualRead = false;

    private boolean submitActive;

    private boolean waitingForTemperatureRead;
    private boolean waitingForTemperatureWrite;
    private boolean waitingForSuccess;
    private boolean waitingFetchUpdates;

    private int lastThreshold1;
    private int lastThreshold2;

    private BluetoothGattCharacteristic GyroZTopLevelCharacteristic;
    private BluetoothGattCharacteristic GyroZLowLevelCharacteristic;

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

    public Handler progressHandler;
    public Runnable progressRunnable;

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
        String hexTopLevel = IntToHex(topLevel, 2);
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
        submitThreshold(5, false, false, topLevel, lowLevel, 0, 0, 0, 0, 0, 0, "", "", "", "");
    }

    private void readTemperatureGATT()
    {
        showProgress(getString(R.string.temperature_reading), false, false);
        submitThreshold(5, true,true, 0, 0, 0, 0, 0, 0, 0, 0, "", "", "", "");

        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                hideProgress();

                    submitActive = false;

                    stopGatt();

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
}
