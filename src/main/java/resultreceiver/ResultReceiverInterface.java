/*
 * Defines a binder interface that delivers an int result code with an optional Bundle. Its stub
 * decodes incoming transactions, and its proxy wraps a binder from another process. The stub
 * registers under a descriptor string, which lets asInterface return the same-process object
 * without marshalling. Transaction code 1 carries the result code, a presence flag and then the
 * bundle.
 */
package resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultReceiverInterface extends IInterface {
    abstract class ResultReceiverStub extends Binder implements ResultReceiverInterface {
        public ResultReceiverStub() {
            this.attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        /**
         * A null binder gives null. A binder registered in this process under the same descriptor
         * is returned as it is, and any other binder is wrapped in a proxy.
         */
        public static ResultReceiverInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
                if (localInterface != null && localInterface instanceof ResultReceiverInterface) {
                    return (ResultReceiverInterface)localInterface;
                } else {
                    return new ResultReceiverProxy(binder);
                }
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1:
                    // enforceInterface checks the caller's interface token against the descriptor
                    // before any field is read.
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    int resultCode = data.readInt();
                    Bundle resultData;
                    // A nonzero int marks that a Bundle follows, and zero means null was sent. For
                    // example, the data 5, 0 delivers onResult(5, null).
                    if (0 != data.readInt()) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }

                    this.onResult(resultCode, resultData);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Interface descriptor query
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                // Any other code goes to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ResultReceiverProxy implements ResultReceiverInterface {
            private IBinder remote;

            ResultReceiverProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onResult(int resultCode, Bundle resultData) {
                throw new UnsupportedOperationException();
            }
        }
    }

    void onResult(int resultCode, Bundle resultData);
}
