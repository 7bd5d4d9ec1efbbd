/**
 * distance defaults to -2, unlike the other fields at -1.
 */
public class Cell {
    public int id;
    public int distance;
    public int prevX;
    public int prevY;
    public int nextX;
    public int nextY;
    public byte attackBonus;
    public byte defenseBonus;

    /**
     * Every field gets its starting value here: id and all four coordinates at -1, below any array
     * index, and both bonuses at zero.
     */
    public Cell() {
        id = -1;
        distance = -2;
        prevX = -1;
        prevY = -1;
        nextX = -1;
        nextY = -1;
        attackBonus = 0;
        defenseBonus = 0;
    }
}
