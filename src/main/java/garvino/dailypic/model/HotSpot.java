/*
 * Gson model of an image hotspot; the JSON key desc fills description.
 */
package garvino.dailypic.model;

import com.google.gson.annotations.SerializedName;

public class HotSpot {
    @SerializedName("desc") public String description;
    @SerializedName("link") public String link;
    @SerializedName("query") public String query;
}
