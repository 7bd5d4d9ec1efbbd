/*
 * Checks the game's rules by calling its classes directly: key mapping, text paging, animation
 * tables, the script queue, reach and paths, map loading, targeting, damage, experience and saved
 * progress. Most tests first build a Phone, which starts the headless emulator with an empty
 * record store, and many continue to the first player turn of a new game. The tests then overwrite
 * static game fields such as GameCanvas.state or BattleScreen.turnCount themselves, so each
 * assertion depends on the setup lines just above it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, each group through the game's own classes. */
public class RulesTest {

    @Test
    public void keyMapFoldsArrowsKeypadAndSoftKeys() {
        // Each pair is a raw key code and the game key it should become: the arrow codes and
        // keypad digits 2, 8, 4 and 6 fold together, the soft keys give 10 and 3, keypad 5 gives
        // 5, and '#' (35) passes through unchanged.
        int[][] pairs = {{-1, 2}, {50, 2}, {-2, 8}, {56, 8}, {-3, 4}, {52, 4}, {-4, 6}, {54, 6},
            {-6, 10}, {-7, 3}, {53, 5}, {35, 35}};
        for (int[] pair : pairs) {
            assertEquals(pair[1], KeyMap.mapKeyCode(pair[0]));
        }
        // The centre key -5 depends on the screen: it acts as 10 in the main menu but as 5 during
        // a battle.
        GameCanvas.state = GameCanvas.STATE_MAIN_MENU;
        assertEquals(10, KeyMap.mapKeyCode(-5));
        GameCanvas.state = GameCanvas.STATE_GAME;
        assertEquals(5, KeyMap.mapKeyCode(-5));
    }

    @Test
    public void textBreaksLinesAndPagesAndWrapsByWidth() throws Exception {
        // The Phone is built only to start the emulator before fonts and images are used.
        new Phone();
        Font font = Font.getFont(64, 0, 0);
        // Line height is the font height plus 2, so three lines are 3 * line.
        int line = font.getHeight() + 2;
        TextPaginator text = new TextPaginator();
        text.setSize(170, 200);
        // "/n" ends a line and "/p" ends a page, so three lines fall on two pages.
        text.setText("one/ntwo/pthree/n");
        assertEquals(2, text.getPageCount());
        assertEquals(3 * line, text.getTextHeight());
        // The width fits "word word " plus a margin of 5 and the height fits two lines plus 2, so
        // five words wrap two per line into three lines and two pages.
        text.setSize(font.stringWidth("word word ") + 5, 2 * line + 2);
        text.setText("word word word word word");
        assertEquals(3 * line, text.getTextHeight());
        assertEquals(2, text.getPageCount());
        // a word wider than a line breaks before the letter that overflows: 3, 3 and 1 letters
        text.setSize(3 * font.stringWidth("m") + 5, 200);
        text.setText("mmmmmmm");
        assertEquals(3 * line, text.getTextHeight());
        // Empty text still counts one page, and drawing that page must not throw.
        text.setText("");
        assertEquals(1, text.getPageCount());
        text.drawPage(Image.createImage(176, 220).getGraphics(), 0, 0, 0, 0);
    }

    @Test
    public void findEntryTakesTheLastKeyNotAfterTheTime() throws Exception {
        new Phone();
        TableLoader tables = new TableLoader();
        tables.load(1, new short[] {101});
        // the cursor's clip 1 has keys 0, 4 and 8
        int clip = tables.findIndex(0, 1);
        // Key times 0, 4 and 8: time 5 picks entry 1 because 4 is the last key not after it, 12
        // picks entry 2, and -1 comes before every key, giving -1.
        assertEquals(0, tables.findEntry(0, clip, 0));
        assertEquals(1, tables.findEntry(0, clip, 5));
        assertEquals(2, tables.findEntry(0, clip, 12));
        assertEquals(-1, tables.findEntry(0, clip, -1));
        // the next set keeps the table and image it shares with this one
        Object cursor = ((Object[]) Phone.field(tables, "tables"))[0];
        // Set 2 lists table 101 second, so the table held for set 1 moves into slot 1 as the same
        // object.
        tables.load(2, new short[] {0, 101});
        assertSame(cursor, ((Object[]) Phone.field(tables, "tables"))[1]);
        Image screen = Image.createImage(176, 220);
        tables.drawFrame(screen.getGraphics(), 88, 110, 1, clip, 0);
        assertEquals(0xffe600, Phone.rgb(screen, 80, 98));
    }

