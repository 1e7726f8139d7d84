/*
 * Makes a result receiver that can travel in a Parcel. Writing it stores a local binder stub, and
 * reading it on the other side yields a ResultReceiverInterface for that binder. When the stub
 * receives onResult, it calls onReceiveResult, posting through handler if one is set. Because
 * handler is final and null, the call always runs directly on the thread that delivered the
 * transaction. Subclasses override onReceiveResult to handle results.
 */
package resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint({"BanParcelableUsage"})
public class ParcelableResultReceiver implements Parcelable {
    public static final Creator<ParcelableResultReceiver> CREATOR = new Creator<ParcelableResultReceiver>() {
        public ParcelableResultReceiver createFromParcel(Parcel parcel) {
            return new ParcelableResultReceiver(parcel);
        }

        public ParcelableResultReceiver[] newArray(int size) {
            return new ParcelableResultReceiver[size];
        }
    };
    final Handler handler = null;
    ResultReceiverInterface resultBinder;

    // The writing side: its binder is made on the first write.
    public ParcelableResultReceiver() {
    }

    // Reads the binder written by writeToParcel. asInterface returns the stub itself within the
    // same process, a proxy otherwise, and null if the parcel held a null binder.
    ParcelableResultReceiver(Parcel parcel) {
        this.resultBinder = ResultReceiverInterface.ResultReceiverStub.asInterface(parcel.readStrongBinder());
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Writes are synchronized so that concurrent writes share one stub instead of each
        // creating its own.
        synchronized(this) {
            // Create the local binder lazily on first write
            if (this.resultBinder == null) {
                this.resultBinder = new LocalResultReceiver();
            }

            parcel.writeStrongBinder(this.resultBinder.asBinder());
        }
    }

    class LocalResultReceiver extends ResultReceiverInterface.ResultReceiverStub {
        public void onResult(int resultCode, Bundle resultData) {
            Handler handler = ParcelableResultReceiver.this.handler;
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                ParcelableResultReceiver.this.onReceiveResult(resultCode, resultData);
            }

        }
    }

    // Carries one result code and bundle to be delivered later through the handler.
    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run() {
            ParcelableResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }
}
