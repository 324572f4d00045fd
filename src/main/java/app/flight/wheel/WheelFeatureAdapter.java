/*
 * List adapter that shows each feature as a name and an on/off icon, built from maps keyed
 * "feature_name" and "feature_status". Rows recycle their views through a tagged ViewHolder, and
 * no row can be selected.
 */
package app.flight.wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;

import java.util.HashMap;

public class WheelFeatureAdapter extends ArrayAdapter<HashMap<String,String>> {

    public LayoutInflater inflater;
    public int itemLayout;


    public WheelFeatureAdapter(final Context context, final int viewId)
        {
        super(context, viewId);
        itemLayout = viewId;
        inflater = LayoutInflater.from(context);
        }


    @Override
    public boolean isEnabled(int position)
    {
    // Every row is disabled, so taps neither highlight nor fire item clicks.
    return false;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent)
    {
    ViewHolder holder = null;
    View view2 = view;

    // View lookups happen once per inflated row; recycled rows reuse the holder stored in their
    // tag.
    if (view2 == null)
        {
        view2 = inflater.inflate(itemLayout, null);
        holder = new ViewHolder();
        holder.nameText = view2.findViewById(R.id.featurename);
        holder.statusIcon = view2.findViewById(R.id.featurestate);
        view2.setTag(holder);
        }
    else
        {
        holder = (ViewHolder) view2.getTag();
        }

    HashMap<String,String> data = getItem(position);
    if ((data != null) && (holder != null))
        {
        holder.nameText.setText(data.get("feature_name"));
        String state = data.get("feature_status");
        // A missing status counts as disabled; a present one must be a decimal integer string.
        if (state == null)
            {
            state = "0";
            }
        // Only 1 means enabled and shows the enabled icon at full alpha 255. Any other value shows
        // the disabled icon at alpha 63, about a quarter opacity.
        holder.statusIcon.setImageResource(Integer.valueOf(state) == 1 ? R.drawable.ic_feature_enabled_24px : R.drawable.ic_feature_disabled_24px);
        holder.statusIcon.setImageAlpha(Integer.valueOf(state) == 1 ? 255 : 63);
        }

    return view2;
    }


    public static class ViewHolder
    {
    public ImageView statusIcon = null;
    public TextView nameText = null;
    }

}
