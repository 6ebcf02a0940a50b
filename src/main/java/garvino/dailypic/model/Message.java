/*
 * Gson model of a message with a title, a text and a link; the constructor sets all three fields
 * directly.
 */
package garvino.dailypic.model;

import com.google.gson.annotations.SerializedName;

public class Message {
    @SerializedName("title") public String title;
    @SerializedName("text") public String text;
    @SerializedName("link") public String link;

    public Message(String title, String text, String link) {
        this.title = title;
        this.text = text;
        this.link = link;
    }
}
