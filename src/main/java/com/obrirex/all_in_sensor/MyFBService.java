/*
 * Turns Firebase Cloud Messaging data messages into writes on the private AllInSensor_Prefs
 * SharedPreferences file, and, for receiver lists, into calls to GeneralFunctions.
 * onMessageReceived reads notification_type from the data payload and takes one matching branch.
 * That branch parses its string fields into ints, longs or booleans, stores them under fixed keys
 * or keys built from a sensor position, then raises one or more trigger flags for other app code
 * to act on. A trigger's parameter keys are always committed before the trigger itself, and each
 * trigger is written false and then true. onNewToken stores a refreshed registration token and
 * raises UpdateTokenDB in the same way.
 */
package com.obrirex.all_in_sensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

/**
 * Holds no state between callbacks apart from prefs, which each callback re-fetches before use.
 * Every write goes through a separate edit() and commit(). commit() persists synchronously, so the
 * order of writes in each branch is the order in which other readers of the file see them.
 */
public class MyFBService extends FirebaseMessagingService {

    private static final String TAG = "MyFBMsgService";

    /**
     * Reassigned from getSharedPreferences at the start of onMessageReceived and onNewToken. It is
     * null until one of those callbacks has run.
     */
    public SharedPreferences prefs;

    int notificationID = 101101;

