/*
 * Opt-in usage reporting kept in private SharedPreferences. choose records the user's answer,
 * creating a random installation token on opt-in and, on opt-out, moving the token into a revoked
 * set and clearing its state. pdfOpened marks at most one pending use per UTC day. sync hands
 * sendPending to one shared background thread, which sends a revoke for each revoked token, a
 * start event once per app version, then the pending day. State changes only after a 204 reply, so
 * failed requests are retried on a later sync.
 */
package it.galtevel.pdfreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Statistiche pseudonime, disattivate per impostazione predefinita. */
final class ReaderStatistics {
    /**
     * Default target; the system property reader.statistics.endpoint overrides it.
     */
    private static final String ENDPOINT = "https://statistics.example/reader/statistiche.php";
    /**
     * One thread shared by all instances, so requests run one at a time in the order submitted and
     * two syncs never send at once.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * Present once the user has answered, whatever the answer; holds the consent flag.
     */
    private static final String ENABLED = "enabled";
    private static final String TOKEN = "installation";
    /**
     * App version for which the server accepted a start event.
     */
    private static final String REGISTERED = "registered-version";
    /**
     * UTC day of a use not yet accepted; SENT_USE holds the last day accepted.
     */
    private static final String PENDING_USE = "pending-use";
    private static final String SENT_USE = "sent-use";
    /**
     * Tokens whose revoke has not yet been accepted.
     */
    private static final String REVOKED = "revoked";

    private final SharedPreferences preferences;

    ReaderStatistics(Context context) {
        preferences = context.getSharedPreferences("reader-statistics", Context.MODE_PRIVATE);
    }

    boolean wasAsked() {
        return preferences.contains(ENABLED);
    }

    boolean enabled() {
        return preferences.getBoolean(ENABLED, false);
    }

    void choose(boolean enable) {
        // Locked on the preferences object so this read-modify-write cannot interleave with the
        // network thread's updates.
        synchronized (preferences) {
            String token = preferences.getString(TOKEN, "");
            SharedPreferences.Editor editor = preferences.edit().putBoolean(ENABLED, enable);
            // Enabling while already enabled keeps the token; enabling after an opt-out creates a
            // new one, since opting out removed the old token.
            if (enable && token.isEmpty()) editor.putString(TOKEN, UUID.randomUUID().toString());
            else if (!enable && !token.isEmpty()) {
                // Copied because the set returned by getStringSet must not be modified.
                Set<String> revoked = new HashSet<>(preferences.getStringSet(REVOKED, Collections.emptySet()));
                revoked.add(token);
                editor.putStringSet(REVOKED, revoked)
                        .remove(TOKEN)
                        .remove(REGISTERED)
                        .remove(PENDING_USE)
                        .remove(SENT_USE);
            }
            editor.apply();
        }
        // Runs on opt-out too, so the revocation is sent.
        sync();
    }

    void pdfOpened() {
        if (!enabled()) return;
        String day = today();
        // At most one use per day: nothing is queued if today is already sent or pending.
        if (day.equals(preferences.getString(SENT_USE, "")) || day.equals(preferences.getString(PENDING_USE, ""))) return;
        preferences.edit().putString(PENDING_USE, day).apply();
        sync();
    }

    void sync() {
        // Nothing to send when disabled and no revocation is waiting.
        if (!enabled() && preferences.getStringSet(REVOKED, Collections.emptySet()).isEmpty()) return;
        NETWORK.execute(this::sendPending);
    }

    private void sendPending() {
        for (String token : preferences.getStringSet(REVOKED, Collections.emptySet())) {
            // A failed revoke keeps its token in the set for the next sync.
            if (!send("revoke", token, "")) continue;
            synchronized (preferences) {
                Set<String> remaining = new HashSet<>(preferences.getStringSet(REVOKED, Collections.emptySet()));
                remaining.remove(token);
                preferences.edit().putStringSet(REVOKED, remaining).apply();
            }
        }

        String token = preferences.getString(TOKEN, "");
        if (!enabled() || token.isEmpty()) return;
        if (!BuildConfig.VERSION_NAME.equals(preferences.getString(REGISTERED, ""))) {
            // Sent whenever the stored version differs, including right after opt-in; if it fails,
            // the use event also waits.
            if (!send("start", token, "")) return;
            synchronized (preferences) {
                // The token is checked again because the user may have opted out while the request
                // was in flight.
                if (!token.equals(preferences.getString(TOKEN, ""))) return;
                preferences.edit().putString(REGISTERED, BuildConfig.VERSION_NAME).apply();
            }
        }
        String day = preferences.getString(PENDING_USE, "");
        if (!day.isEmpty() && !day.equals(preferences.getString(SENT_USE, ""))
                && token.equals(preferences.getString(TOKEN, "")) && send("pdf", token, day)) {
            synchronized (preferences) {
                if (token.equals(preferences.getString(TOKEN, ""))) preferences.edit().putString(SENT_USE, day).apply();
            }
        }
    }

    private static String today() {
        // ISO date in UTC, so the day rolls over at UTC midnight whatever the device's time zone.
        return LocalDate.now(ZoneOffset.UTC).toString();
    }

    /**
     * A revoke carries only the event and token; other events add app version, SDK level and
     * manufacturer plus model cut to 64 characters. Only a 204 counts as success; redirects are
     * not followed, so a 3xx reply fails, and any exception returns false.
     */
    private static boolean send(String event, String token, String day) {
        HttpURLConnection connection = null;
        try {
            JSONObject payload = new JSONObject()
                    .put("event", event)
                    .put("installation", token);
            if (!"revoke".equals(event)) {
                payload.put("version", BuildConfig.VERSION_NAME)
                        .put("android", Build.VERSION.SDK_INT);
                String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
                payload.put("model", device.substring(0, Math.min(64, device.length())));
            }
            if (!day.isEmpty()) {
                payload.put("day", day);
            }
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(System.getProperty("reader.statistics.endpoint", ENDPOINT)).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // The fixed length sends a Content-Length header instead of chunked encoding.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode() == 204;
        } catch (Exception exception) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
