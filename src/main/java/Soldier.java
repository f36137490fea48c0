/*
 * Models one figure on the game's tile map in two roles: a wandering enemy that updateAndDraw
 * advances and draws once per frame, and a standing ally that drawAlly draws. Each enemy frame
 * follows a fixed order. It advances the counters and runs the cooldown and aiming cycle. It then
 * bounces back inside the 8..120 box, plays a death animation, or steps along its heading and
 * reacts to the tile it lands on. Finally it draws sprites and, late in its countdown, deals
 * damage. Sprites, heading tables, tileMap, fireFlashCounter, allies, alliesDown and playerHealth
 * all live on the shared game object.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Soldier
{
    /**
     * Source of sprites, random numbers, heading tables, the tile map and the shared combat state
     * this figure reads and writes.
     */
    private final BATTLE_ON_THE_RIVER_KWAI_S1 game;

    /**
     * Enemy constructor: life becomes timeLeft, the countdown whose last ticks form the firing
     * window, and the first aim waits game.randomBetween(25, 35) frames; hitPoints keeps its
     * default 0.
     */
    public Soldier(BATTLE_ON_THE_RIVER_KWAI_S1 game, int x, int y, int life)
    {
        heading = 0;
        frameBase = 0;
        moveCooldown = 6;
        armed = false;
        alive = true;
        actionDone = false;
        justTurned = false;
        aiming = false;
        aimTimer = 0;
        this.game = game;
        posX = x;
        posY = y;
        lastX = posX;
        lastY = posY;
        timeLeft = life;
        fireCooldown = game.randomBetween(25, 35);
        flashRed = 50;
        flashGreen = 50;
        aimTimer = 0;
        heading = 0;
        armed = false;
        alive = true;
        actionDone = false;
        justTurned = false;
        aiming = false;
    }

    /**
     * Ally constructor: starts at 50 hitPoints, which enemy fire in updateAndDraw wears down;
     * timeLeft and fireCooldown keep their default 0.
     */
    public Soldier(BATTLE_ON_THE_RIVER_KWAI_S1 game, int x, int y)
    {
        this.game = game;
        heading = 0;
        frameBase = 0;
        moveCooldown = 6;
        armed = false;
        alive = true;
        actionDone = false;
        justTurned = false;
        aiming = false;
        aimTimer = 0;
        hitPoints = 50;
        posX = x;
        posY = y;
    }

    /**
     * Inclusive box on both axes, so (8, 120) is inside and (7, 60) is outside.
     */
    private static boolean inBounds(int x, int y)
    {
        return y >= 8 && y <= 120 && x >= 8 && x <= 120;
    }

    public final void updateAndDraw(Graphics graphics)
    {
        // frameCounter is a byte, so resetting at 127 keeps it in 0..126 without going negative;
        // every % 2, % 3 and % 13 check below reads this value.
        if(++frameCounter >= 127)
            frameCounter = 0;
        // The multiples of 13 in 0..126 are 0, 13, ..., 117, so timeLeft drops ten times per
        // 127-frame cycle and stops at 0.
        if(frameCounter % 13 == 0 && timeLeft > 0)
            timeLeft--;
        // Runs while aiming, once the cooldown is spent, or once timeLeft is 0; otherwise the
        // cooldown ticks down by one. At timeLeft 0 neither inner case applies, so the cooldown
        // freezes and no new aim begins.
        if(aiming || fireCooldown <= 0 || timeLeft <= 0)
        {
            // Aiming starts only when the cooldown is exactly 0, and the else branch below never
            // takes it under 0.
            if(fireCooldown == 0 && !aiming && alive && timeLeft > 0)
            {
                aiming = true;
                aimDuration = game.randomBetween(10, 15);
            } else
            if(aiming && alive && timeLeft > 0)
            {
                // aimTimer advances every third frame, so an aimDuration of 12 holds the pose for
                // about 36 frames before a fresh heading from game.randomInt(8) and a new
                // cooldown.
                if (frameCounter % 3 == 0)
                    aimTimer++;

                if (aimTimer >= aimDuration)
                {
                    aiming = false;
                    heading = (byte) game.randomInt(8);
                    aimTimer = 0;
                    fireCooldown = game.randomBetween(25, 35);
                }
                // Aiming pose: enemyFrames[24] when unarmed, otherwise 26 on every third frame and
                // 27 between.
                if (!armed)
                {
                    graphics.drawImage(game.enemyFrames[24], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (frameCounter % 3 == 0)
                {
                    graphics.drawImage(game.enemyFrames[26], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                {
                    graphics.drawImage(game.enemyFrames[27], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        } else
        {
            fireCooldown--;
        }
        // Movement is skipped when dead, outside the box or aiming; the case that is alive,
        // outside and not aiming bounces instead.
        if(!alive || !inBounds(posX, posY) || aiming)
        {
            if(alive && !inBounds(posX, posY) && !aiming)
            {
                // step back inside and pick a new heading away from the edge
                posX = lastX;
                posY = lastY;
                // lastHeading picks the table: 0 moved down, 1 left, 2 right, 3 down-left, 4
                // down-right, 5 up, 6 up-left, 7 up-right, matching the steps in the movement
                // switch; the new heading takes effect next frame.
                switch(lastHeading)
                {
                case 0:
                    randomIndex = (byte)game.randomInt(game.downBounceHeadings.length);
                    heading = game.downBounceHeadings[randomIndex];
                    break;

                case 1:
                    randomIndex = (byte)game.randomInt(game.leftBounceHeadings.length);
                    heading = game.leftBounceHeadings[randomIndex];
                    break;

                case 2:
                    randomIndex = (byte)game.randomInt(game.rightBounceHeadings.length);
                    heading = game.rightBounceHeadings[randomIndex];
                    break;

                case 3:
                    randomIndex = (byte)game.randomInt(game.downLeftBounceHeadings.length);
                    heading = game.downLeftBounceHeadings[randomIndex];
                    break;

                case 4:
                    randomIndex = (byte)game.randomInt(game.downRightBounceHeadings.length);
                    heading = game.downRightBounceHeadings[randomIndex];
                    break;

                case 5:
                    randomIndex = (byte)game.randomInt(game.upBounceHeadings.length);
                    heading = game.upBounceHeadings[randomIndex];
                    break;

                case 6:
                    randomIndex = (byte)game.randomInt(game.upLeftBounceHeadings.length);
                    heading = game.upLeftBounceHeadings[randomIndex];
                    break;

                case 7:
                    randomIndex = (byte)game.randomInt(game.upRightBounceHeadings.length);
                    heading = game.upRightBounceHeadings[randomIndex];
                    break;
                }
            } else
            if(!alive && !armed)
            {
                if(frameCounter % 2 == 0 && deathStep < 8)
                    deathStep++;
                if(deathStep < 7)
                    if(deathStep == 1)
                    {
                        graphics.drawImage(game.explosionFrames[deathStep - 1], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                    } else
                    if(deathStep == 2)
                    {
                        graphics.drawImage(game.explosionFrames[deathStep - 1], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                    } else
                    if(deathStep == 3)
                    {
                        graphics.drawImage(game.explosionFrames[deathStep - 1], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                    } else
                    if(deathStep > 3)
                    {
                        graphics.drawImage(game.explosionFrames[2], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                if(deathStep >= 7)
                    deathStep = 8;
            } else
            if(!alive && armed)
            {
                if(frameCounter % 2 == 0 && deathStep < 8)
                    deathStep++;
                if(deathStep == 1)
                {
                    graphics.drawImage(game.explosionFrames[deathStep - 1], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawImage(game.splashFrames[deathStep + 5], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                if(deathStep == 2)
                {
                    graphics.drawImage(game.explosionFrames[deathStep - 1], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawImage(game.splashFrames[deathStep + 5], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                if(deathStep == 3)
                {
                    graphics.drawImage(game.explosionFrames[deathStep - 1], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawImage(game.splashFrames[deathStep + 5], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                if(deathStep == 4)
                {
                    graphics.drawImage(game.explosionFrames[deathStep - 1], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                if(deathStep > 4 && deathStep < 7 && posX > 0)
                {
                    posX -= 3;
                    graphics.drawImage(game.explosionFrames[3], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if(deathStep >= 7)
                    deathStep = 8;
            }
        } else
        {
            // Saving the pose before moving lets the bounce restore it and lets the tile checks
            // compare the old tile with the new one.
            lastX = posX;
            lastY = posY;
            lastHeading = heading;
            // Each heading moves 2 pixels on one axis or 1 on both. frameBase is the first of two
            // alternating enemyFrames sprites. moveCooldown (3, 4 or 6) is reused below as how far
            // above posY the tile map is sampled.
            switch(heading)
            {
            case 2:
                posX += 2;
                if(!armed)
                {
                    frameBase = 28;
                    // justTurned is set for unarmed headings 2 and 4 and for heading 6 in either
                    // state; the walk-frame drawing clears it.
                    justTurned = true;
                } else
                {
                    frameBase = 14;
                }
                moveCooldown = 3;
                break;

            case 1:
                posX -= 2;
                if(!armed)
                {
                    frameBase = 2;
                } else
                {
                    frameBase = 12;
                }
                moveCooldown = 3;
                break;

            case 0:
                posY += 2;
                if(!armed)
                {
                    frameBase = 0;
                } else
                {
                    frameBase = 10;
                }
                moveCooldown = 6;
                break;

            case 3:
                posY++;
                posX--;
                if(!armed)
                {
                    frameBase = 4;
                } else
                {
                    frameBase = 16;
                }
                moveCooldown = 6;
                break;

            case 4:
                posY++;
                posX++;
                if(!armed)
                {
                    frameBase = 30;
                    justTurned = true;
                } else
                {
                    frameBase = 18;
                }
                moveCooldown = 6;
                break;

            case 5:
                posY -= 2;
                if(!armed)
                {
                    frameBase = 6;
                } else
                {
                    frameBase = 20;
                }
                moveCooldown = 4;
                break;

            case 7:
                posY--;
                posX++;
                if(!armed)
                {
                    frameBase = 8;
                } else
                {
                    frameBase = 22;
                }
                moveCooldown = 4;
                break;

            case 6:
                posY--;
                posX--;
                if(!armed)
                {
                    frameBase = 32;
                } else
                {
                    frameBase = 22;
                }
                justTurned = true;
                moveCooldown = 4;
                break;
            }
            // react to the tile type under the new position
            switch(game.tileMap[BATTLE_ON_THE_RIVER_KWAI_S1.rowOf(posY - moveCooldown)][BATTLE_ON_THE_RIVER_KWAI_S1.columnOf(posX)])
            {
            // Tile 2 changes the heading only when arriving from tile 0 (landToShoreHeadings) or
            // tile 1 (waterToShoreHeadings). Example: heading 0 from (40, 50) samples rowOf(46)
            // now and rowOf(44) before. actionDone is cleared before the break, so every frame
            // starts with it false.
            case 2:
                if(game.tileMap[BATTLE_ON_THE_RIVER_KWAI_S1.rowOf(lastY - moveCooldown)][BATTLE_ON_THE_RIVER_KWAI_S1.columnOf(lastX)] == 0 && !actionDone)
                {
                    randomIndex = (byte)game.randomInt(game.landToShoreHeadings.length);
                    heading = game.landToShoreHeadings[randomIndex];
                    actionDone = true;
                } else
                if(game.tileMap[BATTLE_ON_THE_RIVER_KWAI_S1.rowOf(lastY - moveCooldown)][BATTLE_ON_THE_RIVER_KWAI_S1.columnOf(lastX)] == 1 && !actionDone)
                {
                    randomIndex = (byte)game.randomInt(game.waterToShoreHeadings.length);
                    heading = game.waterToShoreHeadings[randomIndex];
                    actionDone = true;
                }
                actionDone = false;
                break;

            // Arriving on tile 3 from tile 1 sets the heading to one more than game.randomInt(2),
            // which gives left (1) or right (2) when that call returns 0 or 1.
            case 3:
                if(game.tileMap[BATTLE_ON_THE_RIVER_KWAI_S1.rowOf(lastY - moveCooldown)][BATTLE_ON_THE_RIVER_KWAI_S1.columnOf(lastX)] == 1 && !actionDone)
                {
                    heading = (byte)game.randomInt(2);
                    heading++;
                    actionDone = true;
                }
                actionDone = false;
                break;

            // Tiles 4 and 5 reroll the heading on every frame the soldier stands on them, not only
            // on entry.
            case 4:
                randomIndex = (byte)game.randomInt(game.tileFourHeadings.length);
                heading = game.tileFourHeadings[randomIndex];
                break;

            case 5:
                randomIndex = (byte)game.randomInt(game.tileFiveHeadings.length);
                heading = game.tileFiveHeadings[randomIndex];
                break;

            // armed switches on only when both the new and the previous sample are tile 1; tile 0
            // switches it off, and other tiles leave it unchanged.
            case 1:
                if(game.tileMap[BATTLE_ON_THE_RIVER_KWAI_S1.rowOf(lastY - moveCooldown)][BATTLE_ON_THE_RIVER_KWAI_S1.columnOf(lastX)] == 1)
                    armed = true;
                break;

            case 0:
                armed = false;
                break;
            }
        }
        // Walk frame: frameBase on every third frame and frameBase + 1 otherwise; after a bounce
        // the previous sprite pair is drawn at the restored position.
        if(!aiming && alive)
            if(!justTurned)
            {
                if(frameCounter % 3 == 0)
                    graphics.drawImage(game.enemyFrames[frameBase], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                else
                    graphics.drawImage(game.enemyFrames[frameBase + 1], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
            } else
            {
                if(frameCounter % 3 == 0)
                    graphics.drawImage(game.enemyFrames[frameBase], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                else
                    graphics.drawImage(game.enemyFrames[frameBase + 1], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
                justTurned = false;
            }
        // The soldier keeps walking at timeLeft 0, so the aiming pose is drawn over the walk
        // frame.
        if(timeLeft == 0 && alive && inBounds(posX, posY))
            if(!armed)
                graphics.drawImage(game.enemyFrames[24], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
            else
            if(frameCounter % 3 == 0)
                graphics.drawImage(game.enemyFrames[26], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
            else
                graphics.drawImage(game.enemyFrames[27], posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
        // The firing window opens when timeLeft reaches 6. Because timeLeft stops at 0, the window
        // lasts as long as the soldier is alive.
        if(timeLeft < 7 && alive)
        {
            graphics.setColor(0xff0000);
            // Both values start at 50 and fall by 3 every second frame until both are under 25: 9
            // steps, ending at 23.
            if(frameCounter % 2 == 0 && (flashRed >= 25 || flashGreen >= 25))
            {
                flashRed -= 3;
                flashGreen -= 3;
            }
            graphics.setColor(65280);
            // game.fireFlashCounter is shared by all soldiers and cycles through 0..20, showing
            // fireFlashB above 10 and fireFlashA otherwise; every firing soldier advances it, so
            // several of them flicker faster.
            if(game.fireFlashCounter > 10)
                graphics.drawImage(game.fireFlashB, posX + 1, posY - 32, Graphics.TOP | Graphics.HCENTER);
            else
                graphics.drawImage(game.fireFlashA, posX + 1, posY - 32, Graphics.TOP | Graphics.HCENTER);
            game.fireFlashCounter++;
            if(game.fireFlashCounter > 20)
                game.fireFlashCounter = 0;
            System.out.println("enemy firing: x-" + posX + " y-" + posY);
            // A negative position sets timeLeft back to 14, outside the window, until it counts
            // down again.
            if(posX < 0 || posY < 0)
                timeLeft = 14;
            // Once alliesDown is set, damage goes to playerHealth instead, one point every third
            // frame and never below 0.
            if(game.alliesDown)
            {
                if(frameCounter % 3 == 0)
                    game.playerHealth--;
                if(game.playerHealth < 0)
                    game.playerHealth = 0;
            } else
            {
                // Otherwise one of allies 0..2 loses a point each frame. alliesDown flips when the
                // sum over the whole allies array hits 0, so three allies at 50 need 150 hits.
                int i = game.randomInt(3);
                if(game.allies[i].hitPoints > 0)
                    game.allies[i].hitPoints--;
                int alliesHitPoints = 0;
                for(int k = 0; k < game.allies.length; k++)
                {
                    System.out.println("al" + k + game.allies[k].hitPoints);
                    alliesHitPoints += game.allies[k].hitPoints;
                }
                if(alliesHitPoints == 0)
                    game.alliesDown = true;

            }
        }
        // Leaves the Graphics white with a small bold system font for whatever draws next.
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    }

    /**
     * Ally frame: a hitPoints of exactly 0 marks the ally dead before anything is drawn, and
     * sightX is compared with posX to choose the pose.
     */
    void drawAlly(Graphics g, int sightX)
    {
        if(hitPoints == 0)
            alive = false;
        int action = 2;
        if(++frameCounter >= 127)
            frameCounter = 0;

        // More than 10 pixels right of sightX gives action 1, more than 10 left gives 3, otherwise
        // 2. Example: posX 60 with sightX 45 differs by 15, giving 1. Actions 1 and 3 both draw
        // allySideImage.
        if(posX - sightX > 10)
            action = 1;
        else if(posX - sightX < -10)
            action = 3;

        // Same sequence as the unarmed enemy death, drawn 5 pixels higher, except that
        // explosionFrames[2] keeps being drawn once deathStep is parked at 8; the return skips the
        // pose.
        if(!alive)
        {
            System.out.println("allian die");
            if(frameCounter % 2 == 0 && deathStep < 8)
                deathStep++;
            if(deathStep < 7)
                if(deathStep == 1)
                {
                    g.drawImage(game.explosionFrames[deathStep - 1], posX, posY - 5, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                if(deathStep == 2)
                {
                    g.drawImage(game.explosionFrames[deathStep - 1], posX, posY - 5, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                if(deathStep == 3)
                {
                    g.drawImage(game.explosionFrames[deathStep - 1], posX, posY - 5, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                if(deathStep > 3)
                {
                    g.drawImage(game.explosionFrames[2], posX, posY - 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
            if(deathStep >= 7)
            {
                deathStep = 8;
                g.drawImage(game.explosionFrames[2], posX, posY - 5, Graphics.BOTTOM | Graphics.HCENTER);
            }
            return;
        }
        switch(action)
        {
        case 2:
            g.drawImage(game.allyFrontImage, posX, posY, Graphics.TOP | Graphics.HCENTER);
            break;

        case 1:
            g.drawImage(game.allySideImage, posX, posY, Graphics.TOP | Graphics.HCENTER);
            break;

        case 3:
            g.drawImage(game.allySideImage, posX, posY, Graphics.TOP | Graphics.HCENTER);
            break;
        }
    }

    /**
     * Direction code 0..7, with meanings set by the movement switch in updateAndDraw.
     */
    byte heading;
    /**
     * Runs 0..126 and is advanced by whichever of updateAndDraw or drawAlly is called.
     */
    byte frameCounter;
    byte randomIndex;
    /**
     * Heading of the last completed step, which the bounce uses to pick its table.
     */
    byte lastHeading;
    /**
     * Death animation step from 0 to 8, where 8 means finished.
     */
    byte deathStep;
    int posX;
    int posY;
    int lastX;
    int lastY;
    int frameBase;
    int moveCooldown;
    /**
     * Set by tile 1 and cleared by tile 0; it picks the sprite set, the aiming pose and the death
     * animation.
     */
    boolean armed;
    boolean alive;
    boolean actionDone;
    boolean justTurned;
    boolean aiming;
    int fireCooldown;
    /**
     * Enemy countdown; the firing window is timeLeft below 7.
     */
    int timeLeft;
    int aimTimer;
    int aimDuration;
    int flashRed;
    int flashGreen;
    /**
     * Ally health, starting at 50; drawAlly treats exactly 0 as dead.
     */
    public int hitPoints;
}
