/*
 * Tests ReaderStatistics against a local HttpServer that records every posted JSON event and
 * answers with the status held in reply. Before each test, the reader.statistics.endpoint property
 * points the app at that server. The first test goes through ReaderActivity's consent and info
 * dialogs. The second calls ReaderStatistics directly to check which events are sent or retried,
 * and when the installation token changes.
 */
package it.galtevel.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Synchronized because the server's thread adds events while the test thread counts and reads
     * them.
     */
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * The status the server answers with; volatile, since the server thread reads what a test
     * sets.
     */
    private volatile int reply = 204;
    private HttpServer server;

    /** Every test sends to its own server, so nothing reaches the placeholder host. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the endpoint
        // property.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every request is recorded before the reply code is sent, so events also counts
            // failed attempts.
            int code = reply;
            try {
                events.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
            } catch (JSONException exception) {
                throw new IOException(exception);
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("reader.statistics.endpoint",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/reader/statistiche.php");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void theFirstStartAsksOnceAndInfoShowsTheFileAndSwitchesTheChoice() throws Exception {
        ReaderActivity activity = Screen.start(null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the first-start question turns statistics on; the test then waits until that
        // choice is stored.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderStatistics statistics = new ReaderStatistics(activity);
        Screen.await(statistics::enabled);
        Screen.tap(activity, "Apri");
        Screen.answer(activity, Screen.pdf(folder.newFile("due.pdf"), "uno", "due"));
        Screen.await(() -> "1 / 2".equals(Screen.label(activity)));

        Screen.tap(activity, "Informazioni");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("File: due.pdf\nPagine: 2\n") && text.contains("Versione: 1.0.4"));
        // The neutral button of the info dialog switches the choice, here to off, which sends the
        // revoke event.
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screen.await(() -> events.size() == 3);
        assertEquals("[start, pdf, revoke]", names());
        assertTrue(statistics.wasAsked() && !statistics.enabled());

        Screen.start(null);
        // Starting again shows no new question: the latest dialog is still the info dialog.
        assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eventsAreSentOncePerDayAndVersionRetriedAndRevoked() throws Exception {
        ReaderStatistics statistics = new ReaderStatistics(RuntimeEnvironment.getApplication());

        // A failed start stops the pass before the pdf event; both stay pending.
        reply = 500;
        statistics.choose(true);
        statistics.pdfOpened();
        // Worked: each of the two passes under status 500 posts only start, giving two events;
        // after switching to 204, sync sends start and then pdf, as events 2 and 3.
        Screen.await(() -> events.size() == 2);
        reply = 204;
        statistics.sync();
        Screen.await(() -> events.size() == 4);
        assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), events.get(3).getString("day"));
        assertEquals("1.0.4", events.get(3).getString("version"));

        // Already sent today and registered for this version: nothing goes out before the revoke.
        statistics.pdfOpened();
        statistics.sync();
        // The installation token as first sent: the revoke must carry it, and the start after
        // re-enabling must carry a new one.
        String token = events.get(0).getString("installation");
        statistics.choose(false);
        Screen.await(() -> events.size() == 5);
        statistics.choose(true);
        Screen.await(() -> events.size() == 6);
        assertEquals("[start, start, start, pdf, revoke, start]", names());
        assertEquals(token, events.get(4).getString("installation"));
        assertFalse(events.get(4).has("version"));
        assertNotEquals(token, events.get(5).getString("installation"));
    }

    /**
     * Event names in arrival order, as a list string such as [start, pdf, revoke].
     */
    private String names() throws JSONException {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) names.add(event.getString("event"));
        return names.toString();
    }
}
