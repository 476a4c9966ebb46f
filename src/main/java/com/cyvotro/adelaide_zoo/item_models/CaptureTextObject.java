/*
 * Keeps one captured text note as a ".txt" file in the public Capture/Text folder. The file's own
 * contents are the title, description and timestamp joined by a marker, with no sidecar.
 * createTextFile fixes the name, path and timestamp and creates the file empty. After the fields
 * are set, saveTextFields writes them into it, and the File constructor reads them back through
 * readTextFile.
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

public class CaptureTextObject extends CaptureObject {

    private String textfileName;
    private String title;
    private String description;
    private String timestamp;

    private String textfilePath;

    public CaptureTextObject() {
    }

    /**
     * Loading a saved note takes its fields from the file itself; a missing or unmarked file
     * leaves them null.
     */
    public CaptureTextObject(Context context, File file){
        this.textfileName = file.getName();
        this.textfilePath = file.getAbsolutePath();
        readTextFile(context);
    }

    public File createTextFile(Context context, String challengeName) throws IOException {
        Date currentTime = new Date();
        // An English locale keeps month names and the AM/PM marker fixed; the file-name form swaps
        // spaces and colons for underscores and hyphens.
        timestamp = new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa", new Locale("en")).format(currentTime);
        String textFileTimestamp = new SimpleDateFormat("MMM_dd_yyyy_hh-mm-ss-aa", new Locale("en")).format(currentTime);
        String textFileName;
        // An empty challenge name gives a "Text_" name and leaves title unset; otherwise the
        // challenge name goes into both file name and title.
        if(challengeName.isEmpty()) {
            textFileName = "Text_" + textFileTimestamp;
            textfileName = textFileName + ".txt";
        }else{
            textFileName = "Challenge - " + challengeName + "_" + textFileTimestamp;
            textfileName = textFileName + ".txt";
            title = "Challenge - " + challengeName;
        }
        File storageDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Text/");

        File isImage = new File(storageDir, textfileName);
        isImage.createNewFile();

        textfilePath = isImage.getAbsolutePath();
        return isImage;
    }

    public void saveTextFields(Context context){
        File storageDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Text/");
        File textFile = new File(storageDir, textfileName);

        // The note's whole contents are replaced by the three fields, in the order readTextFile
        // splits them; string concatenation writes a null field as "null".
        String photoTextData = title + "-=!AZ!=-" + description + "-=!AZ!=-" + timestamp;
        try {
            FileOutputStream fos = new FileOutputStream(textFile);
            fos.write(photoTextData.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void readTextFile(Context context){
        File storageDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Text/");
        // The file is found from the folder and textfileName, not textfilePath, so both must name
        // the same file.
        File textFile = new File(storageDir,textfileName);

        // A missing file has length 0 and its open fails inside the try, so contents stay empty
        // and no field changes.
        int length = (int) textFile.length();

        byte[] bytes = new byte[length];

        FileInputStream in;
        try {
            in = new FileInputStream(textFile);
            in.read(bytes);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String contents = new String(bytes);
        if(contents.contains("-=!AZ!=-")) {
            String[] data = contents.split("-=!AZ!=-");
            title = data[0];
            description = data[1];
            timestamp = data[2];
        }
    }


    public void deleteTextFile(Context context){
        // Only this one file is removed, since the fields live inside it.
        File toDelete = new File(textfilePath);
        toDelete.delete();
    }


    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTextfilePath() {
        return textfilePath;
    }

    public void setTextfilePath(String textfilePath) {
        this.textfilePath = textfilePath;
    }

    public String getTextfileName() {
        return textfileName;
    }

    public void setTextfileName(String textfileName) {
        this.textfileName = textfileName;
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
