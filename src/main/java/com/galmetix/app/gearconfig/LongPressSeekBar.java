/*
 * A seek bar that opens a dialog with a number picker, for setting the value directly, once a
 * press has been held for 700 ms. onTouchEvent posts longPressRunnable on the handler at touch
 * down, reposts it after a few move events, and cancels it at release unless it has already run.
 * The runnable sets longPressed so that the release only clears the flag. Every touch event still
 * goes on to the parent seek bar.
 */
package com.galmetix.app.gearconfig;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.bike.sensor.LongPressCallback;
import app.ride.settings.DismissClickListener;
import app.ride.settings.PickerConfirmListener;
import app.ride.settings.RideSettingsView;
import app.ride.settings.RideLongPressListener;

public class LongPressSeekBar extends AppCompatSeekBar {
    public boolean longPressed = false;
    /**
     * Counts move events since the timer was last restarted; ACTION_DOWN does not reset it, so the
     * count carries over between gestures.
     */
    public int moveCount = 0;
    public Handler handler = new Handler();
    // Opens a dialog for picking the value directly once a long press is detected
    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (longPressListener != null) {
                RideLongPressListener listener = (RideLongPressListener) longPressListener;
                Dialog dialog = new Dialog(listener.settingsView.rootView.getContext());
                dialog.setContentView(R.layout.dialog_choose_unit);
                Button inputButton = dialog.findViewById(R.id.unit_dialog_set);
                Button cancelButton = dialog.findViewById(R.id.unit_dialog_cancel);
                NumberPicker picker = dialog.findViewById(R.id.unit_picker);
                picker.setMaxValue(500);
                picker.setMinValue(5);
                picker.setWrapSelectorWheel(false);
                // Integer division rounds the watts down to a multiple of 5, e.g. 237/5*5 = 235;
                // with wrapping off, the picker clamps values outside 5 to 500.
                picker.setValue(listener.settingsView.progressToWatts(listener.settingsView.ergSeekBar.getProgress())/5*5);
                inputButton.setOnClickListener(new PickerConfirmListener(listener,picker,dialog));
                cancelButton.setOnClickListener(new DismissClickListener(listener, dialog));
                dialog.show();
            }
        }
    };
    /**
     * The runnable casts this to RideLongPressListener, so any other LongPressCallback set here
     * throws ClassCastException when the timer fires.
     */
    public LongPressCallback longPressListener = null;

    public LongPressSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
    }
    
    public LongPressSeekBar(Context context) {
        super(context, null);
    }
    
    public LongPressSeekBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Once the runnable has run there is nothing pending to cancel, so only the flag
                // is cleared.
                if (longPressed) {
                    longPressed = false;
                } else {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (isEnabled()) {
                    // Removing first keeps at most one pending runnable when touches repeat.
                    handler.removeCallbacks(longPressRunnable);
                    handler.postDelayed(longPressRunnable,700);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Restart the long press timer every few move events
                if (!longPressed) {
                    // When the count reaches 3 the timer restarts and the count goes to 0, then to
                    // 1 below, so later restarts come on every third move.
                    if (moveCount > 2) {
                        handler.removeCallbacks(longPressRunnable);
                        handler.postDelayed(longPressRunnable,700);
                        moveCount = 0;
                    }
                }
                moveCount++;
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setLongPressEventListener(LongPressCallback listener) {
        longPressListener = listener;
    }

}
