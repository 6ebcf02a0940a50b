/*
 * Downloads one page of the image archive for a market and parses it with Gson. index, count and
 * market go straight into the query string. requestId is passed back unchanged with the result.
 * Any failure yields null, which onPostExecute hands to deliver and then to the callback on the
 * main thread.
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
import java.util.UUID;

import garvino.dailypic.model.ArchiveCallback;
import garvino.dailypic.model.ImageArchive;

public class ImageArchiveTask extends AsyncTask<ArchiveCallback, Void, ImageArchive> {

    private int index, count;
    private UUID requestId;
    private String market;
    private ArchiveCallback callback;

    public ImageArchiveTask(String market, int index, int count, UUID requestId){
        this.index = index;
        this.count = count;
        this.requestId = requestId;
        this.market = market;
    }

    @Override
    protected ImageArchive doInBackground(ArchiveCallback... params) {
        // The callback comes from the first execute argument, so execute must be given one.
        callback = params[0];
        URL url;
        try {
            // For example, market en-US, index 0 and count 1 give the query idx=0&n=1&mkt=en-US.
            url = new URL("https://www.bing.com/HPImageArchive.aspx?format=js&idx="+index+"&n="+count+"&mkt="+ market);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            // A timeout throws an exception that is caught, so the callback receives null.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(5000);
            try {
                InputStream stream = urlConnection.getInputStream();

                try (InputStreamReader reader = new InputStreamReader(stream)) {
                    // The yyyyMMdd format is what lets each entry's startdate string become a
                    // Date.
                    Gson gson = new GsonBuilder().setDateFormat("yyyyMMdd").create();
                    return gson.fromJson(reader, ImageArchive.class);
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
    protected void onPostExecute(ImageArchive result) {
        deliver(result);
    }

    protected void deliver(ImageArchive result){
        // The request ID travels with the result so a caller running several tasks can match each
        // result to its request.
        callback.onLoaded(result, requestId);
    }
}