    /**
     * Dispatches on the notification_type data value through a chain of string comparisons. A type
     * that matches no branch writes nothing and is only logged. Apart from the calls to
     * GeneralFunctions, all effects are preference writes; the app code that reacts to them is not
     * in this class.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Fetched on every message rather than once, so the field is usable even when this is the
        // first callback on a new service instance.
        prefs = getSharedPreferences("AllInSensor_Prefs", Context.MODE_PRIVATE);

        Log.e(TAG, "From: " + remoteMessage.getFrom());
        Log.e("FirebaseMessage", remoteMessage.getData().toString());

            // Any exception thrown in a branch ends that branch, and so does any exception outside
            // the inner try blocks. Examples are a NullPointerException when a data key is missing
            // (get returns null and the next equals or toLowerCase call throws) or a
            // NumberFormatException from Integer.parseInt. Writes already committed by then stay
            // in place, so a branch can leave only its PlayTestPing toggle or part of its
            // parameters behind.
            try {
                String notification_type = remoteMessage.getData().get("notification_type");

                // A null notification_type throws here and skips every branch, so the message is
                // only logged further down.
                if (notification_type.equals("add_to_central")) {
                    // Writing false first guarantees the key changes even when it was already
                    // true. A change listener on PlayTestPing therefore always sees a fresh true.
                    // The same false-then-true pair is used for every trigger flag in this class.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();

                    Log.e("Update_status", "true");
                    Log.e("Add_to_central", "true");

                    // Both this value and the stored centralIDMail are lowercased, so the
                    // comparison ignores case: "Me@X" matches a stored "me@x".
                    String email = remoteMessage.getData().get("email").toLowerCase();
                    String token = remoteMessage.getData().get("token");
                    String centralIDMail = prefs.getString("centralIDMail", "").toLowerCase();
                    // The empty check stops an empty email from matching when centralIDMail has
                    // not been stored, because that key defaults to "". A match therefore needs a
                    // non-empty stored address. The PlayTestPing toggle above has already happened
                    // whether or not this matches.
                    if ((!email.equals("")) && (email.equals(centralIDMail))) {
                        // The token is stored before AddCentral is raised, so a reader reacting to
                        // the flag finds the token in place.
                        prefs.edit().putString("AddCentralToken", token).commit();
                        prefs.edit().putBoolean("AddCentral", true).commit();
                        prefs.edit().putBoolean("UpdateStatus", false).commit();
                        prefs.edit().putBoolean("UpdateStatus", true).commit();
                        Log.e("Add_to_central_Confirm", "true");
                    }
                } else if (notification_type.equals("fetch_values")) {
                    // sensor_type is stored as sent, with no check against known types.
                    String sensor_type = remoteMessage.getData().get("sensor_type");
                    String sensor_pos = remoteMessage.getData().get("sensor_pos");
                    // An empty sensor_pos falls back to position 0. A non-numeric one throws, and
                    // the outer catch skips every write in this branch.
                    int sensor_pos_n = 0;
                    if (!sensor_pos.equals("")) {
                        sensor_pos_n = Integer.parseInt(sensor_pos);
                    }

                    // The position and type are committed before either trigger so that the code
                    // reacting to FetchValues or FetchValues2 reads the values for this request.
                    prefs.edit().putInt("FetchValuesPos", sensor_pos_n).commit();
                    prefs.edit().putString("FetchValuesSensorType", sensor_type).commit();
                    prefs.edit().putBoolean("FetchValues", false).commit();
                    prefs.edit().putBoolean("FetchValues", true).commit();
                    // A second, separately named trigger carries the same request, so two
                    // independent listeners can each see a change.
                    prefs.edit().putBoolean("FetchValues2", false).commit();
                    prefs.edit().putBoolean("FetchValues2", true).commit();
                } else if (notification_type.equals("get_receivers")) {
                    // The payload carries up to ten receivers in numbered slots 1 to 10, each with
                    // a token, an os and a time string. All thirty keys are read up front, and
                    // missing ones come back as null.
                    String central_id = remoteMessage.getData().get("central_id");
                    String receiver_count = remoteMessage.getData().get("receiver_count");
                    String receiver_token1 = remoteMessage.getData().get("receiver_token1");
                    String receiver_token2 = remoteMessage.getData().get("receiver_token2");
                    String receiver_token3 = remoteMessage.getData().get("receiver_token3");
                    String receiver_token4 = remoteMessage.getData().get("receiver_token4");
                    String receiver_token5 = remoteMessage.getData().get("receiver_token5");
                    String receiver_token6 = remoteMessage.getData().get("receiver_token6");
                    String receiver_token7 = remoteMessage.getData().get("receiver_token7");
                    String receiver_token8 = remoteMessage.getData().get("receiver_token8");
                    String receiver_token9 = remoteMessage.getData().get("receiver_token9");
                    String receiver_token10 = remoteMessage.getData().get("receiver_token10");
                    String receiver_os1 = remoteMessage.getData().get("receiver_os1");
                    String receiver_os2 = remoteMessage.getData().get("receiver_os2");
                    String receiver_os3 = remoteMessage.getData().get("receiver_os3");
                    String receiver_os4 = remoteMessage.getData().get("receiver_os4");
                    String receiver_os5 = remoteMessage.getData().get("receiver_os5");
                    String receiver_os6 = remoteMessage.getData().get("receiver_os6");
                    String receiver_os7 = remoteMessage.getData().get("receiver_os7");
                    String receiver_os8 = remoteMessage.getData().get("receiver_os8");
                    String receiver_os9 = remoteMessage.getData().get("receiver_os9");
                    String receiver_os10 = remoteMessage.getData().get("receiver_os10");
                    String receiver_time1 = remoteMessage.getData().get("receiver_time1");
                    String receiver_time2 = remoteMessage.getData().get("receiver_time2");
                    String receiver_time3 = remoteMessage.getData().get("receiver_time3");
                    String receiver_time4 = remoteMessage.getData().get("receiver_time4");
                    String receiver_time5 = remoteMessage.getData().get("receiver_time5");
                    String receiver_time6 = remoteMessage.getData().get("receiver_time6");
                    String receiver_time7 = remoteMessage.getData().get("receiver_time7");
                    String receiver_time8 = remoteMessage.getData().get("receiver_time8");
                    String receiver_time9 = remoteMessage.getData().get("receiver_time9");
                    String receiver_time10 = remoteMessage.getData().get("receiver_time10");

                    // Read once, so every slot is aged against the same instant.
                    long currentTime = System.currentTimeMillis();
                    // An empty count means 0 receivers. A missing count throws at equals, and the
                    // outer catch skips the branch, leaving the receiver list untouched.
                    int receiver_count_n = 0;
                    if (!receiver_count.equals("")) {
                        receiver_count_n = Integer.parseInt(receiver_count);
                    }
                    // Caps the loop at the ten slots that exist. For example, a count of 14
                    // becomes 10. A negative count is left as it is, so the loop does not run and
                    // all receivers are removed below.
                    if (receiver_count_n > 10) {
                        receiver_count_n = 10;
                    }
                    ArrayList<String> tokenArray = new ArrayList<String>();
                    ArrayList<String> osArray = new ArrayList<String>();
                    int validTokens = 0;
                    // Index runs from 0 to count minus 1, and index i reads slot i+1. With count
                    // 3, slots 1, 2 and 3 are examined and slots 4 to 10 are ignored even if
                    // present.
                    for (int index = 0; index < receiver_count_n; index++) {
                        String token = "";
                        String os = "";
                        String time = "";
                        // Index 0 has no case of its own and lands in default, which reads slot 1.
                        // Cases 1 to 9 read slots 2 to 10.
                        switch (index) {
                            case 1:
                                token = receiver_token2;
                                os = receiver_os2;
                                time = receiver_time2;
                                break;
                            case 2:
                                token = receiver_token3;
                                os = receiver_os3;
                                time = receiver_time3;
                                break;
                            case 3:
                                token = receiver_token4;
                                os = receiver_os4;
                                time = receiver_time4;
                                break;
                            case 4:
                                token = receiver_token5;
                                os = receiver_os5;
                                time = receiver_time5;
                                break;
                            case 5:
                                token = receiver_token6;
                                os = receiver_os6;
                                time = receiver_time6;
                                break;
                            case 6:
                                token = receiver_token7;
                                os = receiver_os7;
                                time = receiver_time7;
                                break;
                            case 7:
                                token = receiver_token8;
                                os = receiver_os8;
                                time = receiver_time8;
                                break;
                            case 8:
                                token = receiver_token9;
                                os = receiver_os9;
                                time = receiver_time9;
                                break;
                            case 9:
                                token = receiver_token10;
                                os = receiver_os10;
                                time = receiver_time10;
                                break;
                            default:
                                token = receiver_token1;
                                os = receiver_os1;
                                time = receiver_time1;
                                break;
                        }

                        // A null time for a slot within the count throws here, and the outer catch
                        // abandons the whole branch without updating receivers.
                        if (!time.equals("")) {
                            long timeN = 0;

                            try {
                                // An unparseable time leaves timeN at 0, which makes the
                                // difference below as large as the current clock value, so that
                                // receiver is dropped.
                                timeN = Long.parseLong(time);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Milliseconds since the receiver's reported time. For example,
                            // current 5,000,000 and time 4,600,000 give 400,000.
                            long diffReTime = currentTime - timeN;
                            Log.e("DiffReTime","_" + diffReTime);
                            // Only receivers seen within the last 15 minutes are kept
                            long diffRef = 1000 * 60 * 15;
                            Log.e("DiffRef","_" + diffRef);
                            // The limit is 900,000 ms. In the example, 400,000 is below it, so the
                            // receiver is kept. A time later than now gives a negative difference,
                            // and that receiver is kept as well.
                            if (diffReTime < diffRef) {
                                tokenArray.add(token);
                                osArray.add(os);

                                validTokens = validTokens + 1;
                            }
                        } else {
                            // A slot with an empty time string is kept without any age check.
                            tokenArray.add(token);
                            osArray.add(os);

                            validTokens = validTokens + 1;
                        }
                    }

                    // validTokens always equals the size of both lists, because every add to
                    // tokenArray is paired with one add to osArray and one increment. When every
                    // slot was dropped or the count was 0, the stored receivers are cleared
                    // instead of being replaced by an empty list.
                    if (validTokens > 0) {
                        GeneralFunctions.updateReceivers(getApplicationContext(), validTokens, tokenArray, osArray);
                    } else {
                        GeneralFunctions.removeAllReceivers(getApplicationContext());
                    }

                    // Raised after the receiver list has been replaced or cleared, so a refresh
                    // reads the new list.
                    prefs.edit().putBoolean("refreshMain", false).commit();
                    prefs.edit().putBoolean("refreshMain", true).commit();
                } else if (notification_type.equals("force_update")) {
                    // Carries no data: it raises PlayTestPing and UpdateStatus only.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();
                    prefs.edit().putBoolean("UpdateStatus", false).commit();
                    prefs.edit().putBoolean("UpdateStatus", true).commit();
                } else if (notification_type.equals("set_timer")) {
                    // Stores a start and end time and an on/off flag for one timer, then asks for
                    // the sensor's values to be sent.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();

                    String sensor_type = remoteMessage.getData().get("sensor_type");
                    String sensor_pos = remoteMessage.getData().get("sensor_pos");
                    String timer_enable = remoteMessage.getData().get("timer_enable");
                    String start_hour = remoteMessage.getData().get("start_hour");
                    String start_minute = remoteMessage.getData().get("start_minute");
                    String end_hour = remoteMessage.getData().get("end_hour");
                    String end_minute = remoteMessage.getData().get("end_minute");

                    // Only "1" enables the timer, and any other string disables it. A missing
                    // timer_enable throws here, after the ping, and the outer catch skips the rest
                    // of the branch.
                    boolean timer_enable_b = timer_enable.equals("1");

                    // Each of the five numbers falls back to 0 when empty. Ranges are not checked,
                    // so an hour of 25 is stored as it is.
                    int sensor_pos_n = 0;
                    if (!sensor_pos.equals("")) {
                        sensor_pos_n = Integer.parseInt(sensor_pos);
                    }
                    int start_hour_n = 0;
                    if (!start_hour.equals("")) {
                        start_hour_n = Integer.parseInt(start_hour);
                    }
                    int start_minute_n = 0;
                    if (!start_minute.equals("")) {
                        start_minute_n = Integer.parseInt(start_minute);
                    }
                    int end_hour_n = 0;
                    if (!end_hour.equals("")) {
                        end_hour_n = Integer.parseInt(end_hour);
                    }
                    int end_minute_n = 0;
                    if (!end_minute.equals("")) {
                        end_minute_n = Integer.parseInt(end_minute);
                    }

                    // The type picks the key family for the given position: "motion" writes
                    // SubSensorMotionTimer keys, "3g" writes SubSensor3GTimer keys, and "fire"
                    // writes SubSensorSmokeTimer keys. Any other type stores no timer, but the
                    // triggers below are still raised.
                    if (sensor_type.equals("motion")) {
                        prefs.edit().putBoolean("sensor" + sensor_pos_n + "SubSensorMotionTimer", timer_enable_b).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensorMotionTimerStartHour", start_hour_n).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensorMotionTimerStartMinute", start_minute_n).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensorMotionTimerEndHour", end_hour_n).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensorMotionTimerEndMinute", end_minute_n).commit();
                    } else if (sensor_type.equals("3g")) {
                        prefs.edit().putBoolean("sensor" + sensor_pos_n + "SubSensor3GTimer", timer_enable_b).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensor3GTimerStartHour", start_hour_n).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensor3GTimerStartMinute", start_minute_n).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensor3GTimerEndHour", end_hour_n).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensor3GTimerEndMinute", end_minute_n).commit();
                    } else if (sensor_type.equals("fire")) {
                        prefs.edit().putBoolean("sensor" + sensor_pos_n + "SubSensorSmokeTimer", timer_enable_b).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensorSmokeTimerStartHour", start_hour_n).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensorSmokeTimerStartMinute", start_minute_n).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensorSmokeTimerEndHour", end_hour_n).commit();
                        prefs.edit().putInt("sensor" + sensor_pos_n + "SubSensorSmokeTimerEndMinute", end_minute_n).commit();
                    }

                    // Two completion triggers are raised, each with the false-then-true write.
                    prefs.edit().putBoolean("SetTimerFinished", false).commit();
                    prefs.edit().putBoolean("SetTimerFinished", true).commit();
                    prefs.edit().putBoolean("SetTimerFinished2", false).commit();
                    prefs.edit().putBoolean("SetTimerFinished2", true).commit();

                    // This branch does not write SendUpdateValuesType, so that key keeps whatever
                    // value it already had when SendUpdateValues fires.
                    prefs.edit().putInt("SendUpdateValuesPos", sensor_pos_n).commit();
                    prefs.edit().putBoolean("SendUpdateValues", false).commit();
                    prefs.edit().putBoolean("SendUpdateValues", true).commit();
                } else if (notification_type.equals("set_autorefresh")) {
                    // Sets how often one sensor refreshes. The duration is stored as an int with
                    // no range check.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();

                    Log.e("SetRemoteAutorefresh", "Started");

                    String sensor_pos = remoteMessage.getData().get("sensor_pos");
                    String duration = remoteMessage.getData().get("duration");

                    int sensor_pos_n = 0;
                    if (!sensor_pos.equals("")) {
                        sensor_pos_n = Integer.parseInt(sensor_pos);
                    }
                    // An empty duration stores 0, and a non-numeric one ends the branch through
                    // the outer catch.
                    int duration_n = 0;
                    if (!duration.equals("")) {
                        duration_n = Integer.parseInt(duration);
                    }

                    // The duration is written three times: twice as request parameters read by the
                    // trigger handlers, and once as the per-sensor AutoRefreshValue setting for
                    // that position.
                    prefs.edit().putInt("SetAutorefreshFinishedDur", duration_n).commit();
                    prefs.edit().putInt("SetAutorefreshFinishedPos", sensor_pos_n).commit();
                    prefs.edit().putInt("sensor" + sensor_pos_n + "AutoRefreshValue", duration_n).commit();
                    prefs.edit().putBoolean("SetAutorefreshFinished", false).commit();
                    prefs.edit().putBoolean("SetAutorefreshFinished", true).commit();
                    prefs.edit().putBoolean("SetAutorefreshFinished2", false).commit();
                    prefs.edit().putBoolean("SetAutorefreshFinished2", true).commit();
                } else if (notification_type.equals("set_thresholds")) {
                    // Carries up to eight threshold values for one sensor. Their meaning depends
                    // on sensor_type, which is passed through without checks.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();

                    String sensor_type = remoteMessage.getData().get("sensor_type");
                    String sensor_pos = remoteMessage.getData().get("sensor_pos");
                    // All eight keys must be present, because each is compared with "" below and a
                    // null would throw.
                    String value1 = remoteMessage.getData().get("value1");
                    String value2 = remoteMessage.getData().get("value2");
                    String value3 = remoteMessage.getData().get("value3");
                    String value4 = remoteMessage.getData().get("value4");
                    String value5 = remoteMessage.getData().get("value5");
                    String value6 = remoteMessage.getData().get("value6");
                    String value7 = remoteMessage.getData().get("value7");
                    String value8 = remoteMessage.getData().get("value8");

                    int sensor_pos_n = 0;
                    if (!sensor_pos.equals("")) {
                        sensor_pos_n = Integer.parseInt(sensor_pos);
                    }

                    // Each value defaults to 0 when empty. All eight are parsed before anything is
                    // stored, so one malformed value leaves every SetThresholds key unchanged,
                    // although PlayTestPing has already been toggled.
                    int value1_n = 0;
                    if (!value1.equals("")) {
                        value1_n = Integer.parseInt(value1);
                    }
                    int value2_n = 0;
                    if (!value2.equals("")) {
                        value2_n = Integer.parseInt(value2);
                    }
                    int value3_n = 0;
                    if (!value3.equals("")) {
                        value3_n = Integer.parseInt(value3);
                    }
                    int value4_n = 0;
                    if (!value4.equals("")) {
                        value4_n = Integer.parseInt(value4);
                    }
                    int value5_n = 0;
                    if (!value5.equals("")) {
                        value5_n = Integer.parseInt(value5);
                    }
                    int value6_n = 0;
                    if (!value6.equals("")) {
                        value6_n = Integer.parseInt(value6);
                    }
                    int value7_n = 0;
                    if (!value7.equals("")) {
                        value7_n = Integer.parseInt(value7);
                    }
                    int value8_n = 0;
                    if (!value8.equals("")) {
                        value8_n = Integer.parseInt(value8);
                    }

                    // These are single request keys, not per-sensor settings, so a second
                    // set_thresholds message overwrites them, including when it arrives before the
                    // first has been acted on.
                    prefs.edit().putInt("SetThresholdsPos", sensor_pos_n).commit();
                    prefs.edit().putString("SetThresholdsSensorType", sensor_type).commit();
                    prefs.edit().putInt("SetThresholdsValue1", value1_n).commit();
                    prefs.edit().putInt("SetThresholdsValue2", value2_n).commit();
                    prefs.edit().putInt("SetThresholdsValue3", value3_n).commit();
                    prefs.edit().putInt("SetThresholdsValue4", value4_n).commit();
                    prefs.edit().putInt("SetThresholdsValue5", value5_n).commit();
                    prefs.edit().putInt("SetThresholdsValue6", value6_n).commit();
                    prefs.edit().putInt("SetThresholdsValue7", value7_n).commit();
                    prefs.edit().putInt("SetThresholdsValue8", value8_n).commit();

                    // Raised only after all ten parameter keys are committed.
                    prefs.edit().putBoolean("SetThresholds", false).commit();
                    prefs.edit().putBoolean("SetThresholds", true).commit();
                    prefs.edit().putBoolean("SetThresholds2", false).commit();
                    prefs.edit().putBoolean("SetThresholds2", true).commit();

                    Log.e("Start Set Threshold", "true");
                } else if (notification_type.equals("switch_sensor")) {
                    // Turns a sensor, a sub-sensor or an se/tc device on or off. It either stores
                    // the new state locally and asks for a refresh, or hands the switch off
                    // through the SwitchSubsensor trigger.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();

                    // main_type and sensor_type must both be present whenever sensor_state is
                    // non-empty, because the chain below calls equals on them.
                    String main_type = remoteMessage.getData().get("main_type");
                    String sensor_type = remoteMessage.getData().get("sensor_type");
                    String sensor_state = remoteMessage.getData().get("sensor_state");
                    String sensor_pos = remoteMessage.getData().get("sensor_pos");

                    // An empty state does nothing beyond the ping above.
                    if (!sensor_state.equals("")) {
                        // Only "0" means off. Any other non-empty string, such as "1" or "yes",
                        // means on. This is the reverse of switch_tc and switch_pp, where only "1"
                        // means on.
                        boolean sensor_state_b = true;
                        if (sensor_state.equals("0")) {
                            sensor_state_b = false;
                        }

                        int sensor_pos_n = 0;
                        if (!sensor_pos.equals("")) {
                            sensor_pos_n = Integer.parseInt(sensor_pos);
                        }

                        // Decides between storing the state here and refreshing (true), or handing
                        // it to the SwitchSubsensor trigger (false).
                        boolean main_update = true;

                        // main_type is tested before sensor_type, so a message with main_type "se"
                        // and sensor_type "temp" writes only the sensorSE key.
                        if (main_type.equals("se")) {
                            Log.e("NewStateSE", "_" + sensor_state_b);
                            prefs.edit().putBoolean("sensorSE" + sensor_pos_n + "Enabled", sensor_state_b).commit();
                        } else if (main_type.equals("tc")) {
                            Log.e("NewStateTC", "_" + sensor_state_b);
                            prefs.edit().putBoolean("sensorTC" + sensor_pos_n + "Enabled", sensor_state_b).commit();
                        } else if (sensor_type.equals("ais")) {
                            Log.e("NewStateAIS", "_" + sensor_state_b);
                            prefs.edit().putBoolean("sensor" + sensor_pos_n + "Enabled", sensor_state_b).commit();
                        } else if (sensor_type.equals("temp")) {
                            prefs.edit().putBoolean("sensor" + sensor_pos_n + "SubSensorTemperature", sensor_state_b).commit();
                        } else if (sensor_type.equals("hum")) {
                            prefs.edit().putBoolean("sensor" + sensor_pos_n + "SubSensorHumidity", sensor_state_b).commit();
                        } else if ((sensor_type.equals("light")) ||
                                (sensor_type.equals("motion")) ||
                                (sensor_type.equals("fire")) ||
                                (sensor_type.equals("3g"))) {
                            // These sub-sensor types store no state here. The change is handed off
                            // through SwitchSubsensor below.
                            main_update = false;
                        } else if (sensor_type.equals("sabotage")) {
                            prefs.edit().putBoolean("sensor" + sensor_pos_n + "SubSensorSabotage", sensor_state_b).commit();
                        } else if (sensor_type.equals("magnet")) {
                            prefs.edit().putBoolean("sensor" + sensor_pos_n + "SubSensorMagnet", sensor_state_b).commit();
                        } else if ((sensor_type.equals("usb")) ||
                                (sensor_type.equals("usb2")) ||
                                (sensor_type.equals("ir"))) {
                            main_update = false;
                        } else if (sensor_type.equals("emergency")) {
                            // A sensor_type that matches none of these stores nothing, but
                            // main_update stays true, so the update and refresh triggers below
                            // still fire with main_type as the update type.
                            prefs.edit().putBoolean("sensor" + sensor_pos_n + "SubSensorEmergency", sensor_state_b).commit();
                        }

                        Log.e("Switch sensor", "true");

                        // Chooses which device update to request, then which screens to refresh.
                        if (main_update) {
                            if (main_type.equals("se")) {
                                prefs.edit().putBoolean("UpdateSEStatus", false).commit();
                                prefs.edit().putBoolean("UpdateSEStatus", true).commit();
                            } else if (main_type.equals("tc")) {
                                prefs.edit().putBoolean("CheckUpdateTC", false).commit();
                                prefs.edit().putBoolean("CheckUpdateTC", true).commit();
                            } else {
                                // For sensors other than se and tc, the type and position are
                                // stored before SendUpdateValues so the update is sent for this
                                // sensor.
                                prefs.edit().putString("SendUpdateValuesType", main_type).commit();
                                prefs.edit().putInt("SendUpdateValuesPos", sensor_pos_n).commit();
                                prefs.edit().putBoolean("SendUpdateValues", false).commit();
                                prefs.edit().putBoolean("SendUpdateValues", true).commit();
                            }

                            prefs.edit().putBoolean("refreshMain", false).commit();
                            prefs.edit().putBoolean("refreshMain", true).commit();

                            // Main-level switches carry their type, position and new state to
                            // refreshSensorsMain. Sub-sensor switches raise only the general
                            // refreshSensors trigger.
                            if ((main_type.equals("se")) ||
                                    (main_type.equals("tc")) ||
                                    (sensor_type.equals("ais"))) {
                                prefs.edit().putString("refreshSensorsMainType", main_type).commit();
                                prefs.edit().putInt("refreshSensorsMainPos", sensor_pos_n).commit();
                                prefs.edit().putBoolean("refreshSensorsMainNewState", sensor_state_b).commit();
                                prefs.edit().putBoolean("refreshSensorsMain", false).commit();
                                prefs.edit().putBoolean("refreshSensorsMain", true).commit();
                            } else {
                                prefs.edit().putBoolean("refreshSensors", false).commit();
                                prefs.edit().putBoolean("refreshSensors", true).commit();
                            }
                        } else {
                            // The type, position and state are committed before the
                            // SwitchSubsensor trigger is raised.
                            prefs.edit().putString("SwitchSubsensorType", sensor_type).commit();
                            prefs.edit().putInt("SwitchSubsensorPos", sensor_pos_n).commit();
                            prefs.edit().putBoolean("SwitchSubsensorNewState", sensor_state_b).commit();
                            prefs.edit().putBoolean("SwitchSubsensor", false).commit();
                            prefs.edit().putBoolean("SwitchSubsensor", true).commit();
                        }
                    }
                } else if (notification_type.equals("switch_tc")) {
                    // Turns a tc device on or off by its mid, skipping stale messages by comparing
                    // the message time with a stored time.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();

                    String sensor_state = remoteMessage.getData().get("sensor_state");
                    String sensor_pos = remoteMessage.getData().get("sensor_pos");
                    String sensor_mid = remoteMessage.getData().get("sensor_mid");

                    String time = remoteMessage.getData().get("time");
                    long timeN = 0;

                    // The local catch keeps a bad time from ending the branch. A missing time
                    // throws at equals and leaves timeN at 0, while a non-numeric one throws in
                    // parseLong and also leaves it at 0.
                    try {
                        if (!time.equals("")) {
                            timeN = Long.parseLong(time);
                        }

                        // Timestamps in seconds are converted to milliseconds
                        if (time.length() <= 10) {
                            // For example, "1234567890" (10 characters) becomes 1234567890000. An
                            // empty time has length 0 and stays 0.
                            timeN = timeN * 1000;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    long currentTime = System.currentTimeMillis();

                    // Outside the inner try, so a missing sensor_state ends the branch through the
                    // outer catch.
                    if (!sensor_state.equals("")) {
                        try {

                            boolean sensor_state_b = true;
                            // Only "1" means on, and any other non-empty value means off.
                            if (!sensor_state.equals("1")) {
                                sensor_state_b = false;
                            }

                            int sensor_pos_n = 0;
                            if (!sensor_pos.equals("")) {
                                sensor_pos_n = Integer.parseInt(sensor_pos);
                            }

                            // 81 is used when sensor_mid is empty, and the device is then looked
                            // up by that mid.
                            int sensor_mid_n = 81;
                            if (!sensor_mid.equals("")) {
                                sensor_mid_n = Integer.parseInt(sensor_mid);
                            }

                            // The message is acted on only if its time is strictly later than this
                            // stored value. This class reads lastSwitchMessageTime but never
                            // writes it, and switch_pp compares with the same key. A message whose
                            // time could not be parsed (timeN 0) is ignored whenever the stored
                            // value is 0 or more.
                            long lastMessageTime = prefs.getLong("lastSwitchMessageTime", 0);
                            if (timeN > lastMessageTime) {

                                // The position found for the mid selects the Enabled and
                                // PresetTimer keys. A device with no Enabled key counts as
                                // enabled.
                                int sensorPosByMID = GeneralFunctions.getSensorTCPosByMID(getApplicationContext(), sensor_mid_n);
                                if (prefs.getBoolean("sensorTC" + sensorPosByMID + "Enabled", true)) {
                                    if (sensor_state_b) {
                                        // The mid and the device's preset timer (30 when unset)
                                        // are stored before TurnTCOn is raised.
                                        prefs.edit().putInt("TurnTCOnMID", sensor_mid_n).commit();
                                        int tcPresetTimer = prefs.getInt("sensorTC" + sensorPosByMID + "PresetTimer", 30);
                                        prefs.edit().putInt("TurnTCOnTimer", tcPresetTimer).commit();
                                        prefs.edit().putBoolean("TurnTCOn", false).commit();
                                        prefs.edit().putBoolean("TurnTCOn", true).commit();
                                    } else {
                                        // Switching off needs only the mid.
                                        prefs.edit().putInt("TurnTCOffMID", sensor_mid_n).commit();
                                        prefs.edit().putBoolean("TurnTCOff", false).commit();
                                        prefs.edit().putBoolean("TurnTCOff", true).commit();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (notification_type.equals("preset_tc")) {
                    // Sets the preset timer for a tc device by its mid.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();

                    Log.e("NewPrestMsg", "true");

                    String preset_time = remoteMessage.getData().get("preset_time");
                    String sensor_pos = remoteMessage.getData().get("sensor_pos");
                    String sensor_mid = remoteMessage.getData().get("sensor_mid");

                    String time = remoteMessage.getData().get("time");
                    long timeN = 0;

                    // Unlike switch_tc, the time is used as sent, with no seconds-to-milliseconds
                    // step and no local catch. A missing or non-numeric time ends the branch
                    // through the outer catch.
                    if (!time.equals("")) {
                        timeN = Long.parseLong(time);
                    }

                    long currentTime = System.currentTimeMillis();

                    int preset_time_n = 30;

                    // A malformed preset_time ends the branch here, before the staleness check.
                    if (!preset_time.equals("")) {
                        preset_time_n = Integer.parseInt(preset_time);
                    }

                    // The request is made only when a preset time was sent, so the stored timer is
                    // always a parsed value.
                    if (!preset_time.equals("")) {

                        int sensor_pos_n;

                        if (!sensor_pos.equals("")) {
                            sensor_pos_n = Integer.parseInt(sensor_pos);
                        }
                        int sensor_mid_n = 81;

                        // 81 is used when sensor_mid is empty, as in switch_tc.
                        if (!sensor_mid.equals("")) {
                            sensor_mid_n = Integer.parseInt(sensor_mid);
                        }

                        // The staleness key is per mid, so a newer preset for one device does not
                        // hide presets for another. This class reads these keys but does not write
                        // them.
                        long lastMessageTime = prefs.getLong("lastPresetTCMessageTime" + sensor_mid_n, 0);
                        if (timeN > lastMessageTime) {
                            // The mid and timer are committed before SetPresetTC is raised.
                            prefs.edit().putInt("SetPresetTCMID", sensor_mid_n).commit();
                            prefs.edit().putInt("SetPresetTCTimer", preset_time_n).commit();
                            prefs.edit().putBoolean("SetPresetTC", false).commit();
                            prefs.edit().putBoolean("SetPresetTC", true).commit();
                        }
                    }
                } else if (notification_type.equals("switch_pp")) {
                    // Mirrors switch_tc for pp devices, with a different default mid and without
                    // the Enabled check.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();

                    String sensor_state = remoteMessage.getData().get("sensor_state");
                    String sensor_pos = remoteMessage.getData().get("sensor_pos");
                    String sensor_mid = remoteMessage.getData().get("sensor_mid");

                    String time = remoteMessage.getData().get("time");
                    // The time is parsed and converted to milliseconds exactly as in switch_tc,
                    // with the same fallback to 0.
                    long timeN = 0;
                    try {
                        if (!time.equals("")) {
                            timeN = Long.parseLong(time);
                        }

                        // Timestamps in seconds are converted to milliseconds
                        if (time.length() <= 10) {
                            timeN = timeN * 1000;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long currentTime = System.currentTimeMillis();

                    if (!sensor_state.equals("")) {
                        try {
                            boolean sensor_state_b = true;
                            // Only "1" means on.
                            if (!sensor_state.equals("1")) {
                                sensor_state_b = false;
                            }

                            int sensor_pos_n = 0;
                            if (!sensor_pos.equals("")) {
                                sensor_pos_n = Integer.parseInt(sensor_pos);
                            }

                            // 151 is used when sensor_mid is empty.
                            int sensor_mid_n = 151;
                            if (!sensor_mid.equals("")) {
                                sensor_mid_n = Integer.parseInt(sensor_mid);
                            }

                            // This is the same key as in switch_tc, so tc and pp switch messages
                            // are both checked against one stored time.
                            long lastMessageTime = prefs.getLong("lastSwitchMessageTime", 0);

                            // No Enabled check is made here, so a newer message always raises
                            // TurnPPOn or TurnPPOff.
                            if (timeN > lastMessageTime) {
                                if (sensor_state_b) {
                                    prefs.edit().putInt("TurnPPOnMID", sensor_mid_n).commit();
                                    // The timer comes from the position found for the mid and is 0
                                    // when unset, where the tc branch defaults to 30.
                                    int ppPos = GeneralFunctions.getSensorPPPosByMID(getApplicationContext(), sensor_mid_n);
                                    int timerValue = prefs.getInt("sensorPP" + ppPos + "PresetTimer", 0);
                                    prefs.edit().putInt("TurnPPOnTimer", timerValue).commit();
                                    prefs.edit().putBoolean("TurnPPOn", false).commit();
                                    prefs.edit().putBoolean("TurnPPOn", true).commit();
                                } else {
                                    // Switching off needs only the mid.
                                    prefs.edit().putInt("TurnPPOffMID", sensor_mid_n).commit();
                                    prefs.edit().putBoolean("TurnPPOff", false).commit();
                                    prefs.edit().putBoolean("TurnPPOff", true).commit();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (notification_type.equals("preset_pp")) {
                    // Mirrors preset_tc for pp devices, using a per-mid lastPresetPPMessageTime
                    // key and default mid 151.
                    prefs.edit().putBoolean("PlayTestPing", false).commit();
                    prefs.edit().putBoolean("PlayTestPing", true).commit();

                    Log.e("NewPrestMsg", "true");

                    String preset_time = remoteMessage.getData().get("preset_time");
                    String sensor_pos = remoteMessage.getData().get("sensor_pos");
                    String sensor_mid = remoteMessage.getData().get("sensor_mid");

                    String time = remoteMessage.getData().get("time");
                    long timeN = 0;

                    if (!time.equals("")) {
                        // Used as sent, with no seconds conversion. A missing or non-numeric time
                        // ends the branch through the outer catch.
                        timeN = Long.parseLong(time);
                    }

                    long currentTime = System.currentTimeMillis();

                    // The default 0 is replaced whenever the block below runs, because that block
                    // requires a non-empty preset_time.
                    int preset_time_n = 0;
                    if (!preset_time.equals("")) {
                        preset_time_n = Integer.parseInt(preset_time);
                    }

                    if (!preset_time.equals("")) {

                        int sensor_pos_n;

                        if (!sensor_pos.equals("")) {
                            sensor_pos_n = Integer.parseInt(sensor_pos);
                        }
                        int sensor_mid_n = 151;

                        if (!sensor_mid.equals("")) {
                            sensor_mid_n = Integer.parseInt(sensor_mid);
                        }

                        // The check is per mid, and a message only passes when its time is
                        // strictly later than the stored value (0 when unset).
                        long lastMessageTime = prefs.getLong("lastPresetPPMessageTime" + sensor_mid_n, 0);
                        if (timeN > lastMessageTime) {
                            // The mid and timer are committed before SetPresetPP is raised.
                            prefs.edit().putInt("SetPresetPPMID", sensor_mid_n).commit();
                            prefs.edit().putInt("SetPresetPPTimer", preset_time_n).commit();
                            prefs.edit().putBoolean("SetPresetPP", false).commit();
                            prefs.edit().putBoolean("SetPresetPP", true).commit();
                        }
                    }
                }
            } catch (Exception e) {
                // Only the stack trace is printed. No flag is reset, so a branch that failed
                // partway leaves its earlier writes and toggles in effect.
                e.printStackTrace();
            }

            // Runs after the try, so the payload is logged whether or not a branch succeeded.
            if (remoteMessage.getData().size() > 0) {
                Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            }

            // The notification body is only logged. Nothing in this class displays it or stores it
            // in preferences.
            if (remoteMessage.getNotification() != null) {
                Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);

        // Fetched here as well, because a token refresh can arrive before any message has set
        // prefs.
        prefs = getSharedPreferences("AllInSensor_Prefs", Context.MODE_PRIVATE);

        // The latest token replaces the previous one under fbToken.
        prefs.edit().putString("fbToken", token).commit();

        Log.e("NewToken", "true");

        // Raised after fbToken is committed, so a reader reacting to UpdateTokenDB reads the new
        // token.
        prefs.edit().putBoolean("UpdateTokenDB", false).commit();
        prefs.edit().putBoolean("UpdateTokenDB", true).commit();
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.e(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }

    private void sendNotification(String messageBody) {
    }
}
