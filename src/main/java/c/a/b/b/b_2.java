package c.a.b.b;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class b_2 implements Parcelable {
	/**
	 * Because this field is final and null, b_3 always calls a directly on the calling thread and
	 * never posts.
	 */
	public final Handler c_4 = null;

	public a_2 d;
  public class b_3 extends a_2.a_3 {
    @Override
    public void a(int what, Bundle bundle) {
      if (c_4 != null) {
        c_4.post(new c_2(what, bundle));
      } else {
        b_2.this.a(what, bundle);
      }
    }
  }

  public b_2(Parcel source) {
    d = a_2.a_3.a(source.readStrongBinder());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Synchronised so that concurrent writes create one b_3 and every parcel carries the same
    // binder.
    synchronized (this) {
			if (d == null) {
				d = new b_3();
			}
			dest.writeStrongBinder(d.asBinder());
		}
  }

  public static final Creator<b_2> CREATOR = new Creator<b_2>() {
    @Override
    public b_2 createFromParcel(Parcel in) {
      return new b_2(in);
    }

    @Override
    public b_2[] newArray(int size) {
      return new b_2[size];
    }
  };

  /**
   * Does nothing here; subclasses override it to receive what and bundle.
   */
  public void a(int what, Bundle bundle) {

  }

  public class c_2 implements Runnable {
    public final int c;
    public final Bundle d;

    public c_2(int what, Bundle extras) {
      this.c = what;
      this.d = extras;
    }

    @Override
    public void run() {
      b_2.this.a(c, d);
    }
  }
}
