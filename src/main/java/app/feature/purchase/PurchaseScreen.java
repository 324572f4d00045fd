package app.feature.purchase;

/**
 * Functions that interacts with the UI
 */
public interface PurchaseScreen
{
}
