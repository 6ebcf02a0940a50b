/*
 * Fetches gallery browse data in the background and hands the parsed result to a callback on the
 * main thread. doInBackground reads the whole response as text, strips a JavaScript wrapper around
 * the JSON and parses the rest with Gson. onPostExecute passes the result, or null after any
 * failure, to deliver, which calls the callback that was given to execute.
 */
package garvino.dailypic.network;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import garvino.dailypic.model.BrowseData;
import garvino.dailypic.model.BrowseDataCallback;

public class BrowseDataTask extends AsyncTask<BrowseDataCallback, Void, BrowseData> {

    /**
     * Set from the first execute argument inside doInBackground, so execute must be given a
     * callback before deliver can use it.
     */
    private BrowseDataCallback callback;

    //Convert InputStream to String
    private static String readStream(InputStream stream) {
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    @Override
    protected BrowseData doInBackground(BrowseDataCallback... params) {
        callback = params[0];
        URL url;
        try {
            url = new URL("https://www.bing.com/gallery/home/browsedata");
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            // A connect timeout of 3 seconds or a read timeout of 5 seconds throws an exception
            // that is caught, so the result is null.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(5000);
            try {
                InputStream stream = urlConnection.getInputStream();

                try {
                    //Remove unnecessary JavaScript part
                    String json = readStream(stream).replace("(function(w,n){var a=w[n]=w[n]||{};a.browseData=", "")
                                                    .replace(";})(window, 'BingGallery');", "");
                    // Parses dates written as eight-digit year-month-day strings into the dates
                    // array.
                    Gson gson = new GsonBuilder().setDateFormat("yyyyMMdd").create();
                    return gson.fromJson(json, BrowseData.class);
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
        // Reached after any caught exception, so the callback then receives null.
        return null;
    }

    @Override
    protected void onPostExecute(BrowseData result) {
        deliver(result);
    }

    /**
     * Protected, so a subclass can override how results are handed over.
     */
    protected void deliver(BrowseData result){
        callback.onLoaded(result);
    }
}
