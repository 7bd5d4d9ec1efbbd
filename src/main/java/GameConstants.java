/**
 * Holds the fixed values the game shares, grouped by topic, with no state or methods. StageMap
 * relies on several groups at once: load compares tile values against them, buildEntities compares
 * object ids against the event ids, getTileKind returns the kind constants, and applyAttribute
 * switches on the attribute ids. Changing one of those values therefore changes how a map is
 * parsed.
 */
public final class GameConstants {

	// =========================
	// INPUT / CONTROL
	// =========================

	public static final byte KEY_SOFT_LEFT_CODE  = -2;
	/**
	 * These codes are negative, so they never overlap the positive codes MIDP defines for the
	 * digit, star and pound keys.
	 */
	public static final byte KEY_SOFT_RIGHT_CODE = -3;
	public static final byte KEY_UP_CODE     = -5;
	public static final byte KEY_DOWN_CODE   = -6;
	public static final byte KEY_LEFT_CODE   = -7;
	public static final byte KEY_RIGHT_CODE  = -8;
	public static final byte NO_EVENT        = -1;

	// =========================
	// CHARACTER STATE
	// =========================

	public static final byte STATE_IDLE    = 0;
	public static final byte STATE_MOVING  = 1;
	public static final byte STATE_WAITING = 2;
	public static final byte STATE_BATTLE  = 3;
	public static final byte STATE_MENU    = 4;

	// =========================
	// COMBAT ACTION
	// =========================

	public static final byte CMD_ATTACK = 40;
	/**
	 * Command ids run from 40 to 52 without gaps, so subtracting CMD_ATTACK gives an offset from 0
	 * to 12; for example, CMD_MAGIC - CMD_ATTACK = 3.
	 */
	public static final byte CMD_DEFEND = 41;
	public static final byte CMD_ITEM = 42;
	public static final byte CMD_MAGIC = 43;
	public static final byte CMD_RUN = 44;
	public static final byte CMD_TALK = 45;
	public static final byte CMD_SEARCH = 46;
	public static final byte CMD_EQUIP = 47;
	public static final byte CMD_STATUS = 48;
	public static final byte CMD_SAVE = 49;
	public static final byte CMD_LOAD = 50;
	public static final byte CMD_OPTION = 51;
	public static final byte CMD_EXIT = 52;

	// =========================
	// DIRECTION
	// =========================

	public static final byte DIR_UP_ID = 2;
	public static final byte DIR_LEFT_ID = 4;
	public static final byte DIR_DOWN_ID = 6;
	public static final byte DIR_RIGHT_ID = 8;
	public static final byte SPEED_FAST = 10;

	// =========================
	// MAP COLLISION / LAYER
	// =========================

	public static final byte LAYER_GROUND=3;
	public static final byte LAYER_R=5;
	/**
	 * StageMap.load compares tile values against this name and LAYER_GROUND. Tile 3 gives a cell
	 * an attack and a defense bonus of 1, and tile 5 gives an attack bonus of 2.
	 */
	public static final byte LAYER_TOP=5;
	public static final byte FLAG_BLOCKING=1;
	public static final byte FLAG_EVENT=2;
	public static final int  MODE_ONE=1;
	public static final int  MODE_TWO=2;
	public static final int MODE_NONE=0;

	// =========================
	// MAP TILE TYPE
	// =========================

	public static final byte TILE_EMPTY = 0;
	/**
	 * StageMap.load sets the id of cells with this tile value to -2. Tile values 3 to 7 set
	 * bonuses instead, and any other value leaves the new Cell as it was constructed.
	 */
	public static final byte TILE_WALL  = 1;
	public static final byte TILE_WATER = 2;

	// =========================
	// SCREEN NAME
	// =========================

	public static final String SCREEN_TITLE  = "Title";
	public static final String SCREEN_BACK = "back";
	public static final String SCREEN_MENU = "menu";
	public static final String SCREEN_OPTION = "option";

	// =========================
	// BATTLE TURN
	// =========================

	public static final String TURN_PLAYER = "PlayerTurn";
	public static final String TURN_ENEMY = "EnemyTurn";

	// =========================
	// IMAGE KEY
	// =========================

