/*
 * Gson model of the gallery browse data; each field holds the array under the JSON key of the same
 * name, and dates are parsed with the yyyyMMdd format set in BrowseDataTask.
 */
package garvino.dailypic.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class BrowseData {
    @SerializedName("imageIds") public String[] imageIds;
    @SerializedName("shortNames") public String[] shortNames;
    @SerializedName("imageNames") public String[] imageNames;
    @SerializedName("dates") public Date[] dates;
    @SerializedName("regions") public String[] regions;
    @SerializedName("countries") public String[] countries;
    @SerializedName("categories") public String[] categories;
    @SerializedName("tags") public String[] tags;
    @SerializedName("holidays") public String[] holidays;
    @SerializedName("colors") public String[] colors;
}
