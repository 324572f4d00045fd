/*
 * Adapts cart entries for a list view, where each entry pairs a store catalog product with a
 * selected flag. Each row is inflated from the layout given at construction, and its child views
 * are cached in a holder stored as the view tag. The row then shows the product's name,
 * description, price and an icon for whether the entry is selected. Item ids come from the product
 * id, which lets the list keep rows stable across changes.
 */
package app.feature.purchase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;

import java.util.Locale;

import app.store.Catalog;

public class CatalogAdapter extends ArrayAdapter<CatalogAdapter.CatalogItem>
{
    // Catalog item with selectable option for cart
    public static class CatalogItem
    {
        /**
         * Flipped by the presenter on each tap; it decides both the row icon and whether the price
         * counts toward the cart total.
         */
        public boolean selected;
        public Catalog.CatalogItem product;
    }

    // Catalog list item holder
    public static class CatalogViewHolder
    {
        public ImageView thumb           = null;
        public TextView  nameText        = null;
        public TextView  descriptionText = null;
        public TextView  priceText       = null;
    }

    // Members
    public int layoutRes;
    public LayoutInflater inflater;

    // Methods
    public CatalogAdapter( Context context,
                           int resource )
    {
        super(context, resource);

        layoutRes = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position)
    {
        CatalogAdapter.CatalogItem item = getItem(position);
        // Uses the product id so ids agree with hasStableIds; a null entry falls back to the base
        // adapter's id.
        return (item != null ? item.product.id : super.getItemId(position));
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CatalogViewHolder holder;
        if (convertView == null)
        {
            // Using a view holder to store references to all of the children
            convertView = inflater.inflate(layoutRes, null);
            // Child lookups happen once per inflated row; recycled rows read the holder back from
            // the tag instead of searching again.
            holder = new CatalogViewHolder();
            holder.nameText        = convertView.findViewById(R.id.itemname);
            holder.descriptionText = convertView.findViewById(R.id.itemdescr);
            holder.priceText       = convertView.findViewById(R.id.itemprice);
            holder.thumb           = convertView.findViewById(R.id.itemthumb);
            convertView.setTag(holder);
        }
        else
        {
            // Re-use the existing view holder
            holder = (CatalogViewHolder)convertView.getTag();
        }

        // Bind the product details and its selection icon
        CatalogItem item = getItem(position);
        if (item != null && holder != null)
        {
            Catalog.CatalogItem product = item.product;
            holder.nameText.setText(product.name);
            holder.descriptionText.setText(product.description);
            // Two decimals in the device locale, so 3.5 shows as 3.50, or as 3,50 in comma
            // locales.
            holder.priceText.setText(String.format(Locale.getDefault(), "%.2f", product.price));

            if (item.selected)
            {
                holder.thumb.setImageResource(R.drawable.ic_feature_enabled_24px);
            }
            else
            {
                holder.thumb.setImageResource(R.drawable.ic_feature_disabled_24px);
            }
        }

        return convertView;
    }
}
