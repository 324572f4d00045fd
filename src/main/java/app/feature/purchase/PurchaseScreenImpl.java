/*
 * Builds and updates the purchase screen's views. createView notifies the host activity and
 * inflates the layout. It then forwards list taps by position to the presenter's toggleItem, and
 * checkout button clicks to its checkout. The presenter calls back to show the total, a single
 * progress dialog, toasts, the title and the action bar state. release drops the root view and the
 * presenter, so later taps are ignored.
 */
package app.feature.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.galmetix.app.gearconfig.R;

import java.util.Locale;

import app.permissions.PermissionRationaleListener;

/**
 * UI for the feature purchase screen
 */
public class PurchaseScreenImpl implements PurchaseScreen
{
    // Methods
    public View createView( LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState )
    {
        // Notify the host activity before inflating
        if (this.host != null)
        {
            this.host.onRationaleRequested();
        }

        // Inflate screen from parent
        rootView  = inflater.inflate(R.layout.fragment_feature_purchase, container, false);

        // Bind to catalog list
        itemList = rootView.findViewById(R.id.store_catagory_list);
        itemList.setOnItemClickListener(new
                AdapterView.OnItemClickListener()
                {
                    @Override public void onItemClick( android.widget.AdapterView<?> parent,
                                                       View view,
                                                       int position,
                                                       long id )
                    {
                        // Toggle the selected list item
                        if (presenter != null)
                        {
                            // The list position is passed as the cart index, matching the
                            // adapter's entry order.
                            presenter.toggleItem(position);
                        }
                    }
                });

        // Bind to checkout price
        totalPriceText = rootView.findViewById(R.id.feature_purchase_total_price_text);

        // Bind to checkout button
        checkoutButton = rootView.findViewById(R.id.store_checkout_button);
        checkoutButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override public void onClick(View view)
                    {
                        // Perform purchase checkout of selected features
                        if (presenter != null)
                        {
                            presenter.checkout();
                        }
                    }
                });

        return rootView;
    }

    public void release()
    {
        rootView = null;
        // Clearing rootView makes updateTitle and updateActionBar do nothing until a new view is
        // created.
        presenter = null;
    }

    // Pass the screen title to the host activity
    public void updateTitle()
    {
        if (host != null && rootView != null)
        {
            // The title string is handed to the host through onPermissionDenied, then the host is
            // notified again through onRationaleRequested.
            host.onPermissionDenied(
                    rootView.getContext().getString(R.string.feature_purchase_app_bar_title));
            host.onRationaleRequested();
        }
    }

    public void updateActionBar( Boolean isAtRoot,
                                 ActionBar actionBar )
    {
        if (host != null && rootView != null)
        {
            // isAtRoot false enables both the up arrow and the home display; true hides them.
            actionBar.setDisplayHomeAsUpEnabled(!isAtRoot);
            actionBar.setDisplayShowHomeEnabled(!isAtRoot);
        }
    }

    public void showProgress(String status)
    {
        if (progressDialog != null)
        {
            // Any dialog still open is dismissed first, so at most one progress dialog is held and
            // repeated calls replace the message.
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Needs rootView for its context, so this works only between createView and release.
        progressDialog = new ProgressDialog(rootView.getContext(),
                R.style.AlertDialogStyle);
        progressDialog.setTitle(null);
        progressDialog.setMessage(status);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so it stays until hideProgress dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showTotalPrice(float total)
    {
        if (totalPriceText != null)
        {
            // The total is rounded to two decimals in the device locale and placed into the
            // resource's format string; a total of 3.5 fills it with 3.50.
            String priceText = String.format(rootView.getContext().getString(R.string.feature_update_total_price_text), String.format(Locale.getDefault(), "%.2f", total));
            totalPriceText.setText(priceText);
        }
    }

    public void hideProgress()
    {
        // Does nothing when no dialog is open, so callers may hide without checking.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showToast( String message,
                           Activity from )
    {
        Toast.makeText(from, message, Toast.LENGTH_SHORT).show();
    }

    // Members
    public View                            rootView         = null;

    public ListView itemList         = null;
    public Button                          checkoutButton   = null;
    public TextView                        totalPriceText   = null;
    public ProgressDialog                  progressDialog   = null;

    public PermissionRationaleListener host             = null;
    public PurchaseView presenter        = null;
}
