/*
 * Holds the paths of one downloaded playable and carries them between components as a Parcelable:
 * RecommendLoader fills it, and the playable activity reads it back from an intent bundle. The
 * parcel constructor reads the fields in exactly the order writeToParcel writes them, so the two
 * must change together.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Local files of one playable ad: its HTML page, its style sheet and the other files it uses.
 */
public class PlayableAdModel implements Parcelable {

    public String name;
    public String htmlPath;
    public String cssPath;
    /**
     * Starts empty rather than null, so download can add to it and the parcel constructor can read
     * into it.
     */
    public List<String> resourceList = new ArrayList<>();

    public PlayableAdModel() {
    }

    protected PlayableAdModel(Parcel in) {
        name = in.readString();
        htmlPath = in.readString();
        cssPath = in.readString();
        // readStringList fills the list already created by the field initializer.
        in.readStringList(resourceList);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(htmlPath);
        dest.writeString(cssPath);
        dest.writeStringList(resourceList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlayableAdModel> CREATOR = new Creator<PlayableAdModel>() {
        @Override
        public PlayableAdModel createFromParcel(Parcel in) {
            return new PlayableAdModel(in);
        }

        @Override
        public PlayableAdModel[] newArray(int size) {
            return new PlayableAdModel[size];
        }
    };
}
