/*
 * Gson model of one offer label, filled from the keys kind, x, y, w, h, color and time, and read
 * only through getters. A key missing from the answer leaves its int field at 0 and its string
 * field null, so a label with no w or h has zero size.
 */
package fr.belvoto.telechat.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A label drawn over an offer's image: its place and size in percent, its colour, and for a timer its end time.
 */
public class OfferLabel {

    @SerializedName("kind")
    @Expose
    private String kind;

    @SerializedName("x")
    @Expose
    private int x;

    @SerializedName("y")
    @Expose
    private int y;

    @SerializedName("w")
    @Expose
    private int w;

    @SerializedName("h")
    @Expose
    private int h;

    @SerializedName("color")
    @Expose
    private String color;

    @SerializedName("time")
    @Expose
    private String time;

    public String getKind() {
        return kind;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public String getColor() {
        return color;
    }

    public String getTime() {
        return time;
    }

    @Override
    public String toString() {
        // Lists all seven fields with the strings quoted, so a null shows as 'null'.
        return "OfferLabel{kind='" + kind + "', x=" + x + ", y=" + y + ", w=" + w + ", h=" + h + ", color='" + color + "', time='" + time + "'}";
    }
}
