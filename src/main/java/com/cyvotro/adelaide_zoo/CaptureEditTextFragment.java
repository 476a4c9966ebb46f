/*
 * Edits a text capture that the host NavDrawerBaseActivity keeps in its captureTextObjectHolder
 * field. The view holds a description box that wraps and shows at most five lines, plus two
 * clickable labels for save and delete. onActivityCreated copies the held object's timestamp,
 * title and description into the views. onClick then calls deleteTextFile on the object, or writes
 * the edited title and description back and calls saveTextFields. Either action closes the tool
 * fragment, refreshes the file list when the host is a CollectionActivity, and clears the host's
 * holder. The holder must be set before this fragment reaches onActivityCreated, because the
 * object is read from it there.
 */
package com.cyvotro.adelaide_zoo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.CaptureTextObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

public class CaptureEditTextFragment extends Fragment implements View.OnClickListener {

    ApplicationGlobals appglobals;

    protected TextView textCaptureSave;
    protected TextView textCaptureDelete;

    private CaptureTextObject captureTextObject = null;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        new LanguageHandler().setAppLanguage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appglobals = (ApplicationGlobals) getActivity().getApplication();

        final View rootView = inflater.inflate(R.layout.capture_text_edit_layout, container, false);

        final EditText editText = (EditText) rootView.findViewById(R.id.textCaptureEditDescription);
        // With horizontal scrolling off, long text wraps onto new lines instead of scrolling
        // sideways. setMaxLines(5) then limits the box to five visible lines, and any further text
        // scrolls vertically.
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(5);

        textCaptureSave = (TextView)rootView.findViewById(R.id.textCaptureSave);
        textCaptureSave.setOnClickListener(this);

        textCaptureDelete = (TextView)rootView.findViewById(R.id.textCaptureDelete);
        textCaptureDelete.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appglobals = (ApplicationGlobals) getActivity().getApplication();

        // The fragment takes the same instance the host stored before opening it, so edits here
        // change the object the host refers to.
        captureTextObject = ((NavDrawerBaseActivity)getActivity()).captureTextObjectHolder;

        // These views are looked up through the activity rather than rootView, because by
        // onActivityCreated the fragment's view is already attached to the activity's layout.
        TextView textViewEditTimestamp = (TextView) getActivity().findViewById(R.id.textIconTimestamp);
        textViewEditTimestamp.setText(captureTextObject.getTimestamp());

        TextView textViewEditTitle = (TextView) getActivity().findViewById(R.id.textCaptureEditTitle);
        textViewEditTitle.setText(captureTextObject.getTitle());

        TextView textViewEditDescription = (TextView) getActivity().findViewById(R.id.textCaptureEditDescription);
        textViewEditDescription.setText(captureTextObject.getDescription());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.textCaptureDelete: {
                captureTextObject.deleteTextFile(getActivity());
                // Clearing this field does not release the object on its own: the host's holder
                // still points to it until the last statement of this case.
                captureTextObject = null;
                ((NavDrawerBaseActivity)getActivity()).closeToolFragment();

                // Only a CollectionActivity host gets its file list refreshed; any other
                // NavDrawerBaseActivity host only closes the tool.
                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity)getActivity()).updateFileList();
                }

                ((NavDrawerBaseActivity)getActivity()).captureTextObjectHolder = null;
            }
            break;
            case R.id.textCaptureSave: {

                TextView textViewEditTitle = (TextView) getActivity().findViewById(R.id.textCaptureEditTitle);
                TextView textViewEditDescription = (TextView) getActivity().findViewById(R.id.textCaptureEditDescription);

                // The current view text, even an empty string, replaces the object's title and
                // description before saveTextFields runs. That means exactly what is on screen is
                // what gets saved.
                captureTextObject.setTitle(textViewEditTitle.getText().toString());
                captureTextObject.setDescription(textViewEditDescription.getText().toString());
                captureTextObject.saveTextFields(getActivity());

                ((NavDrawerBaseActivity)getActivity()).closeToolFragment();
                // getActivity() is still used after closeToolFragment, both for the toast context
                // and for the host checks below.
                Toast.makeText(getActivity(), getString(R.string.save_succcess), Toast.LENGTH_LONG).show();

                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity)getActivity()).updateFileList();
                }

                ((NavDrawerBaseActivity)getActivity()).captureTextObjectHolder = null;
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
