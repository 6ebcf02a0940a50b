/*
 * Receives browse data, or null if fetching failed.
 */
package garvino.dailypic.model;

public interface BrowseDataCallback {
    void onLoaded(BrowseData result);
}
