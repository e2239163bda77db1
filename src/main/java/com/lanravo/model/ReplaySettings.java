/*
 * Carries replay streaming settings (encoder bit rate, frame rate, key-frame interval and scale,
 * server host, port, login and protocols), CDN and share URLs, and a beta flag, and passes them
 * between Android components as a Parcelable. Its only constructor reads a Parcel, and every field
 * is marked with Expose for Gson. Four encoder values can be changed after loading through
 * setters. toString joins every field into a single line.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class ReplaySettings implements Parcelable {
    @Expose private String applicationName;
    @Expose private int bitRate;
    @Expose private String codec;
    @Expose private int frameRate;
    @Expose private String host;
    @Expose private int keyFrameInterval;
    @Expose private String login;
    @Expose private String networkProtocol;
    @Expose private String password;
    /**
     * port is held as a String, unlike the int encoder values.
     */
    @Expose private String port;
    @Expose private String scale;
    @Expose private String streamingProtocol;
    @Expose private String cdnBaseUrl;
    /**
     * Parcel order differs from this declaration order: cdnFileExtension is written and read
     * before cdnNoReplayExtension.
     */
    @Expose private String cdnNoReplayExtension;
    @Expose private String cdnFileExtension;
    @Expose private String shareBaseUrl;
    @Expose private boolean betaEnabled;

    /**
     * Reads in exactly writeToParcel's order; a new field must be read and written at the same
     * position on both sides, or every later value is misread.
     */
    protected ReplaySettings(Parcel in) {
        applicationName = in.readString();
        bitRate = in.readInt();
        codec = in.readString();
        frameRate = in.readInt();
        host = in.readString();
        keyFrameInterval = in.readInt();
        login = in.readString();
        networkProtocol = in.readString();
        password = in.readString();
        port = in.readString();
        scale = in.readString();
        streamingProtocol = in.readString();
        cdnBaseUrl = in.readString();
        cdnFileExtension = in.readString();
        cdnNoReplayExtension = in.readString();
        shareBaseUrl= in.readString();
        // The flag travels as one byte, and any nonzero byte reads as true.
        betaEnabled = in.readByte()!=0;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getBitRate() {
        return bitRate;
    }

    /**
     * setBitRate, setFrameRate, setKeyFrameInterval and setScale are the only mutators, so every
     * other value stays as loaded.
     */
    public void setBitRate(int rate){
        bitRate = rate;
    }

    public String getCodec() {
        return codec;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int rate){
        frameRate = rate;
    }

    public String getHost() {
        return host;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public void setKeyFrameInterval(int rate){
        keyFrameInterval = rate;
    }

    public String getLogin() {
        return login;
    }

    public String getNetworkProtocol() {
        return networkProtocol;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String newScale){
        scale = newScale;
    }

    public String getStreamingProtocol() {
        return streamingProtocol;
    }

    public String getCdnBaseUrl(){
        return cdnBaseUrl;
    }

    public String getCdnFileExtension() {
        return cdnFileExtension;
    }

    public String getCdnNoReplayExtension(){
        return cdnNoReplayExtension;
    }

    public String getShareBaseUrl() {
        return shareBaseUrl;
    }

    public boolean getBetaEnabled(){
        return betaEnabled;
    }

    /**
     * Returns the same static CREATOR field, for code that reaches it through a getter.
     */
    public static Creator<ReplaySettings> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(applicationName);
        dest.writeInt(bitRate);
        dest.writeString(codec);
        dest.writeInt(frameRate);
        dest.writeString(host);
        dest.writeInt(keyFrameInterval);
        dest.writeString(login);
        dest.writeString(networkProtocol);
        dest.writeString(password);
        dest.writeString(port);
        dest.writeString(scale);
        dest.writeString(streamingProtocol);
        dest.writeString(cdnBaseUrl);
        dest.writeString(cdnFileExtension);
        dest.writeString(cdnNoReplayExtension);
        dest.writeString(shareBaseUrl);
        // Written as 1 or 0 so that the constructor's nonzero test restores the same value.
        dest.writeByte((byte) (betaEnabled ? 1: 0));
    }

    /**
     * Android calls this to rebuild settings from a parcel, and it delegates to the protected
     * constructor.
     */
    public static final Creator<ReplaySettings> CREATOR = new Creator<ReplaySettings>() {
        @Override
        public ReplaySettings createFromParcel(Parcel in) {
            return new ReplaySettings(in);
        }

        @Override
        public ReplaySettings[] newArray(int size) {
            return new ReplaySettings[size];
        }
    };

    @Override
    public String toString() {
        // Each piece ends with a space so the joined result keeps fields apart; null strings
        // appear as "null".
        String applicationNameString = "application name: " + applicationName + " ";
        String bitRateString = "bit rate: " + bitRate + " ";
        String codecString = "codec: " + codec + " ";
        String frameRateString = "frame rate: " + frameRate + " ";
        String hostString = "host: " + host + " ";
        String keyFrameIntervalString = "key frame rate: " + keyFrameInterval + " ";
        String loginString = "login: " + login + " ";
        String networkProtocolString = "network protocol: " + networkProtocol + " ";
        String passwordString = "password: " + password + " ";
        String portString = "port: " + port + " ";
        String scaleString = "scale: " + scale + " ";
        String streamingProtocolString = "streaming protocol: " + streamingProtocol + " ";
        String cdnBaseUrlString = "cdn base url" + cdnBaseUrl + " ";
        String cdnNoReplayExtensionString = "cdn no replay extension: " + cdnNoReplayExtension + " ";
        String cdnFileExtensionString = "cdn file externsion: " + cdnFileExtension + " ";
        String shareBaseUrlString = "share base url: " + shareBaseUrl + " ";
        String betaEnabledString = "beta enabled: " + betaEnabled + " ";

        // Pieces join in a fixed order, giving a line such as "application name: x bit rate: 2000
        // codec: y ..." and ending with the beta flag.
        return applicationNameString + bitRateString + codecString + frameRateString + hostString + keyFrameIntervalString + loginString +
                networkProtocolString + passwordString + portString + scaleString + streamingProtocolString + cdnBaseUrlString + cdnNoReplayExtensionString +
                cdnFileExtensionString + shareBaseUrlString + betaEnabledString;
    }
}
