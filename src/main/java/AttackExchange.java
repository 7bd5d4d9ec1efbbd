/*
 * Runs one strike of an ally on a foe and draws it. start must come first: it resets the state,
 * sets the modifiers and, when GameCanvas.battleScenes is set, loads the background and both
 * clips. update is then called once per tick and paint once per frame, and stop drops the images
 * at the end. update computes the damage once, lowers foe.hp when the hit lands, grants experience
 * to an ally of faction 0, and ends by setting BattleScreen.nextState to BattleScreen.prevState.
 * paint reads the same fields to place the panels, numbers and message bar, and the first panel
 * drawn after a level-up applies the new stats.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One attack exchange between ally and foe. With GameCanvas.battleScenes set it plays clips on a
 * battle background between opening and closing wipes; otherwise it animates the map actors
 * directly. phase drives the wipes, delay pauses, and state steps through attack, experience and
 * exit.
 */
public class AttackExchange {
   public Actor ally;
   public Actor foe;
   /**
    * Clip tables are loaded in start and released in stop; both players index into them.
    */
   private TableLoader clips;
   private ClipPlayer allyCursor;
   private ClipPlayer foeCursor;
   /**
    * 0 starts the attack, 1 waits for the hit and the clips, 2 fills the experience bar, 3 leaves;
    * update only moves forward through them, from 1 straight to 3 when the ally is not faction 0.
    */
   private byte state;
   /**
    * In battle scenes the wipe runs from 9 down to 0 and later from -8 up to -1; on the map it
    * runs from 2 down to 0 over a white screen.
    */
   public int phase;
   /**
    * Ticks to wait at phase 0 before the next state step; the clips keep stepping while it counts.
    */
   private int delay;
   /**
    * hitEnd is the length of state 2 in ticks and hitTick counts up to it: the rise of expDisplay
    * from expGain to expPercent plus 8 held ticks. Example: expGain 80 and expPercent 116 give
    * hitEnd 44, so the bar climbs for 36 ticks and then holds for 8.
    */
   private int hitEnd;
   private int hitTick;
   /**
    * Panel width; two panels of 88 fill the 176 px screen width.
    */
   private int columnX = 88;
   private int rowY = 36;
   /**
    * Full length in px of the hp and experience bars.
    */
   private int barHeight = 42;
   /**
    * Filled bar length, recomputed by each panel or info draw just before use.
    */
   private int barWidth;
   private int damage;
   private byte allyMod;
   private byte foeMod;
   private Image battleImage;
   private Image levelUpImage;
   /**
    * Set when the ally levels up and cleared once paintPanel applies the new stats.
    */
   private boolean leveled;
   /**
    * Experience values in percent of nextLevelExp: expGain before the gain, expPercent after it
    * (above 100 past a level-up), and expDisplay the shown value climbing from one to the other.
    */
   private int expGain;
   private int expPercent;
   private int expDisplay;
   /**
    * Picks what paintInfo shows: 0, 1 and 2 each select a text line, 3 the experience bar.
    */
   private int subState;

   public AttackExchange() {
      this.clips = new TableLoader();
      this.allyCursor = new ClipPlayer();
      this.foeCursor = new ClipPlayer();
   }

