/*
 * Opens an OpenAL playback device and context, choosing the device with fallbacks, and runs tasks
 * with that context bound as a thread-local context on executor threads. open() first closes any
 * earlier state and opens the device through openSpeakerWithFallback. It then creates the context
 * and binds it briefly to build capabilities, and unbinds it before returning, so no thread holds
 * the context afterwards. runInContext and runInContextBlocking wrap each task in
 * openContext/closeContext on the worker thread. Failures are not thrown; each is reduced to a
 * short message in lastError. The static helpers list devices only when ALC_ENUMERATE_ALL_EXT is
 * present.
 */
package com.melberex.fabric.audio.openal;

import java.nio.IntBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.ALCapabilities;
import org.lwjgl.openal.ALUtil;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.openal.EnumerateAllExt;

public final class JNVOpenALSoundManager {
    // 请求打开的设备名（null 表示系统默认）
    private final String deviceNameRequested;

    /**
     * Native handles that are 0 while nothing is open; isOpen needs both to be non-zero, and close
     * resets both to 0.
     */
    private long device = 0L;
    private long context = 0L;

    /**
     * Built in open while the context was bound to the opening thread, and set back to null by
     * close.
     */
    private ALCCapabilities alcCaps;
    private ALCapabilities alCaps;

    // 最近一次错误信息
    private volatile String lastError = null;

    public String getLastError() {
        return lastError;
    }

    public JNVOpenALSoundManager(String deviceNameRequested) {
        this.deviceNameRequested = deviceNameRequested;
    }

    public ALCapabilities getAlCaps() {
        return alCaps;
    }

    /** OpenAL 设备+上下文生命周期 */
    public boolean open() {
        // —— 幂等：先清理旧对象 —— //
        close();
        // Cleared after close() so that a message from an earlier failed attempt does not outlive
        // this one.
        this.lastError = null;

        try {
            // 1) 打开设备（优先 deviceNameRequested，失败回退默认设备名，再回退 null）
            device = openSpeakerWithFallback(deviceNameRequested);
            // A 0 handle here means the requested name, the default device name and the null name
            // were all tried and all failed.
            if (device == 0L) {
                lastError = "alcOpenDevice failed";
                return false;
            }

            // 2) 创建 context（不带属性列表：第二个参数 null）
            context = ALC11.alcCreateContext(device, (IntBuffer) null);

            // 3) 校验 ALC error（注意：这里不要 throw）
            int err = ALC11.alcGetError(device);
            // A zero handle and a pending ALC error both count as failure; the error is read right
            // after creation so that no other ALC call can replace it first.
            if (context == 0L || err != ALC11.ALC_NO_ERROR) {
                lastError = "alcCreateContext failed: " + JNVOpenALUtil.alcErrorName(err);
                close(); // ★把已经拿到的 device/context 清掉，避免“半初始化”
                return false;
            }

            // 4) 绑定到当前线程（thread local context）
            if (!EXTThreadLocalContext.alcSetThreadContext(context)) {
                // close() destroys the context and device just obtained, so a failed open leaves
                // both handles at 0 and isOpen false.
                lastError = "alcSetThreadContext failed";
                close();
                return false;
            }

            // 5) 绑定后清一次 ALC 错误
            ALC11.alcGetError(device);

            // 6) 创建 capabilities（异常由外层 catch）
            alcCaps = ALC.createCapabilities(device);
            // AL capabilities are derived from the ALC ones and need the context current on this
            // thread, which is why they are built between binding and unbinding.
            alCaps = AL.createCapabilities(alcCaps);

            // 7) 解绑
            EXTThreadLocalContext.alcSetThreadContext(0L);

            // 8) 再清一次 ALC 错误
            ALC11.alcGetError(device);

            // The context is unbound again here, so callers must go through openContext or
            // runInContext before making any AL call.
            return true;

        } catch (Throwable t) {
            lastError = "open exception=" + t.getClass().getSimpleName();
            close();
            return false;
        }
    }

    public boolean isOpen() {
        return device != 0L && context != 0L;
    }

    /** 关闭释放 */
    public void close() {
        // 解绑 calling thread context（尽量）
        try { EXTThreadLocalContext.alcSetThreadContext(0L); } catch (Throwable ignored) {}

        // The context is destroyed before its device is closed, because OpenAL will not close a
        // device that still has contexts.
        if (context != 0L) {
            try { ALC11.alcDestroyContext(context); } catch (Throwable ignored) {}
            context = 0L;
        }

        if (device != 0L) {
            try { ALC11.alcCloseDevice(device); } catch (Throwable ignored) {}
            device = 0L;
        }

        alcCaps = null;
        alCaps = null;
    }


    /**
     * 在 OpenAL context 里运行任务：
     * - 任务在 executor 的线程里 绑定-执行-解绑，而不是在调用方线程
     */
    public void runInContext(Executor executor, Runnable runnable) {
        // When the manager is closed or an argument is null, the task is dropped without notice;
        // otherwise it runs later on an executor thread, not on the caller's thread.
        if (!isOpen() || executor == null || runnable == null) return;

        executor.execute(() -> {
            // If binding fails, the runnable is skipped. The finally unbinds even when the
            // runnable throws, so a pooled worker thread never keeps the context.
            if (!openContext()) return;
            try {
                runnable.run();
            } finally {
                closeContext();
            }
        });
    }

