/*
 * Callbacks for the start, normal end and cancellation of a request.
 */
package app.permissions;

public interface RequestCallbacks {

    void onRequestStarted();

    void onRequestFinished();

    void onRequestCancelled();

}
