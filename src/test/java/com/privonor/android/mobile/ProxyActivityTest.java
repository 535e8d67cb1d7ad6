/*
 * Checks ProxyActivity.open, which makes the host start ProxyActivity without animation and
 * registers an IListener. Once created, the proxy calls onProxyActivityOpened, where the listener
 * starts its own activity for result. The proxy then reports either a Result (request code, result
 * code, data) or null through onProxyActivityClosed and finishes. The tests show at most four
 * requests pending, each request used by one proxy instance only and closed exactly once, and
 * every slot freed again after it closes.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start an activity for result through the ProxyActivity trampoline. */
@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** Starts {@code Intent.ACTION_PICK} for result (request code 42) once the proxy opens; records the closes. */
    private static final class Recorder implements ProxyActivity.IListener {
        /**
         * Each list records one entry per callback, so tests can count opens and closes.
         */
        final List<Activity> opened = new ArrayList<>();
        final List<ProxyActivity.Result> closed = new ArrayList<>();

        @Override
        public void onProxyActivityOpened(final Activity activity) {
            opened.add(activity);
            // Request code 42 must come back unchanged in the Result.
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 42);
        }

        @Override
        public void onProxyActivityClosed(@Nullable final ProxyActivity.Result result) {
            closed.add(result);
        }
    }

    @NonNull
    private Intent open(@NonNull final Recorder recorder) throws Exception {
        ProxyActivity.open(host, recorder);
        final Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), intent.getComponent().getClassName());
        // The flag is tested as a bit within the intent's flags, so other flags may be set too.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        return intent;
    }

    @Test
    public void proxyStartsAnActivityForResultAndReportsIt() throws Exception {
        final Recorder recorder = new Recorder();
        // setup creates the proxy, which calls onProxyActivityOpened once with itself.
        final ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class, open(recorder)).setup();
        assertEquals(Arrays.asList(proxy.get()), recorder.opened);
        final Intent started = shadowOf(proxy.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, started.getAction());

        final Intent data = new Intent().putExtra("picked", "x");
        // Delivering the picked result closes the request with that request code, result code and
        // the same data object, then the proxy finishes.
        shadowOf(proxy.get()).receiveResult(started, Activity.RESULT_OK, data);
        assertEquals(1, recorder.closed.size());
        assertEquals(42, recorder.closed.get(0).getRequestCode());
        assertEquals(Activity.RESULT_OK, recorder.closed.get(0).getCode());
        assertSame(data, recorder.closed.get(0).getData());
        assertTrue(proxy.get().isFinishing());
        // Destroying the proxy after its result was reported must not call onProxyActivityClosed a
        // second time.
        proxy.pause().stop().destroy();
        assertEquals(1, recorder.closed.size());
    }

    @Test
    public void fourPendingAtMostAndClosingWithoutResult() throws Exception {
        final List<Recorder> recorders = new ArrayList<>();
        final List<Intent> pending = new ArrayList<>();
        // Four opens fill every free slot, so the fifth throws and starts nothing on the host.
        for (int i = 0; i < 4; i++) {
            recorders.add(new Recorder());
            pending.add(open(recorders.get(i)));
        }
        assertEquals("Too many pending activities (cannot allocate a new ID for proxy activity)",
            assertThrows(Exception.class, () -> ProxyActivity.open(host, new Recorder())).getMessage());
        assertNull(shadowOf(host).getNextStartedActivity());

        // Back without a result: the proxy resumes after a pause.
        final ActivityController<ProxyActivity> resumed = Robolectric.buildActivity(ProxyActivity.class, pending.get(0)).setup();
        // A pause followed by a resume with no result in between counts as backing out, so the
        // request closes with null.
        resumed.pause().resume();
        assertEquals(Arrays.asList((ProxyActivity.Result) null), recorders.get(0).closed);
        assertTrue(resumed.get().isFinishing());

        // Destroyed while waiting.
        Robolectric.buildActivity(ProxyActivity.class, pending.get(1)).setup().pause().stop().destroy();
        assertEquals(Arrays.asList((ProxyActivity.Result) null), recorders.get(1).closed);

        // Recreated (rotation): the first instance closes the request, the new one only finishes.
        final ActivityController<ProxyActivity> rotated = Robolectric.buildActivity(ProxyActivity.class, pending.get(2)).setup();
        // recreate destroys the first instance, which closes with null. The new instance finds the
        // request gone, so it neither opens nor closes again.
        rotated.recreate();
        assertEquals(1, recorders.get(2).opened.size());
        assertEquals(Arrays.asList((ProxyActivity.Result) null), recorders.get(2).closed);
        assertTrue(rotated.get().isFinishing());

        // A request is popped once: a second proxy with the same intent finds nothing and finishes.
        final ActivityController<ProxyActivity> last = Robolectric.buildActivity(ProxyActivity.class, pending.get(3)).setup();
        // The second proxy with the same intent finishes during setup without calling the
        // listener.
        assertTrue(Robolectric.buildActivity(ProxyActivity.class, pending.get(3)).setup().get().isFinishing());
        // The first instance still owns the request, so backing out closes it exactly once.
        last.pause().resume();
        assertEquals(1, recorders.get(3).opened.size());
        assertEquals(1, recorders.get(3).closed.size());

        // Every ID is free again.
        pending.clear();
        // All four earlier requests have closed, so four new opens succeed. Each is then destroyed
        // after setup so that none stays pending.
        for (int i = 0; i < 4; i++) {
            pending.add(open(new Recorder()));
        }
        for (final Intent intent : pending) {
            Robolectric.buildActivity(ProxyActivity.class, intent).setup().pause().stop().destroy();
        }
    }
}
