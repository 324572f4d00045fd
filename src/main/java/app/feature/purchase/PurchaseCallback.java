package app.feature.purchase;

/**
 * Request callback for purchase features
 */
public interface PurchaseCallback
{
}
