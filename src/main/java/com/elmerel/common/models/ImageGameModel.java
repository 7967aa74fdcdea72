/*
 * One word of an image game, with its image, pronunciation and translation fields, made Parcelable
 * so it can be passed between Android components.
 */
package com.elmerel.common.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageGameModel implements Parcelable {
    public int ID;
    public String ImageDescLOne;
    public int MelingoId;
    public String Word;
    public String ImageFile;
    public String PronunciationFile;
    public int Order;
    public String Pos;
    public String TranslationFull;

    public ImageGameModel() {
    }

    /**
     * Equality depends only on ID, so two items with the same ID but different words are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof ImageGameModel && ((ImageGameModel) o).ID == this.ID;
    }

    //region parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format: the Parcel constructor must read the same types
        // in this same order.
        dest.writeInt(this.MelingoId);
        dest.writeString(this.Word);
        dest.writeString(this.ImageFile);
        dest.writeInt(this.Order);
        dest.writeString(this.Pos);
        dest.writeString(this.PronunciationFile);
        dest.writeString(this.TranslationFull);
        dest.writeInt(this.ID);
        dest.writeString(this.ImageDescLOne);
    }

    /**
     * Reads in the order writeToParcel writes; e.g. swapping two writeInt calls there would
     * silently put MelingoId into Order.
     */
    protected ImageGameModel(Parcel in) {
        this.MelingoId = in.readInt();
        this.Word = in.readString();
        this.ImageFile = in.readString();
        this.Order = in.readInt();
        this.Pos = in.readString();
        this.PronunciationFile = in.readString();
        this.TranslationFull = in.readString();
        this.ID = in.readInt();
        this.ImageDescLOne = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<ImageGameModel> CREATOR = new Creator<ImageGameModel>() {
        public ImageGameModel createFromParcel(Parcel source) {
            return new ImageGameModel(source);
        }

        public ImageGameModel[] newArray(int size) {
            return new ImageGameModel[size];
        }
    };
    //endregion
}
