/**
 * parentId defaults to -2, unlike the other ids at -1.
 */
public class Cell {
    public int id;
    public int parentId;
    public int group;
    public int kind;
    public int nextId;
    public int slot;
    public byte flagsA;
    public byte flagsB;

    public Cell() {
        id = -1;
        parentId = -2;
        group = -1;
        kind = -1;
        nextId = -1;
        slot = -1;
        flagsA = 0;
        flagsB = 0;
    }
}