    /**
     * 阻塞版本：等待任务完成，timeoutMs <= 0 时无限等待；失败时写入 lastError
     */
    public boolean runInContextBlocking(ExecutorService executor, Runnable runnable, long timeoutMs) {
        if (!isOpen() || executor == null || runnable == null) return false;

        // This uses the same bind-run-unbind wrapper. A failed bind ends the task without running
        // the runnable and without an exception, so the future completes normally.
        Future<?> f = executor.submit(() -> {
            if (!openContext()) return;
            try {
                runnable.run();
            } finally {
                closeContext();
            }
        });

        try {
            // For example, a timeoutMs of 0 or -5 waits with no limit, while 200 waits at most 200
            // ms.
            if (timeoutMs <= 0) {
                f.get();
            } else {
                f.get(timeoutMs, TimeUnit.MILLISECONDS);
            }
            return true;
        } catch (TimeoutException te) {
            lastError = "runInContextBlocking timeout";
            // cancel(true) asks for an interrupt of the worker. The wrapper's finally still
            // unbinds once the runnable returns.
            try { f.cancel(true); } catch (Throwable ignored) {}
            return false;
        } catch (Throwable t) {
            // This catches an ExecutionException carrying the runnable's own exception, and an
            // interrupt of the waiting thread; only the class name is kept.
            lastError = "runInContextBlocking exception=" + t.getClass().getSimpleName();
            return false;
        }
    }

    /** 绑定到当前线程（只应该在 worker 线程调用） */
    public boolean openContext() {
        // Only the handles are checked. The context is bound to whichever thread calls this, and
        // the result of alcSetThreadContext is returned after a stale ALC error is read off.
        if (!isOpen()) return false;
        try {
            boolean ok = EXTThreadLocalContext.alcSetThreadContext(context);
            // 清除残留的 ALC 错误
            ALC11.alcGetError(device);
            return ok;
        } catch (Throwable t) {
            lastError = "openContext exception=" + t.getClass().getSimpleName();
            return false;
        }
    }

    /** 解绑当前线程（只应该在 worker 线程调用） */
    public void closeContext() {
        // Each step has its own try, so a failed unbind still clears the pending error.
        try { EXTThreadLocalContext.alcSetThreadContext(0L); } catch (Throwable ignored) {}
        try { ALC11.alcGetError(device); } catch (Throwable ignored) {}
    }

    /** 设备枚举（给设置页） */
    public static boolean canEnumerate() {
        try {
            // Device handle 0 asks about the extension without opening any device.
            return ALC11.alcIsExtensionPresent(0L, "ALC_ENUMERATE_ALL_EXT");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String getDefaultSpeakerOrNull() {
        if (!canEnumerate()) return null;
        try {
            String s = ALC11.alcGetString(0L, ALC11.ALC_DEFAULT_DEVICE_SPECIFIER);
            if (s != null && !s.isBlank()) return s;
        } catch (Throwable ignored) {}
        return null;
    }

    public static List<String> getAllSpeakers() {
        if (!canEnumerate()) return Collections.emptyList();
        try {
            // ALC_ALL_DEVICES_SPECIFIER（ALC_ENUMERATE_ALL_EXT），拿不到再用 ALC_DEVICE_SPECIFIER
            List<String> list = ALUtil.getStringList(0L, EnumerateAllExt.ALC_ALL_DEVICES_SPECIFIER);
            // If the full list from ALC_ENUMERATE_ALL_EXT is null, the basic device list is tried
            // next. Any exception gives an empty list, so callers never get null.
            if (list == null) {
                list = ALUtil.getStringList(0L, ALC11.ALC_DEVICE_SPECIFIER);
            }
            return (list == null) ? Collections.emptyList() : list;
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    // ----------------- helpers -----------------

    private static long openSpeakerWithFallback(String name) {
        // 1) 优先用用户选择
        try {
            // Each stage has its own try, so an exception in one still lets the next stage run; a
            // blank name is treated the same as null.
            if (name != null && !name.isBlank()) {
                long d = tryOpenSpeaker(name);
                if (d != 0L) return d;
            }
        } catch (Throwable ignored) {}

        // 2) 回退：默认设备
        try {
            String def = getDefaultSpeakerOrNull();
            if (def != null) {
                long d = tryOpenSpeaker(def);
                if (d != 0L) return d;
            }
        } catch (Throwable ignored) {}

        // 3) 最后：null 让 OpenAL 自己选
        try {
            return tryOpenSpeaker(null);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static long tryOpenSpeaker(String nameOrNull) {
        // A null name lets OpenAL pick its default device. A handle that comes back with a pending
        // error is closed and reported as 0, so callers only receive usable devices.
        long d = ALC11.alcOpenDevice(nameOrNull);
        if (d == 0L) return 0L;

        int err = ALC11.alcGetError(d);
        if (err != ALC11.ALC_NO_ERROR) {
            try { ALC11.alcCloseDevice(d); } catch (Throwable ignored) {}
            return 0L;
        }
        return d;
    }
}
