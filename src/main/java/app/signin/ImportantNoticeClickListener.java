/*
 * Handles the important-notice dialog button. If the view has a presenter and the checkbox exists,
 * it passes the checkbox state to the presenter's setLoading, which stores whether to skip the
 * notice. It then dismisses the dialog in every case.
 */
package app.signin;

import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Class representing onClick listener for important notice dialog
 */
public class ImportantNoticeClickListener implements DialogInterface.OnClickListener {
    public final SignInViewImpl view;
    public final AppCompatCheckBox checkBox;

    public ImportantNoticeClickListener(SignInViewImpl view, AppCompatCheckBox checkBox) {
        this.view = view;
        this.checkBox = checkBox;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (view.presenter != null) {
            if (checkBox != null) {
                view.presenter.setLoading(checkBox.isChecked());
            }
        }
        dialogInterface.dismiss();
    }
}
