/*
 * Copies the weight and unit chosen in two number pickers into the profile view's text and fields,
 * then closes the picker dialog.
 */
package app.account.ui.profile;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 *  Click listener that applies the picked weight and unit to the profile view
 *
 */

public class WeightPickerListener implements View.OnClickListener{

    public final NumberPicker weightPicker;
    public final NumberPicker unitPicker;
    public final Dialog dialog;

    public final ProfileView presenter;

    public WeightPickerListener(ProfileView presenter, NumberPicker weightPicker, NumberPicker unitPicker, Dialog dialog) {
        this.presenter = presenter;
        this.weightPicker = weightPicker;
        this.unitPicker = unitPicker;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view){

        TextView weightView = presenter.weightView;
        // The unit index goes through WEIGHT_UNIT_LABELS, so pickers at 160 and 0 show "160 lb";
        // an index other than 0 or 1 shows as null.
        weightView.setText((weightPicker.getValue()) + " " + EditProfileListener.WEIGHT_UNIT_LABELS.get(unitPicker.getValue()));
        // Raw picker indexes are stored on the presenter next to the displayed text, so the text
        // never has to be parsed.
        presenter.weight = weightPicker.getValue();
        presenter.weightUnit = unitPicker.getValue();

        dialog.dismiss();
    }
}
