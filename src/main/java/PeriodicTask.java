import java.util.Timer;
import java.util.TimerTask;

/*
 * A wrapper class to use java.util.Timer. Runs a task at a regular rate.
 */
public class PeriodicTask extends TimerTask {
    private Runnable task;
    private Timer timer;

    PeriodicTask(Runnable task, int period) {
        this.task = task;
        timer = new Timer();
        // The task starts at once, then repeats every period milliseconds on the timer's thread.
        timer.schedule(this, 0, period);
    }

	public void run() {
        task.run();
    }

    void stop() {
        if (timer == null)
            return;
        // Both calls end the task and the timer's thread; a second call does nothing.
        this.cancel();
        timer.cancel();
        timer = null;
    }
}
