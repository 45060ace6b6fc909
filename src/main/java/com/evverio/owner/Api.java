/*
 * Sends JSON requests with OkHttp on one background thread and hands the parsed result or a
 * Failure back on the Android main thread through Callback. send reads the current base and token,
 * builds the request with request(), executes it, and reads the body through the size-capped
 * read(). Non-2xx responses are turned into user-facing text by FriendlyErrors. Each call carries
 * its own Trace as a request tag, which the client's event-listener factory returns so DNS, peer,
 * proxy and TLS details are recorded per call. close() cancels calls and stops the worker, so no
 * new send can run after it.
 */
package com.evverio.owner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Small JSON client. Redirects are not followed and failed connections are not retried.
 */
final class Api {
    /**
     * Runs on the main thread with exactly one argument non-null: data on a 2xx response, error
     * otherwise.
     */
    interface Callback { void done(JSONObject data, Failure error); }

    /**
     * status is the HTTP code for server rejections and 0 for everything that never produced a
     * usable response (bad address, oversized body, transport or parse errors); the message is
     * already user-facing.
     */
    static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * A single worker runs requests one at a time in submission order, so a slow call delays every
     * later one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * callTimeout caps the whole call, including reading the body. The listener factory returns the
     * request's Trace tag, which request() always attaches, so each call reports into its own
     * Trace object.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(65, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(75, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .eventListenerFactory(call -> call.request().tag(Trace.class))
        .build();
    private final Context context;
    /**
     * send copies these when it is called, so changing them later affects only requests sent
     * afterwards.
     */
    String base = "", token = "";

    Api(Context context) {
        // The application context is kept so that the client never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * One instance per call; a field keeps its default text if the matching event never fires for
     * that call, e.g. tls stays "unknown" on plain HTTP.
     */
    private static final class Trace extends EventListener {
        String dns = "not resolved", peer = "not recorded", tls = "unknown", proxy = "unknown";

        @Override public void dnsEnd(Call call, String domain, List<InetAddress> addresses) {
            StringBuilder out = new StringBuilder();
            // Only the first four addresses are kept; six resolved addresses give the first four,
            // separated by commas.
            for (int i = 0; i < Math.min(addresses.size(), 4); i++) {
                if (i > 0) out.append(", ");
                out.append(addresses.get(i).getHostAddress());
            }
            dns = out.toString();
        }
        @Override public void connectStart(Call call, InetSocketAddress address, Proxy selected) {
            peer = address.getAddress() == null ? "unresolved" : address.getAddress().getHostAddress();
            proxy = selected.type().name();
        }
        @Override public void secureConnectEnd(Call call, Handshake handshake) {
            if (handshake != null) tls = handshake.tlsVersion().javaName();
        }
        String report(String protocol) {
            return "Client: OkHttp · " + protocol + " · " + tls +
                "\nDNS: " + dns + "\nConnected address: " + peer + "\nProxy: " + proxy;
        }
    }

    private String networkInfo() {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps == null) return "Network: no active connection";
            String type = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "VPN"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobile data" : "other";
            return "Network: " + type + " · validated=" +
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) +
                " · captive portal=" + caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        } catch (Exception ignored) {
            return "Network: unavailable";
        }
    }

    /** Builds an authenticated JSON request. Empty POST/PUT/PATCH bodies are sent explicitly. */
    private Request request(String method, String path, JSONObject payload, String idempotencyKey,
                            String endpoint, String token, String requestId, Trace trace) throws Failure {
        // The path is appended to the endpoint as raw text, so ".../index.php" plus "/auth/login"
        // gives ".../index.php/auth/login". If the URL is malformed or is not HTTPS in a non-debug
        // build, the request fails with status 0 before anything is sent.
        HttpUrl url = HttpUrl.parse(endpoint + path);
        if (url == null || (!url.isHttps() && !BuildConfig.DEBUG))
            throw new Failure(0, "Use a secure HTTPS backend address");
        // The tag is keyed by Trace.class, which is the key the client's listener factory looks
        // up.
        Request.Builder builder = new Request.Builder()
            .url(url)
            .tag(Trace.class, trace)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .header("User-Agent", "F-Manage/1.17.2-test Android")
            .header("X-Client-Request-ID", requestId);
        // With an empty token, no Authorization header is sent at all.
        if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        if (idempotencyKey != null) builder.header("Idempotency-Key", idempotencyKey);
        RequestBody body = payload == null ? null : RequestBody.create(
            MediaType.get("application/json; charset=utf-8"),
            payload.toString().getBytes(StandardCharsets.UTF_8));
        // OkHttp rejects these methods without a body, so a missing payload becomes a zero-length
        // JSON body.
        if (body == null && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")))
            body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), new byte[0]);
        return builder.method(method, body).build();
    }

    /**
     * Buffers the body in 4 KB chunks and decodes it as UTF-8 whatever the Content-Type says. A
     * chunk that would push the total past 10,000,000 bytes aborts with a status-0 Failure, e.g.
     * 9,999,000 bytes buffered plus 4,096 more throws. A null body yields "".
     */
    private static String read(Response response) throws Exception {
        if (response.body() == null) return "";
        try (InputStream stream = response.body().byteStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                if (output.size() + read > 10_000_000)
                    throw new Failure(0, "We couldn’t load this information. Please try again later.");
                output.write(chunk, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    void send(String method, String path, JSONObject body, String key, Callback done) {
        // Capture the current backend address and token before the work is queued.
        final String endpoint = base, authToken = token;
        executor.execute(() -> {
            JSONObject data = null;
            Failure error = null;
            // A fresh random ID is created for each call and sent as X-Client-Request-ID.
            final String requestId = UUID.randomUUID().toString();
            Trace trace = new Trace();
            // try-with-resources closes the response even when reading or parsing throws.
            try (Response response = client.newCall(request(method, path, body, key, endpoint,
                    authToken, requestId, trace)).execute()) {
                String raw = read(response);
                int status = response.code();
                // An empty success body, e.g. from a 204, becomes an empty object. A body that is
                // not a JSON object throws and ends up in the generic catch below.
                if (response.isSuccessful()) data = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                else {
                    String serverMessage = "";
                    try {
                        // Only a string "detail" member is passed on; HTML or other non-JSON error
                        // bodies leave serverMessage empty.
                        Object detail = new JSONObject(raw).opt("detail");
                        if (detail instanceof String) serverMessage = (String) detail;
                    } catch (Exception ignored) {}
                    String message = FriendlyErrors.http(status, path, serverMessage);
                    // Without a server detail the user also gets a report to copy for diagnosis.
                    if (serverMessage.isEmpty()) message += "\n\n" + NetworkDiagnostics.describe(status, method, path,
                        response.header("Content-Type"), response.header("X-Request-ID"), requestId) + "\n" +
                        trace.report(response.protocol().toString()) + "\n" + networkInfo();
                    error = new Failure(status, message);
                }
            } catch (Failure failure) { error = failure;
            } catch (Exception network) {
                // I/O errors, timeouts and cancellation by close() all collapse into the status-0
                // connection message.
                error = new Failure(0, FriendlyErrors.connection());
            }
            final Failure finalError = error;
            final JSONObject finalData = data;
            // The result is copied into final locals for the lambda and posted so the callback
            // runs on the UI thread.
            main.post(() -> done.done(finalData, finalError));
        });
    }

    void close() {
        // Cancels in-flight calls, drops pooled connections and stops the worker thread.
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        // shutdownNow drops tasks still in the queue, so their callbacks never run. A call already
        // running ends with a connection Failure. Any later send throws
        // RejectedExecutionException.
        executor.shutdownNow();
    }
}
