/*
 * Declares a binder callback interface with two methods. Each takes two bundles, a name and an
 * int, and returns a bundle.
 */
package remoteservice;

import android.os.IInterface;
import android.os.RemoteException;

import remote.RemoteBundle;

public interface RemoteDataCallback extends IInterface {
    RemoteBundle exchangeData(RemoteBundle target, String name, int value, RemoteBundle extra) throws RemoteException;

    RemoteBundle exchangeBundle(RemoteBundle target, String name, int value, RemoteBundle extra) throws RemoteException;
}