    @Test
    public void scriptChainsQueuesAndWaitsForTheTurn() throws Exception {
        BattleScreen battle = new Phone().newGame();
        // The queue is built over the new battle before any task is added.
        new TaskQueue(battle);
        // Arguments are parent id, child id, turn and event: the child waits for turn 3, and the
        // queue task's action 7 names the queued task's parent.
        EntityAttributes parent = task(0, 5, 0, 0);
        EntityAttributes child = task(5, -1, 3, 0);
        EntityAttributes never = task(0, -1, 0, -1);
        EntityAttributes queue = task(0, -1, 0, -4);
        queue.actionId = 7;
        EntityAttributes queued = task(7, -1, 0, 0);
        TaskQueue.enqueue(parent);
        TaskQueue.enqueue(child);
        TaskQueue.enqueue(never);
        TaskQueue.enqueue(queue);
        TaskQueue.enqueue(queued);
        TaskQueue.runFromStart();
        TaskQueue.update();
        // A task's visible goes from 1 to 2 when it runs; the task with event -1 never runs.
        assertEquals(2, parent.visible);
        assertEquals(2, queue.visible);
        assertEquals(1, never.visible);
        // children queued in this pass run in the next one
        assertEquals(1, queued.visible);
        TaskQueue.update();
        assertEquals(2, queued.visible);
        assertEquals(1, child.visible);
        assertTrue(TaskQueue.isIdle());
        // Until turnCount reaches the child's turn 3 the queue reports idle and the child does not
        // run.
        BattleScreen.turnCount = 3;
        assertFalse(TaskQueue.isIdle());
        TaskQueue.update();
        assertEquals(2, child.visible);
        // a child that no task takes as its parent ends the chain
        TaskQueue.enqueue(task(8, 9, 0, -5));
        TaskQueue.enqueueIfValid(8);
        assertNull(TaskQueue.popNext(0));
    }

    /**
     * Fills only the four fields these tests vary; everything else keeps its default.
     */
    private static EntityAttributes task(int parent, int child, int turn, int event) {
        EntityAttributes task = new EntityAttributes();
        task.triggerId = (short) parent;
        task.nextId = (short) child;
        task.turn = turn;
        task.type = (byte) event;
        return task;
    }

    @Test
    public void reachGoesAroundWallsAndUnitsAndThePathEndsBesideTheTarget() throws Exception {
        BattleScreen battle = new Phone().newGame();
        Cell[][] cells = battle.map.cells;
        // Coordinates are tile * 24 + 12, the pixel centre of a tile, so this floods from tile (5,
        // 7) with range 10: (5, 5) stays -1 while (5, 3) needs 6 steps.
        battle.floodReach(5 * 24 + 12, 7 * 24 + 12, 10);
        assertEquals(-1, cells[5][5].distance);
        assertEquals(6, cells[5][3].distance);
        // From (2, 9) with range 4, tiles (2, 6) and (2, 5) read -2, while (6, 9) is exactly 4
        // steps away.
        battle.floodReach(2 * 24 + 12, 9 * 24 + 12, 4);
        assertEquals(-2, cells[2][6].distance);
        assertEquals(-2, cells[2][5].distance);
        assertEquals(4, cells[6][9].distance);
        // Unit 1 walks toward unit 0; a path of two steps ending at row 8 stops beside the target
        // instead of on it.
        battle.selectedUnit = 1;
        battle.activeUnit = 0;
        battle.computePath();
        assertEquals(2, battle.pathLength);
        assertArrayEquals(new int[] {7, 8}, battle.pathY);
        // the walker's own minimum range picks the ring: with 2 it stops a tile earlier
        battle.map.entities[1].minRange = 2;
        battle.computePath();
        assertArrayEquals(new int[] {7}, battle.pathY);
    }

    @Test
    public void mapsKeepNpcAttributesWrapLayersAndSurviveAMissingFile() throws Exception {
        new Phone().newGame();
        StageMap map = new StageMap();
        // Stage 9 holds one NPC whose trigger, type and target must come through the load
        // unchanged.
        map.load(9);
        assertEquals(1, map.npcCount);
        assertEquals(5, map.npcs[0].triggerId);
        assertEquals(-5, map.npcs[0].type);
        assertEquals(2, map.npcs[0].targetId);
        // a wrapped layer repeats whole layer widths and heights to the left and above
        map.level.setWrap(0, true, true);
        // The scroll of -8 and -10 tiles lies wholly outside the layer, so the pixel at (5, 5) is
        // drawn only through wrapping.
        map.level.cacheTiles(0, -8 * 24, -10 * 24);
        Image screen = Image.createImage(176, 220);
        map.paint(screen.getGraphics(), 0, -8 * 24, -10 * 24);
        assertEquals(0x46963c, Phone.rgb(screen, 5, 5));
        // Loading resource 99 must not throw, and the level keeps its 8 columns.
        map.level.loadResource(99);
        assertEquals(8, map.level.mapCols);
    }

