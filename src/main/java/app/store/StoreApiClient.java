/*
 * Parses JSON replies for a three-step store flow: listing the catalog, creating a cart and paying
 * for it. The until field names the step whose reply is awaited and picks the branch in
 * onResponse; onStepDone is the matching failure path. Every success or failure path for a pending
 * step sets until back to NONE. Catalog results are filtered against the presenter's feature maps
 * and pushed into the cart adapter, the cart reply feeds payForCart, and the payment reply ends in
 * onPaymentComplete. While until is NONE, both methods do nothing.
 */
package app.store;

import com.galmetix.app.gearconfig.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.feature.purchase.CartModel;
import app.feature.purchase.CatalogAdapter;
import app.feature.purchase.CheckoutPresenter;
import app.feature.purchase.PurchaseCallback;
import app.feature.purchase.PurchasePresenter;
import app.feature.purchase.PurchaseScreen;
import app.feature.purchase.PurchaseScreenImpl;
import app.store.api.ApiCallback;
import app.store.api.ApiRequest;

public final class StoreApiClient implements ApiCallback {
    /**
     * Built in the constructor with this object as its callback, so replies arrive at onResponse
     * and onStepDone.
     */
    public ApiRequest apiRequest;
    public String lastRequest = null;
    /**
     * Must hold the step of the pending request when its reply arrives. Because handled replies
     * reset it to NONE, a second reply for the same request is ignored.
     */
    public CheckoutStep until = CheckoutStep.NONE;
    /**
     * Cast to CheckoutPresenter wherever it is used, so it must be null or that type; the same
     * holds for listener2.
     */
    public Catalog listener = null;
    public CartHost listener2 = null;
    public String apiKey = null;

    @Override
    public void onStepDone(String error) {
        if (until == CheckoutStep.CATALOG_LIST) {
            // Reset first, so a second call for the same failure finds NONE and does nothing.
            until = CheckoutStep.NONE;
            if (listener != null) {
                CheckoutPresenter cPresenter = (CheckoutPresenter) listener;
                if (cPresenter.cartItems != null) {
                    cPresenter.cartItems.clear();
                }

                // Empties the adapter and clears the selection so that no rows from an earlier
                // catalog remain. A failure toast is shown only if a screen exists and the
                // fragment is still attached to an activity.
                if (cPresenter.view != null) {
                    PurchasePresenter presenter = (PurchasePresenter) cPresenter.view;
                    CartModel model2 = presenter.cart;
                    if (model2 != null) {
                        if (model2.adapter != null) {
                            model2.adapter.clear();
                            model2.adapter.notifyDataSetChanged();
                        }

                        model2.selectedItem = null;
                        if (presenter.screen != null && presenter.fragment.getActivity() != null) {
                            PurchaseScreen screen = presenter.screen;
                            ((PurchaseScreenImpl) screen).showToast(presenter.fragment.getActivity().getString(R.string.feature_update_catalog_get_failed),
                                    presenter.fragment.getActivity());
                        }
                    }
                }
            }
            return;
        }
        // Cart and payment failures both end in onPaymentError on the PurchasePresenter behind
        // listener2's view.
        if (until == CheckoutStep.CHECKOUT_CART) {
            until = CheckoutStep.NONE;
            if (listener2 != null) {
                PurchaseCallback callback = ((CheckoutPresenter) listener2).view;
                if (callback != null) {
                    ((PurchasePresenter) callback).onPaymentError();
                }
            }
            return;
        }
        if (until == CheckoutStep.CHECKOUT_PAY) {
            until = CheckoutStep.NONE;
            if (listener2 != null) {
                PurchaseCallback callback = ((CheckoutPresenter) listener2).view;
                if (callback != null) {
                    ((PurchasePresenter) callback).onPaymentError();
                }
            }
        }
    }

