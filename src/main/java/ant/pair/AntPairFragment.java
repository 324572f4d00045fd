/*
 * Builds the ANT pairing screen from a layout and passes user input to the presenter. The scan
 * button starts a search and the done button saves. One shared selection listener sends each
 * spinner's choice to the matching pair setter. Spinners and text fields are filled from the
 * optional settings object only when it is set, and host is given the title and a rationale
 * request. It also keeps at most one progress dialog at a time. Host, presenter and settings must
 * be set before createView to take effect there, and releaseViews clears the presenter so later
 * button clicks do nothing.
 */
package ant.pair;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.permissions.PermissionRationaleListener;
import androidx.appcompat.app.ActionBar;

import com.galmetix.app.gearconfig.R;

public class AntPairFragment implements AntUi {

	public View rootView = null;
	public AntSettingsView presenter = null;
	public PermissionRationaleListener host = null;
	
	public ProgressDialog progressDialog = null;
	public AntSpinnerState settings = null;
	
    /**
     * The home/up button is enabled only while controls are disabled, so enabled=true turns it off
     * and false turns it on. Nothing happens until both host and rootView are set, and actionBar
     * must be non-null past that check.
     */
    public void setControlsEnabled(Boolean enabled, ActionBar actionBar) {
    	if ( host == null || rootView == null ) return;
    	
		actionBar.setDisplayHomeAsUpEnabled(!enabled);
		actionBar.setHomeButtonEnabled(!enabled);
    }
    
	public void releaseViews() {
        rootView = null;
        presenter = null;
	}

    
    public void updateActionBarTitle() {
    	// Skipped when either host or rootView is null. Otherwise the app bar title is loaded from
    	// the view's context and passed to onPermissionDenied, then a rationale is requested.
    	if ( host == null || rootView == null) return;
    	String theTitle = 	rootView.getContext().getString(R.string.viva_passthrough_app_bar_title);
 		host.onPermissionDenied(theTitle);
 		
		host.onRationaleRequested();
    }
    
    // Show progress
    public void showProgress(String aMessage) {
    	// Any dialog still open is dismissed first, so the reference below never orphans a visible
    	// dialog.
    	if ( progressDialog != null ) {
    		progressDialog.dismiss();
    	}
    	// Needs rootView, so call only after createView. The dialog is indeterminate and cannot be
    	// cancelled by the user, so it stays until hideProgress or the next showProgress.
    	progressDialog = new ProgressDialog(rootView.getContext(), R.style.AlertDialogStyle);
    	progressDialog.setTitle(null);
		progressDialog.setMessage(aMessage);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
    }
    
    public void hideProgress() {
    	if ( progressDialog != null ) {
    		progressDialog.dismiss();
    	}
    	// Cleared in every case, so a second hideProgress call does nothing.
    	progressDialog = null;
    }
    
    public View createView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
  
    	// host is optional here; the rationale is only requested when it is set.
    	if ( host != null ) {
    		// The rationale is requested before inflation, and only when host was assigned
    		// beforehand.
    		host.onRationaleRequested();
    	}
    	
        // attachToRoot is false: the container only supplies layout params and the caller adds the
        // returned view.
        rootView = inflater.inflate(R.layout.fragment_ant_pair, container, false);
        final Button scanButton = rootView.findViewById(R.id.ant_scanbutton);
		if ( scanButton != null ) {
			scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( presenter != null ) {
				        presenter.startSearch();
					}
				}
			});
		}
		final Button doneButton = rootView.findViewById(R.id.ant_donebutton);
		if ( doneButton != null ) {
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( presenter != null ) {
						presenter.saveSettings();
					}
				}
			});
		}
		
		// A single listener serves all six spinners and tells them apart by parent.getId(). Ids
		// outside the switch are ignored.
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String selection = (String)parent.getItemAtPosition(pos);
				String strNone = rootView.getContext().getString(R.string.ant_scan_none_item);
				// The localized none entry becomes null, so picking it clears that pairing; for
				// example, choosing none on the csc spinner calls setCscPair(null).
				if ( strNone.equals(selection) ) {
					selection = null;
				}
				switch(parent.getId()) {
					case R.id.ant_spinner_sportiiii:
						if ( presenter != null ) {
							presenter.setSportiiiiPair(selection);
						}
						break;
					case R.id.ant_spinner_csc:
						if ( presenter != null ) {
							presenter.setCscPair(selection);
						}
						break;
					case R.id.ant_spinner_cs:
						if ( presenter != null ) {
							presenter.setCsPair(selection);
						}
						break;
					case R.id.ant_spinner_cc:
						if ( presenter != null ) {
							presenter.setCcPair(selection);
						}
						break;
					case R.id.ant_spinner_rsc:
						if ( presenter != null ) {
							presenter.setRscPair(selection);
						}
						break;
					case R.id.ant_spinner_cp:
						if ( presenter != null ) {
							presenter.setCpPair(selection);
						}
						break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> p1) {}
		};
		
		// Every spinner is wired the same way: adapter from settings when present, then the shared
		// listener. A spinner missing from the layout is skipped.
		final Spinner sportiiiiSpinner = (Spinner)rootView.findViewById(R.id.ant_spinner_sportiiii);
		if ( sportiiiiSpinner != null ) {
			if ( settings != null ) {
				sportiiiiSpinner.setAdapter(settings.sportiiiiAdapter);
			}
			sportiiiiSpinner.setOnItemSelectedListener(listener);
		}
		
		final Spinner rscSpinner = (Spinner)rootView.findViewById(R.id.ant_spinner_rsc);
		if ( rscSpinner != null ) {
			if ( settings != null ) {
				rscSpinner.setAdapter(settings.rscAdapter);
			}
			rscSpinner.setOnItemSelectedListener(listener);
		}
		
		final Spinner csSpinner = (Spinner)rootView.findViewById(R.id.ant_spinner_cs);
		if ( csSpinner != null ) {
			if ( settings != null ) {
				csSpinner.setAdapter(settings.csAdapter);
			}
			csSpinner.setOnItemSelectedListener(listener);
		}
		
		final Spinner ccSpinner = (Spinner)rootView.findViewById(R.id.ant_spinner_cc);
		if ( ccSpinner != null ) {
			if ( settings != null ) {
				ccSpinner.setAdapter(settings.ccAdapter);
			}
			ccSpinner.setOnItemSelectedListener(listener);
		}
		
		final Spinner cscSpinner = (Spinner)rootView.findViewById(R.id.ant_spinner_csc);
		if ( cscSpinner != null ) {
			if ( settings != null ) {
				cscSpinner.setAdapter(settings.cscAdapter);
			}
			cscSpinner.setOnItemSelectedListener(listener);
		}
		
		final Spinner cpSpinner = (Spinner)rootView.findViewById(R.id.ant_spinner_cp);
		if ( cpSpinner != null ) {
			if ( settings != null ) {
				cpSpinner.setAdapter(settings.cpAdapter);
			}
			cpSpinner.setOnItemSelectedListener(listener);
		}
		
		// The two text fields are only prefilled from settings; nothing here reads edits back.
		final EditText wheelInput = (EditText)rootView.findViewById(R.id.ant_wheelcircumference_input);
		if ( wheelInput != null ) {
			if ( settings != null ) {
				wheelInput.setText(settings.wheelCircumference);
			}
		}
		
		final EditText calibrationInput = (EditText)rootView.findViewById(R.id.ant_rcs_calibration_input);
		if ( calibrationInput != null ) {
			if ( settings != null ) {
				calibrationInput.setText(settings.footCalibration);
			}
		}
		
        return rootView;
    }
}
