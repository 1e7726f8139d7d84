/*
 * Checks that ParcelableResultReceiver survives parcelling: a copy read from a parcel writes a
 * binder, and transactions on that binder run the original's onReceiveResult, which records the
 * code and then the bundle into received. Results are sent by hand with transact in the layout a
 * sender in another process uses. The three tests cover delivery, token checking with the
 * descriptor query, and the proxy side of ResultReceiverStub.
 */
package resultreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.fennetia.milescalls.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParcelableResultReceiverTest {
    /**
     * The interface token the stub expects; the descriptor query must also return it.
     */
    private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";
    private final List<Object> received = new ArrayList<>();
    /**
     * Each callback appends two entries, the code and then the bundle, so n results leave 2n
     * entries in order.
     */
    private final ParcelableResultReceiver original = new ParcelableResultReceiver() {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            received.add(resultCode);
            received.add(resultData);
        }
    };

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
    }

    /** Writes the original, reads a copy back, and returns the binder the copy writes in turn. */
    private IBinder copysBinder() {
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewound before each read, because reads start at the current position; the copy's write
        // at position 0 then overwrites the original's bytes.
        parcel.setDataPosition(0);
        ParcelableResultReceiver copy = ParcelableResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.setDataPosition(0);
        copy.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IBinder binder = parcel.readStrongBinder();
        parcel.recycle();
        return binder;
    }

    /**
     * Sends a result as a sender in another process would: interface token, code, bundle flag. An
     * exception the stub throws comes back through the reply, as across processes.
     */
    private static void send(IBinder binder, String token, int resultCode, Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(token);
        data.writeInt(resultCode);
        // A flag of 1 is followed by the bundle and 0 by nothing; the receiver gets null for 0.
        data.writeInt(bundle == null ? 0 : 1);
        if (bundle != null) {
            bundle.writeToParcel(data, 0);
        }
        try {
            // Code 1 is IBinder.FIRST_CALL_TRANSACTION; readException rethrows whatever the stub
            // wrote into the reply, such as the SecurityException for a wrong token.
            assertTrue(binder.transact(1, data, reply, 0));
            reply.readException();
        } finally {
            // Recycled in finally, so both parcels are released even when readException throws.
            data.recycle();
            reply.recycle();
        }
    }

    @Test
    public void resultSentThroughTheCopyReachesTheOriginalWithAndWithoutBundle() throws Exception {
        IBinder binder = copysBinder();
        Bundle bundle = new Bundle();
        bundle.putString("track", "Morning run");
        send(binder, DESCRIPTOR, 7, bundle);
        send(binder, DESCRIPTOR, 8, null);

        // Two sends leave four entries, and the second bundle arrives as null.
        assertEquals(4, received.size());
        assertEquals(7, received.get(0));
        assertEquals("Morning run", ((Bundle) received.get(1)).getString("track"));
        assertEquals(8, received.get(2));
        assertNull(received.get(3));
    }

    @Test
    public void stubAnswersTheDescriptorQueryAndRejectsAWrongToken() throws Exception {
        IBinder binder = copysBinder();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION carries no data, and its reply is the descriptor string.
        assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());
        data.recycle();
        reply.recycle();

        assertThrows(SecurityException.class, () -> send(binder, "other.Interface", 7, null));
        // The wrong token is refused before the callback runs, so nothing was recorded.
        assertTrue(received.isEmpty());
    }

    @Test
    public void proxyReadFromAnotherBinderRefusesOnResult() {
        // A plain Binder has no local interface attached, so asInterface returns a proxy rather
        // than the stub, and the proxy refuses onResult.
        ResultReceiverInterface proxy = ResultReceiverInterface.ResultReceiverStub.asInterface(new Binder());
        assertThrows(UnsupportedOperationException.class, () -> proxy.onResult(1, null));
    }
}
