package app.store.api;

/**
 * Receives the outcome of an ApiRequest on the main looper: the response body, or a status text
 * when the request could not be made or failed.
 */
public interface ApiCallback {
    void onResponse(String response);

    void onStepDone(String error);
}
