/*
 * Unit tests for several library pieces, each built and driven directly. They cover back-press
 * dispatch tied to owner lifecycles, array-map views and map builders, and a producer job with its
 * channel. They also cover job node disposal, a task queue worker with a run budget, and popping a
 * fragment back stack. Lifecycle state is set by hand through a test owner, and each test asserts
 * on the logs, collections or fields that the code under test changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Exposes its StateRegistry as the lifecycle, so a test moves the owner between states with
     * setState.
     */
    static final class Owner implements LifecycleHost {
        final StateRegistry registry = new StateRegistry();

        @Override
        public LifecycleSource getLifecycle() {
            return registry;
        }
    }

    /**
     * The returned callback records its name in the shared log each time it handles a back press.
     */
    static BackCallback callback(boolean enabled, List<String> log, String name) {
        return new BackCallback(enabled) {
            @Override
            public void handleOnBackPressed() {
                log.add(name);
            }
        };
    }

    @Test
    public void backGoesToNewestEnabledCallbackElseFallback() {
        List<String> log = new ArrayList<>();
        BackPressedDispatcher dispatcher = new BackPressedDispatcher(() -> log.add("fallback"));
        Owner first = new Owner();
        Owner second = new Owner();
        dispatcher.addCallback(first, callback(true, log, "a"));
        dispatcher.addCallback(second, callback(true, log, "b"));
        dispatcher.addCallback(second, callback(false, log, "disabled"));
        first.registry.setState(LifecycleState.STARTED);
        second.registry.setState(LifecycleState.STARTED);
        // The newest callback, "disabled", is skipped because it is not enabled, so "b" handles
        // this press.
        dispatcher.onBackPressed();
        second.registry.setState(LifecycleState.DESTROYED);
        // Destroying the second owner drops its callbacks, so "a" now handles the press; after the
        // first owner is destroyed too, the fallback runs.
        dispatcher.onBackPressed();
        first.registry.setState(LifecycleState.DESTROYED);
        dispatcher.onBackPressed();
        assertEquals(Arrays.asList("b", "a", "fallback"), log);

        dispatcher.addCallback(first, callback(true, log, "late"));
        // The first owner is already destroyed, so the new callback is not added to the stack.
        assertEquals(0, dispatcher.callbackStack.size());
    }

    @Test
    public void arrayMapViewsReadAndChangeTheMap() {
        CompactArrayMap store = new CompactArrayMap();
        store.put("a", 1);
        store.put("b", 2);
        store.put("c", 3);
        MapViews views = new MapViews(store);
        // The second argument picks the view: 1 gives the keys, 0 gives the entries.
        MapCollectionView keys = new MapCollectionView(views, 1);
        MapCollectionView entries = new MapCollectionView(views, 0);
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(Arrays.asList(keys.toArray())));
        assertTrue(entries.contains(Map.entry("b", 2)));
        // An entry counts only when both the key and the value match.
        assertFalse(entries.contains(Map.entry("b", 3)));
        assertTrue(keys.remove("a"));
        assertFalse(store.containsKey("a"));
        // Returns true because "b" is removed from the map.
        assertTrue(keys.retainAll(Arrays.asList("c")));
        assertEquals(1, keys.size());
        assertTrue(keys.equals(new HashSet<>(Arrays.asList("c"))));
        assertEquals(new HashSet<>(Arrays.asList("c")).hashCode(), keys.hashCode());

        assertTrue(MapBuilders.mapOf().isEmpty());
        Map two = MapBuilders.mapOf(new NamedValue("y", 1), new NamedValue("x", 2));
        // Keys keep argument order, so y comes before x.
        assertEquals(Arrays.asList("y", "x"), new ArrayList<>(two.keySet()));
    }

    @Test
    public void producerChannelClosesOnCompletionAndRunsHandlerOnce() {
        JobDeferred job = new JobDeferred(EmptyExecutionContext.INSTANCE, new ChannelBuffer());
        // An open channel accepts the element and returns it.
        assertEquals("x", job.trySend("x"));
        List<Throwable> closed = new ArrayList<>();
        job.attachHandler(closed::add);
        job.onCompleted(null);
        assertTrue(ResultUtils.exceptionOrNull(job.trySend("y")) instanceof IllegalStateException);
        // Completion without a cause calls the handler once with null.
        assertEquals(Arrays.asList((Throwable) null), closed);
        job.attachHandler(closed::add);
        // A handler attached after completion adds no further call.
        assertEquals(1, closed.size());

        JobDeferred cancelled = new JobDeferred(EmptyExecutionContext.INSTANCE, new ChannelBuffer());
        cancelled.trySend("lost");
        // Cancelling discards the buffered "lost" element and moves the job to an exception state.
        cancelled.cancel(null);
        assertTrue(cancelled.currentState() instanceof ExceptionHolder);
        assertTrue(cancelled.channel.elements.isEmpty());
        assertTrue(ResultUtils.exceptionOrNull(cancelled.trySend("z")) instanceof CancellationException);
        // A plain value carries no exception.
        assertNull(ResultUtils.exceptionOrNull("value"));
    }

    @Test
    public void disposeRemovesNodeFromItsJob() {
        JobImpl job = new JobImpl();
        JobNodeBase node = new JobNodeBase() {
            @Override
            public void onCancelled(Throwable cause) {
            }

            @Override
            public Object map(Object value) {
                return value;
            }
        };
        node.job = job;
        job.state = node;
        node.dispose();
        // With the node as the job's only state, disposing it resets the state root to EMPTY.
        assertSame(AppUtils.EMPTY, job.getStateRoot());
    }

    @Test
    public void queueWorkerRunsEveryTaskDespiteFailure() {
        List<Runnable> rescheduled = new ArrayList<>();
        TaskQueue queue = new TaskQueue(new TaskDispatcher(rescheduled::add));
        List<Integer> ran = new ArrayList<>();
        queue.add(() -> {
            throw new IllegalStateException("task failed");
        });
        queue.add(() -> ran.add(3));
        // The worker runs its own runnable first, then the queued tasks; the throwing task does
        // not stop the task after it.
        new QueueWorker(queue, () -> ran.add(1)).run();
        assertEquals(Arrays.asList(1, 3), ran);

        for (int i = 0; i < 20; i++) {
            queue.add(() -> ran.add(0));
        }
        new QueueWorker(queue, () -> { }).run();
        assertEquals(1, rescheduled.size());
        // Of the 20 added tasks, 15 run, 4 stay queued, and the dispatcher receives exactly one
        // runnable.
        assertEquals(2 + 15, ran.size());
        assertEquals(4, queue.size());
    }

    @Test
    public void popBackStackOpsPopsTheLastEntry() {
        FragmentHostManager manager = new FragmentHostManager();
        HostedFragment fragment = new HostedFragment();
        BackStackEntryRecord first = new BackStackEntryRecord();
        BackStackEntryRecord last = new BackStackEntryRecord();
        last.ops.add(new TransactionOp(fragment));
        manager.backStack.add(first);
        manager.backStack.add(last);
        ArrayList records = new ArrayList();
        // Only the last record is popped; its op's fragment is marked as transitioning, and the
        // first record stays on the stack.
        assertTrue(new BackStackPopper(manager).popBackStackOps(records, new ArrayList()));
        assertTrue(fragment.mTransitioning);
        assertEquals(Arrays.asList(last), records);
        assertEquals(Arrays.asList(first), manager.backStack);
        assertEquals(1, StateMasks.masks[0]);
    }
}
