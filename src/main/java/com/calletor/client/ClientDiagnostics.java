/*
 * Counts cache and lookup events from any thread in LongAdder counters and drains them from the
 * client tick about once every ten seconds. register attaches the tick listener once. Each
 * END-phase tick first runs the equipment cache's maintenance hook, then a double-checked time
 * test lets a single thread into report, which resets every counter and folds the sampled
 * getEquipped callers into a summary string. The recording methods are one-line static hooks
 * called from elsewhere; getEquippedCall also counts render-thread calls and samples one stack
 * trace in 128, bucketed by caller.
 */
package com.calletor.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClientDiagnostics {
    public static final Logger LOGGER = LogManager.getLogger("CalleTor");
    /**
     * Length of one reporting window: ten seconds, held in nanoseconds to compare directly with
     * System.nanoTime().
     */
    private static final long REPORT_NANOS = TimeUnit.SECONDS.toNanos(10L);
    // Only every 128th getEquipped call has its stack trace sampled.
    private static final long SAMPLE_MASK = 127L;
    /**
     * Set at class initialisation, so the first report is due about ten seconds after the class
     * loads; volatile so the lock-free check in onClientTick sees the deadline written under the
     * lock.
     */
    private static volatile long nextReportNanos = System.nanoTime() + REPORT_NANOS;
    private static volatile boolean registered;

    private static final LongAdder SNAPSHOT_HITS = new LongAdder();
    private static final LongAdder SNAPSHOT_REBUILDS = new LongAdder();
    private static final LongAdder SAFETY_REBUILDS = new LongAdder();
    private static final LongAdder INVALIDATIONS = new LongAdder();
    private static final LongAdder HANDLER_RESOLVES = new LongAdder();
    private static final LongAdder CACHE_FAILURES = new LongAdder();
    private static final LongAdder MORE_RELICS_CALLS = new LongAdder();
    private static final LongAdder MORE_RELICS_FAST = new LongAdder();
    private static final LongAdder MORE_RELICS_FALLBACK = new LongAdder();
    private static final LongAdder RELICS_CALLS = new LongAdder();
    private static final LongAdder RELICS_FAST = new LongAdder();
    private static final LongAdder RELICS_FALLBACK = new LongAdder();
    private static final LongAdder FIND_FIRST_CALLS = new LongAdder();
    private static final LongAdder FIND_FIRST_FAST = new LongAdder();
    private static final LongAdder FIND_FIRST_FALLBACK = new LongAdder();
    private static final LongAdder GET_EQUIPPED_CALLS = new LongAdder();
    private static final LongAdder GET_EQUIPPED_RENDER_CALLS = new LongAdder();
    /**
     * Sampling sequence only; unlike the adders it is never reset, so the one-in-128 cadence
     * carries on across windows.
     */
    private static final AtomicLong GET_EQUIPPED_SEQUENCE = new AtomicLong();
    /**
     * Caller signature to sample count; keys stay after a drain with a zero count, and
     * drainCallerSamples skips those zeros.
     */
    private static final ConcurrentHashMap<String, LongAdder> GET_EQUIPPED_CALLERS = new ConcurrentHashMap<>();

    private ClientDiagnostics() {}

    /**
     * Synchronized together with the flag so repeated or concurrent calls add just one listener to
     * the event bus.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(ClientDiagnostics::onClientTick);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; filtering to END runs maintenance and
        // the report check once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientCuriosEquipmentCache.maintenanceTick();
        long now = System.nanoTime();
        if (now < nextReportNanos) return;
        // Double-checked: the unsynchronized test keeps ordinary ticks off the lock, and the
        // recheck stops a second thread that passed the first test from reporting the same window
        // again.
        synchronized (ClientDiagnostics.class) {
            if (now < nextReportNanos) return;
            // The next deadline is measured from now rather than from the old deadline, so a late
            // tick shifts the schedule instead of causing catch-up reports.
            nextReportNanos = now + REPORT_NANOS;
            report();
        }
    }

    // Drains all counters and caller samples for the current reporting window.
    private static void report() {
        // Each sumThenReset returns the window's total and zeroes the adder, so the next window
        // starts from zero.
        Object[] counts = {
            SNAPSHOT_HITS.sumThenReset(), SNAPSHOT_REBUILDS.sumThenReset(), SAFETY_REBUILDS.sumThenReset(),
            INVALIDATIONS.sumThenReset(), HANDLER_RESOLVES.sumThenReset(), CACHE_FAILURES.sumThenReset(),
            MORE_RELICS_CALLS.sumThenReset(), MORE_RELICS_FAST.sumThenReset(), MORE_RELICS_FALLBACK.sumThenReset(),
            RELICS_CALLS.sumThenReset(), RELICS_FAST.sumThenReset(), RELICS_FALLBACK.sumThenReset(),
            FIND_FIRST_CALLS.sumThenReset(), FIND_FIRST_FAST.sumThenReset(), FIND_FIRST_FALLBACK.sumThenReset(),
            GET_EQUIPPED_CALLS.sumThenReset(), GET_EQUIPPED_RENDER_CALLS.sumThenReset(),
            drainCallerSamples(GET_EQUIPPED_CALLERS)
        };
    }

    public static void snapshotHit() { SNAPSHOT_HITS.increment(); }
    /**
     * A safety rebuild increments both adders, so SAFETY_REBUILDS is a subset of
     * SNAPSHOT_REBUILDS.
     */
    public static void snapshotRebuild(boolean safety) { SNAPSHOT_REBUILDS.increment(); if (safety) SAFETY_REBUILDS.increment(); }
    public static void invalidation() { INVALIDATIONS.increment(); }
    public static void handlerResolve() { HANDLER_RESOLVES.increment(); }
    /**
     * Logs the full throwable on every call; this method has no once-only guard of its own.
     */
    public static void cacheFailure(Throwable error) { CACHE_FAILURES.increment(); LOGGER.warn("[CPF 1.0.3] event-driven Curios cache failed; using original path", error); }

    public static void moreRelicsCall() { MORE_RELICS_CALLS.increment(); }
    public static void moreRelicsFast() { MORE_RELICS_FAST.increment(); }
    public static void moreRelicsFallback() { MORE_RELICS_FALLBACK.increment(); }
    public static void relicsCall() { RELICS_CALLS.increment(); }
    public static void relicsFast() { RELICS_FAST.increment(); }
    public static void relicsFallback() { RELICS_FALLBACK.increment(); }
    public static void findFirstCall() { FIND_FIRST_CALLS.increment(); }
    public static void findFirstFast() { FIND_FIRST_FAST.increment(); }
    public static void findFirstFallback() { FIND_FIRST_FALLBACK.increment(); }

    public static void getEquippedCall() {
        GET_EQUIPPED_CALLS.increment();
        Thread currentThread = Thread.currentThread();
        // Exact, case-sensitive match on the thread's name; a thread with any other name only adds
        // to the total count.
        if ("Render thread".equals(currentThread.getName())) GET_EQUIPPED_RENDER_CALLS.increment();
        // Masking the low seven bits samples when the sequence is a multiple of 128: 128 and 256
        // sample, 1 to 127 do not. getStackTrace is costly, which is why only a fraction of calls
        // pay for it.
        if ((GET_EQUIPPED_SEQUENCE.incrementAndGet() & SAMPLE_MASK) == 0) sampleCaller(GET_EQUIPPED_CALLERS, currentThread.getStackTrace());
    }

    /**
     * Logs every time it is called; the callers in this document each gate it with their own
     * AtomicBoolean so each failure kind is logged once.
     */
    public static void warnOnce(String message, Throwable error) { LOGGER.warn("[CPF 1.0.3] " + message, error); }

    private static void sampleCaller(ConcurrentHashMap<String, LongAdder> map, StackTraceElement[] stack) {
        String signature = classifyCaller(stack);
        // Once 32 distinct signatures exist, a new signature is counted under "other/many" instead
        // of adding a key; known signatures keep their own bucket.
        if (map.size() >= 32 && !map.containsKey(signature)) signature = "other/many";
        map.computeIfAbsent(signature, ignored -> new LongAdder()).increment();
    }

    /**
     * Two passes: first the whole stack is searched for either of two fixed package prefixes, so
     * such a frame anywhere wins over frame order; otherwise the first frame outside the JDK,
     * mixin, own, Curios, Forge and Minecraft packages is shortened; if every frame is in those
     * packages the label is "curios/internal".
     */
    private static String classifyCaller(StackTraceElement[] stack) {
        for (StackTraceElement element : stack) {
            String name = element.getClassName();
            if (name.startsWith("com.blorb.morerelics.")) return "morerelics";
            if (name.startsWith("it.hurts.sskirillss.relics.")) return "relics";
        }
        for (StackTraceElement element : stack) {
            String name = element.getClassName();
            if (name.startsWith("java.") || name.startsWith("jdk.") || name.startsWith("sun.")
                || name.startsWith("org.spongepowered.") || name.startsWith("com.calletor.")
                || name.startsWith("top.theillusivec4.curios.") || name.startsWith("net.minecraftforge.")
                || name.startsWith("net.minecraft.")) continue;
            return shorten(name);
        }
        return "curios/internal";
    }

    /**
     * Cuts any generated lambda suffix, then keeps names of up to four dot-separated parts whole
     * and reduces longer ones to their first three parts: "a.b.c.d.Foo" becomes "a.b.c.*", while
     * "a.b.Foo" is returned unchanged.
     */
    private static String shorten(String className) {
        int lambda = className.indexOf("$$Lambda$");
        if (lambda >= 0) className = className.substring(0, lambda);
        String[] parts = className.split("\\.");
        if (parts.length <= 4) return className;
        return parts[0] + "." + parts[1] + "." + parts[2] + ".*";
    }

    /**
     * Resets each bucket, drops zero counts, sorts by count descending and prints at most six
     * "key=count" pairs; with eight non-zero buckets the output ends ", +2 more", and with none it
     * is "[]".
     */
    private static String drainCallerSamples(ConcurrentHashMap<String, LongAdder> map) {
        List<Map.Entry<String, Long>> values = new ArrayList<>();
        for (Map.Entry<String, LongAdder> entry : map.entrySet()) {
            long count = entry.getValue().sumThenReset();
            if (count > 0) values.add(Map.entry(entry.getKey(), count));
        }
        values.sort(Comparator.comparingLong((Map.Entry<String, Long> entry) -> entry.getValue()).reversed());
        if (values.isEmpty()) return "[]";
        StringBuilder builder = new StringBuilder("[");
        int limit = Math.min(values.size(), 6);
        for (int index = 0; index < limit; index++) {
            if (index > 0) builder.append(", ");
            Map.Entry<String, Long> entry = values.get(index);
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (values.size() > limit) builder.append(", +").append(values.size() - limit).append(" more");
        return builder.append(']').toString();
    }
}
