package com.cyvotro.adelaide_zoo.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvotro.adelaide_zoo.item_models.MapData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Saves one file from url into the map data folder, then reports to the listener on the UI thread:
 * the filename on success, or "" on any failure.
 */
public class DownloadMapDataTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "MapDataDownload";
    Context context;
    private String filename;
    private String url;
    private MapData mapData;
    private DownloadMapDataListener listener;

    protected String mError;

    // Use interface class here if call back is required
    public interface DownloadMapDataListener {
        public void downloadMapDataTaskComplete(String result);
    }

    public DownloadMapDataTask(Context contextInput, DownloadMapDataListener listenerInput, MapData mapDataInput, String filenameInput, String urlInput){
        context = contextInput;
        listener = listenerInput;
        mapData = mapDataInput;

        filename = filenameInput;
        url = urlInput;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(Void... params) {

        int status;
        try {

            // Data is copied in 4 KB chunks.
            byte[] buffer = new byte[4096];

            // Just open an InputStream
            InputStream input = new URL(url).openConnection().getInputStream();
            BufferedInputStream in = new BufferedInputStream(input);

            // Create the file in the map data folder
            File container = MapData.getMapDataFolder();
            // An existing file with the same name in the folder is overwritten.
            File file = new File(container, filename);

            // Use an OutputStream to write the file
            FileOutputStream out = new FileOutputStream(file);

            // Load the file from the online media
            int byteCount = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((byteCount = in.read(buffer)) > 0) {
                out.write(buffer, 0, byteCount);
            }

            // close the streams once the file is downloaded
            input.close();
            out.close();

            // If download is successful return ok
            status = 0;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            mError = e.getMessage();
            status = 1;
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer status) {

        // doInBackground only ever returns 0 for success or 1 for failure.
        switch (status) {
            case 0:
                // If download is successful return
                listener.downloadMapDataTaskComplete(filename);
                break;
            case 1:
                // on fail, return empty string
                listener.downloadMapDataTaskComplete("");
                break;
        }
    }
}
