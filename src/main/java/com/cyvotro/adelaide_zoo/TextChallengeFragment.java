/*
 * Shows a challenge's text, taken from the "textChallengeText" argument, in the layout's text
 * view. The view is inflated in onCreateView and filled in onActivityCreated, once the activity
 * can find it.
 */
package com.cyvotro.adelaide_zoo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextChallengeFragment extends Fragment {

    private static final String TAG = "TextChallengeFrag";

    private String textChallengeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_text_challenge,
                container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no arguments the field stays null, and setText then shows an empty view.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            textChallengeText = bundle.getString("textChallengeText");
        }

        // The view is found through the activity, so this id should appear only once among the
        // views on screen.
        TextView textTextChallengeText = (TextView) getActivity().findViewById(R.id.textTextChallengeText);

        textTextChallengeText.setText(textChallengeText);
    }
}