	public static final String IMAGE_UI1  = "ui1";
	public static final String IMAGE_MAP_ICON  = "map_icon";
	public static final String IMAGE_NUMBER  = "number";
	public static final String IMAGE_HP_BAR  = "hp_bar";
	public static final String IMAGE_SP_BAR  = "sp_bar";
	public static final String IMAGE_EXP_BAR  = "exp_bar";
	public static final String IMAGE_HEAD  = "head";
	public static final String IMAGE_BATTLE1  = "battle1";
	public static final String IMAGE_BATTLE2  = "battle2";
	public static final String IMAGE_BATTLE3  = "battle3";
	public static final String IMAGE_COMMAND  = "command";
	public static final String IMAGE_NAME  = "name";
	public static final String IMAGE_SELECT  = "select";

	// =========================
	// TEXT KEY
	// =========================

	public static final String TEXT_VICTORY  = "victory";
	public static final String TEXT_LOSE  = "lose";
	public static final String TEXT_LEVEL_UP  = "levelUp";

	// =========================
	// WORLD ENTITY ID
	// =========================

	/** Entity type ids */
    public static final  short[] ENTITY_TYPES= {
			0,1,2,3,10,11,12,13,14,15,16,50,51,52,53,60,61,62,63,64,65,66,101
	};
	/**
	 * Holds 23 names, as many as ENTITY_TYPES holds ids. StageMap.load sizes its unique-id array
	 * by this length, which limits how many distinct ids addUniqueId can record, the battle-start
	 * id included.
	 */
	public static final String[] RESOURCE_NAMES= {
			"npc1_map","npc2_map","npc3_map","npc4_map","enemy1_map","enemy2_map","enemy3_map","enemy4_map","boss1_map","boss2_map","boss3_map","npc1_fight","npc2_fight","npc3_fight","npc4_fight","enemy1_fight","enemy2_fight","enemy3_fight","enemy4_fight","boss1_fight","boss2_fight","boss3_fight","cursor"
	};
	/**
	 * buildEntities turns a map object with this id into an NpcEntry placed at the center of its
	 * tile, instead of an Actor.
	 */
	public static final short EVENT_NPC_TALK=100;
	/**
	 * buildEntities adds this id to the unique list after all objects are read, so the renderer
	 * loads it even when no map object uses it.
	 */
	public static final short EVENT_BATTLE_START=101;
	public static final short EVENT_MAP_CHANGE=102;
	/**
	 * A map object with this id becomes an EntityAttributes record filled from its parameters and
	 * passed to TaskQueue.enqueue; it gets no Actor and no cell entry.
	 */
	public static final short EVENT_ATTRIBUTE_BLOCK=127;
	// =========================
	// KINDS
	// =========================
	public static final byte KIND_PLAYER = 0;
	/**
	 * StageMap.getTileKind maps object ids by tens: ids below 10 give KIND_PLAYER, 10 to 19 give
	 * KIND_NPC, 20 to 29 give KIND_ENEMY, 30 to 49 give 3, and 50 or more give KIND_DOOR. For
	 * example, id 53 gives 4.
	 */
	public static final byte KIND_NPC = 1;
	public static final byte KIND_ENEMY = 2;
	public static final byte KIND_BOSS = 3;
	public static final byte KIND_ITEM = 3;
	/**
	 * For a door-kind object, buildEntities creates an Actor with a start position and its
	 * parameters, but it sets no faction, records no cell entry and adds no unique id.
	 */
	public static final byte KIND_DOOR = 4;
	// =========================
	// ANIMS
	// =========================
	public static final byte ANIM_STAND = 0;
	public static final byte ANIM_WALK = 1;
	public static final byte ANIM_ATTACK = 2;
	public static final byte ANIM_HURT = 3;
	public static final byte ANIM_DIE = 4;
	public static final byte ANIM_CAST = 5;
	// =========================
	// UI VALUES
	// =========================
	public static final int  ALIGN_LEFT=0;
	public static final int ALIGN_CENTER=1;
	public static final int  SCREEN_HALF_WIDTH=128;
	public static final int MAX_LEVEL_GAP=10;
	// =========================
	// BATTLE SIDE
	// =========================
	public static final byte SIDE_NONE=0;
	public static final byte SIDE_ALLY=1;
	public static final byte SIDE_ENEMY=2;
	public static final byte SIDE_NEUTRAL=3;
	// =========================
	// BATTLE TARGET TYPES
	// =========================
	public static final byte TARGET_NONE=-1;
	public static final byte TARGET_SELF=-2;
	public static final byte TARGET_ONE=-3;
	public static final byte TARGET_ALL=-4;
	public static final byte TARGET_ROW=-5;
	public static final byte TARGET_COLUMN=-6;
	public static final byte TARGET_RANDOM=-7;
	// =========================
	// BATTLE STEPS
	// =========================
	public static final byte STEP_NONE=0;
	public static final byte STEP_FORWARD=1;
	public static final byte STEP_BACK=2;
	// =========================
	// BATTLE PHASE RESULT
	// =========================
	public static final byte RESULT_NONE=0;
	public static final byte RESULT_WIN=1;
	public static final byte RESULT_LOSE=2;
	public static final byte RESULT_DRAW=3;
	// =========================
	// BATTLE CONSTANTS
	// =========================
	public static final int PLAYER_COUNT=2;
	public static final int ENEMY_COUNT=2;
	public static final int PHASE_INIT=0;
	public static final int PHASE_RUN=1;
	public static final int PHASE_END=2;
	// =========================
	// COLOR
	// =========================
	public static final int COLOR_BLACK_BLUE=0x660000;
	/**
	 * Colors are packed 0xRRGGBB ints, the form that MIDP Graphics.setColor(int) accepts.
	 */
	public static final int COLOR_WHITE=0xF8F0C8;
	public static final int COLOR_NONE=0;
	public static final int COLOR_GREEN=0xCDD4E1;
	public static final int COLOR_RED=0x938973;
	public static final int COLOR_DARK_GREEN=0x411800;
	public static final int COLOR_GOLD=0xE9D4BA;
	public static final int COLOR_TEAL=0xEFDDC7;
	public static final int COLOR_NAVY=0x2C0C00;
	// =========================
	// DEFAULT VALUES
	// =========================
	public static final byte DEFAULT_HP=100;
	public static final byte DEFAULT_MP=5;
	public static final byte DEFAULT_ATTACK=10;
	public static final int DEFAULT_LEVEL=1;
	public static final byte DEFAULT_SLOT=0;
	public static final byte SLOT_WEAPON=1;
	public static final byte SLOT_ARMOR=2;

