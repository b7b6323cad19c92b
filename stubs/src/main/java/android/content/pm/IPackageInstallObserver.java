// Stand-in for the old platform's IPackageInstallObserver, which later Android removed: told the
// outcome of an install (1 for success, a negative code for failure).
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /** Extended by local observers. */
    abstract class Stub extends Binder implements IPackageInstallObserver {

        private static final String DESCRIPTOR = "android.content.pm.IPackageInstallObserver";

        /**
         * Unlike a generated AIDL Stub, there is no onTransact, so only in-process calls reach
         * packageInstalled.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
