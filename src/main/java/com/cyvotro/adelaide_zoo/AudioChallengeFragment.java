/*
 * Shows one line of challenge text passed in the fragment's arguments under "audioChallengeText".
 * The layout is inflated in onCreateView, and the text view is filled only later, in
 * onActivityCreated.
 */
package com.cyvotro.adelaide_zoo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AudioChallengeFragment extends Fragment {

    private static final String TAG = "AudioChallengeFrag";

    private String audioChallengeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_audio_challenge,
                container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the field stays null, and null is what gets set on the view.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            audioChallengeText = bundle.getString("audioChallengeText");
        }

        // Looked up through the activity, which works because by onActivityCreated the fragment's
        // view is part of the activity's view hierarchy.
        TextView textAudioChallengeText = (TextView) getActivity().findViewById(R.id.textAudioChallengeText);

        textAudioChallengeText.setText(audioChallengeText);
    }
}
