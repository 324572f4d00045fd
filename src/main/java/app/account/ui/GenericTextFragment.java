package app.account.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

/**
 *  Fragment that draws text that has been passed to it
 *
 */

public class GenericTextFragment extends Fragment {

    /**
     * Read only when onCreateView builds the view, so later changes don't reach a view already shown.
     */
    public String text;

    /**
     * Used by the system when it re-creates the fragment; the text comes back from the arguments.
     */
    public GenericTextFragment() {
    }

    /**
     * Constructor used to pass the text to be displayed
     * @param text - String presenting content to be displayed
     */
    public GenericTextFragment(String text) {
        // The text also goes into the fragment's arguments, which the system keeps for a re-created one.
        this.text = text;
        Bundle arguments = new Bundle();
        arguments.putString("text", text);
        setArguments(arguments);
    }

    /**
     * Callback when system wants to draw the fragment's view for installment into the activity's view
     * heirachy, called after creation
     * @param inflater - inflater used to program the view based on an xml spec
     * @param container - xml spec view inflation template
     * @param savedInstanceState - none
     * @return - inflated view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                              final Bundle savedInstanceState) {
        //inflates the xml spec into the view
        View rootView = inflater.inflate(R.layout.fragment_generic_text, container, false);

        TextView textView = rootView.findViewById(R.id.generic_text_view);
        // Lets long text scroll inside the TextView itself.
        textView.setMovementMethod(new ScrollingMovementMethod());
        if (text == null && getArguments() != null) {
            text = getArguments().getString("text");
        }
        // A null text keeps whatever text the layout defines.
        if(text != null){
            textView.setText(text);
        }


        return rootView;
    }
}
