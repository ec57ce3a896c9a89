package com.selmevik.bell;

import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The lines that the native stand-in wrote since this object was made, read while the main looper
 * runs.
 */
final class NativeLog {
    private static final Path sPath = Paths.get(System.getenv("MXBELL_NATIVE_LOG"));
    private final long mStart;

    NativeLog() throws Exception {
        mStart = Files.exists(sPath) ? Files.size(sPath) : 0;
    }

    /** Runs the main looper for the given time, then reads the lines. */
    List<String> after(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        List<String> lines = new ArrayList<>();
        if (Files.exists(sPath)) {
            byte[] bytes = Files.readAllBytes(sPath);
            for (String line : new String(bytes, (int) mStart, bytes.length - (int) mStart, StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /** Runs the main looper, for up to 10 s, until a line starts with prefix. */
    String await(String prefix) throws Exception {
        for (int i = 0; i < 200; ++i) {
            for (String line : after(Duration.ofMillis(150))) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no native call " + prefix + " in " + after(Duration.ZERO));
    }

    /**
     * Robolectric makes a new application for each test, while static caches keep the first
     * test's services and paths: a test clears them before it starts the app.
     */
    static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof Map) {
            ((Map<?, ?>) field.get(null)).clear();
        } else {
            field.set(null, null);
        }
    }
}
