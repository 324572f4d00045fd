/*
 * Holds the widgets of the ride settings screen and maps between slider positions and trainer
 * values. A resistance slider picks levels 1 to 100, and an erg slider picks watts along a
 * quadratic curve. Releasing either slider sends its value through controller and zeroes the other
 * slider. Trainer reports arrive through updateResistance, updateErg, updateSim or updateOther,
 * which set the status text, dim the mode not in use and, when a sync flag is raised, move the
 * slider to the reported value. The sync flags keep trainer reports from overriding the user's own
 * slider moves.
 */
package app.ride.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.permissions.PermissionRationaleListener;

import com.galmetix.app.gearconfig.LongPressSeekBar;
import com.galmetix.app.gearconfig.R;

import androidx.appcompat.app.ActionBar;

public class RideSettingsView implements RideView {

    public View rootView = null;

    public TextView statusText = null;

    public TextView resistanceSelected = null;
    public TextView resistanceStatus = null;
    public SeekBar resistanceSeekBar = null;

    public TextView ergSelected = null;
    public TextView ergStatus = null;
    public LongPressSeekBar ergSeekBar = null;

    public PermissionRationaleListener host = null;

    public RideController controller = null;

    public boolean resistanceSyncPending = true;
    public boolean ergSyncPending = false;

    //maps seekbar progress to watts along a quadratic curve
    public int progressToWatts(int progress) {
        // Progress 0 gives 5 W. Progress 50 gives 92.5 + 77.5 + 5 = 175 W, and the top of the erg
        // slider, 100, gives 185 + 310 + 5 = 500 W.
        double power = (double)progress;
        double theta = power * 1.85;
        theta += 0.031 * power * power;
        theta += 5.0;
        return (int)theta;
    }

    //inverse of progressToWatts (quadratic formula)
    public final int wattsToProgress(int watts) {
        double power = (double)watts;
        //remove the 5W offset used by progressToWatts
        power -= 5.0;
        // Solves 0.031p² + 1.85p + (5 − W) = 0 for p, where 0.124 is 4 × 0.031 and 0.062 is 2 ×
        // 0.031. For 175 W, inside is 3.4225 + 21.08 = 24.5025, whose root is 4.95, giving about
        // 50.
        double inside = 1.85 * 1.85 + power * 0.124;

        //find base progress value of prospective watts (decimals allowed)
        double rawProg = (-1.85 + Math.sqrt(inside)) / 0.062;

        //truncated progress value of watts
        return (int)rawProg;
    }

    /**
     * Hands the screen title string to host, then calls onRationaleRequested. It is skipped when
     * there is no host or the view has not been created.
     */
    public void setAppBarTitle() {

        if(host != null && rootView != null) {
            host.onPermissionDenied(rootView.getContext().getString(R.string.fliiiight_ride_settings_app_bar_title));
            host.onRationaleRequested();
        }

    }
    /**
     * Both flags are set to the inverse of enable, so false shows the home and up button and true
     * hides it.
     */
    public void setActionBarVisible(Boolean enable, ActionBar actionBar) {

        if(host != null && rootView != null) {

            actionBar.setDisplayHomeAsUpEnabled(!enable);
            actionBar.setDisplayShowHomeEnabled(!enable);

        }
    }

    /**
     * Called from the fragment's onDestroyView; after it runs, slider releases no longer reach the
     * presenter.
     */
    public void clearReferences() { rootView = null; controller = null; }

    /**
     * Gives the resistance row its inactive look: half opacity and the selected marker hidden. The
     * status text is left alone while the slider is pressed, so it keeps showing the value being
     * dragged.
     */
    public final void setResistanceAutoMode() {

        if(resistanceSeekBar != null && resistanceSelected != null && resistanceStatus != null) {

            resistanceSeekBar.setAlpha(0.5f);
            resistanceSelected.setVisibility(View.GONE);
            if(!resistanceSeekBar.isPressed()) {
                resistanceStatus.setText(R.string.flight_ride_auto_resist);
            }

        }
    }

    public final void setErgAutoMode() {

        if(ergSeekBar != null && ergSelected != null && ergStatus != null) {

            ergSeekBar.setAlpha(0.5f);
            ergSelected.setVisibility(View.GONE);
            if(!ergSeekBar.isPressed()) {
                ergStatus.setText(R.string.flight_ride_auto_erg);
            }

        }
    }

    void updateResistance(int level) {

        // resistanceSyncPending starts true, so only the first report after the view is built
        // moves the slider; later reports update only the text. The slider runs 0 to 99 for levels
        // 1 to 100, hence level − 1.
        if(resistanceSeekBar != null && resistanceSyncPending) {
            resistanceSyncPending = false;
            resistanceSeekBar.setProgress(level - 1);
        }

        if(statusText != null) {
            statusText.setText(String.format(rootView.getContext().getString(R.string.flight_ride_status_trainer_difficulty), "Fixed Difficulty", Integer.toString(level)));
            if(resistanceSeekBar != null && resistanceSelected != null) {
                resistanceSeekBar.setAlpha(1f);
                resistanceSelected.setVisibility(View.VISIBLE);
            }
            // Fixed difficulty puts the erg row into its inactive look, and updateErg does the
            // reverse.
            setErgAutoMode();

            if(resistanceStatus != null) {
                if(resistanceSeekBar != null && !resistanceSeekBar.isPressed()) {
                    resistanceStatus.setText(String.format(rootView.getContext().getString(R.string.flight_ride_resis_value_text), Integer.toString(level)));
                }
            }
        }
    }

