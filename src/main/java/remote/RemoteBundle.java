/*
 * Wraps a Bundle so it can cross a binder as a Parcelable: writeToParcel writes only the bundle,
 * and CREATOR reads it back into a new wrapper.
 */
package remote;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** The data passed through the remoteservice binder interfaces: a Bundle, as a Parcelable. */
public class RemoteBundle implements Parcelable {
    public final Bundle bundle;

    public RemoteBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    public static final Creator<RemoteBundle> CREATOR = new Creator<RemoteBundle>() {
        @Override
        public RemoteBundle createFromParcel(Parcel in) {
            // This class's loader lets Parcelable values kept inside the bundle be rebuilt when it
            // is read.
            return new RemoteBundle(in.readBundle(RemoteBundle.class.getClassLoader()));
        }

        @Override
        public RemoteBundle[] newArray(int size) {
            return new RemoteBundle[size];
        }
    };
}
