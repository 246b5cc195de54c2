package cn.almedex.romrisk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helper: reads MainActivity's views by field name and waits for its worker threads. */
final class Screen {

    private Screen() {}

    @SuppressWarnings("unchecked")
    static <T> T view(MainActivity a, String field) {
        try {
            Field f = MainActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(MainActivity a, String field) {
        return Screen.<TextView>view(a, field).getText().toString();
    }

    /** Runs the main looper until done holds, as the UI thread would while workers post to it. */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until the detection run that is under way has posted its result. */
    static void waitForReport(MainActivity a) {
        waitUntil(() -> !Screen.<Boolean>view(a, "running"));
    }
}
