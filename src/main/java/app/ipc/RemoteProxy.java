/*
 * Client side of a Binder interface. It wraps a remote IBinder and builds request parcels stamped
 * with the interface descriptor. Callers take a parcel from newParcel, write their arguments, then
 * pass it to transactAndRecycle, which sends it one-way and recycles it.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class RemoteProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    public final Parcel newParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    public final void transactAndRecycle(int code, Parcel data) {
        try {
            try {
                // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                // callee. The finally block recycles the parcel even when transact throws.
                remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable thrown) {
            // RemoteException is passed on without being declared
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Erasure makes the cast unchecked, so the original Throwable escapes as-is. The
     * RuntimeException return type only lets callers write "throw sneakyThrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
