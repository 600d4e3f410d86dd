/*
 * Holds the details read from a game barcode (package name, creation timestamp, barcode type,
 * minimum platform version, origin id and game version code) and carries them between Android
 * components as a Parcelable. Instances come either from the Builder or from a Parcel through
 * CREATOR. The field order in writeToParcel must match the order in readFromParcel and in the
 * Parcel constructor, because a Parcel stores values by position and not by name.
 */
package com.dalrevex.hybrid.game.debugger.barcode.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class QuickGameBarcodeInfo implements Parcelable {


    /**
     * 快游戏的包名
     */
    private String packageName;
    /*
        生成二维码的时间戳
     */
    private long timestamp;

    /*
        二维码类型
    */
    private int type;

    /*
    需要最低的系统版本号
    */
    private long minPlatformVersion;

    private long originId;

    /*
    游戏版本号
    */
    private int versionCode;

    /**
     * Copies each Builder value through the setters. A value never set on the Builder stays at its
     * Java default: null for packageName and 0 for the numeric fields.
     */
    private QuickGameBarcodeInfo(Builder builder) {
        setPackageName(builder.packageName);
        setTimestamp(builder.timestamp);
        setType(builder.type);
        setMinPlatformVersion(builder.minPlatformVersion);
        setOriginId(builder.originId);
        setVersionCode(builder.versionCode);
    }

    public long getOriginId() {
        return originId;
    }

    public void setOriginId(long originId) {
        this.originId = originId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getMinPlatformVersion() {
        return minPlatformVersion;
    }

    public void setMinPlatformVersion(long minPlatformVersion) {
        this.minPlatformVersion = minPlatformVersion;
    }

    @Override
    public String toString() {
        return "QuickGameBarcodeInfo{" +
                "packageName='" + packageName + '\'' +
                ", timestamp=" + timestamp +
                ", type=" + type +
                ", minPlatformVersion=" + minPlatformVersion +
                ", originId=" + originId +
                ", versionCode=" + versionCode +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor that would need the
        // CONTENTS_FILE_DESCRIPTOR flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in a fixed order: String, long, int, long, long, int. A field that is
        // added or moved here must take the same position in both readers. Otherwise, for example,
        // the int type would be read from the bytes of minPlatformVersion.
        dest.writeString(this.packageName);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.type);
        dest.writeLong(this.minPlatformVersion);
        dest.writeLong(this.originId);
        dest.writeInt(this.versionCode);
    }

    /**
     * Overwrites this existing instance in place, reading the fields in the same order that
     * writeToParcel wrote them.
     */
    public void readFromParcel(Parcel source) {
        this.packageName = source.readString();
        this.timestamp = source.readLong();
        this.type = source.readInt();
        this.minPlatformVersion = source.readLong();
        this.originId = source.readLong();
        this.versionCode = source.readInt();
    }

    /**
     * Fills a new instance straight from the Parcel in the write order, without going through the
     * setters. CREATOR uses it.
     */
    protected QuickGameBarcodeInfo(Parcel in) {
        this.packageName = in.readString();
        this.timestamp = in.readLong();
        this.type = in.readInt();
        this.minPlatformVersion = in.readLong();
        this.originId = in.readLong();
        this.versionCode = in.readInt();
    }

    /**
     * Android looks up this public static CREATOR field when it unparcels the class, so it must
     * keep this name and stay static.
     */
    public static final Parcelable.Creator<QuickGameBarcodeInfo> CREATOR = new Parcelable.Creator<QuickGameBarcodeInfo>() {
        @Override
        public QuickGameBarcodeInfo createFromParcel(Parcel source) {
            return new QuickGameBarcodeInfo(source);
        }

        @Override
        public QuickGameBarcodeInfo[] newArray(int size) {
            return new QuickGameBarcodeInfo[size];
        }
    };


    /**
     * Performs no validation. Each build() call returns a new instance, so one Builder can produce
     * several objects that differ in a single field.
     */
    public static final class Builder {
        private String packageName;
        private long timestamp;
        private int type;
        private long minPlatformVersion;
        private long originId;
        private int versionCode;

        public Builder() {
        }

        public Builder packageName(String val) {
            packageName = val;
            return this;
        }

        public Builder timestamp(long val) {
            timestamp = val;
            return this;
        }

        public Builder type(int val) {
            type = val;
            return this;
        }

        public Builder minPlatformVersion(long val) {
            minPlatformVersion = val;
            return this;
        }

        public Builder originId(long val) {
            originId = val;
            return this;
        }

        public Builder versionCode(int val) {
            versionCode = val;
            return this;
        }

        public QuickGameBarcodeInfo build() {
            return new QuickGameBarcodeInfo(this);
        }
    }
}
