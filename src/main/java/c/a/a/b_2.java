package c.a.a;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface whose proxy sends each call as a numbered transaction: 4 for the four-argument
 * a, 3 for a(callback) and 2 for a(flags).
 */
public interface b_2 extends IInterface {
	boolean a(c.a.a.a_2 callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles);
 
	boolean a(c.a.a.a_2 callback);
 
	boolean a(long flags);
 
	public static abstract class a_2 extends Binder implements b_2 {
		public static b_2 a(IBinder binder) {
			if(binder == null) {
				return null;
			}
			IInterface iInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
			// The local interface is found only when the binder lives in this process; otherwise
			// every call goes through the a_3 proxy.
			return (iInterface != null && iInterface instanceof b_2) ? (b_2)iInterface : new a_3(binder);
		}
 
		public static class a_3 implements b_2 {
			public IBinder a;
 
			public a_3(IBinder binder) {
				a = binder;
			}
 
			@Override
			public IBinder asBinder() {
				return a;
			}
 
			@Override
			public boolean a(c.a.a.a_2 callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
				boolean result = true;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
 
				try {
					// The token must be written first because the receiving side checks it before
					// reading any argument.
					_data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
					_data.writeStrongBinder((callback == null ? null : callback.asBinder()));
					// A 1 or 0 flag before each nullable Parcelable tells the reader whether a
					// value follows, so the write order has to match the reading side.
					if(url != null) {
						_data.writeInt(1);
						url.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if(extras != null) {
						_data.writeInt(1);
						extras.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeTypedList(otherLikelyBundles);
					try {
						// Flags 0 makes this a blocking call that waits for the reply parcel.
						a.transact(4, _data, _reply, 0);
					} catch (RemoteException e) {
						throw rethrow(e);
					}
					// An exception reported by the remote side is rethrown here, before the result
					// is read.
					_reply.readException();
					result = (_reply.readInt() != 0);
				} finally {
					// Recycling in finally returns both parcels to the pool even when an exception
					// escapes.
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}
 
			@Override
			public boolean a(c.a.a.a_2 callback) {
				boolean result = true;
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
 
					try {
						_data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
						_data.writeStrongBinder((callback == null ? null: callback.asBinder()));
						try {
							a.transact(3, _data, _reply, 0);
						} catch (RemoteException e) {
							throw rethrow(e);
						}
						_reply.readException();
						result = (_reply.readInt() != 0);
					} finally {
						_reply.recycle();
						_data.recycle();
					}
					return result;
			}
 
			@Override
			public boolean a(long flags) {
				boolean result = true;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
 
				try {
					_data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
					_data.writeLong(flags);
					try {
						a.transact(2, _data, _reply, 0);
					} catch (RemoteException e) {
						throw rethrow(e);
					}
					_reply.readException();
					result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return result;
			}

			// Rethrows a checked exception without declaring it
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				// The cast is erased, so the checked exception passes through unchanged and
				// callers can write throw rethrow(e).
				throw (T) thrown;
			}
		}
	}
}
