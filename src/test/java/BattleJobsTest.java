/*
 * Plays through the chapters by driving a Phone with key presses and frame steps, then checks the
 * results in BattleScreen and GameCanvas statics, map cells, actor fields and the saved "Game"
 * record. Each test builds its own Phone and reaches a battle through newGame, continueAt or the
 * menu. Private fields are read through Phone.field. Job11 also rewrites a loaded clip table so
 * that it can exercise AttackExchange's hit timing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 9-18: the chapters as a player plays them, on the chapter maps that ship. */
public class BattleJobsTest {

    @Test
    public void job09IntroLoadsTheChapterAndRunsTheOpeningDialog() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        phone.press(Phone.OK);
        BattleScreen battle = GameCanvas.engine;
        assertEquals(Phone.TITLE, BattleScreen.currentState);
        phone.battleUntil(Phone.DIALOG);
        assertEquals(0, battle.map.entities[battle.map.playerIndex].id);
        assertEquals(GameText.TUTORIAL_LINES[0], Phone.field(phone.canvas.textPanel, "text"));
        assertEquals(11, Phone.field(battle, "portraitIndex"));
        // Paging through every page of the first tutorial line moves the panel on to the second
        // line, while the state stays DIALOG.
        phone.press(Phone.OK, phone.canvas.textPanel.getPageCount());
        assertEquals(Phone.DIALOG, BattleScreen.currentState);
        assertEquals(GameText.TUTORIAL_LINES[1], Phone.field(phone.canvas.textPanel, "text"));
        phone.battleUntil(Phone.BANNER);
        assertEquals(1, BattleScreen.turnCount);
        phone.battleUntil(Phone.MAP);
        // the map under the camera at (0, 68): a wall on tile (5, 5), grass on (3, 3)
        assertEquals(0x5a5a5a, Phone.rgb(GameCanvas.offscreenImage, 130, 60));
        assertEquals(0x46963c, Phone.rgb(GameCanvas.offscreenImage, 80, 10));
    }

    @Test
    public void job10PlayerMovesAUnitAndFinishesItsTurn() throws Exception {
        Phone phone = new Phone();
        BattleScreen battle = phone.newGame();
        Animation cursor = battle.map.player;
        Actor hero = battle.map.entities[0];
        // The cursor starts on tile (2, 9), the same tile the hero occupies, as cells[2][9]
        // emptying after the move shows.
        assertEquals(2, cursor.baseX);
        assertEquals(9, cursor.baseY);
        phone.press(Phone.RIGHT);
        assertEquals(3, cursor.baseX);
        phone.press(Phone.LEFT);
        phone.press(Phone.OK);
        assertArrayEquals(GameText.FIGHT_MENU_ITEMS, battle.menuItems);
        phone.press(Phone.OK);
        assertEquals(2, hero.stage);
        // the soldier on (2, 6) blocks the third step
        phone.press(Phone.UP, 3);
        // Screen coordinates are tile * 24 + 12, the tile centre, so 180 means row 7: only two of
        // the three UP presses moved the hero.
        assertEquals(7 * 24 + 12, hero.screenY);
        // BACK undoes the move: screenY returns to row 9 (228) and stage drops from 2 back to 1.
        phone.press(Phone.BACK);
        assertEquals(9 * 24 + 12, hero.screenY);
        assertEquals(1, hero.stage);
        phone.press(Phone.OK);
        phone.press(Phone.OK);
        phone.press(Phone.RIGHT);
        phone.press(Phone.OK);
        assertArrayEquals(GameText.ACTION_MENU_ITEMS, battle.menuItems);
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        assertEquals(5, hero.stage);
        // cells is indexed [column][row] and holds the occupant's id, or -1 for an empty tile; the
        // hero, id 0, has moved from column 2 to column 3.
        assertEquals(0, battle.map.cells[3][9].id);
        assertEquals(-1, battle.map.cells[2][9].id);
        // an enemy shows its info, an empty tile the pause menu
        phone.press(Phone.LEFT);
        phone.press(Phone.UP, 3);
        phone.press(Phone.OK);
        assertEquals(Phone.INFO, BattleScreen.currentState);
        phone.press(Phone.BACK);
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        assertEquals(Phone.SELECT_MENU, BattleScreen.currentState);
    }

    @Test
    public void job11ExchangeWithAnimationAppliesDamageOnceAndDefeats() throws Exception {
        Phone phone = new Phone();
        BattleScreen battle = phone.newGame();
        Actor hero = battle.map.entities[0];
        Actor soldier = battle.map.entities[1];
        // Setting maxHp as well as hp to 30 keeps paintPanel's bar width, 42 * hp / maxHp, within
        // 42, and makes sure the soldier survives the first hit.
        soldier.maxHp = soldier.hp = 30;
        phone.press(Phone.OK);
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        assertEquals(1, battle.activeUnit);
        phone.press(Phone.OK);
        phone.battleUntil(Phone.SELECT);
        // A positive panel phase means AttackExchange is still counting down its nine-frame
        // opening wipe, so the table edit below lands before any clip frame plays.
        assertTrue(battle.panel.phase > 0);
        // the hero's hit entry lasts two ticks here; the hit still lands once
        TableLoader clips = (TableLoader) Phone.field(battle.panel, "clips");
        Object heroTable = ((Object[]) Phone.field(clips, "tables"))[0];
        // findIndex(0, 2) finds the hero's type-2 clip, the attack clip that state 0 starts.
        // Spacing the keys 0, 2, 4… makes each entry last two ticks, so frameIdx equals frameEnd -
        // 5 on two updates in a row, and only the subState guard keeps the damage from landing
        // twice.
        short[] keys = ((short[][]) Phone.field(heroTable, "tableEntryKeys"))[clips.findIndex(0, 2)];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (short) (2 * i);
        }
        // Chapter 0 is below 4, so start loaded the "battle1" background.
        assertEquals(0x5a8c46, Phone.rgb((Image) Phone.field(battle.panel, "battleImage"), 0, 0));
        phone.battleUntil(Phone.MAP);
        // One hit of attack minus defense, written here as 13 - 2, leaves 19. A second hit would
        // have left 8.
        assertEquals(30 - (13 - 2), soldier.hp);
        assertEquals(10, hero.exp);

        phone.endTurn();
        // Without battle scenes the exchange animates the map actors: the foe gets animation 17,
        // and damage applies when its animType becomes 1.
        GameCanvas.battleScenes = false;
        soldier.hp = 5;
        phone.press(Phone.OK);
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        phone.press(Phone.OK);
        phone.battleUntil(Phone.SELECT);
        phone.frames(2);
        assertEquals(17, soldier.animType);
        phone.battleUntil(Phone.MAP);
        // The damage exceeds the 5 hp left, and Math.max in the exchange clamps hp at 0.
        assertEquals(0, soldier.hp);
        // A defeated foe gives its full exp value, but a survivor gives only half (foe.exp >> 1).
        // The hero goes from 10 here to 30, a gain twice the first.
        assertEquals(30, hero.exp);
        phone.frames(5);
        assertEquals(0, soldier.stage);
        // screenX / 24 and screenY / 24 turn the centre coordinates back into tile indices. Stage
        // 0 together with an empty cell shows that the soldier was removed from the map.
        assertEquals(-1, battle.map.cells[soldier.screenX / 24][soldier.screenY / 24].id);
    }

    @Test
    public void job12EnemiesWalkTowardTheNearestUnitAndAttackInRange() throws Exception {
        Phone phone = new Phone();
        BattleScreen battle = phone.newGame();
        Actor hero = battle.map.entities[0];
        Actor near = battle.map.entities[1];
        Actor far = battle.map.entities[2];
        phone.endTurn();
        // One endTurn call moves turnCount from the starting value of 1 (see job09) to 3.
        assertEquals(3, BattleScreen.turnCount);
        assertEquals(2 * 24 + 12, near.screenX);
        assertEquals(8 * 24 + 12, near.screenY);
        assertEquals(1, battle.map.cells[2][8].id);
        // The hero took one hit, written as attacker's attack 8 minus the hero's defense 4.
        assertEquals(15 - (8 - 4), hero.hp);
        // This is the Manhattan distance in tiles from (7, 3). For example, screenX 60 gives 60 /
        // 24 = 2.
        int farSteps = Math.abs(far.screenX / 24 - 7) + Math.abs(far.screenY / 24 - 3);
        assertEquals(3, farSteps);
    }

    @Test
    public void job13UnitsOnRecoverTilesRegainThirtyPercent() throws Exception {
        Phone phone = new Phone();
        BattleScreen battle = phone.newGame();
        Actor hero = battle.map.entities[0];
        hero.hp = 5;
        phone.press(Phone.OK);
        phone.press(Phone.OK);
        phone.press(Phone.RIGHT, 3);
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        // Cell value 3 marks the recover tile the hero ended on.
        assertEquals(3, battle.map.getCell(5, 10));
        phone.endTurn();
        // Integer arithmetic: 15 * 3 / 10 is 45 / 10 = 4, so the hero ends on 9. Thirty percent of
        // maxHp 15 is rounded down.
        assertEquals(5 + 15 * 3 / 10, hero.hp);
    }

    @Test
    public void job14PauseMenuContinuesOpensSettingsHelpAndQuits() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        phone.press(Phone.RIGHT);
        phone.press(Phone.OK);
        assertEquals(Phone.SELECT_MENU, BattleScreen.currentState);
        phone.press(Phone.OK);
        assertEquals(Phone.MAP, BattleScreen.currentState);

        phone.press(Phone.OK);
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_OPTIONS, GameCanvas.state);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.canvas.subMenuIndex);
        phone.press(Phone.RIGHT);
        phone.press(Phone.OK);
        assertEquals(4, new SaveStore("Game").loadRecord(1)[0]);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);
        assertEquals(Phone.SELECT_MENU, BattleScreen.currentState);

        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_HELP, GameCanvas.state);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);

        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_QUIT_CONFIRM, GameCanvas.state);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);
        phone.press(Phone.OK);
        phone.press(Phone.LEFT);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
        assertFalse(GameCanvas.gameRunning);
    }

    @Test
    public void job15ChapterWonRunsTheEndScriptSavesAndStartsTheNext() throws Exception {
        Phone phone = new Phone();
        BattleScreen battle = phone.newGame();
        battle.map.entities[2].stage = 0;
        phone.attack();
        phone.battleUntil(Phone.TURN_END);
        phone.battleUntil(Phone.DIALOG);
        assertEquals(11, Phone.field(battle, "portraitIndex"));
        phone.battleUntil(Phone.TITLE);
        assertEquals(1, BattleScreen.chapter);
        byte[] saved = new SaveStore("Game").loadRecord(1);
        // Record layout, as job01 and job04 also use it: byte 0 volume, byte 2 chapter, byte 3
        // level, byte 4 exp. Here that is chapter 1 at level 1 with 20 exp.
        assertEquals(3, saved[0]);
        assertEquals(1, saved[2]);
        assertEquals(1, saved[3]);
        assertEquals(20, saved[4]);
        phone.battleUntil(Phone.MAP);
        assertEquals(2, battle.map.entities[1].id);
    }

    @Test
    public void job16HeroFallingOnTheEnemyTurnLosesToTheMenu() throws Exception {
        Phone phone = new Phone();
        BattleScreen battle = phone.newGame();
        // With 1 hp left, any hit takes the hero down, because damage is never below 1.
        battle.map.entities[0].hp = 1;
        phone.press(Phone.RIGHT);
        phone.press(Phone.OK);
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        phone.battleUntil(Phone.LOSE);
        assertEquals(0, battle.map.entities[0].stage);
        phone.press(Phone.OK, phone.canvas.textPanel.getPageCount());
        phone.frames(30);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
        assertFalse(GameCanvas.gameRunning);
    }

    @Test
    public void job17LastChapterWonShowsTheEndingAndReturnsToTheMenu() throws Exception {
        Phone phone = new Phone();
        BattleScreen battle = phone.continueAt(6);
        for (int i = 0; i < battle.map.entityCount; i++) {
            if (battle.map.entities[i].faction == 1) {
                // Stage 0 is the state a defeated actor is left in (see job11), so clearing every
                // faction-1 actor wins the last chapter.
                battle.map.entities[i].stage = 0;
            }
        }
        phone.battleUntil(Phone.WIN);
        assertEquals(GameText.ENDING_TEXT, Phone.field(phone.canvas.textPanel, "text"));
        phone.frames(90);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
    }

    @Test
    public void job18ScriptQueuesAnAmbushThatAppearsOnTurnThree() throws Exception {
        Phone phone = new Phone();
        BattleScreen battle = phone.continueAt(3);
        Actor ambusher = battle.map.entities[7];
        assertEquals(11, ambusher.id);
        // The ambusher is already in the entity list at stage 0, and it only appears when the turn
        // count reaches 3.
        assertEquals(0, ambusher.stage);
        phone.endTurn();
        assertEquals(3, BattleScreen.turnCount);
        assertEquals(1, ambusher.stage);
        assertEquals(1, battle.map.entities[8].stage);
    }
}
