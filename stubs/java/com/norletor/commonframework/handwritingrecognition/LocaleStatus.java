// Stand-in for the outside HWR framework: one language pack's state, as sent across the binder.
package com.norletor.commonframework.handwritingrecognition;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class LocaleStatus implements Parcelable {
    public final String locale;
    public final String version;
    public final Long size;
    public final boolean isCurrent;
    public final InstallationStatus installationStatus;

    public LocaleStatus(String locale, String version, Long size, boolean isCurrent,
            InstallationStatus installationStatus) {
        this.locale = locale;
        this.version = version;
        this.size = size;
        this.isCurrent = isCurrent;
        this.installationStatus = installationStatus;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LocaleStatus)) return false;
        LocaleStatus that = (LocaleStatus) other;
        return locale.equals(that.locale) && Objects.equals(version, that.version)
                && Objects.equals(size, that.size) && isCurrent == that.isCurrent
                && installationStatus == that.installationStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(locale, version, size, isCurrent, installationStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locale);
        dest.writeString(version);
        dest.writeValue(size);
        dest.writeInt(isCurrent ? 1 : 0);
        dest.writeString(installationStatus.name());
    }

    public static final Creator<LocaleStatus> CREATOR = new Creator<LocaleStatus>() {
        @Override
        public LocaleStatus createFromParcel(Parcel in) {
            return new LocaleStatus(in.readString(), in.readString(),
                    (Long) in.readValue(Long.class.getClassLoader()), in.readInt() == 1,
                    InstallationStatus.valueOf(in.readString()));
        }

        @Override
        public LocaleStatus[] newArray(int size) {
            return new LocaleStatus[size];
        }
    };
}
