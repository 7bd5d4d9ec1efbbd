/*
 * Holds one battlefield unit: its stats, map position and current sprite animation, drawn through
 * a TableLoader. attach must come before setAnimation, draw or advanceAnimation, because those
 * read battlefield and spriteIndex; attach then calls syncPosition to reset position, hp and
 * animation. advanceAnimation steps the frame on each call and changes animation when types 16, 17
 * or 32381 reach their last frame. After type 16 ends, stage becomes 0 and both draw and
 * advanceAnimation do nothing, as they also do for faction 4.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

    TableLoader battlefield;
    private int spriteIndex;
    private int animIndex;
    public short targetId = -1;
    public byte faction = -1;
    /**
     * Nonzero while the actor is shown; syncPosition copies alive into it, and the end of
     * animation type 16 sets it to 0.
     */
    public byte stage = 1;
    public int screenX = -1;
    public int screenY = -1;
    public int prevScreenX = -1;
    public int prevScreenY = -1;
    public short animTick;
    public int frameCount;
    public short frame;
    public int animType;
    public short id;
    public int speed;
    public boolean selected;
    public byte level = 1;
    public int exp = 0;
    public int hp = -1;
    public int maxHp = -1;
    public byte attack = 0;
    public byte defense = 0;
    public byte moveRange = 0;
    public byte minRange = 0;
    public byte maxRange = 0;
    public int nextLevelExp = 0;
    public int startX = -1;
    public int startY = -1;
    public int moveTarget = -1;
    public byte alive = 1;
    public EntityAttributes stats;

    public Actor(short id) {
        stats = new EntityAttributes();
        this.id = id;
    }

    public void detach() {
        battlefield = null;
    }

    public void attach(TableLoader battlefield) {
        this.battlefield = battlefield;
        // An id of -1 leaves spriteIndex unset and skips syncPosition, so position and hp keep
        // their earlier values.
        if (id == -1) {
            return;
        }
        spriteIndex = battlefield.indexOfId(id);
        syncPosition();
    }

    public void setAnimation(int animType) {
        this.animType = animType;
        animTick = 0;
        frame = 0;
        // findIndex maps the animation type to an entry of this sprite, and frameCount is that
        // entry's frame count, which advanceAnimation uses to find the last frame.
        animIndex = battlefield.findIndex(spriteIndex, this.animType);
        frameCount = battlefield.getEntryCount(spriteIndex, animIndex);
    }

    public void draw(Graphics graphics, int x, int y) {
        if (stage == 0) {
            return;
        }
        if (faction == 4) {
            return;
        }
        // The camera offset x, y is subtracted to turn map coordinates into screen coordinates.
        battlefield.drawFrame(graphics, screenX - x, screenY - y, spriteIndex, animIndex, frame);
    }

    /**
     * Screen position comes from startX and startY, and the previous position is set equal so no
     * movement is pending. Alive actors get animation 1 and others get 0; faction 4 keeps its
     * current animation.
     */
    public void syncPosition() {
        screenX = startX;
        screenY = startY;
        hp = maxHp;
        stage = alive;
        prevScreenX = screenX;
        prevScreenY = screenY;
        if (faction == 0) {
            // Only faction 0 refreshes its experience threshold from the level table; for example,
            // level 2 gives 120.
            nextLevelExp = LevelStats.getLevelExp(level);
        }
        if (faction != 4) {
            setAnimation(stage);
        }
    }

    /**
     * In factions other than 0 the id is offset by 6; id 8 gives 2.
     */
    public int getSpriteId() {
        if (faction == 0) {
            return id;
        }
        return id - 6;
    }

    /**
     * CHARACTER_NAMES must follow the order of GameConstants.ENTITY_TYPES; an id that is not
     * listed runs past the array and throws.
     */
    public String getName() {
        int index;
        for (index = 0; id != GameConstants.ENTITY_TYPES[index]; index++) {
        }
        return GameText.CHARACTER_NAMES[index];
    }

    public void advanceAnimation() {
        if (stage == 0) {
            return;
        }
        if (faction == 4) {
            return;
        }
        animTick++;
        // findEntry turns the running tick count into a frame number of the current animation.
        frame = battlefield.findEntry(spriteIndex, animIndex, animTick);
        // The last frame is frameCount - 1; for example, with frameCount 6, reaching frame 5 ends
        // this pass.
        if (frame >= frameCount - 1) {
            // Type 16 plays once, then switches to animation 0 and hides the actor by setting
            // stage to 0.
            if (animType == 16) {
                setAnimation(0);
                stage = 0;
            } else if (animType == 17 || animType == 32381) {
                setAnimation(1);
            } else {
                // Any other type loops from tick 0.
                animTick = 0;
                frame = 0;
            }
        }
    }
}
