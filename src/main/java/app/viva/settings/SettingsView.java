/*
 * Marker interface for the settings view; SettingsPresenterImpl casts it to SettingsViewHolder.
 */
package app.viva.settings;

public interface SettingsView {
}
