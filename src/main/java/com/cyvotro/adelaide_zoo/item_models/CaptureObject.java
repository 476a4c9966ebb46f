package com.cyvotro.adelaide_zoo.item_models;

import android.content.Context;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every capture kept in the collection. The collection sorts by it, newest first.
 */
public abstract class CaptureObject implements Serializable, Comparable<CaptureObject> {

    public abstract Date getDate();

    /**
     * Parses the display timestamp the captures store, e.g. "Mar 05 2021 - 02:07:09 PM". An
     * unreadable or missing timestamp gives null.
     */
    public static Date getDateFromTimestampString(String timestamp) {
        try {
            return new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa", new Locale("en")).parse(timestamp);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Deletes the capture file at path and its sidecar, <folder>/Data/<name>.fav.
     */
    public void deleteFilesFunction(Context context, String path, String name) {
        File file = new File(path);
        new File(file.getParentFile(), "Data/" + name + ".fav").delete();
        file.delete();
    }

    /**
     * Adds an object for each plain file of the capture folder, of the type the folder holds.
     */
    public static void getFilesList(Context context, String folder, ArrayList<CaptureObject> filesList) {
        File dir = OfflineHelpers.getPublicDataFolder(context, folder);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (!file.isFile())
                continue;
            if (folder.startsWith("/Capture/Photo"))
                filesList.add(new CapturePhotoObject(context, file));
            else if (folder.startsWith("/Capture/Video"))
                filesList.add(new CaptureVideoObject(context, file));
            else if (folder.startsWith("/Capture/Text"))
                filesList.add(new CaptureTextObject(context, file));
            else if (folder.startsWith("/Capture/Audio"))
                filesList.add(new CaptureAudioObject(context, file));
            else if (folder.startsWith("/Capture/Favourites"))
                filesList.add(new CaptureFavouriteObject(file));
        }
    }

    /**
     * Newest first; captures without a readable date go last.
     */
    @Override
    public int compareTo(CaptureObject other) {
        Date mine = getDate();
        Date theirs = other.getDate();
        if (mine == null || theirs == null)
            return (mine == null ? 1 : 0) - (theirs == null ? 1 : 0);
        return theirs.compareTo(mine);
    }
}
