/*
 * Binds a list of captured items (photos, videos, text notes, audio clips and favourites) to
 * alternating list rows. Each row shows a title, a timestamp, a thumbnail, a type icon and a share
 * button. getView inflates a fresh row on each call, picks a branch by the item's runtime type,
 * and loads the thumbnail with Glide, or with Picasso for favourites. The item is stored as the
 * share button's tag, so each click handler reads its item back from the clicked view rather than
 * from the imageShare field, which every getView call overwrites.
 */
package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.adelaide_zoo.R;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureFavouriteObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureObject;
import com.cyvotro.adelaide_zoo.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureTextObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureVideoObject;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyCollectionListAdapter extends ArrayAdapter {

    /**
     * Kept to inflate rows, to start share activities and to resolve strings from inside the click
     * handlers.
     */
    Context context;
    /**
     * Held by reference to the caller's list, so getCount and getView see any later changes the
     * caller makes to it.
     */
    ArrayList<CaptureObject> files;
    /**
     * Rebound to the current row's views on each getView call, so they point only at the most
     * recently built row.
     */
    ImageView imageShare, imageCaptureTypeIcon;
    List<String> whitelist = new ArrayList<String>(Arrays.asList("com.facebook.katana", "com.google.android.gm", "com.instagram.android", "com.twitter.android", "com.android.email"));
    List<String> videoBlacklist = new ArrayList<String>(Arrays.asList("com.google.android.youtube"));
    /**
     * Passed to CustomChooserIntent when a text capture is shared; the file shares use the
     * standard chooser instead.
     */
    List<String> textBlacklist = new ArrayList<String>(Arrays.asList("com.facebook.katana"));
    /**
     * Application object cast from the context; it supplies the placeholder icon resource for each
     * item.
     */
    private ApplicationGlobals appglobals;

    public MyCollectionListAdapter(Context context, ArrayList<CaptureObject> files) {
        // ArrayAdapter gets no data here; the item count comes from the overridden getCount, and
        // the superclass's own list stays empty.
        super(context, R.layout.collection_list_item_left_thumb);
        this.context = context;
        // Requires the application object to be an ApplicationGlobals; any other type throws
        // ClassCastException here.
        appglobals = ((ApplicationGlobals)context.getApplicationContext());
        this.files = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;
        // Even positions use the left-thumbnail layout and odd ones the right, so positions 0 and
        // 2 show the picture on the left and 1 and 3 on the right. A new row is inflated on every
        // call and convertView is never reused, so a recycled row of the other layout cannot be
        // handed back.
        if (position % 2 == 0) {
            row = inflater.inflate(R.layout.collection_list_item_left_thumb, parent, false);
        }
        else {
            row = inflater.inflate(R.layout.collection_list_item_right_thumb, parent, false);
        }
        TextView txtTitle = (TextView) row.findViewById(R.id.textCollectionTitle);
        TextView txtTimestamp = (TextView) row.findViewById(R.id.textCollectionTimestamp);
        ImageView imageView = (ImageView) row.findViewById(R.id.imagePreview);
        imageShare = (ImageView) row.findViewById(R.id.imageShare);
        // Shown by default; only the favourite branch hides it again.
        imageShare.setVisibility(View.VISIBLE);

        imageCaptureTypeIcon = (ImageView) row.findViewById(R.id.imageCaptureTypeIcon);

        // With an empty list, the row is returned with the layout's default texts and images.
        if (!files.isEmpty()) {
            CaptureObject current = files.get(position);

            // Branches are tried in order by runtime type; an item that matches none of them
            // leaves the row unfilled.
            if (current instanceof CapturePhotoObject) {

                // The tag carries the item to the click handler below, which casts it back to
                // CapturePhotoObject.
                imageShare.setTag(current);

                // capture icon
                imageCaptureTypeIcon.setImageResource(R.drawable.nms_capture_type_icon_photo);

                CapturePhotoObject currentPhoto = (CapturePhotoObject) current;

                txtTitle.setText(currentPhoto.getTitle());
                txtTimestamp.setText(currentPhoto.getTimestamp());
                // An empty title falls back to the photo's name, so the row never shows a blank
                // heading when the photo has a name.
                if (txtTitle.getText().toString().isEmpty()) {
                    txtTitle.setText(currentPhoto.getPhotoName());
                }
                // Glide decodes the local file into a center-cropped thumbnail, and the type icon
                // from ApplicationGlobals shows while it loads.
                Glide.with(context)
                        .load(new File(currentPhoto.getPhotoPath()))
                        .apply(new RequestOptions()
                                .placeholder(appglobals.getIconTypeResourceID(currentPhoto.getPhotoName()))
                                .centerCrop())
                        .into(imageView);

                imageShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Read from the tag rather than from currentPhoto, so the handler shares
                        // the item of the row that was actually clicked.
                        CapturePhotoObject photoObject = (CapturePhotoObject) v.getTag();
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        File file = new File(photoObject.getPhotoPath());
                        // A file URI to the photo goes into EXTRA_STREAM with an image/jpeg type;
                        // the chooser title comes from the share_using string.
                        Uri fileUri = Uri.fromFile(file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        shareIntent.setType("image/jpeg");
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_using)));
                    }
                });
            }

            else if (current instanceof CaptureVideoObject) {

                imageShare.setTag(current);

                // capture icon
                imageCaptureTypeIcon.setImageResource(R.drawable.nms_capture_type_icon_video);

                CaptureVideoObject currentVideo = (CaptureVideoObject) current;
                txtTitle.setText(currentVideo.getTitle());
                txtTimestamp.setText(currentVideo.getTimestamp());

                if (txtTitle.getText().toString().isEmpty()) {
                    txtTitle.setText(currentVideo.getVideoName());
                }

                // Unlike the photo branch, the path string goes to Glide directly rather than
                // being wrapped in a File.
                Glide.with(context)
                        .load(currentVideo.getVideoPath())
                        .apply(new RequestOptions()
                                .placeholder(appglobals.getIconTypeResourceID(currentVideo.getVideoName()))
                                .centerCrop())
                        .into(imageView);

                imageShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CaptureVideoObject videoObject = (CaptureVideoObject) v.getTag();

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The wildcard video type lets the chooser offer any app that accepts a
                        // video stream.
                        shareIntent.setType("video/*");
                        File file = new File(videoObject.getVideoPath());
                        Uri fileUri = Uri.fromFile(file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_using)));
                    }
                });

            }

            else if (current instanceof CaptureTextObject) {

                imageShare.setTag(current);

                // capture icon
                imageCaptureTypeIcon.setImageResource(R.drawable.nms_capture_type_icon_text);

                CaptureTextObject currentText = (CaptureTextObject) current;

                txtTitle.setText(currentText.getTitle());
                txtTimestamp.setText(currentText.getTimestamp());
                if (txtTitle.getText().toString().isEmpty()) {
                    txtTitle.setText(currentText.getTextfileName());
                }

                // Glide is handed the text file itself, with the name-based type icon as
                // placeholder while it loads.
                Glide.with(context)
                        .load(new File(currentText.getTextfilePath()))
                        .apply(new RequestOptions()
                                .placeholder(appglobals.getIconTypeResourceID(currentText.getTextfileName()))
                                .centerCrop())
                        .into(imageView);

                imageShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CaptureTextObject textObject = (CaptureTextObject) v.getTag();
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // Text is shared as content rather than as a file: the title becomes
                        // EXTRA_SUBJECT and the description becomes EXTRA_TEXT.
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, textObject.getTitle());
                        sendIntent.putExtra(Intent.EXTRA_TEXT, textObject.getDescription());
                        sendIntent.setType("text/plain");
                        // Built through CustomChooserIntent with textBlacklist, rather than with
                        // the Intent.createChooser call the other branches use.
                        Intent chooser = CustomChooserIntent.createWithBlacklist(context.getPackageManager(), sendIntent, context.getString(R.string.share_using), textBlacklist);
                        context.startActivity(chooser);
                    }
                });
            }

            else if (current instanceof CaptureAudioObject) {

                imageShare.setTag(current);

                // capture icon
                imageCaptureTypeIcon.setImageResource(R.drawable.nms_capture_type_icon_audio);

                CaptureAudioObject currentAudio = (CaptureAudioObject) current;

                txtTitle.setText(currentAudio.getTitle());
                txtTimestamp.setText(currentAudio.getTimestamp());

                if (txtTitle.getText().toString().isEmpty()) {
                    txtTitle.setText(currentAudio.getAudioName());
                }

                Glide.with(context)
                        .load(new File(currentAudio.getAudioPath()))
                        .apply(new RequestOptions()
                                .placeholder(appglobals.getIconTypeResourceID(currentAudio.getAudioPath()))
                                .centerCrop())
                        .into(imageView);

                imageShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CaptureAudioObject audioObject = (CaptureAudioObject) v.getTag();
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        File file = new File(audioObject.getAudioPath());
                        Uri fileUri = Uri.fromFile(file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        shareIntent.setType("audio/*");
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_using)));
                    }
                });

            }

            else if (current instanceof CaptureFavouriteObject) {

                imageShare.setTag(current);
                // Favourites have no share action, so the button is hidden; the tag is still set.
                imageShare.setVisibility(View.GONE);

                // capture icon
                imageCaptureTypeIcon.setImageResource(R.drawable.pathways_filter_favourite);

                CaptureFavouriteObject currentFave = (CaptureFavouriteObject) current;

                // No timestamp is set for favourites, so that view keeps the layout's text.
                txtTitle.setText(currentFave.getTitle());

                // Without a thumbnail path nothing is loaded and the image view keeps its layout
                // default; fit() makes Picasso wait for the view's measured size before it
                // resizes.
                if (currentFave.getThumbPath() != null) {
                   Picasso.with(context)
                                .load(currentFave.getThumbPath())
                                .placeholder(appglobals.getIconTypeResourceID(currentFave.getFavouriteName()))
                                .fit()
                                .centerCrop()
                        .into(imageView);
                }
            }
        }

        return row;
    }

    @Override
    public int getCount() {
        // Counts the caller's list, not ArrayAdapter's internal one, which this adapter never
        // fills.
        return files.size();
    }

}
