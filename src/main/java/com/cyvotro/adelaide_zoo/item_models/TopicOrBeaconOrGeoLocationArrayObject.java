/*
 * Stores and restores lists of ElockerItem objects as Java-serialized files. Each file is named by
 * a topic number, a beacon key or a geolocation key, inside directories supplied by
 * OfflineHelpers. Each save writes one ArrayList to the file for its key, and the matching load
 * reads that path back. A load returns null when the file is absent, unreadable or holds another
 * type. The beacon directory is also read as one ElockerItem per file, either for a single key or
 * as a sweep of every file. The class keeps no state, and every method builds its own
 * OfflineHelpers from the given Context.
 */
package com.cyvotro.adelaide_zoo.item_models;

import android.content.Context;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TopicOrBeaconOrGeoLocationArrayObject implements Serializable {

    /**
     * The file name is the decimal form of topicListNumber, so 12 gives a file named "12".
     * FileOutputStream replaces any earlier file of that name, so the last save for a number wins.
     * Failures are printed and the caller is not told.
     */
    public void saveTopicElockerItemArray(Context context, ArrayList<ElockerItem> itemsArray, int topicListNumber) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File dir = offlineHelpers.getTopicObjectStorageDir();
        File myObject = new File(dir,String.valueOf(topicListNumber));
        FileOutputStream myOut;
        try {
            myOut = new FileOutputStream(myObject);
            ObjectOutputStream ois = new ObjectOutputStream(myOut);
            ois.writeObject(itemsArray);
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when nothing was saved for the number and when the file cannot be read or
     * deserialized, since every exception leaves object null.
     */
    public ArrayList<ElockerItem> loadTopicElockerItemArray(Context context, int topicListNumber) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File dir = offlineHelpers.getTopicObjectStorageDir();
        File myObject = new File(dir,String.valueOf(topicListNumber));
        FileInputStream fin;
        ObjectInputStream ois;
        Object object = null;
        try {
            fin = new FileInputStream(myObject);
            ois = new ObjectInputStream(fin);
            object = ois.readObject();
            ois.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The instanceof test checks only that an ArrayList came back. Element types are not
        // checked, so an element of another class fails only when a caller reads it as an
        // ElockerItem.
        if(object != null && object instanceof ArrayList) {
            return (ArrayList<ElockerItem>) object;
        } else {
            return null;
        }
    }

    /**
     * beaconMajorMinor is used directly as the file name. loadBeaconElockerItem and
     * loadAllBeaconsIntoArray read this same directory but expect a single ElockerItem per file,
     * not a list.
     */
    public void saveBeaconElockerItemArray(Context context, ArrayList<ElockerItem> itemsArray, String beaconMajorMinor) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File dir = offlineHelpers.getBeaconObjectStorageDir();
        File myObject = new File(dir, beaconMajorMinor);
        FileOutputStream myOut;
        try {
            myOut = new FileOutputStream(myObject);
            ObjectOutputStream ois = new ObjectOutputStream(myOut);
            ois.writeObject(itemsArray);
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<ElockerItem> loadBeaconElockerItemArray(Context context, String beaconMajorMinor) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File dir = offlineHelpers.getBeaconObjectStorageDir();
        File myObject = new File(dir, beaconMajorMinor);
        FileInputStream fin;
        ObjectInputStream ois;
        Object object = null;
        try {
            fin = new FileInputStream(myObject);
            ois = new ObjectInputStream(fin);
            object = ois.readObject();
            ois.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (object != null && object instanceof ArrayList) {
            return (ArrayList<ElockerItem>) object;
        } else {
            return null;
        }
    }

    /**
     * Writes into the geolocation directory rather than the beacon one, so the same key string can
     * be saved in both without clashing.
     */
    public void saveGeoLocationElockerItemArray(Context context, ArrayList<ElockerItem> itemsArray, String geoLocationMajorMinor) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File dir = offlineHelpers.getGeoLocationObjectStorageDir();
        File myObject = new File(dir, geoLocationMajorMinor);
        FileOutputStream myOut;
        try {
            myOut = new FileOutputStream(myObject);
            ObjectOutputStream ois = new ObjectOutputStream(myOut);
            ois.writeObject(itemsArray);
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<ElockerItem> loadGeoLocationElockerItemArray(Context context, String geoLocationMajorMinor) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File dir = offlineHelpers.getGeoLocationObjectStorageDir();
        File myObject = new File(dir, geoLocationMajorMinor);
        FileInputStream fin;
        ObjectInputStream ois;
        Object object = null;
        try {
            fin = new FileInputStream(myObject);
            ois = new ObjectInputStream(fin);
            object = ois.readObject();
            ois.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (object != null && object instanceof ArrayList) {
            return (ArrayList<ElockerItem>) object;
        } else {
            return null;
        }
    }


    /**
     * Reads the same path as loadBeaconElockerItemArray but accepts only a single ElockerItem; a
     * file written by saveBeaconElockerItemArray holds an ArrayList and so yields null here.
     */
    public ElockerItem loadBeaconElockerItem(Context context, String beaconMajorMinor) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File dir = offlineHelpers.getBeaconObjectStorageDir();
        File myObject = new File(dir, beaconMajorMinor);
        FileInputStream fin;
        ObjectInputStream ois;
        Object object = null;
        try {
            fin = new FileInputStream(myObject);
            ois = new ObjectInputStream(fin);
            object = ois.readObject();
            ois.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (object != null && object instanceof ElockerItem) {
            return (ElockerItem) object;
        } else {
            return null;
        }
    }

    public ArrayList<ElockerItem> loadAllBeaconsIntoArray(Context context) {
        OfflineHelpers offlineHelpers = new OfflineHelpers(context);
        File dir = offlineHelpers.getBeaconObjectStorageDir();
        // listFiles returns null when the directory is missing or cannot be read, and the check
        // below turns that into an empty result.
        File[] fileArray = dir.listFiles();
        FileInputStream fin;
        ObjectInputStream ois;
        ElockerItem elockerItem = null;
        ArrayList<ElockerItem> beaconItemArray = new ArrayList<ElockerItem>();

        if (fileArray != null && fileArray.length > 0) {
            for (File f : fileArray) {
                // An exception on one file is printed and skipped, so one bad file does not stop
                // the sweep.
                if (!f.isDirectory()) {
                    try {
                        fin = new FileInputStream(f);
                        ois = new ObjectInputStream(fin);
                        Object object = ois.readObject();
                        ois.close();
                        // ArrayList files written by saveBeaconElockerItemArray fail this test and
                        // are left out, so only single-item files contribute.
                        if (object != null && object instanceof ElockerItem) {
                            elockerItem = (ElockerItem) object;
                            // Need to add only if an item with the same id is not already in the array
                            boolean duplicateItem = false;
                            // Scans the items kept so far and compares getObjectReferenceId with
                            // ==. The first file read for an id is kept and later ones are
                            // dropped. listFiles gives no fixed order, so which copy survives is
                            // not fixed either.
                            for (ElockerItem arrayItem : beaconItemArray) {
                                if (arrayItem.getObjectReferenceId() == elockerItem.getObjectReferenceId()) {
                                    duplicateItem = true;
                                }
                            }
                            if(!duplicateItem){
                                beaconItemArray.add(elockerItem);
                            }

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Never null; an empty or missing directory gives an empty list.
        return beaconItemArray;
    }
}
