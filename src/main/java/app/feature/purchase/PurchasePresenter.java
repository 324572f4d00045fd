/*
 * Presenter for the purchase screen: keeps the cart model, reacts to list taps and the checkout
 * button, and turns checkout results into progress changes and toasts. The fragment calls setItems
 * and setCheckoutIds and then onRequestCancelled. That call builds the cart, attaches its adapter
 * to the list and creates a production store client with a CheckoutPresenter, and toggleItem and
 * checkout depend on this setup. onRequestStarted drops the fragment and screen references when
 * the fragment is destroyed.
 */
package app.feature.purchase;

import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.store.Catalog;
import app.store.StoreApiClient;
import app.store.api.ApiRequest;

public class PurchasePresenter implements PurchaseView, PurchaseCallback
{
    // Methods
    public PurchasePresenter( Fragment fragment,
                              PurchaseScreen screen )
    {
        this.screen = screen;
        this.fragment = fragment;
    }

    // PurchaseView implementation
    @Override
    public void toggleItem(int itemIndex)
    {
        if (cart != null)
        {
            // The tapped entry becomes selectedItem; tapping an entry that is already in the cart
            // takes it out.
            cart.selectedItem =
                    (cart.adapter != null ? cart.adapter.getItem(itemIndex) : null);
            if (cart.selectedItem != null)
            {
                cart.selectedItem.selected = !cart.selectedItem.selected;
            }

            // Redraws the rows so the tapped row's icon matches its new state before the total is
            // shown.
            cart.adapter.notifyDataSetChanged();

            if (screen != null)
            {
                // The total is recomputed from every entry rather than adjusted by the toggled
                // price.
                float total = cart.computeTotal();
                ((PurchaseScreenImpl)screen).showTotalPrice(total);
            }
        }
    }

    @Override
    public void checkout()
    {
        if (cart != null)
        {
            // Get the selected items as a CatalogItem list
            List<CatalogAdapter.CatalogItem> selectedItems = null;
            if (cart.adapter != null)
            {
                selectedItems = new ArrayList<>();
                for (int i = 0; i < cart.adapter.getCount(); i++)
                {
                    CatalogAdapter.CatalogItem item = cart.adapter.getItem(i);
                    if (item.selected) { selectedItems.add(item); }
                }
            }

            // With no entry selected, or no adapter, nothing is sent; the no-items toast appears
            // when a screen and activity are present.
            if (selectedItems != null && selectedItems.size() != 0)
            {
                // Start checkout process
                String message = fragment.getActivity()
                        .getString(R.string.feature_update_checkout_processing);
                ((PurchaseScreenImpl)screen).showProgress(message);

                // Wait for server status.
                if (serialNumber != null && productId != null)
                {
                    // Repack the selected items back into a Catalog.CatalogItem list
                    List<Catalog.CatalogItem> productList = new ArrayList<>();
                    for (CatalogAdapter.CatalogItem item : selectedItems)
                    {
                        productList.add(item.product);
                    }

                    // The ids are copied onto the checkout presenter so that its later payment
                    // request can send them.
                    checkoutPresenter.serialNumber = serialNumber;
                    checkoutPresenter.productId = productId;
                    StoreApiClient api = checkoutPresenter.client;
                    if (api != null && checkoutPresenter.view != null)
                    {
                        api.until = StoreApiClient.CheckoutStep.CHECKOUT_CART;
                        if (api.apiRequest != null)
                        {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("prodid", productId);
                            params.put("serialnumber", serialNumber);
                            for (int i = 0; i < productList.size(); i++)
                            {
                                // Selected products are numbered from one: selecting products with
                                // ids 12 and 40 sends feature1=12 and feature2=40.
                                params.put("feature" + String.valueOf(i + 1),
                                        String.valueOf(productList.get(i).id));
                            }
                            ApiRequest request = api.apiRequest;
                            request.apiKey = api.apiKey;
                            // The progress dialog shown above stays open after sending;
                            // onCheckoutSuccess, onPaymentError or onPaymentComplete hide it.
                            request.send("POST", request.checkoutUrl, params, null);
                            return;
                        }
                        // Without a request handler, the step is closed through the client with a
                        // status message instead of sending.
                        api.onStepDone("{'status': 'Unable to checkout the catalog items'}");
                        return;
                    }
                    ((PurchasePresenter)checkoutPresenter.view).onCheckoutSuccess();
                    return;
                }

                // Reached when either checkout id is null: progress is hidden and an error toast
                // is shown.
                String errorMessage = fragment.getActivity()
                        .getString(R.string.feature_update_checkout_error);
                ((PurchaseScreenImpl)screen).hideProgress();
                ((PurchaseScreenImpl)screen).showToast(errorMessage, fragment.getActivity());
            }
            else if (screen != null && fragment.getActivity() != null)
            {
                // Prompt the user that no items were selected
                String message = fragment.getActivity()
                        .getString(R.string.feature_update_no_item_checkout);
                ((PurchaseScreenImpl)screen).showToast(message, fragment.getActivity());
            }
        }
    }

