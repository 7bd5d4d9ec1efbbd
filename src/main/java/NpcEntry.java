/**
 * Adds a centre position to EntityAttributes, with both coordinates starting at -1.
 */
public class NpcEntry extends EntityAttributes {
    public int centerX = -1;
    public int centerY = -1;
}
