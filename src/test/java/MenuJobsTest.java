/*
 * Starts the game through a Phone and checks the canvas state machine from the logos through the
 * main menu and its screens, together with the settings record, music selection and pause
 * handling. Settings live in record 1 of the "Game" store, 15 bytes, where byte 0 is the volume
 * and a byte 1 of 1 turns battle scenes off. Some tests write that record themselves after
 * building a new Phone, and then open the menu so that the values are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-8, 19 and 20: start-up, the main menu and its screens, music, hide and show. */
public class MenuJobsTest {

    @Test
    public void job01StartShowsLogosLoadsAndWritesDefaultSettings() throws Exception {
        Phone phone = new Phone();
        int logoFrames = 0;
        while (GameCanvas.state != GameCanvas.STATE_TITLE) {
            phone.frames(1);
            if (GameCanvas.state == GameCanvas.STATE_INTRO_LOGO) {
                logoFrames++;
            }
        }
        // Logo1 for 16 frames, then the frame that finds no Logo2
        assertEquals(17, logoFrames);
        assertEquals(148, phone.canvas.progressWidth);
        byte[] written = new SaveStore("Game").loadRecord(1);
        // With no record present, start-up writes a default of 15 bytes: volume 3, with battle
        // scenes on.
        assertEquals(15, written.length);
        assertEquals(3, written[0]);
        assertTrue(GameCanvas.battleScenes);

        byte[] saved = new byte[15];
        saved[0] = 5;
        saved[1] = 1;
        phone = new Phone();
        // The record is written after the Phone is built but before menu(), and is still picked
        // up: volume 5, and byte 1 = 1 turns scenes off.
        new SaveStore("Game").saveRecord(1, saved);
        phone.menu();
        assertEquals(5, phone.canvas.volume);
        assertFalse(GameCanvas.battleScenes);
    }

    @Test
    public void job02MainMenuWrapsAndIgnoresKeysDuringTheWipe() throws Exception {
        Phone phone = new Phone();
        while (GameCanvas.state != GameCanvas.STATE_TITLE) {
            phone.frames(1);
        }
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
        phone.press(Phone.DOWN);
        // DOWN pressed while the menu's entry wipe is running is ignored, so menuIndex stays 0.
        assertEquals(0, phone.canvas.menuIndex);
        phone.frames(4);
        // GameCanvas.timer is negative during the wipe and reaches 0 once it is done, 11 frames
        // after entering the menu.
        assertTrue(GameCanvas.timer < 0);
        phone.frames(7);
        assertEquals(0, GameCanvas.timer);
        phone.press(Phone.UP);
        // UP from index 0 wraps to the last of six items, and DOWN wraps back.
        assertEquals(5, phone.canvas.menuIndex);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.canvas.menuIndex);
    }

    @Test
    public void job03NewGameScrollsTheStoryThenStartsChapterOne() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_CREDITS, GameCanvas.state);
        phone.frames(20);
        assertTrue(GameCanvas.timer < -5);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);
        assertEquals(0, BattleScreen.chapter);
        assertEquals(Phone.TITLE, BattleScreen.currentState);
    }

    @Test
    public void job04ContinueTellsTheStoryWithoutASaveAndRestoresTheSavedChapter() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_CREDITS, GameCanvas.state);

        phone = new Phone();
        // Chapter 3, level 5 and exp 40 sit in bytes 2, 3 and 4; Continue restores all three.
        byte[] record = {3, 0, 3, 5, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        new SaveStore("Game").saveRecord(1, record);
        phone.menu();
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);
        phone.battleUntil(Phone.MAP);
        Actor hero = GameCanvas.engine.map.entities[GameCanvas.engine.map.playerIndex];
        assertEquals(3, BattleScreen.chapter);
        assertEquals(5, hero.level);
        assertEquals(40, hero.exp);
        // Expected as 12 plus 3 per level, which gives 27 at level 5.
        assertEquals(12 + 3 * 5, hero.maxHp);
    }

    @Test
    public void job05SettingsApplySaveAndReturn() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_OPTIONS, GameCanvas.state);
        phone.frames(8);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
        assertFalse(GameCanvas.battleScenes);
        byte[] saved = new SaveStore("Game").loadRecord(1);
        // RIGHT raised the volume from the default 3 to 4, and RIGHT on the second row set byte 1
        // to 1, battle scenes off.
        assertEquals(4, saved[0]);
        assertEquals(1, saved[1]);
    }

    @Test
    public void job06HelpPagesAndGoesBack() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_HELP, GameCanvas.state);
        phone.frames(8);
        int pages = phone.canvas.textPanel.getPageCount();
        assertTrue(pages > 1);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.canvas.pageIndex);
        // Going left from page 1 by two pages wraps to the last page.
        phone.press(Phone.LEFT, 2);
        assertEquals(pages - 1, phone.canvas.pageIndex);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
    }

    @Test
    public void job07AboutShowsAndGoesBackToTheMenu() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        phone.press(Phone.UP, 2);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_ABOUT, GameCanvas.state);
        phone.press(Phone.OK);
        // OK is ignored until the screen has run for a few frames.
        assertEquals(GameCanvas.STATE_ABOUT, GameCanvas.state);
        phone.frames(8);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
    }

    @Test
    public void job08ExitSlidesThanksAndEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        assertEquals(GameCanvas.STATE_EXIT_LOGO, GameCanvas.state);
        // The exit screen keeps running through 25 frames, stops on the 26th, and then the MIDlet
        // context is gone.
        phone.frames(25);
        assertTrue(phone.canvas.running);
        phone.frames(1);
        assertFalse(phone.canvas.running);
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet()));
    }

    @Test
    public void job19MusicPicksTheTitleTrackThenTheBattleTrack() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        // The main menu plays track 1 with soundState 1; starting a new game drops soundState to 0
        // and selects track 0.
        assertEquals(1, Phone.field(GameCanvas.musicPlayer, "currentIndex"));
        assertEquals(1, phone.canvas.soundState);
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        assertEquals(0, phone.canvas.soundState);
        phone.press(Phone.OK);
        assertEquals(0, Phone.field(GameCanvas.musicPlayer, "currentIndex"));
        // chapter I's opening selects and plays track 0 through a -6 event
        GameCanvas.musicPlayer.selectTrack(1);
        phone.battleUntil(Phone.DIALOG);
        assertEquals(0, Phone.field(GameCanvas.musicPlayer, "currentIndex"));
        assertEquals(1, phone.canvas.soundState);

        phone = new Phone();
        // An all-zero record means volume 0, and the menu then starts with music disabled and
        // soundState 0.
        new SaveStore("Game").saveRecord(1, new byte[15]);
        phone.menu();
        assertFalse(phone.canvas.musicEnabled);
        assertEquals(0, phone.canvas.soundState);
    }

    @Test
    public void job20HiddenCanvasPausesAndResumesMusic() throws Exception {
        Phone phone = new Phone();
        phone.menu();
        phone.canvas.hideNotify();
        assertTrue(phone.canvas.paused);
        // hideNotify pauses and moves soundState to 2. After showNotify, one frame restores it to
        // 1.
        assertEquals(2, phone.canvas.soundState);
        phone.canvas.showNotify();
        assertFalse(phone.canvas.paused);
        phone.frames(1);
        assertEquals(1, phone.canvas.soundState);
    }
}
