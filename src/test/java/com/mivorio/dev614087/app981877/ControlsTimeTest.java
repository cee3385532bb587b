/*
 * Checks how the music controls format times, and checks that BlinkTimer, driven by the main
 * looper's clock, ticks at one steady rate however many times it is started and stops ticking once
 * stopped.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The times the music controls show, and the blink that marks a paused track. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTimeTest {

  @Test
  public void timesAreMinutesAndTwoDigitSeconds() {
    // 999 ms shows as 0:00, so partial seconds are dropped. 4500000 ms shows as 75:00, so minutes
    // never roll over into hours.
    assertEquals("0:00", TimeFormat.format(999));
    assertEquals("1:05", TimeFormat.format(65000));
    assertEquals("75:00", TimeFormat.format(4500000));
  }

  @Test
  public void blinkTicksOnceAPeriodHoweverOftenStartedUntilStopped() {
    AtomicInteger ticks = new AtomicInteger();
    BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
    // Each Paused broadcast starts it again.
    timer.start();
    timer.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // The second start did not add another chain of ticks.
    assertEquals(2, ticks.get());
    timer.stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // After stop, a further 1000 ms adds no ticks.
    assertEquals(2, ticks.get());
  }
}
