/*
 * Builds a one-shot HTTP request: get() creates it, the builder calls fill in its fields, and
 * execute() runs it on a new thread. The request is retried until a body arrives or retryCount
 * extra attempts are used up. Each attempt opens a fresh HttpURLConnection, posts the JSON body
 * when one is set, and turns every outcome into an HttpResponse whose body is null on failure. The
 * final response goes to the callback on the main looper, so callbacks may update views.
 */
package http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cache.CacheMode;
import callback.StringCallback;
import response.HttpResponse;

/** A request built by get(url): sent off the main thread, answered on it. A JSON body is posted. */
public class HttpClient {
    /**
     * One main-looper Handler, shared by every request, delivers the callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private String jsonBody;
    private int retryCount;

    private HttpClient(String url) {
        this.url = url;
    }

    public static HttpClient get(String url) {
        return new HttpClient(url);
    }

    public HttpClient tag(Object tag) {
        return this;
    }

    public HttpClient retryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public HttpClient setJsonBody(String json) {
        this.jsonBody = json;
        return this;
    }

    public HttpClient cache(CacheMode mode) {
        return this;
    }

    public void execute(StringCallback callback) {
        new Thread(() -> {
            HttpResponse<String> response = null;
            // Example: retryCount 2 allows up to three attempts, and the loop stops as soon as a
            // body is non-null. With retryCount 0 the request runs once.
            for (int i = 0; i <= retryCount && (response == null || response.getBody() == null); i++) {
                response = request();
            }
            // A separate effectively final variable is needed because the lambda below cannot
            // capture the variable reassigned in the loop.
            HttpResponse<String> result = response;
            mainHandler.post(() -> {
                // A 2xx reply with an empty body still counts as success, since the body is an
                // empty string and not null.
                if (result.getBody() != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result);
                }
            });
        }).start();
    }

    private HttpResponse<String> request() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The timeouts are five seconds to connect and ten seconds per read. A timeout
            // surfaces as an IOException and becomes code -1.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            if (jsonBody != null) {
                // setDoOutput makes HttpURLConnection send a POST, so a request with a body is a
                // POST and one without is a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // A non-2xx reply keeps its status code but gives a null body, which counts as a
            // failure and leads to another attempt.
            if (code < 200 || code >= 300) {
                return new HttpResponse<>(null, code, connection.getResponseMessage(), "HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // The body is decoded as UTF-8 whatever charset the reply declares.
                return new HttpResponse<>(body.toString("UTF-8"), code, connection.getResponseMessage(), null);
            }
        } catch (IOException e) {
            return new HttpResponse<>(null, -1, e.getMessage(), e.toString());
        } finally {
            // disconnect runs on every path, including the early return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
