/*
 * Holds the purchase screen's catalog adapter and the last toggled item, and sums the prices of
 * the entries marked selected.
 */
package app.feature.purchase;

import android.content.Context;

import com.galmetix.app.gearconfig.R;

public class CartModel
{
    public CartModel(Context context)
    {
        adapter = new CatalogAdapter(context, R.layout.catalog_list_item);
    }

    /**
     * Computes the total price for all included products.
     */
    public float computeTotal()
    {
        // Starts at zero, so a missing or empty adapter totals 0; selected prices 1.50 and 2.00
        // with an unselected 3.00 give 3.50.
        float sum = 0.0f;
        if (adapter != null)
        {
            for (int i = 0; i < adapter.getCount(); i++)
            {
                CatalogAdapter.CatalogItem item = adapter.getItem(i);
                if (item.selected) { sum += item.product.price; }
            }
        }

        return sum;
    }

    // Members
    public CatalogAdapter adapter = null;
    public CatalogAdapter.CatalogItem selectedItem = null;
}
