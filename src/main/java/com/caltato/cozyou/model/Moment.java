/*
 * Holds a post's text, image URLs, video URLs and an int type, and can be passed between Android
 * components as a Parcelable. writeToParcel writes the fields in one fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.caltato.cozyou.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Moment implements Parcelable {
    public String content;
    public ArrayList<String> imageUrls;
    public ArrayList<String> videoUrls;

    public int type;

    public Moment(){

    }

    /**
     * Reads must follow the order of writeToParcel exactly; a list written as null comes back as
     * null.
     */
    public Moment(Parcel in){
        this.content = in.readString();
        imageUrls = in.createStringArrayList();
        videoUrls = in.createStringArrayList();
        type = in.readInt();
    }

    /**
     * Leaves videoUrls null and type 0.
     */
    public Moment(String text, ArrayList<String> photos_url) {
        this.content = text;
        this.imageUrls = photos_url;
    }

    public Moment(String text, ArrayList<String> photos_url, ArrayList<String> videos_url, int type){
        this.content = text;
        this.imageUrls = photos_url;
        this.videoUrls = videos_url;
        this.type = type;

    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeString(content);
        dest.writeStringList(imageUrls);
        dest.writeStringList(videoUrls);
        dest.writeInt(type);
    }

    public static final Creator<Moment> CREATOR = new Creator<Moment>() {
        @Override
        public Moment createFromParcel(Parcel source) {
            return new Moment(source);
        }

        @Override
        public Moment[] newArray(int size) {
            return new Moment[size];
        }
    };
}
