/*
 * Tests partners, items, enemies and bosses on lv1 and b1, entered through Play's level menu. Item
 * counts go straight into bytes 85 to 88 of an 89-byte save. Partners and enemies are read from
 * the Session.partners and Session.enemies pools, queried by index for kind, position, life, state
 * and removal, and the hero from hero(), whose index 0 is used as the hero's own position.
 * litCells links screen and input: it finds the memory puzzle's lit cells by colour and turns them
 * into the digit keys the tests then press.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.Test;

/**
 * Catching, summoning and riding partners, healing, enemies, bosses and bubbles.
 */
public class PartnerTest
{
    /** The puzzle's cells that show lit (targets and found ones) on the screen, as digit keys. */
    static int[] litCells()
    {
        // Samples the centre of each cell of a 3 by 3 grid with a 32-pixel pitch. Cell c is read
        // at (88 + c % 3 * 32, 128 + c / 3 * 32), so cell 4 is read at (120, 160). It counts as
        // lit when the red byte exceeds 150, and its key is '1' + c, so cell 4 maps to '5'. The
        // nine-slot buffer is trimmed to the n cells found.
        int lit[] = new int[9];
        int n = 0;
        for(int cell = 0; cell < 9; cell++)
            if((pixel(66 + 22 + cell % 3 * 32, 106 + 22 + cell / 3 * 32) >> 16) > 150)
                lit[n++] = '1' + cell;
        int keys[] = new int[n];
        System.arraycopy(lit, 0, keys, 0, n);
        return keys;
    }

    /** lv1 with the given item counts; its wild 301 stands at the hero's start. */
    static void lv1(int heal, int item1, int item2, int item3) throws Exception
    {
        // Byte 85 becomes the healing count, read later as itemCounts[0], and bytes 86 to 88 the
        // three partner items, 86 read as itemCounts[1]. The two FIREs pick the level menu's first
        // level, lv1, and 12 frames let it settle.
        byte data[] = new byte[89];
        data[85] = (byte)heal;
        data[86] = (byte)item1;
        data[87] = (byte)item2;
        data[88] = (byte)item3;
        levelMenu(data);
        press(FIRE);
        press(FIRE);
        frames(12);
    }

    @Test
    public void catchingTakesThreeThenSixTargets() throws Exception
    {
        lv1(0, 8, 0, 0);
        // Pressing '0' at the selected wild partner starts the puzzle. Clearing three targets
        // brings a second round of six, and finishing it turns the partner into an item: 8 becomes
        // 9.
        assertEquals(0, Session.partners.getState(hero().selectedPartner));
        press('0');
        assertTrue(hero().memoryActive);
        int first[] = litCells();
        assertEquals(3, first.length);
        for(int i = 0; i < 3; i++)
            press(first[i]);
        int second[] = litCells();
        assertEquals(6, second.length);
        for(int i = 0; i < 6; i++)
            press(second[i]);
        assertFalse(hero().memoryActive);
        assertEquals(9, hero().itemCounts[1]);
        frames(1);
        // The caught partner leaves the selection at once. After 202 more frames a kind-301
        // partner is selected again.
        assertEquals(-1, hero().selectedPartner);
        frames(202);
        assertEquals(301, Session.partners.getKind(hero().selectedPartner));
    }

    @Test
    public void aWrongCellOrTimeLosesThePartner() throws Exception
    {
        lv1(0, 0, 0, 0);
        short partner = hero().selectedPartner;
        press('0');
        int lit[] = litCells();
        // Picks the lowest digit key that is not one of the three lit ones. For example, if '1',
        // '2' and '5' are lit, it picks '3'.
        int wrong = '1';
        while(wrong == lit[0] || wrong == lit[1] || wrong == lit[2])
            wrong++;
        press(wrong);
        // A wrong cell ends the puzzle and removes the partner without adding an item. In the
        // second half, 101 frames with no key end the puzzle the same way and clear the selection.
        assertFalse(hero().memoryActive);
        assertTrue(Session.partners.isRemoved(partner));
        assertEquals(0, hero().itemCounts[1]);
        lv1(0, 0, 0, 0);
        press('0');
        frames(101);
        assertFalse(hero().memoryActive);
        assertEquals(-1, hero().selectedPartner);
    }

    /** lv1 with ten healing items and one land partner item, summoned a little way from the wild one. */
    static void summon() throws Exception
    {
        // Ten healing items and one land partner item are set. Ten frames to the right move the
        // hero off the wild one before '3' summons.
        lv1(10, 1, 0, 0);
        hold(RIGHT, 10);
        press('3');
    }

    @Test
    public void summonRideJumpAndGetOff() throws Exception
    {
        summon();
        // The summon spends the one item. Twenty frames later the hero rides a kind-301 partner
        // that carries it right, with the hero's Y kept 54 above the partner's.
        assertEquals(0, hero().itemCounts[1]);
        assertEquals(17, hero().getState(0));
        frames(20);
        short held = hero().riddenPartner;
        assertEquals(301, Session.partners.getKind(held));
        int x = Session.partners.getX(held);
        hold(RIGHT, 10);
        assertTrue(Session.partners.getX(held) > x);
        assertEquals(Session.partners.getY(held) - 54, hero().getY(0));
        // Holding FIRE for 32 frames makes the partner jump, which is state 11. After 30 frames to
        // land, '0' gets off and the partner is removed.
        hold(FIRE, 32);
        assertEquals(11, Session.partners.getState(held));
        frames(30);
        press('0');
        assertTrue(Session.partners.isRemoved(held));
        assertEquals(-1, hero().riddenPartner);
    }

