/*
 * Drives the real CrystalMidlet on the shipped first level. Each test starts the headless device,
 * creates the MIDlet and calls startApp, then reads the Level and Player that startApp built. Most
 * tests pause at once, which stops the periodic task, and then step Level.run by hand so that
 * every tick is deterministic. Keys go through Level.keyPressed and keyReleased with the device's
 * key code for a game action, so Level's button mapping is used too. Game over is seen by waiting
 * for the Form that setCurrent shows on the event thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/**
 * The game as the MIDlet starts it, on the shipped first level.
 */
public class GameTest {
    private CrystalMidlet midlet;
    private Level level;
    private Player player;

    @Before
    public void start() throws Exception {
        Device.start();
        midlet = new CrystalMidlet();
        midlet.startApp();
        level = midlet.level;
        player = level.player;
    }

    // the test ticks the level itself
    private void pause() {
        midlet.pauseApp();
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++)
            level.run();
    }

    private void press(int action) {
        level.keyPressed(level.getKeyCode(action));
    }

    private void release(int action) {
        level.keyReleased(level.getKeyCode(action));
    }

    private void rollRightUntil(int x) {
        press(Canvas.RIGHT);
        // The loop is capped at 200 ticks so a blocked ball cannot hang the test, and it stops
        // early once the ball starts dying; RIGHT is left held.
        for (int i = 0; i < 200 && player.posX < x && !player.dying; i++)
            level.run();
    }

    // Display.setCurrent shows the screen on the event thread
    private Displayable shown(Class type) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        // This polls for up to about two seconds (200 times 10 ms) and then returns whatever is
        // current, so a caller's cast fails if the wanted screen never appeared.
        for (int i = 0; i < 200 && !type.isInstance(display.getCurrent()); i++)
            Thread.sleep(10);
        return display.getCurrent();
    }

    private String gameOverText() throws InterruptedException {
        Form form = (Form) shown(Form.class);
        assertEquals("Game over", form.getTitle());
        // gameOver appends the score string as the form's first item, and MIDP stores an appended
        // string as a StringItem.
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void startShowsTheLevelAndPlaysUntilPaused() throws Exception {
        assertSame(level, shown(Level.class));
        assertEquals(4, level.pickupsLeft);
        assertFalse(level.exitArmed);
        int startY = player.posY;
        // While it is running, the task ticks about 30 times a second, so 400 ms lets the ball
        // fall; after pauseApp, position and velocity must stay frozen.
        Thread.sleep(400);
        pause();
        assertTrue(player.posY > startY);
        int y = player.posY, velocity = player.velocityY;
        Thread.sleep(200);
        assertEquals(y, player.posY);
        assertEquals(velocity, player.velocityY);
    }

    @Test
    public void theBallBouncesLowerEachTimeRestsAndIsSteered() {
        pause();
        int lastTop = 0, top = Integer.MAX_VALUE, bounces = 0;
        for (int i = 0; i < 150; i++) {
            level.run();
            // y grows downward, so the top of a bounce is the least posY seen while the ball
            // rises; each new top must lie below the last one.
            if (player.velocityY < 0) {
                top = Math.min(top, player.posY);
            } else if (top != Integer.MAX_VALUE) {
                assertTrue(top > lastTop);
                lastTop = top;
                top = Integer.MAX_VALUE;
                bounces++;
            }
        }
        assertTrue(bounces >= 3);
        assertTrue(player.atWall);
        // After 150 ticks the ball rests on the floor, centred in row 17: 17 * 12 + 6 = 210.
        assertEquals(17 * 12 + 6, player.posY);
        assertEquals(42, player.posX);

        press(Canvas.RIGHT);
        tick(5);
        release(Canvas.RIGHT);
        int x = player.posX;
        assertTrue(x > 42);
        press(Canvas.LEFT);
        tick(10);
        release(Canvas.LEFT);
        assertTrue(player.posX < x);
        // down holds back a jump
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        tick(5);
        assertEquals(17 * 12 + 6, player.posY);
        release(Canvas.DOWN);
        tick(5);
        // With DOWN released, the held FIRE jump lifts the ball more than two cells, that is 24
        // pixels, above its resting height.
        assertTrue(player.posY < 17 * 12 + 6 - 24);
    }

    @Test
    public void aHazardKillsTheBallWhichRespawnsAtTheCheckpointUntilTheGameIsOver()
            throws InterruptedException {
        pause();
        tick(100);
        rollRightUntil(400);
        assertTrue(player.dying);
        // the checkpoint on the way
        assertEquals(35, level.map.cells[17][6]);
        tick(25);
        assertFalse(player.dying);
        assertEquals(2, midlet.lives);
        // The respawn is at the centre of the checkpoint cell in column 6: 6 * 12 + 6 = 78.
        assertEquals(6 * 12 + 6, player.posX);
        assertEquals(17 * 12 + 6, player.posY);

        // With no lives left, the next death leads to the game-over form instead of a respawn.
        midlet.lives = 0;
        rollRightUntil(400);
        tick(25);
        assertEquals("Score: " + midlet.score, gameOverText());
    }

    @Test
    public void pickupsScoreAndArmTheExitToTheNextLevelWhoseExitEndsTheGame()
            throws InterruptedException {
        pause();
        tick(100);
        // the checkpoint, the gate pickup and the two-cell pickup on the floor
        rollRightUntil(190);
        assertEquals(200 + 500 + 500, midlet.score);
        assertEquals(2, level.pickupsLeft);
        // the screen shows the two-cell pickup gone
        Image screen = Image.createImage(level.getWidth(), level.getHeight());
        level.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // The point (15 * 12 + 6, 16 * 12 + 6) is the centre of row 16, column 15, mapped to the
        // screen; it must show the background colour.
        screen.getRGB(pixel, 0, 1, level.map.toScreenX(15 * 12 + 6),
                      level.map.toScreenY(16 * 12 + 6), 1, 1);
        assertEquals(0x101040, pixel[0] & 0xffffff);
        // a jump over the hazard takes the gem, the extra life and the pair above the floor
        press(Canvas.UP);
        tick(40);
        release(Canvas.UP);
        release(Canvas.RIGHT);
        tick(100);
        // The score is 1200 + 2500 + 1000 + 500 = 5200, and the extra life raises the lives from 3
        // to 4.
        assertEquals(1200 + 2500 + 1000 + 500, midlet.score);
        assertEquals(4, midlet.lives);
        assertEquals(1, level.pickupsLeft);
        assertFalse(level.exitArmed);
        // the gate pickup in the floor's hole
        press(Canvas.LEFT);
        // LEFT is held until the ball sinks below the centre of row 18, which is 222, meaning it
        // has dropped into the hole.
        for (int i = 0; i < 100 && player.posY < 18 * 12 + 6; i++)
            level.run();
        release(Canvas.LEFT);
        tick(60);
        assertEquals(0, level.pickupsLeft);
        // The gate pickup adds 500, so the score goes from 5200 to 5700.
        assertEquals(5700, midlet.score);
        assertTrue(level.exitArmed);
        // out of the hole and into the exit
        press(Canvas.UP);
        press(Canvas.RIGHT);
        for (int i = 0; i < 100 && level.levelIndex == 0; i++)
            level.run();
        assertEquals(1, level.levelIndex);
        assertTrue(level.exitArmed);
        // The second level starts the ball at 2 * 12 + 6 = 30.
        assertEquals(2 * 12 + 6, player.posX);
        // the second level is the last
        player.reset(level.exitX + 12, level.exitY + 18, 0);
        level.run();
        assertEquals("Score: 5700", gameOverText());
    }
}
