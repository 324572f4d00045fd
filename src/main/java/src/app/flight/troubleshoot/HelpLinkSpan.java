/*
 * A clickable text span that asks the view's current controller to open the help article when
 * tapped.
 */
package app.flight.troubleshoot;

import android.text.style.ClickableSpan;
import android.view.View;

public class HelpLinkSpan extends ClickableSpan
{
    public final ScaleDialogView view;

    public HelpLinkSpan(ScaleDialogView view)
    {
        this.view = view;
    }

    @Override
    public void onClick(View widget)
    {
        // Reads the controller at tap time, so once releaseViews has cleared it the tap does
        // nothing.
        ScaleActions action = view.controller;
        if(action != null) {
            action.openHelpArticle();
        }
    }
}
