/*
 * Stand-in for the hidden framework interface android.content.pm.IPackageInstallObserver, which
 * android-all 15 no longer has. Only what PackageHandler uses: Stub and packageInstalled. It is
 * packaged with the app; a platform that has the interface loads its own copy first.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPackageInstallObserver extends IInterface {
	void packageInstalled(String packageName, int returnCode);

	/**
	 * Unlike the AIDL-generated Stub, this one has no onTransact or asInterface, so Binder calls
	 * never reach packageInstalled.
	 */
	public static abstract class Stub extends Binder implements IPackageInstallObserver {
		public IBinder asBinder() {
			return this;
		}
	}
}
