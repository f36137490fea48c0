/*
 * Runs the game on one canvas: the constructor decodes the tile map, wraps the instructions and
 * starts a game, and a frame loop repaints every 50 ms. Until FIRE is pressed, paint draws the
 * scrolled instruction text and stores the scroll state that keyPressed checks before it moves
 * topLine. After that, each paint draws the map, advances and draws the enemies, draws the allies
 * and the sight, and raises the level once every enemy has finished dying. The level is read from,
 * and written back to, the digits after "lv" at the end of the stored record.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's screen: its instructions, then the battle on the river map, a frame a repaint.
// The art is missing: every picture is a blank placeholder of its sprite's size.
final class BATTLE_ON_THE_RIVER_KWAI_S1 extends Canvas implements Runnable
{
    static final String INSTRUCTIONS = "BATTLE ON THE RIVER KWAI. Enemy soldiers cross the river towards your three allies. "
        + "Move the sight with UP, DOWN, LEFT and RIGHT and shoot the soldier under it with FIRE. "
        + "A soldier that has waited too long opens fire: first on your allies, and once all three are down, on you. "
        + "Protect the allies. When the whole wave is dead the level goes up and a larger wave comes. "
        + "The level reached is saved. At 0 health the game is over: FIRE starts again. "
        + "Press FIRE to begin.";
    // 16 x 16 tiles of 8 px: 0 land, 1 water, 2 shore, 3 water that turns a swimmer, 4 and 5 land that turns a walker
    private static final String[] MAP = {
        "0000000000000000", "0000400000005000", "0000000000000000", "0050000000040000",
        "0000000000000000", "2222222222222222", "1111111111111111", "1113111111113111",
        "1111111311111111", "2222222222222222", "0000000000000000", "0400000000000500",
        "0000000000000000", "0000000000000000", "0000000000000000", "0000000000000000"
    };
    /**
     * Indexed by tile value, so entry n colours tiles of kind n; the six entries cover the digits
     * 0 to 5 used in MAP.
     */
    private static final int[] TILE_COLOURS = { 0x408030, 0x3060c0, 0xc0a060, 0x3060c0, 0x306020, 0x508020 };
    /**
     * The same font both wraps and draws the instructions, so the measured widths match what is
     * painted.
     */
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Indexed [row][column] and filled once by the constructor.
     */
    final byte[][] tileMap = new byte[16][16];
    // headings: 0 down, 1 left, 2 right, 3 down-left, 4 down-right, 5 up, 6 up-left, 7 up-right
    final byte[] downBounceHeadings = { 5, 6, 7 };
    final byte[] leftBounceHeadings = { 2, 4, 7 };
    final byte[] rightBounceHeadings = { 1, 3, 6 };
    final byte[] downLeftBounceHeadings = { 2, 5, 7 };
    final byte[] downRightBounceHeadings = { 1, 5, 6 };
    final byte[] upBounceHeadings = { 0, 3, 4 };
    final byte[] upLeftBounceHeadings = { 0, 2, 4 };
    final byte[] upRightBounceHeadings = { 0, 1, 3 };
    final byte[] landToShoreHeadings = { 0, 3, 4 };
    final byte[] waterToShoreHeadings = { 0 };
    final byte[] tileFourHeadings = { 3, 4 };
    final byte[] tileFiveHeadings = { 1, 2 };

    final Image[] enemyFrames = blanks(34, 10, 16);
    final Image[] explosionFrames = blanks(4, 16, 16);
    final Image[] splashFrames = blanks(9, 16, 8);
    final Image fireFlashA = Image.createImage(4, 16);
    final Image fireFlashB = Image.createImage(4, 16);
    final Image allyFrontImage = Image.createImage(10, 16);
    final Image allySideImage = Image.createImage(8, 16);

    private final Random random = new Random();
    int fireFlashCounter;
    Soldier[] allies;
    Soldier[] enemies;
    boolean alliesDown;
    int playerHealth;
    int level;
    int sightX = 64;
    int sightY = 64;

    /**
     * Only FIRE on the instructions clears this, and newGame does not set it back, so a restart
     * goes straight to the battle.
     */
    boolean instructionsShown = true;
    final Vector instructionLines;
    final int visibleLines;
    int topLine;
    /**
     * Holds the value LineDrawer.drawLines returned on the last paint; keyPressed reads it to
     * decide whether topLine may move.
     */
    byte scrollState;

    BATTLE_ON_THE_RIVER_KWAI_S1()
    {
        // Subtracting '0' turns each digit character into its tile value, from 0 to 5.
        for(int row = 0; row < 16; row++)
            for(int column = 0; column < 16; column++)
                tileMap[row][column] = (byte)(MAP[row].charAt(column) - '0');
        // Keeps a 2 px margin on each side, matching the x of 2 passed to drawLines.
        instructionLines = wrap(INSTRUCTIONS, FONT, getWidth() - 4);
        // The number of whole lines that fit between 2 px margins at the top and bottom, rounded
        // down.
        visibleLines = (getHeight() - 4) / FONT.getHeight();
        newGame();
    }

    private static Image[] blanks(int count, int width, int height)
    {
        Image[] images = new Image[count];
        for(int i = 0; i < count; i++)
            images[i] = Image.createImage(width, height);
        return images;
    }

    int randomInt(int n)
    {
        return random.nextInt(n);
    }

    int randomBetween(int lo, int hi)
    {
        // Both ends are included: randomBetween(8, 120) is 8 + nextInt(113), giving 8 to 120.
        return lo + randomInt(hi - lo + 1);
    }

    /**
     * Converts a pixel to a tile index: y 104 gives row 13.
     */
    static int rowOf(int y)
    {
        return y / 8;
    }

    static int columnOf(int x)
    {
        return x / 8;
    }

    // the END offset of each line of text that fits width, trimmed so that capacity() counts the lines
    static Vector wrap(String text, Font font, int width)
    {
        Vector lineEnds = new Vector();
        int start = 0;
        int end = 0;
        // Example with a width that fits "AB CD" but not "AB CD EF": ends go 0 to 3 to 6, then "AB
        // CD EF" is too wide, so 6 is stored and start becomes 6; the final 8 is added after the
        // loop, giving the lines "AB CD " and "EF".
        while(end < text.length())
        {
            // next is the offset after the next space, which is the start of the following word;
            // indexOf gives -1 when no space is left, so next is 0 and becomes the text length.
            int next = text.indexOf(' ', end) + 1;
            if(next == 0)
                next = text.length();
            // The end > start test keeps at least one word on each line, so a word wider than
            // width stands on its own line.
            if(end > start && font.stringWidth(text.substring(start, next).trim()) > width)
            {
                lineEnds.addElement(new Integer(end));
                start = end;
            }
            end = next;
        }
        // Closes the last line at the text length; for empty text the result is a single 0.
        lineEnds.addElement(new Integer(end));
        lineEnds.trimToSize();
        return lineEnds;
    }

    // a new game begins at the level saved after "lv" at the end of the record
    void newGame()
    {
        String record = RecordStorage.getData();
        // Takes every character after the last "lv", so the record must end in the level's digits,
        // or parseInt throws.
        level = Integer.parseInt(record.substring(record.lastIndexOf("lv") + 2));
        playerHealth = 100;
        alliesDown = false;
        // Allies stand at x 32, 64 and 96 on y 104, which is row 13, on land below the lower
        // shore.
        allies = new Soldier[] {
            new Soldier(this, 32, 104),
            new Soldier(this, 64, 104),
            new Soldier(this, 96, 104)
        };
        spawnWave();
    }

    private void spawnWave()
    {
        // Level 0 gives 3 enemies and level 1 gives 4.
        enemies = new Soldier[level + 3];
        // Enemies start at x 8 to 120 and y 8 to 24, which is rows 1 to 3 above the river.
        for(int i = 0; i < enemies.length; i++)
            enemies[i] = new Soldier(this, randomBetween(8, 120), randomBetween(8, 24), randomBetween(20, 35));
    }

    public void run()
    {
        while(true)
        {
            // serviceRepaints waits until paint has run, so requests cannot pile up; the 50 ms
            // sleep then limits the loop to 20 frames a second. The loop never ends and ignores
            // interrupts.
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(50);
            } catch(InterruptedException e)
            {
            }
        }
    }

    protected void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        if(instructionsShown)
        {
            // Returning here skips the battle, so no enemy moves while the instructions are shown.
            scrollState = LineDrawer.drawLines(g, instructionLines, INSTRUCTIONS, (byte)FONT.getHeight(), 2, 2, topLine, visibleLines);
            return;
        }
        // The 16 x 16 tiles cover pixels 0 to 127, the same range the sight is clamped to.
        for(int row = 0; row < 16; row++)
            for(int column = 0; column < 16; column++)
            {
                g.setColor(TILE_COLOURS[tileMap[row][column]]);
                g.fillRect(column * 8, row * 8, 8, 8);
            }
        boolean waveOver = true;
        for(int i = 0; i < enemies.length; i++)
        {
            // At 0 health updateAndDraw is skipped, so the wave stands still and is not drawn, but
            // it still counts for the wave check below.
            if(playerHealth > 0)
                enemies[i].updateAndDraw(g);
            // An enemy that is still dying (deathStep below 8) keeps the wave going.
            waveOver &= enemies[i].deathStep == 8;
        }
        for(int i = 0; i < allies.length; i++)
            allies[i].drawAlly(g, sightX);
        g.setColor(0xff0000);
        g.drawLine(sightX - 4, sightY, sightX + 4, sightY);
        g.drawLine(sightX, sightY - 4, sightX, sightY + 4);
        g.setColor(0xffffff);
        // y 130 is just below the 128 px map.
        g.drawString("Health " + playerHealth + "  Level " + level, 2, 130, Graphics.TOP | Graphics.LEFT);
        // Game over is checked first, so a wave cleared at 0 health does not raise the level.
        if(playerHealth == 0)
        {
            g.drawString("GAME OVER", 64, 56, Graphics.TOP | Graphics.HCENTER);
        } else
        if(waveOver)
        {
            level++;
            String record = RecordStorage.getData();
            // Keeps the record up to "lv" and replaces the digits, so "...lv0" becomes "...lv1".
            // Saving happens before spawnWave, so the stored level matches the new wave size.
            RecordStorage.save(record.substring(0, record.lastIndexOf("lv") + 2) + level);
            spawnWave();
        }
    }

    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        if(instructionsShown)
        {
            // The scroll state from the last paint is 2 at the first line, which allows only DOWN,
            // 8 at the last top line, which allows only UP, and 0 when both are allowed. It
            // changes only on paint.
            if(action == UP && (scrollState == 0 || scrollState == 8))
                topLine--;
            else if(action == DOWN && (scrollState == 0 || scrollState == 2))
                topLine++;
            else if(action == FIRE)
                instructionsShown = false;
        } else
        if(playerHealth == 0)
        {
            // newGame leaves the sight where it was and takes the level from the record.
            if(action == FIRE)
                newGame();
        } else
        if(action == FIRE)
        {
            // The hit box is |posX - sightX| <= 5 and sightY from posY - 16 to posY. The first
            // living enemy in array order inside it dies, and the break limits each shot to one
            // kill.
            for(int i = 0; i < enemies.length; i++)
                if(enemies[i].alive && Math.abs(enemies[i].posX - sightX) <= 5 && sightY <= enemies[i].posY && sightY >= enemies[i].posY - 16)
                {
                    enemies[i].alive = false;
                    break;
                }
        } else
        {
            // Moves 4 px per press, clamped to 0..127, so 126 + 4 gives 127. Actions that are not
            // directions leave the sight where it is.
            sightX = Math.max(0, Math.min(127, sightX + (action == RIGHT ? 4 : action == LEFT ? -4 : 0)));
            sightY = Math.max(0, Math.min(127, sightY + (action == DOWN ? 4 : action == UP ? -4 : 0)));
        }
    }

    protected void keyRepeated(int keyCode)
    {
        // A held key keeps moving or firing wherever the device reports repeats.
        keyPressed(keyCode);
    }
}
