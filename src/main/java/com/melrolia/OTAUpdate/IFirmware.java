/*
 * Binder contract for one call, IsLatest, which takes a package title, a version name and a
 * version code and returns a boolean. Stub receives the transaction on the service side and Proxy
 * sends it from a client in another process. As in IAutorun, asInterface picks between a local
 * object and a Proxy.
 */
package com.melrolia.OTAUpdate;

import android.os.IBinder;

public interface IFirmware extends android.os.IInterface
{
	public static abstract class Stub extends android.os.Binder implements com.melrolia.OTAUpdate.IFirmware
	{
		private static final java.lang.String DESCRIPTOR = "com.melrolia.OTAUpdate.IFirmware"; 

		static final int TRANSACTION_IsLatest = (IBinder.FIRST_CALL_TRANSACTION + 0); 


		public Stub()
		{ 
			attachInterface(this, DESCRIPTOR); 
		}

		public static com.melrolia.OTAUpdate.IFirmware asInterface(android.os.IBinder obj) 
		{ 
			if ((obj == null)) 
			{ 
				return null; 
			} 
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR); 
			
			if (((iin != null) && (iin instanceof com.melrolia.OTAUpdate.IFirmware))) 
			{ 
				return ((com.melrolia.OTAUpdate.IFirmware)iin); 
			} 
			return new com.melrolia.OTAUpdate.IFirmware.Stub.Proxy(obj); 
		} 

		public android.os.IBinder asBinder() 
		{ 
			return this; 
		}  

		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException 
		{ 
			switch (code) 
			{ 
				case INTERFACE_TRANSACTION: 
				{ 
					reply.writeString(DESCRIPTOR); 
					return true; 
				} 
				case TRANSACTION_IsLatest: 
				{ 
					data.enforceInterface(DESCRIPTOR); 
					java.lang.String _arg0;
					// Arguments are read in the order Proxy writes them, two strings then an int.
					// A Parcel carries no field names, so changing the order or types on only one
					// side corrupts the values.
					_arg0 = data.readString(); 
					java.lang.String _arg1;
					_arg1 = data.readString(); 
					int _arg2; 
					_arg2 = data.readInt(); 
					boolean _result = this.IsLatest(_arg0, _arg1, _arg2); 
					reply.writeNoException(); 
					// The boolean travels as an int, 1 for true and 0 for false, and Proxy treats
					// any nonzero int as true.
					reply.writeInt(((_result)?(1):(0))); 
					return true; 
				} 
			} 
			return super.onTransact(code, data, reply, flags); 
		} 

		private static class Proxy implements com.melrolia.OTAUpdate.IFirmware
		{ 
			private android.os.IBinder mRemote; 
			
			Proxy(android.os.IBinder remote) 
			{ 
				mRemote = remote; 
			} 
			
			public android.os.IBinder asBinder() 
			{ 
				return mRemote; 
			} 
			
			public java.lang.String getInterfaceDescriptor() 
			{ 
				return DESCRIPTOR; 
			} 

			public boolean IsLatest(String strPackageTitle, String strVersionName, int iVersionCode) throws android.os.RemoteException 
			{ 
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();

				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(strPackageTitle);
					_data.writeString(strVersionName);
					_data.writeInt(iVersionCode);
					// transact with flags 0 blocks until the service replies; readException
					// rethrows any exception the service reported, before the result int is read.
					mRemote.transact(Stub.TRANSACTION_IsLatest, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	public boolean IsLatest (java.lang.String strPackageTitle, java.lang.String strVersionName, int iVersionCode) throws android.os.RemoteException;
}