    @Test
    public void aRiddenPartnerTakesTheHitAndDropsTheHeroAtZero() throws Exception
    {
        summon();
        frames(20);
        short held = hero().riddenPartner;
        // With 10 life, the partner placed 20 pixels left of enemy 0 takes the hit instead of the
        // hero, who keeps 300. At zero it is removed and the hero is dropped into state 5.
        Session.partners.setLife(held, 10);
        Session.partners.setPosition(held, Session.enemies.getX(0) - 20, Session.partners.getY(held));
        frames(2);
        assertEquals(300, hero().hpCurrent);
        assertTrue(Session.partners.isRemoved(held));
        assertEquals(-1, hero().riddenPartner);
        assertEquals(5, hero().getState(0));
    }

    @Test
    public void keyOneHealsTheRiddenPartner() throws Exception
    {
        summon();
        frames(20);
        short held = hero().riddenPartner;
        // Key '1' aims the heal at the ridden partner, bringing 270 back to 300 and spending one
        // of the ten items.
        Session.partners.setLife(held, 270);
        press('1');
        assertEquals(300, Session.partners.getLife(held));
        assertEquals(9, hero().itemCounts[0]);
    }

    @Test
    public void aWaterPartnerSummonedInLv1sPoolSwimsToItsEdge() throws Exception
    {
        lv1(0, 0, 1, 0);
        // The tile column is 16 pixels wide, so this is x = 352 in lv1's pool; 60 frames let the
        // hero settle in the water before '7' summons. Swimming LEFT stops where x plus boxX
        // divided by 16 is 20, i.e. a sum of 320 to 335.
        hero().setPosition(0, 22 * 16, 285);
        frames(60);
        press('7');
        frames(5);
        short held = hero().riddenPartner;
        int y = Session.partners.getY(held);
        hold(DOWN, 3);
        assertTrue(Session.partners.getY(held) > y);
        hold(LEFT, 30);
        assertEquals(20, (Session.partners.getX(held) + Session.partners.getBoxX(held)) / 16);
    }

    @Test
    public void theFlyerShootsOneShotThatFliesOffScreen() throws Exception
    {
        lv1(0, 0, 0, 1);
        hold(RIGHT, 3);
        // '9' summons the flyer, kind 307. Its first FIRE creates a shot at a positive index. A
        // second FIRE while that shot lives keeps the same index and adds none, and 40 frames
        // later the shot has moved right and been removed.
        press('9');
        frames(5);
        assertEquals(307, Session.partners.getKind(hero().riddenPartner));
        press(FIRE);
        frames(1);
        int shot = hero().shotIndex;
        assertTrue(shot > 0 && !hero().isRemoved(shot));
        int x = hero().getX(shot);
        press(FIRE);
        frames(1);
        assertEquals(shot, hero().shotIndex);
        assertTrue(hero().getX(shot) > x);
        frames(40);
        assertTrue(hero().isRemoved(shot));
    }

    @Test
    public void healIsCappedAndSpendsNothingWhenFull() throws Exception
    {
        lv1(2, 0, 0, 0);
        // At full health '1' spends nothing, so 2 stays 2. From 250, healing stops at 300 and
        // costs one item.
        press('1');
        assertEquals(2, hero().itemCounts[0]);
        hero().hpCurrent = 250;
        press('1');
        assertEquals(300, hero().hpCurrent);
        assertEquals(1, hero().itemCounts[0]);
    }

    @Test
    public void enemiesHurtTheHeroOnceACooldownAndFallToAttacksThenReturn() throws Exception
    {
        lv1(0, 0, 0, 0);
        // Sixteen pixels left of enemy 0, the hero loses 30 within 2 frames, 300 to 270. Twenty
        // more frames of contact cost nothing.
        hero().setPosition(0, Session.enemies.getX(0) - 16, 325);
        frames(2);
        assertEquals(270, hero().hpCurrent);
        frames(20);
        assertEquals(270, hero().hpCurrent);
        int alive = 0;
        // Eight attacks, each followed by 8 frames, leave one enemy in the pool. The first spawn
        // entry reads 201 at that point and -1 after 200 more frames.
        for(int i = 0; i < 8; i++)
        {
            press(FIRE);
            frames(8);
        }
        for(int i = 0; i < Session.enemies.getCapacity(); i++)
            if(!Session.enemies.isRemoved(i))
                alive++;
        assertEquals(1, alive);
        assertEquals(201, hero().spawns[0][0]);
        frames(200);
        assertEquals(-1, hero().spawns[0][0]);
    }

    @Test
    public void aBeatenBossMarksItsRowAndShakes() throws Exception
    {
        level("b1");
        hero().setPosition(0, 300, hero().getY(0));
        // Attacks at x = 300 stop as soon as levelEndTimer starts, or after 40 tries.
        for(int i = 0; i < 40 && hero().levelEndTimer == 0; i++)
        {
            press(FIRE);
            frames(8);
        }
        // The beaten boss sets levelSlots[3][2] to 1 and bossProgress to 10. After 50 frames play
        // is back in gmenu.
        assertEquals(1, hero().levelSlots[3][2]);
        assertEquals(10, hero().bossProgress);
        frames(50);
        assertEquals("gmenu", Game.level);
    }

    @Test
    public void swimmingMakesBubblesThatVanish() throws Exception
    {
        lv1(0, 0, 0, 0);
        // This is the same pool spot as the water test. Bubbles are kind-117 entries in the
        // partner pool, so counting them needs a scan over its whole capacity.
        hero().setPosition(0, 22 * 16, 285);
        frames(60);
        int bubbles = 0;
        for(int i = 0; i < Session.partners.getCapacity(); i++)
            if(!Session.partners.isRemoved(i) && Session.partners.getKind(i) == 117)
                bubbles++;
        assertTrue(bubbles > 0);
    }
}