   public void start(Actor ally, Actor foe, byte allyMod, byte foeMod) {
      this.ally = ally;
      this.foe = foe;
      // allyMod adds to the attack and foeMod to the defense in the damage formula; both equal to
      // 1 turns both into 0.
      if (allyMod == 1 && foeMod == 1) {
         this.allyMod = 0;
         this.foeMod = 0;
      } else {
         this.allyMod = allyMod;
         this.foeMod = foeMod;
      }

      this.state = 0;
      // Battle scenes start the opening wipe at 9 followed by a 5-tick pause; the map view uses a
      // 2-tick white screen and no pause.
      if (GameCanvas.battleScenes) {
         this.phase = 9;
         this.delay = 5;
         ResourceImageLoader loader = new ResourceImageLoader();
         // Chapters below 4, chapter 4 and later chapters each get their own background.
         if (BattleScreen.chapter < 4) {
            this.battleImage = loader.loadImage("battle1");
         } else if (BattleScreen.chapter == 4) {
            this.battleImage = loader.loadImage("battle2");
         } else {
            this.battleImage = loader.loadImage("battle3");
         }

         this.levelUpImage = loader.loadImage("levelUp");
         // Clip ids are actor ids shifted by 50. load must run before setIndex, which looks the
         // ids up in the clips, and setIndex before setType, which needs the index.
         short[] ids = new short[]{this.shift(this.ally.id), this.shift(this.foe.id)};
         this.clips.load(2, ids);
         this.allyCursor.setIndex(ids[0]);
         this.foeCursor.setIndex(ids[1]);
         this.allyCursor.y = 128;
         this.foeCursor.y = 128;
         // Ally faction 0 takes the left side; for factions other than 0 and 1 the x positions keep
         // their previous values.
         if (this.ally.faction == 0) {
            this.allyCursor.x = 32;
            this.foeCursor.x = 144;
         } else if (this.ally.faction == 1) {
            this.allyCursor.x = 144;
            this.foeCursor.x = 32;
         }

         // phase 1 is not 5, so state 1 waits until each player finishes a clip other than 14 or
         // 0; clip 14 loops until the attack starts.
         this.allyCursor.phase = 1;
         this.foeCursor.phase = 1;
         this.allyCursor.setType(14);
         this.foeCursor.setType(14);
      } else {
         this.phase = 2;
         this.levelUpImage = (new ResourceImageLoader()).loadImage("levelUp");
      }

   }

   /**
    * levelUpImage is loaded in both modes, so it is cleared unconditionally; the background and
    * clip tables exist only in battle scenes.
    */
   public void stop() {
      if (GameCanvas.battleScenes) {
         this.battleImage = null;
         this.clips.release();
      }

      this.levelUpImage = null;
   }

