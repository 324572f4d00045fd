/*
 * WorkoutFragment sets host and actions, then calls inflateLayout to inflate the layout and bind
 * the views. Button clicks go out through actions. The update methods write cadence, speed and
 * distance values into the bound text views, scaled when unit is not 0 and sized from the
 * activity's label dimension. clearViews cuts the links to the root view and actions when the
 * screen's view goes away, which switches off the title, lock and click paths.
 */
package app.workout.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.galmetix.app.gearconfig.R;

import app.permissions.PermissionRationaleListener;

import java.text.DecimalFormat;
import java.util.Locale;

// holds and updates the views of the workout screen
public class WorkoutControlsFragment implements WorkoutViewContract {

    /**
     * Set by inflateLayout and cleared by clearViews; applyLockState and refreshTitle act only
     * while both this and host are set.
     */
    public View rootView = null;
    /**
     * Read at click time by each button listener, so clicks after clearViews are ignored.
     */
    public WorkoutActions actions = null;
    public PermissionRationaleListener host = null;
    /**
     * Source of the label font size; must be set before updateSpeed, before updateDistance once
     * the distance text is bound, and before updateCadence with source 5.
     */
    public Activity activity;
    /**
     * 0 shows values as passed in; any other value multiplies speed and distance by 0.621371.
     */
    public int unit = 0;
    public Button startButton;
    public Button finishButton;
    public Button controlsButton;
    public TextView gpsText;
    public TextView totalTimeText;
    public TextView lapTimeText;
    public TextView heartRateText;
    public TextView cadenceText;
    public TextView powerText;
    public TextView caloriesText;
    public TextView distanceText;
    public TextView speedText;
    public TextView speedTitleText;
    public ImageView cadenceSourceImage;
    public ImageView speedSourceImage;
    public TextView distanceTitleText;

    /**
     * locked false shows the up arrow and home icon, and true hides both; a null locked cannot be
     * compared with false and throws.
     */
    public void applyLockState(Boolean locked, ActionBar actionBar) {
        if(this.host != null && this.rootView != null) {
            actionBar.setDisplayHomeAsUpEnabled(locked == false);
            actionBar.setDisplayShowHomeEnabled(locked != true);
        }
    }