    void updateErg(int targetPower) {

        if(ergSeekBar != null) {
            // Either flag moves the slider: the initial resistanceSyncPending, or ergSyncPending
            // raised 750 ms after a picker confirm. Both are cleared, so later reports leave the
            // slider where the user put it. A 175 W target sets progress to about 50, and targets
            // above 500 W land at the end of the bar.
            if(resistanceSyncPending || ergSyncPending) {
                    resistanceSyncPending = false;
                    ergSyncPending = false;
                    wattsToProgress(targetPower);
                    ergSeekBar.setProgress(wattsToProgress(targetPower));
            }
        }

        if(statusText != null) {
            statusText.setText(String.format(rootView.getContext().getString(R.string.flight_ride_status_erg), "Erg", Integer.toString(targetPower)));
            if(ergSeekBar != null && ergSelected != null) {
                ergSeekBar.setAlpha(1f);
                ergSelected.setVisibility(View.VISIBLE);
            }
            setResistanceAutoMode();

            if(ergStatus != null) {
                if(ergSeekBar != null && !ergSeekBar.isPressed()) {
                    // The text keeps the exact reported watts even when the slider position is
                    // truncated.
                    ergStatus.setText(String.format(rootView.getContext().getString(R.string.flight_ride_erg_value_text), Integer.toString(targetPower)));
                }
            }
        }
    }

    /**
     * Sim shares updateOther's handling: generic status text and both rows inactive.
     */
    void updateSim() {
        if(statusText != null) {
            statusText.setText(R.string.flight_ride_select_status);
            setResistanceAutoMode();
            setErgAutoMode();
        }
    }

    void updateOther() {
        if(statusText != null) {
            statusText.setText(R.string.flight_ride_select_status);
            setResistanceAutoMode();
            setErgAutoMode();
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(host != null) {
            host.onRationaleRequested();
        }

        // The listeners below read rootView for their format strings, so it must be set before any
        // slider event.
        rootView = inflater.inflate(R.layout.fragment_ride_settings,container,false);

        statusText = rootView.findViewById(R.id.ride_status_text);
        resistanceSelected = rootView.findViewById(R.id.res_selected);
        resistanceStatus = rootView.findViewById(R.id.resistance_status_text);
        ergSelected = rootView.findViewById(R.id.erg_selected);
        ergStatus = rootView.findViewById(R.id.erg_status_text);

        resistanceSeekBar = rootView.findViewById(R.id.resistance_seekbar);
        // A max of 99 with the +1 below gives levels 1 to 100.
        resistanceSeekBar.setMax(99);
        resistanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(resistanceStatus != null) {
                    resistanceStatus.setText(String.format(rootView.getContext().getString(R.string.flight_ride_resis_value_text), Integer.toString(seekBar.getProgress() + 1)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(controller != null) {

                    // The level is sent only on release, not while dragging, so one command goes
                    // out per gesture.
                    controller.setResistance(seekBar.getProgress() + 1);
                }

                if(ergSeekBar != null) {
                    // Zeroing the erg slider also fires its progress listener, so the erg text
                    // then shows 5 W, the watts for progress 0.
                    ergSeekBar.setProgress(0);
                }
            }
        });

        ergSeekBar = rootView.findViewById(R.id.erg_seekbar);
        // A max of 100 caps the slider at 500 W through progressToWatts.
        ergSeekBar.setMax(100);
        ergSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(ergStatus != null) {

                    int targetPower = progressToWatts(i);
                    // Rounds down to a multiple of 5: progress 51 gives 179.98, which truncates to
                    // 179 and then rounds down to 175.
                    targetPower = (targetPower / 5) * 5;

                    ergStatus.setText(String.format(rootView.getContext().getString(R.string.flight_ride_erg_value_text), Integer.toString(targetPower)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(controller != null) {

                    // Uses the same rounding as the label, so the target sent matches the text
                    // shown.
                    int targetPower = progressToWatts(seekBar.getProgress());
                    targetPower = (targetPower / 5) * 5;

                    controller.setTargetPower(targetPower);
                }

                if(resistanceSeekBar != null) {
                    // Resetting the resistance slider to 0 makes its own listener show level 1.
                    resistanceSeekBar.setProgress(0);
                }
            }
        });
        // Long-pressing the erg slider opens the exact-watts picker dialog.
        ergSeekBar.setLongPressEventListener(new RideLongPressListener(this));

        return rootView;
    }
}
