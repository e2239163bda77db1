/*
 * Carries a player's id, username and avatar URL between Android components. It writes the three
 * strings to a Parcel and reads them back in the same order. The only constructor here reads from
 * a Parcel.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The public profile of a player. Passed as a fragment argument when a player is reported.
 */
public class UserProfile implements Parcelable {
    private String id;
    private String username;
    private String avatarUrl;

    /**
     * Reads id, username and avatarUrl in that order. A null that was written comes back as null.
     */
    protected UserProfile(Parcel in) {
        id = in.readString();
        username = in.readString();
        avatarUrl = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(avatarUrl);
    }

    /**
     * Android uses CREATOR to rebuild a profile from a Parcel, for example when fragment arguments
     * are restored.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
