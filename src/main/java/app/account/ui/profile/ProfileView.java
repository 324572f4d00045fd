/*
 * Builds and runs the edit-profile form. createView inflates the layout, wires the name inputs,
 * the date, gender and weight dialogs and the submit button, and keeps each field's current value
 * in public fields on this object. Text watchers, dialog listeners and populate all write those
 * fields, and submit reads them to call saveProfile on profileListener. populate writes into the
 * views, so createView must run before it. detach drops rootView and profileListener; after that,
 * setProgressState and showProfileTitle do nothing and the submit button no longer submits.
 */
package app.account.ui.profile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import app.permissions.PermissionRationaleListener;
import app.util.MapBuilder;

public class ProfileView implements EditProfilePresenter, NumberPicker.OnValueChangeListener {
    /**
     * Receives saveProfile from submit. Both submit button handlers check it for null before
     * calling submit.
     */
    public EditProfileListener profileListener = null;
    /**
     * Receives the title and rationale callbacks. While it is null, setProgressState and
     * showProfileTitle do nothing.
     */
    public PermissionRationaleListener screen = null;
    public View rootView = null;
    /**
     * Key into GENDER_LABELS and also the gender picker's value. It is set by populate and by
     * GenderConfirmListener.
     */
    public int gender = 0;
    /**
     * 0 means no weight yet. submit will not save with 0, and populate turns a loaded 0 into the
     * default 150.
     */
    public int weight = 0;
    /**
     * Key into WEIGHT_UNIT_LABELS and also the unit picker's value.
     */
    public int weightUnit = 0;
    public TextInputEditText firstNameInput;
    /**
     * firstName and lastName are null while their input is empty, which blocks submit from saving.
     */
    public String firstName;
    public TextInputLayout firstNameLayout;
    public TextInputEditText lastNameInput;
    public String lastName;
    public TextInputLayout lastNameLayout;
    public TextView dobView;
    /**
     * Text in month/day/year form, null until a date is picked or loaded. The dob click handler
     * parses it back with MM/dd/yyyy.
     */
    public String dob;
    public TextView weightView;
    public TextView genderView;
    /**
     * Assigned after the dob click listener is registered in createView. It is read only when that
     * listener builds the picker dialog, so it is set by then.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener;
    public Button submitButton;
    /**
     * showSaveError dismisses and clears it when it is set.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Hides the action bar's up and home affordances while state is true and restores them when it
     * is false. handle is touched only when screen and rootView are both set. state must not be
     * null, since ! unboxes it.
     */
    public void setProgressState(Boolean state, androidx.appcompat.app.ActionBar handle) {

        if ((this.screen != null) && (this.rootView != null)) {

            handle.setDisplayHomeAsUpEnabled(!state);
            handle.setDisplayShowHomeEnabled(!state);
        }
    }

    public void showProfileTitle() {
        if ((this.screen != null) && (this.rootView != null)) {

            // The title is loaded through rootView's context, which is why rootView must be set as
            // well as screen.
            String title = this.rootView.getContext().getString(R.string.accountsignin_profile);
            this.screen.onPermissionDenied(title);
            this.screen.onRationaleRequested();
        }
    }

    @Override
    public void detach() {
        this.rootView = null;
        this.profileListener = null;
    }

