/*
 * Server side of a Binder interface. It registers itself under a descriptor and routes incoming
 * calls to handleTransaction, which concrete stubs override.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

    public RemoteStub(String descriptor) {
        // attachInterface lets queryLocalInterface return this object to in-process callers that
        // ask with the same descriptor.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
           throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system codes, so Binder gets them first. User
        // codes must carry the matching interface token, or enforceInterface throws before
        // handleTransaction runs.
        if (code > LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags))
                return true;
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return handleTransaction(code, data);
    }

    // Concrete stubs handle their own transaction codes here.
    public boolean handleTransaction(int code, Parcel data) {
        throw null;
    }
}
