/*
 * Immutable result built by HttpClient.request. body is non-null only for a 2xx reply, and message
 * holds the failure text, which is null on success.
 */
package response;

/** A reply of HttpClient; error and status message are never null. */
public class HttpResponse<T> {
    private final T body;
    private final String message;
    private final String statusMessage;
    private final HttpError error;

    public HttpResponse(T body, int code, String statusMessage, String message) {
        this.body = body;
        this.error = new HttpError(code);
        // A null status message, as after an IOException with no message, becomes the empty
        // string.
        this.statusMessage = statusMessage == null ? "" : statusMessage;
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public String getMessage() {
        return message;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public HttpError getError() {
        return error;
    }

    /** The HTTP status code, or -1 when no reply came. */
    public static class HttpError {
        private final int code;

        HttpError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
