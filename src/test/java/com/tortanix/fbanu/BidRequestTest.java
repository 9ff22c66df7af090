/*
 * Checks under Robolectric that BidRequest hands the bidding kit's answer to its listener on the
 * main looper's thread, even though the stub kit answers on a worker thread. It also checks that
 * the answer keeps the placement id and the stub's no-bid error.
 */
package com.tortanix.fbanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.bidding.FBAdBidResponse;
import com.tortanix.core.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BidRequestTest {
    @Test
    public void responseReachesTheListenerOnTheMainThread() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AtomicReference<FBAdBidResponse> response = new AtomicReference<FBAdBidResponse>();
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();

        new BidRequest(activity, "app-1", "placement-7", new BidRequestListener() {
            @Override
            public void OnBidResponse(FBAdBidResponse bid) {
                thread.set(Thread.currentThread());
                response.set(bid);
            }
        });
        // The stub answers on its own thread, so this polls up to 100 times, 20 ms apart. Idling
        // the paused main looper runs anything posted to it, which lets a response handed to the
        // main thread reach the listener.
        for (int i = 0; i < 100 && response.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Looper.getMainLooper().getThread(), thread.get());
        assertEquals("placement-7", response.get().getPlacementId());
        // Every stub response carries a message beginning "No bid", so isSuccess is false.
        assertFalse(response.get().isSuccess());
        assertTrue(response.get().getErrorMessage().startsWith("No bid"));
    }
}
