/*
 * Holds one gallery picture as public mutable fields that the constructor fills once, each from
 * its matching argument. The Date argument is stored as the same object, so later changes made to
 * it by the caller show through here.
 */
package garvino.dailypic.model;

import java.util.Date;

/**
 * One picture of the gallery's browse data, built by PicUtils.loadGalleryData from the parallel
 * BrowseData arrays. The filter fields hold the raw, possibly comma-joined, values.
 */
public class GalleryItem {
    public String id;
    public String categories;
    public String tags;
    public String holidays;
    public String regions;
    public String countries;
    public String colors;
    /**
     * The image name, used like ImageEntry.urlBase to build the picture's URL.
     */
    public String urlBase;
    public Date date;

    public GalleryItem(String id, String categories, String tags, String holidays, String regions,
                       String countries, String colors, String shortName, String imageName, Date date) {
        this.id = id;
        this.categories = categories;
        this.tags = tags;
        this.holidays = holidays;
        this.regions = regions;
        this.countries = countries;
        this.colors = colors;
        // The imageName argument is what becomes urlBase.
        this.urlBase = imageName;
        this.date = date;
    }
}
