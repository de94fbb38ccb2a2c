/*
 * Carries one skin's metadata as Gson fills it from JSON, and passes it between Android components
 * as a Parcelable. All nine fields are strings, including likes, downloads and views, so callers
 * must parse those counters before doing arithmetic. The Parcel constructor and writeToParcel list
 * the fields in one shared order, and CREATOR builds instances through that constructor.
 */
package com.norlavik.pvpskins.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SkinsInfoData implements Parcelable {

    @SerializedName("id")
    public String id;

    @SerializedName("likes")
    public String likes;

    @SerializedName("downloads")
    public String downloads;

    @SerializedName("views")
    public String views;

    @SerializedName("comment")
    public String comment;

    @SerializedName("author")
    public String author;

    @SerializedName("date")
    public String date;

    @SerializedName("hash")
    public String hash;

    @SerializedName("image")
    public String image;

    /**
     * Takes the fields in the same order as the JSON-annotated declarations and as the parcel
     * layout.
     */
    public SkinsInfoData(String id, String likes, String downloads, String views, String comment, String author, String date, String hash, String image) {
        this.id = id;
        this.likes = likes;
        this.downloads = downloads;
        this.views = views;
        this.comment = comment;
        this.author = author;
        this.date = date;
        this.hash = hash;
        this.image = image;
    }


    /**
     * Reads the nine strings in exactly the order writeToParcel writes them. A new field has to go
     * at the same position in both methods, or every later field shifts into the wrong slot.
     */
    protected SkinsInfoData(Parcel in) {
        id = in.readString();
        likes = in.readString();
        downloads = in.readString();
        views = in.readString();
        comment = in.readString();
        author = in.readString();
        date = in.readString();
        hash = in.readString();
        image = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(likes);
        dest.writeString(downloads);
        dest.writeString(views);
        dest.writeString(comment);
        dest.writeString(author);
        dest.writeString(date);
        dest.writeString(hash);
        dest.writeString(image);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework calls createFromParcel to rebuild an instance. newArray only allocates an
     * array of the given size, with every slot null.
     */
    public static final Creator<SkinsInfoData> CREATOR = new Creator<SkinsInfoData>() {
        @Override
        public SkinsInfoData createFromParcel(Parcel in) {
            return new SkinsInfoData(in);
        }

        @Override
        public SkinsInfoData[] newArray(int size) {
            return new SkinsInfoData[size];
        }
    };
}
