/*
 * Callback base for HttpClient.execute. Subclasses must implement onSuccess, and onError by
 * default only logs the status code and the error text.
 */
package callback;

import response.HttpResponse;

import util.AppLogger;

/** The result of an HttpClient request, called on the main thread. */
public abstract class StringCallback {

    public void onError(HttpResponse<String> response) {
        AppLogger.getInstance().debug("request failed: " + response.getError().getCode() + " " + response.getMessage());
    }

    public abstract void onSuccess(HttpResponse<String> response);
}
