/*
 * Supplies the rows of the More menu list, one row per added title. Each newly inflated row keeps
 * its found views in a tag holder, so a recycled row skips the lookups.
 */
package app.ui.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;

/**
 * List adapter containing items for More section
 */
public class MoreListAdapter extends ArrayAdapter<MoreListAdapter.MoreItem>
{
    public LayoutInflater inflater;

    public MoreListAdapter(Context context, int resource, LayoutInflater inflater)
    {
        // The list starts empty; items are added afterwards through add.
        super(context, resource);
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ItemHolder holder = null;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is stored as the tag.
        if (row == null)
        {
            row = this.inflater.inflate(R.layout.more_list_item, null);

            holder = new ItemHolder();
            holder.titleText = (TextView)row.findViewById(R.id.more_item_title_text);
            holder.detailsImage = (ImageView)row.findViewById(R.id.more_item_details_image);
            row.setTag(holder);
        }
        else
        {
            // Recycled rows were created by the branch above, so their tag holds an ItemHolder.
            holder = (ItemHolder)row.getTag();
        }

        MoreItem moreItem = this.getItem(position);
        holder.titleText.setText(moreItem.title);
        holder.detailsImage.setImageResource(R.drawable.icon_controls_right);
        return row;
    }

    public static class MoreItem
    {
        public String title;
    }

    public static class ItemHolder
    {
        public TextView titleText;
        public ImageView detailsImage;
    }
}
