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

/**
 * A captured audio clip. The .m4a sits under /Capture/Audio/, and its title, description and
 * timestamp sit in a ".fav" sidecar under /Capture/Audio//Data/.
 */
public class CaptureAudioObject extends CaptureObject {

    private String audioName;
    private String title;
    private String description;
    private String timestamp;

    private String audioPath;

    public CaptureAudioObject() {
    }

    public CaptureAudioObject(Context context, File file){
        this.audioName = file.getName();
        this.audioPath = file.getAbsolutePath();
        readFileExtras(context);
    }

    public File createAudioFile(Context context, String challengeName) throws IOException {
        // Create an audio file name
        Date currentTime = new Date();
        // Both strings come from one currentTime, so the name and the stored timestamp agree. The
        // English locale fixes month names and AM/PM. getDate parses this display form.
        timestamp = new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa", new Locale("en")).format(currentTime);
        String audioFileTimestamp = new SimpleDateFormat("MMM_dd_yyyy_hh-mm-ss-aa", new Locale("en")).format(currentTime);
        String audioFileName;
        if(challengeName.isEmpty()) {
            audioFileName = "Audio_" + audioFileTimestamp;
            audioName = audioFileName + ".m4a";
        }else{
            audioFileName = "Challenge - " + challengeName + "_" + audioFileTimestamp;
            audioName = audioFileName + ".m4a";
            // Only challenges get a title here. Otherwise saveExtraFields writes "null" unless one
            // is set first.
            title = "Challenge - " + challengeName;
        }

        File storageDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Audio/");
        File dataDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Audio/" + "/Data/");

        File audioFile = new File(storageDir, audioName);
        // The audio file is created empty and returned for the recorder to fill.
        audioFile.createNewFile();

        File dataFile = new File(dataDir, audioName+".fav");
        // The empty sidecar lets readFileExtras find a file before any save.
        dataFile.createNewFile();

        // deleteFiles depends on audioPath being set here.
        audioPath = audioFile.getAbsolutePath();
        return audioFile;
    }


    /**
     * Overwrites the sidecar. The order title, description, timestamp must match readFileExtras.
     */
    public void saveExtraFields(Context context){
        File dataDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Audio/" + "/Data/");
        File dataFile = new File(dataDir, audioName+".fav");

        String audioTextData = title + "-=!AZ!=-" + description + "-=!AZ!=-" + timestamp;
        try {
            FileOutputStream fos = new FileOutputStream(dataFile);
            fos.write(audioTextData.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void readFileExtras(Context context){
        File dataDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Audio/" + "/Data/");
        File dataFile = new File(dataDir,audioName+".fav");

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
        // An empty or absent sidecar has no marker and leaves the fields as they are. The marker
        // is split literally because it has no regex metacharacters.
        if(contents.contains("-=!AZ!=-")) {
            String[] data = contents.split("-=!AZ!=-");
            title = data[0];
            description = data[1];
            timestamp = data[2];
        }
    }


    public void deleteFiles(Context context) {
        deleteFilesFunction(context,audioPath,audioName);
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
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
