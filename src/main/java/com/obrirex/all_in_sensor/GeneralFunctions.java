/*
 * Static helpers shared across screens: GATT UUIDs built from 16-bit ids on one base, temperature
 * conversion, daylight range steps, date formatting and encoding, and lookups in the one
 * preferences file where sensors and receivers are stored under numbered keys. A sensor position
 * exists while its "sensor" plus position plus "MID" key does. The daylight helpers chain: raw
 * values map to steps of DAYLIGHT_RANGE_MAX, steps map to levels 0 to 3 by the stored thresholds,
 * and levels map to names. The four public maps are mutable state shared by every caller.
 */
package com.obrirex.all_in_sensor;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Helpers shared by the screens and the services: GATT UUIDs of the sensor, temperature units,
 * daylight ranges, dates, sensor lookups and the cached graph values.
 */
public class GeneralFunctions {

    // GATT services and characteristics of the sensor
    public static final UUID SETTINGS_UUID = uuid(0x1000);
    public static final UUID SETTINGS_UPC_UUID = uuid(0x1001);
    public static final UUID PIR_UUID = uuid(0x1100);
    public static final UUID PIR_SENSITIVITY_LEVEL_UUID = uuid(0x1101);
    public static final UUID PIR_DURATION_UUID = uuid(0x1102);
    public static final UUID PIR_TRIGGER_COUNT_UUID = uuid(0x1103);
    public static final UUID PIR_POWER_UUID = uuid(0x1104);
    public static final UUID TEMPERATURE_UUID = uuid(0x1200);
    public static final UUID TEMPERATURE_GET_VALUE_UUID = uuid(0x1201);
    public static final UUID TEMPERATURE_TOP_LEVEL_UUID = uuid(0x1202);
    public static final UUID TEMPERATURE_LOW_LEVEL_UUID = uuid(0x1203);
    public static final UUID HUMIDITY_UUID = uuid(0x1300);
    public static final UUID HUMIDITY_GET_VALUE_UUID = uuid(0x1301);
    public static final UUID HUMIDITY_TOP_LEVEL_UUID = uuid(0x1302);
    public static final UUID HUMIDITY_LOW_LEVEL_UUID = uuid(0x1303);
    public static final UUID USB_UUID = uuid(0x1400);
    public static final UUID USB_OUTPUT_TYPE_UUID = uuid(0x1401);
    public static final UUID HEAT_UUID = uuid(0x1500);
    public static final UUID HEAT_TOP_LEVEL_UUID = uuid(0x1501);
    public static final UUID HEAT_LOW_LEVEL_UUID = uuid(0x1502);
    public static final UUID GYRO_UUID = uuid(0x1600);
    public static final UUID GYRO_SENSOR_ANY_MOTION_THRESHOLD_BASE_UUID = uuid(0x1601);
    public static final UUID GYRO_SENSOR_FLAT_THRESHOLD_BASE_UUID = uuid(0x1602);
    public static final UUID GYRO_Y_TOP_LEVEL_UUID = uuid(0x1603);
    public static final UUID GYRO_Y_LOW_LEVEL_UUID = uuid(0x1604);
    public static final UUID GYRO_Z_TOP_LEVEL_UUID = uuid(0x1605);
    public static final UUID GYRO_Z_LOW_LEVEL_UUID = uuid(0x1606);
    public static final UUID GYRO_SET_ZERO_UUID = uuid(0x1607);
    public static final UUID CDS_UUID = uuid(0x1700);
    public static final UUID CDS_GET_VALUE_UUID = uuid(0x1701);
    public static final UUID CDS_DARK_VALUE_UUID = uuid(0x1702);
    public static final UUID CDS_DUSK_VALUE_UUID = uuid(0x1703);
    public static final UUID CDS_DAYLIGHT_VALUE_UUID = uuid(0x1704);
    public static final UUID CDS_BRIGHTSUN_VALUE_UUID = uuid(0x1705);
    public static final UUID RTC_UUID = uuid(0x1800);
    public static final UUID RTC_SET_DATE_TIME_UUID = uuid(0x1801);

    // graph values per sensor position, filled by DeviceActivity.ListValues
    public static HashMap<Integer, ArrayList<Integer>> aTemps = new HashMap<>();
    public static HashMap<Integer, ArrayList<Integer>> aLights = new HashMap<>();
    public static HashMap<Integer, ArrayList<Integer>> aHums = new HashMap<>();
    public static HashMap<Integer, ArrayList<Long>> aTimes = new HashMap<>();

