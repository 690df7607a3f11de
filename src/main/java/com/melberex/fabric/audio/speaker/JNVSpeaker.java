/*
 * Contract that JNVSpeakerManager switches between for audio output: list devices, open one by id,
 * scale the master volume, and push 16-bit PCM frames or a silent frame.
 */
package com.melberex.fabric.audio.speaker;

import java.util.List;

public interface JNVSpeaker{
    /**
     * id is the value that open(String) expects; name is for display.
     */
    final class DeviceEntry {
        public final String id;
        public final String name;
        public DeviceEntry(String id, String name) { this.id = id; this.name = name; }
    }

    List<DeviceEntry> listDevices();
    boolean open(String deviceId);
    void close();
    boolean isOpen();

    void setMasterVolume(double v01to2);
    double getMasterVolume();

    void play(short[] pcm960);
    void playSilenceFrame();

    String getBackendName();

}
