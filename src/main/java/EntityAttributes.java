/**
 * Values parsed for a map attribute block or NPC entry; fields the map leaves unset keep these
 * defaults.
 */
public class EntityAttributes {
    public short triggerId = -1;
    public short nextId = -1;
    public byte type = -1;
    public short targetId = 0;
    public int actionId = -2;
    public int turn = 0;
    public byte visible = 1;
}
