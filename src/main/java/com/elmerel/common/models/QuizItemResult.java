/*
 * Holds a player's outcome for one quiz item: the chosen answer, whether it was the expected one,
 * the duration, the time left and a started flag. It is passed across Android components as a
 * Parcelable.
 */
package com.elmerel.common.models;

import android.os.Parcel;
import android.os.Parcelable;

public class QuizItemResult implements Parcelable  {
    public boolean IsStarted;
    public boolean IsExpected = false;
    public int DurationTime = 0;
    public int TimeLeft = -2 ;
    public String userAnswer;


    public QuizItemResult() {}

    /**
     * Reads in the same order writeToParcel writes, which differs from the declaration order; the
     * two methods must change together or later fields decode wrongly.
     */
    protected QuizItemResult(Parcel in) {
        this.userAnswer = in.readString();
        this.IsExpected = in.readByte() != 0;
        this.DurationTime = in.readInt();
        this.TimeLeft = in.readInt();
        this.IsStarted = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userAnswer);
        dest.writeByte(this.IsExpected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.DurationTime);
        dest.writeInt(this.TimeLeft);
        dest.writeByte(this.IsStarted ? (byte) 1 : (byte) 0);
    }

    public static final Creator<QuizItemResult> CREATOR = new Creator<QuizItemResult>() {
        @Override
        public QuizItemResult createFromParcel(Parcel source) {
            return new QuizItemResult(source);
        }

        @Override
        public QuizItemResult[] newArray(int size) {
            return new QuizItemResult[size];
        }
    };
}
