/*
 * Reorders incoming Opus frames by 16-bit sequence number into a power-of-two ring of 64 slots by
 * default and releases them one per popNext in sequence order. Output starts only once
 * prebufferFrames are queued. A missing frame yields null and still advances the expected
 * sequence, and too many misses in a row unprime the buffer until it refills. Every public method
 * is synchronized, so the network listener and the playback thread can share one instance.
 */
package com.melberex.fabric.audio;

import java.util.Arrays;

public final class JNVJitterBuffer {
    private final int capacity;
    private final int mask;
    private final int prebufferFrames;
    private final int maxConsecutiveMisses;
    private final int resyncGap;

    private final byte[][] frames;
    private final int[] seqAt;

    private int expectedSeq = -1;
    private boolean primed = false;

    private int queued = 0;

    private int consecutiveMisses = 0;

    public JNVJitterBuffer(int prebufferFrames) {
        this(prebufferFrames, 64, 10, 32);
    }

    /**
     * A power-of-two capacity lets seq & mask pick the slot. The other settings have floors:
     * prebuffer at least 1, misses at least 2, resync gap at least 8.
     */
    public JNVJitterBuffer(int prebufferFrames, int capacityPow2,
                           int maxConsecutiveMisses, int resyncGap) {
        if (capacityPow2 <= 0 || (capacityPow2 & (capacityPow2 - 1)) != 0)
            throw new IllegalArgumentException("capacityPow2 must be power-of-two");

        this.capacity = capacityPow2;
        this.mask = capacityPow2 - 1;

        this.prebufferFrames = Math.max(1, prebufferFrames);
        this.maxConsecutiveMisses = Math.max(2, maxConsecutiveMisses);
        this.resyncGap = Math.max(8, resyncGap);

        this.frames = new byte[capacityPow2][];
        this.seqAt = new int[capacityPow2];
        Arrays.fill(seqAt, -1);
    }

    public synchronized void reset() {
        Arrays.fill(seqAt, -1);
        Arrays.fill(frames, null);
        queued = 0;
        expectedSeq = -1;
        primed = false;
        consecutiveMisses = 0;
    }

    public synchronized void push(int seq16, byte[] opus) {
        seq16 &= 0xFFFF;
        // A null payload is stored as an empty array, which the playback loop treats as silence.
        if (opus == null) opus = new byte[0];

        // The first frame after a reset sets the expected sequence.
        if (expectedSeq < 0) {

            expectedSeq = seq16;
        } else {
            int dist = forwardDistance(expectedSeq, seq16);
            // A forward jump of more than resyncGap frames (32 by default) discards everything and
            // restarts at this frame. A frame in the half ring behind is late, not a jump.
            if (dist > resyncGap && dist < 0x8000) {

                hardResyncTo(seq16);
            }
        }

        // Despite the name, equal values return false. So with expected 100, frame 98 is dropped
        // here. Frame 99 passes this test but is dropped by the capacity check below, because its
        // forward distance is 65535.
        if (isOlderOrEqual(seq16, (expectedSeq - 1) & 0xFFFF)) {

            return;
        }

        int dist = forwardDistance(expectedSeq, seq16);
        // With the default resync gap of 32, any frame more than 32 ahead has already forced a
        // resync. This check matters only when resyncGap is at least the capacity.
        if (dist >= capacity) return;

        int idx = seq16 & mask;

        // queued grows only when the slot was empty. Replacing a stale frame that shares the slot,
        // such as sequence 36 being replaced by 100 (both map to slot 36), leaves the count
        // unchanged.
        if (seqAt[idx] == seq16) {
            frames[idx] = opus;
        } else {
            if (seqAt[idx] == -1) queued++;
            seqAt[idx] = seq16;
            frames[idx] = opus;
        }

        if (!primed && queued >= prebufferFrames) {
            primed = true;
            consecutiveMisses = 0;
        }
    }

    /**
     * Returns null while unprimed. Otherwise it always advances the expected sequence by one,
     * wrapping from 65535 to 0, whether or not the frame was there.
     */
    public synchronized byte[] popNext() {
        if (!primed) return null;
        if (expectedSeq < 0) return null;

        int seq = expectedSeq & 0xFFFF;
        int idx = seq & mask;

        byte[] out = null;

        if (seqAt[idx] == seq) {
            out = frames[idx];
            frames[idx] = null;
            seqAt[idx] = -1;
            queued = Math.max(0, queued - 1);
            consecutiveMisses = 0;
        } else {
            consecutiveMisses++;

        }

        expectedSeq = (seq + 1) & 0xFFFF;

        // After 10 misses in a row by default, output stops until pushes prime the buffer again.
        // queued is not cleared, so the next push can re-prime at once if enough frames remain.
        if (consecutiveMisses >= maxConsecutiveMisses) {
            primed = false;
            consecutiveMisses = 0;

        }

        return out;
    }

    public synchronized boolean isPrimed() {
        return primed;
    }

    public synchronized int queued() {
        return queued;
    }

    /**
     * The frame that triggered the resync becomes the new expected sequence, and push then goes on
     * to store it.
     */
    private void hardResyncTo(int seq16) {

        Arrays.fill(seqAt, -1);
        Arrays.fill(frames, null);
        queued = 0;

        expectedSeq = seq16 & 0xFFFF;
        primed = false;
        consecutiveMisses = 0;
    }

    // distance from a forward to b on the 16-bit sequence ring
    private static int forwardDistance(int a, int b) {

        // For example, forwardDistance(65534, 1) is 3.
        return (b - a) & 0xFFFF;
    }

    private static boolean isOlderOrEqual(int x, int y) {
        // True when x is 1 to 32768 steps behind y on the ring.
        return ((x - y) & 0xFFFF) >= 0x8000;
    }
}
