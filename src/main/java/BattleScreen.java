import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen as a state machine. Code requests a change by writing nextState; transitionState
 * runs the old state's exit hook and the new state's enter hook, and tick, paint and the key
 * handlers dispatch on currentState. Layout assumes a 176×220 screen, so 88 and 110 are its
 * centre. Anchor values are MIDP Graphics flags: 20 is TOP|LEFT, 17 HCENTER|TOP, 24 TOP|RIGHT, 33
 * HCENTER|BOTTOM and 40 RIGHT|BOTTOM. Shift binds looser than minus, so an expression like 176 - w
 * >> 1 is (176 - w) / 2, which centres w on screen.
 */
public final class BattleScreen {
    // =========================================================================
    //  Battle states
    // =========================================================================
    private static final byte TITLE        = 40;
    private static final byte MAP          = 41;
    private static final byte ATTACK       = 42;
    private static final byte SELECT       = 43;
    private static final byte BANNER       = 44;
    private static final byte MENU         = 45;
    private static final byte SELECT_MENU  = 46;
    private static final byte TURN_END     = 47;
    private static final byte DIALOG       = 48;
    private static final byte LOSE         = 49;
    private static final byte WIN          = 50;
    private static final byte END          = 51;
    private static final byte INFO         = 52;
    /**
     * Any code may write this to request a state change; transitionState applies it.
     */
    protected static byte nextState;
    protected static byte currentState;
    protected static byte prevState;
    GameCanvas context;
    /**
     * A cell's id is the index of the unit standing on it, -1 when the tile is empty and -2 when
     * it is blocked.
     */
    StageMap map;

    // Chapter and turn progress.
    public static byte chapter;
    public static int turnCount;
    public static int spareCount;

    // Sprite sheets and icon resources.
    public static Image backImage;
    public static Image bannerImage;
    public static Image uiImage;
    public static Image mapIcon;
    public static Image numberImage;
    public static Image hpBarImage;
    public static Image expBarImage;
    public static Image headImage;
    public static int headCellWidth;
    public static int headCellHeight;

    private int reserved;
    /**
     * A countdown or flag whose meaning depends on the state; each state that uses it sets it in
     * its enter hook.
     */
    private int timer;

    // Unit selection.
    public int activeUnit;
    /**
     * Index into map.entities, or -1 for none. An entity's stage is its stage in the turn: 0
     * fallen and skipped everywhere, 1 not yet acted, 2 moving, 3 moved and choosing an action, 4
     * choosing a target, 5 done. Each turn change resets every non-zero unit to 1.
     */
    public int selectedUnit;
    private EntityAttributes currentEvent;
    private int eventValue;

    // Turn flow — turnPhase marks whose turn the current BANNER announces.
    private byte turnPhase;
    private static final byte PHASE_INIT   = 0;
    private static final byte PHASE_PLAYER = 1;
    private static final byte PHASE_ENEMY  = 2;

    // Horizontal step of the turn banner sweep.
    private int stepWidth;

    // Camera — cameraX/Y are the top-left of the visible map window,
    // derived from the cursor position and map bounds.
    public int cameraX;
    public int cameraY;

    // Event script runner.
    TaskQueue script;

    public AttackExchange panel;
    public int selected;
    public static int subState;

    // Path the moving unit follows, one tile per step.
    public int pathLength;
    public int[] pathX;
    public int[] pathY;
    public int pathStep;

    private int portraitIndex;
    public String[] menuItems;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;

    // BFS frontier — frontierX/Y is the first cell of the next layer,
    // frontierTailX/Y the last cell appended to it.
    public int frontierX;
    public int frontierY;
    public int frontierTailX;
    public int frontierTailY;
    public boolean firstFrame;

    // HP bar — barWidth is the maximum rendered width; barFill is the
    // scratch value reused by paintUnitPanel / paintInfo.
    public int barWidth;
    public int barFill;

    public BattleScreen(GameCanvas context) {
        this.context = context;
        this.script = new TaskQueue(this);
        this.currentState = -1;
        this.nextState = TITLE;
        this.prevState = -1;
        // settings[2] is where saveProgress stores the chapter.
        if (!context.resumeFlag) {
            this.chapter = 0;
        } else {
            this.chapter = context.settings[2];
        }
        this.panelWidth = 72;
        this.panelHeight = 36;
        // 176 − 72 = 104, the right edge. paintUnitPanel recomputes it every frame.
        this.panelX = 176 - this.panelWidth;
        this.barWidth = 42;
        this.uiImage = GameCanvas.resources.loadImage("ui1");
        this.mapIcon = GameCanvas.resources.loadImage("map_icon");
        this.numberImage = GameCanvas.resources.loadImage("number");
        this.hpBarImage = GameCanvas.resources.loadImage("hp_bar");
        this.expBarImage = GameCanvas.resources.loadImage("exp_bar");
        this.headImage = GameCanvas.resources.loadImage("head");
        // The portrait sheet is a single row of 12 equal cells, selected with a clip and a
        // negative x offset. Cell 11 is the one runEvent gives to speaker 0.
        this.headCellWidth = this.headImage.getWidth() / 12;
        this.headCellHeight = this.headImage.getHeight();
        this.panel = new AttackExchange();
        // Only the first enterTitle skips the banner and the save.
        this.firstFrame = true;
    }

    public void dispose() {
        // The images are static. A new BattleScreen reloads the ones its constructor loads;
        // backImage and bannerImage are loaded by the states on entry.
        this.backImage = null;
        this.bannerImage = null;
        this.uiImage = null;
        this.mapIcon = null;
        this.numberImage = null;
        this.hpBarImage = null;
        this.expBarImage = null;
        this.headImage = null;
        this.script = null;
        if (this.map != null) {
            this.map.release();
            this.map = null;
        }
        if (this.panel != null) {
            this.panel.stop();
            this.panel = null;
        }
        this.currentEvent = null;
    }

    /**
     * During the exit and enter hooks, currentState and prevState still hold their old values and
     * nextState already holds the new one; exitBanner reads nextState to learn where the battle
     * goes. Afterwards prevState is the state just left, which INFO, DIALOG, SELECT_MENU and
     * TURN_END use to return. If a hook assigns nextState, currentState takes that value without
     * its enter hook running.
     */
    public void transitionState() {
        // Naming the current state again does nothing, so a state cannot rerun its own enter hook
        // this way.
        if (this.nextState == this.currentState) {
            return;
        }
        
        // exit current battle state
        switch (this.currentState) {
            case TITLE: this.exitTitle(); break;
            case MAP: this.exitMap(); break;
            case ATTACK: this.exitAttack(); break;
            case SELECT: this.exitSelect(); break;
            case BANNER: this.exitBanner(); break;
            case MENU: this.exitMenu(); break;
            case SELECT_MENU: this.exitSelectMenu(); break;
            case TURN_END: this.exitTurnEnd(); break;
            case DIALOG: this.exitDialog(); break;
            case LOSE: this.exitLose(); break;
            case WIN: this.exitWin(); break;
            case END: this.exitEnd(); break;
            case INFO: this.exitInfo(); break;
            default: break;
        }
        
        // enter battle state
        switch (this.nextState) {
            case TITLE: this.enterTitle(); break;
            case MAP: this.enterMap(); break;
            case ATTACK: this.enterAttack(); break;
            case SELECT: this.enterSelect(); break;
            case BANNER: this.enterBanner(); break;
            case MENU: this.enterMenu(); break;
            case SELECT_MENU: this.enterSelectMenu(); break;
            case TURN_END: this.enterTurnEnd(); break;
            case DIALOG: this.enterDialog(); break;
            case LOSE: this.enterLose(); break;
            case WIN: this.enterWin(); break;
            case END: this.enterEnd(); break;
            case INFO: this.enterInfo(); break;
            default: break;
        }
        this.prevState = this.currentState;
        this.currentState = this.nextState;
    }

    public void tick() {
        switch (currentState) {
            case TITLE: this.tickTitle(); break;
            case MAP: this.tickMap(); break;
            case ATTACK: this.tickAttack(); break;
            case SELECT: this.tickSelect(); break;
            case BANNER: this.tickBanner(); break;
            case MENU: this.tickMenu(); break;
            case SELECT_MENU: this.tickSelectMenu(); break;
            case TURN_END: this.tickTurnEnd(); break;
            case DIALOG: this.tickDialog(); break;
            case LOSE: this.tickLose(); break;
            case WIN: this.tickWin(); break;
            case END: this.tickEnd(); break;
            case INFO: this.tickInfo(); break;
            default: break;
        }
    }

    public void paint(Graphics graphics) {
        switch (currentState) {
            case TITLE: this.paintTitle(graphics); break;
            case MAP: this.paintMap(graphics); break;
            case ATTACK: this.paintAttack(graphics); break;
            case SELECT: this.paintSelect(graphics); break;
            case BANNER: this.paintBanner(graphics); break;
            case MENU: this.paintMenu(graphics); break;
            case SELECT_MENU: this.paintSelectMenu(graphics); break;
            case TURN_END: this.paintTurnEnd(graphics); break;
            case DIALOG: this.paintDialog(graphics); break;
            case LOSE: this.paintLose(graphics); break;
            case WIN: this.paintWin(graphics); break;
            case END: this.paintEnd(graphics); break;
            case INFO: this.paintInfo(graphics); break;
            default: break;
        }
    }

    public void keyPressed(int i) {
        switch (currentState) {
            case TITLE: this.titleKey(i); break;
            case MAP: this.mapKey(i); break;
            case ATTACK: this.attackKey(i); break;
            case SELECT: this.selectKey(i); break;
            case BANNER: this.bannerKey(i); break;
            case MENU: this.menuKey(i); break;
            case SELECT_MENU: this.selectMenuKey(i); break;
            case TURN_END: this.turnEndKey(i); break;
            case DIALOG: this.dialogKey(i); break;
            case LOSE: this.loseKey(i); break;
            case WIN: this.winKey(i); break;
            case END: this.endKey(i); break;
            case INFO: this.infoKey(i); break;
            default: break;
        }
    }

    /**
     * Key-release dispatcher — routes to the current state's key-up handler.
     */
    public void keyReleased(int i) {
        switch (currentState) {
            case TITLE: this.titleKeyRelease(i); break;
            case MAP: this.mapKeyRelease(i); break;
            case ATTACK: this.attackKeyRelease(i); break;
            case SELECT: this.selectKeyRelease(i); break;   // forwarded to the battle panel
            case BANNER: this.bannerKeyRelease(i); break;
            case MENU: this.menuKeyRelease(i); break;
            case SELECT_MENU: this.selectMenuKeyRelease(i); break;
            case TURN_END: this.turnEndKeyRelease(i); break;
            case DIALOG: this.dialogKeyRelease(i); break;
            case LOSE: this.loseKeyRelease(i); break;
            case WIN: this.winKeyRelease(i); break;
            case END: this.endKeyRelease(i); break;
            case INFO: this.infoKeyRelease(i); break;
            default: break;
        }
    }

    private void enterTitle() {
        this.backImage = GameCanvas.resources.loadImage("back");
        this.turnPhase = 0;
        this.bannerImage = GameCanvas.resources.loadImage("victory");

        // The very first intro skips the victory banner.
        if (this.firstFrame) {
            // 54 skips the 24 banner ticks (78 − 54) that later chapters play.
            this.timer = 54;
            this.firstFrame = false;
        }
        // A later chapter shows the victory banner and saves progress;
        // chapter 1 starts from a cleared save block.
        else if (this.chapter != 0) {
            // Bytes 2–14 are cleared, which covers the chapter byte and the unit records for ids 0
            // to 3 (bytes 3–14). saveProgress then writes the current chapter and units, so it
            // needs the map from the chapter just played. The first intro and chapter 0 save
            // nothing.
            if(this.chapter == 1){
                for (int ii = 2; ii < 15; ii++) {
                    this.context.settings[ii] = 0;
                }
            }
            this.saveProgress();
            this.timer = 78;
        }
        else {
            this.timer = 54;
        }

        // Every branch configures the text panel with the chapter intro.
        this.context.textPanel.setSize(144, 140);
        this.context.textPanel.setFont(this.context.mediumFont);
        this.context.textPanel.setText(GameText.CHAPTER_INTROS[this.chapter]);
    }

    private void exitTitle() {
        this.backImage = null;
        this.bannerImage = null;
    }

    private void tickTitle() {
        // Chapter-title intro is a fixed-length animation; the level loads
        // midway and the script state follows when the timer runs out.
        if (this.timer > 0) {
            this.timer--;

            // The level loads at 11, while the intro page is still showing, so the map exists
            // before paintTitle's map branch (timer 10 and below) uses it. centerCamera needs the
            // loaded map's size, so it must come after loadLevel. subState 0 makes TURN_END go on
            // to the first BANNER once the opening script finishes.
            if (this.timer == 11) {
                this.loadLevel();
                this.centerCamera();
                this.subState = 0;
                this.script.resetSlots();
                this.script.runFromStart();
            } else if (this.timer == 0) {
                // Map and units are redrawn into the buffer so the first TURN_END frame starts
                // from a current image.
                this.clearScreen();
                this.drawUnits();
                this.nextState = TURN_END;
            }
        }
    }