    /**
     * Closes any open progress dialog before the message appears. Codes map to messages: 255 to
     * the general save failure, 13 to the incorrect-token message, 1 to the missing-token message,
     * and anything else to the account-create error. For example, 13 shows
     * profile_save_failed_incorrect_toke.
     */
    @Override
    public void showSaveError(int code) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        int rst;
        if (code == 255) {
            rst = R.string.profile_save_failed;
        } else if (code == 13) {
            rst = R.string.profile_save_failed_incorrect_toke;
        } else if (code == 1) {
            rst = R.string.profile_save_token_missing;
        } else {
            rst = R.string.accountcreate_error;
        }
        MapBuilder.showMessage(this.rootView, rst, 0);
    }

    /**
     * Registered on every picker in this view but empty, so picker values are read only when a
     * dialog's set button is pressed.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {

    }

    /**
     * Callers check profileListener first, because it is used here without a check. Saving needs
     * both names, a non-zero weight and a dob; gender is not checked. The name errors are set
     * afterwards either way.
     */
    public static void submit(ProfileView form) {
        // Example: a weight still at 0 blocks saving even with both names and a date, and no error
        // is shown for the weight.
        if (form.firstName != null && form.lastName != null && form.weight != 0 && form.dob != null) {
            form.profileListener.saveProfile(form.firstName,form.lastName,form.dob,form.weight,form.weightUnit,form.gender);
        }
        if (form.firstName == null) {
            form.firstNameLayout.setError(form.rootView.getContext().getString(R.string.profile_first_name_error));
        }
        if (form.lastName == null) {
            form.lastNameLayout.setError(form.rootView.getContext().getString(R.string.profile_last_name_error));
        }
    }

    /**
     * Null names and a null dob leave the current field and view as they are. A weight of 0 stores
     * the default 150 with unit 0 but leaves weightView's default text. Gender is always applied
     * and its label is read with toString, so gender must be a key of GENDER_LABELS.
     */
    @Override
    public void populate(String first, String last, int weight, String dob, int gender, int weightUnit) {
        if (first != null) {
            firstName = first;
            firstNameInput.setText(firstName);
        }
        if (last != null) {
            lastName = last;
            lastNameInput.setText(lastName);
        }
        if (weight != 0) {
            this.weight = weight;
            this.weightUnit = weightUnit;
            // For example, weight 70 with unit key 1 shows 70, a space, and the label stored under
            // key 1.
            weightView.setText(this.weight + " " + EditProfileListener.WEIGHT_UNIT_LABELS.get(this.weightUnit).toString());
        } else {
            this.weight = 150;
            this.weightUnit = 0;
        }
        this.gender = gender;
        genderView.setText(EditProfileListener.GENDER_LABELS.get(this.gender).toString());
        if (dob != null) {
            this.dob = dob;
            dobView.setText(dob);
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PermissionRationaleListener screen1 = this.screen;
        if (screen1 != null) {
            screen1.onRationaleRequested();
        }
        this.rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // The submit button is wired here and again at the end of createView. The later
        // setOnClickListener replaces this listener, and both do the same null check before
        // calling submit.
        Button submitBtn = this.rootView.findViewById(R.id.profile_submit_button);
        this.submitButton = submitBtn;
        if (submitBtn != null) {
            submitBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ProfileView.this.profileListener != null) {
                        ProfileView.submit(ProfileView.this);
                    }
                }
            });
        }
        this.firstNameLayout = (TextInputLayout) this.rootView.findViewById(R.id.profile_layout_first);

        this.firstNameInput = (TextInputEditText) this.rootView.findViewById(R.id.profile_input_first);
        // The text is set before the watcher is added, so this seeding does not run
        // afterTextChanged. If the watcher were already attached, an empty seed would reset
        // firstName to null and show the error before the user types.
        this.firstNameInput.setText(firstName == null ? "" : firstName);
        this.firstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text shows the error and resets firstName to null, so submit
                // does not save it.
                if (s.length() != 0) {
                    firstNameLayout.setError(null);
                    firstName = s.toString();
                } else {
                    firstName = null;
                    firstNameLayout.setError(rootView.getContext().getString(R.string.profile_first_name_error));
                }
            }
        });

        this.lastNameLayout = (TextInputLayout) this.rootView.findViewById(R.id.profile_layout_last);

        this.lastNameInput = (TextInputEditText) this.rootView.findViewById(R.id.profile_input_last);
        // Seeded before its watcher is added, for the same reason as the first name.
        this.lastNameInput.setText(lastName == null ? "" : lastName);
        this.lastNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // As with the first name, empty text resets lastName to null.
                if (s.length() != 0) {
                    lastNameLayout.setError(null);
                    lastName = s.toString();
                } else {
                    lastName = null;
                    lastNameLayout.setError(rootView.getContext().getString(R.string.profile_last_name_error));
                }
            }
        });

        this.dobView = (TextView) this.rootView.findViewById(R.id.profile_dob_textview);
        // A known dob is shown as it is. Otherwise today's date is shown but dob stays null, so
        // submit still will not save until a date is picked. Calendar.MONTH counts from 0, hence
        // month + 1: March gives 3.
        if (this.dob != null) {
            this.dobView.setText(this.dob);
        } else {
            final Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            this.dobView.setText(this.rootView.getContext().getString(R.string.profile_dob, month + 1, day, year));
        }
        this.dobView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // Starts the picker at the stored date. A dob such as 3/7/1990 parses under
                // MM/dd/yyyy. If parsing fails, the stack trace is printed and the picker starts
                // at today.
                if (dob != null) {
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                    try {
                        cal.setTime(format.parse(dob));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(dobView.getContext(), R.style.DateDialogTheme, dateSetListener, year, month, day);
                // Caps the picker at the current time, so a future date cannot be chosen.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
            }
        });
        this.dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The parts are not zero-padded: year 1990, month 2 and day 7 give 3/7/1990, since
                // the picker's month counts from 0.
                String user = (month + 1) + "/" + day + "/" + year;
                dob = user;
                dobView.setText(user);
            }
        };

        this.genderView = (TextView) this.rootView.findViewById(R.id.profile_gender_textView);
        // Starts with the default label whatever gender holds; populate replaces it.
        this.genderView.setText(this.rootView.getContext().getString(R.string.profile_default_gender));
        this.genderView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(genderView.getContext());
                dialog.setTitle(rootView.getContext().getString(R.string.profile_dialog_gender_title));
                dialog.setContentView(R.layout.dialog_choose_gender);
                Button set = (Button) dialog.findViewById(R.id.gender_dialog_set);
                Button cancel = (Button) dialog.findViewById(R.id.gender_dialog_cancel);

                // Labels come in the map's iteration order while keys are sorted, so a label
                // matches its key only if GENDER_LABELS iterates in ascending key order. The
                // picker covers every integer from the smallest key to the largest, so there must
                // be at least as many labels as values in that range.
                String[] vals = EditProfileListener.GENDER_LABELS.values().toArray(new String[EditProfileListener.GENDER_LABELS.size()]);
                java.lang.Integer[] keys = EditProfileListener.GENDER_LABELS.keySet()
                        .toArray(new Integer[EditProfileListener.GENDER_LABELS.size()]);
                Arrays.sort(keys);

                final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.profile_gender_picker);
                picker.setMaxValue(keys[keys.length - 1]);
                picker.setMinValue(keys[0]);
                picker.setWrapSelectorWheel(false);
                picker.setOnValueChangedListener(ProfileView.this);
                picker.setValue(gender);
                picker.setDisplayedValues(vals);

                // The set button passes the picker value to GenderConfirmListener, which stores it
                // and closes the dialog.
                set.setOnClickListener(new GenderConfirmListener(ProfileView.this, picker, dialog));
                cancel.setOnClickListener(new DismissClickListener(ProfileView.this, dialog));
                dialog.show();
            }
        });

        this.weightView = (TextView) this.rootView.findViewById(R.id.profile_weight_textView);
        // Starts with the default text; populate replaces it only for a non-zero weight.
        this.weightView.setText(this.rootView.getContext().getString(R.string.profile_default_weight));
        this.weightView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(genderView.getContext());
                dialog.setTitle(rootView.getContext().getString(R.string.profile_dialog_weight_title));
                dialog.setContentView(R.layout.dialog_choose_weight);
                Button set = (Button) dialog.findViewById(R.id.weight_dialog_set);
                Button cancel = (Button) dialog.findViewById(R.id.weight_dialog_cancel);

                String[] vals = EditProfileListener.WEIGHT_UNIT_LABELS.values().toArray(new String[EditProfileListener.WEIGHT_UNIT_LABELS.size()]);
                java.lang.Integer[] keys = EditProfileListener.WEIGHT_UNIT_LABELS.keySet()
                        .toArray(new Integer[EditProfileListener.WEIGHT_UNIT_LABELS.size()]);

                // Unit labels are sorted in reverse string order while keys go ascending, so the
                // smallest key shows the label that sorts last. Unit keys must follow that order
                // for each label to match its key.
                Arrays.sort(vals, Collections.reverseOrder());
                Arrays.sort(keys);

                final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.profile_weight_picker);
                // Weight is picked from 0 to 500. With wrapping off, setValue clamps a stored
                // weight outside that range.
                picker.setMaxValue(500);
                picker.setMinValue(0);
                picker.setWrapSelectorWheel(false);
                picker.setOnValueChangedListener(ProfileView.this);
                picker.setValue(weight);

                final NumberPicker unitPicker = (NumberPicker) dialog.findViewById(R.id.profile_weight_unit_picker);
                unitPicker.setMaxValue(keys[keys.length - 1]);
                unitPicker.setMinValue(keys[0]);
                unitPicker.setWrapSelectorWheel(false);
                unitPicker.setOnValueChangedListener(ProfileView.this);
                unitPicker.setValue(weightUnit);
                unitPicker.setDisplayedValues(vals);

                set.setOnClickListener(new WeightPickerListener(ProfileView.this, picker, unitPicker, dialog));
                cancel.setOnClickListener(new CloseClickListener(ProfileView.this, dialog));
                dialog.show();
            }
        });

        this.submitButton = (Button) this.rootView.findViewById(R.id.profile_submit_button);
        if (this.submitButton != null) {
            this.submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ProfileView.this.profileListener != null) {
                        ProfileView.submit(ProfileView.this);
                    }
                }
            });
        }
        return this.rootView;
    }
}
