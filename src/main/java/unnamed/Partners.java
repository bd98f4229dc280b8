package unnamed;

import com.action.ActorGroup;
import com.action.Backdrop;

/**
 * The partners: wild ones from the map (state 0), the one the hero summons and rides, and the
 * bubbles (117) that rise in water. Each moves by its state's animation and is stopped by walls.
 */
public final class Partners extends ActorGroup
{
    public void updateAi(int i)
    {
        Hero hero = Session.hero;
        short kind = getKind(i);
        if(kind == 117)
            return;
        if(getState(i) == 0)
        {
            if(Game.touches(hero, 0, this, i, 0))
                hero.selectedPartner = (short)i;
            else
            if(hero.selectedPartner == i && !hero.memoryActive)
                hero.selectedPartner = -1;
            return;
        }
        if(hero.riddenPartner == -1 && hero.getState(0) == hero.stateRide)
            hero.riddenPartner = (short)i;
        int left = getX(i) + getBoxX(i);
        int right = left + getBoxWidth(i) - 1;
        int top = getY(i) + getBoxY(i);
        int feet = top + getBoxHeight(i);
        boolean supported = Game.solid(left, feet) || Game.solid(right, feet) || Backdrop.getTile(getX(i), feet) == 3;
        if(kind != 305 && getSpeedY(i) > 0 && supported)
        {
            setPosition(i, getX(i), feet / 16 * 16 - getBoxHeight(i) - getBoxY(i));
            if(getState(i) == 12 || getState(i) == 20)
                setState(i, kind == 301 ? 9 : 8, 0);
        } else
        if(kind != 305 && getSpeedY(i) < 0 && (Game.solid(left, top) || Game.solid(right, top)))
            setPosition(i, getX(i), (top / 16 + 1) * 16 - getBoxY(i));
        else
        if(kind != 305 && !supported && (getState(i) == 8 || getState(i) == 9))
            setState(i, kind == 301 ? 12 : 20, 0);
        // A 305 is summoned at the hero's top, which in a shallow pool lies above the surface:
        // there it sinks until its middle is in the water.
        if(kind == 305 && Backdrop.getTile(getX(i), getY(i) + getBoxY(i) + getBoxHeight(i) / 2) != 2 && !supported)
            setPosition(i, getX(i), getY(i) + 4);
        // Last frame's move along x is undone where it ran into a wall; a 305 stays in water.
        top = getY(i) + getBoxY(i);
        int edge = getSpeedX(i) > 0 ? right : left;
        if(Game.solid(edge, top) || Game.solid(edge, top + getBoxHeight(i) - 1) || kind == 305 && Backdrop.getTile(getX(i), top + getBoxHeight(i) / 2) != 2)
            setPosition(i, getX(i) - getSpeedX(i), kind == 305 ? getY(i) - getSpeedY(i) : getY(i));
        // A 307 shooting (7 on the ground, 11 in the air) fires one shot while none is alive.
        if(kind == 307 && (getState(i) == 7 || getState(i) == 11) && (hero.shotIndex == -1 || hero.isRemoved(hero.shotIndex)))
            hero.spawn(getX(i), getY(i) + 8, (short)309, (byte)0, (byte)0, isFlipped(i), "", (byte)0, (byte)0, (byte)0);
    }
}