    /**
     * Paint — intro animation driven by the descending {@code timer}:
     * victory banner, back image zoom, fading chapter title, intro text and
     * "Loading", then a zoom into the map.
     */
    private void paintTitle(Graphics graphics) {
        // Timer 78–74 reveals the victory banner a quarter of its height per tick (height * (78 −
        // timer) / 4, full at 74), and 73–54 holds it. A first intro starts at 54 and skips both.
        if (this.timer >= 74) {
            clearScreen();
            drawUnits();
            this.context.bufferGraphics.setClip(176 - this.bannerImage.getWidth() >> 1, 110 - (this.bannerImage.getHeight() * (78 - this.timer) >> 2), this.bannerImage.getWidth(), this.bannerImage.getHeight() * (78 - this.timer) >> 2);
            this.context.bufferGraphics.drawImage(this.bannerImage, 176 - this.bannerImage.getWidth() >> 1, 110 - (this.bannerImage.getHeight() * (78 - this.timer) >> 2), 20);
            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
        } else if (this.timer < 74 && this.timer >= 54) {
            clearScreen();
            drawUnits();
            this.context.bufferGraphics.setClip(0, 0, 176, 220);
            this.context.bufferGraphics.drawImage(this.bannerImage, 88, 110, 33);
            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
        } else if (this.timer < 54 && this.timer > 45) {
            // The offscreen buffer is shown through a centred rectangle that shrinks to nothing,
            // uncovering the back image. Example: at timer 53 the inset is 11 × 13 px and the size
            // 154 × 192; at 46 the size is 0.
            graphics.drawImage(this.backImage, 176 - this.backImage.getWidth() >> 1, 220 - this.backImage.getHeight() >> 1, 20);
            graphics.setClip((54 - this.timer) * 176 >> 4, (54 - this.timer) * 220 >> 4, (this.timer - 46) * 176 >> 3, (this.timer - 46) * 220 >> 3);
            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
        } else if (this.timer <= 45 && this.timer >= 42) {
            graphics.drawImage(this.backImage, 176 - this.backImage.getWidth() >> 1, 220 - this.backImage.getHeight() >> 1, 20);
        } else if (this.timer < 42 && this.timer >= 11) {
            this.context.bufferGraphics.drawImage(this.backImage, 0, 0, 20);
            this.context.bufferGraphics.setFont(this.context.mediumFont);

            // Fade-in of chapter title.
            if (this.timer < 42 && this.timer > 33) {
                   // Each channel term is masked to its own byte, so the three colour components
                   // step independently as the ticks run down. At an offset of 0 the sums are
                   // 4265984 and 15324346, the steady colours drawn once the fade is over.
                   GfxUtil.drawOutlinedString(this.context.bufferGraphics, GameText.CHAPTER_TITLES[this.chapter], 16, 24, 20, (655360 * (this.timer - 33) & 16711680) + 4259840 + (2816 * (this.timer - 33) & 65280) + 6144 + (9 * (this.timer - 33) & 255) + 0, (65536 * (this.timer - 33) & 16711680) + 15269888 + (512 * (this.timer - 33) & 65280) + 54272 + (4 * (this.timer - 33) & 255) + 186);
            }
            // Fade-in of the intro text.
            else if (this.timer < 32 && this.timer > 23) {
                this.context.textPanel.drawPage(this.context.bufferGraphics, 16, 36, (655360 * (this.timer - 23) & 16711680) + 4259840 + (2816 * (this.timer - 23) & 65280) + 6144 + (9 * (this.timer - 23) & 255) + 0, 0);
            }
            // Fade-in of loading status.
            else if (this.timer < 22 && this.timer > 13) {
                GfxUtil.drawOutlinedString(this.context.bufferGraphics, "Loading", 155, 196, 40, (655360 * (this.timer - 13) & 16711680) + 4259840 + (2816 * (this.timer - 13) & 65280) + 6144 + (9 * (this.timer - 13) & 255) + 0, (65536 * (this.timer - 13) & 16711680) + 15269888 + (512 * (this.timer - 13) & 65280) + 54272 + (4 * (this.timer - 13) & 255) + 186);
            }

            // Chapter title — shown fully once its fade completes.
            if (this.timer <= 33 && this.timer >= 11) {
                GfxUtil.drawOutlinedString(this.context.bufferGraphics, GameText.CHAPTER_TITLES[this.chapter], 16, 24, 20, 4265984, 15324346);
            }

            // Intro text.
            if (this.timer <= 23 && this.timer >= 11) {
                this.context.textPanel.drawPage(this.context.bufferGraphics, 16, 36, 4265984, 0);
            }

            // "Loading" status text.
            if (this.timer <= 13 && this.timer >= 11) {
                GfxUtil.drawOutlinedString(this.context.bufferGraphics, "Loading", 155, 196, 40, 4265984, 15324346);
            }

            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
        } else if (this.timer > 2) {
            // The map loaded at timer 11 shows through as the intro page in the buffer shrinks
            // away. The rectangle maths is the same as above with 11 in place of 54: at timer 10
            // the inset is 11 px and the width 154.
            this.map.paint(graphics, 0, this.cameraX, this.cameraY);
            graphics.setClip((11 - this.timer) * 176 >> 4, (11 - this.timer) * 220 >> 4, (this.timer - 3) * 176 >> 3, (this.timer - 3) * 220 >> 3);
            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
        } else {
            this.map.paint(graphics, 0, this.cameraX, this.cameraY);
        }
    }

    private void titleKey(int i) {
    }

    private void titleKeyRelease(int i) {
    }

    /**
     * Entry hook fired when the battle enters {@link #MAP}. Resets the timer.
     */
    private void enterMap() {
        this.timer = 0;
    }

    /**
     * Exit hook fired when leaving {@link #MAP}. Clears the cursor's held
     * direction flags so the next state starts from a known cursor state.
     */
    private void exitMap() {
        // Releases are only seen while in MAP, so the flags are cleared here to stop a key
        // released in another state from still moving the cursor on return.
        this.map.player.keyFlags = 0;
    }

    /**
     * Per-tick logic for the player's map state.
     */
    private void tickMap() {
        // A confirmed attack starts the fight.
        if (this.timer == 1) {
            this.nextState = SELECT;
        }

        this.script.update();
        this.updateUnits();

        // Move the cursor, and the viewport with it.
        this.moveCursor();
        this.centerCamera();

        // allEnemiesDefeated is true when no faction-1 unit is alive. Its TURN_END is assigned
        // after the SELECT above, so it wins if both happen in the same tick. subState 2 makes
        // TURN_END go on to TITLE once the script started here finishes.
        if (this.allEnemiesDefeated()) {
            this.subState = 2;

            this.script.resetSlots();
            this.script.runFromWait();
            this.nextState = TURN_END;
        }
    }

    /**
     * Paint — map view: tile grid + entity sprites + player cursor +
     * contextual highlights (move range / attack range) and the unit panel.
     */
    private void paintMap(Graphics graphics) {
        clearScreen();

        // Highlight reachable move tiles before the cursor overlay.
        if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 2) {
            this.drawMoveHighlight();
        }

