/*
 * Plays jx from newGame to the level menu. rightUntilDialog walks right until
 * Session.tutorial.visible turns true, optionally stopping at a given frame to jump, and close
 * checks that the open dialog is the expected teacher step before FIRE dismisses it. Steps 0 to 10
 * must appear in this order; the catch in the middle reuses PartnerTest.litCells, and '3' and '0'
 * summon and get off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.Test;

/**
 * The tutorial level played from a new game to the level menu, and its trigger rules.
 */
public class TutorialTest
{
    /**
     * Holds RIGHT until a dialog opens; at frame `at` it stops and jumps (`jumps` 1 or 2 times).
     */
    static void rightUntilDialog(int at, int jumps)
    {
        session.keyPressed(RIGHT);
        // The loop gives up after 200 frames. An at of -1 never matches, so RIGHT stays held
        // throughout.
        for(int i = 0; i < 200 && !Session.tutorial.visible; i++)
        {
            if(i == at)
            {
                // RIGHT is released and two frames run before the jumps; each UP press gets three
                // frames to rise before RIGHT resumes.
                session.keyReleased(RIGHT);
                frames(2);
                for(int j = 0; j < jumps; j++)
                {
                    press(UP);
                    frames(3);
                }
                session.keyPressed(RIGHT);
            }
            frames(1);
        }
        // RIGHT is released at the end so the next helper starts with no key down.
        session.keyReleased(RIGHT);
        frames(1);
    }

    /** Closes the open dialog, which must be teacher `step`. */
    static void close(int step)
    {
        assertTrue("teacher" + step, Session.tutorial.visible);
        assertEquals(step, Session.tutorial.step);
        press(FIRE);
        assertFalse(Session.tutorial.visible);
    }

    @Test
    public void newGamePlaysThroughTheTutorialToTheLevelMenu() throws Exception
    {
        newGame();
        close(0);
        rightUntilDialog(-1, 0);
        close(1);
        rightUntilDialog(8, 1);
        close(2);
        rightUntilDialog(-1, 0);
        close(3);
        rightUntilDialog(8, 2);
        close(4);
        rightUntilDialog(60, 1);
        close(5);
        rightUntilDialog(-1, 0);
        close(6);
        hold(RIGHT, 12);
        press('0');
        int cells[] = PartnerTest.litCells();
        for(int i = 0; i < cells.length; i++)
            press(cells[i]);
        cells = PartnerTest.litCells();
        for(int i = 0; i < cells.length; i++)
            press(cells[i]);
        close(7);
        press('3');
        close(8);
        frames(10);
        rightUntilDialog(-1, 0);
        close(9);
        press('0');
        rightUntilDialog(-1, 0);
        close(10);
        frames(2);
        assertEquals("gmenu", Game.level);
        // Reaching gmenu writes the save: the first byte of record 1 matches Game.getSaveData().
        assertEquals(Session.saves.read((byte)0, (short)1)[0], Game.getSaveData()[0]);
    }

    @Test
    public void aTriggerOpensOnlyItsOwnStepAndNotOverAnOpenDialog() throws Exception
    {
        newGame();
        press(FIRE);
        // At x = 250, forty frames open nothing while step 1 is due, so only the current step's
        // trigger counts. At x = 144 step 1 opens; after it closes, stepCounter is 2 and two more
        // frames on the same spot open nothing.
        hero().setPosition(0, 250, hero().getY(0));
        frames(40);
        assertFalse(Session.tutorial.visible);
        hero().setPosition(0, 144, hero().getY(0));
        frames(2);
        close(1);
        frames(2);
        assertFalse(Session.tutorial.visible);
        assertEquals(2, hero().stepCounter);
    }
}