   /**
    * A positive phase counts down the opening wipe and a negative one counts up the closing wipe,
    * returning to BattleScreen.prevState on reaching -1. Battle logic runs only at phase 0.
    */
   public void update() {
      if (this.phase > 0) {
         --this.phase;
      } else if (this.phase < 0) {
         ++this.phase;
         if (this.phase == -1) {
            BattleScreen.nextState = BattleScreen.prevState;
         }
      } else if (this.phase == 0) {
         // Clips step on every tick at phase 0, also while delay counts down.
         if (GameCanvas.battleScenes) {
            this.allyCursor.step();
            this.foeCursor.step();
         }

         if (this.delay > 0) {
            --this.delay;
         } else if (this.state == 0) {
            // Ally clip 2 is the attack; on the map animation 17 is started on the foe, and state
            // 1 waits for its animType to reach 1.
            if (GameCanvas.battleScenes) {
               this.allyCursor.setType(2);
               this.subState = 0;
            } else {
               this.foe.setAnimation(17);
            }

            // At least 1 point. Example: attack 7 plus allyMod 1 against defense 5 plus foeMod 0
            // gives 3; attack 4 against defense 6 gives 1.
            this.damage = Math.max(1, this.ally.attack + this.allyMod - this.foe.defense - this.foeMod);
            this.state = 1;
         } else if (this.state == 1) {
            if (GameCanvas.battleScenes) {
               // The hit lands once, when the ally clip reaches its fifth entry from the end.
               // hp is clamped at 0, and the foe then plays clip 4, or clip 3 while above 0.
               if (this.allyCursor.frameIdx == this.allyCursor.frameEnd - 5 && this.subState == 0) {
                  this.subState = 1;
                  this.foe.hp = Math.max(0, this.foe.hp - this.damage);
                  if (this.foe.hp == 0) {
                     this.foeCursor.setType(4);
                  } else {
                     this.foeCursor.setType(3);
                  }
               }
            } else if (this.foe.animType == 1) {
               this.foe.hp = Math.max(0, this.foe.hp - this.damage);
            }

            // Battle scenes wait until both players have ended a clip and been set to phase 5 by
            // ClipPlayer.step.
            if (GameCanvas.battleScenes && this.allyCursor.phase == 5 && this.foeCursor.phase == 5 || !GameCanvas.battleScenes && this.foe.animType == 1) {
               // 10 ticks of pause before state 2 or 3 proceeds.
               this.delay = 10;
               // subState 2 swaps the damage line for the defeat line.
               if (GameCanvas.battleScenes && this.foe.hp == 0) {
                  this.subState = 2;
               }

               // Experience applies only when ally.faction is 0.
               if (this.ally.faction == 0) {
                  this.state = 2;
                  this.hitTick = 0;
                  this.expDisplay = 0;
                  if (this.ally.nextLevelExp != 0) {
                     // Integer percentages. Example: nextLevelExp 50 and exp 40 give expGain 80;
                     // a defeated foe worth 20 makes exp 60, a level-up leaves 10, and with a
                     // next threshold of 60 expPercent is 100 + 16 = 116.
                     this.expGain = this.ally.exp * 100 / this.ally.nextLevelExp;
                     this.expDisplay = this.expGain;
                     // a defeated foe gives its full value, otherwise half
                     if (this.foe.hp == 0) {
                        this.ally.exp += this.foe.exp;
                     } else {
                        this.ally.exp += this.foe.exp >> 1;
                     }

                     if (this.ally.exp >= this.ally.nextLevelExp) {
                        this.leveled = true;
                        ++this.ally.level;
                        // At level 10 the remainder is dropped instead of carried.
                        if (this.ally.level < 10) {
                           this.ally.exp -= this.ally.nextLevelExp;
                        } else {
                           this.ally.exp = 0;
                        }

                        this.ally.nextLevelExp = LevelStats.getLevelExp(this.ally.level);
                        if (this.ally.nextLevelExp != 0) {
                           this.expPercent = 100 + this.ally.exp * 100 / this.ally.nextLevelExp;
                        } else {
                           this.expPercent = 100;
                        }
                     } else {
                        this.leveled = false;
                        this.expPercent = this.ally.exp * 100 / this.ally.nextLevelExp;
                     }
                  } else {
                     // When nextLevelExp is 0 no experience is added and the bar stays at 0.
                     this.leveled = false;
                     this.expGain = 0;
                     this.expPercent = 0;
                  }

                  this.hitEnd = this.expPercent - this.expGain + 8;
               } else {
                  this.state = 3;
               }
            }
         } else if (this.state == 2) {
            // subState 3 switches paintInfo to the experience bar for the rest of the exchange.
            this.subState = 3;
            // expDisplay rises by 1 per tick and stops at expPercent while hitTick keeps counting
            // to hitEnd.
            if (this.hitTick < this.hitEnd) {
               ++this.hitTick;
               if (this.expDisplay < this.expPercent) {
                  ++this.expDisplay;
               }
            } else {
               this.state = 3;
            }
         } else if (this.state == 3) {
            // Battle scenes start the closing wipe at -8, which update ends at -1 seven ticks
            // later; the map view returns at once.
            if (GameCanvas.battleScenes) {
               this.phase = -8;
            } else {
               BattleScreen.nextState = BattleScreen.prevState;
            }
         }
      }

   }