    /**
     * Needs an inflated rootView for the dialog's theme context. The button and a cancel, such as
     * a back press, both report onDisclosureDismissed, so the actions get the same call either
     * way.
     */
    public void showLocationDisclosure() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(rootView.getContext(),
                R.style.Dialog4iiiiCustom));
        AlertDialog ad = builder.setTitle(R.string.gear_location_disclosure_title)
                .setView(R.layout.dialog_location_disclosure)
                .setPositiveButton(R.string.gear_location_disclosure_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        actions.onDisclosureDismissed();
                        dialog.dismiss();
                    }
                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                actions.onDisclosureDismissed();
                                dialog.dismiss();
                            }
                        }).setCancelable(true).show();

        // Looked up only after show(), since the dialog's content views exist once it is shown;
        // the null check covers a layout without that id.
        TextView disclosureText = ad.findViewById(R.id.disclosureMessage);
        if (disclosureText != null) disclosureText.setText(R.string.gear_location_disclosure);
    }

    /**
     * Hands the host this screen's title through onPermissionDenied, then calls
     * onRationaleRequested.
     */
    public void refreshTitle() {
        if(this.host != null && this.rootView != null) {
            String title = rootView.getContext().getString(R.string.workout_app_bar_title);
            host.onPermissionDenied(title);
            host.onRationaleRequested();
        }
    }

    /**
     * Other view fields keep their references; only the paths that test rootView or actions are
     * cut.
     */
    public void clearViews() {
        rootView = null;
        actions = null;
    }

    /**
     * Must run after host is set, because the host is told onRationaleRequested before the layout
     * is inflated.
     */
    public View inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(this.host != null) {
            this.host.onRationaleRequested();
        }

        // inflate the layout
        this.rootView = inflater.inflate(R.layout.fragment_workout, container, false);

        // bind the layout elements
        totalTimeText  = this.rootView.findViewById(R.id.workout_total_time_text);
        lapTimeText = this.rootView.findViewById(R.id.workout_lap_time_text);
        heartRateText = this.rootView.findViewById(R.id.workout_heart_rate_text);
        speedText = this.rootView.findViewById(R.id.workout_speed_text);
        cadenceText = this.rootView.findViewById(R.id.workout_cadence_text);
        powerText = this.rootView.findViewById(R.id.workout_power_text);
        caloriesText = this.rootView.findViewById(R.id.workout_calories_text);
        distanceText = this.rootView.findViewById(R.id.workout_distance_text);

        TextView totalTimeDescText = this.rootView.findViewById(R.id.workout_total_time_text_desc);
        TextView lapTimeDescText = this.rootView.findViewById(R.id.workout_lap_time_text_desc);
        TextView heartRateDescText = this.rootView.findViewById(R.id.workout_heart_rate_text_desc);
        this.speedTitleText = this.rootView.findViewById(R.id.workout_speed_text_desc);
        TextView cadenceDescText = this.rootView.findViewById(R.id.workout_cadence_text_desc);
        TextView powerDescText = this.rootView.findViewById(R.id.workout_power_text_desc);
        TextView caloriesDescText = this.rootView.findViewById(R.id.workout_calories_text_desc);
        this.distanceTitleText = this.rootView.findViewById(R.id.workout_distance_text_desc);
        this.cadenceSourceImage = this.rootView.findViewById(R.id.workout_cadence_source_image);
        this.speedSourceImage = this.rootView.findViewById(R.id.workout_speed_source_image);

        this.startButton = this.rootView.findViewById(R.id.workout_start_button);
        // Each listener checks actions when clicked, not when attached, so a click after
        // clearViews does nothing.
        this.startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewL) {
                if (actions != null) actions.onStartClicked();
            }
        });

        this.controlsButton = this.rootView.findViewById(R.id.workout_controls_button);
        if(this.controlsButton != null) {
            // The controls button starts hidden, with its click listener already attached.
            this.controlsButton.setVisibility(View.GONE);
            this.controlsButton.setOnClickListener(new View.OnClickListener() {
                                              public void onClick(View viewL) {
                                                  if (actions != null) actions.onControlsClicked();
                                              }
                                          });
        }

        this.finishButton = this.rootView.findViewById(R.id.workout_finish_button);
        this.finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewL) {
                if (actions != null) actions.onFinishClicked();
            }
        });

        this.gpsText = this.rootView.findViewById(R.id.workout_gps_text);

        return rootView;
    }

    /**
     * Writes the cadence as a whole number and picks the source icon: 2 shows the foot, and 1 or
     * any other value shows the bicycle. Source 5 also replaces the distance and speed readings
     * with the indoor trainer text.
     */
    public void updateCadence(int cadence, int sourceType) {
        if(this.cadenceText != null) {
            this.cadenceText.setText(Integer.toString(cadence));
        }
        if(this.cadenceSourceImage != null) {
            if (sourceType == 1) {
                this.cadenceSourceImage.setImageResource(R.drawable.speeds_bicycle);
            } else if (sourceType == 2) {
                this.cadenceSourceImage.setImageResource(R.drawable.speeds_foot);
            } else {
                this.cadenceSourceImage.setImageResource(R.drawable.speeds_bicycle);
            }
        }
        if(sourceType == 5) {
            float dimension = activity.getResources().getDimension(R.dimen.workout_label_font_size);
            if (this.distanceText != null) {
                this.distanceText.setText(R.string.workout_indoor_trainer_mode);
                // Shrunk to 0.8 of the label size: a 40 px dimension gives 32 px.
                this.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension * 0.8f);
            }
            if (this.speedText != null) {
                this.speedText.setText(R.string.workout_indoor_trainer_mode);
                this.speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension * 0.8f);
            }
        }

        // Tells the actions which reading changed by passing the cadence text's view id.
        if(this.actions != null) this.actions.onMetricChanged(R.id.workout_cadence_text);
    }


    /**
     * Shows the indoor trainer text when the speed is NaN and the source is 5. Otherwise it writes
     * only a finite value, so NaN from another source or an infinite value leaves the old reading.
     * The source icon is set in every case: 4 shows the foot, 3 or any other value the bicycle.
     * This needs inflateLayout to have bound speedSourceImage.
     */
    public void updateSpeed(double metersPerSecond, int sourceType) {

        float dimension = activity.getResources().getDimension(R.dimen.workout_label_font_size);

        if(this.speedText != null && (Double.isNaN(metersPerSecond) && sourceType == 5) ) {
            this.speedText.setText(R.string.workout_indoor_trainer_mode);
            this.speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension * 0.8f);

        } else {

            if (this.speedText != null && !(Double.isNaN(metersPerSecond) || Double.isInfinite(metersPerSecond))) {
                double rate = metersPerSecond;
                // Example: 18 with unit 1 becomes 11.18 and, formatted with no decimals, shows as
                // 11; the full label size set below also undoes an earlier 0.8 shrink.
                if (unit != 0) {
                    rate *= 0.621371d;
                }
                this.speedText.setText(String.format(Locale.getDefault(), "%.0f", rate));
                this.speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
            }
        }

        if(sourceType == 4) {
            this.speedSourceImage.setImageResource(R.drawable.speeds_foot);
        } else if(sourceType == 3) {
            this.speedSourceImage.setImageResource(R.drawable.speeds_bicycle);
        } else {
            this.speedSourceImage.setImageResource(R.drawable.speeds_bicycle);
        }

        // Reports the speed text's id even when the text was left unchanged.
        if(this.actions != null) this.actions.onMetricChanged(R.id.workout_speed_text);
    }

    /**
     * Does nothing until the distance text is bound; it always restores the full label size,
     * replacing any indoor trainer text and its smaller size.
     */
    public void updateDistance(double meters) {
        if(this.distanceText != null) {
            float dimension = activity.getResources().getDimension(R.dimen.workout_label_font_size);
            // Up to two decimals with no trailing zeros: 10 with unit 1 gives 6.21371 and shows as
            // 6.21, and 1.5 with unit 0 shows as 1.5.
            DecimalFormat distanceFormat = new DecimalFormat("#.##");
            double distance = meters;
            if(unit != 0) {
                distance *= 0.621371d;
            }
            this.distanceText.setText(distanceFormat.format(distance));
            this.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
        }
    }

    /**
     * Either button may be unbound; each label is set only on a bound button.
     */
    public void setButtonLabels(String startLabel, String finishLabel) {
        if(this.startButton != null) this.startButton.setText(startLabel);

        if(this.finishButton != null) this.finishButton.setText(finishLabel);
    }

}
