package com.obrirex.all_in_sensor;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyvet.materialrangebar.RangeBar;

/**
 * Screen for a single connected sensor device. It holds the per-device state used by the threshold
 * dialog: the selected list position, the daylight range views and the pending progress timeout.
 */
public class DeviceActivity extends AppCompatActivity {


    private Vibrator vib;
    private SharedPreferences prefs;

    private RangeBar DayRangeBar;

    /**
     * Index of the selected device, used as the prefix of every preference key.
     */
    private int lastPos;
    private int lastRangeLeft, lastRangeRight;

    private Button DayThresholdRefresh;
    private Handler daylightThresholdRefreshHandler;
    private Runnable daylightThresholdRefreshRunnable;

    /**
     * True while a threshold submit is waiting for its reply or timeout.
     */
    private boolean submitActive;
    /**
     * Set when the user starts a daylight read from the dialog's refresh button.
     */
    private boolean waitingManualRead = false;


    public Handler progressHandler;
    public Runnable progressRunnable;


    /**
     * Builds and shows the threshold dialog for one sensor type: 1 motion, 4 daylight, 5
     * temperature, 6 humidity, 7 heat/smoke, 8 3G/gyro. Only the views of the chosen type are made
     * visible. The stored values of the sensor at lastPos fill the controls. The positive button
     * sends the new thresholds and starts a timeout that closes the progress display.
     */
    private void showThresholdSetDialog(final int connectDevice, final int sensor_type) {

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
        TextView temperatureTopLevelNegUnit = (TextView) thresholdSetDialogView.findViewById(R.id.temperatureCorrectionPickerUnit);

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
        temperatureTopLevelNegUnit.setText(GeneralFunctions.getTemperatureUnit(getApplicationContext()));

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


        if (sensor_type == 1) {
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
        } else if (sensor_type == 5) {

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


        } else if (sensor_type == 4) {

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

            float dLowValue = (float) lightLowLevel;
            float dHighValue = (float) lightTopLevel;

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

        } else if (sensor_type == 6) {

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


        } else if (sensor_type == 7) {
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
        } else if (sensor_type == 8) {

            gyroType3GTitle.setVisibility(View.VISIBLE);
            sensitivity3GTitle.setVisibility(View.VISIBLE);
            sensitivity3GPercentValue.setVisibility(View.VISIBLE);
            gyroTypeRadioGroup.setVisibility(View.VISIBLE);
            sensitivity3GLayout.setVisibility(View.VISIBLE);

            sensitivity3GPercentValue.setText(gyroSensitivity + "%");

            // SeekBar.setMin exists only from API 26. On older versions the minimum is already 0.
            if (Build.VERSION.SDK_INT >= 26)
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


        // This is the constant the positive-button listener uses to remove the correction offset.
        final int finalTemperatureCorrectionMin = temperatureCorrectionMin;
        thresholdSetDialogBuilder.setPositiveButton(R.string.set_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                vib.vibrate(10);

                // Progress is shown before the send so the user cannot act while the thresholds
                // are being transmitted.
                showProgress(getString(R.string.thresholds_transmitting), false, false);

                if (sensor_type == 1) {
                    int selectedId = motionSensRadioGroup.getCheckedRadioButtonId();
                    int temp;
                    motionDurationPicker.getValue();
                    int timespan = 15;

                    // If no button in the group is checked, the stored sensitivity is sent
                    // unchanged.
                    if (selectedId == mlowSens)
                        temp = 0;
                    else if (selectedId == mlowNorm)
                        temp = 1;
                    else if (selectedId == mlowHigh)
                        temp = 2;
                    else
                        temp = motionSensitivity;

                    selectedId = motionDurationRadioGroup.getCheckedRadioButtonId();

                    // If no duration button is checked, timespan keeps its starting value of 15.
                    if (selectedId == m15)
                        timespan = 15;
                    else if (selectedId == m30)
                        timespan = 30;
                    else if (selectedId == m60)
                        timespan = 60;

                    setThresholdMotion(temp, timespan, true, false);

                } else if (sensor_type == 5) {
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
                    int correction = temperatureCorrectionPicker.getValue() + (-finalTemperatureCorrectionMin);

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

                } else if (sensor_type == 4) {
                    int darkLevel = daylightDarkPicker.getValue();
                    int duskLevel = daylightDuskPicker.getValue();
                    int daylightLevel = daylightDaylightPicker.getValue();

                    darkLevel = GeneralFunctions.getDaylightRangeMaxValue(darkLevel);
                    duskLevel = GeneralFunctions.getDaylightRangeMaxValue(duskLevel);
                    daylightLevel = GeneralFunctions.getDaylightRangeMaxValue(daylightLevel);

                    int brightsunLevel = 127;

                    // Pin indices start at 0 while the range starts at 10, so 10 is added to each.
                    // topLevel holds the left pin and lowLevel the right pin.
                    int topLevel = DayRangeBar.getLeftIndex() + 10;
                    int lowLevel = DayRangeBar.getRightIndex() + 10;

                    Log.e("NewDLow0", "_" + topLevel);
                    Log.e("NewDTop0", "_" + lowLevel);

                    // These steps keep the left value at least 10 and the right value no more than
                    // 100. They also keep the right value at least 10 above the left when the gap
                    // is too small. For example, left 40 and right 45 become 40 and 50. Left 95
                    // would need a right of 105, so the pair is pinned to 90 and 100.
                    topLevel = topLevel < 10 ? 10 : topLevel;

                    if ((lowLevel - topLevel) < 10) {
                        lowLevel = topLevel + 10;

                        if (lowLevel > 100) {
                            lowLevel = 100;
                            topLevel = 90;
                        }
                    } else if (lowLevel > 100) {
                        lowLevel = 100;
                        topLevel = (lowLevel - topLevel) < 10 ? 90 : topLevel;
                    }
                    Log.e("NewDLow", "_" + topLevel);
                    Log.e("NewDTop", "_" + lowLevel);
                    setThresholdDaylight(darkLevel, duskLevel, daylightLevel, brightsunLevel, topLevel, lowLevel, true, false);
                    // The dialog is closing, so the shared daylight references are released. Any
                    // pending re-enable of the refresh button is cancelled so it cannot act on a
                    // view that is gone.
                    DayRangeBar = null;
                    DayThresholdRefresh = null;
                    if (daylightThresholdRefreshHandler != null) {
                        daylightThresholdRefreshHandler.removeCallbacks(daylightThresholdRefreshRunnable);
                        daylightThresholdRefreshHandler = null;
                    }

                } else if (sensor_type == 6) {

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

                } else if (sensor_type == 7) {
                    int sensitivity = heatSensitivitySeekbar.getProgress();
                    // The smoke flag comes from preferences, not from the dialog.
                    boolean isSmoke = prefs.getBoolean("sensor" + lastPos + "SubSensorSmoke", false);

                    setThresholdHeat(sensitivity, isSmoke, false);


                } else if (sensor_type == 8) {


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
        alert.show();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Keeps the soft keyboard hidden when the dialog window gets focus.
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            }
        });
    }

}
