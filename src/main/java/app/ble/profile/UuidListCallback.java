/*
 * Receives a list of UUID strings in a single call.
 */
package app.ble.profile;

import java.util.ArrayList;

public interface UuidListCallback {

    void onUuidsFound(ArrayList<String> uuids);

}