    @Test
    public void targetsCycleAmongLivingEnemiesInRange() throws Exception {
        BattleScreen battle = new Phone().newGame();
        Actor far = battle.map.entities[2];
        battle.selectedUnit = 0;
        // At first only unit 1 is in range, so both the start and unit 1 lead to unit 1.
        assertEquals(1, battle.findNextUnit(0));
        assertEquals(1, battle.findNextUnit(1));
        // Moving unit 2 to tile (4, 9) brings it into range, and the cycle goes 1, 2, 1.
        far.screenX = 4 * 24 + 12;
        far.screenY = 9 * 24 + 12;
        assertEquals(2, battle.findNextUnit(1));
        assertEquals(1, battle.findNextUnit(2));
        // With stage 0 unit 1 no longer counts as a target, leaving unit 2 alone.
        battle.map.entities[1].stage = 0;
        assertEquals(2, battle.findNextUnit(2));
        far.screenX = 9 * 24 + 12;
        // With no target in range the result is 0.
        assertEquals(0, battle.findNextUnit(0));
    }

    @Test
    public void damageHasAFloorAndTerrainAndExperienceLevelsUp() throws Exception {
        BattleScreen battle = new Phone().newGame();
        Actor hero = battle.map.entities[0];
        Actor soldier = battle.map.entities[1];
        // Turning off battle scenes lets the exchange finish on the panel alone.
        GameCanvas.battleScenes = false;
        soldier.hp = 99;
        // attack 13 against defence 2; terrain 1 on both sides cancels out
        assertEquals(11, exchange(hero, soldier, 1, 1));
        // The attacker's terrain adds and the defender's subtracts: 13 + 2 - 2 - 1 = 12.
        assertEquals(13 + 2 - 2 - 1, exchange(hero, soldier, 2, 1));
        soldier.defense = 50;
        // Defence 50 would push damage below zero; the floor keeps it at 1.
        assertEquals(1, exchange(hero, soldier, 0, 0));
        // half the soldier's 20 for each hit
        assertEquals(30, hero.exp);
        // 65 plus 20 for the kill reaches the 70 needed, so the hero moves to level 2 with 15 left
        // over and 120 needed next.
        hero.exp = 65;
        soldier.hp = 1;
        exchange(hero, soldier, 0, 0);
        assertEquals(2, hero.level);
        assertEquals(65 + 20 - 70, hero.exp);
        assertEquals(120, hero.nextLevelExp);
        hero.level = 9;
        hero.nextLevelExp = LevelStats.getLevelExp((byte) 9);
        hero.exp = 1860;
        soldier.hp = 1;
        // 1860 plus 20 reaches level 10, where experience is reset to 0.
        exchange(hero, soldier, 0, 0);
        assertEquals(10, hero.level);
        assertEquals(0, hero.exp);
        // at the top level the bar stays empty and the level stats are not applied again
        hero.hp = 5;
        soldier.hp = 1;
        exchange(hero, soldier, 0, 0);
        assertEquals(5, hero.hp);
        assertEquals(0, Phone.field(GameCanvas.engine.panel, "expDisplay"));
    }

    /** One exchange without battle animation, on the game's own panel; returns the damage dealt. */
    private static int exchange(Actor ally, Actor foe, int allyTerrain, int foeTerrain) {
        int before = foe.hp;
        AttackExchange panel = GameCanvas.engine.panel;
        Graphics screen = Image.createImage(176, 220).getGraphics();
        // The panel starts from the map and the loop ends once it sets the next state back to MAP.
        BattleScreen.prevState = Phone.MAP;
        BattleScreen.nextState = Phone.SELECT;
        panel.start(ally, foe, (byte) allyTerrain, (byte) foeTerrain);
        while (BattleScreen.nextState != Phone.MAP) {
            foe.advanceAnimation();
            panel.update();
            panel.paint(screen, 0, 0);
        }
        // Damage is read as the foe's hp lost, not from the panel.
        return before - foe.hp;
    }

    @Test
    public void progressKeepsChapterLevelAndExperienceOfPlayerUnits() throws Exception {
        Phone phone = new Phone();
        BattleScreen battle = phone.newGame();
        Actor hero = battle.map.entities[0];
        hero.level = 3;
        hero.exp = 456;
        BattleScreen.chapter = 4;
        battle.saveProgress();
        byte[] saved = new SaveStore("Game").loadRecord(1);
        // Byte 0 is 3, the chapter sits at byte 2 and the hero's level at byte 3; exp 456 is
        // stored low byte first as 200 and 1, since 1 * 256 + 200 = 456.
        assertArrayEquals(new byte[] {3, 0, 4, 3, (byte) 200, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, saved);
        hero.level = 1;
        hero.exp = 0;
        battle.loadProgress();
        assertEquals(3, hero.level);
        assertEquals(456, hero.exp);
        // Maximum hp is recomputed from the restored level: 12 + 3 * 3 = 21.
        assertEquals(12 + 3 * 3, hero.maxHp);
        // With setting 3 at 0, loading leaves the hero's level as it was set.
        phone.canvas.settings[3] = 0;
        hero.level = 2;
        battle.loadProgress();
        assertEquals(2, hero.level);
    }
}
