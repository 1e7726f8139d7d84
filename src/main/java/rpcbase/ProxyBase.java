/*
 * Serves as a base for binder proxies. obtainRequest gives a Parcel already headed with the
 * interface token, and subclasses fill it and send it. They use transactAndRead for two-way calls
 * and transactOneway for one-way calls. Both send methods recycle the request, so callers must not
 * touch it afterwards.
 */
package rpcbase;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ProxyBase implements IInterface {
    private final IBinder binder;
    private final String interfaceDescriptor;

    protected ProxyBase(IBinder binder, String interfaceDescriptor) {
        this.binder = binder;
        this.interfaceDescriptor = interfaceDescriptor;
    }

    public IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(this.interfaceDescriptor);
        return request;
    }

    /**
     * readException rethrows any exception the remote side wrote into the reply. Both parcels are
     * recycled even when transact throws. Because the reply is recycled here, nothing beyond that
     * exception status can be read from it.
     */
    protected final void transactAndRead(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            this.binder.transact(code, request, reply, 0);
            reply.readException();
        } finally {
            request.recycle();
            reply.recycle();
        }

    }

    protected final void transactOneway(int code, Parcel request) {
        try {
            try {
                // FLAG_ONEWAY: the call returns without waiting and no reply parcel is used.
                this.binder.transact(code, request, null, IBinder.FLAG_ONEWAY);
            } finally {
                request.recycle();
            }
        } catch (RemoteException e) {
            // Passed on unchecked, as the method declares no exceptions
            throw sneakyThrow(e);
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
