/*
 * Binder contract for three calls that take no arguments and each return a boolean. A service
 * extends Stub, whose onTransact unpacks an incoming transaction by its code and calls the
 * matching method. A client gets an IAutorun from asInterface and, when the binder lives in
 * another process, calls through Proxy, which packs the call into a Parcel and sends it. Both
 * sides put the interface token first and carry the boolean as an int, so the codes and Parcel
 * layouts in Stub and Proxy must stay in step.
 */
package com.melrolia.OTAUpdate;

import android.os.IBinder;

public interface IAutorun extends android.os.IInterface
{
	abstract class Stub extends android.os.Binder implements com.melrolia.OTAUpdate.IAutorun
	{
		private static final java.lang.String DESCRIPTOR = "com.melrolia.OTAUpdate.IAutorun"; 
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy sends these same constants, so
		 * renumbering on one side alone would route calls to the wrong method.
		 */
		static final int TRANSACTION_PostAPKInstall = (IBinder.FIRST_CALL_TRANSACTION + 0); 
		static final int TRANSACTION_PreImageUpgrade = (IBinder.FIRST_CALL_TRANSACTION + 1); 
		static final int TRANSACTION_PostImageUpgrade = (IBinder.FIRST_CALL_TRANSACTION + 2); 
		
		public Stub()
		{ 
			attachInterface(this, DESCRIPTOR); 
		}
		
		/**
		 * When the binder is a Stub in this process, queryLocalInterface returns it and calls go
		 * direct with no Parcel; otherwise a Proxy wraps the binder. A null binder gives null.
		 */
		public static com.melrolia.OTAUpdate.IAutorun asInterface(android.os.IBinder obj) 
		{ 
			if ((obj == null)) 
			{ 
				return null; 
			} 
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR); 
			
			if (((iin != null) && (iin instanceof com.melrolia.OTAUpdate.IAutorun))) 
			{ 
				return ((com.melrolia.OTAUpdate.IAutorun)iin); 
			} 
			return new com.melrolia.OTAUpdate.IAutorun.Stub.Proxy(obj); 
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
				case TRANSACTION_PostAPKInstall: 
				{ 
					// enforceInterface checks the token that Proxy wrote first and throws if it
					// does not match DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR); 
					boolean _result = this.PostAPKInstall(); 
					reply.writeNoException(); 
					reply.writeInt(((_result)?(1):(0))); 
					return true; 
				} 
				case TRANSACTION_PreImageUpgrade: 
				{ 
					data.enforceInterface(DESCRIPTOR); 
					boolean _result = this.PreImageUpgrade(); 
					reply.writeNoException(); 
					reply.writeInt(((_result)?(1):(0))); 
					return true; 
				} 
				case TRANSACTION_PostImageUpgrade: 
				{ 
					data.enforceInterface(DESCRIPTOR); 
					boolean _result = this.PostImageUpgrade(); 
					reply.writeNoException(); 
					reply.writeInt(((_result)?(1):(0))); 
					return true; 
				} 
			} 
			// Codes not handled above fall through to the default Binder handling.
			return super.onTransact(code, data, reply, flags); 
		} 
		
		private static class Proxy implements com.melrolia.OTAUpdate.IAutorun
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

			public boolean PostAPKInstall() throws android.os.RemoteException
			{ 
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();

				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags of 0 make the call wait for the reply; readException then rethrows any
					// exception the service reported, before the int result is read.
					mRemote.transact(Stub.TRANSACTION_PostAPKInstall, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					// Both Parcels return to the pool even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			public boolean PreImageUpgrade() throws android.os.RemoteException
			{ 
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();

				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_PreImageUpgrade, _data, _reply, 0);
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
			
			public boolean PostImageUpgrade() throws android.os.RemoteException
			{ 
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();

				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_PostImageUpgrade, _data, _reply, 0);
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
		
	public boolean PostAPKInstall ()  throws android.os.RemoteException;

	public boolean PreImageUpgrade ()  throws android.os.RemoteException;

	public boolean PostImageUpgrade ()  throws android.os.RemoteException;
}