	/** Attribute ids of map object parameters */
    public static final short ATTR_ID_FRAME_X = -28037;
    /**
     * StageMap.applyAttribute uses these values as switch labels, which must be distinct. It
     * writes NEXT_ID only into the attribute block or NPC entry being filled and drops it for map
     * actors.
     */
    public static final short ATTR_ID_NEXT_ID = -6956;
    public static final short ATTR_ID_ALIVE  = 6417;
    /**
     * MAX_HP is read from the int parameter array, while ALIVE, ATTACK, DEFENSE and the ranges are
     * read from the byte array.
     */
    public static final short ATTR_ID_MAX_HP  = 29556;
    /**
     * LEVEL is read as an int and narrowed to a byte, so a value of 200 would become -56.
     */
    public static final short ATTR_ID_LEVEL = -7767;
    public static final short ATTR_ID_STAGE  = -13365;
    public static final short ATTR_ID_ATTACK  = -9878;
    public static final short ATTR_ID_DEFENSE  = 1017;
    public static final short ATTR_ID_MOVE_RANGE  = -15824;
    public static final short ATTR_ID_MIN_RANGE  = 7469;
    public static final short ATTR_ID_MAX_RANGE  = 8150;
    public static final short ATTR_ID_OFFSET  = -426;
    public static final short ATTR_ID_SCALE  = -27825;
    /**
     * TYPE, TARGET, TURN and ACTION_ID go to the block or NPC entry while one is being filled, and
     * otherwise to the current actor's stats.
     */
    public static final short ATTR_ID_TYPE  = -28526;
    public static final short ATTR_ID_TURN  = -12438;
    public static final short ATTR_ID_TARGET  = -19420;
   	public static final short ATTR_ID_ACTION_ID  = 18457;
	public static final short ATTR_ID_EXP  = 32432;
   	public static final short ATTR_ID_MASK  = -21048;
    public static final short ATTR_ID_SHADOW  = -10722;
}