   public void paint(Graphics g, int viewX, int viewY) {
      if (this.phase > 0) {
         if (GameCanvas.battleScenes) {
            // Opening wipe: a band around y 110 opens 13 px each way per tick with black lines on
            // its edges. Example: phase 5 gives 4 steps, a clip from y 58 that is 108 px high and
            // lines at y 58 and 162.
            g.setClip(0, 110 - (9 - this.phase) * 13, 176, (9 - this.phase) * 27);
            g.drawImage(this.battleImage, 0, 0, 20);
            g.setColor(0);
            g.drawLine(0, 110 - (9 - this.phase) * 13, 176, 110 - (9 - this.phase) * 13);
            g.drawLine(0, 110 + (9 - this.phase) * 13, 176, 110 + (9 - this.phase) * 13);
         } else {
            // Map view: the screen stays white for the whole opening.
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 220);
         }
      } else if (this.phase == 0) {
         // Restores the full 176 by 220 clip, since the wipe and the panel and clip draws below
         // each narrow it.
         g.setClip(0, 0, 176, 220);
         if (GameCanvas.battleScenes) {
            g.drawImage(this.battleImage, 0, 0, 20);
            // The foe is drawn first, so the ally clip covers it where they overlap.
            this.foeCursor.draw(g);
            this.allyCursor.draw(g);
         }

         // An ally of faction 0 gets the left panel and any other the right. On the map the panels
         // go to the top when both actors are more than rowY px below the view top, else to the
         // bottom at y 184; battle scenes always use the bottom.
         if (this.ally.faction == 0) {
            if (GameCanvas.battleScenes) {
               this.paintPanel(g, 0, 220 - this.rowY, this.ally);
               this.paintPanel(g, this.columnX, 220 - this.rowY, this.foe);
            } else if (Math.min(this.foe.screenY, this.ally.screenY) - viewY > this.rowY) {
               this.paintPanel(g, 0, 0, this.ally);
               this.paintPanel(g, this.columnX, 0, this.foe);
            } else {
               this.paintPanel(g, 0, 220 - this.rowY, this.ally);
               this.paintPanel(g, this.columnX, 220 - this.rowY, this.foe);
            }
         } else if (GameCanvas.battleScenes) {
            this.paintPanel(g, this.columnX, 220 - this.rowY, this.ally);
            this.paintPanel(g, 0, 220 - this.rowY, this.foe);
         } else if (Math.min(this.foe.screenY, this.ally.screenY) - viewY > this.rowY) {
            this.paintPanel(g, this.columnX, 0, this.ally);
            this.paintPanel(g, 0, 0, this.foe);
         } else {
            this.paintPanel(g, this.columnX, 220 - this.rowY, this.ally);
            this.paintPanel(g, 0, 220 - this.rowY, this.foe);
         }

         if (this.state == 1) {
            if (GameCanvas.battleScenes) {
               // The damage number appears only once the hit has landed and the foe plays clip 3
               // or 4, and it is drawn over the foe's side.
               if (this.foeCursor.type == 3 || this.foeCursor.type == 4) {
                  if (this.ally.faction == 0) {
                     BattleScreen.drawNumber(g, this.damage, 152, 80);
                  } else {
                     BattleScreen.drawNumber(g, this.damage, 40, 80);
                  }
               }

               this.paintInfo(g, 0, 0);
            } else if (this.damage < 10) {
               BattleScreen.drawNumber(g, this.damage, this.foe.screenX - viewX + 4, this.foe.screenY - viewY - 12 - this.foe.frame);
            } else {
               BattleScreen.drawNumber(g, this.damage, this.foe.screenX - viewX + 8, this.foe.screenY - viewY - 12 - this.foe.frame);
            }
         } else if (this.state == 2 || this.state == 3) {
            // Battle scenes keep the message bar at the top through states 2 and 3; the map shows
            // it only in state 2, at the top or bottom by the same rule as the panels.
            if (GameCanvas.battleScenes) {
               this.paintInfo(g, 0, 0);
            } else if (this.state == 2) {
               if (Math.min(this.foe.screenY, this.ally.screenY) - viewY > this.rowY) {
                  this.paintInfo(g, 0, 0);
               } else {
                  this.paintInfo(g, 0, 220 - this.rowY);
               }
            }
         }
      }

