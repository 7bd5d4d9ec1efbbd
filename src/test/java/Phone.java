import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator without a window, its record store in memory. The MIDlet
 * starts once and its own frame thread is stopped; each Phone then builds a fresh GameCanvas as
 * Main does, over an empty record store, and steps its frames by hand.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7;
    /** BattleScreen's states. */
    static final int TITLE = 40, MAP = 41, ATTACK = 42, SELECT = 43, BANNER = 44, MENU = 45,
            SELECT_MENU = 46, TURN_END = 47, DIALOG = 48, LOSE = 49, WIN = 50, END = 51, INFO = 52;

    private static Main midlet;
    private static Display display;
    private static Graphics screen;
    final GameCanvas canvas;

    Phone() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Main"});
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
            display = Display.getDisplay(midlet);
            ((GameCanvas) field("gameView")).stop();
            ((Thread) field("gameThread")).join();
            screen = Image.createImage(176, 220).getGraphics();
        }
        try {
            RecordStore.deleteRecordStore("Game");
        } catch (Exception e) {
            // no store yet
        }
        canvas = new GameCanvas(midlet, display);
    }

    private static Object field(String name) throws Exception {
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet);
    }

    static Main midlet() {
        return midlet;
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The colour of one pixel, without alpha. */
    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen);
        }
    }

    /** One press held for one frame, released on the next. */
    void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Start-up to the title, any key, and the menu's wipe and name reveal. */
    void menu() {
        while (GameCanvas.state != GameCanvas.STATE_TITLE) {
            frames(1);
        }
        press(OK);
        frames(16);
    }

    /** Steps frames, reading each dialog line with OK, until the battle is in the given state. */
    void battleUntil(int battleState) {
        for (int i = 0; i < 2000; i++) {
            if (GameCanvas.state == GameCanvas.STATE_GAME && BattleScreen.currentState == battleState) {
                return;
            }
            if (BattleScreen.currentState == DIALOG) {
                press(OK);
            } else {
                frames(1);
            }
        }
        throw new AssertionError("battle never reached state " + battleState);
    }

    /** New Game from the menu, the story skipped, through the intro to the first player turn. */
    BattleScreen newGame() {
        menu();
        press(DOWN);
        press(OK);
        press(OK);
        battleUntil(MAP);
        return GameCanvas.engine;
    }

    /** Continue from the menu with the given chapter saved, to the first player turn. */
    BattleScreen continueAt(int chapter) {
        byte[] record = new byte[15];
        record[0] = 3;
        record[2] = (byte) chapter;
        new SaveStore("Game").saveRecord(1, record);
        menu();
        press(OK);
        battleUntil(MAP);
        return GameCanvas.engine;
    }

    /** The cursor onto an empty tile above, the pause menu, Turn End, and on to the next player turn. */
    void endTurn() {
        BattleScreen battle = GameCanvas.engine;
        while (battle.map.cells[battle.map.player.baseX][battle.map.player.baseY].id != -1) {
            press(UP);
        }
        press(OK);
        press(UP);
        press(OK);
        battleUntil(ATTACK);
        battleUntil(MAP);
    }

    /** From the map: the unit under the cursor attacks its first target. */
    void attack() {
        press(OK);
        press(DOWN);
        press(OK);
        press(OK);
        battleUntil(SELECT);
        battleUntil(MAP);
    }
}
