// Stand-in for an obfuscated AIDL stub base (its library is not available here): a local Binder that is its own interface.
package c1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class b_2 extends Binder implements IInterface {
    public b_2() {
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
