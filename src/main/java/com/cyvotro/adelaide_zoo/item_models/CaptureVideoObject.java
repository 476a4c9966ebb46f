/*
 * Keeps one captured video as an ".mp4" in the public Capture/Video folder. Its title, description
 * and timestamp go in a sidecar named like the video plus ".fav", under Capture/Video/Data.
 * createVideoFile fixes the name, path and timestamp and creates both files empty. The caller
 * records into the video, sets the fields and calls saveExtraFields. The File constructor reloads
 * a saved video by reading the sidecar back, so videoName must name both files.
 */
package com.cyvotro.adelaide_zoo.item_models;

import android.content.Context;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CaptureVideoObject extends CaptureObject {

    private String videoName;
    private String title;
    private String description;
    private String timestamp;

    private String videoPath;

    public CaptureVideoObject() {
    }

    /**
     * The video's file name picks its sidecar; a missing sidecar leaves title, description and
     * timestamp null.
     */
    public CaptureVideoObject(Context context, File file){
        this.videoName = file.getName();
        this.videoPath = file.getAbsolutePath();
        readFileExtras(context);
    }

    public File createVideoFile(Context context, String challengeName) throws IOException {
        // Create a video file name
        Date currentTime = new Date();
        // An English locale keeps month names and the AM/PM marker fixed; the file-name form swaps
        // spaces and colons for underscores and hyphens.
        timestamp = new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa", new Locale("en")).format(currentTime);
        String imageFileTimestamp = new SimpleDateFormat("MMM_dd_yyyy_hh-mm-ss-aa", new Locale("en")).format(currentTime);
        String imageFileName;
        // An empty challenge name gives a "Video_" name and leaves title unset; otherwise the
        // challenge name goes into both file name and title.
        if(challengeName.isEmpty()) {
            imageFileName = "Video_" + imageFileTimestamp;
            videoName = imageFileName + ".mp4";
        }else{
            imageFileName = "Challenge - " + challengeName + "_" + imageFileTimestamp;
            videoName = imageFileName + ".mp4";
            title = "Challenge - " + challengeName;
        }

        File storageDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Video/");
        File dataDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Video/" + "/Data/");

        File image = new File(storageDir, videoName);
        image.createNewFile();

        File dataFile = new File(dataDir, videoName+".fav");
        dataFile.createNewFile();

        videoPath = image.getAbsolutePath();
        return image;
    }


    public void saveExtraFields(Context context){
        File dataDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Video/" + "/Data/");
        File dataFile = new File(dataDir, videoName+".fav");

        // Fields are joined by the "-=!AZ!=-" marker in the order readFileExtras splits them; a
        // null field is written as "null", and earlier contents are replaced.
        String videoTextData = title + "-=!AZ!=-" + description + "-=!AZ!=-" + timestamp;
        try {
            FileOutputStream fos = new FileOutputStream(dataFile);
            fos.write(videoTextData.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void readFileExtras(Context context){
        File dataDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Video/" + "/Data/");
        File dataFile = new File(dataDir,videoName+".fav");

        // A missing sidecar has length 0 and its open fails inside the try, so contents stay empty
        // and the fields keep their values.
        int length = (int) dataFile.length();
        byte[] bytes = new byte[length];

        FileInputStream in;
        try {
            in = new FileInputStream(dataFile);
            in.read(bytes);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String contents = new String(bytes);
        // Only marked contents are split into title, description and timestamp.
        if(contents.contains("-=!AZ!=-")) {
            String[] data = contents.split("-=!AZ!=-");
            title = data[0];
            description = data[1];
            timestamp = data[2];
        }
    }


    public void deleteFiles(Context context) {
        // Hands the video's path and name to the shared CaptureObject helper.
        deleteFilesFunction(context,videoPath,videoName);
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDate() {
        return getDateFromTimestampString(timestamp);
    }
}
