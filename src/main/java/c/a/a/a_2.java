package c.a.a;

import android.os.IInterface;

/**
 * Binder interface of the custom tabs callback that b_2 hands to the service with each call.
 */
public interface a_2 extends IInterface {
}