    // Upper raw value of each daylight range step: dark 0-1, dusk 2-4, daylight 5-9, bright sun 10
    private static final int[] DAYLIGHT_RANGE_MAX = {2, 5, 10, 20, 30, 45, 60, 75, 87, 100, 127};

    /**
     * Formats the id as four lowercase hex digits at the front of a fixed UUID string, so 0x1201
     * yields a UUID whose text starts 00001201-.
     */
    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-7a3c-4e21-9b5d-3f0a6c8e1d42", id));
    }

    /**
     * Every setting read here lives in this one private file; MainActivity opens the same name
     * directly, so both must change together.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("AllInSensor_Prefs", Context.MODE_PRIVATE);
    }

    public static String getValuesServer(Context context) {
        // Callers append a script name straight onto this value, so a stored base must end with a
        // slash.
        return getPrefs(context).getString("ValuesServer", "https://sensors.example/i/ais/");
    }

    public static boolean isImperial(Context context) {
        return getPrefs(context).getBoolean("TemperatureImperial", false);
    }

    public static String getTemperatureUnit(Context context) {
        return isImperial(context) ? "°F" : "°C";
    }

    public static int calcCelsiusToFahrenheit(int celsius) {
        // Rounds to the nearest degree, so 21 °C gives 69.8 and then 70 °F.
        return Math.round(celsius * 9f / 5f + 32f);
    }

    public static int calcFahrenheitToCelsius(int fahrenheit) {
        // Also rounded, so a Fahrenheit round trip can drift: 33 °F gives 0.56 and then 1 °C,
        // which converts back to 34 °F.
        return Math.round((fahrenheit - 32f) * 5f / 9f);
    }

    // a value measured in Celsius, in the unit the user chose
    public static int formatTemperatureValue(Context context, int celsius) {
        // Converts only for display; callers keep the Celsius value, e.g. 25 gives 77 when the
        // imperial flag is set.
        return isImperial(context) ? calcCelsiusToFahrenheit(celsius) : celsius;
    }

    /**
     * Returns the first step whose upper bound is at least the value; the loop stops before the
     * last bound, so anything above 100 lands in step 10. E.g. 40 passes 2 to 30 and stops at 45,
     * step 5; 0 and negatives give step 0.
     */
    public static int getDaylightValueRange(int value) {
        for (int range = 0; range < DAYLIGHT_RANGE_MAX.length - 1; range++) {
            if (value <= DAYLIGHT_RANGE_MAX[range]) return range;
        }
        return DAYLIGHT_RANGE_MAX.length - 1;
    }

    public static int getDaylightRangeMaxValue(int range) {
        // Clamps the step into 0 to 10 first, so -1 returns 2 and 15 returns 127 instead of
        // throwing.
        return DAYLIGHT_RANGE_MAX[Math.max(0, Math.min(range, DAYLIGHT_RANGE_MAX.length - 1))];
    }

    // 0 dark, 1 dusk, 2 daylight, 3 bright sun, by the levels stored for the sensor
    public static int getDaylightRangeLevel(Context context, int pos, int range) {
        // Each stored threshold is a raw value turned into a step before comparing. With the
        // defaults 5, 30 and 87 the cut steps are 1, 4 and 8, so steps 0-1 are dark, 2-4 dusk, 5-8
        // daylight and 9-10 bright sun; e.g. step 5 fails the first two tests and returns 2.
        SharedPreferences prefs = getPrefs(context);
        if (range <= getDaylightValueRange(prefs.getInt("sensor" + pos + "SubSensorDaylightDarkLevel", 5))) return 0;
        if (range <= getDaylightValueRange(prefs.getInt("sensor" + pos + "SubSensorDaylightDuskLevel", 30))) return 1;
        if (range <= getDaylightValueRange(prefs.getInt("sensor" + pos + "SubSensorDaylightDaylightLevel", 87))) return 2;
        return 3;
    }

    public static String getDaylightLevelName(Context context, int level) {
        int[] names = {R.string.dark_title, R.string.dusk_title, R.string.Daylight_title, R.string.brightsun_title};
        // The level indexes this four-entry array, so only 0 to 3, as getDaylightRangeLevel
        // returns, are valid; other values throw.
        return context.getString(names[level]);
    }

    // bright sun starts above the top of the daylight range step
    public static String getBrightsunText(Context context, int daylightRange) {
        // The context is not read; e.g. step 8 gives "> 87".
        return "> " + getDaylightRangeMaxValue(daylightRange);
    }

    public static String getDate(long milliSeconds, String dateFormat) {
        // Builds a new formatter each call in the default locale and time zone; the input is
        // milliseconds since the epoch.
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(milliSeconds));
    }

    // year, month, day, hour, minute, second and weekday (1 Sunday to 7 Saturday) of now
    public static ArrayList<Integer> getDateValues(Context context) {
        Calendar c = Calendar.getInstance();
        ArrayList<Integer> values = new ArrayList<>();
        values.add(c.get(Calendar.YEAR));
        // Calendar months count from 0, so 1 is added to give 1 to 12.
        values.add(c.get(Calendar.MONTH) + 1);
        values.add(c.get(Calendar.DAY_OF_MONTH));
        values.add(c.get(Calendar.HOUR_OF_DAY));
        values.add(c.get(Calendar.MINUTE));
        values.add(c.get(Calendar.SECOND));
        values.add(c.get(Calendar.DAY_OF_WEEK));
        return values;
    }

    // the 8 bytes of getDateValues as 16 hex digits, the year in two bytes (the flag is not used by this layout)
    public static String getDateHexValue(Context context, boolean flag) {
        ArrayList<Integer> values = getDateValues(context);
        // The year takes four hex digits and each of the six other fields two, 16 in all; e.g. a
        // month of 12 is written 0c.
        String hex = String.format("%04x", values.get(0));
        for (int i = 1; i < values.size(); i++) hex += String.format("%02x", values.get(i));
        return hex;
    }

    public static int getSensorMID(Context context, int pos) {
        // Gives 0 when the position has no MID stored.
        return getPrefs(context).getInt("sensor" + pos + "MID", 0);
    }

    // true when none of the sub-sensors that can be read (temperature, humidity, daylight) is on
    public static boolean allFetchUpdateSubsensorsDisabled(Context context, int pos) {
        SharedPreferences prefs = getPrefs(context);
        // The defaults differ: temperature and humidity count as on when unset and daylight as
        // off, so a sensor with none of these keys returns false.
        return !prefs.getBoolean("sensor" + pos + "SubSensorTemperature", true)
                && !prefs.getBoolean("sensor" + pos + "SubSensorHumidity", true)
                && !prefs.getBoolean("sensor" + pos + "SubSensorDaylight", false);
    }

    public static void updateReceivers(Context context, int count, ArrayList<String> tokens, ArrayList<String> os) {
        // Clearing first keeps slots above the new count from holding old tokens; tokens and os
        // need at least count entries each, or get throws.
        removeAllReceivers(context);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        for (int i = 0; i < count; i++) {
            // Slots are numbered from 1 while the lists count from 0.
            editor.putString("receiver" + (i + 1) + "Token", tokens.get(i));
            editor.putString("receiver" + (i + 1) + "OS", os.get(i));
        }
        editor.putInt("ReceiverCount", count).commit();
    }

    public static void removeAllReceivers(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Only slots 1 to 10 are cleared, whatever ReceiverCount held.
        for (int i = 1; i <= 10; i++) {
            editor.remove("receiver" + i + "Token").remove("receiver" + i + "OS");
        }
        editor.putInt("ReceiverCount", 0).commit();
    }

    public static int getSensorTCPosByMID(Context context, int mid) {
        return getPosByMID(context, "sensorTC", mid);
    }

    public static int getSensorPPPosByMID(Context context, int mid) {
        return getPosByMID(context, "sensorPP", mid);
    }

    // position of the stored device with this MID, -1 if none
    private static int getPosByMID(Context context, String prefix, int mid) {
        SharedPreferences prefs = getPrefs(context);
        // Walks positions from 0 until the first one with no MID key, so a gap hides every later
        // position; with duplicate MIDs the lowest position wins.
        for (int pos = 0; prefs.contains(prefix + pos + "MID"); pos++) {
            if (prefs.getInt(prefix + pos + "MID", 0) == mid) return pos;
        }
        return -1;
    }
}
