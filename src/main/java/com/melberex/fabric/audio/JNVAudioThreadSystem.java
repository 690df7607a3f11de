/*
 * Provides two fixed-period daemon loop threads, one for the mic and one for playback, plus a
 * lazily created single-thread executor for device jobs. Device jobs therefore run one at a time,
 * in submission order, off the loop threads. shutdown stops both loops and discards the executor.
 * The next enqueue builds a fresh executor, and the next start calls create new loops because the
 * fields are nulled.
 */
package com.melberex.fabric.audio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class JNVAudioThreadSystem {

    private final AtomicReference<ExecutorService> deviceExecRef = new AtomicReference<>();

    private volatile LoopThread micLoop;
    private volatile LoopThread playbackLoop;

    /**
     * Does nothing while a loop exists. A new thread is made only after shutdown nulls the field.
     */
    public void startMicLoop(Runnable tick20ms) {
        if (micLoop != null) return;
        micLoop = new LoopThread("MelbeRex-MicLoop", JNVAudioConfig.FRAME_MS, tick20ms);
        micLoop.start();
    }

    public void startPlaybackLoop(Runnable tick20ms) {
        if (playbackLoop != null) return;
        playbackLoop = new LoopThread("MelbeRex-PlaybackLoop", JNVAudioConfig.FRAME_MS, tick20ms);
        playbackLoop.start();
    }

    public void enqueueDeviceApply(Runnable job) {
        ExecutorService ex = ensureDeviceExecutor();
        ex.execute(job);
    }

    /**
     * Loops are only signalled, not joined, so a tick already in progress may finish after this
     * returns. shutdownNow interrupts a running device job and drops any queued ones.
     */
    public void shutdown() {
        if (micLoop != null) { micLoop.requestStop(); micLoop = null; }
        if (playbackLoop != null) { playbackLoop.requestStop(); playbackLoop = null; }

        ExecutorService ex = deviceExecRef.getAndSet(null);
        if (ex != null) {
            try { ex.shutdownNow(); } catch (Throwable ignored) {}
        }
    }

    /**
     * A live executor is reused. Otherwise compareAndSet installs a fresh one; if another thread
     * installed one first, the fresh executor is shut down and the other thread's executor is
     * returned.
     */
    private ExecutorService ensureDeviceExecutor() {
        ExecutorService cur = deviceExecRef.get();
        if (cur != null && !cur.isShutdown() && !cur.isTerminated()) return cur;

        ExecutorService fresh = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "MelbeRex-DeviceApply");
            t.setDaemon(true);
            return t;
        });

        if (deviceExecRef.compareAndSet(cur, fresh)) return fresh;

        try { fresh.shutdownNow(); } catch (Throwable ignored) {}
        ExecutorService now = deviceExecRef.get();
        if (now != null) return now;
        return fresh;
    }

    private static final class LoopThread extends Thread {
        private final int periodMs;
        private final Runnable tick;
        private volatile boolean running = true;

        LoopThread(String name, int periodMs, Runnable tick) {
            super(name);
            setDaemon(true);
            // The period is at least 1 ms.
            this.periodMs = Math.max(1, periodMs);
            this.tick = tick;
        }

        void requestStop() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            // Deadlines are absolute: next advances by one period on each pass, so a 5 ms tick is
            // followed by about a 15 ms sleep, and tick time does not add drift. Exceptions from
            // the tick are swallowed, so the loop keeps running.
            long next = System.nanoTime();
            while (running) {
                try {
                    tick.run();
                } catch (Throwable ignored) {}

                next += periodMs * 1_000_000L;
                long sleepNs = next - System.nanoTime();
                if (sleepNs > 0) {
                    try {
                        // An interrupt from requestStop ends the sleep early, and the while check
                        // then sees running false.
                        Thread.sleep(sleepNs / 1_000_000L, (int) (sleepNs % 1_000_000L));
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    // running behind schedule: restart the timeline instead of catching up
                    next = System.nanoTime();
                    // Sleeping 1 ms keeps an overrunning tick from spinning the loop without
                    // pause.
                    try { Thread.sleep(1); } catch (InterruptedException ignored) {}
                }
            }
        }
    }
}