    @Override
    public void setItems(List<HashMap<String, Object>> items)
    {
        if (items != null)
        {
            // Copies the list, so later changes to the caller's list leave the presenter's
            // unchanged; a null argument keeps the current list.
            this.items = new ArrayList<>();
            this.items.addAll(items);
        }
    }

    @Override
    public void setCheckoutIds( String serialNumber,
                                String productId )
    {
        this.serialNumber = serialNumber;
        this.productId = productId;
    }


    // Checkout results
    public void onCheckoutSuccess()
    {
        // Both outcome handlers act only while a screen is set and the fragment is attached to an
        // activity.
        if (screen != null && fragment.getActivity() != null)
        {
            ((PurchaseScreenImpl)screen).hideProgress();
            String message = fragment.getActivity().getString(R.string.feature_update_checkout_success);
            ((PurchaseScreenImpl)screen).showToast(message, fragment.getActivity());
        }
    }


    public void onPaymentError()
    {
        if (screen != null && fragment.getActivity() != null)
        {
            ((PurchaseScreenImpl)screen).hideProgress();
            String message = fragment.getActivity().getString(R.string.feature_update_payment_error);
            ((PurchaseScreenImpl)screen).showToast(message, fragment.getActivity());
        }
    }


    // RequestCallbacks implementation
    @Override
    public void onRequestStarted()
    {
        // Release references to the fragment and screen
        fragment = null;
        screen = null;
    }

    @Override
    public void onRequestFinished()
    {
        // Not implemented
    }

    @Override
    public void onRequestCancelled()
    {
        // Reset screen appearance
        cart = new CartModel(fragment.getActivity());
        // The screen's list shows the same adapter the cart totals, so taps, redraws and totals
        // all use one set of entries.
        adapter = cart.adapter;

        // Update list items in the view
        if (screen != null)
        {
            ((PurchaseScreenImpl)screen).updateTitle();
            ActionBar actionBar = ((AppCompatActivity)fragment.getActivity()).getSupportActionBar();
            // false marks the screen as not at the root, so the action bar shows the up button.
            if (fragment != null && actionBar != null)
            {
                ((PurchaseScreenImpl)screen).updateActionBar(false, actionBar);
            }
            ListView itemList = ((PurchaseScreenImpl)screen).itemList;
            if (itemList != null)
            {
                itemList.setAdapter(adapter);
            }
        }

        // Set up checkout process
        client = new StoreApiClient(StoreApiClient.Environment2.PROD);
        // Constructing the CheckoutPresenter sends the default catalog request at once and makes
        // this presenter its view.
        checkoutPresenter = new CheckoutPresenter(client, this);
        // The catalog items copied by setItems are appended to the checkout presenter's list.
        checkoutPresenter.items.addAll(items);
    }


    // Members
    public Fragment      fragment       = null;
    public PurchaseScreen    screen         = null;
    public CartModel         cart           = null;
    /**
     * Same adapter as cart.adapter, kept so it can be attached to the screen's list.
     */
    public CatalogAdapter    adapter        = null;

    // Catalog list available during cart checkout
    public List<HashMap<String, Object>> items          = null;

    // Keep track of checkout information for API request
    public StoreApiClient                    client       = null;
    public CheckoutPresenter                 checkoutPresenter   = null;
    /**
     * Set by setCheckoutIds; checkout reports an error while either is null.
     */
    public String                        serialNumber;
    public String                        productId;
}
