/*
 * The actions the scale dialogs invoke, plus the inherited request lifecycle callbacks.
 */
package app.flight.troubleshoot;

import app.permissions.RequestCallbacks;

public interface ScaleActions extends RequestCallbacks
{
    void setScaleFactor(float scale);
    void openHelpArticle();
}
