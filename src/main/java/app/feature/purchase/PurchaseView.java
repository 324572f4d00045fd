package app.feature.purchase;

import java.util.HashMap;
import java.util.List;

import app.permissions.RequestCallbacks;

/**
 * View operations for purchase features
 */
public interface PurchaseView extends RequestCallbacks
{
    /** Choose whether the selected item should be part of the cart */
    void toggleItem(int itemIndex);

    /** Check out the currently selected cart items. */
    void checkout();

    /** Set the items available for selection in cart */
    void setItems(List<HashMap<String, Object>> items);

    /** The product ID and the serial number need to be set for checkout. */
    void setCheckoutIds( String serialNumber,
                         String productId );
}
