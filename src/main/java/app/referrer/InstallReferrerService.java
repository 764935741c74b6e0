/*
 * Defines a binder interface whose one call sends a request Bundle to a remote service and gets a
 * Bundle back, with Proxy doing the client-side marshalling. Proxy writes the interface token, a
 * presence flag of 1 and the request, runs transaction 1, then reads any remote exception and a
 * flagged reply Bundle.
 */
package app.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import c1.b_2;

public interface InstallReferrerService extends IInterface {
    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    abstract class Stub extends b_2 implements InstallReferrerService {
        public static final int DEFAULT_CODE = 0;

        public static final class Proxy extends c1.a_2 implements InstallReferrerService {
            @Override
            public final Bundle getInstallReferrer(Bundle request) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                // Marks the request Bundle as present.
                data.writeInt(1);
                // Written unconditionally after the flag, so request must be non-null.
                request.writeToParcel(data, 0);
                Parcel reply = Parcel.obtain();
                try {
                    c.transact(1, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                // A leading 0 in the reply means the service returned null, so no Bundle is read.
                Bundle bundle = reply.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(reply);
                reply.recycle();
                return bundle;
            }

            public Proxy(IBinder binder, int value) {
                super(binder, value);
            }
        }
    }
}
