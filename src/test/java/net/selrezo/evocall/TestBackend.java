/*
 * Static helpers shared by the Robolectric tests: they start and stop a BackendServer and set its
 * URL as the host in the app's LoginManager. They also read what the UI shows, act as other
 * clients over HTTP, build small PNG and PDF inputs, and poll until a condition holds. sServer
 * holds the one running server. start stops any earlier server first, and url, request, token,
 * plan and upload need start to have run. waitFor is how tests wait on network callbacks: it runs
 * the main looper between checks so that callbacks posted to the main thread take effect.
 */
package net.selrezo.evocall;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.selrezo.evocall.prefs.LoginManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.BackendServer;

/**
 * A fresh backend stand-in for each test, on a free port, set as the app's host; and waiting for
 * the app while its network callbacks come in.
 */
final class TestBackend {

    /**
     * Null while no server runs.
     */
    private static BackendServer sServer;

    private TestBackend() {
    }

    static BackendServer start() throws Exception {
        // The default user data file, resolved against the working directory.
        return start(new File("stubs/server/users.json"));
    }

    static BackendServer start(File dataFile) throws Exception {
        stop();
        sServer = BackendServer.start(0, dataFile);
        // The host is set after the server is up, so later app requests go to this server's URL.
        LoginManager.getInstance(RuntimeEnvironment.getApplication()).setHost(sServer.getUrl());
        return sServer;
    }

    static void stop() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    static String url() {
        return sServer.getUrl();
    }

    /** the texts shown in the view tree, in order */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden views and their whole subtrees add nothing, and empty texts are skipped. The
        // order is depth-first with parents before children and children by index.
        if (view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** a request of another client: returns the response body; fails on an error status */
    static String request(String method, String path, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            // The token travels in the X-Auth header; with a null token the request goes without
            // it, as for signin.
            connection.setRequestProperty("X-Auth", token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request. Any status of 300 or more fails the test with the
        // method, path and status, so redirects fail too.
        if (connection.getResponseCode() >= 300) {
            fail(method + " " + path + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** the token of another device of the user */
    static String token(String username, String password) throws Exception {
        String body = request("POST", "/api/auth/signin", null,
                new JSONObject().put("username", username).put("password", password).toString());
        // The token is the _id of authToken in the signin response.
        return new JSONObject(body).getJSONObject("authToken").getString("_id");
    }

    /** a planned session that the user with the token plans with another user */
    static String plan(String token, String fromId, String toId, String onDate, String message) throws Exception {
        // fromId joins as the expert who starts the stream, and toId joins as the fieldclient
        // allowed to stream; the response's _id is returned.
        String body = request("POST", "/api/native/plannedsessions", token,
                "{\"participants\":[{\"user\":\"" + fromId + "\",\"deviceType\":\"mobile\",\"sessionRole\":\"expert\",\"allowedToStream\":false},"
                        + "{\"user\":\"" + toId + "\",\"deviceType\":\"desktop\",\"sessionRole\":\"fieldclient\",\"allowedToStream\":true}],"
                        + "\"message\":\"" + message + "\",\"title\":\"Session\",\"direction\":\"in\","
                        + "\"onDate\":\"" + onDate + "\",\"streamStartBy\":\"" + fromId + "\",\"sessionType\":\"p2p\"}");
        return new JSONObject(body).getString("_id");
    }

    /** uploads a file as the user with the token; returns the file's id */
    static String upload(String token, String name, byte[] content) throws Exception {
        // A multipart body with the fixed boundary "part" and a single file field, labelled
        // image/png whatever the name.
        HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getUrl() + "/api/native/files?access=mandant").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Auth", token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        connection.setDoOutput(true);
        java.io.OutputStream out = connection.getOutputStream();
        out.write(("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        // getInputStream throws an IOException on an error status, rather than failing with the
        // status as request does.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("_id");
        }
    }

    /** a small PNG image (a 2x2 red square) */
    static byte[] png() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** a one-page PDF document */
    static byte[] pdf() {
        // The PDF has three objects: the catalog, the page tree and one page with MediaBox [0 0
        // 200 300]. That is enough for ShadowPdfRenderer to report one page of 200 by 300.
        return ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 10 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time because network callbacks arrive on real threads.
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // idleFor moves the looper clock on by 50 ms and runs the tasks that fall due, while
            // the sleep gives background threads real time.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
