/*
 * Keeps one captured photo as a JPEG in the public Capture/Photo folder. Its title, description
 * and timestamp go in a sidecar file named like the photo plus ".fav", under Capture/Photo/Data. A
 * new capture starts with createImageFile, which fixes the name, path and timestamp and creates
 * both files. The caller then fills the image, sets the text fields, calls saveExtraFields, and
 * may call compressCapturedImage to rewrite the JPEG. The File constructor loads a saved photo by
 * reading its sidecar back, so photoName must name both files.
 */
package com.cyvotro.adelaide_zoo.item_models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CapturePhotoObject extends CaptureObject {

    private String photoName;
    private String title;
    private String description;
    private String timestamp;

    private String photoPath;

    public CapturePhotoObject() {
    }

    /**
     * Rebuilds a saved photo from its image file; the file name picks the sidecar, and a missing
     * sidecar leaves title, description and timestamp null.
     */
    public CapturePhotoObject(Context context, File file){
        this.photoName = file.getName();
        this.photoPath = file.getAbsolutePath();
        readFileExtras(context);
    }

    public File createImageFile(Context context, String challengeName) throws IOException {
        // Create an image file name
        Date currentTime = new Date();
        // An English locale keeps month names and the AM/PM marker out of the device language; the
        // file-name form swaps the display form's spaces and colons for underscores and hyphens.
        timestamp = new SimpleDateFormat("MMM dd yyyy - hh:mm:ss aa", new Locale("en")).format(currentTime);
        String imageFileTimestamp = new SimpleDateFormat("MMM_dd_yyyy_hh-mm-ss-aa", new Locale("en")).format(currentTime);
        String imageFileName;
        // An empty challenge name gives a "Photo_" name and leaves title unset; otherwise the
        // challenge name goes into both file name and title.
        if(challengeName.isEmpty()) {
            imageFileName = "Photo_" + imageFileTimestamp;
            photoName = imageFileName + ".jpg";
        }else{
            imageFileName = "Challenge - " + challengeName + "_" + imageFileTimestamp;
            photoName = imageFileName + ".jpg";
            title = "Challenge - " + challengeName;
        }
        File storageDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Photo/");
        File dataDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Photo/" + "/Data/");

        File image = new File(storageDir, photoName);
        image.createNewFile();
        File dataFile = new File(dataDir, photoName+".fav");
        dataFile.createNewFile();

        photoPath = image.getAbsolutePath();
        return image;
    }

    public void saveExtraFields(Context context){
        File dataDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Photo/" + "/Data/");

        File dataFile = new File(dataDir, photoName+".fav");

        // Fields are joined by the "-=!AZ!=-" marker in the order readFileExtras splits them;
        // string concatenation writes a null field as the text "null", and the stream replaces
        // earlier contents.
        String photoTextData = title + "-=!AZ!=-" + description + "-=!AZ!=-" + timestamp;
        try {
            FileOutputStream fos = new FileOutputStream(dataFile);
            fos.write(photoTextData.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void readFileExtras(Context context){
        File dataDir = OfflineHelpers.getPublicDataFolder(context,"/Capture/Photo/" + "/Data/");

        File dataFile = new File(dataDir, photoName+".fav");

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
        // Only marked contents are split, giving title, description and timestamp in the order
        // saveExtraFields wrote them.
        if(contents.contains("-=!AZ!=-")) {
            String[] data = contents.split("-=!AZ!=-");
            title = data[0];
            description = data[1];
            timestamp = data[2];
        }
    }

    public void compressCapturedImage(Context context){
        // This is the file photoPath names when createImageFile made it, so the JPEG is
        // overwritten in place.
        File publicPhotoImageFile = new File(OfflineHelpers.getPublicDataFolder(context,"/Capture/Photo/"), photoName);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 6;
        options.inScaled = true;
        // With inJustDecodeBounds set, this decode only fills in the image size and returns no
        // bitmap; the flag is cleared before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath,options);
        try{
            ExifInterface exif  = new ExifInterface(photoPath);
            int orientation     = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            // EXIF orientation 6, 3 and 8 mark a picture stored turned, so the bitmap is rotated
            // 90, 180 or 270 degrees upright; other values keep the identity matrix.
            if (orientation == 6) {
                matrix.setRotate(90);
            }
            else if (orientation == 3) {
                matrix.setRotate(180);
            }
            else if (orientation == 8) {
                matrix.setRotate(270);
            }
            options.inJustDecodeBounds = false;
            // inSampleSize makes this a reduced decode rather than full resolution, which
            // createBitmap then rotates.
            Bitmap tempBmp = BitmapFactory.decodeFile(photoPath, options);

            Bitmap bitmap2 = Bitmap.createBitmap(tempBmp, 0, 0, tempBmp.getWidth(),tempBmp.getHeight(), matrix, true);

            try {
                FileOutputStream out = new FileOutputStream(publicPhotoImageFile);
                bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bitmap2.recycle();
            }catch (IOException e){
                e.printStackTrace();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteFiles(Context context){
        deleteFilesFunction(context,photoPath,photoName);
    }


    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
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
