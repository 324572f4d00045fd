package app.power.settings.ui;

/**
 * This represents the view for the Power settings screen. The presenter refers to the view through this type.
 */

public interface PowerSettingsView
{
}
