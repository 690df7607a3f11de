/*
 * Builds big-endian UDP packet byte arrays for hello, voice and ping messages, each beginning with
 * the same 24-byte header of magic, type, flags, 16-bit sequence and sender UUID.
 */
package com.melberex.fabric.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class JNVUdpPackets {
  private JNVUdpPackets() {}

  public static final byte[] MAGIC = new byte[]{ 'J','N','V','1' };

  public static final byte TYPE_HELLO = 1;
  public static final byte TYPE_WELCOME = 2;
  public static final byte TYPE_VOICE = 3;
  public static final byte TYPE_PING = 4;
  public static final byte TYPE_PONG = 5;

  public static final byte CODEC_OPUS = 1;

  /**
   * The builders always pass zero flags; seq16 keeps only its low 16 bits, so 65537 is written as
   * 1.
   */
  private static void header(ByteBuffer bb, byte type, byte flags, int seq16, UUID uuid) {
    bb.put(MAGIC);
    bb.put(type);
    bb.put(flags);
    bb.putShort((short)(seq16 & 0xFFFF));
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
  }

  public static byte[] hello(UUID uuid, int seq16, String token) {
    if (token == null) token = "";
    byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
    // 26 is the 24-byte header plus the two-byte token length; a null token yields a bare 26-byte
    // packet.
    ByteBuffer bb = ByteBuffer.allocate(26 + tokenBytes.length).order(ByteOrder.BIG_ENDIAN);
    header(bb, TYPE_HELLO, (byte)0, seq16, uuid);
    bb.putShort((short)(tokenBytes.length & 0xFFFF));
    bb.put(tokenBytes);
    return bb.array();
  }

  public static byte[] voice(UUID uuid, int seq16, byte codec, int sampleHz, int frameMs, byte[] opus) {
    if (opus == null) opus = new byte[0];
    // 30 fixed bytes: header, codec, two-byte rate, one-byte frame length and two-byte payload
    // length; 48000 is written as 0xBB80 and 20 as 0x14.
    ByteBuffer bb = ByteBuffer.allocate(4 + 1 + 1 + 2 + 16 + 1 + 2 + 1 + 2 + opus.length).order(ByteOrder.BIG_ENDIAN);
    header(bb, TYPE_VOICE, (byte)0, seq16, uuid);
    bb.put(codec);
    bb.putShort((short)(sampleHz & 0xFFFF));
    bb.put((byte)(frameMs & 0xFF));
    bb.putShort((short)(opus.length & 0xFFFF));
    bb.put(opus);
    return bb.array();
  }

  public static byte[] ping(UUID uuid, int seq16) {
    ByteBuffer bb = ByteBuffer.allocate(4 + 1 + 1 + 2 + 16).order(ByteOrder.BIG_ENDIAN);
    header(bb, TYPE_PING, (byte)0, seq16, uuid);
    return bb.array();
  }
}
