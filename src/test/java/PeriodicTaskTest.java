/*
 * Checks that PeriodicTask calls its Runnable again and again until stop, and that a second call
 * to stop does not throw.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PeriodicTaskTest {
    /**
     * This is volatile because the task's thread increments it while the test thread reads it.
     */
    private volatile int runs;

    @Test
    public void runsAgainAndAgainUntilStopped() throws InterruptedException {
        PeriodicTask task = new PeriodicTask(new Runnable() {
            public void run() {
                runs++;
            }
        }, 5);
        for (int i = 0; i < 200 && runs < 3; i++)
            Thread.sleep(5);
        task.stop();
        assertTrue(runs >= 3);
        int stopped = runs;
        // 50 ms is ten periods, and no run may happen after stop.
        Thread.sleep(50);
        assertEquals(stopped, runs);
        task.stop();
    }
}
