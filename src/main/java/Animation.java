/*
 * Plays one looping sprite, id 101 in the TableLoader passed to attach. setState picks the
 * animation for a state and restarts it. draw paints the current frame and then advances to the
 * next one, wrapping when the last entry is reached. attach must run before either call.
 */
import javax.microedition.lcdui.Graphics;

public class Animation {

    private int spriteIndex;
    private int animIndex;
    public byte animState = 0;
    public byte visible = 0;
    public int screenX;
    public int screenY;
    public int baseX;
    public int baseY;
    public short frame;
    public int frameTotal;
    public short frameIndex;
    public int currentState;
    /**
     * Held direction bits of the map cursor: 1 up, 2 right, 4 down, 8 left.
     */
    public int keyFlags;
    TableLoader battlefield;

    public Animation() {
    }

    public void attach(TableLoader battlefield) {
        this.battlefield = battlefield;
        spriteIndex = battlefield.indexOfId((short) 101);
        setState((byte) 1);
    }

    public void setState(byte state) {
        // Setting the current state again is ignored, so the running animation is not restarted.
        if (state == animState) {
            return;
        }
        animState = state;
        currentState = animState;
        frame = 0;
        frameIndex = 0;
        animIndex = battlefield.findIndex(spriteIndex, currentState);
        frameTotal = battlefield.getEntryCount(spriteIndex, animIndex);
    }

    public void draw(Graphics graphics, int x, int y) {
        battlefield.drawFrame(graphics, screenX - x, screenY - y, spriteIndex, animIndex, frameIndex);
        frame++;
        frameIndex = battlefield.findEntry(spriteIndex, animIndex, frame);
        if (frameIndex >= frameTotal - 1) {
            frame = 0;
            frameIndex = 0;
        }
    }
}
