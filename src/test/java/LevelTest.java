import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The shipped second level: power tiles, bricks, currents and entities.
 */
public class LevelTest {
    // the row the ball rolls in, on the floor of row 13
    private static final int FLOOR_Y = 12 * 12 + 6;
    private CrystalMidlet midlet;
    private Level level;
    private Player player;

    @Before
    public void start() throws Exception {
        Device.start();
        midlet = new CrystalMidlet();
        midlet.startApp();
        // Pausing stops the periodic ticks so the test ticks by hand.
        midlet.pauseApp();
        level = midlet.level;
        level.load(1);
        player = level.player;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++)
            level.run();
    }

    // put the ball on the floor above a column
    private void restOn(int col) {
        player.reset(col * 12 + 6, FLOOR_Y, 0);
        tick(5);
    }

    private int entityTop(int entity) {
        return level.entityTiles[entity][0] * 12 + level.entityOffsets[entity][1];
    }

    @Test
    public void powerTilesChangeTheBallForAWhileWithAHudCountdown() {
        restOn(5);
        assertTrue(player.standing);
        // The x moves to column 9, 114, without a reset.
        player.posX = 9 * 12 + 6;
        tick(5);
        assertFalse(player.standing);
        restOn(19);
        assertTrue(player.fast);
        restOn(23);
        assertTrue(player.slow);
        // the pull turns and the ball falls to the ceiling, counting down
        restOn(27);
        assertTrue(player.pullReversed);
        tick(60);
        assertTrue(player.posY < 4 * 12);
        // speedTimer counts ticks, and hudIndex shows whole seconds at 30 ticks a second, so 390
        // ticks show 13.
        assertTrue(player.speedTimer < 450 - 50);
        assertEquals(player.speedTimer / 30, level.hudIndex);
        // 460 ticks in all, more than the 450 of the effect.
        tick(400);
        assertFalse(player.pullReversed);
        assertEquals(0, level.hudIndex);
        // falling back
        assertTrue(player.posY > 4 * 12);
        restOn(75);
        assertTrue(player.stunned);
        // 18 seconds left.
        assertEquals(18, level.hudIndex);
    }

    @Test
    public void standingUpPlaysItsFramesInOrder() {
        player.reset(5 * 12 + 6, FLOOR_Y, 0);
        int[] frames = new int[5];
        for (int i = 0; i < 5; i++) {
            level.run();
            frames[i] = player.frame;
        }
        // The frame stays 0 for two ticks, then steps 9, 10 and 11.
        assertArrayEquals(new int[] {0, 0, 9, 10, 11}, frames);
    }

    @Test
    public void theBoosterRampsLaunchTheBall() {
        // the first ramp, tile 55, is a booster like 53
        player.reset(47 * 12 + 8, 12 * 12 - 8, 0);
        tick(6);
        assertTrue(player.velocityY < -80);
    }

    @Test
    public void aStunnedBallBreaksABrickWhichEmpties15TicksLater() {
        restOn(75);
        level.keyPressed(level.getKeyCode(Canvas.RIGHT));
        // Waits at most 100 ticks for the brick to show tile 105.
        for (int i = 0; i < 100 && level.map.cells[12][78] != 105; i++)
            level.run();
        // The cell still shows 105 after 14 ticks and is empty on the 15th.
        tick(14);
        assertEquals(105, level.map.cells[12][78]);
        tick(1);
        assertEquals(0, level.map.cells[12][78]);
        tick(30);
        assertTrue(player.posX > 80 * 12);
    }

    @Test
    public void entitiesTurnAtTheMapKillUnlessStunnedAndArePushedBack() {
        // the sideways mover turns at the post four cells on
        tick(48);
        // Entity 1 moves 1 pixel a tick, so 48 ticks give offset 48.
        assertEquals(48, level.entityOffsets[1][0]);
        level.run();
        assertEquals(-1, level.entityDirections[1][0]);
        level.run();
        // The turning tick does not move it; the next one takes it back to 47.
        assertEquals(47, level.entityOffsets[1][0]);
        Image screen = Image.createImage(level.getWidth(), level.getHeight());
        player.reset(91 * 12, FLOOR_Y, 0);
        level.run();
        level.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // x is 88 * 12 + 46 = 1102, plus 6 to land inside the 12 x 12 box of kind 1.
        screen.getRGB(pixel, 0, 1, level.map.toScreenX(88 * 12 + 46) + 6,
                      level.map.toScreenY(FLOOR_Y), 1, 1);
        assertEquals(0xff8000, pixel[0] & 0xffffff);

        // the crusher comes down on a stunned ball and goes back up
        player.reset(84 * 12, FLOOR_Y, 0);
        player.stunned = true;
        // Runs until the crusher's dy stops pointing down, at most 200 ticks.
        for (int i = 0; i < 200 && level.entityDirections[0][1] > 0; i++)
            level.run();
        assertFalse(player.dying);
        // before the floor, where it would turn by itself
        assertTrue(entityTop(0) + 24 < 13 * 12 - 6);
        // and kills a ball that is not
        player.stunned = false;
        for (int i = 0; i < 300 && !player.dying; i++)
            level.run();
        assertTrue(player.dying);
    }

    @Test
    public void aPlatformCarriesTheBallUp() {
        player.reset(97 * 12 + 12, entityTop(2) - 7, 0);
        tick(60);
        assertFalse(player.dying);
        // The resting ball's y lies 6 pixels above the platform's top.
        assertEquals(entityTop(2) - 6, player.posY);
        assertTrue(player.posY < FLOOR_Y - 50);
    }

    @Test
    public void theLeftCurrentHoldsTheSpeedAtItsPush() {
        player.reset(61 * 12 + 6, FLOOR_Y, 0);
        tick(3);
        assertEquals(-150, player.velocityX);
    }

    @Test
    public void aLoneTouchOfAPlatformEdgeDoesNotKill() {
        // the ball moves up against the platform's side
        player.reset(97 * 12 - 1, FLOOR_Y, 0);
        // A negative velocityY moves up.
        player.velocityY = -50;
        level.run();
        assertFalse(player.dying);
    }
}
