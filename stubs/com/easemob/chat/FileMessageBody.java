// Stand-in for the IM SDK's FileMessageBody (the SDK is not served): a file message's body, with
// the local path, the remote URL and the share secret it is given.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class FileMessageBody implements Parcelable {
    private final String mLocalUrl;
    private final String mRemoteUrl;
    private final String mSecret;

    public FileMessageBody(String localUrl, String remoteUrl, String secret) {
        mLocalUrl = localUrl;
        mRemoteUrl = remoteUrl;
        mSecret = secret;
    }

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public String getSecret() {
        return mSecret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLocalUrl);
        dest.writeString(mRemoteUrl);
        dest.writeString(mSecret);
    }

    public static final Creator<FileMessageBody> CREATOR = new Creator<FileMessageBody>() {
        @Override
        public FileMessageBody createFromParcel(Parcel source) {
            return new FileMessageBody(source.readString(), source.readString(), source.readString());
        }

        @Override
        public FileMessageBody[] newArray(int size) {
            return new FileMessageBody[size];
        }
    };
}
