/**
 * Both fields start at -1; this class never changes them.
 */
public class TimedTask extends EntityAttributes {
    public int durationTicks = -1;
    public int startTick = -1;
}
