/*
 * Shows one of five call-to-action messages with a matching icon, picked by a 1-based id from the
 * fragment's arguments. onCreate builds the message list from string resources, mostly joining
 * three strings per entry with newlines, and builds the icon array in the same order. onCreateView
 * reads the id and the dino flag, and onActivityCreated fills the views. The dino flag swaps in a
 * fixed two-line message but leaves the icon chosen by the id.
 */
package com.cyvotro.adelaide_zoo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.language.LanguageHandler;

import java.util.ArrayList;

public class CallToActionFragment extends Fragment {

    private static final String TAG = "CallToActionFrag";

    /**
     * 1-based, from 1 to 5; stays 0 if no arguments were given.
     */
    private int callToActionValueId;
    ArrayList<String> callToActionMappingArray = new ArrayList<>();
    Integer[] callToActionIconID;
    private boolean isDinoItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before any getString below, so any locale it applies is in effect when the
        // resources are looked up.
        LanguageHandler lang = new LanguageHandler();
        lang.setAppLanguage(getActivity());

        callToActionMappingArray.add(getString(R.string.call_to_action_mapping_1) + "\n" +
                getString(R.string.call_to_action_mapping_2) + "\n" + getString(R.string.call_to_action_mapping_3));
        callToActionMappingArray.add(getString(R.string.call_to_action_mapping_4) + "\n" +
                getString(R.string.call_to_action_mapping_5) + "\n" + getString(R.string.call_to_action_mapping_6));
        callToActionMappingArray.add(getString(R.string.call_to_action_mapping_7) + "\n" +
                getString(R.string.call_to_action_mapping_8) + "\n" + getString(R.string.call_to_action_mapping_9));
        // The fourth entry is a single string, unlike the other entries, which are three lines
        // each.
        callToActionMappingArray.add(getString(R.string.call_to_action_mapping_10));
        callToActionMappingArray.add(getString(R.string.call_to_action_mapping_11) + "\n" +
                getString(R.string.call_to_action_mapping_12) + "\n" + getString(R.string.call_to_action_mapping_13));

        // Same order as the message list, so one index picks a matching text and icon.
        callToActionIconID = new Integer[] {R.drawable.adelaide_zoo_call_top_action_give_3x,
                R.drawable.adelaide_zoo_call_top_action_heard_3x, R.drawable.adelaide_zoo_call_top_action_choices_3x,
                R.drawable.adelaide_zoo_call_top_action_restore_3x, R.drawable.adelaide_zoo_call_top_action_shop_3x };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_call_to_action,
                container, false);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            callToActionValueId = bundle.getInt("callToActionValueId");
            isDinoItem = bundle.getBoolean("isDinoItem", false);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView textCallToActionDescription = (TextView) getActivity().findViewById(R.id.textCallToActionDescription);

        if (isDinoItem) {
            textCallToActionDescription.setText(getString(R.string.call_to_action_mapping_14) + "\n" +
                    getString(R.string.call_to_action_mapping_15));
        } else {
            // Shifts the 1-based id to a list index; for example, id 3 gives index 2, the third
            // message.
            textCallToActionDescription.setText(callToActionMappingArray.get(callToActionValueId - 1));
        }

        ImageView imageCallToActionIcon = (ImageView) getActivity().findViewById(R.id.imageCallToActionIcon);
        // Uses the same id even for dino items, so the id must lie between 1 and 5 in both cases;
        // for example, id 3 gives the choices icon.
        imageCallToActionIcon.setImageResource(callToActionIconID[callToActionValueId - 1]);
    }
}
