package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {
    @Test
    public void ticksEveryHalfSecondUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkController blinker = new BlinkController(ticks::incrementAndGet);

        blinker.startBlinking();
        blinker.startBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(3, ticks.get());

        blinker.stopBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ticks.get());
    }
}
