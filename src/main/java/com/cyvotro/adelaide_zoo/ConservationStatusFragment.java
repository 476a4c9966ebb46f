/*
 * Shows every conservation status level in a single-choice list with the given level checked,
 * layered over the activity and closed by its close image. onCreate builds the nine localized
 * labels. onCreateView reads the chosen level from the arguments and makes the root view absorb
 * touches. onActivityCreated wires the adapter, the selection and the close button, using views
 * found through the host activity.
 */
package com.cyvotro.adelaide_zoo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.ConservationStatusListAdapter;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;

public class ConservationStatusFragment extends Fragment {

    private static final String TAG = "ConservationStatusFrag";

	ListView list;

    /**
     * One-based status value taken from the arguments. It stays 0 when no arguments are given.
     */
    private int conservationStatusValueId;
    public String [] conservationStatusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Set App Language
        LanguageHandler language = new LanguageHandler();
        language.setAppLanguage(getActivity());

		// Index i holds label i + 1, so a status value v sits at row v - 1 below.
		conservationStatusText = new String[]{
                getString(R.string.conservation_status_1),
                getString(R.string.conservation_status_2),
                getString(R.string.conservation_status_3),
                getString(R.string.conservation_status_4),
				getString(R.string.conservation_status_5),
                getString(R.string.conservation_status_6),
                getString(R.string.conservation_status_7),
                getString(R.string.conservation_status_8),
                getString(R.string.conservation_status_9)};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_conservation_status, container, false);

        Bundle args = getArguments();
        if (args != null) {
            conservationStatusValueId = args.getInt("conservationStatusValueId");
        }

		// Consuming every touch stops taps from reaching the views underneath this overlay.
		rootView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // consume always
		        return true;
		    }
		});
		rootView.setClickable(true);
		
	    return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
		// Make APP Globals accessible
		final ApplicationGlobals appglobals = ((ApplicationGlobals)getActivity().getApplication());

		// Looked up through the activity, so the fragment's layout must already be attached, which
		// holds by onActivityCreated. Popping the back stack removes the fragment.
		android.widget.ImageView imageClose = (android.widget.ImageView) getActivity().findViewById(R.id.imageClose);
		imageClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close this fragment
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});		

		// Create the adapter for the list
        ConservationStatusListAdapter adapter = new ConservationStatusListAdapter(getActivity(), conservationStatusText, appglobals.conservationStatusIconID, conservationStatusValueId);

		// Find Listview
		list=(ListView)getActivity().findViewById(R.id.list);
				
		//SET THE ADAPTER FOR THE LISTVIEW
		list.setAdapter(adapter);


        // Set conservation Status Item Checked
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Converts the one-based value to a row index: value 3 scrolls to row 2 and checks it.
        // setSelection scrolls, and setItemChecked marks the row in single-choice mode.
        list.setSelection(conservationStatusValueId -1);
        list.setItemChecked(conservationStatusValueId -1 ,true);

	}

}
