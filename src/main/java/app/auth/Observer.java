package app.auth;

import java.util.ArrayList;

/**
 * Receives the option list that AuthManager loads (request type 18); empty when the load fails.
 */
public interface Observer {
    void onOptionsLoaded(ArrayList<String> options);
}
