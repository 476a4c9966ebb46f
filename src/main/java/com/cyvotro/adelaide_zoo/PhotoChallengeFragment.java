/*
 * Shows one challenge text. The fragment inflates its layout, then, once the host activity exists,
 * reads the "photoChallengeText" argument and writes it into the layout's text view.
 */
package com.cyvotro.adelaide_zoo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PhotoChallengeFragment extends Fragment {

	/**
	 * Stays null when no arguments bundle was set or the key is absent.
	 */
	private String photoChallengeText;
	
	
	private static final String TAG = "PhotosChallengeFrag";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate View
		return inflater.inflate(R.layout.fragment_photo_challenge, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle b = getArguments(); 
		
		if( b != null){
			photoChallengeText = b.getString("photoChallengeText");
		}
		
		// Looked up through the activity rather than the fragment's own view, so it relies on
		// onCreateView having already placed this layout in the activity's view tree.
		TextView photoChallengeTextView = (TextView) getActivity().findViewById(R.id.textPhotoChallengeText);
		photoChallengeTextView.setText(photoChallengeText);
	}
}
