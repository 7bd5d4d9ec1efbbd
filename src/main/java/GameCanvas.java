/*
 * Runs the whole application on one full-screen 176×220 canvas. run() requests a paint about every
 * 100 ms. Each paint() drains the queued key events, applies any pending screen change, advances
 * the current screen by one frame, then draws it. Screens are integer states: handlers only write
 * nextState, and updateState() runs the old screen's cleanup and the new screen's init, so images
 * are loaded on entry and dropped on exit. Most screens draw into the shared offscreenImage and
 * then copy it, so the next screen's opening wipe can shrink the previous frame away. Settings
 * live in a 15-byte record, and play is handed to a BattleScreen that is kept across menu visits
 * while gameRunning is true.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    // System
    private Main midlet;
    Display display;
    /**
     * Replaced by a new Random each time startGame() creates a new engine.
     */
    public static Random random;
    /**
     * Loop flag for run(); cleared by stop(), which ends the loop after the current pass.
     */
    public boolean running;
    /**
     * Set by hideNotify(); while it is set, run() keeps looping but neither repaints nor waits.
     */
    public boolean paused;

    /**
     * Frame counter for the current screen. It is reset to 0 on every state change and wraps from
     * 2520 to 0; blinking text and the bobbing cursor read it.
     */
    public static int tick;
    /**
     * Per-screen counter whose meaning depends on state. Positive values count down an opening
     * wipe or exit slide; negative values drive the menu title reveal and the credits scroll.
     */
    public static int timer;

    // Resources
    private Image screenImage;
    private Image spareImage;
    private Image menuImage;
    private Image selectImage;
    private Image nameImage;
    /**
     * Loaded at the end of loadSettings(), after both progress steps.
     */
    public static Image commandImage;
    // Screen states
    public static final int STATE_EXIT_LOGO = -8;
    public static final int STATE_QUIT_CONFIRM = -7;
    public static final int STATE_GAME = -6;
    public static final int STATE_MAIN_MENU = -5;
    public static final int STATE_PROGRESS_BAR = -3;
    public static final int STATE_INTRO_LOGO = -2;
    public static final int STATE_LOAD_LOGO = -1;
    public static final int STATE_TITLE = 0;
    public static final int STATE_HELP = 1;
    public static final int STATE_OPTIONS = 2;
    public static final int STATE_ABOUT = 3;
    public static final int STATE_CREDITS = 4;
    public static int nextState;
    public static int prevState;
    public static int state;
    // Controllers
    public static ResourceImageLoader resources;
    public static BattleScreen engine;
    public TextPaginator textPanel;
    public static SoundPlayer musicPlayer;
    public static SoundPlayer effectPlayer;
    public static SaveStore saveStore;
    // UI
    public Font smallItalicFont;
    public Font mediumFont;
    /**
     * progressWidth is the filled bar length in pixels, 0 to 148, derived from progressDone out of
     * progressTotal.
     */
    public int progressTotal;
    public int progressDone;
    public int progressWidth;
    /**
     * keyIndex walks the queue in processKeys(); keyCount is the number of events waiting.
     */
    private int keyIndex;
    private int keyCount;
    /**
     * Holds up to 5 events per frame, each as {kind, mapped key}, where kind 1 is a press and kind
     * 2 a release.
     */
    private int[][] keyQueue;
    /**
     * True when Yes is highlighted on the quit prompt, false when No is.
     */
    public boolean quitSelected;
    /**
     * Sizes of the highlight box behind Yes and No, each text size plus 2 px, set in initQuit().
     */
    private int yesWidth;
    private int noWidth;
    private int lineHeight;
    public boolean musicEnabled;
    /**
     * Tracks music playback for controlSound(): 0 rewound, 1 playing, 2 paused.
     */
    public byte soundState;
    /**
     * Music volume step, 0 to 5; 0 also means music is off.
     */
    public byte volume;
    /**
     * True from startGame() until Yes is confirmed on the quit prompt. While it is true, leaving
     * the game screen keeps the engine, and Options hides the battle-scenes row.
     */
    public static boolean gameRunning;
    /**
     * Stored inverted in settings[1]: true is saved as 0.
     */
    public static boolean battleScenes;
    private static long lastFrameTime;
    /**
     * Selected main-menu row, 0 to 5, wrapping at both ends.
     */
    public int menuIndex;
    public int subMenuIndex;
    public int pageIndex;
    /**
     * Set by the main menu: true for item 0, false for item 1.
     */
    public boolean resumeFlag;
    /**
     * The 15-byte record read and written as record 1 of the "Game" store.
     */
    public byte[] settings;

    /**
     * Back buffer shared by all screens. It still holds the last frame when a new screen starts,
     * which is what the opening wipes draw.
     */
    public static Image offscreenImage;
    public static Graphics bufferGraphics;

    public long elapsedTime;

    /**
     * Sets up fonts, players and the back buffer, then marks the loop as running.
     */
    public GameCanvas(Main midlet, Display display) {
        this.display = display;
        this.midlet = midlet;
        // Starting in the logo-loading state with the intro as next state makes the first paint
        // run initTimer(); that state's cleanup is a no-op.
        state = STATE_LOAD_LOGO;
        nextState = STATE_INTRO_LOGO;
        prevState = STATE_LOAD_LOGO;
        // Queued Prev. Keys
        keyCount = 0;
        keyQueue = new int[5][2];
        // Fonts
        smallItalicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        // Resources, controllers
        resources = new ResourceImageLoader();
        gameRunning = false;
        textPanel = new TextPaginator();
        menuIndex = 0;
        // Matches the fixed 176×220 layout used by every draw call.
        offscreenImage = Image.createImage(176, 220);
        bufferGraphics = offscreenImage.getGraphics();

        setFullScreenMode(true);
        soundState = 0;
        musicPlayer = new SoundPlayer(1, 2);
        effectPlayer = new SoundPlayer(2, 2);
        // The effect player gets track 0 once here. The music player's track is chosen later by
        // the screens.
        effectPlayer.selectTrack(0);

        resume();
    }

    /**
     * Disposes the battle engine only when no game is in progress. updateExit() calls it just
     * before destroying the MIDlet.
     */
    public void disposeEngine() {
        if (gameRunning) {
            return;
        }
        if (engine != null) {
            engine.dispose();
            engine = null;
        }
    }

    public void resume() {
        running = true;
        paused = false;
    }

    public void stop() {
        running = false;
    }

    /**
     * Records soundState 2 when it pauses music. The next controlSound(1) then sees a state other
     * than 1 and calls play again on return.
     */
    protected void hideNotify() {
        paused = true;
        if (musicEnabled) {
            musicPlayer.pause();
            soundState = 2;
        }
        if (gameRunning) {
            // If game is curently running, reset pointer to top elem
            menuIndex = 0;
        }
    }

    protected void showNotify() {
        paused = false;
    }

    /**
     * Frame loop: paints synchronously, then yields until 100 ms have passed since the frame
     * started.
     */
    public void run() {
        while (running) {
            if (!paused) {
                // The timestamp is taken before painting, so paint time counts toward the 100 ms.
                // A 30 ms paint is followed by about 70 ms of yielding; a paint longer than 100 ms
                // gets no wait at all.
                lastFrameTime = System.currentTimeMillis();
                // drawing
                repaint();
                // Blocks until paint() has finished, so processKeys/updateState/updateFrame never
                // overlap across frames.
                serviceRepaints();
                // Dynamic synchronization to 10 fps
                while (System.currentTimeMillis() - lastFrameTime < 100) {
                    Thread.yield();
                }

            }
        }
    }

    /**
     * Applies a pending screen change. Cleanup of the current state runs first, then init of the
     * next one.
     */
    public void updateState() {
        // This runs on every frame in which the game is requested, including frames where the
        // state does not change. It runs before the early return so the engine is always notified.
        if (nextState == STATE_GAME && engine != null) {
            engine.transitionState();
        }
        if (nextState == state) {
            return;
        }
        tick = 0;
        // Cleanup
        switch (state) {
            case STATE_LOAD_LOGO:
                // Bypass cleanup on first pass
                break;
            case STATE_TITLE:
                clearLogo();
                break;
            case STATE_MAIN_MENU:
                releaseMenu();
                break;
            case STATE_OPTIONS:
                releaseOptions();
                break;
            case STATE_HELP:
                clearBackground();
                break;
            case STATE_CREDITS:
                clearCredits();
                break;
            case STATE_ABOUT:
                clearAbout();
                break;
            case STATE_INTRO_LOGO:
                enterBlank();
                break;
            case STATE_PROGRESS_BAR:
                leaveLoading();
                break;
            case STATE_EXIT_LOGO:
                clearExit();
                break;
            case STATE_QUIT_CONFIRM:
                clearQuit();
                break;
            case STATE_GAME:
                stopGame();
                break;
            default:
                break;
        }
        // Initialization
        prevState = state;

        switch (nextState) {
            case STATE_TITLE:
                initTitle();
                break;
            case STATE_MAIN_MENU:
                initMenu();
                break;
            case STATE_OPTIONS:
                initOptions();
                break;
            case STATE_HELP:
                initHelp();
                break;
            case STATE_ABOUT:
                initAbout();
                break;
            case STATE_CREDITS:
                initCredits();
                break;
            case STATE_INTRO_LOGO:
                initTimer();
                break;
            case STATE_PROGRESS_BAR:
                initProgress();
                break;
            case STATE_EXIT_LOGO:
                initExitText();
                break;
            case STATE_QUIT_CONFIRM:
                initQuit();
                break;
            case STATE_GAME:
                startGame();
                break;
            default:
                break;
        }
        state = nextState;
    }

    /**
     * Advances the current screen by one frame after any state change of this frame has been
     * applied.
     */
    public void updateFrame() {
        if (tick < 2520) {
            tick++;
        } else {
            tick = 0;
        }

        switch (state) {
            case STATE_INTRO_LOGO:
                updateLogo();
                break;
            case STATE_TITLE:
                updateTitle();
                break;
            case STATE_MAIN_MENU:
                updateMenuFade();
                break;
            case STATE_OPTIONS:
                tickCountdown();
                break;
            case STATE_HELP:
                updateHelpTimer();
                break;
            case STATE_ABOUT:
                tickAbout();
                break;
            case STATE_CREDITS:
                updateCredits();
                break;
            case STATE_PROGRESS_BAR:
                finishLoading();
                break;
            case STATE_GAME:
                updateGame();
                break;
            case STATE_EXIT_LOGO:
                updateExit();
                break;
            case STATE_QUIT_CONFIRM:
                updateQuit();
                break;
            default:
                break;
        }
    }

    /**
     * The order matters: keys may set nextState, updateState() applies it, and updateFrame() steps
     * the new screen before it is drawn in the same frame.
     */
    protected void paint(Graphics g) {
        processKeys();
        updateState();
        updateFrame();
        // Screens narrow the clip on both g and bufferGraphics and never restore it, so both are
        // reset to the full screen every frame.
        g.setClip(0, 0, 176, 220);
        bufferGraphics.setClip(0, 0, 176, 220);

        switch (state) {
            case STATE_INTRO_LOGO:
                paintLogo(g);
                break;
            case STATE_TITLE:
                paintTitle(g);
                break;
            case STATE_MAIN_MENU:
                paintMenu(g);
                break;
            case STATE_OPTIONS:
                paintOptions(g);
                break;
            case STATE_HELP:
                paintHelp(g);
                break;
            case STATE_CREDITS:
                paintCredits(g);
                break;
            case STATE_ABOUT:
                paintAbout(g);
                break;
            case STATE_PROGRESS_BAR:
                paintLoading(g);
                break;
            case STATE_GAME:
                paintGame(g);

                break;
            case STATE_EXIT_LOGO:
                paintExit(g);
                break;
            case STATE_QUIT_CONFIRM:
                paintQuit(g);
                break;
            default:
                break;
        }
    }

    /**
     * Stores presses in the queue. Events beyond five before the next paint are dropped.
     */
    public void keyPressed(int keyCode) {
        if (keyCount < 5) {
            keyQueue[keyCount][0] = 1;  // Key Pressed
            keyQueue[keyCount++][1] = KeyMap.mapKeyCode(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCount < 5) {
            keyQueue[keyCount][0] = 2;  // Key Released
            keyQueue[keyCount++][1] = KeyMap.mapKeyCode(keyCode);
        }
    }

    /**
     * Hands queued events to the current screen's handlers in arrival order. Screens not listed,
     * such as loading and exit, discard their keys because the count is cleared anyway.
     */
    public void processKeys() {
        keyIndex = 0;
        switch (state) {
            case STATE_TITLE:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        onTitleKey(keyQueue[keyIndex++][1]);
                    } else {
                        onTitleKeyUp(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case STATE_MAIN_MENU:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        onMenuKey(keyQueue[keyIndex++][1]);
                    } else {
                        onMenuKeyUp(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case STATE_OPTIONS:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        onOptionKey(keyQueue[keyIndex++][1]);
                    } else {
                        onOptionKeyUp(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case STATE_HELP:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        onHelpKey(keyQueue[keyIndex++][1]);
                    } else {
                        onHelpKeyUp(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case STATE_CREDITS:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        onCreditsKey(keyQueue[keyIndex++][1]);
                    } else {
                        onCreditsKeyUp(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case STATE_ABOUT:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        onAboutKey(keyQueue[keyIndex++][1]);
                    } else {
                        onAboutKeyUp(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case STATE_INTRO_LOGO:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        onLoadKey(keyQueue[keyIndex++][1]);
                    } else {
                        onKeyUpIdle(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case STATE_QUIT_CONFIRM:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        onQuitKey(keyQueue[keyIndex++][1]);
                    } else {
                        onQuitKeyUp(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case STATE_GAME:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        onGameKey(keyQueue[keyIndex++][1]);
                    } else {
                        onGameKeyUp(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            default:
                break;
        }

        // Emptying the queue here means a key that changes the screen cannot be replayed on the
        // next screen.
        keyCount = 0;
    }

    private void initTimer() {
        timer = 0;
    }

    /**
     * Every 16 frames it loads the next logo, named "Logo" plus (timer >> 4) + 1. Timer 0 gives
     * Logo1 and timer 16 gives Logo2. The first name the loader cannot supply (null) ends the
     * sequence.
     */
    private void updateLogo() {
        if ((timer & 15) == 0) {
            screenImage = resources.loadImage("Logo" + ((timer >> 4) + 1));
            if (screenImage == null) {
                nextState = STATE_PROGRESS_BAR;
            }
        }
        timer++;
    }

    /**
     * Shows the current logo centered on white. Nothing is drawn until the first logo has loaded.
     */
    private void paintLogo(Graphics g) {
        if (screenImage == null) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    }

    private void enterBlank() {
    }

    /**
     * Any pressed key skips the remaining logos, except a key that maps to -1.
     */
    private void onLoadKey(int keyCode) {
        if (keyCode == -1) {
            return;
        }
        nextState = STATE_PROGRESS_BAR;
    }

    private void onKeyUpIdle(int keyCode) {
    }

    /**
     * Two steps match the two advanceProgress() calls in loadSettings().
     */
    private void initProgress() {
        progressTotal = 2;
        progressDone = 0;
        progressWidth = 0;
    }

    /**
     * All loading happens inside this single frame, and the title screen follows on the next
     * frame.
     */
    private void finishLoading() {
        loadSettings();
        nextState = STATE_TITLE;
    }

    /**
     * Draws the bar outline, then fills it column by column up to progressWidth.
     */
    private void paintLoading(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setFont(smallItalicFont);
        g.setColor(0xBBBBBB);
        g.drawString("Loading", 88, 108, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawRect(12, 112, 152, 12);
        int step;
        int shade;
        for (int x = 0; x < progressWidth; x++) {
            // Shade repeats every 64 px. Column 0 gives 64 + 32*4 = 192, column 32 gives 64, and
            // column 63 gives 64 + 31*4 = 188, so the gray runs light to dark to light.
            step = x & 63;
            shade = 64 + (Math.abs(32 - step) << 2);
            g.setColor(shade, shade, shade);
            g.fillRect(14 + x, 114, 1, 9);
        }
    }

    private void leaveLoading() {
    }

    /**
     * Width is progressDone*148/progressTotal; with a total of 2, the first step gives 74 px and
     * the second 148 px. repaint() only queues a paint request.
     */
    public void advanceProgress() {
        progressDone++;
        progressWidth = progressDone * 148 / progressTotal;
        repaint();
    }

    /**
     * Opens the save store and reads or creates the settings record, moving the progress bar once
     * before and once after.
     */
    public void loadSettings() {
        advanceProgress();
        // Save store
        saveStore = new SaveStore("Game");
        settings = saveStore.loadRecord(1);
        // The settings record must be exactly 15 bytes. A missing or other-sized record is
        // replaced by defaults, which are written back at once. settings[0] holds volume, 0 to 5.
        // settings[1] is 0 when battleScenes is set and 1 when it is not. settings[2] is read by
        // the main menu.
        if (settings == null || settings.length != 15) {
            settings = new byte[15];
            musicEnabled = true;
            volume = 3;
            // Player volume is twice this setting, so the default 3 gives 6 and the range is 0
            // to 10.
            musicPlayer.setVolume(volume << 1);
            settings[0] = volume; // music
            battleScenes = true;
            settings[1] = 0;
            saveStore.saveRecord(1, settings);
        } else {
            volume = settings[0];
            musicPlayer.setVolume(volume << 1);
            // Volume 0 is how music is stored as off. There is no separate flag.
            if (volume > 0) {
                musicEnabled = true;
            } else {
                musicEnabled = false;
            }
            if (settings[1] == 0) {
                battleScenes = true;
            } else {
                battleScenes = false;
            }

        }
        advanceProgress();
        commandImage = resources.loadImage("command");
    }

    /**
     * Draws the title image into the back buffer once. paintTitle() only copies it, and it stays
     * there as the frame the menu wipe removes.
     */
    private void initTitle() {
        screenImage = resources.loadImage("Title");
        bufferGraphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (musicEnabled) {
            musicPlayer.selectTrack(1);
        }
    }

    private void clearLogo() {
        screenImage = null;
    }

    /**
     * controlSound(1) only starts playback when it is not already playing, so calling it every
     * frame is harmless.
     */
    private void updateTitle() {
        if (musicEnabled) {
            controlSound((byte) 1);
        }
    }

    private void paintTitle(Graphics g) {
        // Draw the menu and text
        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // (tick >> 3) % 2 shows the prompt for 8 frames and hides it for the next 8.
        if ((tick >> 3) % 2 == 0) {
            GfxUtil.drawOutlinedString(g, "Press Any Key", 88, 165, Graphics.BOTTOM | Graphics.HCENTER,
                    0x000000, 0xCDD4E1);
        }
    }

    /**
     * Any pressed key opens the main menu.
     */
    private void onTitleKey(int keyCode) {
        nextState = STATE_MAIN_MENU;
    }

    private void onTitleKeyUp(int keyCode) {
    }

    /**
     * Loads the menu images and arms an 8-frame wipe. Music track 1 is chosen again unless
     * arriving from Title, which already chose it.
     */
    private void initMenu() {
        screenImage = resources.loadImage("back");
        menuImage = resources.loadImage("menu");
        nameImage = resources.loadImage("name");
        selectImage = resources.loadImage("select");
        if (prevState != STATE_TITLE) {
            if (musicEnabled) {
                musicPlayer.selectTrack(1);
            }
        }
        timer = 8;
    }

    /**
     * The positive timer counts the wipe. On reaching 0 it is set to -7 and counts up to 0,
     * driving the title-name reveal.
     */
    private void updateMenuFade() {
        if (musicEnabled) {
            controlSound((byte) 1);
        }
        if (timer > 0) {
            timer--;
            // After initMenu sets 8, this frame's decrement leaves 7, so the wipe is painted for
            // timers 7 down to 1. Then -7 to -1 widen the name, and 0 shows it whole.
            if (timer == 0) {
                timer = -7;
            }
        } else if (timer < 0) {
            timer++;
        }
    }

    /**
     * The menu sheet has two columns: the left one holds plain labels and the right one
     * highlighted labels, in six rows of height/6. The sheet is drawn whole, then redrawn shifted
     * left by half its width with the clip limited to the selected row.
     */
    private void paintMenu(Graphics g) {
        // Draw the menu and text
        if (timer > 0) {
            g.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            // The cursor bob is 1 - |2 - (tick>>1)%4|, which gives -1, 0, 1, 0, each held for 2
            // frames.
            g.drawImage(selectImage, ((176 - (menuImage.getWidth() >> 1)) >> 1) - 22, (68 + menuIndex * menuImage.getHeight() / 6) + 1 - Math.abs(2 - (tick >> 1) % 4),
                    Graphics.TOP | Graphics.LEFT);
            g.setClip((176 - (menuImage.getWidth() >> 1)) >> 1, 72, menuImage.getWidth() >> 1, menuImage.getHeight());
            g.drawImage(menuImage, (176 - (menuImage.getWidth() >> 1)) >> 1, 72, Graphics.TOP | Graphics.LEFT);
            g.setClip((176 - (menuImage.getWidth() >> 1)) >> 1, 72 + menuIndex * menuImage.getHeight() / 6, menuImage.getWidth() >> 1, menuImage.getHeight() / 6);
            g.drawImage(menuImage, ((176 - (menuImage.getWidth() >> 1)) >> 1) - (menuImage.getWidth() >> 1), 72, Graphics.TOP | Graphics.LEFT);
            // The wipe clip keeps the old frame in a centered rectangle shrinking by 1/8 per
            // frame. At timer 7 it is x 11, width 154; at timer 1 it is x 77, width 22.
            g.setClip((8 - timer) * 176 >> 4, (8 - timer) * 220 >> 4, timer * 176 >> 3, timer * 220 >> 3);
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            bufferGraphics.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(selectImage, ((176 - (menuImage.getWidth() >> 1)) >> 1) - 22, (68 + menuIndex * menuImage.getHeight() / 6) + 1 - Math.abs(2 - (tick >> 1) % 4),
                    Graphics.TOP | Graphics.LEFT);
            if (timer < 0) {
                // The name clip is centered on x 88 with width (8+timer)/8 of the image. At timer
                // -7 that is 1/8, and at -1 it is 7/8.
                bufferGraphics.setClip(88 - ((8 + timer) * nameImage.getWidth() >> 4), 8, (8 + timer) * nameImage.getWidth() >> 3, nameImage.getHeight());
            }
            bufferGraphics.drawImage(nameImage, 88, 8, Graphics.TOP | Graphics.HCENTER);
            bufferGraphics.setClip((176 - (menuImage.getWidth() >> 1)) >> 1, 72, menuImage.getWidth() >> 1, menuImage.getHeight());
            bufferGraphics.drawImage(menuImage, (176 - (menuImage.getWidth() >> 1)) >> 1, 72, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setClip((176 - (menuImage.getWidth() >> 1)) >> 1, 72 + menuIndex * menuImage.getHeight() / 6, menuImage.getWidth() >> 1, menuImage.getHeight() / 6);
            bufferGraphics.drawImage(menuImage, ((176 - (menuImage.getWidth() >> 1)) >> 1) - (menuImage.getWidth() >> 1), 72, Graphics.TOP | Graphics.LEFT);

            // The corner icon goes to the right corner when KeyMap.invertFlag(1) is 1 and to the
            // left corner otherwise.
            if (KeyMap.invertFlag(1) == 1) {
                GfxUtil.drawHoverImage(bufferGraphics, 161, 203);
            } else {
                GfxUtil.drawHoverImage(bufferGraphics, 8, 203);
            }
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Leaving the menu drops its images and rewinds the music.
     */
    private void releaseMenu() {
        screenImage = null;
        menuImage = null;
        nameImage = null;
        selectImage = null;
        if (musicEnabled) {
            controlSound((byte) 0);
        }
    }

    /**
     * Keys are ignored only during the wipe, while timer is positive. The name reveal, with a
     * negative timer, accepts input. Key 2 moves up and key 8 moves down, both wrapping; key 10
     * selects.
     */
    private void onMenuKey(int keyCode) {
        if (timer > 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = GameText.MAIN_MENU_ITEMS.length - 1;
                }
                break;
            case 8:
                if (menuIndex < GameText.MAIN_MENU_ITEMS.length - 1) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
                break;
            case 10:
                switch (menuIndex) {
                    case 0:
                        // A newly created record leaves settings[2] at 0, so item 0 then shows
                        // Credits before the game.
                        if (settings[2] == 0) {
                            nextState = STATE_CREDITS;
                        } else {
                            nextState = STATE_GAME;
                        }
                        resumeFlag = true;
                        break;
                    case 1:
                        nextState = STATE_CREDITS;
                        resumeFlag = false;
                        break;
                    case 2:
                        nextState = STATE_OPTIONS;
                        break;
                    case 3:
                        nextState = STATE_HELP;
                        break;
                    case 4:
                        nextState = STATE_ABOUT;
                        break;
                    case 5:
                        nextState = STATE_EXIT_LOGO;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void onMenuKeyUp(int keyCode) {
    }

    /**
     * Options opens with a wipe only when entered from the main menu; from any other state it
     * appears at once. The cursor always starts on the volume row.
     */
    private void initOptions() {
        screenImage = resources.loadImage("back");
        menuImage = resources.loadImage("option");
        selectImage = resources.loadImage("select");
        subMenuIndex = 0;
        if (prevState == STATE_MAIN_MENU) {
            timer = 8;
        } else {
            timer = 0;
        }
    }

    private void tickCountdown() {
        if (timer > 0) {
            timer--;
        }
    }

    /**
     * Option sheet labels use the same two-column layout, in rows of height/8. Each row is shown
     * by clipping a strip and offsetting the sheet's y, so different sheet content lands in the
     * strip.
     */
    private void paintOptions(Graphics g) {
        // Draw the menu and text
        if (timer > 0) {
            g.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.setClip((8 - timer) * 176 >> 4, (8 - timer) * 220 >> 4, timer * 176 >> 3, timer * 220 >> 3);
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            bufferGraphics.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

            bufferGraphics.setClip(24, 32, menuImage.getWidth() >> 1, menuImage.getHeight() >> 3);
            // When the volume row is selected, the sheet shifts left half its width so the
            // highlighted column fills the clip.
            bufferGraphics.drawImage(menuImage, 24 - (subMenuIndex == 0 ? 1 : 0) * (menuImage.getWidth() >> 1), 32, Graphics.TOP | Graphics.LEFT);

            if (volume == 0) {
                // At volume 0, a slice of the option sheet is drawn in place of the icons.
                bufferGraphics.setClip((176 - (menuImage.getWidth() >> 1)) >> 1, 54, menuImage.getWidth() >> 1, 16);
                bufferGraphics.drawImage(menuImage, (176 - (menuImage.getWidth() >> 1)) >> 1, -10, Graphics.TOP | Graphics.LEFT);
            } else {
                bufferGraphics.setClip(0, 0, 176, 220);
                int i;
                // Space for five icons is centered, and one icon is drawn per step. With a 15 px
                // icon, the row starts at x 48 and steps 16 px.
                for (i = 0; i < volume; i++) {
                    bufferGraphics.drawImage(selectImage, ((176 - ((selectImage.getWidth() + 1) * 5)) >> 1) + (selectImage.getWidth() + 1) * i, 52, Graphics.TOP | Graphics.LEFT);
                }
            }
            // displays only when game is not running
            if (!gameRunning) {
                bufferGraphics.setClip(24, 78, menuImage.getWidth() >> 1, menuImage.getHeight() >> 3);
                bufferGraphics.drawImage(menuImage, 24 - (subMenuIndex == 1 ? 1 : 0) * (menuImage.getWidth() >> 1), 62, Graphics.TOP | Graphics.LEFT);

                // Of the two battle-scene choices, exactly one shows the highlighted column: the
                // left one when battleScenes is true, the right one when it is false.
                bufferGraphics.setClip(44, 98, menuImage.getWidth() >> 1, menuImage.getHeight() >> 3);
                bufferGraphics.drawImage(menuImage, 44 - (battleScenes ? 1 : 0) * (menuImage.getWidth() >> 1), 50, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.setClip(88, 98, menuImage.getWidth() >> 1, menuImage.getHeight() >> 3);

                bufferGraphics.drawImage(menuImage, 88 - (battleScenes ? 0 : 1) * (menuImage.getWidth() >> 1), 34, Graphics.TOP | Graphics.LEFT);
            }

            if (KeyMap.invertFlag(1) == 1) {
                GfxUtil.drawHoverImage(bufferGraphics, 161, 203);
            } else {
                GfxUtil.drawHoverImage(bufferGraphics, 8, 203);
            }
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void releaseOptions() {
        screenImage = null;
        menuImage = null;
        selectImage = null;
    }

    /**
     * While a game is running, keys 2 and 8 are ignored, so the cursor stays on the volume row.
     * Key 4 lowers and key 6 raises the selected value; key 10 saves.
     */
    private void onOptionKey(int keyCode) {
        if (timer > 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (!gameRunning) {
                    if (subMenuIndex > 0) {
                        subMenuIndex--;
                    } else {
                        subMenuIndex = GameText.SETTINGS_ITEMS.length - 1;
                    }

                }
                break;
            case 4:
                // On the battle-scenes row, key 4 selects the left choice (true) and key 6 selects
                // the right one (false).
                if (subMenuIndex == 0) {
                    // volume never goes below 0 or above 5.
                    if (volume > 0) {
                        volume--;
                    }
                } else if (subMenuIndex == 1 && !gameRunning) {
                    if (!battleScenes) {
                        battleScenes = true;
                    }
                }
                break;
            case 6:
                if (subMenuIndex == 0) {
                    if (volume < 5) {
                        volume++;
                    }
                } else if (subMenuIndex == 1 && battleScenes) {
                    battleScenes = false;
                }
                break;
            case 8:
                if (!gameRunning) {
                    if (subMenuIndex < GameText.SETTINGS_ITEMS.length - 1) {
                        subMenuIndex++;
                    } else {
                        subMenuIndex = 0;
                    }
                }
                break;
            case 10:
                // Confirming applies the volume to both players, or turns music off at volume 0. It
                // then saves the record and goes back to the state that opened Options.
                if (volume > 0) {
                    musicEnabled = true;
                    musicPlayer.setVolume(volume << 1);
                    effectPlayer.setVolume(volume << 1);
                } else {
                    musicEnabled = false;
                    soundState = 0;
                }
                settings[0] = volume;
                if (battleScenes) {
                    settings[1] = 0;
                } else {
                    settings[1] = 1;
                }
                saveStore.saveRecord(1, settings);
                // Returns to whichever screen opened Options, which may be the game.
                nextState = prevState;
                break;
            default:
                break;
        }
    }

    private void onOptionKeyUp(int keyCode) {
    }

    /**
     * Sets up paged help text at 144×170 per page. The "/n" and "/p" markers are passed to
     * TextPaginator as they are.
     */
    private void initHelp() {
        screenImage = resources.loadImage("back");
        pageIndex = 0;
        textPanel.setSize(144, 170);
        textPanel.setText("Instroction:/nEngland,1190 BC ---the darkest time in the Middle Ages.  King Richard is fighting in continental crusade to liberate Jerusalem controlled by heretics. Prince John with noblemen controlls peasants by absolutism. However, there is a man, with his brave and loyal followers, launch the war on oppressors. His name is ----Robin Hood./pControls:/nMain Menu:/n 2,8/Choose; OK,5/Select ;/nFighting:/n 8,2,4,6/Choose; OK,5/Select; Choose character to see character menu;/nChoose space to see System Menu;/nChoose enemy to see his status;/nMenu during fighting:/n 2,8/Choose; OK,5/Select/nFighting Scene:/nSelect the enemy and the player can enjoy the beautiful and wonderful scenes/n");
        textPanel.setFont(mediumFont);
        // Like Options, Help only wipes in when opened from the main menu.
        if (prevState == STATE_MAIN_MENU) {
            timer = 8;
        } else {
            timer = 0;
        }
    }

    private void updateHelpTimer() {
        if (timer > 0) {
            timer--;
        }
    }

    private void paintHelp(Graphics g) {
        if (timer > 0) {
            g.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.setClip((8 - timer) * 176 >> 4, (8 - timer) * 220 >> 4, timer * 176 >> 3, timer * 220 >> 3);
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Draw the menu and text
            bufferGraphics.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

            // Draws the current page into the back buffer; the arrows are drawn only when there is
            // more than one page.
            textPanel.drawPage(bufferGraphics, 18, 24, 0x2C0C00, pageIndex);
            if (KeyMap.invertFlag(1) == 1) {
                GfxUtil.drawHoverImage(bufferGraphics, 161, 203);
            } else {
                GfxUtil.drawHoverImage(bufferGraphics, 8, 203);
            }
            if (textPanel.getPageCount() > 1) {
                GfxUtil.drawWedge(bufferGraphics, 15, 185, 0);
                GfxUtil.drawWedge(bufferGraphics, 148, 185, 1);
            }
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void clearBackground() {
        screenImage = null;
    }

    /**
     * Left and right keys flip pages with wraparound, and key 10 returns to the screen that opened
     * Help.
     */
    private void onHelpKey(int keyCode) {
        if (timer > 0) {
            return;
        }
        switch (keyCode) {
            case 4:
                // Adding count-1 before the modulo steps back one without going negative. With 3
                // pages, page 0 goes to page 2.
                pageIndex = (pageIndex + (textPanel.getPageCount() - 1)) % textPanel.getPageCount();
                break;
            case 6:
                pageIndex = (pageIndex + 1) % textPanel.getPageCount();
                break;
            case 10:
                nextState = prevState;
                break;
            default:
                break;
        }
    }

    private void onHelpKeyUp(int keyCode) {
    }

    /**
     * Same layout as Help, but About always wipes in and always returns to the main menu.
     */
    private void initAbout() {
        screenImage = resources.loadImage("back");
        pageIndex = 0;
        textPanel.setSize(144, 170);
        textPanel.setText("Robin Hood/nVersion 1.0/nCopyright:/nEXAMPLE STUDIO/nInformation and Support:/nEXAMPLE STUDIO/nwww.studio.example/nsupport@studio.example/n(c) 2007 EXAMPLE STUDIO");
        textPanel.setFont(mediumFont);
        timer = 8;
    }

    private void tickAbout() {
        if (timer > 0) {
            timer--;
        }
    }

    private void paintAbout(Graphics g) {
        if (timer > 0) {
            g.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.setClip((8 - timer) * 176 >> 4, (8 - timer) * 220 >> 4, timer * 176 >> 3, timer * 220 >> 3);
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Draw the menu and text
            bufferGraphics.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

            textPanel.drawPage(bufferGraphics, 18, 24, 0x2C0C00, pageIndex);
            if (KeyMap.invertFlag(1) == 1) {
                GfxUtil.drawHoverImage(bufferGraphics, 161, 203);
            } else {
                GfxUtil.drawHoverImage(bufferGraphics, 8, 203);
            }
            if (textPanel.getPageCount() > 1) {
                GfxUtil.drawWedge(bufferGraphics, 15, 185, 0);
                GfxUtil.drawWedge(bufferGraphics, 148, 185, 1);
            }
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void clearAbout() {
        screenImage = null;
    }

    private void onAboutKey(int keyCode) {
        if (timer > 0) {
            return;
        }
        switch (keyCode) {
            case 4:
                pageIndex = (pageIndex + (textPanel.getPageCount() - 1)) % textPanel.getPageCount();
                break;
            case 6:
                pageIndex = (pageIndex + 1) % textPanel.getPageCount();
                break;
            case 10:
                nextState = STATE_MAIN_MENU;
                break;
            default:
                break;
        }
    }

    private void onAboutKeyUp(int keyCode) {
    }

    /**
     * timer 9 is decremented to 8 before the first draw, so the first frame shows the old screen
     * at full size before the wipe shrinks it.
     */
    private void initCredits() {
        screenImage = resources.loadImage("back");
        textPanel.setSize(144, 180);
        textPanel.setText("England,1190 BC ---the darkest time in the Middle Ages.  King Richard is fighting in continental crusade to liberate Jerusalem controlled by heretics. Prince John with noblemen controlls peasants by absolutism. However, there is a man, with his brave and loyal followers, launch the war on oppressors. His name is ----Robin Hood.");
        textPanel.setFont(mediumFont);
        timer = 9;
    }

    /**
     * After the wipe, the timer runs negative one step per frame and the text is drawn at y 200 +
     * timer. It starts at y 199 and moves up 1 px per frame.
     */
    private void updateCredits() {
        if (timer > 0) {
            timer--;
            if (timer == 0) {
                timer = -1;
            }
        } else if (timer < 0) {
            timer--;
            // This ends when the text top reaches 20 - textHeight, just above the clip top of 20.
            // With a 300 px text that takes 480 frames, about 48 s at 10 fps. The single-step
            // countdown makes the exact equality reachable.
            if (timer == -(180 + textPanel.getTextHeight())) {
                nextState = STATE_GAME;
            }
        }
    }

    private void paintCredits(Graphics g) {
        if (timer > 0) {
            g.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.setClip((8 - timer) * 176 >> 4, (8 - timer) * 220 >> 4, timer * 176 >> 3, timer * 220 >> 3);
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            bufferGraphics.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setClip(16, 20, 144, 180);
            // The clip limits the scrolling text to the 144×180 window below y 20.
            textPanel.drawText(bufferGraphics, 16, 200 + timer, 0x660000);

            if (KeyMap.invertFlag(1) == 1) {
                GfxUtil.drawHoverImage(bufferGraphics, 161, 203);
            } else {
                GfxUtil.drawHoverImage(bufferGraphics, 8, 203);
            }
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void clearCredits() {
        screenImage = null;
    }

    /**
     * Key 10 skips the scroll, even during the wipe.
     */
    private void onCreditsKey(int keyCode) {
        if (keyCode == 10) {
            nextState = STATE_GAME;
        }
    }

    private void onCreditsKeyUp(int keyCode) {
    }

    // --------------------------------------------------------------------------------------------
    // Game Engine
    // --------------------------------------------------------------------------------------------
    private void startGame() {
        if (musicEnabled) {
            musicPlayer.selectTrack(0);
        }
        if (gameRunning) {
            return;
        }
        // A new game gets a new Random and a new BattleScreen, after disposing any engine left
        // from an earlier game.
        random = new Random();
        if (engine != null) {
            engine.dispose();
            engine = null;
        }
        engine = new BattleScreen(this);
        engine.transitionState();
        gameRunning = true;
    }

    private void updateGame() {
        engine.tick();
    }

    private void paintGame(Graphics graphics) {
        engine.paint(graphics);
    }

    /**
     * Cleanup when leaving the game screen. It does nothing while gameRunning is true, so the
     * engine survives trips to Options or the quit prompt.
     */
    private void stopGame() {
        if (gameRunning) {
            return;
        }
        if (engine != null) {
            engine.dispose();
        }
        engine = null;
    }

    private void onGameKey(int keyCode) {
        engine.keyPressed(keyCode);
    }

    private void onGameKeyUp(int keyCode) {
        engine.keyReleased(keyCode);
    }

    /**
     * Measures the Yes and No labels once so paintQuit() can size the highlight box.
     */
    public void initQuit() {
        screenImage = resources.loadImage("back");
        textPanel.setSize(144, 130);
        textPanel.setText("Quit Game?");
        textPanel.setFont(mediumFont);
        quitSelected = false;
        yesWidth = smallItalicFont.stringWidth("Yes") + 2;
        noWidth = smallItalicFont.stringWidth("No") + 2;
        lineHeight = smallItalicFont.getHeight() + 2;
    }

    public void updateQuit() {
    }

    public void clearQuit() {
        screenImage = null;
    }

    /**
     * Draws straight to the screen rather than the back buffer. The box goes behind the selected
     * label, Yes centered at x 58 and No at x 117.
     */
    public void paintQuit(Graphics g) {
        g.drawImage(screenImage, (176 - screenImage.getWidth()) >> 1, (220 - screenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        textPanel.drawPage(g, 16, 16, 0x2C0C00, 0);
        if (quitSelected) {
            g.fillRect(58 - (yesWidth >> 1), 146, yesWidth, lineHeight);
            g.drawString("No", 117, 147, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawOutlinedString(g, "Yes", 58, 147, Graphics.TOP | Graphics.HCENTER, 0x2C0C00, 0xCDD4E1);
        } else {
            g.fillRect(117 - (noWidth >> 1), 146, noWidth, lineHeight);
            g.drawString("Yes", 58, 147, Graphics.TOP | Graphics.HCENTER);
            GfxUtil.drawOutlinedString(g, "No", 117, 147, Graphics.TOP | Graphics.HCENTER, 0x2C0C00, 0xCDD4E1);
        }
        if (KeyMap.invertFlag(1) == 1) {
            GfxUtil.drawHoverImage(g, 161, 203);
        } else {
            GfxUtil.drawHoverImage(g, 8, 203);
        }
    }

    /**
     * Keys 4 and 6 both toggle the selection; key 10 acts on it.
     */
    public void onQuitKey(int keyCode) {
        switch (keyCode) {
            case 4:
            case 6:
                if (quitSelected) {
                    quitSelected = false;
                } else {
                    quitSelected = true;
                }
                break;
            case 10:
                if (quitSelected) {
                    // gameRunning is still true at this call, so stopGame() returns at once. The
                    // old engine is disposed when startGame() next creates one.
                    stopGame();
                    gameRunning = false;
                    nextState = STATE_MAIN_MENU;
                } else {
                    // No returns to the screen that opened the prompt.
                    nextState = prevState;
                }
                break;
            default:
                break;
        }
    }

    public void onQuitKeyUp(int keyCode) {
    }

    /**
     * Arms a 28-frame sequence: 8 frames of slide, then the farewell text until the app is
     * destroyed.
     */
    private void initExitText() {
        timer = 28;
        textPanel.setSize(144, 188);
        textPanel.setText("Thank you!");
        textPanel.setFont(mediumFont);
        screenImage = resources.loadImage("back");
    }

    /**
     * When the countdown reaches 0, the engine is released, the frame loop is stopped and the
     * MIDlet is destroyed, about 2.8 s after entry at 10 fps.
     */
    private void updateExit() {
        if (timer > 0) {
            timer--;
            if (timer == 0) {
                disposeEngine();
                stop();
                midlet.destroyApp(true);
            }
        }
    }

    private void paintExit(Graphics g) {
        // For timers 28 to 21, the old frame slides left by 22 px per frame while the background
        // enters from the right. At timer 24 the old frame is at x -88 and the new one at x 88.
        if (timer > 20) {
            g.drawImage(offscreenImage, -((28 - timer) * 176 >> 3), 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(screenImage, ((timer - 20) * 176 >> 3), 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(smallItalicFont);
            textPanel.drawPage(g, 16, 16, 0x2C0C00, 0);
        }

    }

    private void clearExit() {
        screenImage = null;
    }

    // 0 rewinds, 1 starts looping playback, 2 pauses a running playback
    public void controlSound(byte soundCode) {
        // Does nothing when music is off. Each code only acts on an actual change of soundState,
        // so callers can repeat the same code every frame.
        if (!musicEnabled) {
            return;
        }
        if (soundCode == 0) {
            if (soundState != 0) {
                musicPlayer.rewind();
                soundState = 0;
            }
        } else if (soundCode == 2) {
            if (soundState == 1) {
                musicPlayer.pause();
                soundState = 2;
            }
        } else if (soundCode == 1) {
            if (soundState != 1) {
                // An argument of -1 asks the player to loop the track until it is paused or
                // rewound.
                musicPlayer.play(-1);
                soundState = 1;
            }
        }
    }
} //~class
