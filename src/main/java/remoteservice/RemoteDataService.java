/*
 * Declares a binder service interface with seven methods. Most of them take a RemoteBundle and a
 * name along with an int, a boolean flag or a timeout, and return an int or a bundle. getVersion
 * takes no arguments. Each method may throw RemoteException.
 */
package remoteservice;

import android.os.IInterface;
import android.os.RemoteException;

import remote.RemoteBundle;

public interface RemoteDataService extends IInterface {
    int checkFlag(RemoteBundle target, String name, boolean flag) throws RemoteException;

    RemoteBundle exchangeData(RemoteBundle target, String name, int value, RemoteBundle extra) throws RemoteException;

    RemoteBundle fetchWithTimeout(RemoteBundle target, String name, boolean flag, long timeout) throws RemoteException;

    int checkFlagAsync(RemoteBundle target, String name, boolean flag) throws RemoteException;

    int getVersion() throws RemoteException;

    RemoteBundle queryPrimary(RemoteBundle target, String name, int value) throws RemoteException;

    RemoteBundle querySecondary(RemoteBundle target, String name, int value) throws RemoteException;
}
