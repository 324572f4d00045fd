/*
 * Handles the set button of the gender dialog. It reads the picker's current value, shows that
 * value's label from GENDER_LABELS in the profile view's gender field, stores the same value as
 * the view's gender, and then dismisses the dialog.
 */
package app.account.ui.profile;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class GenderConfirmListener implements View.OnClickListener {
    public final ProfileView profileView;
    public final NumberPicker picker;
    public final Dialog dialog;

    public GenderConfirmListener(ProfileView p, NumberPicker np, Dialog d) {
        this.profileView = p;
        this.picker = np;
        this.dialog = d;
    }

    @Override
    public void onClick(View v) {
        TextView textView = this.profileView.genderView;
        EditProfileListener present = profileView.profileListener;
        textView.setText(EditProfileListener.GENDER_LABELS.get(this.picker.getValue()));
        this.profileView.gender = this.picker.getValue();
        this.dialog.dismiss();
    }
}
