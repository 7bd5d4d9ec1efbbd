/**
 * Per-unit stats keyed by id and level, plus the experience table by level.
 */
public final class LevelStats {

    /**
     * Only ids 0 to 3 get values; any other id leaves the actor unchanged. Fields scale with
     * level, so id 0 with level 2 gets maxHp 18, attack 16 and defense 6.
     */
    public static void applyLevelStats(Actor actor) {
        switch (actor.id) {
            case 0:
                actor.maxHp = 12 + (3 * actor.level);
                // hp starts equal to maxHp.
                actor.hp = actor.maxHp;
                // The byte cast wraps past 127; for id 0 that happens from level 40 up.
                actor.attack = (byte) (10 + (3 * actor.level));
                actor.defense = (byte) (2 + (2 * actor.level));
                actor.moveRange = 4;
                actor.nextLevelExp = getLevelExp(actor.level);
                actor.minRange = 1;
                actor.maxRange = 3;
                return;
            case 1:
                actor.maxHp = 12 + (4 * actor.level);
                actor.hp = actor.maxHp;
                actor.attack = (byte) (8 + (3 * actor.level));
                actor.defense = (byte) (3 + (3 * actor.level));
                actor.moveRange = 3;
                actor.nextLevelExp = getLevelExp(actor.level);
                actor.minRange = 1;
                actor.maxRange = 1;
                return;
            case 2:
                actor.maxHp = 14 + (4 * actor.level);
                actor.hp = actor.maxHp;
                actor.attack = (byte) (10 + (4 * actor.level));
                actor.defense = (byte) (2 + (2 * actor.level));
                actor.moveRange = 3;
                actor.nextLevelExp = getLevelExp(actor.level);
                actor.minRange = 1;
                actor.maxRange = 1;
                return;
            case 3:
                actor.maxHp = 10 + (2 * actor.level);
                actor.hp = actor.maxHp;
                actor.attack = (byte) (12 + (4 * actor.level));
                actor.defense = (byte) (2 + (2 * actor.level));
                actor.moveRange = 3;
                actor.nextLevelExp = getLevelExp(actor.level);
                actor.minRange = 1;
                actor.maxRange = 3;
                return;
            default:
                return;
        }
    }

    /**
     * Levels 1 to 9 return rising thresholds; level 0, negative levels and levels from 10 up
     * return 0.
     */
    public static int getLevelExp(byte level) {
        switch (level) {
            case 1:
                return 70;
            case 2:
                return 120;
            case 3:
                return 200;
            case 4:
                return 320;
            case 5:
                return 490;
            case 6:
                return 720;
            case 7:
                return 1020;
            case 8:
                return 1400;
            case 9:
                return 1870;
            default:
                return 0;
        }
    }
}
