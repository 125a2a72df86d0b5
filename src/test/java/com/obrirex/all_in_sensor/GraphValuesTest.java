/*
 * Checks the graph value download that DeviceActivity starts when a sensor opens. Readings come
 * from a ValuesServer seeded in setUp, or from a raw local socket for malformed answers, and land
 * in GeneralFunctions' static caches keyed by the sensor's list position. settle bridges the
 * background download and the main looper, and tearDown stops both servers. One test also follows
 * the temperature graph button into GraphActivity and reads its list.
 */
package com.obrirex.all_in_sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import valuesserver.ValuesServer;

/**
 * The graph values download when a sensor's screen opens; the graph buttons and GraphActivity.
 * The values come from the values server stand-in, or from a plain local socket.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphValuesTest {

    /**
     * Epoch seconds; the caches are expected to hold these times multiplied by 1000.
     */
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * Incremented on the socket's own thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private ValuesServer server;
    private ServerSocket socket;

    @Before
    public void setUp() throws IOException {
        // The caches are static, so each test clears them to start from empty.
        GeneralFunctions.aTemps.clear();
        GeneralFunctions.aLights.clear();
        GeneralFunctions.aHums.clear();
        GeneralFunctions.aTimes.clear();
        server = new ValuesServer(0);
        // Two readings for MID 31, an hour and ten minutes back, plus one for MID 7 that opening
        // MID 31 must not pick up.
        server.addReading("C100", 31, now - 3600, 21, 40, 50);
        server.addReading("C100", 31, now - 600, 22, 45, 52);
        server.addReading("C100", 7, now - 300, 10, 90, 30);
    }

    @After
    public void tearDown() throws IOException {
        server.stop();
        if (socket != null) socket.close();
    }

    // stores sensor "Hall" (MID 31 of central C100) at position 2 with the given server and opens it
    private DeviceActivity open(String url) {
        Sensors.store(2, "Hall", 31).putString("centralID", "C100").putString("ValuesServer", url).commit();
        return Sensors.open().get();
    }

    // lets the background downloads run and their onPostExecute follow on the main looper
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Up to 50 rounds of 100 ms, about five seconds, each idling the main looper so posted
        // results are applied.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a plain local server that counts the requests and answers each with the same bytes
    private String socket(final String answer) throws IOException {
        // Port 0 lets the system pick a free port; the socket is bound to loopback with a backlog
        // of 50.
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Reads the request headers up to the blank line, so the whole request is
                        // consumed before the answer is sent.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                        requests.incrementAndGet();
                        // The connection closes when the block ends, which marks the end of the
                        // answer, since no length is sent.
                        s.getOutputStream().write(answer.getBytes("UTF-8"));
                    }
                }
            } catch (IOException e) {
                // closed by tearDown
            }
        });
        // Daemon, so the blocked accept does not keep the JVM alive; closing the socket in
        // tearDown makes accept throw and ends the loop.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/i/ais/";
    }

    @Test
    public void openingASensorCachesExactlyItsValues() throws Exception {
        open("http://127.0.0.1:" + server.getPort() + "/i/ais/");
        settle(() -> GeneralFunctions.aTimes.get(2) != null);

        // Keyed by list position 2, not by MID 31, and holding only MID 31's two readings in time
        // order.
        assertEquals(Collections.singleton(2), GeneralFunctions.aTemps.keySet());
        assertEquals(Arrays.asList(21, 22), GeneralFunctions.aTemps.get(2));
        assertEquals(Arrays.asList(40, 45), GeneralFunctions.aLights.get(2));
        assertEquals(Arrays.asList(50, 52), GeneralFunctions.aHums.get(2));
        assertEquals(Arrays.asList((now - 3600) * 1000, (now - 600) * 1000), GeneralFunctions.aTimes.get(2));
    }

    @Test
    public void temperatureGraphButtonShowsTheSensorsTemperatures() throws Exception {
        DeviceActivity device = open("http://127.0.0.1:" + server.getPort() + "/i/ais/");
        device.findViewById(R.id.thresholdButton5_2).performClick();

        Intent graph = shadowOf(device).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        // The extras carry the central and MID as text, and interval 24 is what the button sends.
        assertEquals("C100", graph.getStringExtra("EXTRA_CENTRAL_ID"));
        assertEquals("31", graph.getStringExtra("EXTRA_MID"));
        assertEquals("temp", graph.getStringExtra("EXTRA_TYPE"));
        assertEquals("24", graph.getStringExtra("EXTRA_INTERVAL"));

        GraphActivity screen = Robolectric.buildActivity(GraphActivity.class, graph).setup().get();
        final ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The adapter is set only once the download finishes.
        settle(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Each row is the reading time as day, month, year, hours and minutes, three spaces, then
        // the temperature with its unit.
        assertEquals(GeneralFunctions.getDate((now - 3600) * 1000, "dd.MM.yyyy HH:mm") + "   21°C", list.getAdapter().getItem(0));
        assertEquals(GeneralFunctions.getDate((now - 600) * 1000, "dd.MM.yyyy HH:mm") + "   22°C", list.getAdapter().getItem(1));
    }

    @Test
    public void aFailedDownloadIsRetriedOnceAndCachesNothing() throws Exception {
        // no HTTP answer: the client fails with a protocol error, the app retries once
        open(socket("no http\r\n"));
        // The first wait is for the retry; the second lasts the full five seconds to show that no
        // third request comes.
        settle(() -> requests.get() >= 2);
        settle(() -> false);

        assertEquals(2, requests.get());
        assertTrue(GeneralFunctions.aTemps.isEmpty() && GeneralFunctions.aLights.isEmpty()
                && GeneralFunctions.aHums.isEmpty() && GeneralFunctions.aTimes.isEmpty());
    }

    @Test
    public void aRowWithABadFieldIsDropped() throws Exception {
        open(socket("HTTP/1.0 200 OK\r\n\r\n{\"ais_sensor_values\":["
                + "{\"row\":1,\"ais_temp\":\"21\",\"ais_light\":\"40\",\"ais_hum\":\"50\",\"time\":\"1765500000\"},"
                + "{\"row\":2,\"ais_temp\":\"x\",\"ais_light\":\"41\",\"ais_hum\":\"51\",\"time\":\"1765500600\"}]}"));
        // The second row's temperature x does not parse, so that whole row, light, humidity and
        // time included, is dropped.
        settle(() -> GeneralFunctions.aTimes.get(2) != null);

        assertEquals(Arrays.asList(21), GeneralFunctions.aTemps.get(2));
        assertEquals(Arrays.asList(40), GeneralFunctions.aLights.get(2));
        assertEquals(Arrays.asList(50), GeneralFunctions.aHums.get(2));
        // The row's time in seconds, multiplied by 1000.
        assertEquals(Arrays.asList(1765500000000L), GeneralFunctions.aTimes.get(2));
    }
}
