package c.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsServiceTest {

    @Test
    public void proxyCallsAreNumberedTransactions() {
        StringBuilder calls = new StringBuilder();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("android.support.customtabs.ICustomTabsService");
                if (code == 2) {
                    calls.append("warmup ").append(data.readLong());
                } else if (code == 4) {
                    data.readStrongBinder();
                    calls.append(" url ").append(data.readInt() == 1 ? Uri.CREATOR.createFromParcel(data) : null);
                }
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            }
        };
        b_2 proxy = b_2.a_2.a(service);
        assertTrue(proxy.a(0L));
        assertTrue(proxy.a(null, Uri.parse("https://help.example/faq"), null, new ArrayList<>()));
        assertEquals("warmup 0 url https://help.example/faq", calls.toString());
    }
}
