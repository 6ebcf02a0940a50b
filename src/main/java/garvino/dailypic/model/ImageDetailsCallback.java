/*
 * Receives image details, or null if fetching failed.
 */
package garvino.dailypic.model;

public interface ImageDetailsCallback {
    void onLoaded(ImageDetails result);
}
