/*
 * Drives whole levels through the Play helpers and checks the hero's position, state and view
 * against the level maps. Tiles are 16 pixels and y grows downwards. The feet are 42 below getY,
 * so standing on a surface whose top is Y gives y = Y - 43. The tests rely on state 9 on the hang
 * bar, 13 and 14 for chained attacks, 21-24 in water and 27 dead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import com.action.Backdrop;
import org.junit.Test;

/**
 * The levels and the hero in play: the tutorial's start, moves against the map, death, the start
 * points and the shake.
 */
public class EngineTest
{
    /** lv1: floor top 368, so a standing hero's y is 325; a one-way platform at y 336, x 128-191. */
    static final int FLOOR_Y = 325;

    @Test
    public void newGameStartsTheTutorialWithTeacher0() throws Exception
    {
        newGame();
        assertEquals("jx", Game.level);
        // The tutorial map opens with teacher0's dialog; FIRE closes it and moves the hero's step
        // counter to 1.
        assertEquals(32, hero().getX(0));
        assertTrue(Session.tutorial.visible);
        assertEquals(0, Session.tutorial.step);
        press(FIRE);
        assertFalse(Session.tutorial.visible);
        assertEquals(1, hero().stepCounter);
    }

    @Test
    public void heroWalksTurnsJumpsTwiceAndChainsAttacks() throws Exception
    {
        level("lv1");
        int x = hero().getX(0);
        hold(RIGHT, 5);
        // Five held frames move the hero 20 pixels; the digit key '4' walks back the same way and
        // leaves the hero facing left.
        assertEquals(x + 20, hero().getX(0));
        assertFalse(hero().isFlipped(0));
        hold('4', 5);
        assertEquals(x, hero().getX(0));
        assertTrue(hero().isFlipped(0));
        frames(5);
        press(UP);
        // The single jump's peak is the reference; a second UP three frames in must climb more
        // than 20 pixels higher, and both jumps land on the floor.
        int single = top(30);
        assertEquals(FLOOR_Y, hero().getY(0));
        press(UP);
        frames(3);
        press(UP);
        assertTrue(top(30) < single - 20);
        assertEquals(FLOOR_Y, hero().getY(0));
        press(FIRE);
        // A first FIRE gives attack state 13; a second chains into 14 within six frames.
        assertEquals(13, hero().getState(0));
        press(FIRE);
        frames(6);
        assertEquals(14, hero().getState(0));
    }

    /** The highest the hero gets (the lowest y) over n frames. */
    static int top(int n)
    {
        // y grows downwards, so the highest point is the smallest y.
        int top = hero().getY(0);
        for(int i = 0; i < n; i++)
        {
            frames(1);
            top = Math.min(top, hero().getY(0));
        }
        return top;
    }

    @Test
    public void wallsStopTheHeroAndTheViewFollows() throws Exception
    {
        level("lv1");
        hold(RIGHT, 60);
        // A wall at tile column 14 (x 224) keeps the hero's x strictly between 200 and 216.
        assertTrue(hero().getX(0) < 14 * 16 - 8);
        assertTrue(hero().getX(0) > 14 * 16 - 24);
        hero().setPosition(0, 560, FLOOR_Y);
        frames(60);
        assertTrue(Backdrop.getViewX() > 0);
        // From x 560 the view scrolls to its right clamp, the map width less the 240-pixel screen.
        assertEquals(Backdrop.getMapWidth() - 240, Backdrop.getViewX());
    }

    @Test
    public void oneWayPlatformCarriesFromAboveOnly() throws Exception
    {
        level("lv1");
        hero().setPosition(0, 140, FLOOR_Y);
        frames(5);
        press(UP);
        frames(30);
        // x 140 is under the one-way platform (128-191): the jump passes up through it and lands
        // on top, 336 - 43 = 293.
        assertEquals(336 - 43, hero().getY(0));
    }

    @Test
    public void waterSwitchesToSwimmingAndBack() throws Exception
    {
        level("lv1");
        hero().setPosition(0, 22 * 16, FLOOR_Y - 40);
        frames(60);
        // Dropped into water at column 22 (x 352) the hero swims; moving right and up leaves the
        // water onto the floor.
        assertTrue(hero().getState(0) >= 21 && hero().getState(0) <= 24);
        hold(RIGHT, 15);
        hold(UP, 10);
        frames(30);
        assertEquals(FLOOR_Y, hero().getY(0));
        assertTrue(hero().getState(0) < 21);
    }

    @Test
    public void hangBarCatchesAndDownDrops() throws Exception
    {
        level("lv1");
        hero().setPosition(0, 31 * 16, FLOOR_Y);
        frames(60);
        press(UP);
        frames(20);
        // Jumping under the bar at column 31 (x 496) catches it in state 9; RIGHT moves along it
        // and DOWN lets go.
        assertEquals(9, hero().getState(0));
        int x = hero().getX(0);
        hold(RIGHT, 4);
        assertTrue(hero().getX(0) > x);
        hold(DOWN, 2);
        frames(20);
        assertEquals(FLOOR_Y, hero().getY(0));
    }

