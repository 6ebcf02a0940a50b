/*
 * Gson model of the archive response, holding its images array.
 */
package garvino.dailypic.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class ImageArchive {
    @SerializedName("images")
    public ImageEntry[] images;
}
