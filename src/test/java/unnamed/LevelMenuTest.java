/*
 * Drives the level menu ("gmenu") and level play from prepared saves, checking lanes, rows, slot
 * points, boss progress and the written record. hero.levelSlots rows follow Session.levelRow: lane
 * 0 rows 0-3, lane 1 rows 4-7, lane 2 rows 8-11, each lane's boss last, so lv2 is row 1 and b1 row
 * 3.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.Test;

/**
 * The level menu, a level's slot points, the boss rows, lane 3, the save and its load.
 */
public class LevelMenuTest
{
    /**
     * The colour at (45, 110) while a lane's row list is open; BACK closes it.
     */
    static final int PACK = 0x785028;
    /** lv2's slot points. */
    static final int POINTS[][] = { { 160, 280 }, { 352, 336 }, { 592, 300 } };

    @Test
    public void lanesAndRowsWrapAndARowStartsItsLevel() throws Exception
    {
        levelMenu(new byte[89]);
        assertEquals("gmenu", Game.level);
        // With no boss progress LEFT from lane 0 wraps to lane 2, and RIGHT wraps back to 0.
        press(LEFT);
        assertEquals(2, hero().selectedLane);
        press(RIGHT);
        assertEquals(0, hero().selectedLane);
        press(FIRE);
        assertEquals(PACK, pixel(45, 110));
        press(UP);
        // Rows stop at 0 and 3 rather than wrapping; BACK returns to row 0.
        assertEquals(0, hero().selectedRow);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(3, hero().selectedRow);
        press(BACK);
        assertEquals(0, hero().selectedRow);
        assertNotEquals(PACK, pixel(45, 110));
        press(FIRE);
        press(FIRE);
        frames(2);
        assertEquals("lv1", Game.level);
    }

    @Test
    public void lockedBossRowShowsItsMessageUntilTimeOrFire() throws Exception
    {
        levelMenu(save(0, new int[] { 0, 1 }));
        press(FIRE);
        hold(DOWN, 1);
        hold(DOWN, 1);
        hold(DOWN, 1);
        press(FIRE);
        // With two of lane 0's rows done the boss row is locked: FIRE shows message 0, which
        // clears itself within 60 frames; FIRE on it clears it without leaving the menu.
        assertEquals(0, hero().messageType);
        frames(60);
        assertEquals(-1, hero().messageType);
        press(FIRE);
        press(FIRE);
        assertEquals(-1, hero().messageType);
        assertEquals("gmenu", Game.level);
    }

    @Test
    public void nineDoneFlagsOpenEachLanesBoss() throws Exception
    {
        String bosses[] = { "b1", "b3", "b2" };
        for(int lane = 0; lane < 3; lane++)
        {
            // Rows lane*4 to lane*4+2 are the lane's three levels; with all done, row 3 starts the
            // lane's boss.
            levelMenu(save(0, new int[] { lane * 4, lane * 4 + 1, lane * 4 + 2 }));
            for(int i = 0; i < lane; i++)
                press(RIGHT);
            press(FIRE);
            press(DOWN);
            press(DOWN);
            press(DOWN);
            press(FIRE);
            frames(2);
            assertEquals(bosses[lane], Game.level);
        }
    }

    @Test
    public void slotPointsMarkTheRowAndTheLastEndsTheLevel() throws Exception
    {
        level("lv2");
        for(int i = 0; i < 3; i++)
        {
            // Standing 20 pixels above a point meets play()'s check (x within 14, point y between
            // y - 4 and y + 46); each point sets flag 2 + 2i of row 1.
            hero().setPosition(0, POINTS[i][0], POINTS[i][1] - 20);
            frames(1);
            assertEquals(1, hero().levelSlots[1][2 + i * 2]);
        }
        // The third flag starts levelEndTimer; 52 frames later play is back in the level menu with
        // the flags kept.
        assertTrue(hero().levelEndTimer > 0);
        frames(52);
        assertEquals("gmenu", Game.level);
        assertEquals(1, hero().levelSlots[1][6]);
        assertEquals(1, hero().levelSlots[1][2]);
    }

    @Test
    public void aBeatenLevelHasNoPointsLeft() throws Exception
    {
        level(save(0, new int[] { 1 }), "lv2");
        for(int i = 0; i < 3; i++)
        {
            hero().setPosition(0, POINTS[i][0], POINTS[i][1] - 20);
            frames(1);
        }
        // A save marking row 1 done leaves all three point flags set, so no point fires and the
        // level never ends.
        assertEquals(0, hero().levelEndTimer);
    }

    @Test
    public void threeBossesOpenLaneThreeAndTheLastBossEndsTheGame() throws Exception
    {
        level(save(20, new int[0]), "b3");
        // b3 is row 7 with flag 2 clear, so 20 becomes 30, which sets flashNow; the 14 frames
        // after the return let the flash end.
        Session.bossBeaten();
        assertEquals(30, hero().bossProgress);
        assertTrue(hero().flashNow);
        frames(52);
        assertEquals("gmenu", Game.level);
        frames(14);
        assertFalse(hero().flashNow);
        // LEFT from lane 0 now reaches lane 3, where one FIRE starts "boss".
        press(LEFT);
        assertEquals(3, hero().selectedLane);
        press(FIRE);
        frames(2);
        assertEquals("boss", Game.level);
        frames(12);
        // "boss" has no levelRow, so only levelEndTimer starts and play() returns to the main
        // menu; the record written at the last level-menu visit holds 30 in byte 84.
        Session.bossBeaten();
        frames(52);
        assertEquals(0, Session.mode);
        assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
        assertEquals(30, Session.saves.read((byte)0, (short)1)[84]);
    }

    @Test
    public void aReplayedBossCountsOnce() throws Exception
    {
        level(save(20, new int[] { 3, 11 }), "b1");
        Session.bossBeaten();
        // Row 3 is already done, so bossProgress stays 20.
        assertEquals(20, hero().bossProgress);
    }

    @Test
    public void aDoneSlotShowsUnlikeAnUndoneOne() throws Exception
    {
        levelMenu(save(0, new int[] { 0 }));
        press(FIRE);
        // The pixels at y 125 and 147 differ when only row 0 is done.
        assertNotEquals(pixel(100, 125), pixel(100, 147));
    }

    @Test
    public void theLevelMenuWritesTheSaveAndLoadRestoresIt() throws Exception
    {
        byte data[] = save(20, new int[] { 4, 9 });
        // Byte 85 loads into itemCounts[0] and byte 88 is carried through; the level menu writes
        // the record, which must equal getSaveData.
        data[85] = 5;
        data[88] = 2;
        levelMenu(data);
        assertEquals(20, hero().bossProgress);
        assertEquals(5, hero().itemCounts[0]);
        assertEquals(1, hero().levelSlots[9][4]);
        byte written[] = Session.saves.read((byte)0, (short)1);
        assertArrayEquals(Game.getSaveData(), written);
        assertEquals(2, written[88]);
    }
}
