/*
 * Serves as a base for binder stubs. It attaches itself under the given descriptor and routes
 * incoming transactions: system codes go to Binder, and user codes go to a subclass's
 * dispatchTransact after the interface token is checked.
 */
package rpcbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class AbstractStub extends Binder implements IInterface {
    protected AbstractStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    // Handles the interface's own transaction codes; overridden by subclasses
    protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NullPointerException();
    }

    public IBinder asBinder() {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        // Codes above the user range go to the system handling
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // A token mismatch makes enforceInterface throw, so dispatchTransact only sees calls
            // made for this descriptor.
            data.enforceInterface(this.getInterfaceDescriptor());
            handled = false;
        }

        // A system code that Binder handled returns true without reaching dispatchTransact. An
        // unhandled code still falls through to it.
        return handled || this.dispatchTransact(code, data, reply, flags);
    }
}