        // Highlight attack-range tiles where applicable.
        if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 4 && this.timer == 0) {
            this.drawAttackHighlight();
        }

        drawUnits();

        // Cursor layer — skipped while moving a unit so the unit sprite owns
        // the view.
        if (this.selectedUnit == -1 || this.map.entities[this.selectedUnit].stage != 2) {
            this.map.player.draw(this.context.bufferGraphics, this.cameraX, this.cameraY);
        }

        paintUnitPanel(this.context.bufferGraphics);
        graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
    }

    /**
     * keyFlags bits are 1 up, 2 right, 4 down, 8 left. This handler sets them and mapKeyRelease
     * clears them, so a key held across ticks keeps the cursor moving.
     */
    private void mapKey(int key) {
        switch (key) {
            // Direction keys set held-direction flags read by moveCursor().
            case 2: // up
                this.map.player.keyFlags |= 1;
                break;
            case 3: // back — cancel the move or the target choice
                // Cancelling a move puts the unit back at prevScreenX/Y, moves the cursor with it,
                // and writes its id back into the tile it started on. setCursor must come first so
                // that baseX/baseY point at that start tile.
                if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 2) {
                    this.map.entities[this.selectedUnit].stage = 1;
                    this.map.entities[this.selectedUnit].screenX = this.map.entities[this.selectedUnit].prevScreenX;
                    this.map.entities[this.selectedUnit].screenY = this.map.entities[this.selectedUnit].prevScreenY;
                    this.map.player.keyFlags = 0;
                    setCursor(this.map.entities[this.selectedUnit].prevScreenX, this.map.entities[this.selectedUnit].prevScreenY);
                    this.map.cells[this.map.player.baseX][this.map.player.baseY].id = this.selectedUnit;
                    this.selectedUnit = -1;
                    break;
                }
                // Cancelling the target choice puts the unit back to stage 3 and reopens the
                // action menu with the cursor on it.
                if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 4) {
                    this.map.entities[this.selectedUnit].stage = 3;
                    this.setCursor(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY);
                    this.nextState = MENU;
                }
                break;
            case 4: // left
                this.map.player.keyFlags |= 8;
                break;
            case 6: // right
                this.map.player.keyFlags |= 2;
                break;
            case 8: // down
                this.map.player.keyFlags |= 4;
                break;
            case 10: // fire
                if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 2) {
                    // The unit can only be placed on a tile with no unit on it. That tile then
                    // takes the unit's id and the action menu opens.
                    if (this.map.cells[this.map.player.baseX][this.map.player.baseY].id < 0) {
                        this.map.entities[this.selectedUnit].stage = 3;
                        this.map.cells[this.map.player.baseX][this.map.player.baseY].id = this.selectedUnit;
                        this.nextState = MENU;
                    }
                    break;
                }
                if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 4) {
                    // activeUnit equal to selectedUnit is findNextUnit's "nothing in range"
                    // answer, so fire does nothing in that case. Setting timer to 1 lets tickMap
                    // start the battle and hides the attack highlight in the meantime.
                    if (this.activeUnit != -1 && this.activeUnit != this.selectedUnit) {
                        this.timer = 1;
                    }
                    break;
                }
                if (this.map.cells[this.map.player.baseX][this.map.player.baseY].id >= 0) {
                    // An own unit (faction 0) opens its menu, and its reach is flooded now so the
                    // move highlight is ready if a move is chosen. Any other unit opens the info
                    // view, and an empty tile opens the pause menu.
                    if (this.map.entities[this.map.cells[this.map.player.baseX][this.map.player.baseY].id].faction == 0) {
                        this.nextState = MENU;
                        this.selectedUnit = this.map.cells[this.map.player.baseX][this.map.player.baseY].id;
                        this.floodReach(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY, this.map.entities[this.selectedUnit].moveRange);
                        break;
                    }
                    this.selectedUnit = this.map.cells[this.map.player.baseX][this.map.player.baseY].id;
                    this.nextState = INFO;
                    break;
                }
                this.nextState = SELECT_MENU;
                break;
            default:
                break;
        }
    }

    private void mapKeyRelease(int key) {
        switch (key) {
            case 2: // up
                // -2 is ~1, so only the up bit is cleared. -9, -3 and -5 clear bits 8, 2 and 4 in
                // the same way.
                this.map.player.keyFlags &= -2;
                break;
            case 4: // left
                this.map.player.keyFlags &= -9;
                break;
            case 6: // right
                this.map.player.keyFlags &= -3;
                break;
            case 8: // down
                this.map.player.keyFlags &= -5;
                break;
            default:
                break;
        }
    }

    private void enterMenu() {
        this.selected = 0;
        // The menu depends on the unit's stage: 1 gives FIGHT_MENU_ITEMS, 3 gives
        // ACTION_MENU_ITEMS and 5 gives SYSTEM_MENU_ITEMS. Any other stage keeps the previous
        // menuItems.
        if (this.map.entities[this.selectedUnit].stage == 1) {
            this.menuItems = GameText.FIGHT_MENU_ITEMS;
        } else if (this.map.entities[this.selectedUnit].stage == 3) {
            this.menuItems = GameText.ACTION_MENU_ITEMS;
        } else if (this.map.entities[this.selectedUnit].stage == 5) {
            this.menuItems = GameText.SYSTEM_MENU_ITEMS;
        }
    }

    private void exitMenu() {
    }

    private void tickMenu() {
        this.script.update();
        this.updateUnits();
        this.centerCamera();
    }

    private void paintMenu(Graphics graphics) {
        this.clearScreen();
        this.drawUnits();
        this.map.player.draw(this.context.bufferGraphics, this.cameraX, this.cameraY);
        graphics.drawImage(this.context.offscreenImage, 0, 0, 20);

        // The box height is 12 + 16 per entry + 5, so 4 entries give 81. Rows are 16 px apart
        // starting at y 16.
        GfxUtil.drawTiledImage(graphics, this.uiImage, 8, 8, 90, 12 + (this.menuItems.length << 4) + 5);
        graphics.setColor(6684672);
        graphics.setFont(this.context.smallItalicFont);

        for (int ii = 0; ii < this.menuItems.length; ii++) {
            if (ii != this.selected) {
                graphics.setColor(6684672);
                graphics.drawString(this.menuItems[ii], 53, 16 + (ii << 4), 17);
            } else {
                GfxUtil.drawOutlinedString(graphics, this.menuItems[ii], 53, 16 + (ii << 4), 17, 6684672, 16314568);
            }
        }
    }

    private void menuKey(int key) {
        switch (key) {
            case 2:
                if (this.selected > 0) {
                    this.selected--;
                } else {
                    this.selected = this.menuItems.length - 1;
                }
                break;
            case 3:
                // Backing out after a move reopens the move. The unit returns to stage 2 and its
                // tile is freed so it can step off again.
                if (this.map.entities[this.selectedUnit].stage == 3) {
                    this.map.entities[this.selectedUnit].stage = 2;
                    this.map.cells[this.map.player.baseX][this.map.player.baseY].id = -1;
                }
                this.nextState = MAP;
                break;
            case 8:
                if (this.selected < this.menuItems.length - 1) {
                    this.selected++;
                } else {
                    this.selected = 0;
                }
                break;
            case 10:
                // What each entry does depends on the stage. At stage 1, entry 0 starts moving, 1
                // picks a target without moving, and 2 opens info. At stage 3, entry 0 picks a
                // target, 1 finishes the unit (stage 5), and 2 moves again. At stage 5, entry 0
                // opens info, 1 returns to the map, and 2 ends the player turn. Entry 3 always
                // returns to the map.
                switch (this.selected) {
                    case 0:
                        if (this.map.entities[this.selectedUnit].stage == 1) {
                            this.nextState = MAP;
                            this.map.entities[this.selectedUnit].stage = 2;
                            // The start tile is freed so the unit may end its move there;
                            // moveCursor treats both id -1 and the unit's own id as passable.
                            this.map.cells[this.map.player.baseX][this.map.player.baseY].id = -1;
                        } else if (this.map.entities[this.selectedUnit].stage == 3) {
                            this.map.entities[this.selectedUnit].stage = 4;
                            // The cursor jumps to the first target after the selected unit. With
                            // none in range it stays on the unit itself.
                            this.activeUnit = this.findNextUnit(this.selectedUnit);
                            this.setCursor(this.map.entities[this.activeUnit].screenX, this.map.entities[this.activeUnit].screenY);
                            this.nextState = MAP;
                        } else if (this.map.entities[this.selectedUnit].stage == 5) {
                            this.nextState = INFO;
                        }
                        break;
                    case 1:
                        if (this.map.entities[this.selectedUnit].stage == 1) {
                            this.map.entities[this.selectedUnit].stage = 4;
                            this.activeUnit = this.findNextUnit(this.selectedUnit);
                            this.setCursor(this.map.entities[this.activeUnit].screenX, this.map.entities[this.activeUnit].screenY);
                            this.nextState = MAP;
                        } else if (this.map.entities[this.selectedUnit].stage == 3) {
                            this.map.entities[this.selectedUnit].stage = 5;
                            this.map.entities[this.selectedUnit].setAnimation(5);
                            this.nextState = MAP;
                        } else if (this.map.entities[this.selectedUnit].stage == 5) {
                            this.nextState = MAP;
                        }
                        break;
                    case 2:
                        if (this.map.entities[this.selectedUnit].stage == 1) {
                            this.nextState = INFO;
                        } else if (this.map.entities[this.selectedUnit].stage == 3) {
                            this.map.cells[this.map.player.baseX][this.map.player.baseY].id = -1;
                            this.map.entities[this.selectedUnit].stage = 2;
                            this.nextState = MAP;
                        } else if (this.map.entities[this.selectedUnit].stage == 5) {
                            this.nextState = BANNER;
                            // Ending the turn puts every living unit back to stage 1 and records
                            // its current position as the one a later cancelled move returns to.
                            // tickAttack and selectMenuKey perform the same reset.
                            for (int ii = 0; ii < this.map.entityCount; ii++) {
                                if (this.map.entities[ii].stage != 0) {
                                    this.map.entities[ii].stage = 1;
                                    this.map.entities[ii].setAnimation(1);
                                    this.map.entities[ii].prevScreenX = this.map.entities[ii].screenX;
                                    this.map.entities[ii].prevScreenY = this.map.entities[ii].screenY;
                                }
                            }
                        }
                        break;
                    case 3:
                        this.nextState = MAP;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void menuKeyRelease(int key) {
    }

    private void enterInfo() {
    }

    private void exitInfo() {
    }

    private void tickInfo() {
    }

    /**
     * Paint — unit-info modal: tile grid + entity sprites underneath,
     * then the info panel overlay with portrait, stat bars and terrain
     * values. Frame size 128×100 centered in the 176×220 viewport.
     */
    private void paintInfo(Graphics graphics) {
        int frameWidth = 128;
        int frameHeight = 100;
        // (176 − 128) >> 1 = 24 and (220 − 100) >> 1 = 60, so the frame spans x 24–152 and y
        // 60–160.
        int frameX = 176 - frameWidth >> 1;
        int frameY = 220 - frameHeight >> 1;
        this.clearScreen();
        this.drawUnits();
        graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
        graphics.setFont(this.context.smallItalicFont);
        graphics.setColor(16314568);
        GfxUtil.drawTiledImage(graphics, this.uiImage, frameX, frameY, frameWidth, frameHeight);
        graphics.drawImage(this.hpBarImage, frameX + 50, frameY + 24, 20);
        // The HP bar uses the same formula as the unit panel; maxHp must not be 0.
        this.barFill = this.barWidth * this.map.entities[this.selectedUnit].hp / this.map.entities[this.selectedUnit].maxHp;
        graphics.fillRect(frameX + 66 + this.barFill, frameY + 26, this.barWidth - this.barFill, 3);
        graphics.drawImage(this.expBarImage, frameX + 50, frameY + 38, 20);

        // A zero cap leaves the bar uncovered.
        if (this.map.entities[this.selectedUnit].nextLevelExp == 0) {
            this.barFill = this.barWidth;
        } else {
            this.barFill = this.barWidth * this.map.entities[this.selectedUnit].exp / this.map.entities[this.selectedUnit].nextLevelExp;
        }
        graphics.fillRect(frameX + 66 + this.barFill, frameY + 40, this.barWidth - this.barFill, 3);
        GfxUtil.drawOutlinedString(graphics, "Speed", frameX + (frameWidth >> 1), frameY + 58, 20, 6684672, 16314568);
        GfxUtil.drawOutlinedString(graphics, "Range", frameX + (frameWidth >> 1), frameY + 78, 20, 6684672, 16314568);
        graphics.setColor(6684672);
        graphics.drawString(this.map.entities[this.selectedUnit].moveRange + "", frameX + frameWidth - 16 + 5, frameY + 60, 24);
        graphics.drawString(this.map.entities[this.selectedUnit].minRange + "~" + this.map.entities[this.selectedUnit].maxRange, frameX + frameWidth - 16 + 3, frameY + 80, 24);
        graphics.drawString(this.map.entities[this.selectedUnit].getName(), frameX + 47, frameY + 4, 20);
        drawNumber(graphics, this.map.entities[this.selectedUnit].hp, frameX + 84, frameY + 21);
        drawNumber(graphics, this.map.entities[this.selectedUnit].maxHp, frameX + 108, frameY + 21);
        graphics.setClip(frameX + 84, frameY + 21, 8, 7);
        graphics.drawImage(this.numberImage, frameX + 84 - 80, frameY + 21, 20);

        if (this.map.entities[this.selectedUnit].nextLevelExp == 0) {
            drawNumber(graphics, 0, frameX + 108, frameY + 35);
        }  else {
            // The percentage of nextLevelExp: exp 45 of 90 gives 50. The zero guard avoids
            // dividing by zero.
            drawNumber(graphics, this.map.entities[this.selectedUnit].exp * 100 / this.map.entities[this.selectedUnit].nextLevelExp, frameX + 108, frameY + 35);
        }

        graphics.setClip(frameX + 90 + 5, frameY + 10, 8, 7);
        graphics.drawImage(this.numberImage, frameX + 90 - 96 + 5, frameY + 10, 20);
        // Same alignment as the unit panel: the glyph at frameX + 95 ends at +103, and a single
        // digit at +111 or two digits at +119 both start there.
        if (this.map.entities[this.selectedUnit].level < 10) {
            drawNumber(graphics, this.map.entities[this.selectedUnit].level, frameX + 106 + 5, frameY + 10);
        } else {
            drawNumber(graphics, this.map.entities[this.selectedUnit].level, frameX + 114 + 5, frameY + 10);
        }

        graphics.setClip(frameX + 8, frameY + 56, 15, 15);
        graphics.drawImage(this.mapIcon, frameX + 8, frameY + 56, 20);
        drawNumber(graphics, this.map.entities[this.selectedUnit].attack, frameX + 41, frameY + 60);
        drawNumber(graphics, this.map.cells[this.map.player.baseX][this.map.player.baseY].attackBonus, frameX + 57, frameY + 60);
        graphics.setClip(frameX + 41, frameY + 60, 8, 7);
        graphics.drawImage(this.numberImage, frameX + 41 - 88, frameY + 60, 20);
        graphics.setClip(frameX + 8, frameY + 76, 15, 15);
        graphics.drawImage(this.mapIcon, frameX - 7, frameY + 76, 20);
        drawNumber(graphics, this.map.entities[this.selectedUnit].defense, frameX + 41, frameY + 80);
        drawNumber(graphics, this.map.cells[this.map.player.baseX][this.map.player.baseY].defenseBonus, frameX + 57, frameY + 80);
        graphics.setClip(frameX + 41, frameY + 80, 8, 7);
        graphics.drawImage(this.numberImage, frameX + 41 - 88, frameY + 80, 20);
        graphics.setClip(frameX + 8, frameY + 10, this.headCellWidth, this.headCellHeight);
        graphics.drawImage(this.headImage, frameX + 8 - this.map.entities[this.selectedUnit].getSpriteId() * this.headCellWidth, frameY + 10, 20);

        // Continue marker in the corner of the frame.
        GfxUtil.drawHoverImage(graphics, frameX + frameWidth - 11, frameY + frameHeight - 17);
    }

    /**
     * Key-press handler for {@link #INFO}. Key 3 returns to the previous state.
     */
    private void infoKey(int i) {
        if (i == 3) {
            this.nextState = this.prevState;
        }
    }

    private void infoKeyRelease(int i) {
    }

    /**
     * Entry hook fired when the battle enters {@link #ATTACK}.
     */
    private void enterAttack() {
        this.setCursor(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY);
        this.timer = 5;
    }

    /**
     * Exit hook fired when leaving {@link #ATTACK}.
     */
    private void exitAttack() {
    }

    /**
     * Per-tick logic for {@link #ATTACK} — the enemy turn: walks the current
     * enemy unit toward its target, attacks when in range, then hands over
     * to the next enemy unit or ends the turn.
     */
    private void tickAttack() {
        // A five-tick pause between stages keeps each one visible. Units still animate and the
        // camera follows during it.
        if (this.timer > 0) {
            this.timer--;
            this.updateUnits();
            this.centerCamera();
            if (this.context.musicEnabled && this.timer == 0 && this.map.entities[this.selectedUnit].stage == 2) {
                GameCanvas.effectPlayer.play(1);
            }
            return;
        }

        // Stage 1 chooses a target and a path. computePath floods the whole map and copies the
        // path out; floodReach then replaces the distances with the moveRange-limited ones that
        // paintAttack highlights. Swapping the two calls would leave the full-map distances on
        // screen.
        if (this.map.entities[this.selectedUnit].stage == 1) {
            this.timer = 5;
            this.pathStep = 0;
            this.findNearestEnemy();
            this.computePath();
            this.floodReach(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY, this.map.entities[this.selectedUnit].moveRange);
            int distance = Math.abs(this.map.entities[this.selectedUnit].screenX / this.map.tileWidth - this.map.entities[this.activeUnit].screenX / this.map.tileWidth) + Math.abs(this.map.entities[this.selectedUnit].screenY / this.map.tileHeight - this.map.entities[this.activeUnit].screenY / this.map.tileHeight);
            if (distance >= this.map.entities[this.selectedUnit].minRange && distance <= this.map.entities[this.selectedUnit].maxRange) {
                this.map.entities[this.selectedUnit].stage = 4;
            } else {
                // The unit is leaving its tile, so the tile is freed. The cursor is already on the
                // unit, placed by enterAttack or by the hand-over below.
                this.map.cells[this.map.player.baseX][this.map.player.baseY].id = -1;
                this.map.entities[this.selectedUnit].stage = 2;
            }
        } else if (this.map.entities[this.selectedUnit].stage == 2) {
            // Walking stops at the end of the path or after moveRange tiles, whichever comes first.
            // The unit moves one tile per tick after the pause, and the cursor follows it.
            if (this.pathStep == this.pathLength || this.pathStep == this.map.entities[this.selectedUnit].moveRange) {
                this.timer = 5;
                this.map.entities[this.selectedUnit].stage = 3;
            } else {
                this.map.entities[this.selectedUnit].screenX = this.pathX[this.pathStep] * this.map.tileWidth + (this.map.tileWidth >> 1);
                this.map.entities[this.selectedUnit].screenY = this.pathY[this.pathStep] * this.map.tileHeight + (this.map.tileHeight >> 1);
                this.setCursor(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY);
                this.pathStep++;
            }
        } else if (this.map.entities[this.selectedUnit].stage == 3) {
            // The cursor is on the unit's final tile, so the unit's id is written there.
            this.map.cells[this.map.player.baseX][this.map.player.baseY].id = this.selectedUnit;
            int distance = Math.abs(this.map.entities[this.selectedUnit].screenX / this.map.tileWidth - this.map.entities[this.activeUnit].screenX / this.map.tileWidth) + Math.abs(this.map.entities[this.selectedUnit].screenY / this.map.tileHeight - this.map.entities[this.activeUnit].screenY / this.map.tileHeight);
            // This is the same inclusive Manhattan range test, minRange to maxRange, used by
            // findNextUnit and drawAttackHighlight.
            if (distance >= this.map.entities[this.selectedUnit].minRange && distance <= this.map.entities[this.selectedUnit].maxRange) {
                this.setCursor(this.map.entities[this.activeUnit].screenX, this.map.entities[this.activeUnit].screenY);
                this.map.entities[this.selectedUnit].stage = 4;
                this.timer = 5;
            } else {
                this.map.entities[this.selectedUnit].stage = 5;
            }
        } else if (this.map.entities[this.selectedUnit].stage == 4) {
            this.nextState = SELECT;
        } else if (this.map.entities[this.selectedUnit].stage == 5) {
            this.timer = 5;
            this.map.entities[this.selectedUnit].setAnimation(5);

            int next;
            next = this.selectedUnit + 1;
            // This finds the next living faction-1 unit after the current one. Enemy units act in
            // index order, each once per enemy turn.
            while (next < this.map.entityCount && (this.map.entities[next].faction != 1 || this.map.entities[next].stage == 0)) {
                next++;
            }

            if (next != this.map.entityCount) {
                this.selectedUnit = next;
                this.setCursor(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY);
            } else {
                this.selectedUnit = -1;
                this.nextState = BANNER;

                for (int ii = 0; ii < this.map.entityCount; ii++) {
                    if (this.map.entities[ii].stage != 0) {
                        this.map.entities[ii].stage = 1;
                        this.map.entities[ii].setAnimation(1);
                        this.map.entities[ii].prevScreenX = this.map.entities[ii].screenX;
                        this.map.entities[ii].prevScreenY = this.map.entities[ii].screenY;
                    }
                }
            }
        }

        this.updateUnits();
        this.centerCamera();

        // A loss overrides any nextState set earlier in this tick because it is assigned last.
        if (this.isPlayerDefeated()) {
            this.nextState = LOSE;
        }

        this.script.update();
    }

    /**
     * Paint — map grid + cursor + move-range / attack-range highlights +
     * units + unit panel for the enemy turn.
     */
    private void paintAttack(Graphics graphics) {
        this.clearScreen();

        if (this.selectedUnit != -1 && (this.map.entities[this.selectedUnit].stage == 1 || this.map.entities[this.selectedUnit].stage == 4)) {
            this.map.player.draw(this.context.bufferGraphics, this.cameraX, this.cameraY);
        }

        if (this.selectedUnit != -1 && (this.map.entities[this.selectedUnit].stage == 2 || this.map.entities[this.selectedUnit].stage == 3)) {
            this.drawMoveHighlight();
        }

        if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 4) {
            this.drawAttackHighlight();
        }

        drawUnits();
        paintUnitPanel(this.context.bufferGraphics);
        graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
    }

    private void attackKey(int key) {
        switch (key) {
            case 10:
                // The pause menu opens only when no other transition is pending, so a requested
                // SELECT, BANNER or LOSE is not overwritten. Returning to ATTACK runs enterAttack
                // again, which snaps the cursor back to the selected unit and restarts the 5-tick
                // pause.
                if (nextState == currentState) {
                    nextState = SELECT_MENU;
                }
                break;
            default:
                break;
        }
    }

    private void attackKeyRelease(int i) {
    }

    /**
     * Entry hook fired when the battle enters {@link #SELECT}. Pauses the
     * map while battle scenes are on (or switches the music otherwise) and starts
     * the battle panel with the attacker, the target and their terrain values.
     */
    private void enterSelect() {
        if (this.context.battleScenes) {
            this.map.pause();
        } else if (this.context.musicEnabled) {
            GameCanvas.effectPlayer.selectTrack(1);
            GameCanvas.effectPlayer.play(1);
        }
        // The terrain values passed are the attack bonus of the attacker's tile and the defense
        // bonus of the target's tile.
        this.panel.start(this.map.entities[this.selectedUnit], this.map.entities[this.activeUnit], this.map.cells[this.map.entities[this.selectedUnit].screenX / this.map.tileWidth][this.map.entities[this.selectedUnit].screenY / this.map.tileHeight].attackBonus, this.map.cells[this.map.entities[this.activeUnit].screenX / this.map.tileWidth][this.map.entities[this.activeUnit].screenY / this.map.tileHeight].defenseBonus);
    }

    /**
     * Exit hook fired when leaving {@link #SELECT}. Removes a defeated
     * target from the map, marks the attacker as done and switches the
     * music back to the main track.
     */
    private void exitSelect() {
        // hp 0 marks the target as beaten, and its tile is freed. This has to run before
        // activeUnit is cleared below.
        if (this.map.entities[this.activeUnit].hp == 0) {
            this.map.cells[this.map.entities[this.activeUnit].screenX / this.map.tileWidth][this.map.entities[this.activeUnit].screenY / this.map.tileHeight].id = -1;
            this.map.entities[this.activeUnit].setAnimation(16);
        }

        this.activeUnit = -1;
        // The attacker is done for this turn, whichever side it is on.
        this.map.entities[this.selectedUnit].stage = 5;
        this.map.entities[this.selectedUnit].setAnimation(5);

        if (!this.context.battleScenes) {
            GameCanvas.effectPlayer.selectTrack(0);
        }
    }

    /**
     * Per-tick for {@link #SELECT}: with battle scenes on, the panel alone runs
     * and controls sound and resumes the map when finished; otherwise the
     * units animate under the panel.
     */
    private void tickSelect() {
        if (this.context.battleScenes) {
            this.panel.update();
            if (this.panel.phase == 0) {
                this.context.controlSound((byte) 1);
            } else if (this.panel.phase == -8) {
                this.context.controlSound((byte) 0);
                this.panel.stop();
                this.map.resume();
            }
        } else {
            this.updateUnits();
            this.panel.update();
        }
    }

    /**
     * Paint — main world layer + battle panel. With battle scenes on, the world
     * layer is skipped and only the panel paints.
     */
    private void paintSelect(Graphics graphics) {
        if (!this.context.battleScenes) {
            clearScreen();
            drawUnits();
            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
        }
        this.panel.paint(graphics, this.cameraX, this.cameraY);
    }

    /**
     * Key-press handler for {@link #SELECT}; forwarded to the battle panel.
     */
    private void selectKey(int key) {
        this.panel.keyPressed(key);
    }

    /**
     * Key-release handler for {@link #SELECT}; forwarded to the battle panel.
     */
    private void selectKeyRelease(int key) {
        this.panel.keyReleased(key);
    }

    /**
     * Entry hook fired when the battle enters {@link #BANNER}. Flips the
     * turn phase, loads the matching banner image and advances the turn
     * counter.
     */
    private void enterBanner() {
        // Sides alternate: INIT or ENEMY becomes PLAYER, and PLAYER becomes ENEMY. turnCount
        // counts banners, not rounds, so the first player turn is 1, the first enemy turn 2 and
        // the next player turn 3. isValidTurn compares against this count.
        if (this.turnPhase == PHASE_PLAYER) {
            this.turnPhase = PHASE_ENEMY;
            bannerImage = GameCanvas.resources.loadImage("EnemyTurn");
        } else if (this.turnPhase == PHASE_ENEMY || this.turnPhase == PHASE_INIT) {
            this.turnPhase = PHASE_PLAYER;
            bannerImage = GameCanvas.resources.loadImage("PlayerTurn");
        }
        this.turnCount++;
        // Step per tick of the banner sweep.
        this.stepWidth = (176 + bannerImage.getWidth() >> 3) + 1;
        // Run length in ticks for the banner animation.
        this.timer = 19;
    }

    /**
     * Exit hook fired when leaving {@link #BANNER}. Drops the cached
     * banner; if the next state is MAP, snaps the cursor to the map's
     * player unit.
     */
    private void exitBanner() {
        this.bannerImage = null;

        if (this.nextState == MAP) {
            this.setCursor(this.map.entities[this.map.playerIndex].screenX, this.map.entities[this.map.playerIndex].screenY);
        }
    }

    /**
     * Per-tick logic for {@link #BANNER} — counts down the banner and then
     * starts the turn; units of the side to move that stand on terrain type
     * 3 recover 30% of their maximum:
     *  · player phase → MAP
     *  · enemy phase  → ATTACK with the first living enemy unit selected
     */
    private void tickBanner() {
        if (this.timer > 0) {
            this.timer--;
        }
        // The timer reaches 0 on the 19th tick, and the turn starts in that same tick.
        if (this.timer == 0) {
            if (this.turnPhase == PHASE_PLAYER) {
                this.nextState = MAP;

                for (int ii = 0; ii < this.map.entityCount; ii++) {
                    if (this.map.entities[ii].faction == 0 && this.map.entities[ii].stage != 0 && this.map.getCell(this.map.entities[ii].screenX / this.map.tileWidth, this.map.entities[ii].screenY / this.map.tileHeight) == 3) {
                        this.map.entities[ii].setAnimation(32381);
                        // Recovery is 30% of maxHp, rounded down, capped at maxHp. Example: maxHp
                        // 25 gives 7, so hp 20 becomes min(25, 27) = 25.
                        this.map.entities[ii].hp = Math.min(this.map.entities[ii].maxHp, this.map.entities[ii].hp + this.map.entities[ii].maxHp * 3 / 10);
                    }
                }
            } else if (this.turnPhase == PHASE_ENEMY) {
                this.nextState = ATTACK;

                // This scans for the first living faction-1 unit; if there is none, selectedUnit
                // ends at entityCount.
                this.selectedUnit = 0;
                while (selectedUnit < this.map.entityCount && (this.map.entities[this.selectedUnit].faction != 1 || this.map.entities[this.selectedUnit].stage == 0)) {
                    this.selectedUnit++;
                }

                for (int ii = 0; ii < this.map.entityCount; ii++) {
                    if (this.map.entities[ii].faction == 1 && this.map.entities[ii].stage != 0 && this.map.getCell(this.map.entities[ii].screenX / this.map.tileWidth, this.map.entities[ii].screenY / this.map.tileHeight) == 3) {
                        this.map.entities[ii].setAnimation(32381);
                        this.map.entities[ii].hp = Math.min(this.map.entities[ii].maxHp, this.map.entities[ii].hp + this.map.entities[ii].maxHp * 3 / 10);
                    }
                }
            }
        }
    }

    /**
     * Paint — the turn banner: two halves slide in from opposite sides,
     * hold in the center, then slide out.
     */
    private void paintBanner(Graphics graphics) {
        // There is no clearScreen here. The buffer still holds the last map frame, and units are
        // drawn over it.
        drawUnits();
        graphics.drawImage(this.context.offscreenImage, 0, 0, 20);

        // Timer 19–15 slides the banner in, 14–4 holds it at the centre, and 3–0 slides it out.
        // The image's top half comes from the left and its bottom half from the right. Each clip
        // is half the image tall, one at 110 − height and one at (220 − height) >> 1, so the
        // halves meet with the image's bottom edge at 110, matching the anchored hold.
        if (this.timer > 14) {
            graphics.setClip((19 - this.timer) * this.stepWidth - this.bannerImage.getWidth(), 110 - this.bannerImage.getHeight(), this.bannerImage.getWidth(), this.bannerImage.getHeight() >> 1);
            graphics.drawImage(this.bannerImage, (19 - this.timer) * this.stepWidth - this.bannerImage.getWidth(), 110 - this.bannerImage.getHeight(), 20);
            graphics.setClip(176 - (19 - this.timer) * this.stepWidth, 220 - this.bannerImage.getHeight() >> 1, this.bannerImage.getWidth(), this.bannerImage.getHeight() >> 1);
            graphics.drawImage(this.bannerImage, 176 - (19 - this.timer) * this.stepWidth, 110 - this.bannerImage.getHeight(), 20);
        } else if (this.timer > 3) {
            graphics.drawImage(this.bannerImage, 88, 110, 33);
        } else if (this.timer >= 0) {
            graphics.setClip(176 - this.timer * this.stepWidth, 110 - this.bannerImage.getHeight(), this.bannerImage.getWidth(), this.bannerImage.getHeight() >> 1);
            graphics.drawImage(this.bannerImage, 176 - this.timer * this.stepWidth, 110 - this.bannerImage.getHeight(), 20);
            graphics.setClip(timer * this.stepWidth - this.bannerImage.getWidth(), 220 - this.bannerImage.getHeight() >> 1, this.bannerImage.getWidth(), this.bannerImage.getHeight() >> 1);
            graphics.drawImage(this.bannerImage, this.timer * this.stepWidth - this.bannerImage.getWidth(), 110 - this.bannerImage.getHeight(), 20);
        }
    }

    /**
     * Key-press handler for {@link #BANNER}. Empty — the banner is non-
     * interactive; it advances off {@link #tickBanner}'s timer.
     */
    private void bannerKey(int key) {
    }

    private void bannerKeyRelease(int key) {
    }

    private void enterTurnEnd() {
    }

    private void exitTurnEnd() {
    }

    /**
     * Runs the event script; when it has finished, moves on according to
     * {@link #subState}: 0 → BANNER, 2 → TITLE, otherwise the prior state.
     */
    private void tickTurnEnd() {
        if (this.script.isIdle()) {
            if (this.subState == 0) {
                this.nextState = BANNER;
            } else if (this.subState == 2) {
                this.nextState = TITLE;
            } else {
                this.nextState = this.prevState;
            }

        } else {
            this.script.update();
            this.updateUnits();
            this.centerCamera();
        }
    }

    /**
     * Paint — map grid + units + cursor.
     */
    private void paintTurnEnd(Graphics graphics) {
        this.clearScreen();
        this.drawUnits();
        this.map.player.draw(this.context.bufferGraphics, this.cameraX, this.cameraY);
        graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
    }

    /**
     * Key-press handler for {@link #TURN_END}. Empty — the state is
     * non-interactive.
     */
    private void turnEndKey(int key) {
    }

    private void turnEndKeyRelease(int key) {
    }

    private void enterEnd() {
    }

    private void exitEnd() {
    }

    /**
     * Per-tick for {@link #END}: leaves the battle for the main menu.
     */
    private void tickEnd() {
        // This runs on every tick in END; nothing here leaves END.
        GameCanvas.gameRunning = false;
        GameCanvas.nextState = GameCanvas.STATE_MAIN_MENU;
    }

    private void paintEnd(Graphics graphics) {
    }

    private void endKey(int key) {
    }

    private void endKeyRelease(int key) {
    }

    /**
     * Entry hook fired when the battle enters {@link #DIALOG}. Resets the
     * text panel to its first page.
     */
    private void enterDialog() {
        this.context.pageIndex = 0;
    }

    private void exitDialog() {
    }

    /**
     * Per-tick logic for {@link #DIALOG} — when the current text has been
     * paged through, fetches the next queued event. If that event is
     * another dialog line it is shown from page 0; otherwise returns to
     * the prior state.
     */
    private void tickDialog() {
        if (context.pageIndex >= context.textPanel.getPageCount()) {
            // eventValue is the script slot saved when the dialog began. A further -5 event
            // replaces the text without a state change, since currentState is already DIALOG.
            // Anything else ends the dialog and returns to the state before it.
            this.currentEvent = this.script.popNext(eventValue);

            if (this.currentEvent != null && this.currentEvent.type == -5) {
                this.runEvent(this.currentEvent, -1, -1);
                this.context.pageIndex = 0;
            } else {
                this.nextState = this.prevState;
            }
        }

        this.updateUnits();
        this.centerCamera();
    }

    /**
     * Paint — map, units and cursor with the dialog box, speaker portrait
     * and current text page at the bottom.
     */
    private void paintDialog(Graphics graphics) {
        this.clearScreen();
        this.drawUnits();
        this.map.player.draw(this.context.bufferGraphics, this.cameraX, this.cameraY);
        graphics.drawImage(this.context.offscreenImage, 0, 0, 20);

        GfxUtil.drawTiledImage(graphics, this.uiImage, 0, 172, 176, 48);

        if (this.portraitIndex != -1) {
            graphics.setClip(2, 177 - this.headCellHeight, this.headCellWidth, this.headCellHeight);
            graphics.drawImage(this.headImage, 2 - this.headCellWidth * this.portraitIndex, 177 - this.headCellHeight, 20);
        }

        graphics.setClip(0, 0, 176, 220);
        if (context.pageIndex < context.textPanel.getPageCount()) {
            context.textPanel.drawPage(graphics, 8, 180, 6684672, context.pageIndex);
        }

        GfxUtil.drawHoverImage(graphics, 163, 200);
    }

    /**
     * Key-press handler for {@link #DIALOG}. Any key advances the text panel
     * one page.
     */
    private void dialogKey(int key) {
        this.context.pageIndex++;
    }

    private void dialogKeyRelease(int key) {
    }

    /**
     * Entry hook fired when the battle enters {@link #SELECT_MENU}. Resets
     * the menu cursor to the top row.
     */
    private void enterSelectMenu() {
        this.selected = 0;
    }

    private void exitSelectMenu() {
    }

    private void tickSelectMenu() {
        this.updateUnits();
    }

    /**
     * Paint — map and units with the pause menu on top. Opened from the
     * enemy turn, the last entry is hidden.
     */
    private void paintSelectMenu(Graphics graphics) {
        clearScreen();
        drawUnits();
        graphics.drawImage(this.context.offscreenImage, 0, 0, 20);

        // When opened from ATTACK, the last pause entry is left out, so the box is one row shorter
        // and the cursor wraps at length − 2.
        if (prevState == MAP) {
            GfxUtil.drawTiledImage(graphics, uiImage, 8, 8, 90, (GameText.PAUSE_MENU_ITEMS.length << 4) + 20);
        } else if (prevState == ATTACK) {
            GfxUtil.drawTiledImage(graphics, uiImage, 8, 8, 90, (GameText.PAUSE_MENU_ITEMS.length - 1 << 4) + 20);
        }
        graphics.setFont(this.context.smallItalicFont);

        for (int ii = 0; ii < GameText.PAUSE_MENU_ITEMS.length && (prevState != ATTACK || ii != GameText.PAUSE_MENU_ITEMS.length - 1); ii++) {
            if (this.selected != ii) {
                graphics.setColor(6684672);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString(GameText.PAUSE_MENU_ITEMS[ii], 53, 18 + (ii << 4), 17);
            } else {
                GfxUtil.drawOutlinedString(graphics, GameText.PAUSE_MENU_ITEMS[ii], 53, 18 + (ii << 4), 17, 6684672, 16314568);
            }
        }
    }

    /**
     * Key-press handler for {@link #SELECT_MENU}. UP/DOWN move the cursor
     * through the menu entries, key 3 returns to the prior state and FIRE
     * acts on the selection.
     */
    private void selectMenuKey(int key) {
        switch (key) {
            case 2: // up — move to the previous menu entry
                if (this.selected > 0) {
                    this.selected--;
                } else if (prevState == MAP) {
                    this.selected = GameText.PAUSE_MENU_ITEMS.length - 1;
                } else if (prevState == ATTACK) {
                    this.selected = GameText.PAUSE_MENU_ITEMS.length - 2;
                }
                break;
            case 3: // back to the prior state
                this.nextState = this.prevState;
                break;
            case 8: // down — advance to the next menu entry
                if (prevState == MAP) {
                    if (this.selected < GameText.PAUSE_MENU_ITEMS.length - 1) {
                        this.selected++;
                    } else {
                        this.selected = 0;
                    }
                } else if (prevState == ATTACK) {
                    if (this.selected < GameText.PAUSE_MENU_ITEMS.length - 2) {
                        this.selected++;
                    } else {
                        this.selected = 0;
                    }
                }
                break;
            case 10: // fire — act on the highlighted menu entry
                switch (this.selected) {
                    case 0:
                        this.nextState = this.prevState;
                        break;
                    case 1:
                        GameCanvas.nextState = GameCanvas.STATE_OPTIONS;
                        break;
                    case 2:
                        GameCanvas.nextState = GameCanvas.STATE_HELP;
                        break;
                    case 3:
                        GameCanvas.nextState = GameCanvas.STATE_QUIT_CONFIRM;
                        break;
                    case 4:
                        // This ends the player turn in the same way as the system menu does.
                        this.nextState = BANNER;

                        for (int ii = 0; ii < this.map.entityCount; ii++) {
                            if (this.map.entities[ii].stage != 0) {
                                this.map.entities[ii].stage = 1;
                                this.map.entities[ii].setAnimation(1);
                                this.map.entities[ii].prevScreenX = this.map.entities[ii].screenX;
                                this.map.entities[ii].prevScreenY = this.map.entities[ii].screenY;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void selectMenuKeyRelease(int key) {
    }

    /**
     * Entry hook fired when the battle enters {@link #LOSE}. Sets the
     * timer to -1 (text first), loads the lose banner, and prepares the
     * text panel for the defeat line.
     */
    private void enterLose() {
        // -1 keeps tickLose idle until loseKey starts the countdown.
        this.timer = -1;

        this.bannerImage = GameCanvas.resources.loadImage("lose");

        this.context.textPanel.setSize(160, 32);
        this.context.textPanel.setFont(this.context.smallItalicFont);
        this.context.textPanel.setText("The Sheriff! I will come back and defeat you!");
        this.context.pageIndex = 0;
    }

    /**
     * Exit hook fired when leaving {@link #LOSE}. Drops the cached
     * banner image.
     */
    private void exitLose() {
        this.bannerImage = null;
    }

    /**
     * Per-tick logic for {@link #LOSE} — once the text has been read the
     * timer counts down the banner, then the battle moves to END.
     */
    private void tickLose() {
        if (this.timer > 0) {
            this.timer--;
        } else if (this.timer == 0) {
            this.nextState = END;
        }
    }

    /**
     * Paint — defeat text with portrait while the timer is negative,
     * then the lose banner.
     */
    private void paintLose(Graphics graphics) {
        this.clearScreen();
        this.drawUnits();
        graphics.drawImage(this.context.offscreenImage, 0, 0, 20);

        // Lose banner opening up, then held in the center.
        if (this.timer >= 20) {
            graphics.setClip(176 - this.bannerImage.getWidth() >> 1, 110 - (this.bannerImage.getHeight() * (24 - this.timer) >> 2), this.bannerImage.getWidth(), this.bannerImage.getHeight() * (24 - this.timer) >> 2);
            graphics.drawImage(this.bannerImage, 176 - this.bannerImage.getWidth() >> 1, 110 - (this.bannerImage.getHeight() * (24 - this.timer) >> 2), 20);
        } else if (this.timer >= 0) {
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(this.bannerImage, 88, 110, 33);
        } else {
            GfxUtil.drawTiledImage(graphics, this.uiImage, 0, 172, 176, 48);

            graphics.setClip(2, 177 - this.headCellHeight, this.headCellWidth, this.headCellHeight);
            graphics.drawImage(this.headImage, 2, 177 - this.headCellHeight, 20);

            graphics.setClip(0, 0, 176, 220);
            if (context.pageIndex < context.textPanel.getPageCount()) {
                context.textPanel.drawPage(graphics, 8, 180, 6684672, context.pageIndex);
            }
        }
    }

    /**
     * Key-press handler for {@link #LOSE}. Advances the text a page; after
     * the last page the banner animation starts (timer set to 24).
     */
    private void loseKey(int key) {
        this.context.pageIndex++;

        // Every key pressed after the last page sets the timer back to 24, which restarts the
        // banner.
        if (context.pageIndex >= context.textPanel.getPageCount()) {
            this.timer = 24;
        }
    }

    private void loseKeyRelease(int key) {
    }

    /**
     * Entry hook fired when the battle enters {@link #WIN}. Sets the
     * timer to 88 ticks, loads the "victory" banner, the "back" image and
     * the ending text.
     */
    private void enterWin() {
        this.timer = 88;

        this.bannerImage = GameCanvas.resources.loadImage("victory");
        this.backImage = GameCanvas.resources.loadImage("back");

        this.context.textPanel.setSize(144, 140);
        this.context.textPanel.setFont(this.context.mediumFont);
        this.context.textPanel.setText("At last Robin defeats the Sheriff of Nottingham, rescues his beloved Marian, has a happy life in the Forest of Sherwood with other Merry Men.");
        this.context.pageIndex = 0;
    }

    /**
     * Exit hook fired when leaving {@link #WIN}. Drops the cached
     * banner and back images.
     */
    private void exitWin() {
        this.bannerImage = null;
        this.backImage = null;
    }

    /**
     * Per-tick for {@link #WIN}: the ending plays on its own for
     * {@link #timer} ticks and then routes to END.
     */
    private void tickWin() {
        if (this.timer > 0) {
            this.timer--;

            if (this.timer == 0) {
                this.nextState = END;
            }
        }
    }

    /**
     * Paint — victory banner, back image zoom, then the fading ending text
     * and "~THE END~".
     */
    private void paintWin(Graphics graphics) {
        // Timer 88–85 reveals the banner a quarter of its height per tick, and 84–65 holds it.
        // 64–57 shrinks the buffer away over the back image. The ending text then fades in over
        // 56–49 and "~THE END~" over 28–21, and both stay until END.
        if (this.timer > 84) {
            this.clearScreen();
            this.drawUnits();
            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
            graphics.setClip(176 - this.bannerImage.getWidth() >> 1, 110 - (this.bannerImage.getHeight() * (88 - this.timer) >> 2), this.bannerImage.getWidth(), this.bannerImage.getHeight() * (88 - this.timer) >> 2);
            graphics.drawImage(this.bannerImage, 176 - this.bannerImage.getWidth() >> 1, 110 - (this.bannerImage.getHeight() * (88 - this.timer) >> 2), 20);
        } else if (this.timer > 64) {
            this.clearScreen();
            this.drawUnits();
            this.context.bufferGraphics.setClip(0, 0, 176, 220);
            this.context.bufferGraphics.drawImage(this.bannerImage, 88, 110, 33);
            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
        } else if (this.timer > 56) {
            graphics.drawImage(this.backImage, 176 - this.backImage.getWidth() >> 1, 220 - this.backImage.getHeight() >> 1, 20);
            graphics.setClip((64 - this.timer) * 176 >> 4, (64 - this.timer) * 220 >> 4, (this.timer - 56) * 176 >> 3, (this.timer - 56) * 220 >> 3);
            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);
        } else {
            this.context.bufferGraphics.drawImage(this.backImage, 176 - this.backImage.getWidth() >> 1, 220 - this.backImage.getHeight() >> 1, 20);
            graphics.drawImage(this.context.offscreenImage, 0, 0, 20);

            // The offset runs from 8 down to 1 here; from 48 down the steady colour takes over.
            if (this.timer > 48) {
                this.context.textPanel.drawPage(graphics, 16, 16, (655360 * (this.timer - 48) & 16711680) + 4259840 + (2816 * (this.timer - 48) & 65280) + 6144 + (9 * (this.timer - 48) & 255) + 0, this.context.pageIndex);
            } else if (this.timer <= 28 && this.timer > 20) {
                graphics.setFont(this.context.mediumFont);
                GfxUtil.drawOutlinedString(graphics, "~THE END~", 160, 204, 40, (655360 * (this.timer - 20) & 16711680) + 4259840 + (2816 * (this.timer - 20) & 65280) + 6144 + (9 * (this.timer - 20) & 255) + 0, (65536 * (this.timer - 20) & 16711680) + 15269888 + (512 * (this.timer - 20) & 65280) + 54272 + (4 * (this.timer - 20) & 255) + 186);
            }

            if (this.timer <= 48) {
                this.context.textPanel.drawPage(graphics, 16, 16, 4265984, this.context.pageIndex);
            }

            if (this.timer <= 20) {
                graphics.setFont(this.context.mediumFont);
                GfxUtil.drawOutlinedString(graphics, "~THE END~", 160, 204, 40, 4265984, 15324346);
            }
        }
    }

    private void winKey(int key) {
    }

    private void winKeyRelease(int key) {
    }

    /**
     * Loads the current chapter's map, restores saved unit progress after
     * the first chapter, and resets the turn counter.
     */
    public void loadLevel() {
        if (this.map == null) {
            this.map = new StageMap();
        }

        // The map object is reused across chapters. Chapter 0 keeps the map's own unit data, while
        // later chapters overwrite player units from the save buffer. turnCount restarts at 0 so
        // the first banner makes it 1.
        this.map.load(this.chapter);

        if (this.chapter != 0) {
            this.loadProgress();
        }

        this.turnCount = 0;
    }

    /**
     * Paint the terrain panel and the stats panel of the unit under the
     * cursor. Both dock on the side away from the cursor: cursor on the
     * right half (screenX - cameraX > 88) → panels docked left.
     */
    private void paintUnitPanel(Graphics graphics) {
        // Example with cameraX 0: a cursor at x 120 puts the panels at x 0, and one at x 40 puts
        // them at 176 − 72 = 104.
        this.panelX = this.map.player.screenX - this.cameraX > 88 ? 0 : 176 - this.panelWidth;
        // 220 − 36 = 184, so the terrain panel sits flush with the bottom edge.
        this.panelY = 220 - this.panelHeight;
        
        // The terrain panel is drawn for empty or occupied tiles; blocked tiles (id -2) get none.
        if (this.map.cells[this.map.player.baseX][this.map.player.baseY].id >= -1) {
            GfxUtil.drawTiledImage(this.context.bufferGraphics, this.uiImage, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

            if (this.map.cells[this.map.player.baseX][this.map.player.baseY].attackBonus == 1 && this.map.cells[this.map.player.baseX][this.map.player.baseY].defenseBonus == 1) {
                graphics.setColor(6684672);
                graphics.setFont(this.context.smallItalicFont);
                graphics.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);

                graphics.drawString("Recover30%", this.panelX + (this.panelWidth >> 1), this.panelY + (this.panelHeight >> 1) - 6, 17);
            } else {
                graphics.setClip(this.panelX + 6, this.panelY + 11, 15, 15);
                graphics.drawImage(this.mapIcon, this.panelX + 6, this.panelY + 11, 20);
                graphics.setClip(this.panelX + 36, this.panelY + 11, 15, 15);
                graphics.drawImage(this.mapIcon, this.panelX + 21, this.panelY + 11, 20);
                this.drawNumber(graphics, this.map.cells[this.map.player.baseX][this.map.player.baseY].attackBonus, this.panelX + 32, this.panelY + 15);
                this.drawNumber(graphics, this.map.cells[this.map.player.baseX][this.map.player.baseY].defenseBonus, this.panelX + 62, this.panelY + 15);
            }
        }

        // The unit panel reuses panelX and moves to the top edge. panelY is recomputed at the
        // start of every call.
        this.panelY = 0;

        if (this.map.cells[this.map.player.baseX][this.map.player.baseY].id >= 0) {
            GfxUtil.drawTiledImage(this.context.bufferGraphics, this.uiImage, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            graphics.setClip(this.panelX + 4, this.panelY + this.panelHeight - 4 - this.headImage.getHeight(), 36, this.headImage.getHeight());
            graphics.drawImage(this.headImage, this.panelX + 4 - this.map.entities[this.map.cells[this.map.player.baseX][this.map.player.baseY].id].getSpriteId() * this.headCellWidth, this.panelY + this.panelHeight - 4 - this.headImage.getHeight(), 20);
            graphics.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);

            graphics.drawImage(this.hpBarImage, this.panelX + 6, this.panelY + 25, 20);
            graphics.setColor(16314568);
            // barFill is the filled width of a barWidth-pixel bar, and the rect covers the rest.
            // Example: 42 * 15 / 30 = 21, so the right 21 px are covered. maxHp must not be 0.
            this.barFill = this.barWidth * this.map.entities[this.map.cells[this.map.player.baseX][this.map.player.baseY].id].hp / this.map.entities[this.map.cells[this.map.player.baseX][this.map.player.baseY].id].maxHp;
            graphics.fillRect(this.panelX + 22 + this.barFill, this.panelY + 27, this.barWidth - this.barFill, 3);
            graphics.setColor(6684672);
            this.drawNumber(graphics, this.map.entities[this.map.cells[this.map.player.baseX][this.map.player.baseY].id].hp, this.panelX + 40, this.panelY + 23);
            this.drawNumber(graphics, this.map.entities[this.map.cells[this.map.player.baseX][this.map.player.baseY].id].maxHp, this.panelX + 64, this.panelY + 23);
            graphics.setClip(this.panelX + 40, this.panelY + 23, 8, 7);
            graphics.drawImage(this.numberImage, this.panelX + 40 - 80, this.panelY + 23, 20);
            graphics.setClip(this.panelX + 44, this.panelY + 14, 8, 7);
            graphics.drawImage(this.numberImage, this.panelX + 44 - 96, this.panelY + 14, 20);
            // A one-digit value is right-aligned 8 px further left, so the number always begins
            // right after the glyph drawn at panelX + 44. One digit spans 52–60 and two digits
            // span 52–68.
            if (this.map.entities[this.map.cells[this.map.player.baseX][this.map.player.baseY].id].level < 10) {
                drawNumber(graphics, this.map.entities[this.map.cells[this.map.player.baseX][this.map.player.baseY].id].level, this.panelX + 60, this.panelY + 14);
            } else {
                drawNumber(graphics, this.map.entities[this.map.cells[this.map.player.baseX][this.map.player.baseY].id].level, this.panelX + 68, this.panelY + 14);
            }
        }
    }

    /**
     * Draw a number of up to two digits, right-aligned at (x, y), from the
     * digit strip; values of 100 or more draw the glyph at offset 104 twice.
     */
    public static void drawNumber(Graphics graphics, int num, int x, int y) {
        // Glyphs in the digit strip are 8 px wide, with digit d at x offset d * 8, and each is
        // clipped to 8×7 px. Example: 47 draws '4' from offset 32 at x − 16 and '7' from offset 56
        // at x − 8.
        if (num >= 100) {
            graphics.setClip(x - 16, y, 8, 7);
            graphics.drawImage(numberImage, x - 16 - 104, y, 20);
            graphics.setClip(x - 8, y, 8, 7);
            graphics.drawImage(numberImage, x - 8 - 104, y, 20);
        } else {
            if (num > 9) {
                graphics.setClip(x - 16, y, 8, 7);
                graphics.drawImage(numberImage, x - 16 - (num / 10 << 3), y, 20);
            }

            graphics.setClip(x - 8, y, 8, 7);
            graphics.drawImage(numberImage, x - 8 - (num % 10 << 3), y, 20);
        }
    }

    /**
     * Clear the off-screen buffer to black and re-paint the full map
     * layer. Call once before any other render pass for a given frame.
     */
    public void clearScreen() {
        this.context.bufferGraphics.setClip(0, 0, 176, 220);
        this.context.bufferGraphics.setColor(0);
        this.context.bufferGraphics.fillRect(0, 0, 176, 220);
        this.map.paint(this.context.bufferGraphics, 0, this.cameraX, this.cameraY);
    }

    /**
     * Paint all on-screen unit sprites. Only entities within the current
     * camera viewport are drawn.
     */
    public void drawUnits() {
        for (int ii = 0; ii < this.map.entityCount; ii++) {
            // A unit is drawn when the half-tile box around its centre point overlaps the visible
            // 176×220 window.
            if (this.map.entities[ii].screenX + (this.map.tileWidth >> 1) > this.cameraX && this.map.entities[ii].screenX - (this.map.tileWidth >> 1) < this.cameraX + 176 && this.map.entities[ii].screenY + (this.map.tileHeight >> 1) > this.cameraY && this.map.entities[ii].screenY - (this.map.tileHeight >> 1) < this.cameraY + 220) {
                this.map.entities[ii].draw(this.context.bufferGraphics, this.cameraX, this.cameraY);
            }
        }
    }

    /**
     * Render the blue move-range overlay.
     */
    private void drawMoveHighlight() {
        int startX = this.cameraX / this.map.tileWidth;
        int startY = this.cameraY / this.map.tileHeight;
        // Ceiling division includes the partly visible tile at the right edge. Example: with
        // tileWidth 16 and cameraX 8, startX is 0 and endX is (8 + 176 + 15) / 16 = 12, so columns
        // 0 to 11 are drawn. While the map is at least a screen wide, centerCamera's clamp keeps
        // endX within rows.
        int endX = (this.cameraX + 176 + this.map.tileWidth - 1) / this.map.tileWidth;
        int endY = (this.cameraY + 220 + this.map.tileHeight - 1) / this.map.tileHeight;

        for (int ii = startX; ii < endX; ii++) {
            for (int jj = startY; jj < endY; jj++) {
                // Tiles highlighted are those reached within the selected unit's moveRange steps
                // that are still empty. The start tile is included once the unit has left it,
                // because its id was set to -1.
                if (this.map.cells[ii][jj].distance >= 0 && this.map.cells[ii][jj].distance <= this.map.entities[this.selectedUnit].moveRange && this.map.cells[ii][jj].id == -1) {
                    this.context.bufferGraphics.setColor(53503);
                    this.context.bufferGraphics.drawRect(ii * this.map.tileWidth - this.cameraX + 1, jj * map.tileHeight - this.cameraY + 1, this.map.tileWidth - 2, this.map.tileHeight - 2);
                    this.context.bufferGraphics.drawRect(ii * this.map.tileWidth - this.cameraX + 2, jj * map.tileHeight - this.cameraY + 2, this.map.tileWidth - 4, this.map.tileHeight - 4);
                    this.context.bufferGraphics.drawRect(ii * this.map.tileWidth - this.cameraX + 3, jj * map.tileHeight - this.cameraY + 3, this.map.tileWidth - 6, this.map.tileHeight - 6);
                    this.context.bufferGraphics.setColor(41215);
                    // tick % 3 grows the inner outline by 0 to 2 pixels on each side, giving a
                    // three-frame pulse.
                    this.context.bufferGraphics.drawRect(ii * this.map.tileWidth - this.cameraX + 3 - this.context.tick % 3, jj * map.tileHeight - this.cameraY + 3 - this.context.tick % 3, this.map.tileWidth - 6 + (this.context.tick % 3 << 1), this.map.tileHeight - 6 + (this.context.tick % 3 << 1));
                }
            }
        }
    }

    /**
     * Render the red attack-range overlay.
     */
    private void drawAttackHighlight() {
        int startX = this.cameraX / this.map.tileWidth;
        int startY = this.cameraY / this.map.tileHeight;
        int endX = (this.cameraX + 176 + this.map.tileWidth - 1) / this.map.tileWidth;
        int endY = (this.cameraY + 220 + this.map.tileHeight - 1) / this.map.tileHeight;
        this.context.bufferGraphics.setClip(0, 0, 176, 220);

        for (int ii = startX; ii < endX; ii++) {
            for (int jj = startY; jj < endY; jj++) {
                int distance = Math.abs(ii - this.map.entities[this.selectedUnit].screenX / this.map.tileWidth) + Math.abs(jj - this.map.entities[this.selectedUnit].screenY / this.map.tileHeight);
                if (distance >= this.map.entities[this.selectedUnit].minRange && distance <= this.map.entities[this.selectedUnit].maxRange) {
                    this.context.bufferGraphics.setColor(16711680);
                    this.context.bufferGraphics.drawRect(ii * this.map.tileWidth - this.cameraX + 1, jj * this.map.tileHeight - this.cameraY + 1, this.map.tileWidth - 2, this.map.tileHeight - 2);
                    this.context.bufferGraphics.drawRect(ii * this.map.tileWidth - this.cameraX + 2, jj * this.map.tileHeight - this.cameraY + 2, this.map.tileWidth - 4, this.map.tileHeight - 4);
                    this.context.bufferGraphics.drawRect(ii * this.map.tileWidth - this.cameraX + 3, jj * this.map.tileHeight - this.cameraY + 3, this.map.tileWidth - 6, this.map.tileHeight - 6);
                    this.context.bufferGraphics.setColor(16711935);
                    this.context.bufferGraphics.drawRect(ii * this.map.tileWidth - this.cameraX + 3 - this.context.tick % 3, jj * this.map.tileHeight - this.cameraY + 3 - this.context.tick % 3, this.map.tileWidth - 6 + (this.context.tick % 3 << 1), this.map.tileHeight - 6 + (this.context.tick % 3 << 1));
                }
            }
        }
    }

    /**
     * Advance every living unit's animation by one tick.
     */
    public void updateUnits() {
        for (int ii = 0; ii < this.map.entityCount; ii++) {
            if (this.map.entities[ii].stage != 0) {
                this.map.entities[ii].advanceAnimation();
            }
        }
    }

    /**
     * Compute the camera window centered on the player cursor, clamped
     * to the map bounds.
     */
    public void centerCamera() {
        // rows * tileWidth is the map's width in pixels. Example: 20 columns of 16 px give a width
        // of 320; a cursor at x 40 gives max(0, -48) = 0, and one at x 300 gives min(212, 144) =
        // 144. When the map is narrower than 176 the upper bound is negative and wins.
        this.cameraX = Math.min(Math.max(0, this.map.player.screenX - 88), this.map.rows * this.map.tileWidth - 176);
        this.cameraY = Math.min(Math.max(0, this.map.player.screenY - 110), this.map.cols * this.map.tileHeight - 220);

        // Pan tileset window to match the camera position.
        this.map.level.cacheTiles(0, this.cameraX, this.cameraY);
    }

    /**
     * Move the cursor one tile in the held direction; call every tick.
     * A moving unit follows the cursor within its reachable tiles; while
     * choosing a target, a direction cycles through targets in range.
     */
    public void moveCursor() {
        // Masking with 10 keeps only the right (2) and left (8) bits, so the test yields 2 or 8
        // only when exactly one of them is held; holding both moves nothing. Masking with 5 does
        // the same for up and down. The two axes are checked separately, so a diagonal pair moves
        // one tile on each axis in the same tick. The cursor moves one tile on every tick that a
        // key is held.
        if ((this.map.player.keyFlags & 10) == 2) {
            if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 2) {
                // The cursor sits at tile centres (col * tileWidth + tileWidth / 2), so this bound
                // means "not in the last column".
                if (this.map.player.screenX < this.map.rows * this.map.tileWidth - (this.map.tileWidth >> 1)) {
                    // baseX is advanced first to probe the target cell and stepped back if the
                    // move is refused. The unit and the cursor move only when the step is
                    // accepted.
                    this.map.player.baseX++;

                    // Because && binds tighter than ||, this reads: occupied by another unit, or
                    // beyond reach, or unreached. The unit's own tile passes because its id is
                    // either selectedUnit or -1, having been cleared when the move began.
                    if (this.map.cells[this.map.player.baseX][this.map.player.baseY].id != this.selectedUnit && this.map.cells[this.map.player.baseX][this.map.player.baseY].id != -1 || this.map.cells[this.map.player.baseX][this.map.player.baseY].distance > this.map.entities[this.selectedUnit].moveRange || this.map.cells[this.map.player.baseX][this.map.player.baseY].distance < 0) {
                        this.map.player.baseX--;
                    } else {
                        this.map.entities[this.selectedUnit].screenX += this.map.tileWidth;
                        this.map.player.screenX += this.map.tileWidth;

                        if (this.context.musicEnabled) {
                            GameCanvas.effectPlayer.play(1);
                        }
                    }
                }
            } else if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 4) {
                // In target mode a held direction picks the next target on every tick instead of
                // moving the cursor. All four directions cycle forward in the same way.
                if (this.activeUnit == -1) {
                    this.setCursor(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY);
                } else {
                    this.activeUnit = this.findNextUnit(this.activeUnit);
                    this.setCursor(this.map.entities[this.activeUnit].screenX, this.map.entities[this.activeUnit].screenY);
                }
            } else if (this.map.player.screenX < this.map.rows * this.map.tileWidth - (this.map.tileWidth >> 1)) {
                this.map.player.screenX += this.map.tileWidth;
                this.map.player.baseX++;
            }
        } else if ((this.map.player.keyFlags & 10) == 8) {
            if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 2) {
                if (this.map.player.screenX > this.map.tileWidth >> 1) {
                    this.map.player.baseX--;

                    if (this.map.cells[this.map.player.baseX][this.map.player.baseY].id != this.selectedUnit && this.map.cells[this.map.player.baseX][this.map.player.baseY].id != -1 || this.map.cells[this.map.player.baseX][this.map.player.baseY].distance > this.map.entities[this.selectedUnit].moveRange || this.map.cells[this.map.player.baseX][this.map.player.baseY].distance < 0) {
                        this.map.player.baseX++;
                    } else {
                        this.map.entities[this.selectedUnit].screenX -= this.map.tileWidth;
                        this.map.player.screenX -= this.map.tileWidth;

                        if (this.context.musicEnabled) {
                            GameCanvas.effectPlayer.play(1);
                        }
                    }
                }
            } else if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 4) {
                if (this.activeUnit == -1) {
                    this.setCursor(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY);
                } else {
                    this.activeUnit = this.findNextUnit(this.activeUnit);
                    this.setCursor(this.map.entities[this.activeUnit].screenX, this.map.entities[this.activeUnit].screenY);
                }
            } else if (this.map.player.screenX > this.map.tileWidth >> 1) {
                this.map.player.screenX -= this.map.tileWidth;
                this.map.player.baseX--;
            }
        }

        if ((this.map.player.keyFlags & 5) == 1) {
            if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 2) {
                if (this.map.player.screenY > this.map.tileHeight >> 1) {
                    this.map.player.baseY--;

                    if (this.map.cells[this.map.player.baseX][this.map.player.baseY].id != this.selectedUnit && this.map.cells[this.map.player.baseX][this.map.player.baseY].id != -1 || this.map.cells[this.map.player.baseX][this.map.player.baseY].distance > this.map.entities[this.selectedUnit].moveRange || this.map.cells[this.map.player.baseX][this.map.player.baseY].distance < 0) {
                        this.map.player.baseY++;
                    } else {
                        this.map.entities[this.selectedUnit].screenY -= this.map.tileHeight;
                        this.map.player.screenY -= this.map.tileHeight;

                        if (this.context.musicEnabled) {
                            GameCanvas.effectPlayer.play(1);
                        }
                    }
                }
            } else if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 4) {
                if (this.activeUnit == -1) {
                    this.setCursor(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY);
                } else {
                    this.activeUnit = this.findNextUnit(this.activeUnit);
                    this.setCursor(this.map.entities[this.activeUnit].screenX, this.map.entities[this.activeUnit].screenY);
                }
            } else if (this.map.player.screenY > this.map.tileHeight >> 1) {
                this.map.player.screenY -= this.map.tileHeight;
                this.map.player.baseY--;
            }
        } else if ((this.map.player.keyFlags & 5) == 4) {
            if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 2) {
                if (this.map.player.screenY < this.map.cols * this.map.tileHeight - (this.map.tileHeight >> 1)) {
                    this.map.player.baseY++;

                    if (this.map.cells[this.map.player.baseX][this.map.player.baseY].id != this.selectedUnit && this.map.cells[this.map.player.baseX][this.map.player.baseY].id != -1 || this.map.cells[this.map.player.baseX][this.map.player.baseY].distance > this.map.entities[this.selectedUnit].moveRange || this.map.cells[this.map.player.baseX][this.map.player.baseY].distance < 0) {
                        this.map.player.baseY--;
                    } else {
                        this.map.entities[this.selectedUnit].screenY += this.map.tileHeight;
                        this.map.player.screenY += this.map.tileHeight;

                        if (this.context.musicEnabled) {
                            GameCanvas.effectPlayer.play(1);
                        }
                    }
                }
            } else if (this.selectedUnit != -1 && this.map.entities[this.selectedUnit].stage == 4) {
                if (this.activeUnit == -1) {
                    this.setCursor(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY);
                } else {
                    this.activeUnit = this.findNextUnit(this.activeUnit);
                    this.setCursor(this.map.entities[this.activeUnit].screenX, this.map.entities[this.activeUnit].screenY);
                }
            } else if (this.map.player.screenY < this.map.cols * this.map.tileHeight - (this.map.tileHeight >> 1)) {
                this.map.player.screenY += this.map.tileHeight;
                this.map.player.baseY++;
            }
        }
    }

    /**
     * Snap the player cursor to the given screen coordinates and derive
     * column/row from them.
     */
    public void setCursor(int x, int y) {
        this.map.player.screenX = x;
        this.map.player.screenY = y;
        // x and y are pixel coordinates, normally a tile centre, and integer division gives the
        // tile. Example: with tileWidth 16, x 40 is column 2.
        this.map.player.baseX = x / this.map.tileWidth;
        this.map.player.baseY = y / this.map.tileHeight;
    }

    // -------------------------------------------------------------------------
    // Turn flow
    // -------------------------------------------------------------------------

    /**
     * True for turn 0 (any turn) or when the given turn is the current one.
     */
    public boolean isValidTurn(int turn) {
        // Negative turns never match. Example: with turnCount 3 (the second player turn), only
        // turns 0 and 3 are valid.
        if (turn == 0) {
            return true;
        }
        
        if (turn > 0 && turn == this.turnCount) {
            return true;
        }

        return false;
    }

    /**
     * Resolve the entity index an event refers to.
     */
    public int resolveTarget(EntityAttributes event, int fallback, int other) {
        // -1 picks other, and -2 or -3 pick fallback. Any other value is matched against targetId,
        // and the first match wins.
        if (event.targetId == -1) {
            return other;
        }
        
        if (event.targetId == -2) {
            return fallback;
        }

        if (event.targetId == -3) {
            return fallback;
        }

        for (int ii = 0; ii < this.map.entityCount; ii++) {
            if (this.map.entities[ii].targetId == event.targetId) {
                return ii;
            }
        }

        // No matching entity — fall back to the given index.
        return fallback;
    }

    /**
     * Apply a script event.
     */
    public void runEvent(EntityAttributes event, int index, int other) {
        switch (event.type) {
            // index is used only by -7. tickDialog passes -1 only together with a -5 event.
            case -7:
                this.map.entities[index].stage = (byte) event.actionId;
                this.map.entities[index].setAnimation(1);
                break;
            case -6:
                GameCanvas.musicPlayer.selectTrack(event.actionId);
                if (this.context.musicEnabled) {
                    GameCanvas.musicPlayer.play(-1);
                    // soundState is set only when the sound is actually played.
                    this.context.soundState = 1;
                }
                break;
            // -5 → dialog line shown over the battle screen.
            case -5:
                this.currentEvent = event;
                this.eventValue = this.script.getCurrentSlot();

                // Look up the speaker portrait.
                if (event.targetId == 0) {
                    // Speaker 0 uses head frame 11.
                    this.portraitIndex = 11;
                } else {
                    // Walk the entity table to find the speaker.
                    this.portraitIndex = -1;
                    // The loop does not stop at a match, so when several entities match, the last
                    // one sets the portrait and the cursor. With no match the portrait stays -1
                    // and paintDialog draws no head.
                    for (int ii = 0; ii < this.map.entityCount; ii++) {
                        if (this.map.entities[ii].targetId == event.targetId) {
                            // Use the speaker's sprite id as the portrait index.
                            this.portraitIndex = this.map.entities[ii].getSpriteId();
                            // Snap cursor to the speaker's position.
                            setCursor(this.map.entities[ii].screenX, this.map.entities[ii].screenY);
                        }
                    }
                }

                // Size and font are set only when the dialog opens; a follow-up line already
                // inside DIALOG keeps them.
                if (this.currentState != DIALOG) {
                    this.context.textPanel.setSize(153, 32);
                    this.context.textPanel.setFont(this.context.smallItalicFont);
                    this.nextState = DIALOG;
                }

                // Show the event's line.
                this.context.textPanel.setText(GameText.TUTORIAL_LINES[currentEvent.actionId]);
                break;
            // -4 → hand the action id to the script queue.
            case -4:
                this.script.enqueueIfValid(event.actionId);
                break;
            // -3 → start the given chapter (next state = TITLE).
            case -3:
                // Unless this is still the first intro, enterTitle then saves progress for the new
                // non-zero chapter.
                this.chapter = (byte) event.actionId;
                this.nextState = TITLE;
                break;
            // -2 → battle won (next state = WIN).
            case -2:
                this.nextState = WIN;
                break;
            default:
                break;
        }

        // After running, an event whose visible is 1 becomes 2, and one whose visible is 3 becomes
        // 0. Other values are left alone.
        if (event.visible == 1) {
            event.visible = 2;
        } else if (event.visible == 3) {
            event.visible = 0;
        }
    }

    /**
     * True when no enemy unit (faction 1) is alive.
     */
    public boolean allEnemiesDefeated() {
        // With no entities this returns true.
        for (int i = 0; i < this.map.entityCount; i++) {
            if (this.map.entities[i].faction == 1 && this.map.entities[i].stage != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when unit id 0 has fallen or no player unit (faction 0) is alive.
     */
    public boolean isPlayerDefeated() {
        boolean result = true;
        for (int i = 0; i < this.map.entityCount; i++) {
            // The unit with id 0 being gone ends the battle even while other player units are
            // alive.
            if (this.map.entities[i].id == 0 && this.map.entities[i].stage == 0) {
                return true;
            }
            if (this.map.entities[i].faction == 0 && this.map.entities[i].stage != 0) {
                result = false;
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Pathfinding  (BFS move-range + frontier + predecessor map)
    // -------------------------------------------------------------------------

    /**
     * Wipes the per-tile pathfinding state for a fresh BFS: distance -2 for
     * open cells and -1 for blocked ones (id -2), -1 for the predecessor and
     * frontier links.
     */
    public void resetTileScores() {
        // cells is indexed [x][y], with x below rows and y below cols, so rows is the horizontal
        // extent throughout this class. prevX/prevY hold the predecessor and nextX/nextY the
        // frontier link. All of them start at -1 so that each layer's chain ends at its tail.
        for (int i = 0; i < this.map.rows; i++) {
            for (int j = 0; j < this.map.cols; j++) {
                if (this.map.cells[i][j].id != -2) {
                    this.map.cells[i][j].distance = -2;
                } else {
                    this.map.cells[i][j].distance = -1;
                }
                this.map.cells[i][j].prevX = -1;
                this.map.cells[i][j].prevY = -1;
                this.map.cells[i][j].nextX = -1;
                this.map.cells[i][j].nextY = -1;
            }
        }
    }

    /**
     * Flood-fills distances from the tile under pixel (x, y) for the given
     * number of steps.
     */
    public void floodReach(int x, int y, int steps) {
        this.frontierX = x / this.map.tileWidth;
        this.frontierY = y / this.map.tileHeight;
        this.resetTileScores();
        // The start tile gets distance 0, so its neighbours get 1. findPathTarget's distance > 0
        // test keeps the start tile out of the result.
        this.map.cells[this.frontierX][this.frontierY].distance = 0;
        this.expandFrontier(this.frontierX, this.frontierY, steps);
    }

    /**
     * Expands BFS layers outward from (startX, startY), walking each
     * layer's linked frontier to build the next one.
     */
    public void expandFrontier(int startX, int startY, int steps) {
        // Each pass walks one layer. (x, y) is the layer's head, and the chain through nextX/nextY
        // ends at the cell that was the tail when the layer was built, because that cell's nextX
        // is still the -1 set by resetTileScores. The frontier fields are cleared first so
        // relaxNeighbours starts a fresh list for the next layer. With steps = 3, cells up to
        // distance 3 receive a distance. The loop stops early once a layer adds no cell.
        int x = startX;
        int y = startY;
        for (int step = 0; step < steps; step++) {
            this.frontierX = -1;
            this.frontierY = -1;
            this.frontierTailX = -1;
            this.frontierTailY = -1;
            this.relaxNeighbours(x, y);
            while (this.map.cells[x][y].nextX != -1) {
                int prevX = x;
                // x is saved before it is overwritten because y must be read from the same cell's
                // nextY.
                x = this.map.cells[x][y].nextX;
                y = this.map.cells[prevX][y].nextY;
                this.relaxNeighbours(x, y);
            }
            x = this.frontierX;
            y = this.frontierY;
            if (x == -1) {
                break;
            }
        }
    }

    /**
     * Builds the path of the selected unit toward the active unit: floods
     * the whole map, picks the closest reachable tile near the target, and
     * walks the predecessor links back into pathX/pathY.
     */
    public void computePath() {
        // pathLength ends up equal to the distance of the chosen tile, so pathX/pathY hold the
        // tiles at distances 1 to pathLength, not the start tile. Example: a chosen tile at
        // distance 3 goes into pathX[2], its predecessors into pathX[1] and pathX[0], and after
        // three back-steps x/y is the unit's own tile. When no tile is found the distance is -1,
        // pathLength becomes 0 and pathX/pathY stay null.
        this.pathX = null;
        this.pathY = null;
        // rows * cols layers are enough to reach every connected tile, so the whole map has
        // distances before the ring search starts.
        this.floodReach(this.map.entities[this.selectedUnit].screenX, this.map.entities[this.selectedUnit].screenY, this.map.rows * this.map.cols);
        int[] target = this.findPathTarget(this.map.entities[this.activeUnit].screenX / this.map.tileWidth, this.map.entities[this.activeUnit].screenY / this.map.tileHeight, this.map.entities[this.selectedUnit].minRange);
        int x = target[0];
        int y = target[1];
        this.pathLength = target[2];
        if (this.pathLength > 0) {
            this.pathX = new int[this.pathLength];
            this.pathY = new int[this.pathLength];
            for (int i = this.pathLength - 1; i >= 0; i--) {
                this.pathX[i] = x;
                this.pathY[i] = y;
                int prevX = x;
                // As in expandFrontier, y has to be read from the cell at the old x, hence prevX.
                x = this.map.cells[x][y].prevX;
                y = this.map.cells[prevX][y].prevY;
            }
        } else {
            this.pathLength = 0;
        }
    }

    /**
     * Probes the four cardinal neighbours of (cx, cy); each free neighbour
     * that gets a shorter distance records (cx, cy) as its predecessor and
     * is appended to the next frontier.
     */
    public void relaxNeighbours(int cx, int cy) {
        // Neighbours are tried in the order up, right, down, left. That order decides the order in
        // which cells join the next layer, and so which predecessor wins among equally short
        // routes. A neighbour is taken only when no unit stands on it (id < 0) and it is either
        // unvisited (-2) or would get a shorter distance. Blocked cells carry -1 and fail both
        // distance tests. Each accepted cell records (cx, cy) in prevX/prevY as its predecessor and
        // is appended to the next layer's list. The first one becomes the head in frontierX/Y, and
        // later ones are chained from the current tail through nextX and nextY.
        if (cy > 0 && (this.map.cells[cx][cy-1].distance == -2 || this.map.cells[cx][cy-1].distance > this.map.cells[cx][cy].distance + 1)
                && this.map.cells[cx][cy-1].id < 0) {
            this.map.cells[cx][cy-1].distance = this.map.cells[cx][cy].distance + 1;
            this.map.cells[cx][cy-1].prevX = cx;
            this.map.cells[cx][cy-1].prevY = cy;
            if (this.frontierX == -1) {
                this.frontierX = cx;
                this.frontierY = cy - 1;
            } else {
                this.map.cells[frontierTailX][frontierTailY].nextX = cx;
                this.map.cells[frontierTailX][frontierTailY].nextY = cy - 1;
            }
            frontierTailX = cx;
            frontierTailY = cy - 1;
        }
        if (cx < this.map.rows - 1 && (this.map.cells[cx+1][cy].distance == -2 || this.map.cells[cx+1][cy].distance > this.map.cells[cx][cy].distance + 1)
                && this.map.cells[cx+1][cy].id < 0) {
            this.map.cells[cx+1][cy].distance = this.map.cells[cx][cy].distance + 1;
            this.map.cells[cx+1][cy].prevX = cx;
            this.map.cells[cx+1][cy].prevY = cy;
            if (this.frontierX == -1) {
                this.frontierX = cx + 1;
                this.frontierY = cy;
            } else {
                this.map.cells[frontierTailX][frontierTailY].nextX = cx + 1;
                this.map.cells[frontierTailX][frontierTailY].nextY = cy;
            }
            frontierTailX = cx + 1;
            frontierTailY = cy;
        }
        if (cy < this.map.cols - 1 && (this.map.cells[cx][cy+1].distance == -2 || this.map.cells[cx][cy+1].distance > this.map.cells[cx][cy].distance + 1)
                && this.map.cells[cx][cy+1].id < 0) {
            this.map.cells[cx][cy+1].distance = this.map.cells[cx][cy].distance + 1;
            this.map.cells[cx][cy+1].prevX = cx;
            this.map.cells[cx][cy+1].prevY = cy;
            if (this.frontierX == -1) {
                this.frontierX = cx;
                this.frontierY = cy + 1;
            } else {
                this.map.cells[frontierTailX][frontierTailY].nextX = cx;
                this.map.cells[frontierTailX][frontierTailY].nextY = cy + 1;
            }
            frontierTailX = cx;
            frontierTailY = cy + 1;
        }
        if (cx > 0 && (this.map.cells[cx-1][cy].distance == -2 || this.map.cells[cx-1][cy].distance > this.map.cells[cx][cy].distance + 1)
                && this.map.cells[cx-1][cy].id < 0) {
            this.map.cells[cx-1][cy].distance = this.map.cells[cx][cy].distance + 1;
            this.map.cells[cx-1][cy].prevX = cx;
            this.map.cells[cx-1][cy].prevY = cy;
            if (this.frontierX == -1) {
                this.frontierX = cx - 1;
                this.frontierY = cy;
            } else {
                this.map.cells[frontierTailX][frontierTailY].nextX = cx - 1;
                this.map.cells[frontierTailX][frontierTailY].nextY = cy;
            }
            frontierTailX = cx - 1;
            frontierTailY = cy;
        }
    }

    /**
     * Round-robin target selection: the next living unit after start of the
     * opposite faction within the selected unit's range, wrapping around to
     * index 0; returns start if none qualifies.
     */
    public int findNextUnit(int start) {
        // The scan runs from start + 1 to the end, then wraps from 0 up to start − 1, skipping
        // selectedUnit. When nothing qualifies, start is returned. Example: with targets at 2 and
        // 5 and start 5, the result is 2.
        for (int i = start + 1; i < this.map.entityCount; i++) {
            if (i != this.selectedUnit) {
                int distance = Math.abs(this.map.entities[i].screenX / this.map.tileWidth - this.map.entities[this.selectedUnit].screenX / this.map.tileWidth) + Math.abs(this.map.entities[i].screenY / this.map.tileHeight - this.map.entities[this.selectedUnit].screenY / this.map.tileHeight);
                if (distance >= this.map.entities[this.selectedUnit].minRange && distance <= this.map.entities[this.selectedUnit].maxRange) {
                    // Faction 0 targets faction 1 and faction 1 targets faction 0. A selected unit
                    // of any other faction finds nothing.
                    if (this.map.entities[this.selectedUnit].faction == 0) {
                        if (this.map.entities[i].faction == 1 && this.map.entities[i].stage != 0) {
                            return i;
                        }
                    } else if (this.map.entities[this.selectedUnit].faction == 1 && this.map.entities[i].faction == 0 && this.map.entities[i].stage != 0) {
                        return i;
                    }
                }
            }
        }
        for (int i = 0; i < start; i++) {
            if (i != this.selectedUnit) {
                int distance = Math.abs(this.map.entities[i].screenX / this.map.tileWidth - this.map.entities[this.selectedUnit].screenX / this.map.tileWidth) + Math.abs(this.map.entities[i].screenY / this.map.tileHeight - this.map.entities[this.selectedUnit].screenY / this.map.tileHeight);
                if (distance >= this.map.entities[this.selectedUnit].minRange && distance <= this.map.entities[this.selectedUnit].maxRange) {
                    if (this.map.entities[this.selectedUnit].faction == 0) {
                        if (this.map.entities[i].faction == 1 && this.map.entities[i].stage != 0) {
                            return i;
                        }
                    } else if (this.map.entities[this.selectedUnit].faction == 1 && this.map.entities[i].faction == 0 && this.map.entities[i].stage != 0) {
                        return i;
                    }
                }
            }
        }
        return start;
    }

    /**
     * Picks the nearest living player unit (faction 0) within the selected
     * unit's range [minRange, maxRange]; if none is in range, the nearest
     * one overall.
     */
    public void findNearestEnemy() {
        this.activeUnit = -1;
        int best = -1;
        int i;
        for (i = 0; i < this.map.entityCount; i++) {
            if (this.map.entities[i].faction == 0 && this.map.entities[i].stage != 0) {
                int distance = Math.abs(this.map.entities[i].screenX / this.map.tileWidth - this.map.entities[this.selectedUnit].screenX / this.map.tileWidth) + Math.abs(this.map.entities[i].screenY / this.map.tileHeight - this.map.entities[this.selectedUnit].screenY / this.map.tileHeight);
                // The strict < keeps the lowest index among equally near units. When no player
                // unit is alive, activeUnit stays -1.
                if (distance >= this.map.entities[this.selectedUnit].minRange && distance <= this.map.entities[this.selectedUnit].maxRange && (distance < best || best == -1)) {
                    this.activeUnit = i;
                    best = Math.abs(this.map.entities[this.activeUnit].screenX / this.map.tileWidth - this.map.entities[this.selectedUnit].screenX / this.map.tileWidth) + Math.abs(this.map.entities[this.activeUnit].screenY / this.map.tileHeight - this.map.entities[this.selectedUnit].screenY / this.map.tileHeight);
                }
            }
        }
        if (this.activeUnit == -1) {
            // best is still -1 here, so the first living player unit is taken and then replaced by
            // any nearer one.
            for (i = 0; i < this.map.entityCount; i++) {
                if (this.map.entities[i].faction == 0 && this.map.entities[i].stage != 0 && (Math.abs(this.map.entities[i].screenX / this.map.tileWidth - this.map.entities[this.selectedUnit].screenX / this.map.tileWidth) + Math.abs(this.map.entities[i].screenY / this.map.tileHeight - this.map.entities[this.selectedUnit].screenY / this.map.tileHeight) < best || best == -1)) {
                    this.activeUnit = i;
                    best = Math.abs(this.map.entities[this.activeUnit].screenX / this.map.tileWidth - this.map.entities[this.selectedUnit].screenX / this.map.tileWidth) + Math.abs(this.map.entities[this.activeUnit].screenY / this.map.tileHeight - this.map.entities[this.selectedUnit].screenY / this.map.tileHeight);
                }
            }
        }
    }

    /**
     * Scans rings of growing radius around (targetX, targetY), starting at
     * range, and returns {x, y, distance} of the reached tile with the
     * smallest positive distance in the first ring that has one.
     */
    public int[] findPathTarget(int targetX, int targetY, int range) {
        // A ring is the set of tiles at exactly Manhattan distance radius from the target. For
        // each dx the tiles at dy = ±(radius − |dx|) are probed, and the second probe is skipped
        // when dy is 0 so no tile is read twice. Example: target (5, 5) with radius 1 probes
        // (4,5), (5,4), (5,6) and (6,5). Only distance > 0 counts, which leaves out the start tile
        // (0), unreached tiles (-2), blocked tiles (-1) and occupied tiles, since those never
        // receive a distance. Within a ring the smallest distance wins, and on a tie the first one
        // found stays. The search ends at the first ring with a hit, or when radius reaches rows *
        // cols, in which case it returns {0, 0, -1}.
        int[] result = new int[3];
        result[2] = -1;
        int radius = range;
        while (result[2] == -1 && radius < this.map.rows * this.map.cols) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (targetX + dx >= 0 && targetX + dx < this.map.rows) {
                    if (targetY - (radius - Math.abs(dx)) >= 0) {
                        int cellDistance = this.map.cells[targetX + dx][targetY - (radius - Math.abs(dx))].distance;
                        if (cellDistance > 0 && (result[2] == -1 || cellDistance < result[2])) {
                            result[0] = targetX + dx;
                            result[1] = targetY - (radius - Math.abs(dx));
                            result[2] = cellDistance;
                        }
                    }
                    if (radius != Math.abs(dx) && targetY + (radius - Math.abs(dx)) < this.map.cols) {
                        int cellDistance = this.map.cells[targetX + dx][targetY + (radius - Math.abs(dx))].distance;
                        if (cellDistance > 0 && (result[2] == -1 || cellDistance < result[2])) {
                            result[0] = targetX + dx;
                            result[1] = targetY + (radius - Math.abs(dx));
                            result[2] = cellDistance;
                        }
                    }
                }
            }
            radius++;
        }
        return result;
    }

    /**
     * Stores the chapter and each player unit's level and experience in the
     * settings buffer and writes it to the save store.
     */
    public void saveProgress() {
        this.context.settings[2] = this.chapter;

        for (int ii = 0; ii < this.map.entityCount; ii++) {
            if (this.map.entities[ii].faction == 0) {
                // Three bytes per unit: level, then experience low and high byte.
                int slot = 3 + this.map.entities[ii].id * 3;
                this.context.settings[slot++] = this.map.entities[ii].level;
                this.context.settings[slot++] = (byte) (this.map.entities[ii].exp & 255);
                this.context.settings[slot++] = (byte) (this.map.entities[ii].exp >> 8 & 255);
            }
        }

        GameCanvas.saveStore.saveRecord(1, this.context.settings);
    }

    /**
     * Restores each player unit's saved level (recomputing its stats) and
     * experience from the settings buffer.
     */
    public void loadProgress() {
        int ii;
        for (ii = 0; ii < this.map.entityCount; ii++) {
            if (this.map.entities[ii].faction == 0) {
                // Three bytes per unit: level, then experience low and high byte.
                int slot = 3 + this.map.entities[ii].id * 3;
                // A level of 0 or less means there is no saved record, so the unit keeps what the
                // map loaded. Health is set after applyLevelStats, so the saved value is the one
                // that remains.
                if (this.context.settings[slot] > 0) {
                    this.map.entities[ii].level = this.context.settings[slot++];
                    LevelStats.applyLevelStats(this.map.entities[ii]);
                    // Adding 256 and masking turns a signed byte back into 0–255, so -56 becomes
                    // 200. Bytes 200 and 1 then give 200 + 256 = 456.
                    this.map.entities[ii].exp = ((this.context.settings[slot++] + 256) & 255) + (((this.context.settings[slot++] + 256) & 255) << 8);
                }
            }
        }
    }
}
