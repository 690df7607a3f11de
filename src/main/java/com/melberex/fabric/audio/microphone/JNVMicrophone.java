/*
 * Defines a capture backend: list input devices, open one by id, poll fixed-size PCM frames, and
 * close it.
 */
package com.melberex.fabric.audio.microphone;

import java.util.List;

public interface JNVMicrophone {

    final class DeviceEntry {
        public final String id;
        public final String name;

        public DeviceEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    List<DeviceEntry> listDevices();

    boolean open(String deviceId);

    void close();

    boolean isOpen();

    short[] pollFrame();

    String getBackendName();
}
