/*
 * Robolectric tests that run a ProxyBase subclass against an AbstractStub subclass in the same
 * process. They check that codes and oneway flags reach dispatchTransact, and that the proxy's
 * parcels are recycled after normal, remotely failing and dead-binder calls. They also check that
 * the stub turns away a foreign interface token but still answers the descriptor query. The stub
 * keeps every data and reply parcel it gets so the tests can look for them in the pool afterwards.
 */
package rpcbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.fennetia.milescalls.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RpcBaseTest {
    private static final String DESCRIPTOR = "rpcbase.ITest";

    /** A caller's proxy over ProxyBase's protected calls. */
    static class Proxy extends ProxyBase {
        Proxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }

        void call(int code) throws RemoteException {
            transactAndRead(code, obtainRequest());
        }

        void callOneway(int code) {
            transactOneway(code, obtainRequest());
        }
    }

    /** A caller's stub: records each code and flag passed on, and its parcels; code 2 fails. */
    static class Stub extends AbstractStub {
        final List<Integer> calls = new ArrayList<>();
        final List<Parcel> parcels = new ArrayList<>();

        Stub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
            // Codes and flags go in as flat pairs: call(5) then callOneway(9) gives [5, 0, 9,
            // FLAG_ONEWAY].
            calls.addAll(Arrays.asList(code, flags));
            // Parcels go in as data, reply pairs, so index 2 is the data parcel of the second
            // call.
            parcels.addAll(Arrays.asList(data, reply));
            if (code == 2) {
                throw new IllegalStateException("remote failure");
            }
            return true;
        }
    }

    private final Stub stub = new Stub();
    /**
     * The proxy wraps the stub object directly, so each transaction runs on the test thread with
     * no real IPC.
     */
    private final Proxy proxy = new Proxy(stub);

    @Before
    public void setUp() {
        TestSupport.resetPreferences();
    }

    /** Recycled parcels go back to the pool, so the next obtains hand them out again. */
    private static void assertRecycled(Parcel... parcels) {
        // Two parcels are obtained because each check covers at most one call's data and reply.
        List<Parcel> pooled = Arrays.asList(Parcel.obtain(), Parcel.obtain());
        for (Parcel parcel : parcels) {
            assertTrue(pooled.contains(parcel));
        }
    }

    @Test
    public void proxyWritesTheTokenAndSendsTheGivenCodeOneWay() throws Exception {
        proxy.call(5);
        proxy.callOneway(9);
        assertEquals(Arrays.asList(5, 0, 9, IBinder.FLAG_ONEWAY), stub.calls);
        assertRecycled(stub.parcels.get(2));
    }

    @Test
    public void proxyThrowsTheRemoteExceptionAndRecyclesItsParcels() {
        IllegalStateException remote = assertThrows(IllegalStateException.class, () -> proxy.call(2));
        assertEquals("remote failure", remote.getMessage());
        // The stub records before it throws, so both parcels of call(2) are in the list.
        assertRecycled(stub.parcels.toArray(new Parcel[0]));

        List<Parcel> sent = new ArrayList<>();
        Binder dead = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                sent.addAll(Arrays.asList(data, reply));
                // The proxy must pass this on as its own failure, and sent lets the test check
                // that the parcels were recycled anyway.
                throw new DeadObjectException();
            }
        };
        assertThrows(DeadObjectException.class, () -> new Proxy(dead).call(1));
        assertRecycled(sent.toArray(new Parcel[0]));
    }

    @Test
    public void stubChecksTheTokenBeforePassingUserCodes() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("other.ITest");
        stub.transact(5, data, reply, 0);
        // The mismatch comes back as an exception written into reply, and dispatchTransact is
        // never reached, as the empty calls list shows below.
        assertThrows(SecurityException.class, reply::readException);

        // The descriptor query carries no token and is answered by Binder itself.
        data.setDataSize(0);
        // With both parcels emptied, the query goes out without a token and the descriptor is read
        // from the start of reply.
        reply.setDataSize(0);
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());
        assertTrue(stub.calls.isEmpty());
    }
}
