package com.lanravo.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push notification's content: its text, and where tapping it leads ({@code navigation}, e.g.
 * "leaderboard", "chat", "store", "invite", "trophies", "tournament" or "promo", with the deep
 * link URL that carries its parameters).
 */
public class PushMessage implements Parcelable {

    public String title;
    public String message;
    public String navigation;
    public String deepLinkUrl;

    public PushMessage() {
    }

    protected PushMessage(Parcel in) {
        title = in.readString();
        message = in.readString();
        navigation = in.readString();
        deepLinkUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(navigation);
        dest.writeString(deepLinkUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
