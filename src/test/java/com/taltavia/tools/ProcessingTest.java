/*
 * Exercises the worker pool, the two publisher kinds, the shutdown hook and the system monitor.
 * Each runs work on its own threads, and CountDownLatch waits make sure the assertions run only
 * after that work has happened. The pool test holds every request on one latch to prove that
 * requests overlap. The publisher tests record deliveries in a synchronized list to check order
 * and unsubscription, and the monitor test captures System.err to read its log lines.
 */
package com.taltavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The worker pool, publish/subscribe, shutdown hooks and the system monitor. */
public class ProcessingTest {
    @Test
    public void poolRunsRequestsInParallelAndAddsWorkers() throws Exception {
        // started reaches zero only when all four requests are inside processor at the same time,
        // since none can return before release opens.
        final CountDownLatch started = new CountDownLatch(4), release = new CountDownLatch(1);
        final List<String> threads = Collections.synchronizedList(new ArrayList<>());
        PoolProcessor processor = request -> {
            // Worker numbers are masked so the expected string doesn't depend on which pooled
            // worker took which request; the leading request name gives the later sort a fixed
            // order.
            threads.add(request + " " + Thread.currentThread().getName().replaceAll("#\\d", "#"));
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
            }
        };
        // Two pooled workers for four blocking requests, so the third and fourth can only start on
        // extra threads, which carry the "additional" prefix.
        PooledProcessing pool = new PooledProcessing(2);
        for (int i = 1; i <= 4; i++)
            pool.process("r" + i, processor);
        // The bounded wait makes a pool that queued r3 and r4 behind the two busy workers fail
        // instead of hang.
        assertTrue("all four at once", started.await(5, TimeUnit.SECONDS));
        release.countDown();
        Collections.sort(threads);
        assertEquals("[r1 com.taltavia.Worker #, r2 com.taltavia.Worker #, r3 additional com.taltavia.Worker, r4 additional com.taltavia.Worker]", threads.toString());

        // Snapshot of live threads taken before the one-worker pool exists, so only that pool's
        // new worker threads are interrupted below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PooledProcessing one = new PooledProcessing(1);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("com.taltavia.Worker")) {
                // join(500) gives the interrupted worker time to react before the next request is
                // sent.
                t.interrupt();
                t.join(500);
            }
        final CountDownLatch served = new CountDownLatch(1);
        // The latch opens only if the pool still runs requests after its worker was interrupted.
        one.process("r5", request -> served.countDown());
        assertTrue("an interrupted worker keeps serving", served.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void publishersDeliverToTheirSubscribers() throws Exception {
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(2);
        Publisher pub = new Publisher();
        // Only b counts down, once per publish, so the await below covers both deliveries to b.
        Subscriber a = o -> got.add("a:" + o), b = o -> {
            got.add("b:" + o);
            done.countDown();
        };
        pub.subscribe(a);
        pub.subscribe(b);
        pub.publish("rate 1");
        // Delivery is asynchronous; the pause lets "rate 1" reach a before a is cancelled, so a
        // appears exactly once.
        Thread.sleep(200);
        pub.cancel_subscription(a);
        pub.publish("rate 2");
        // The expected list shows delivery in subscription order, with nothing more for a
        // cancelled subscriber.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[a:rate 1, b:rate 1, b:rate 2]", got.toString());

        got.clear();
        final CountDownLatch last = new CountDownLatch(1);
        final PublisherOrder ordered = new PublisherOrder();
        ordered.subscribe(o -> got.add("first"));
        ordered.subscribe(o -> {
            got.add("second, stops");
            // clear() called during a delivery must stop the remaining subscribers; "first" is
            // never reached because PublisherOrder delivers from the latest subscription back.
            ordered.clear();
            last.countDown();
        });
        ordered.subscribe(o -> got.add("third"));
        ordered.publish("x");
        assertTrue(last.await(5, TimeUnit.SECONDS));
        // Extra pause lets any delivery that should have been stopped show up before the check.
        Thread.sleep(100);
        assertEquals("[third, second, stops]", got.toString());
    }

    @Test
    public void shutdownHookAndSystemMonitor() throws Exception {
        final List<String> done = new ArrayList<>();
        ShutdownHook hook = new ShutdownHook(() -> done.add("closed"));
        // removeShutdownHook returns true only for a registered hook, proving the constructor
        // registered itself; removing it also keeps the callback from running again at JVM exit.
        assertTrue("registered", Runtime.getRuntime().removeShutdownHook(hook));
        hook.run();
        assertEquals("[closed]", done.toString());

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Autoflush makes each log line land in the buffer as soon as it is printed.
        System.setErr(new PrintStream(err, true));
        try {
            SystemMonitor monitor = new SystemMonitor(20);
            // Waits up to 50 × 100 ms for the first periodic dump.
            for (int i = 0; i < 50 && !err.toString().contains("threads="); i++)
                Thread.sleep(100);
            // A sleep time of zero makes the monitor thread stop with its "interrupted!" line,
            // which must be the last output.
            monitor.setSleepTime(0);
            for (int i = 0; i < 50 && !err.toString().contains("interrupted!"); i++)
                Thread.sleep(100);
        } finally {
            // Restored in finally so later code prints to the real stderr even if a wait throws.
            System.setErr(old);
        }
        String out = err.toString();
        assertTrue(out, out.contains("INF:SystemMonitor::Periodic dump>   freeMemory=") && out.contains("Thread[SystemMonitor,1,main]")
                && out.endsWith("INF:SystemMonitor::run> interrupted!\n"));
    }
}
