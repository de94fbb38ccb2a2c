/*
 * Holds one favorited skin as its numeric id plus the like timestamp string, and lets it pass
 * between Android components as a Parcelable. CREATOR rebuilds instances through the Parcel
 * constructor.
 */
package com.norlavik.pvpskins.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class FavoritesItems implements Parcelable {

    private int skinId;
    private String date;

    public FavoritesItems(int skinId, String date) {
        this.skinId = skinId;
        this.date = date;
    }


    /**
     * Reads skinId then date, the same order writeToParcel writes them; changing either order
     * alone would misread the parcel.
     */
    protected FavoritesItems(Parcel in) {
        skinId = in.readInt();
        date = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(skinId);
        dest.writeString(date);

    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<FavoritesItems> CREATOR = new Creator<FavoritesItems>() {
        @Override
        public FavoritesItems createFromParcel(Parcel in) {
            return new FavoritesItems(in);
        }

        @Override
        public FavoritesItems[] newArray(int size) {
            return new FavoritesItems[size];
        }
    };

    public String getDate() {
        return date;
    }

    public int getSkinId() {
        return skinId;
    }
}
