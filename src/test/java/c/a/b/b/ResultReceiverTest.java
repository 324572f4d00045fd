package c.a.b.b;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {
    final StringBuilder received = new StringBuilder();

    b_2 receiver() {
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        return new b_2(empty) {
            @Override
            public void a(int what, Bundle bundle) {
                received.append(what).append(':').append(bundle == null ? null : bundle.getString("k"));
            }
        };
    }

    @Test
    public void resultSentThroughAParcelReachesTheReceiver() {
        Parcel parcel = Parcel.obtain();
        receiver().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        b_2 sender = b_2.CREATOR.createFromParcel(parcel);

        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        sender.d.a(7, bundle);
        assertEquals("7:v", received.toString());
    }

    @Test
    public void remoteCallGoesThroughTransactionOne() {
        b_2 receiver = receiver();
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        new a_2.a_3.a_4(receiver.d.asBinder()).a(3, null);
        assertEquals("3:null", received.toString());
    }
}
