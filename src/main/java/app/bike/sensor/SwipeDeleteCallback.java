/*
 * Draws a colored background and a delete icon behind a list item while it is swiped. The
 * constructor allows no drag directions and only left swipes, and loads the icon and accent color
 * once. onChildDraw lets the base class move the item, then sizes the background to the uncovered
 * strip and places the icon at the exposed edge. Subclasses must supply onMove and onSwiped.
 */
package app.bike.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galmetix.app.gearconfig.R;

import app.fit.files.FitFileAdapter;

public abstract class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public Drawable deleteIcon;
    public final ColorDrawable background;
    public Context context;

    /**
     * Constructor
     * @param adapter FitFileAdapter object
     * @param context context
     */
    public SwipeDeleteCallback(FitFileAdapter adapter, Context context) {
        // 0 enables no drag directions; ItemTouchHelper.LEFT is the only swipe direction.
        super(0, ItemTouchHelper.LEFT);
        this.context = context;
        deleteIcon = context.getDrawable(R.drawable.ic_delete_white_24dp);
        background = new ColorDrawable(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * Draw the delete background and icon behind a swiped item
     * @param c           Canvas
     * @param recyclerView RecyclerView
     * @param viewHolder  RecyclerView.ViewHolder
     * @param dX          float
     * @param dY          float
     * @param actionState int
     * @param isCurrentlyActive    boolean
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        // The margin equals the vertical gap, so the icon sits as far from the side as from the
        // top and bottom; a 96 px item with a 24 px icon gives a margin and a top offset of 36.
        int iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();

        if (dX > 0) {
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + deleteIcon.getIntrinsicWidth();
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            // The background runs from the item's edge to 20 px past the swipe offset, so it
            // reaches under the moving item.
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20,
                    itemView.getBottom());
        } else if (dX < 0) {
            int iconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            background.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // Zero bounds make both draw calls below paint nothing while the item is at rest.
            deleteIcon.setBounds(0, 0, 0, 0);
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        deleteIcon.draw(c);
    }

}
