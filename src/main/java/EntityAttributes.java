/**
 * Fields keep these defaults when an attribute block does not set them.
 */
public class EntityAttributes {
    public short frameX = -1;
    public short frameY = -1;
    public byte direction = -1;
    public short speed = 0;
    public int actionId = -2;
    public int delay = 0;
    public byte visible = 1;
}
