/*
 * Fetches the detail text for one gallery image by its ID and hands the parsed ImageDetails, or
 * null after any failure, to the callback on the main thread. The callback is the first execute
 * argument; doInBackground stores it and deliver uses it.
 */
package garvino.dailypic.network;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import garvino.dailypic.model.ImageDetails;
import garvino.dailypic.model.ImageDetailsCallback;

public class ImageDetailsTask extends AsyncTask<ImageDetailsCallback, Void, ImageDetails> {

    private String imageId;
    private ImageDetailsCallback callback;

    public ImageDetailsTask(String imageId){
        this.imageId = imageId;
    }

    @Override
    protected ImageDetails doInBackground(ImageDetailsCallback... params) {
        callback = params[0];
        URL url;
        try {
            // imageId is appended as the last path segment without any encoding.
            url = new URL("https://www.bing.com/gallery/home/imagedetails/"+imageId);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            // A timeout throws an exception that is caught, so the callback receives null.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(5000);
            try {
                InputStream stream = urlConnection.getInputStream();

                try (InputStreamReader reader = new InputStreamReader(stream)) {
                    // No date format is set because the details model has no date fields.
                    Gson gson = new GsonBuilder().create();
                    return gson.fromJson(reader, ImageDetails.class);
                }
                finally {
                    if(stream != null) stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ImageDetails result) {
        deliver(result);
    }

    /**
     * Protected, so a subclass can override how results are handed over.
     */
    protected void deliver(ImageDetails result){
        callback.onLoaded(result);
    }

}
