/*
 * Checks which thread AdLoader.load delivers its failure callback on, by recording the thread of
 * each onFailure call. All three loads share one callback and one latch of three counts. The first
 * two loads must call back before load returns, so the list holds two entries before the third
 * load starts; the latch then lets the test wait for the third.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import adsapi.RequestFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.Tf;
import com.google.android.gms.internal.ads.Xe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AdLoaderTest {
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final CountDownLatch done = new CountDownLatch(3);
    private final LoadCallback callback = new LoadCallback() {
        @Override
        public void onFailure(String error) {
            threads.add(Thread.currentThread());
            done.countDown();
        }
    };

    /** The load runs on the background executor only when both flags are on, else on the calling thread. */
    @Test
    public void loadReachesCallbackOnCallingThreadOrBackgroundExecutor() throws Exception {
        AdRequest params = new AdRequest.Builder().build();
        AdLoader.load(null, new RequestFormat(), params, callback);
        Tf.j.set(true);
        // Only one of the two settings is on here, and the request is null.
        AdLoader.load(null, new RequestFormat(), null, callback);
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), threads);
        Xe.ma.set(true);
        try {
            AdLoader.load(null, new RequestFormat(), params, callback);
            // This waits up to five seconds for the third callback, since it is not expected on
            // this thread.
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertNotEquals(Thread.currentThread(), threads.get(2));
        } finally {
            // Both are reset in finally, so later tests start with them off even when an assertion
            // fails.
            Tf.j.set(false);
            Xe.ma.set(false);
        }
    }
}