    @Test
    public void aLongFallKillsAndTheDeathMenuReloadsOrQuits() throws Exception
    {
        level("lv3");
        hero().setFlipped(0, true);
        // A 208-pixel drop kills; FIRE on the death menu's first line reloads the level at full
        // hp.
        hero().setPosition(0, 100, hero().getY(0) - 208);
        frames(60);
        assertEquals(27, hero().getState(0));
        press(FIRE);
        frames(3);
        assertEquals(hero().hpMax, hero().hpCurrent);
        assertNotEquals(27, hero().getState(0));
        hero().setFlipped(0, true);
        hero().setPosition(0, 100, hero().getY(0) - 208);
        // The loop stops on the frame of death, so the FIRE right after it is ignored; 30 frames
        // later DOWN picks the second line and FIRE goes to the main menu.
        for(int i = 0; i < 60 && hero().getState(0) != 27; i++)
            frames(1);
        press(FIRE);
        assertEquals(27, hero().getState(0));
        frames(30);
        press(DOWN);
        press(FIRE);
        frames(2);
        assertEquals(0, Session.mode);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
    }

    @Test
    public void lv1sStepsLeadToALedgeWhoseEdgeKills() throws Exception
    {
        level("lv1");
        hold(RIGHT, 18);
        for(int i = 0; i < 5; i++)
        {
            if(i > 0)
                press(i % 2 == 1 ? LEFT : RIGHT);
            press(UP);
            frames(3);
            press(UP);
            frames(30);
        }
        // Five double jumps, turning between them, climb the steps onto a ledge whose top is 144,
        // so y is 101.
        assertEquals(144 - 43, hero().getY(0));
        hold(LEFT, 50);
        frames(40);
        assertEquals(27, hero().getState(0));
    }

    @Test
    public void aFallOf200PxIsSurvived() throws Exception
    {
        level("lv3");
        hero().setFlipped(0, true);
        // With the 208-pixel drop above, this puts the lethal height above 200 and at most 208.
        hero().setPosition(0, 100, hero().getY(0) - 200);
        frames(60);
        assertNotEquals(27, hero().getState(0));
    }

    @Test
    public void everyLevelStartsOnFloorWithTheViewInTheMap() throws Exception
    {
        String levels[] = { "lv1", "lv2", "lv3", "lv4", "lv5", "lv6", "lv7", "lv8", "lv9", "b1", "b2", "b3", "boss", "jx" };
        level("lv1");
        for(int i = 0; i < levels.length; i++)
        {
            // Setting Game.level and Session.reload makes the next frame's load bring up that
            // level.
            Game.level = levels[i];
            Session.reload = true;
            frames(12);
            int feet = hero().getY(0) + 42;
            assertEquals(levels[i], 1, Backdrop.getTile(hero().getX(0), feet + 1));
            // The feet must be on a tile's last pixel row (feet % 16 == 15) with tile 1 just
            // below, and a 240 by 320 view must fit inside the map.
            assertEquals(levels[i], 15, feet % 16);
            assertTrue(levels[i], Backdrop.getViewX() >= 0 && Backdrop.getViewX() <= Backdrop.getMapWidth() - 240);
            assertTrue(levels[i], Backdrop.getViewY() >= 0 && Backdrop.getViewY() <= Backdrop.getMapHeight() - 320);
        }
    }

    @Test
    public void aLevelLoadAfterReleaseImagesPlacesTheHeroAgain() throws Exception
    {
        level("lv1");
        int x = hero().getX(0);
        hold(RIGHT, 5);
        // Even with released images, the reload puts the hero back at the level's start x, not
        // where the walk left it.
        hero().releaseImages();
        Session.reload = true;
        frames(12);
        assertEquals(x, hero().getX(0));
    }

    @Test
    public void shakeMovesTheViewThenSettles() throws Exception
    {
        level("lv1");
        frames(20);
        int view = Backdrop.getViewY();
        // The shake lifts the view within 16 frames and returns it exactly 10 frames later.
        hero().startShake();
        int min = view;
        for(int i = 0; i < 16; i++)
        {
            frames(1);
            min = Math.min(min, Backdrop.getViewY());
        }
        assertTrue(min < view);
        frames(10);
        assertEquals(view, Backdrop.getViewY());
    }

    @Test
    public void backdropClampsTheViewAndReadsTiles()
    {
        // A 20 by 2 tile map, 320 by 32 pixels: row 1 opens with tiles 1 to 4; points left of the
        // map or below row 1 read 0.
        Backdrop.setMap(new String[] { "....................", "#~=-................" }, 240, 320);
        assertEquals(1, Backdrop.getTile(5, 20));
        assertEquals(2, Backdrop.getTile(16, 31));
        assertEquals(3, Backdrop.getTile(40, 16));
        assertEquals(4, Backdrop.getTile(63, 16));
        assertEquals(0, Backdrop.getTile(-1, 20));
        assertEquals(0, Backdrop.getTile(5, 32));
        // x 500 clamps to 320 - 240 = 80 and -500 to 0; the map is shorter than the screen, so y
        // stays 0.
        Backdrop.setScrollX(500);
        Backdrop.setScrollY(-5);
        Backdrop.update();
        assertEquals(320 - 240, Backdrop.getViewX());
        assertEquals(0, Backdrop.getViewY());
        Backdrop.setScrollX(-500);
        Backdrop.update();
        assertEquals(0, Backdrop.getViewX());
    }
}
