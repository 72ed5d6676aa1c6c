import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it holds the lives and the score and shows the level.
 */
public class CrystalMidlet extends MIDlet {
    public int lives = 3, score;
    public Level level;

    protected void startApp() {
        // startApp also runs when play resumes after a pause, so the level is built and shown only
        // the first time; later calls only restart the ticking.
        if (level == null) {
            level = new Level(this);
            Display.getDisplay(this).setCurrent(level);
        }
        level.start();
    }

    protected void pauseApp() {
        level.stop();
    }

    protected void destroyApp(boolean unconditional) {
        level.stop();
    }

    /**
     * Stops play and shows the score.
     */
    public void gameOver() {
        level.stop();
        Form form = new Form("Game over");
        form.append("Score: " + score);
        Display.getDisplay(this).setCurrent(form);
    }

    /**
     * The sound files are missing art: a short tone, its note chosen by the index, stands in.
     */
    public void playSound(int index) {
        // Index 3, for example, plays note 78 for 120 ms.
        playTone(72 + 2 * index, 120);
    }

    /**
     * The music files are missing art: a long low tone, its note chosen by the index, stands in.
     */
    public void playMusic(int index) {
        playTone(48 + 4 * index, 600);
    }

    private void playTone(int note, int duration) {
        try {
            // The volume is 80 on the 0 to 100 scale; a tone that cannot play is dropped without a
            // sound.
            Manager.playTone(note, duration, 80);
        } catch (MediaException e) {
        }
    }
}
