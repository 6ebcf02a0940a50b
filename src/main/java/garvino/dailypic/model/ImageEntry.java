/*
 * Gson model of one archive image. startdate becomes a Date through the yyyyMMdd format set in
 * ImageArchiveTask, and the short keys hs and msg fill hotspots and messages.
 */
package garvino.dailypic.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

@SuppressWarnings("ALL")
public class ImageEntry {
    @SerializedName("startdate") public Date startDate;
    @SerializedName("fullstartdate") public String fullStartDate;
    @SerializedName("urlbase") public String urlBase;
    @SerializedName("copyright") public String copyright;
    @SerializedName("copyrightlink") public String copyrightLink;
    @SerializedName("hs") public HotSpot[] hotspots;
    @SerializedName("msg") public Message[] messages;
}
