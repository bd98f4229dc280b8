/*
 * Runs one enemy's frame, called per actor with its slot index: it first turns the enemy at a wall
 * or ledge, then adds up the damage taken this frame from a hero strike, hero shots and the ridden
 * partner. Damage puts the enemy in hit state 2 with a hit effect; without damage, touching the
 * hero or its ridden partner hurts the hero instead. At zero life the enemy is removed with a
 * death effect, and a boss ends the fight through Session.bossBeaten while a walker is queued to
 * respawn.
 */
package unnamed;

import com.action.ActorGroup;
import com.action.Backdrop;

/**
 * The enemies: walkers (201) and the bosses of b1, b2, b3 and boss (211-214). They walk and turn
 * at walls and ledges, hurt the hero on touch, and lose life to its attacks, to a ridden partner's
 * attacks and to shots.
 */
public final class Enemies extends ActorGroup
{
    /** The life a hero attack takes. */
    private static final int HERO_DAMAGE = 30;

    public void updateAi(int i)
    {
        Hero hero = Session.hero;
        ActorGroup partners = Session.partners;
        boolean boss = getKind(i) > 210;
        // A probe point just past the box on the facing side: 2 px left of it when flipped, 1 px
        // right otherwise; with x 100, boxX -8 and width 16 facing right it is 109.
        int front = getX(i) + (isFlipped(i) ? getBoxX(i) - 2 : getBoxX(i) + getBoxWidth(i) + 1);
        int feet = getY(i) + getBoxY(i) + getBoxHeight(i);
        // A wall 8 px above the feet, or no ground under the probe that is not a one-way platform,
        // turns the enemy.
        if(Game.solid(front, feet - 8) || !Game.solid(front, feet) && Backdrop.getTile(front, feet) != 3)
            setFlipped(i, !isFlipped(i));
        // While in hit state 2 the enemy neither takes nor deals damage.
        if(getState(i) == 2)
            return;
        int damage = 0;
        int heroState = hero.getState(0);
        // A reach of 20 widens the hero's box toward the side it faces.
        if((heroState == hero.stateStrike || heroState == hero.stateStrikeCombo || heroState == hero.stateJumpStrike) && Game.touches(hero, 0, this, i, 20))
            damage = HERO_DAMAGE;
        // Slot 0 of the hero group is the hero; slots from 1 are shots, and each one that lands
        // adds its damage and is used up.
        for(int shot = 1; shot < hero.getCapacity(); shot++)
            if(!hero.isRemoved(shot) && Game.touches(hero, shot, this, i, 0))
            {
                damage += Game.getAttribute(hero.getDataId(shot), 1);
                hero.setRemoved(shot, true);
            }
        int held = hero.riddenPartner;
        boolean ridden = held != -1 && !partners.isRemoved(held);
        // A ridden 301 hurts only from state 10 up, and a 305 only in states 6 and 8.
        if(ridden && Game.touches(partners, held, this, i, 0) && (partners.getKind(held) == 301 && partners.getState(held) >= 10 || partners.getKind(held) == 305 && (partners.getState(held) == 6 || partners.getState(held) == 8)))
            damage += Game.getAttribute(partners.getDataId(held), 1);
        if(damage > 0)
        {
            setLife(i, getLife(i) - damage);
            setState(i, 2, 0);
            Session.effects.spawn(getX(i), getY(i) + getBoxHeight(i) / 2, (short)100, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
        } else
        if(Game.touches(hero, 0, this, i, 0) || ridden && Game.touches(partners, held, this, i, 0))
        {
            hero.takeDamage(Game.getAttribute(getDataId(i), 1));
            if(boss)
                hero.startShake();
        }
        if(getLife(i) > 0)
            return;
        setRemoved(i, true);
        Session.effects.spawn(getX(i), getY(i) + getBoxHeight(i) / 2, (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
        if(boss)
        {
            Session.bossBeaten();
            return;
        }
        // Partner flag 0 marks the respawn row as an enemy.
        Game.queueRespawn(this, i, 0);
    }
}
