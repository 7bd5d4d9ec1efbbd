/**
 * Holds the game's on-screen strings as constants: menu item lists, fixed labels, chapter titles
 * and intros, unit and item names, battle message pieces and dialogue lines. Several texts use
 * "/n" to end a line and "/p" to end a page, the two markers TextPaginator.setText breaks on. The
 * arrays are read by index, so reordering entries changes which text appears at each position.
 */
public final class GameText {

    /**
     * Six main menu entries; index 0 is "Continue" and index 5 is "Exit".
     */
    public static final String[] MAIN_MENU_ITEMS = {
        "Continue",
        "New Game",
        "Help",
        "Settings",
        "About",
        "Exit"
    };
    /**
     * Four options for a chosen unit, with "Cancel" last at index 3.
     */
    public static final String[] FIGHT_MENU_ITEMS = {
        "Move",
        "Attack",
        "State",
        "Cancel"
    };
    /**
     * A shorter unit menu of three entries, without "Move" or "State".
     */
    public static final String[] ACTION_MENU_ITEMS = {
        "Attack",
        "Wait",
        "Cancel"
    };
    /**
     * Three entries; the instructions text says choosing an empty space opens the system menu.
     */
    public static final String[] SYSTEM_MENU_ITEMS = {
        "State",
        "Cancel",
        "Turn End"
    };
    /**
     * Five pause entries; "Turn End" is the last, at index 4.
     */
    public static final String[] PAUSE_MENU_ITEMS = {
        "Continue",
        "Settings",
        "Help",
        "Quit Game",
        "Turn End"
    };
    /**
     * Two labels, one per settings row.
     */
    public static final String[] SETTINGS_ITEMS = {
        "Volume",
        "Battle"
    };
    public static final String PRESS_ANY_KEY_TEXT = "Press Any Key";
    public static final String LOADING_TEXT = "Loading";
    public static final String NO_TARGET_TEXT = "No Target";
    public static final String QUIT_CONFIRM_TEXT = "Quit Game?";
    public static final String YES_TEXT = "Yes";
    public static final String NO_TEXT = "No";
    public static final String THANK_YOU_TEXT = "Thank you!";
    /**
     * Seven titles, one per chapter, matched by index with the seven entries of CHAPTER_INTROS.
     */
    public static final String[] CHAPTER_TITLES = {
        "Chapter I",
        "Chapter II",
        "Chapter III",
        "Chapter IV",
        "Chapter V",
        "Chapter VI",
        "Chapter VII"
    };
    /**
     * One intro per chapter. Some entries end in spaces, and those spaces add to the line width
     * when TextPaginator wraps the text.
     */
    public static final String[] CHAPTER_INTROS = {
        "Robin Hood practices very hard. Get fully prepared to defeat the Sheriff and save all the downtrodden People.",
        "In order to save pinioned Thibaut, Robin Hood needs to kill all enemies. ",
        "Robin Hood and his friends were besieged by Herbert. To get out, they have to kill all of the enemies.",
        "The Merry Men are running after Defeated Herbert when they are caught by the ambushed enemies. ",
        "The Merry Men hurry to save Lady Marian when they confront with the allied Guy and Herbert on the way.",
        "Finally, Merry Men defeat all enemies and can fight with the Sheriff face to face. ",
        "The defeated the Sheriff rallies his forces trying to kill Robin Hood and all the Merry Men.  "
    };
    /**
     * Indexed by the position of a unit id in GameConstants.ENTITY_TYPES, whose first eleven ids
     * must keep the same order.
     */
    public static final String[] CHARACTER_NAMES = {
        "Robin Hood",
        "John",
        "Thibaut",
        "Tuck",
        "Soldier",
        "Infantry",
        "Cavalry",
        "Wizard",
        "Herbert",
        "Guy",
        "the Sheriff"
    };
    /**
     * Short labels for softkey prompts.
     */
    public static final String SELECT_TEXT = "Select";
    public static final String BACK_TEXT = "Back";
    public static final String MENU_TEXT = "Menu";
    /**
     * Help text in paginator markup: "/n" breaks a line and "/p" starts a new page, so the story
     * fills the first page and the controls begin on the next. The digits name phone keys and
     * match the codes that KeyMap.mapKeyCode returns: 2 and 8 for up and down, 4 and 6 for left
     * and right, 5 to select.
     */
    public static final String INSTRUCTIONS_TEXT = "Instroction:/nEngland,1190 BC ---the darkest time in the Middle Ages.  King Richard is fighting in continental crusade to liberate Jerusalem controlled by heretics. Prince John with noblemen controlls peasants by absolutism. However, there is a man, with his brave and loyal followers, launch the war on oppressors. His name is ----Robin Hood./pControls:/nMain Menu:/n 2,8/Choose; OK,5/Select ;/nFighting:/n 8,2,4,6/Choose; OK,5/Select; Choose character to see character menu;/nChoose space to see System Menu;/nChoose enemy to see his status;/nMenu during fighting:/n 2,8/Choose; OK,5/Select/nFighting Scene:/nSelect the enemy and the player can enjoy the beautiful and wonderful scenes/n";
    /**
     * The same story paragraph that opens INSTRUCTIONS_TEXT, without markup.
     */
    public static final String STORY_INTRO_TEXT = "England,1190 BC ---the darkest time in the Middle Ages.  King Richard is fighting in continental crusade to liberate Jerusalem controlled by heretics. Prince John with noblemen controlls peasants by absolutism. However, there is a man, with his brave and loyal followers, launch the war on oppressors. His name is ----Robin Hood.";
    /**
     * A single line with no markup, shown as plain text.
     */
    public static final String SHERIFF_DEFEAT_LINE = "The Sheriff! I will come back and defeat you!";
    /**
     * The closing story text, close in wording to the last TUTORIAL_LINES entry.
     */
    public static final String ENDING_TEXT = "At last Robin defeats the Sheriff of Nottingham, rescues his beloved Marian, has a happy life in the Forest of Sherwood with other Merry Men.";
    public static final String THE_END_TEXT = "~THE END~";
    /**
     * Several lines separated by "/n", laid out with the same paginator markup.
     */
    public static final String ABOUT_TEXT = "Robin Hood/nVersion 1.0/nCopyright:/nExample Studio/nInformation and Support:/nExample Studio/nwww.studio.example/ninfo@studio.example/n(c) 2007 Example Studio";
    /**
     * Fifteen names: eight weapons in iron and silver or short and long pairs, two shields, four
     * consumables and a final "None".
     */
    public static final String[] ITEM_NAMES = {
        "Short Bow",
        "Long Bow",
        "Iron Sword",
        "Silver Sword",
        "Iron Axe",
        "Silver Axe",
        "Iron Wand",
        "Silver Wand",
        "Leather Shield",
        "Silver Shield",
        "Herber",
        "venison",
        "Stout",
        "Tequila",
        "None"
    };
    /**
     * Fourteen descriptions that line up by content with the first fourteen ITEM_NAMES; each puts
     * its range on its own line with "/n". Range is written min~max, so "1~3" for the Short Bow is
     * the same span LevelStats gives unit 0 through minRange 1 and maxRange 3.
     */
    public static final String[] ITEM_DESCRIPTIONS = {
        "Attack+6/nRange 1~3",
        "Attack+12/nRange 2~5",
        "Attack+7/nRange 1",
        "Attack+15/nRange 1",
        "Attack+8/nRange 1",
        "Attack+17/nRange 1",
        "Attack+10/nRange 1~3",
        "Attack+20/nRange 2~5",
        "Defend+3",
        "Defend+9",
        "HP+20",
        "HP+40",
        "Magic+10",
        "Magic+20"
    };
    /**
     * Labels for unit status; RECOVER_LABEL carries its 30% figure inside the text.
     */
    public static final String SPEED_LABEL = "Speed";
    public static final String RANGE_LABEL = "Range";
    public static final String RECOVER_LABEL = "Recover30%";
    /**
     * Padded with leading and trailing spaces so they can sit between names and numbers in a
     * battle line.
     */
    public static final String[] BATTLE_MESSAGES = {
        " Attack! ",
        " Lose ",
        " HP!",
        " Defeat ",
        " Get "
    };
    /**
     * Dialogue for the tutorial and cutscenes, in story order; the first lines walk the player
     * through the cursor, the map, the menus and combat. None of these lines holds "/n" or "/p"
     * markup, so their layout comes only from TextPaginator's word wrapping.
     */
    public static final String[] TUTORIAL_LINES = {
        "Hi, Robin! do you still remember how to fight? Oh? Nothing remembered? OK. Let's start all over again.",
        "See the cursor on you, Robin? OK. Move it to see whether you are at the right place. Do you see the map at the bottom of screen? It will be very useful for your fighting.",
        "It seems you have too long a rest! Come on! Let me show you how to operate menu. Use left softkey to open system menu which includes related settings and requirements. It will give you great help to detect enemy and your own recovery situation.",
        "At last, show you how to fight. It's vital. Put the cursor on yourself, press OK to show the menu and choose <move>. It will show your movement range. If enemy is in your predetermined range, attack. Robin, try to kill off all enemies!",
        "Congratulations! Robin, you are so great! We have little food left. Tuck and I am going to buy some food from Nottingham Castle. Take care of the cat. Don't let it go starvation.",
        "Thibaut! Stop! You killed king's deer. You should die!",
        "I will starve to death if I don't kill the deer. I prefer to be killed than go hungry.",
        "OK. We grant your will. Ha-ha...",
        "Robin, there's none of your business. He should die for the killing.",
        "Really? You should ask my Bow first!",
        "My master, I'm too hungry,so\u2026",
        "There is no time to talk while fighting.",
        "We can't stay here any longer. Would you like to go to Sherwood to against the despotic the rule of the Sheriff.",
        "Yes! I 'd like to. My master.",
        "Robin! Tuck and Marian has gone to the town for food. ",
        "John, let me introduce. This is Thibaut. We have one more partner.",
        "Hello, John, I am Thibaut.My master, Thank you for saving me ......",
        "John, see how many weapons are there in the warehouse.the Sheriff's soldiers may come soon.",
        "OK! Good preparation and plentiful weapons are always vital for victory.",
        "Holy shit! Robin must hide in the forest. I can catch that coward and get him hanged by Lord Guy! Let's see his miserable death!......",
        "Ha-ha!!!.........",
        "Hi! My old friend Herbert dear,we meet again. I heared you wanna catch me?",
        "Ro.. Ro..bin. My soldiers. Catch him!",
        "Robin! You should wait me!",
        "Cool! You come here! Tuck! I am so glad to see you......",
        "Well Done, Robin! Do you have the courage to come to Nottingham ? Your lover Marian is in our Lord's castle, Ha ha......",
        "Herbert fled from sherwood after saying this.",
        "Robin! Marian and I were seized by Guy on the way to Nottingham. He asked you to go to guillotine within 3 days, or he will get Marian hanged. ",
        "Wanna me to guillotine? No way!!!",
        "Prepare ,Tuck! We'll go to rescue Marian 3 days later.",
        "It's about time! Robin will be bursting in upon us at any time. Attention!",
        "My Lord! See! That's Robin and his followers! They are coming!",
        "Guy, I am here as you suggested. Where is Marian?",
        "Wow! Herbert, you are here too! I believe you can't escape this time!",
        "Really? I won't let you so arrogant this time. Lord Guy is waiting to have you hanged. Surrender, Robin!",
        "You should ask my Bow first!",
        "Ha ha... you wanna rescue Marian, heh? She is in my castle. Only defeat me you can have chance to save her.",
        "Quite good! Robin, I will wait you in my castle!",
        "John, Thibaut, Tuck! the Sheriff always oppresses our Saxons. Now they seized lady Marian too. We can't wait to our doom now!",
        "Master, you saved me! I will follow you all my life. ",
        "Robin! Let's go to the Sheriff's castle!...",
        "Yes, let's rescue lady Maria and teach the Sheriff a lesson!",
        "We'd better prepare equipment before going.",
        "Finally, Robin defeats the Sheriff of Nottingham, rescues his beloved Marian and has a happy life in the Forest of Sherwood with his followers."
    };
}
