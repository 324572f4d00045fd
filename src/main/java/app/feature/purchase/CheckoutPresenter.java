/*
 * Drives the store client through checkout steps on behalf of a purchase presenter. Construction
 * authorizes the client, registers this object as both of its listeners and requests the default
 * catalog at once, so each new instance starts a network call. Before each request the client's
 * step marker is set and the client key is copied onto the request, then the request is sent. When
 * the client has no request handler, the step is closed through onStepDone with a status message
 * instead. Payment outcomes are reported to the presenter held in view, which must be a
 * PurchasePresenter for the casts to succeed.
 */
package app.feature.purchase;

import com.galmetix.app.gearconfig.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.store.Catalog;
import app.store.CartHost;
import app.store.StoreApiClient;
import app.store.api.ApiRequest;

/**
 * Helper class for checking out purchases
 */
public class CheckoutPresenter implements Catalog, CartHost
{
    // Methods
    public CheckoutPresenter( StoreApiClient api,
                              PurchaseCallback view )
    {
        this.view = view;
        this.client = api;

        // Authorize the store client and its request handler
        api.apiKey = "YOUR_STORE_API_KEY";
        ApiRequest apiRequest = api.apiRequest;
        if (apiRequest != null)
        {
            apiRequest.apiKey = "YOUR_STORE_API_KEY";
        }

        this.client.listener = this;
        this.client.listener2 = this;

        // Request the default catalog
        this.client.until = StoreApiClient.CheckoutStep.CATALOG_LIST;
        if (this.client.apiRequest != null)
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("catalogid", "-1");
            ApiRequest request = this.client.apiRequest;
            request.apiKey = this.client.apiKey;
            request.send("GET", request.catalogUrl, params, null);
        }
        else
        {
            this.client.onStepDone("{'status': 'Unable to get default catalog'}");
        }
    }

    /** 
     * Checkout callback: a free cart is paid directly, otherwise a payment error is reported
     */
    public void payForCart(float totalPrice,
                           int transactionId)
    {
        // Only an exact zero total is paid here, with an empty card token: a total of 0.0 posts
        // the payment, while 4.99 reports a payment error to the presenter.
        if (totalPrice == 0.0)
        {
            if (client != null)
            {
                client.until = StoreApiClient.CheckoutStep.CHECKOUT_PAY;
                if (client.apiRequest != null)
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("prodid", productId);
                    params.put("serialnumber", serialNumber);
                    params.put("cartid", String.valueOf(transactionId));
                    params.put("cardtoken", "");
                    ApiRequest request = client.apiRequest;
                    request.apiKey = client.apiKey;
                    request.send("POST", request.paymentUrl, params, null);
                }
                else
                {
                    client.onStepDone("{'status': 'Unable to make a checkout purchase request'}");
                }
            }
        }
        else if (view != null)
        {
            ((PurchasePresenter)view).onPaymentError();
        }
    }

    /**
     * Callback for when the payment request is completed
     */
    public void onPaymentComplete()
    {
        // Notify view when completed payment process
        if (view != null)
        {
            PurchasePresenter mainPresenter = (PurchasePresenter)view;
            // Progress is hidden and the success toast shown only while a screen exists and the
            // fragment is attached to an activity.
            if (mainPresenter.screen != null && mainPresenter.fragment.getActivity() != null)
            {
                ((PurchaseScreenImpl)mainPresenter.screen).hideProgress();
                String message = mainPresenter.fragment.getActivity()
                        .getString(R.string.feature_update_payment_successful);
                ((PurchaseScreenImpl)mainPresenter.screen).showToast(message, mainPresenter.fragment.getActivity());
            }

            // Pop self from fragment manager to view behind since purchase is complete.
            if (mainPresenter.fragment != null)
            {
                mainPresenter.fragment.getParentFragmentManager().popBackStack();
            }
        }
    }

    // Members
    public List<HashMap<String, Object>> items     = new ArrayList<HashMap<String, Object>>();
    /**
     * Copy of the presenter's catalog list, appended when the presenter rebuilds its checkout
     * state.
     */
    public List<Catalog.CatalogItem>     cartItems = new ArrayList<>();
    public StoreApiClient                    client = null;
    public PurchaseCallback                        view   = null;

    /**
     * Both stay null until PurchasePresenter.checkout sets them; payForCart sends them as prodid
     * and serialnumber.
     */
    public String                        serialNumber = null;
    public String                        productId    = null;
}
