/**
 * Converts device key codes into the game's keypad digits. The negative codes fold onto 2, 4, 6
 * and 8, with -7 giving 3 and -6 giving 10, and the digit characters 50 to 56 become their digit.
 * invertFlag swaps FLAG_ON and FLAG_OFF and returns 1 for any value other than 1.
 */
public final class KeyMap {

    public static final int KEY_SOFT_LEFT = 176;
    public static final int KEY_SOFT_RIGHT = 220;
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;

    public static int mapKeyCode(int code) {
        switch (code) {
            case -7:
                return 3;
            case -6:
                return 10;
            case -5:
                // The centre key gives 5 only in the game and otherwise acts like -6.
                if (GameCanvas.state == GameCanvas.STATE_GAME) {
                    return 5;
                }
                return 10;
            case -4:
            case 54:
                return 6;
            case -3:
            case 52:
                return 4;
            case -2:
            case 56:
                return 8;
            case -1:
            case 50:
                return 2;
            case 53:
                return 5;
            default:
                return code;
        }
    }

    public static int invertFlag(int flag) {
        if (flag == 1) {
            return 0;
        }
        return 1;
    }
}
