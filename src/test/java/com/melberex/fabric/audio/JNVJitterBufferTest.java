/*
 * Drives the jitter buffer with one-byte frames whose byte shows which push produced them. It
 * covers the prebuffer, reordering, duplicate replacement, dropping of late frames, resync on a
 * large jump, unpriming after repeated empty pops and the 16-bit sequence wrap.
 */
package com.melberex.fabric.audio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JNVJitterBufferTest {
    private static byte[] f(int n) {
        return new byte[]{(byte) n};
    }

    /**
     * Maps an empty pop to -1 so the assertions can compare plain ints.
     */
    private static int pop(JNVJitterBuffer jb) {
        byte[] b = jb.popNext();
        return b == null ? -1 : b[0] & 0xFF;
    }

    @Test
    void prebufferReorderingAndDuplicates() {
        JNVJitterBuffer jb = new JNVJitterBuffer(3);
        jb.push(0, f(0));
        jb.push(2, f(2));
        assertFalse(jb.isPrimed());
        assertNull(jb.popNext());
        // A second frame for sequence 2 replaces the first, so the count stays at 2 and 22 comes
        // out later.
        jb.push(2, f(22));
        assertEquals(2, jb.queued());
        jb.push(1, f(1));
        assertTrue(jb.isPrimed());
        assertEquals(0, pop(jb));
        assertEquals(1, pop(jb));
        assertEquals(22, pop(jb));
    }

    @Test
    void lateFramesAreDroppedAndAJumpOverTheGapResyncs() {
        JNVJitterBuffer jb = new JNVJitterBuffer(1);
        jb.push(10, f(10));
        jb.push(11, f(11));
        assertEquals(10, pop(jb));
        // Sequences 9 and 10 are behind the next expected one, 11, and are dropped, so only 11
        // stays queued.
        jb.push(9, f(9));
        jb.push(10, f(10));
        assertEquals(1, jb.queued());
        assertEquals(11, pop(jb));

        // Sequence 45 lies 33 past the expected 12; the buffer skips the gap and hands it out
        // next.
        jb.push(12 + 33, f(45));
        assertEquals(1, jb.queued());
        assertEquals(45, pop(jb));
    }

    @Test
    void unprimesAfterTenMissesAndWrapsAt65535() {
        JNVJitterBuffer jb = new JNVJitterBuffer(2);
        jb.push(65534, f(1));
        jb.push(65535, f(2));
        jb.push(0, f(3));
        assertEquals(1, pop(jb));
        assertEquals(2, pop(jb));
        assertEquals(3, pop(jb));
        // Nine empty pops keep it primed and the tenth unprimes it; after that, one frame is below
        // the prebuffer of 2.
        for (int i = 0; i < 9; i++) assertNull(jb.popNext());
        assertTrue(jb.isPrimed());
        assertNull(jb.popNext());
        assertFalse(jb.isPrimed());
        jb.push(11, f(4));
        assertNull(jb.popNext());
    }
}
