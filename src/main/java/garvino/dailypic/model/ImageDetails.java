/*
 * Gson model of image details; the JSON key text fills paragraphs and infoUrl fills link.
 */
package garvino.dailypic.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class ImageDetails {
    @SerializedName("title") public String title;
    @SerializedName("text") public String[] paragraphs;
    @SerializedName("infoUrl") public String link;
}
