/*
 * Presenter contract: the settings fragment and the spinner state call these, together with
 * lifecycle hooks inherited from RequestCallbacks, to drive searching, pairing and saving.
 */
package ant.pair;

import app.permissions.RequestCallbacks;

public interface AntSettingsView extends RequestCallbacks {
    void onSaveResult(boolean result);
    void setSportiiiiPair(String value);
    void setRscPair(String value);
    void setCsPair(String value);
    void setCcPair(String value);
    void setCscPair(String value);
    void setCpPair(String value);
    void attachHost(AntScanHost host);
    void onSearchStopped();
    void saveSettings();
    void startSearch();
    void stopPairing();
}
