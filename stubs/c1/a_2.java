// Stand-in for an obfuscated AIDL proxy base (its library is not available here): holds the remote binder and a value.
package c1;

import android.os.IBinder;
import android.os.IInterface;

public class a_2 implements IInterface {
    protected final IBinder c;
    protected final int d;

    public a_2(IBinder binder, int value) {
        this.c = binder;
        this.d = value;
    }

    @Override
    public IBinder asBinder() {
        return c;
    }
}
