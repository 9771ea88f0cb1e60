/*
 * Defines a Binder interface with one call, getServiceName, along with both of its sides. Stub is
 * the serving side: a subclass supplies getServiceName, and onTransact answers incoming calls with
 * it. asInterface hands callers either that local object, when it is attached in the same process,
 * or a Proxy that sends each call as a transaction. Both sides must agree on DESCRIPTOR, the
 * transaction code and the order of Parcel writes and reads.
 */
package com.belritra.u2b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ProcessService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ProcessService {
        private static final String DESCRIPTOR = "com.belritra.u2b.ProcessService";
        /**
         * First user transaction code; the Proxy sends this value and onTransact dispatches on it.
         */
        static final int TRANSACTION_getServiceName = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.belritra.u2b.ProcessService interface,
         * generating a proxy if needed.
         */
        public static ProcessService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local object found under DESCRIPTOR is returned as is, so same-process calls skip
            // parcelling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ProcessService))) {
                return ((ProcessService) iin);
            }
            return new ProcessService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getServiceName: {
                    // Checks that the caller's interface token equals DESCRIPTOR before the
                    // implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getServiceName();
                    // The no-exception marker goes before the string, matching the Proxy's
                    // readException then readString order.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ProcessService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public java.lang.String getServiceName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getServiceName, _data, _reply, 0);
                    // Rethrows an exception that the serving side wrote into the reply, before any
                    // result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Both parcels are recycled even when the transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    public java.lang.String getServiceName() throws RemoteException;
}
