/**
 * Per-unit sprite and position setup keyed by id, plus the experience table by level.
 */
public final class LevelStats {

    /**
     * Only ids 0 to 3 get values; any other id leaves the actor unchanged. Fields scale with
     * direction, so id 0 with direction 2 gets tileX 18, sheetRow 16 and mirror 6.
     */
    public static void applyLevelStats(Actor actor) {
        switch (actor.id) {
            case 0:
                actor.tileX = 12 + (3 * actor.direction);
                // logicX starts equal to tileX.
                actor.logicX = actor.tileX;
                // The byte cast wraps past 127; for id 0 that happens from direction 40 up.
                actor.sheetRow = (byte) (10 + (3 * actor.direction));
                actor.mirror = (byte) (2 + (2 * actor.direction));
                actor.sheetCol = 4;
                actor.renderDepth = getLevelExp(actor.direction);
                actor.flag = 1;
                actor.paletteIndex = 3;
                return;
            case 1:
                actor.tileX = 12 + (4 * actor.direction);
                actor.logicX = actor.tileX;
                actor.sheetRow = (byte) (8 + (3 * actor.direction));
                actor.mirror = (byte) (3 + (3 * actor.direction));
                actor.sheetCol = 3;
                actor.renderDepth = getLevelExp(actor.direction);
                actor.flag = 1;
                actor.paletteIndex = 1;
                return;
            case 2:
                actor.tileX = 14 + (4 * actor.direction);
                actor.logicX = actor.tileX;
                actor.sheetRow = (byte) (10 + (4 * actor.direction));
                actor.mirror = (byte) (2 + (2 * actor.direction));
                actor.sheetCol = 3;
                actor.renderDepth = getLevelExp(actor.direction);
                actor.flag = 1;
                actor.paletteIndex = 1;
                return;
            case 3:
                actor.tileX = 10 + (2 * actor.direction);
                actor.logicX = actor.tileX;
                actor.sheetRow = (byte) (12 + (4 * actor.direction));
                actor.mirror = (byte) (2 + (2 * actor.direction));
                actor.sheetCol = 3;
                actor.renderDepth = getLevelExp(actor.direction);
                actor.flag = 1;
                actor.paletteIndex = 3;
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
