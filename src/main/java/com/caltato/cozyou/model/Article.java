/*
 * A Parcelable article that holds text, image and tag lists and a number, plus an in-memory feed
 * entry and drawable. Only content, imgList, tagList and number cross a Parcel.
 */
package com.caltato.cozyou.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.net.ArticleFeed;

public class Article implements Parcelable {
    public String content;
    public ArrayList<String> imgList;
    public ArrayList<String> tagList;
    public int number;
    public ArticleFeed.Article info;
    public Drawable image;

    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * The write order here must match the read order in the Parcel constructor exactly; info and
     * image are not written, so they are null on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(content);
        out.writeStringList(imgList);
        out.writeStringList(tagList);
        out.writeInt(number);
    }

    public Article(){

    }

    /**
     * Leaves tagList null and number 0.
     */
    public Article(String name, ArrayList<String> img) {
        this.content = name;
        this.imgList = img;
    }

    public Article(String name, ArrayList<String> img, ArrayList<String> tag, int number) {
        this.content = name;
        this.imgList = img;
        this.tagList = tag;
        this.number = number;
    }

    protected Article(Parcel in) {
        content = in.readString();
        imgList = in.createStringArrayList();
        tagList = in.createStringArrayList();
        number = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
