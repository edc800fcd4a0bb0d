/*
 * Checks the thread and handler wrappers reached through AppContext.threads. A created thread
 * reports its looper handle through a callback once started. Handlers built on it run posts and
 * messages on that thread, and delayed work and removals follow the looper's clock. After quit,
 * every send is refused. A second test covers a non-looper object and a null holder.
 */
package app.looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.AppContext;
import handler.MessageHandler;
import handler.LooperHandle;
import handler.ThreadHolder;

@RunWith(RobolectricTestRunner.class)
public class LooperManagerTest {

    @Test
    public void threadHandlerDeliversCancelsAndRefusesAfterQuit() throws Exception {
        AtomicReference<LooperHandle> ready = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        // The callback receives the handle once the thread's looper exists; the latch lets the
        // test thread wait up to five seconds for it.
        ThreadHolder thread = AppContext.threads.createThread("toolkit", 0, holder -> {
            ready.set(holder);
            latch.countDown();
        });
        // Before start there is no looper yet, and none is kept for later.
        assertNull(thread.getOrCreateLooper());
        thread.start();
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        LooperHandle holder = ready.get();
        // After start, the same handle is returned as the one given to the callback, and its
        // looper runs on the thread named toolkit.
        assertEquals(thread.getOrCreateLooper(), holder);
        Looper looper = (Looper) holder.getLooperObject();
        assertEquals("toolkit", looper.getThread().getName());

        List<String> events = new CopyOnWriteArrayList<>();
        MessageHandler handler = AppContext.threads.createHandler(holder, (what, arg1, arg2, obj) ->
                events.add(what + "," + arg1 + "," + arg2 + "," + obj + "@" + Thread.currentThread().getName()));
        Runnable cancelled = () -> events.add("cancelled");
        assertTrue(handler.post(() -> events.add("post@" + Thread.currentThread().getName())));
        assertTrue(handler.postDelayed(() -> events.add("delayed"), 1000));
        assertTrue(handler.postDelayed(cancelled, 1000));
        assertTrue(handler.sendFullMessage(1, 2, 3, "x"));
        assertTrue(handler.sendMessageDelayed(7, 1000));
        // Both removals happen before idling, so the cancelled runnable and message 7 never run.
        // idle then runs only the two undelayed items, and a further 1000 ms runs the delayed
        // post.
        handler.cancel(cancelled);
        handler.removeMessages(7);
        shadowOf(looper).idle();
        assertEquals(List.of("post@toolkit", "1,2,3,x@toolkit"), events);
        shadowOf(looper).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("post@toolkit", "1,2,3,x@toolkit", "delayed"), events);

        // Once quit, sendEmpty and post return false instead of queueing.
        holder.quit();
        assertTrue(holder.isQuitting());
        assertFalse(handler.sendEmpty(1));
        assertFalse(handler.post(() -> events.add("late")));
    }

    @Test
    public void noLooperGivesNoHandlerAndNoHolderRefusesSends() {
        // A string is not a looper, so no handler is made; a handler over a null holder exists but
        // refuses every send.
        assertNull(AppContext.threads.createHandlerFor("not a looper", null));
        MessageHandler handler = AppContext.threads.createHandler(null, null);
        assertFalse(handler.post(() -> { }));
        assertFalse(handler.sendObject(1, "x"));
    }
}
