/*
 * Drives the game on a headless MicroEmulator device, starting it through the MIDlet and then
 * calling keyPressed and paint directly against an offscreen 176 x 220 image. Helpers press a key
 * and paint, or steer the sight onto an enemy, so each test can check the game's fields:
 * instruction wrapping and scroll limits, single kills and enemy fire, saving the level across a
 * restart, and the bounce heading tables. The tests share the static screen and midlet, and each
 * call to startedGame replaces midlet with a new one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest
{
    /**
     * Graphics of an offscreen image, so the drawing the tests do does not depend on what the
     * display shows.
     */
    private static Graphics screen;
    private static BATTLE_ON_THE_RIVER_KWAI midlet;

    @BeforeClass
    public static void startDevice()
    {
        org.microemu.app.Headless.main(new String[0]);
        screen = Image.createImage(176, 220).getGraphics();
    }

    // the game as the MIDlet starts it; headless, its thread's repaints draw nothing, so the test draws each frame
    private static BATTLE_ON_THE_RIVER_KWAI_S1 startedGame() throws InterruptedException
    {
        // A new MIDlet builds a new game, which reads its level from the record store again.
        midlet = new BATTLE_ON_THE_RIVER_KWAI();
        Display display = Display.getDisplay(midlet);
        Displayable before = display.getCurrent();
        midlet.startApp();
        // Waits at most 250 x 20 ms, which is 5 s, for the current displayable to change.
        for(int wait = 0; wait < 250 && display.getCurrent() == before; wait++)
            Thread.sleep(20);   // the display shows the game through its event queue
        return (BATTLE_ON_THE_RIVER_KWAI_S1)display.getCurrent();
    }

    private static void press(BATTLE_ON_THE_RIVER_KWAI_S1 game, int action)
    {
        // getKeyCode maps the action to a device key so that getGameAction in keyPressed maps it
        // back.
        game.keyPressed(game.getKeyCode(action));
        // Painting after each key refreshes scrollState, which the next keyPressed reads.
        game.paint(screen);
    }

    private static BATTLE_ON_THE_RIVER_KWAI_S1 battle() throws InterruptedException
    {
        BATTLE_ON_THE_RIVER_KWAI_S1 game = startedGame();
        press(game, Canvas.FIRE);
        return game;
    }

    // moves the sight onto the enemy, a key at a time, and fires
    private static void shoot(BATTLE_ON_THE_RIVER_KWAI_S1 game, Soldier enemy)
    {
        int action = 0;
        // Stops once FIRE is sent or after 64 keys; nothing is painted meanwhile, so the enemy
        // does not move while the sight is steered.
        for(int step = 0; step < 64 && action != Canvas.FIRE; step++)
        {
            // The x window posX-2..posX+2 is 5 px wide, wider than the 4 px step, so the sight
            // cannot jump over it; the same holds for the 7 px y window posY-10..posY-4. Both
            // windows lie inside the hit box.
            action = game.sightX < enemy.posX - 2 ? Canvas.RIGHT : game.sightX > enemy.posX + 2 ? Canvas.LEFT
                : game.sightY < enemy.posY - 10 ? Canvas.DOWN : game.sightY > enemy.posY - 4 ? Canvas.UP : Canvas.FIRE;
            game.keyPressed(game.getKeyCode(action));
        }
    }

    @Test
    public void instructionsWrapToTheWidthAndScrollBetweenTheirEnds() throws InterruptedException
    {
        BATTLE_ON_THE_RIVER_KWAI_S1 game = startedGame();
        Vector lineEnds = game.instructionLines;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        StringBuffer rebuilt = new StringBuffer();
        // capacity() equals the number of line ends because wrap trims the vector.
        for(int i = 0, start = 0; i < lineEnds.capacity(); i++)
        {
            int end = ((Integer)lineEnds.elementAt(i)).intValue();
            String line = BATTLE_ON_THE_RIVER_KWAI_S1.INSTRUCTIONS.substring(start, end);
            // Checks each trimmed line against the width - 4 limit that wrap uses.
            assertTrue(line, font.stringWidth(line.trim()) <= game.getWidth() - 4);
            rebuilt.append(line);
            start = end;
        }
        // The lines joined back together must give the text exactly, so nothing is lost or doubled
        // at a break.
        assertEquals(BATTLE_ON_THE_RIVER_KWAI_S1.INSTRUCTIONS, rebuilt.toString());
        // The top line at which the last line becomes visible; the test needs more lines than fit
        // on the screen.
        int lastTop = lineEnds.capacity() - game.visibleLines;
        assertTrue(lastTop > 0);

        game.paint(screen);
        // Three extra presses check that topLine stops at lastTop.
        for(int i = 0; i < lastTop + 3; i++)
            press(game, Canvas.DOWN);
        assertEquals(lastTop, game.topLine);
        assertEquals(8, game.scrollState);
        for(int i = 0; i < lastTop + 3; i++)
            press(game, Canvas.UP);
        assertEquals(0, game.topLine);
        assertEquals(2, game.scrollState);
        press(game, Canvas.FIRE);
        assertFalse(game.instructionsShown);
    }

    @Test
    public void theSightKillsOneEnemyAndEnemyFireWearsDownTheAlliesThenThePlayer() throws InterruptedException
    {
        BATTLE_ON_THE_RIVER_KWAI_S1 game = battle();
        // The sight starts at 64,64 and the wave spawns at y 24 or above; a hit needs sightY <=
        // posY, so this shot misses.
        press(game, Canvas.FIRE);   // the sight starts below the spawned wave: a miss
        for(int i = 0; i < game.enemies.length; i++)
            assertTrue(game.enemies[i].alive);

        Soldier target = game.enemies[0];
        // Both enemies share one spot, so the break in the fire loop leaves enemies[1] alive.
        game.enemies[1].posX = target.posX;   // two under the sight: one shot kills one
        game.enemies[1].posY = target.posY;
        shoot(game, target);
        assertFalse(target.alive);
        assertTrue(game.enemies[1].alive);
        for(int frame = 0; frame < 100 && target.deathStep < 8; frame++)
            game.paint(screen);
        assertEquals(8, target.deathStep);

        // startApp must not start a second frame thread when a game already exists.
        int threads = Thread.activeCount();
        midlet.pauseApp();
        midlet.startApp();   // resumed from a pause: the same battle goes on, on its one frame thread
        Thread.sleep(200);
        assertEquals(threads, Thread.activeCount());
        assertSame(game, Display.getDisplay(midlet).getCurrent());

        // Enemies fire on the allies first, so the player's health stays 100 until alliesDown is
        // set.
        for(int frame = 0; frame < 10000 && !game.alliesDown; frame++)
        {
            assertEquals(100, game.playerHealth);
            game.paint(screen);
        }
        for(int i = 0; i < game.allies.length; i++)
            assertEquals(0, game.allies[i].hitPoints);
        for(int frame = 0; frame < 10000 && game.playerHealth > 0; frame++)
            game.paint(screen);
        assertEquals(0, game.playerHealth);

        // game over: the battle stands still until FIRE starts a new game
        Soldier survivor = game.enemies[1];
        // At 0 health paint skips updateAndDraw, so the frame counter keeps its value through a
        // LEFT press and a paint.
        byte frame = survivor.frameCounter;
        press(game, Canvas.LEFT);
        assertEquals(frame, survivor.frameCounter);
        press(game, Canvas.FIRE);
        assertEquals(100, game.playerHealth);
        assertFalse(game.alliesDown);
        // FIRE at game over builds new allies, and the test expects each one to start with 50 hit
        // points.
        assertEquals(50, game.allies[0].hitPoints);
    }

    @Test
    public void aClearedWaveSavesTheNextLevelAndANewGameStartsThere() throws Exception
    {
        // Makes RecordStorage read the store again; with the store deleted, the game starts at
        // level 0.
        RecordStorage.opened = false;
        try
        {
            RecordStore.deleteRecordStore("Agency33");
        } catch(RecordStoreNotFoundException e)
        {
        }
        BATTLE_ON_THE_RIVER_KWAI_S1 game = battle();
        assertEquals(0, game.level);
        assertEquals(3, game.enemies.length);

        // Up to 10 tries per enemy, in case a shoot call ends without a kill.
        for(int i = 0; i < game.enemies.length; i++)
            for(int shot = 0; shot < 10 && game.enemies[i].alive; shot++)
                shoot(game, game.enemies[i]);
        // The level rises only once a paint finds every deathStep at 8.
        for(int frame = 0; frame < 100 && game.level == 0; frame++)
            game.paint(screen);
        assertEquals(1, game.level);
        assertEquals(4, game.enemies.length);

        RecordStorage.opened = false;   // read the store anew, as a new start does
        // The saved record now ends in lv1.
        assertEquals("A@0/B*0~C^0(D)0!E#0%F&0$::::::lv1", RecordStorage.getData());
        // A fresh start reads level 1 back from the saved record.
        assertEquals(1, startedGame().level);
    }

    @Test
    public void everyBounceLeadsAwayFromTheEdgeItWentOff() throws InterruptedException
    {
        BATTLE_ON_THE_RIVER_KWAI_S1 game = startedGame();
        // x and y steps for each heading, in the order listed on the heading comment: 0 down is
        // (0,1), 1 left is (-1,0), and so on.
        int[] dx = { 0, -1, 1, -1, 1, 0, -1, 1 };
        int[] dy = { 1, 0, 0, 1, 1, -1, -1, -1 };
        byte[][] bounces = { game.downBounceHeadings, game.leftBounceHeadings, game.rightBounceHeadings,
            game.downLeftBounceHeadings, game.downRightBounceHeadings, game.upBounceHeadings,
            game.upLeftBounceHeadings, game.upRightBounceHeadings };
        for(int off = 0; off < 8; off++)
            for(int i = 0; i < bounces[off].length; i++)
            {
                int heading = bounces[off][i];
                // On each axis the product must not be positive, so a bounce never moves further
                // towards the edge. Example: off 3, down-left (-1,1), bouncing to 2, right (1,0),
                // gives -1 and 0, which passes.
                assertTrue(off + " -> " + heading, dx[heading] * dx[off] <= 0 && dy[heading] * dy[off] <= 0);
            }
    }
}