      // Closing wipe: the band around y 110 grows as phase rises toward -1 and shows
      // GameCanvas.offscreenImage inside it. Example: phase -5 gives a clip 108 px high from y 58.
      if (this.phase < 0) {
         g.setClip(0, 110 - (9 + this.phase) * 13, 176, (9 + this.phase) * 27);
         g.drawImage(GameCanvas.offscreenImage, 0, 0, 20);
      }

   }

   /**
    * The head image holds one cell per sprite id and is shifted so only a 36 px cell shows. Actor
    * faction 0 gets one layout, any other faction the mirrored one.
    */
   private void paintPanel(Graphics g, int x, int y, Actor actor) {
      // Panel background is 88 by 36 px; for faction 0 the head sits at the left with bar and
      // numbers to its right.
      GfxUtil.drawTiledImage(g, BattleScreen.uiImage, x, y, this.columnX, this.rowY);
      if (actor.faction == 0) {
         g.setClip(x + 4, y + this.rowY - 4 - BattleScreen.headImage.getHeight(), 36, BattleScreen.headImage.getHeight());
         g.drawImage(BattleScreen.headImage, x + 4 - actor.getSpriteId() * BattleScreen.headCellWidth, y + this.rowY - 4 - BattleScreen.headImage.getHeight(), 20);
         g.setClip(x + 39, y + 23, 46, 7);
         // The bar image is shifted 14 px left inside its 46 px clip.
         g.drawImage(BattleScreen.hpBarImage, x + 39 - 14, y + 23, 20);
         g.setColor(16314568);
         // The bar is 42 px at full hp; background colour covers from barWidth on. Example: 15
         // of 30 gives 21, so the right 21 px are covered. maxHp must not be 0.
         this.barWidth = this.barHeight * actor.hp / actor.maxHp;
         g.fillRect(x + 41 + this.barWidth, y + 25, this.barHeight - this.barWidth, 3);
         g.setColor(6684672);
         BattleScreen.drawNumber(g, actor.hp, x + 58, y + 19);
         BattleScreen.drawNumber(g, actor.maxHp, x + 82, y + 19);
         g.setClip(x + 58, y + 19, 8, 7);
         g.drawImage(BattleScreen.numberImage, x + 58 - 80, y + 19, 20);
      } else {
         g.setClip(x + 48, y + this.rowY - 4 - BattleScreen.headImage.getHeight(), 36, BattleScreen.headImage.getHeight());
         g.drawImage(BattleScreen.headImage, x + 48 - actor.getSpriteId() * BattleScreen.headCellWidth, y + this.rowY - 4 - BattleScreen.headImage.getHeight(), 20);
         g.setClip(x + 3, y + 23, 46, 7);
         g.drawImage(BattleScreen.hpBarImage, x + 3 - 14, y + 23, 20);
         g.setColor(16314568);
         this.barWidth = this.barHeight * actor.hp / actor.maxHp;
         g.fillRect(x + 5 + this.barWidth, y + 25, this.barHeight - this.barWidth, 3);
         g.setColor(6684672);
         BattleScreen.drawNumber(g, actor.hp, x + 22, y + 19);
         BattleScreen.drawNumber(g, actor.maxHp, x + 46, y + 19);
         g.setClip(x + 22, y + 19, 8, 7);
         g.drawImage(BattleScreen.numberImage, x + 22 - 80, y + 19, 20);
      }

      // expDisplay reaches exactly 100 only when expPercent is at least 100, which follows a
      // level-up; the stats are applied once, on the first panel drawn there.
      if (this.expDisplay == 100 && this.leveled) {
         LevelStats.applyLevelStats(this.ally);
         this.leveled = false;
      }

   }

   /**
    * Draws a full-width bar of rowY height at x, y and then, by subState, one text line or the
    * ally's head with the experience bar.
    */
   public void paintInfo(Graphics g, int x, int y) {
      GfxUtil.drawTiledImage(g, BattleScreen.uiImage, x, y, 176, this.rowY);
      g.setColor(6684672);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
      if (this.subState == 0) {
         g.drawString(new StringBuffer().append(this.ally.getName()).append(GameText.BATTLE_MESSAGES[0]).toString(), x + 12, y + 12, 20);
      } else if (this.subState == 1) {
         g.drawString(new StringBuffer().append(this.foe.getName()).append(GameText.BATTLE_MESSAGES[1]).append(this.damage).append(GameText.BATTLE_MESSAGES[2]).toString(), x + 12, y + 12, 20);
      } else if (this.subState == 2) {
         g.drawString(new StringBuffer().append(this.ally.getName()).append(GameText.BATTLE_MESSAGES[3]).append(this.foe.getName()).toString(), x + 12, y + 12, 20);
      } else {
         g.setClip(x + 4, y + this.rowY - 4 - BattleScreen.headImage.getHeight(), 36, BattleScreen.headImage.getHeight());
         g.drawImage(BattleScreen.headImage, x + 4 - this.ally.getSpriteId() * BattleScreen.headCellWidth, y + this.rowY - 4 - BattleScreen.headImage.getHeight(), 20);
         g.setClip(x + 50, y + 15, 60, 7);
         g.drawImage(BattleScreen.expBarImage, x + 50, y + 15, 20);
         // Bar and number show expDisplay modulo 100, so after a level-up they restart from 0.
         // Example: 116 draws 42 * 16 / 100 = 6 px and the number 16.
         this.barWidth = this.barHeight * (this.expDisplay % 100) / 100;
         g.setColor(16314568);
         g.fillRect(x + 66 + this.barWidth, y + 17, this.barHeight - this.barWidth, 3);
         BattleScreen.drawNumber(g, this.expDisplay % 100, x + 130, y + 15);
         // From 100 on, levelUpImage alternates its two 29 px cells on odd and even
         // GameCanvas.tick values.
         if (this.expDisplay >= 100) {
            g.setClip(x + 132, y + 10, 29, 16);
            g.drawImage(this.levelUpImage, x + 132 - (GameCanvas.tick & 1) * 29, y + 10, 20);
         }
      }

   }

   public void keyPressed(int value) {
   }

   public void keyReleased(int action) {
   }

   public short shift(short id) {
      return (short)(id + 50);
   }

   /**
    * Plays one clip for one side. clipIndex holds the sub-table index from findIndex,
    * frameIdx the current entry and frameEnd the entry count.
    */
   private class ClipPlayer {
      private int x;
      private int y;
      /**
       * Set to 5 by step when an action clip ends; start sets 1 and update waits for 5 on both
       * players.
       */
      private int phase;
      private int type;
      private int index;
      private int clipIndex;
      private short tick;
      private int frameEnd;
      private short frameIdx;

      /**
       * Must run after clips.load, and the id must be among the loaded ids.
       */
      private void setIndex(short id) {
         this.index = AttackExchange.this.clips.indexOfId(id);
      }

      /**
       * Restarts from the first entry of the sub-table whose id equals type; that type must exist
       * in the table.
       */
      private void setType(int type) {
         this.tick = 0;
         this.frameIdx = 0;
         this.type = type;
         this.clipIndex = AttackExchange.this.clips.findIndex(this.index, this.type);
         this.frameEnd = AttackExchange.this.clips.getEntryCount(this.index, this.clipIndex);
      }

      public void draw(Graphics g) {
         AttackExchange.this.clips.drawFrame(g, this.x, this.y, this.index, this.clipIndex, this.frameIdx);
      }

      /**
       * Advances one tick and picks the entry for it. On the last entry, clip 4 turns into 0 and
       * any clip other than 14 and 0 turns into 14, both setting phase 5; clips 14 and 0 restart
       * and loop.
       */
      private void step() {
         ++this.tick;
         this.frameIdx = AttackExchange.this.clips.findEntry(this.index, this.clipIndex, this.tick);
         if (this.frameIdx >= this.frameEnd - 1) {
            if (this.type == 4) {
               this.setType(0);
               this.phase = 5;
            } else if (this.type != 14 && this.type != 0) {
               this.setType(14);
               this.phase = 5;
            } else {
               this.tick = 0;
               this.frameIdx = 0;
            }
         }

      }
   }
}