    @Override
    public void onResponse(String response) {
        // A null response and text that is not valid JSON both reach onStepDone with the same
        // fixed status string.
        JSONObject result = null;
        if (response != null) {
            try {
                result = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (result == null) {
            onStepDone("{'status': 'Unable to parse request result'}");
            return;
        }

        String status;
        if (until == CheckoutStep.CATALOG_LIST) {
            ArrayList<Catalog.CatalogItem> items = new ArrayList<>();

            try {
                // A missing key or wrong type in any item throws and abandons the whole list, so a
                // partial catalog is never delivered. For example, one item that lacks
                // thumbnailurl fails every item.
                JSONArray list = result.getJSONArray("items");
                for(int index = 0; index < list.length(); ++index) {
                    JSONObject item = list.getJSONObject(index);
                    JSONArray features = item.getJSONArray("featurelist");
                    ArrayList<Integer> list3 = new ArrayList<>();
                    for (int ft = 0; ft < features.length(); ft ++) {
                         list3.add(features.getInt(ft));
                    }

                    // The sku, imageurl and thumbnailurl keys must be present even though
                    // CatalogItem discards their values.
                    items.add(new Catalog.CatalogItem(item.getInt("id"), item.getString("sku"),
                            item.getString("name"), item.getString("description"),
                            item.getString("imageurl"), item.getString("thumbnailurl"),
                            (float)item.getDouble("itemprice"), list3));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onStepDone("{'status': 'Unable to parse request result'}");
                return;
            }

            until = CheckoutStep.NONE;
            // The step is already consumed here, even when no listener is set to receive the
            // items.
            if (listener == null) {
                return;
            }
            CheckoutPresenter cPresenter = (CheckoutPresenter) listener;
            ArrayList<Integer> enabledFeatures = new ArrayList<>();

            // Feature maps must hold Integer values under feature_status and feature_id, because
            // the casts unbox them, and a status of 0 marks a feature to collect. For example,
            // entries {id 4, status 0} and {id 7, status 1} give [4].
            if (cPresenter.items != null && cPresenter.items.size() > 0) {
                for (HashMap<String, Object> map : cPresenter.items) {
                    if ((int)map.get("feature_status") == 0) {
                        enabledFeatures.add((int)map.get("feature_id"));
                    }
                }
            }
            // only catalog items that cover one of the collected features are offered
            if (enabledFeatures.size() > 0 && items.size() > 0) {
                // Reached only when both lists are non-empty; otherwise cartItems is left
                // untouched and keeps its previous contents.
                if (cPresenter.cartItems != null) {
                    cPresenter.cartItems.clear();
                    // An item is kept when any of its feature ids is in enabledFeatures. With
                    // enabled [4], an item listing [2, 4] is added and one listing [7] is not.
                    for (Catalog.CatalogItem item : items) {
                        boolean priced = false;
                        for (Integer featureId : enabledFeatures) {
                            ArrayList<Integer> featureList = item.featureIds;
                            if (featureList.size() > 0 && featureList.contains(featureId)) {
                                priced = true;
                                break;
                            }
                        }

                        if (priced) {
                            cPresenter.cartItems.add(item);
                        }
                    }
                }
            }

            // The adapter is rebuilt from presenter.checkoutPresenter.cartItems with every row
            // unselected. The selection is cleared first so it cannot point at a removed row.
            if (cPresenter.view != null) {
                PurchasePresenter presenter = (PurchasePresenter) cPresenter.view;
                CartModel model2 = presenter.cart;
                if (model2 != null) {
                    if (model2.adapter != null) {
                        model2.adapter.clear();
                        model2.adapter.notifyDataSetChanged();
                    }
                    model2.selectedItem = null;

                    List<Catalog.CatalogItem> cartItems = presenter.checkoutPresenter.cartItems;
                    if (cartItems != null && model2.adapter != null) {
                        for (Catalog.CatalogItem cartItem : cartItems) {
                            CatalogAdapter.CatalogItem row = new CatalogAdapter.CatalogItem();
                            row.product = cartItem;
                            row.selected = false;
                            model2.adapter.add(row);
                        }
                        model2.adapter.notifyDataSetChanged();
                    }

                    if (presenter.screen != null) {
                        // Computed after the rows are added, so the total reflects the new list.
                        float total = presenter.cart.computeTotal();
                        ((PurchaseScreenImpl) presenter.screen).showTotalPrice(total);
                    }
                }
            }
        }
        else if (until == CheckoutStep.CHECKOUT_CART) {
            int cartId;
            float total;
            try {
                status = result.getString("status");
                // Any status other than "ok" hands the raw response to onStepDone, which reports a
                // payment error.
                if (!"ok".equals(status)) {
                    onStepDone(response);
                    return;
                }

                // Both cartid and total must parse, and the double total is narrowed to float
                // before it is passed on.
                cartId = result.getInt("cartid");
                total = (float) result.getDouble("total");

            } catch (JSONException e) {
                e.printStackTrace();
                onStepDone("{'status': 'Unable to parse request result'}");
                return;
            }

            // The reply is consumed even when listener2 is null.
            until = CheckoutStep.NONE;
            if (listener2 == null) {
                return;
            }
            ((CheckoutPresenter) listener2).payForCart(total, cartId);
        }
        else if (until == CheckoutStep.CHECKOUT_PAY) {
            try {
                status = result.getString("status");
                if (!"ok".equals(status)) {
                    // This status ends the step without calling onPaymentComplete or
                    // onPaymentError. If paymentkey is missing, the exception reaches the catch
                    // below, but until is already NONE, so onStepDone does nothing.
                    if ("requires_action".equals(status)) {
                        until = CheckoutStep.NONE;
                        if (listener2 == null) {
                            return;
                        }
                        // the key has to be present, its value is not used further
                        result.getString("paymentkey");
                        return;
                    }

                    onStepDone(response);
                    return;
                }

                // Only the status "ok" reaches this success path.
                until = CheckoutStep.NONE;
                if (listener2 == null) {
                    return;
                }

                ((CheckoutPresenter) listener2).onPaymentComplete();
            } catch (JSONException e) {
                e.printStackTrace();
                onStepDone("{'status': 'Unable to parse request result'}");
            }
        }
    }

    /**
     * NONE means no reply is awaited; onResponse and onStepDone ignore calls in that state.
     */
    public enum CheckoutStep {
        CATALOG_LIST,
        CHECKOUT_CART,
        CHECKOUT_PAY,
        NONE
    }

    /**
     * Only chooses a constructor branch and is not stored.
     */
    public enum Environment2 {
        DEMO,
        PROD
    }

    /**
     * apiRequest is set on both branches, so it is never null after construction.
     */
    public StoreApiClient(Environment2 env) {
        // both environments use the same endpoint
        if (env == Environment2.DEMO) {
            this.apiRequest = new ApiRequest("https://portal.vendor.example/api/v1", this);
        }
        else {
            this.apiRequest = new ApiRequest("https://portal.vendor.example/api/v1", this);
        }
    }
}
