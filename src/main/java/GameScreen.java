/*
 * Runs a MIDP game on one Canvas. A single thread calls handleInput, update and a synchronous
 * repaint about every 80 ms, and each of these switches on gameState. Inside a state it switches
 * again on subState for the main menu, screenState for in-game screens and menuState for the pause
 * menu. Nearly all state is static and shared with the sprite classes, which read the camera, the
 * object pools and the flags directly. The changeState, changeMenuState, changeGameState and
 * changeGameMenu methods each run an init for the new state before storing it. changeState(4)
 * first shows a loading screen until GameWorker finishes, then applies the worker's step, and
 * state 4's init rebuilds the pools in initScene. During play, spawn rows and placement lists are
 * fed as the camera advances, the camera is held inside a section while enemies remain, and a
 * cleared boss scene leads either to the spotlight, equipment and scene-select screens or to name
 * entry and the credits.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable for its own game loop and CommandListener for the name-entry form;
 * showNameForm registers MyMIDlet.gameCanvas as that form's listener, so commandAction is expected
 * to run on this canvas.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener {
    // 游戏状态
    public static int gameState;
    /**
     * Main-menu screen while gameState is 3: 0 top menu, 3 sound, 4 help, 5 about, 7 start menu, 8
     * ranking, 11 equipment, 12 scene select, 13 the dialogScreen page. Change it through
     * changeMenuState so the matching init runs first.
     */
    public static int subState;
    /**
     * In-game screen while gameState is 4: 0 playing, 1 fire overlay, 2 pause menu, 3 credits, 4
     * game over, 5 set by hideNotify, 6 spotlight, 7 dialog over a frozen playfield, 8 name entry,
     * 9 dialogScreen page.
     */
    public static int screenState;
    /**
     * Pause-menu page while screenState is 2: 0 item list, 1 status, 3 sound, 4 help, 6 quit
     * confirmation.
     */
    public static int menuState;

    // 世界和关卡索引
    public static int worldIndex = 0;
    /**
     * Level within worldIndex. A touched exit overwrites it with its kind, and a kind of -1 means
     * level 0 of the next world.
     */
    public static int levelIndex = 0;

    // 每个世界各关卡对应的场景编号
    public static short[][] worldScenes = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}, {17, 18, 19, 20}, {21, 22, 23, 24}};
    /**
     * First scene of each world. changeState(4) types out the world tip only when the scene being
     * entered equals this entry.
     */
    public static short[] worldFirstScenes = {0, 3, 6, 9, 13, 17, 21};
    /**
     * Village mode. updatePlaying then skips updateEvents and the trap, building, animal and NPC
     * spawners, handlePlaying lets key 8192 leave, and changeState(4) shows the progress bar
     * without a tip.
     */
    public static boolean inVillage = false;
    /**
     * Decremented by loseLife no lower than -1. checkGameOver ends the run only once it is below
     * zero and the player is inactive, so starting from 3 it is the fourth loss that ends the
     * game.
     */
    public static int lives = 3;
    /**
     * While false, the next initPlayer resets the player's stats and then sets it; resetProgress
     * and the village start clear it.
     */
    public static boolean gameActive;

    // 游戏对象
    public static ImageUtil imageCache = new ImageUtil();
    public static Cat player = new Cat();
    /**
     * Fixed-size pools. initScene replaces every element with a new object, and spawners take the
     * first inactive element through findFreeSlot, passing that index into init, spawn, place or
     * configure so drawObjects can find the object again.
     */
    public static Enemy[] enemies = new Enemy[20];
    public static Npc[] npcs = new Npc[2];
    public static TrapObject[] traps = new TrapObject[10];
    public static BuildSprite[] buildings = new BuildSprite[15];
    public static GoodsSprite[] goods = new GoodsSprite[20];
    public static AnimalSprite[] animals = new AnimalSprite[2];
    public static Bullet[] bullets = new Bullet[5];
    /**
     * A single exit slot, so spawnExits can only have one exit rectangle active at a time.
     */
    public static PickupObject[] exits = new PickupObject[1];
    public static EffectObject[] effects = new EffectObject[20];

    // 游戏系统对象
    public static MapRenderer tileMap = new MapRenderer();
    public static MusicPlayer soundManager = new MusicPlayer();
    /**
     * Receives every raw key code before mapKey runs, and paints its overlay after each frame.
     */
    public CheatOverlay inputHandler = new CheatOverlay(this);
    public static FireEffect fireEffect = new FireEffect();
    public static Lightning lightning = new Lightning();

    // 输入状态
    public static int keysDown;
    /**
     * Bitmask of keys currently down; keyPressed sets a key's bit and keyReleased clears only that
     * bit. Read through isKeyHeld.
     */
    public static int keysHeld;
    /**
     * Collects every bit ever pressed; in the code here only clearKeys resets it.
     */
    public static int keysTapped;
    /**
     * Cursor shared by the top menu (0-4) and the pause menu (0-3); state 3 and state 4 inits
     * reset it to 0.
     */
    public static int menuSelection;

    // 相机坐标
    public static int cameraX;
    /**
     * Top of the view in map pixels. updateCamera keeps it at 10 or more, and updateShake offsets
     * it for a few frames.
     */
    public static int cameraY;

    // 屏幕尺寸
    public static int screenWidth = 320;
    /**
     * Layout in the rest of the file assumes 320 x 240; the constructor assigns both values again
     * after startThread.
     */
    public static int screenHeight = 240;

    /**
     * Horizontal camera step chosen by updateCamera this frame, zeroed when a limit stops the
     * camera. checkSpawns adds its magnitude to look ahead of the view.
     */
    public static int cameraSpeedX;
    /**
     * Loop condition of run. Clearing it (top-menu item 4) lets the loop finish and exit the
     * application.
     */
    public static boolean threadRunning;
    /**
     * Proportional, plain, small system font used for every string and for all wrapText
     * measurements.
     */
    public static Font font = Font.getFont(64, 0, 8);

    // 计时器
    private static long stateStartTime;
    /**
     * Counts painted frames in tick and wraps after 1000.
     */
    private static int frameTick;
    /**
     * Screen flash driven by startFlash, updateFlash and drawFlash; while it is set, drawObjects
     * skips buildings.
     */
    private static boolean flashing;
    private static int flashPeriod;
    private static int flashCounter;
    /**
     * Vertical shake set up by startShake; shakeStep flips sign every frame and shakeRemain counts
     * down.
     */
    private static boolean shakeActive;
    private static int shakeStep;
    private static int shakeRemain;
    /**
     * cameraY saved when the shake starts, and put back when it ends.
     */
    private static int shakeBaseY;
    /**
     * Loading bar value from 0 to 200, advanced by loadStep on each loading frame.
     */
    private static int loadProgress;

    // 加载提示
    private static int loadStep = 10;
    /**
     * World tip read from TIP_INFO at offset tipSkipTable[worldIndex].
     */
    private static String tipText;
    /**
     * Byte offsets into TIP_INFO, one per world, read from TIP_INFO_SKIP as a count followed by
     * that many ints.
     */
    private static int[] tipSkipTable;
    /**
     * Which hintTexts entry the progress-bar screen shows; it must stay below hintTexts.length.
     */
    private static int tipIndex;
    /**
     * Frame counter of the hint text: it drives the colour blend from step 0 to 20 and picks a new
     * hint once it passes 20.
     */
    private static int loadingTicks;

    // 游戏文本资源
    public static final String[] hintTexts = new String[]{"Phím 5: Tấn công thường","Ấn đúp phím 4: chạy sang trái","Ấn đúp phím 6: chạy sang phải"};
    /**
     * Movement help text assigned by readOtherText(1) and wrapped into helpLines by both help
     * screens.
     */
    public static String moveHelpText;
    /**
     * Default about text; readOtherText(2) replaces it with the string stored in otherStrData.
     */
    public static String aboutText = "Version 1.0\nCopyright:Example Games Co.,Ltd\n www.game.example\nTel: +10000000000";
    /**
     * Byte offsets into otherStrData, one per text index; readOtherSkips replaces the array with
     * one sized by the file's leading count.
     */
    public static int[] otherSkipOffsets = new int[3];
    /**
     * Left limit for the camera and for canMove. updateCamera sets it to the current section while
     * enemies remain, otherwise to 0.
     */
    public static int cameraMinX = 0;
    /**
     * Right limit in map x: the view's right edge may reach it but not pass it.
     */
    public static int cameraMaxX = 0;
    /**
     * Vertical band cached by isOnGround from the map's minimap width and width plus height.
     */
    public static int rangeMin = 0;
    public static int rangeMax = 0;
    /**
     * Set by updateCamera when no enemy is live and no spawn row is active; drawPlaying then shows
     * the forward hint.
     */
    public static boolean scrollLocked;
    /**
     * Sprite sheet of the forward hint; drawForwardHint cuts frames from it using FireEffect's
     * tables.
     */
    public static Image forwardImage = null;
    /**
     * Index 0 is the empty bar, index 1 the fill that is cut to the progress width, and index 3 a
     * strip of 14 x 14 arrow frames spaced 16 px apart.
     */
    public static Image[] loadingImages = new Image[4];
    public static Image[] openingImages = new Image[9];
    public static Image[] sceneImages = new Image[3];
    public static Image[] roleImages = new Image[7];

    // 关卡边界定义
    private static final int[][] levelSectionBounds = {
        {0, 650}, {0, 540}, {0, 540, 813},
        {0, 540, 768}, {0, 540, 960}, {0, 576},
        {0, 512}, {0, 512}, {0, 640},
        {0, 500, 816}, {0, 500, 816}, {0, 500, 816},
        {0, 500, 816}, {0, 500, 786}, {0, 500, 768},
        {0, 500, 786}, {0, 512}, {0, 500, 810},
        {0, 500, 810}, {0, 500, 810}, {0, 500, 813},
        {0, 500, 912}, {0, 500, 862}, {0, 500, 928},
        {0, 546}
    };

    // 怪物生成配置
    public static int[][] spawnTable = new int[20][5];
    /**
     * One flag per enemy entry in Enemy.enemyInfo, set to 1 once allocSpawn claims a row for it,
     * so each entry is triggered at most once per scene.
     */
    public static int[] spawnedFlags;
    /**
     * Live enemy count taken by updatePlaying each combat frame; the camera lock, spawnExits and
     * checkSceneClear all test it.
     */
    public static int pendingSpawns = 0;
    /**
     * Enemies created by spawnEnemy in this scene; exits appear only after it reaches
     * totalEnemies.
     */
    private static int spawnedCount = 0;
    /**
     * Number of enemy entries in the scene, set by initScene.
     */
    private static int totalEnemies;

    // 绘制排序
    public static int[] drawOrderIds = new int[50];
    public static int[] drawOrderTypes = new int[50];
    public static int[] drawOrderDepths = new int[50];
    /**
     * Entries collected by sortDrawList. The sort then counts it down as its pass bound, so
     * drawTotal keeps the real count for drawObjects.
     */
    public static int drawCount;
    public static int drawTotal;

    // UI资源
    public static Image[] statusBarImages = new Image[9];
    /**
     * Image drawn in the centre while player.specialActive is set; if it fails to load,
     * loadGameImages clears specialActive instead.
     */
    public static Image killImage;
    public static Image[] dialogImages = new Image[1];
    /**
     * Scroll length of the credits: two font heights per story line, plus three more lines.
     */
    public static int creditsHeight;
    public static int creditsBaseY;
    /**
     * Current top of the credits text; updateStory subtracts creditsSpeed pixels each frame
     * starting from creditsBaseY.
     */
    public static int creditsY;
    public static int creditsSpeed = 4;
    public static String storyText;
    public static String[] storyLines;
    public static Image numberImage;
    /**
     * Index 0 is the shop back, 1 the item grid, 2 the cursor, 3 the bag back, 4 drawn behind the
     * gold figure, and 5 a strip of 9-px count digits.
     */
    public static Image[] shopImages = new Image[6];
    /**
     * Shop slot 0-19 in a five-column grid; it indexes itemPrices, itemDescriptions and bagCounts.
     */
    private int shopCursor = 0;
    /**
     * Volume in steps of 20 from 0 to 100. Reaching 0 also stops track 0, and the sound screen
     * draws volume / 20 pips.
     */
    public static int musicVolume = 0;
    public static Image logoImage = null;
    public static Image[] otherImages = new Image[1];
    /**
     * Loaded by index from /mainmenu/M<i>.png. Entry 0 is the shared background; entries 1-2 and
     * 3-4 are five-row strips for the top menu and start menu.
     */
    public static Image[] menuImages = new Image[12];
    public static Image[] introImages = new Image[3];
    public static Image[] buttonImages = new Image[2];
    /**
     * Two four-row strips for the pause menu, one normal and one highlighted.
     */
    public static Image[] gameMenuImages = new Image[2];
    public static Image helpImage = null;
    /**
     * Help text wrapped for the current help screen, viewed linesPerPage lines at a time.
     */
    public static String[] helpLines = null;
    /**
     * Help page index. Both help screens share it, and neither one resets it when opened.
     */
    public static int menuScroll = 0;
    /**
     * Help page count, computed as ceil(lines / linesPerPage).
     */
    public static int menuScrollMax;
    public static String[] aboutLines = null;
    /**
     * Portraits. drawDialog indexes them by speaker - 1 and drawStatusBar by enemy typeIndex - 1.
     */
    public static Image[] headImages = new Image[12];
    public static Image nameImage = null;
    public SmsBilling dialogScreen = new SmsBilling(this);

    // 排行榜输入
    public static Command okCommand;
    public static Command backCommand;
    /**
     * Three-character name field; commandAction copies its characters and trims the result.
     */
    public static TextField nameField;
    public static Form nameForm;
    public static String playerName;
    /**
     * Scratch vector used to rebuild nameList with one more name; it is emptied after each use.
     */
    public static Vector nameHistory = new Vector();
    /**
     * Player names in insertion order. rankingScores stores indexes into this array, so sorting
     * the ranking never moves names.
     */
    public static String[] nameList;
    // 排行榜：分数与名字索引成对存放
    public static int[] rankingScores = new int[]{0, 0, 0, 1, 0, 2, 0, 3, 0, 4};

    // 开场动画
    public int[] sceneFrames;
    /**
     * Position in sceneFrames. updateOpening advances it once per frame and holds it at the last
     * entry.
     */
    public static int sceneFrameIndex = 0;
    /**
     * Twenty-five entries; updateIntro only cycles sceneFrameCursor through them.
     */
    public int[] sceneFrameDelays;
    private int sceneFrameCursor;
    /**
     * Loading-screen mode: 0 types out the world tip, 1 shows the progress bar, 2 draws the
     * current opening frame. drawTypedText sets it to 1 once the typed line stops growing.
     */
    private static int textStatus = 0;
    /**
     * Visible text from the previous drawTypedText call, compared by length to detect that typing
     * has stopped.
     */
    private static String lastTextLine = "";
    /**
     * Arrow frame cursor; each drawLoadingArrow call advances it, and it wraps at
     * arrowFrames.length.
     */
    public int arrowIndex;
    public int[] arrowFrames;

    // 背包系统
    public static int bagCursor;
    /**
     * While set, handlePlaying sends input to handleBag and drawPlaying draws the bag instead of
     * the fire effect.
     */
    public static boolean bagOpen;
    /**
     * Owned count for each of the 20 item slots. handleShop caps it at 9, and drawBag shows a 9-px
     * digit frame per count.
     */
    public static int[] bagCounts = new int[20];
    /**
     * Makes drawShop show buyMessage; drawShop counts buyMessageTimer and clears the flag after
     * ten frames.
     */
    public static boolean buyFlash;
    public static String buyMessage = "";
    public static int buyMessageTimer = 0;
    /**
     * Alpha (0-255) of the black box that fillTranslucent draws over empty bag slots.
     */
    public static int overlayAlpha = 100;

    // 商店商品
    public static int[] itemPrices = new int[]{10, 20, 30, 50, 70, 90, 100, 10, 20, 30, 50, 70, 90, 100, 10, 20, 30, 50, 70, 90};
    /**
     * One row per slot, parallel to itemPrices. drawShop colours element 0 red and places any
     * further elements 70 px apart.
     */
    public static String[][] itemDescriptions = new String[][]{
        {"Gỗ mạ vàng:  kinh nghiệm +10"},
        {"Sừng tê giác kinh nghiệm +20"},
        {"Thạch Anh tím kinh nghiệm +30"},
        {"Huyết Thạch kinh nghiệm +50"},
        {"Rồng kinh nghiệm+70 xu tiền"},
        {"Ngọc Trân Châu kinh nghiệm + 90"},
        {"Tượng La Hán kinh nghiệm + 100"},
        {"Kiếm sắt kỹ năng + 10"},
        {"Kiếm lửa kỹ năng + 20"},
        {"Kiếm băng kinh nghiệm + 30"},
        {"Nổi giận -kỹ năng +50"},
        {"La hán nổi giận - kỹ năng +50"},
        {"Khiên rùa - kỹ năng +90"},
        {"Quạt - kỹ năng +100"},
        {"Bình máu:  Máu+10"},
        {"Thịt  - máu +20"},
        {"Bánh nhân thịt máu +30"},
        {"Thuốc phục hồi  máu +50"},
        {"Linh Chi tăng Máu +70"},
        {"Phục hồi sức khỏe Máu+90"}
    };

    /**
     * Shared phase for blink. Screens advance it once or twice per paint, and a screen that
     * advances it twice blinks twice as fast.
     */
    public static int blinkCounter;
    public static int[] menuOffsets = new int[5];
    /**
     * Filled ranking entries. Up to five are appended; after that, a new score must beat the
     * lowest one.
     */
    public static int rankingCount;
    public static int restorePromptCount;
    /**
     * Result of the last GameStorage.readGame from the start menu.
     */
    private boolean hasSave;

    // 菜单滑入
    public static int[] slideStart = new int[]{-199, screenWidth, -199, screenWidth, -199};
    /**
     * Current x of the five sliding menu rows. initMenuState copies slideStart into it; even rows
     * start left of the screen and odd rows start at its right edge.
     */
    public static int[] slideCurrent = new int[]{-199, screenWidth, -199, screenWidth, -199};
    /**
     * Slide speed. It grows by 2 before each move and drops back to 4 once it passes 25.
     */
    private int slideStep;
    /**
     * Set as soon as a row reaches x 60. The top and start menus ignore keys until then.
     */
    public static boolean slideDone = false;
    /**
     * Lines per help page, set to 8 by both help inits.
     */
    public static int linesPerPage;
    /**
     * Start-menu row 0-4, wrapping at both ends.
     */
    private int startMenuCursor;

    // 装备界面
    public static String[] equipTexts = new String[]{"Vũ khí: Gậy  sắt Trang  phục:\n  Áo choàng Bạch kimMiêu tả \n đặc điểm: Gậy sắt \n được làm từ sắt \n dưới đáy biển,\n vô cùng sắc bén.\n Trong hàng triệu quân,\n điểm tức giận tăng\n tốc độ 30, sức \ntấn công 50, điểm \nkinh nghiệm tăng 30,\n phòng ngự tăng 20.",
                                                   "Vũ khí: Gậy băngTrang phục:\n Áo choàng XanhMiêu tả đặc\n điểm: Cây Gậy băng\n được tạo thành nhờ\n băng đá của hàng \nngàn năm, có khả\n năng sát hại vô cùng \nlớn. Tốc độ tăng \nđiểm tức giận 20, \nsức tấn công 60, \nđiểm kinh nghiệm tăng 20,\n phòng ngự tăng 30.",
                                                   "Vũ khí: Gậy lửa.Trang phục:\n Áo choàng ĐỏMiêu tả đặc\n điểm: Tạo thành bởi \nnham thạch núi lửa,\n khi vung ra sẽ có\n ngọn lửa, tốc độ \ntăng điểm tức giận 10,\n sức tấn công 70,\n điểm kinh nghiệm tăng 10,\n  phòng ngự tăng 30."};
    /**
     * Costume 0-2, indexing equipTexts and roleImages; any change re-runs the equipment init,
     * which rewraps the text.
     */
    public static int equipCursor = 0;
    /**
     * Page of the wrapped equipment text, clamped to 0..equipPageCount - 1.
     */
    public static int equipPage = 0;
    public static String[] equipLines;
    public static int equipLinesPerPage;
    public static int equipPageCount;
    /**
     * Scene-select cursor, limited to 0..worldIndex; confirming copies it into worldIndex.
     */
    public static int targetSceneIndex = 0;
    /**
     * Icon offsets for each world on the scene-select screen, filled in by the constructor.
     */
    private int[][] sceneIconPoints;

    // 屏幕边缘渐变
    public static Image darkOverlayImage = null;
    /**
     * While set, drawFadeEdges draws the edge fade and counts fadeWidth down from fadeBarWidth to
     * 0.
     */
    public static boolean fadeActive = false;
    public static int fadeWidth = 20;
    public static int fadeBarWidth = 20;
    /**
     * Makes drawButtons show the pressed left frame; set on a menu confirm and cleared by
     * keyReleased.
     */
    public boolean leftSoftHeld;
    public boolean rightSoftHeld;
    /**
     * Enemy slot whose portrait and health bar the status bar shows; -1 until some enemy reports
     * justHit.
     */
    public int focusedEnemy;
    /**
     * Frame counter of the full-skill-bar flash: the bar turns white on one frame in four.
     */
    public int flashState;
    /**
     * Combo count seen on the previous paint, compared to detect a change.
     */
    public int lastCombo;
    public int comboFlashState;
    /**
     * Height of the closing black bands on the game-over screen, grown 2 px per frame up to 170.
     */
    private int deathPanelHeight;
    /**
     * Frames spent at the smallest spotlight radius; the spotlight screen moves on once it passes
     * 5.
     */
    private int spotlightTimer;
    /**
     * 0 selects the first option, which ends the run; 1 returns to the pause menu.
     */
    public int confirmCursor;
    /**
     * False from hideNotify until a fire or 4096 press. paint then shows a pause screen and update
     * does nothing.
     */
    public boolean canPaint;

    // 关卡事件系统
    public static int[] sceneClears = new int[8];
    /**
     * Cursor over the level's exit rectangles, rewound to 0 after every spawnExits pass.
     */
    public static int exitIndex;
    /**
     * Frames since a boss scene was marked cleared; checkSceneClear acts once it reaches 30.
     */
    public static int spawnDelay = 0;
    /**
     * 0 until the scene's level-start event fires, then 1; handleExit and resetProgress set it
     * back to 0.
     */
    public static int sceneEventState = 0;
    /**
     * Next unplaced entry in the scene's trap, building, animal and NPC lists, reset by initScene.
     */
    public static byte trapIndex;
    public static byte buildIndex;
    public static byte animalIndex;
    public static byte npcIndex;
    /**
     * Task number used to look up TaskDataLoader.taskNames when the dialog screen opens.
     * Level-start events use 2 x world; boss levels use 2 x world + 1, except world 6, which
     * reuses 12.
     */
    public static int eventId;

    // 对话系统
    public static String dialogText = "";
    /**
     * Segment being typed, with its two-digit speaker prefix already removed.
     */
    public static String dialogCurrentText;
    /**
     * Lines per dialog page, taken from the pageLines argument of drawTypedText.
     */
    public static int dialogLinesPerPage;
    /**
     * Current page of the wrapped text; page p covers lines p x dialogLinesPerPage onward.
     */
    public static int dialogPage;
    /**
     * Line reached by the typewriter; drawTypedText moves it one line at a time within the page.
     */
    public static int dialogLineIndex = 0;
    public static int dialogCharIndex = 0;
    /**
     * Set when the typewriter reaches the last line of a page or of the text; advanceDialog reads
     * it to choose between completing and turning the page.
     */
    public static boolean dialogPageEnd;
    /**
     * Number of wrapped lines in dialogLines; 0 tells drawTypedText to wrap the current text
     * first.
     */
    public static int dialogLineCount;
    /**
     * Twenty line slots, refilled by splitDialogLines and replaced by resetDialog.
     */
    public static String[] dialogLines = new String[20];
    /**
     * Speaker parsed from the segment prefix. 0 puts text at the top with no portrait; n > 0 puts
     * it at the bottom beside headImages[n - 1].
     */
    public static int dialogSpeaker = -1;

    // 游戏状态标志
    public static boolean cutsceneActive;
    /**
     * While set, a fire press during play opens the shop and clears this flag.
     */
    public static boolean shopRequested;
    /**
     * Together with eventActive, gates advanceDialog. While it is set on a boss level,
     * updateEvents keeps enemies paused.
     */
    public static boolean dialogActive = true;
    public static boolean eventActive = true;
    /**
     * While set, handlePlaying sends input to handleShop and drawPlaying draws the shop.
     */
    public static boolean shopOpen;

    // 过渡状态
    public static boolean transitionOut;
    /**
     * Fade-in overlay. drawFade lowers fadeAlpha each frame and clears both transition flags at 0;
     * while transitionOut is set, changeState and changeGameState return without acting.
     */
    public static boolean transitionIn;
    /**
     * Alpha of the black fade overlay, from 255 (opaque) down to 0.
     */
    public static int fadeAlpha = 255;

    // 聚光灯效果
    public int spotlightRadius;
    /**
     * Top-left corner of the spotlight square; it moves by 2 px as the radius shrinks by 2, so the
     * circle's centre stays put.
     */
    public int spotlightOffsetX;
    public int spotlightOffsetY;
    /**
     * Frame cursor of the forward hint, wrapping at FireEffect.spawnTable.length.
     */
    public int hintFrame;

    static {
        String[] enemyNames = {"\u864e\u76ae", "\u548c\u5c1a", "\u9547\u5173\u897f", "\u5c0f\u5175", "\u5c0f\u5175",
                "\u58eb\u5175", "\u548c\u5c1a", "\u9524\u5b50", "\u5415\u65b9", "\u65b9\u814a", "\u5c0f\u5175", "boss"};
        int[][] nameRects = {{0, 40, 25, 13}, {0, 92, 25, 13}, {0, 14, 37, 13}, {0, 118, 25, 13}, {0, 131, 25, 13},
                {0, 105, 24, 13}, {0, 0, 25, 13}, {0, 53, 25, 13}, {0, 79, 25, 13}, {0, 66, 25, 13},
                {0, 144, 25, 13}, {0, 27, 25, 13}};
    }

    /**
     * Sets up the opening tables and cursors, then enables full-screen mode, loads sound and
     * stored names, hands itself to GameObject, enters state 0 and starts the loop. The image
     * loads after startThread run while the loop is already painting state 0.
     */
    public GameScreen() {
        // 开场画面序列：正数为图片，负数为镜像或纯色
        sceneFrames = new int[]{-1, -1, -1, 0, 1, 2, -2, -2, 3, 4, 5, 6, -1, -1, 7, -1, -1, 8, -1, -1, -7, -1, -1, -8,
                -1, -1, -7, -1, -1, -8, -1, -1, -7, -1, -1, -8, -1, -1};
        // Twenty-five entries; only updateIntro's cursor walks them.
        sceneFrameDelays = new int[]{0, 0, 1, 1, 1, 2, 2, 1, 3, 3, 2, 2, 3, 3, 2, 2, 3, 3, 2, 2, 1, 1, 0, 0, 0};
        sceneFrameCursor = 0;
        arrowIndex = 0;
        // Eight arrow frames drawn in order by drawLoadingArrow.
        arrowFrames = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        hasSave = true;
        // Initial slide speed; both slide methods add 2 before their first move.
        slideStep = 4;

        // 场景选择图标坐标
        int[][] iconPoints = new int[7][];
        // Two columns 103 px apart in three rows 54 px apart, plus a seventh icon centred below.
        // drawSceneSelect adds 17 + 43 to x and 5 to y.
        iconPoints[0] = new int[]{0, 0};
        iconPoints[1] = new int[]{103, 0};
        iconPoints[2] = new int[]{0, 54};
        iconPoints[3] = new int[]{103, 54};
        iconPoints[4] = new int[]{0, 108};
        iconPoints[5] = new int[]{103, 108};
        iconPoints[6] = new int[]{53, 159};
        sceneIconPoints = iconPoints;

        focusedEnemy = -1;
        flashState = 0;
        lastCombo = 0;
        comboFlashState = 0;
        deathPanelHeight = 0;
        spotlightTimer = 0;
        short[][] frameRects = {{0, 3, 45, 52}, {45, 2, 43, 53}, {88, 0, 44, 55}, {132, 4, 46, 51}};
        short[][] frameOffsets = {{1, 0, -25, -52}, {1, 1, -24, -53}, {1, 2, -24, -55}, {1, 3, -27, -51}};
        short[] frameOrder = {0, 1, 2, 3};
        confirmCursor = 0;
        canPaint = true;
        // Initial spotlight: radius 120 at offset (0, 40), which puts the centre at (120, 160).
        // resetSpotlight restores the same values.
        spotlightRadius = 120;
        spotlightOffsetX = 0;
        spotlightOffsetY = 40;
        hintFrame = 0;

        // Full-screen mode so the 320 x 240 layout is not shrunk by a title or command area.
        setFullScreenMode(true);
        soundManager.load();
        GameStorage.readNames();
        // Gives the sprite classes a reference back to this canvas.
        GameObject.setScreen(this);
        // Loads the logo images through initState before the loop starts, so the first paint can
        // draw them.
        changeState(0);
        startThread();
        screenWidth = 320;
        screenHeight = 240;
        // Task texts must be present before any dialog opens, since initGameState(7) reads
        // taskNames[eventId].
        TaskDataLoader.loadTaskData();
        fireEffect.initialize();
        loadOtherImages();
        loadMenuImages();
        loadIntroImages();
        loadButtonImages();
        loadOpeningImages();
    }

    private void startThread() {
        System.out.println("<start thread>");
        // Set before the thread starts so that run's loop condition already holds.
        threadRunning = true;
        new Thread(this).start();
    }

    /**
     * The skip table must be read first, because readTip seeks by tipSkipTable[worldIndex].
     */
    public static final void loadTip() {
        readTipSkips();
        readTip();
    }

    public static final void readTip() {
        try {
            // Class.getResourceAsStream with a leading slash resolves the path from the root of
            // the application's resources.
            DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/TIP_INFO"));
            // skip moves to the world's entry; readUTF then reads a two-byte length and that many
            // bytes of modified UTF-8.
            stream.skip(tipSkipTable[worldIndex]);
            tipText = stream.readUTF();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final void readTipSkips() {
        try {
            DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream("/res/data/TIP_INFO_SKIP"));
            // The file starts with the entry count, which sizes the table before the offsets are
            // read.
            tipSkipTable = new int[stream.readInt()];
            for (int i = 0; i < tipSkipTable.length; i++) {
                tipSkipTable[i] = stream.readInt();
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final void loadOtherText(int index) {
        readOtherSkips();
        readOtherText(index);
    }

    /**
     * Texts 0 and 1 are assigned from the literals below; the stream is opened and skipped but not
     * read for them. Only text 2 is read from otherStrData at its offset.
     */
    public static final void readOtherText(int index) {
        try {
            DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/otherStrData"));
            stream.skip(otherSkipOffsets[index]);
            switch (index) {
                case 0:
                    stream.close();
                    storyText = null;
                    storyText = "L\u1ed7 Tr\u00ed Th\u00e2m \u0111u\u1ed5i theo Ph\u01b0\u01a1ng L\u1ea1p v\u00e0 \u0111\u00e3 l\u1eadp c\u00f4ng cho L\u01b0\u01a1ng S\u01a1n\u00d4ng l\u00e0 ng\u01b0\u1eddi tr\u1eddi h\u1ea1 ph\u00e0m, c\u1ea3 cu\u1ed9c \u0111\u1eddi oanh li\u1ec7t huy ho\u00e0ng c\u1ee7a \u00f4ng lu\u00f4n \u0111\u01b0\u1ee3c m\u1ecdi ng\u01b0\u1eddi ca ng\u1ee3i. Nh\u1eefng n\u0103m cu\u1ed1i \u0111\u1eddi \u00f4ng s\u1ed1ng t\u1ea1i ch\u00f9a L\u1ee5c H\u1ee3p, cu\u1ed1i c\u00f9ng vi\u00ean t\u1ecbch th\u00e0nh ph\u1eadt.";
                    return;
                case 1:
                    stream.close();
                    moveHelpText = null;
                    moveHelpText = "C\u00e1c ph\u00edm di chuy\u1ec3n: Ph\u00edm b\u00ean tr\u00e1i: M\u1edf Menu\nTh\u1ee9 t\u1ef1: 2: l\u00ean. 4: xu\u1ed1ng, 6: tr\u00e1i; 8: ph\u1ea3i \n\u1ea4n \u0111\u00fap ph\u00edm 6: ch\u1ea1y sang ph\u1ea3i\nPh\u00edm s\u1ed1 1: ng\u1ea3y sang tr\u00e1i; ph\u00edm s\u1ed1 3: nh\u1ea3y sang ph\u1ea3i\nPh\u00edm #: V\u00e0o Menu thi\u1ebft b\u1ecb\nPh\u00edm 5: T\u1ea5n c\u00f4ng th\u01b0\u1eddng\nPh\u00edm 7: Tuy\u1ec7t chi\u00eau\nPh\u00edm 9: Tuy\u1ec7t chi\u00eau t\u1ed1i th\u01b0\u1ee3ng\n";
                    return;
                case 2:
                    aboutText = null;
                    // Replaces the default aboutText with the string stored at the offset for
                    // index 2.
                    aboutText = stream.readUTF();
                    stream.close();
                    System.out.println("GAME_ABOUT = " + aboutText);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final void readOtherSkips() {
        try {
            DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass()
                    .getResourceAsStream("/res/data/otherStrSkip"));
            // The leading int sizes the array, replacing the three-entry default.
            otherSkipOffsets = new int[stream.readInt()];
            for (int i = 0; i < otherSkipOffsets.length; i++) {
                otherSkipOffsets[i] = stream.readInt();
                System.out.println("otherSkip[i] = " + otherSkipOffsets[i]);
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for top-level states. A request for state 4 shows loading state 7 and starts
     * GameWorker, and updateLoading applies the final state later; every other state goes straight
     * to setState. Calls made while transitionOut is set are dropped.
     */
    public static final void changeState(int state) {
        try {
            if (transitionOut) {
                return;
            }
            System.out.println("<change state:" + state + ">");
            switch (state) {
                case 4:
                    // 进入游戏前先显示加载画面
                    if (!GameWorker.running) {
                        // The worker receives the requested state. A second request for state 4
                        // while a worker is running is ignored entirely.
                        new GameWorker().start(state);
                        gameState = 7;
                        if (!inVillage) {
                            // The tip is typed only when entering the first scene of a world
                            // outside the village; for example, world 1 level 0 is scene 3, which
                            // equals worldFirstScenes[1].
                            if (worldScenes[worldIndex][levelIndex] == worldFirstScenes[worldIndex]) {
                                loadTip();
                                // Clears the typewriter's memory of the previous line, so the
                                // length check in drawTypedText starts fresh.
                                textStatus = 0;
                                lastTextLine = "";
                                dialogCurrentText = tipText;
                                System.out.println("newString = " + dialogCurrentText);
                            } else {
                                textStatus = 1;
                            }
                        } else {
                            textStatus = 1;
                        }
                        // The loading images must exist before the next paint of state 7.
                        loadLoadingImages();
                    }
                    return;
                default:
                    setState(state);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the entry time before initState, so timers such as drawLogo's 4-second wait start
     * from this call.
     */
    public static final void setState(int state) throws Exception {
        stateStartTime = System.currentTimeMillis();
        gameState = state;
        initState();
    }

    /**
     * Per-state setup. 0 and 1 load the front-end images, 2 drops the opening frames, 3 returns to
     * the menu with intro images released and overlay flags cleared, and 4 builds the scene.
     */
    private static void initState() throws Exception {
        switch (gameState) {
            case 0:
                try {
                    ImageUtil.loadImage("/logo.png");
                    logoImage = ImageUtil.loadImage("/logo1.png");
                    numberImage = ImageUtil.loadImage("/Num.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The loaders skip entries that are already set, so repeating them after the
                // constructor's loads costs little.
                loadOtherImages();
                loadMenuImages();
                loadIntroImages();
                loadButtonImages();
                loadOpeningImages();
                return;
            case 1:
                loadOtherImages();
                loadMenuImages();
                loadIntroImages();
                loadButtonImages();
                numberImage = ImageUtil.loadImage("/Num.png");
                return;
            case 2:
                // The opening frames are no longer needed once the intro shows.
                releaseOpeningImages();
                return;
            case 3:
                // Every return to the menu also clears cutscene, shop flags and screenState
                // through resetGameFlags.
                releaseIntroImages();
                resetGameFlags();
                loadMenuImages();
                menuSelection = 0;
                return;
            case 4:
                releaseOpeningImages();
                menuSelection = 0;
                // Builds pools, spawn tables and the player for the current worldIndex and
                // levelIndex.
                initScene();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the new screen's init before storing subState, so its data is ready when it is next
     * handled or drawn.
     */
    public static final void changeMenuState(int state) {
        initMenuState(state);
        subState = state;
    }

    public static final void initMenuState(int state) {
        switch (state) {
            case 0:
                // Restarts the slide-in from the off-screen positions; keys are ignored until
                // slideDone is set.
                slideDone = false;
                System.arraycopy(slideStart, 0, slideCurrent, 0, slideCurrent.length);
                return;
            case 4:
                // Wraps the help to screenWidth - 55 = 265 px and counts pages of 8 lines,
                // rounding up: 17 lines give 3 pages.
                loadOtherText(1);
                linesPerPage = 8;
                helpLines = wrapText(moveHelpText, font, screenWidth - 55);
                if (helpLines.length % linesPerPage == 0) {
                    menuScrollMax = helpLines.length / linesPerPage;
                    return;
                }
                menuScrollMax = helpLines.length / linesPerPage + 1;
                return;
            case 5:
                aboutLines = wrapText(aboutText, font, screenWidth - 55);
                return;
            case 7:
                slideDone = false;
                System.arraycopy(slideStart, 0, slideCurrent, 0, slideCurrent.length);
                return;
            case 11:
                // initRole releases Actor2 data before the costume previews are loaded.
                initRole();
                loadRoleImages();
                equipLinesPerPage = 6;
                equipPage = 0;
                // Wraps the costume text to screenWidth - 160 = 160 px in pages of 6 lines,
                // rounded up, and shows page 0.
                equipLines = wrapText(equipTexts[equipCursor], font, screenWidth - 160);
                if (equipLines.length % equipLinesPerPage == 0) {
                    equipPageCount = equipLines.length / equipLinesPerPage;
                    return;
                }
                equipPageCount = equipLines.length / equipLinesPerPage + 1;
                return;
            case 12:
                // Entering scene select clears every world's clear mark.
                for (int i = 0; i < sceneClears.length; i++) {
                    sceneClears[i] = 0;
                }
                loadSceneImages();
                break;
            default:
                break;
        }
    }

    public static final void changeGameState(int state) {
        if (transitionOut) {
            return;
        }
        // Init runs before screenState changes, mirroring changeMenuState.
        initGameState(state);
        screenState = state;
    }

    /**
     * Per-screen setup: 3 credits, 4 game over, 6 next world, 7 dialog, 8 name entry. Other
     * screens need none.
     */
    private static void initGameState(int state) {
        switch (state) {
            case 3:
                // Credits fix world and selector at the last world, load text 2 and then the story
                // via initStory.
                worldIndex = 6;
                targetSceneIndex = 6;
                loadOtherText(2);
                initStory();
                return;
            case 4:
                // Game over resets all progress and starts the screen's timer.
                resetProgress();
                stateStartTime = System.currentTimeMillis();
                return;
            case 6:
                // Next world: resets the player's best values, sets level 0 and advances both
                // worldIndex and targetSceneIndex by one before the spotlight screen shows.
                prepareNextWorld();
                levelIndex = 0;
                worldIndex++;
                targetSceneIndex++;
                return;
            case 7:
                // Opens the dialog for task eventId; startDialog splits off the first segment and
                // its speaker.
                startDialog(0, TaskDataLoader.taskNames[eventId]);
                return;
            case 8:
                // Name entry after the final boss: level and clear marks are reset, then the form
                // replaces this canvas on the display.
                levelIndex = 0;
                for (int i = 0; i < sceneClears.length; i++) {
                    sceneClears[i] = 0;
                }
                showNameForm();
                break;
            default:
                break;
        }
    }

    public static final void showNameForm() {
        // Up to 3 characters with constraint 0 (ANY).
        nameField = new TextField("", "", 3, 0);
        nameForm = new Form("you name");
        // Command types 4 (OK) and 2 (BACK), with priorities 0 and 1.
        okCommand = new Command("ok", 4, 0);
        backCommand = new Command("back", 2, 1);
        nameForm.addCommand(okCommand);
        nameForm.addCommand(backCommand);
        // The listener is MyMIDlet.gameCanvas, so its commandAction handles both commands.
        nameForm.setCommandListener(MyMIDlet.gameCanvas);
        nameForm.append(nameField);
        Display.getDisplay(MyMIDlet.midlet).setCurrent(nameForm);
    }

    /**
     * On ok, records player.gold under the typed name. With fewer than five entries it appends a
     * pair; after that it replaces the lowest entry only if gold beats that entry's score. Both
     * commands return to the credits screen and this canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable.equals(nameForm)) {
            if (command == okCommand) {
                // size() is the typed length, so the array holds exactly the entered characters.
                char[] chars = new char[nameField.size()];
                nameField.getChars(chars);
                playerName = new String(chars).trim();
                // Append path: nameList is rebuilt as the old names plus the new one, and the
                // score goes into pair rankingCount, whose name index in the initial table equals
                // rankingCount. For example, the first entry writes rankingScores[0] and its name
                // becomes nameList[0].
                if (rankingCount <= 4) {
                    if (nameList != null) {
                        for (int i = 0; i < nameList.length; i++) {
                            if (!nameList[i].equals(null)) {
                                nameHistory.addElement(nameList[i]);
                            }
                        }
                    }
                    nameHistory.addElement(playerName);
                    nameList = new String[nameHistory.size()];
                    nameHistory.copyInto(nameList);
                    nameHistory.removeAllElements();
                    rankingScores[rankingCount << 1] = player.gold;
                    rankingCount++;
                } else if (rankingScores[8] < player.gold) {
                    nameList[rankingScores[9]] = playerName;
                    rankingScores[8] = player.gold;
                }
                // Re-sorts so that pair 0 holds the best score before the names are saved.
                sortRanking(rankingScores);
                GameStorage.saveNames();
                // changeGameState(3) prepares the credits before the canvas is shown again.
                changeGameState(3);
                Display.getDisplay(MyMIDlet.midlet).setCurrent(MyMIDlet.gameCanvas);
            }
            if (command == backCommand) {
                changeGameState(3);
                Display.getDisplay(MyMIDlet.midlet).setCurrent(MyMIDlet.gameCanvas);
            }
        }
    }

    private void changeGameMenu(int state) {
        initGameMenu(state);
        menuState = state;
    }

    /**
     * Pause-menu page setup: 1 drops the help image, 3 makes sure both volume images are loaded, 4
     * wraps the help text.
     */
    private void initGameMenu(int state) {
        switch (state) {
            case 1:
                releaseHelpImage();
                return;
            case 3:
                // Volume bar images for the sound page, loaded only when missing.
                if (menuImages[11] == null) {
                    menuImages[11] = ImageUtil.loadImage("/mainmenu/M11.png");
                }
                if (menuImages[10] == null) {
                    menuImages[10] = ImageUtil.loadImage("/mainmenu/M10.png");
                    return;
                }
                break;
            case 4:
                if (menuImages[0] == null) {
                    menuImages[0] = ImageUtil.loadImage("/mainmenu/M0.png");
                }
                // Pause-menu help wraps to screenWidth - 50 = 270 px, 5 px wider than the
                // main-menu help, with the same ceiling page count.
                linesPerPage = 8;
                loadOtherText(1);
                helpLines = wrapText(moveHelpText, font, screenWidth - 50);
                if (helpLines.length % linesPerPage == 0) {
                    menuScrollMax = helpLines.length / linesPerPage;
                    return;
                }
                menuScrollMax = helpLines.length / linesPerPage + 1;
                break;
            default:
                break;
        }
    }

    /**
     * White screen with the logo centred for 4 seconds from stateStartTime, then state 2.
     */
    private void drawLogo(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (System.currentTimeMillis() - stateStartTime < 4000L) {
            g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
            return;
        }
        changeState(2);
    }

    /**
     * Draws the current sceneFrames entry. -1 fills black and -2 white. 7 is drawn centred and 8
     * and other positives at the top left with drawImage. -7 is centred and -8 right-aligned
     * through drawClipped with flag 1, using image |value|.
     */
    private void drawOpening(Graphics g) {
        switch (sceneFrames[sceneFrameIndex]) {
            case -8:
                ImageUtil.drawClipped(g, 0, 0, ImageUtil.widthOf(openingImages[Math.abs(sceneFrames[sceneFrameIndex])]),
                        ImageUtil.heightOf(openingImages[Math.abs(sceneFrames[sceneFrameIndex])]),
                        screenWidth - ImageUtil.widthOf(openingImages[Math.abs(sceneFrames[sceneFrameIndex])]), 0,
                        1, openingImages[Math.abs(sceneFrames[sceneFrameIndex])]);
                return;
            case -7:
                ImageUtil.drawClipped(g, 0, 0, ImageUtil.widthOf(openingImages[Math.abs(sceneFrames[sceneFrameIndex])]),
                        ImageUtil.heightOf(openingImages[Math.abs(sceneFrames[sceneFrameIndex])]),
                        (screenWidth - ImageUtil.widthOf(openingImages[Math.abs(sceneFrames[sceneFrameIndex])])) / 2,
                        (screenHeight - ImageUtil.heightOf(openingImages[Math.abs(sceneFrames[sceneFrameIndex])])) / 2, 1,
                        openingImages[Math.abs(sceneFrames[sceneFrameIndex])]);
                return;
            case -2:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                return;
            case -1:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                return;
            case 7:
                // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
                g.drawImage(openingImages[sceneFrames[sceneFrameIndex]], screenWidth >> 1, screenHeight >> 1, 3);
                return;
            case 8:
                g.drawImage(openingImages[sceneFrames[sceneFrameIndex]], 0, 0, 20);
                return;
            default:
                // Remaining positive entries draw at the origin; any other negative uses
                // drawClipped at the origin.
                if (sceneFrames[sceneFrameIndex] > 0) {
                    g.drawImage(openingImages[sceneFrames[sceneFrameIndex]], 0, 0, 20);
                    return;
                }
                ImageUtil.drawClipped(g, 0, 0, ImageUtil.widthOf(openingImages[Math.abs(sceneFrames[sceneFrameIndex])]),
                        ImageUtil.heightOf(openingImages[Math.abs(sceneFrames[sceneFrameIndex])]), 0, 0, 1,
                        openingImages[Math.abs(sceneFrames[sceneFrameIndex])]);
                return;
        }
    }

    /**
     * Advances one entry per frame; on reaching the last index it stays there and switches to
     * state 2.
     */
    private void updateOpening() {
        sceneFrameIndex++;
        if (sceneFrameIndex >= sceneFrames.length - 1) {
            sceneFrameIndex = sceneFrames.length - 1;
            changeState(2);
        }
    }

    /**
     * Fire or 4096 starts track 0 at volume 100; 8192 sets volume 0. Either way the intro follows,
     * and any other key leaves the prompt up.
     */
    private void handleSoundPrompt() {
        if (!isKeyPressed(4096) && !isKeyPressed(16)) {
            if (isKeyPressed(8192)) {
                soundManager.setVolume(0);
                musicVolume = 0;
                changeState(2);
            }
            return;
        }
        soundManager.play(0);
        musicVolume = 100;
        soundManager.setVolume(musicVolume);
        changeState(2);
    }

    private void drawSoundPrompt(Graphics g) {
        g.setFont(font);
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        drawBanner(g);
        g.setColor(16777215);
        // Each string is drawn twice: white one pixel right and down first, then black on top,
        // which gives a shadow.
        g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", screenWidth + 1 >> 1, screenHeight / 3 + 3 + 1 + 10, 17);
        g.drawString("\u662f", 87, 202, 20);
        g.drawString("\u5426", 219, 202, 20);
        g.setColor(0);
        g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", screenWidth >> 1, screenHeight / 3 + 3 + 10, 17);
        g.drawString("\u662f", 86, 201, 20);
        g.drawString("\u5426", 218, 201, 20);
    }

    private void handleIntro() {
        if (isKeyPressed(4096) || isKeyPressed(16)) {
            // clearKeys drops the held and tapped bits so the press does not carry into the menu.
            clearKeys();
            changeState(3);
        }
    }

    private void updateIntro() {
        // Only cycles the cursor through sceneFrameDelays and wraps at its length.
        sceneFrameCursor++;
        if (sceneFrameCursor >= sceneFrameDelays.length) {
            sceneFrameCursor = 0;
        }
    }

    private void drawIntro(Graphics g) {
        g.drawImage(introImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        // blink(3) shows the prompt three frames out of every six, because this screen advances
        // blinkCounter once per paint.
        if (blink(3)) {
            g.setColor(16777215);
            g.drawString("\u1ea4n b\u1ea5t k\u1ef3 ph\u00edm n\u00e0o", screenWidth >> 1, screenHeight - 30, 17);
        }
        blinkCounter++;
    }

    private void drawBanner(Graphics g) {
        // Banner centred horizontally with its top at y 86; the sound screens draw their text
        // below it.
        g.drawImage(otherImages[0], screenWidth >> 1, 86, 17);
    }

    /**
     * Routes input by subState. The start menu takes keys only after its slide-in finishes, and
     * the ranking screen only listens for 8192.
     */
    private void handleMainMenu() {
        switch (subState) {
            case 0:
                handleTopMenu();
                return;
            case 3:
                handleSoundSettings();
                return;
            case 4:
                handleHelp();
                return;
            case 5:
                handleAbout();
                return;
            case 7:
                if (slideDone) {
                    handleStartMenu();
                }
                break;
            case 8:
                if (isKeyPressed(8192)) {
                    changeMenuState(7);
                }
                break;
            case 11:
                handleEquipment();
                return;
            case 12:
                handleSceneSelect();
                return;
            case 13:
                dialogScreen.updateScreen();
                break;
            default:
                break;
        }
    }

    private void updateMainMenu() {
        // Only the two sliding menus need a per-frame update.
        switch (subState) {
            case 0:
                slideTopMenu();
                return;
            case 7:
                slideStartMenu();
                break;
            default:
                break;
        }
    }

    private void drawMainMenu(Graphics g) {
        switch (subState) {
            case 0:
                drawTopMenu(g);
                return;
            case 3:
                drawSoundSettings(g);
                return;
            case 4:
                drawHelp(g);
                return;
            case 5:
                drawAbout(g);
                return;
            case 7:
                drawStartMenu(g);
                return;
            case 8:
                drawRanking(g);
                return;
            case 11:
                drawEquipment(g);
                return;
            case 12:
                drawSceneSelect(g);
                return;
            case 13:
                dialogScreen.paint(g);
                break;
            default:
                break;
        }
    }

    /**
     * Advances the bar by loadStep per frame up to 200. While GameWorker still runs, each would-be
     * finish is stepped back; once the worker is done, loadStep grows every frame. At 200 with the
     * worker done, it paints the full bar, waits 500 ms, applies GameWorker.step, fades in unless
     * that step is 3, and resets the dialog and bar state.
     */
    private void updateLoading() {
        try {
            System.gc();
            loadProgress += loadStep;
            if (!GameWorker.running) {
                // Accelerates only after the worker has finished: steps go 10, 12, 14 and so on,
                // so the remaining bar fills faster.
                loadStep += 2;
            }
            if (loadProgress >= 200) {
                loadProgress = 200;
                if (!GameWorker.running) {
                    // Forces one paint of the full bar before the pause.
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        setState(GameWorker.step);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Fades in for every target state except 3.
                    if (GameWorker.step != 3) {
                        startFadeIn();
                    }
                    resetDialog();
                    dialogCurrentText = null;
                    loadProgress = 0;
                    loadStep = 10;
                } else {
                    // Holds the bar just under full until the worker ends.
                    loadProgress -= loadStep;
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawLoading(Graphics g) {
        try {
            g.setFont(font);
            g.setColor(13154400);
            if (textStatus == 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(menuImages[0], 0, 0, 20);
                // Tip screen: types the tip 8 lines per page, 295 px wide, with 5 px between
                // lines, in yellow (0xFFF000) on the menu background.
                drawTypedText(g, dialogCurrentText, 18, 20, 8, screenWidth - 25, 5, 0, 16773120);
                return;
            }
            if (textStatus == 1) {
                // Fill width = image width x progress / 200, computed as
                // width*1000/200*progress/1000 in integers. A 200-px bar at progress 100 gives
                // 1000 * 100 / 1000 = 100 px.
                int filledWidth = ImageUtil.widthOf(loadingImages[0]) * 1000 / 200 * loadProgress / 1000;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int barX = (screenWidth - loadingImages[0].getWidth()) / 2;
                int height = loadingImages[0].getHeight();
                g.drawImage(loadingImages[0], barX, 200, 20);
                ImageUtil.drawClipped(g, 0, 0, filledWidth, height, barX, 200, 0, loadingImages[1]);
                // Two animated arrows; each call advances arrowIndex, so the animation steps twice
                // per paint.
                drawLoadingArrow(g, 50, 195);
                drawLoadingArrow(g, barX + loadingImages[0].getWidth() + 5, 195);
                g.setClip(0, 0, screenWidth, screenHeight);
                loadingTicks++;
                if (loadingTicks > 20) {
                    loadingTicks = 0;
                    // After 21 frames, a random hint replaces the current one.
                    tipIndex = ImageUtil.randomBelow(hintTexts.length);
                }
                // The hint colour moves from white toward 0x00FFFF as loadingTicks goes from 0 to
                // 20.
                g.setColor(blendColor(16777215, 65535, loadingTicks, 20));
                g.drawString(hintTexts[tipIndex], screenWidth >> 1, 100, 17);
                return;
            }
            if (textStatus != 2) {
                return;
            }
            // textStatus 2 reuses the opening-frame drawing.
            drawOpening(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawLoadingArrow(Graphics g, int x, int y) {
        // Cuts frame arrowFrames[arrowIndex], 14 x 14, from a strip whose frames are 16 px apart;
        // frame 3 starts at x 48.
        ImageUtil.drawClipped(g, 16 * arrowFrames[arrowIndex], 0, 14, 14, x, y, 0, loadingImages[3]);
        arrowIndex++;
        if (arrowIndex >= arrowFrames.length) {
            arrowIndex = 0;
        }
    }

    // 按 step/total 在两种颜色间线性插值
    public static final int blendColor(int from, int to, int step, int total) {
        // Step 0 and step total return the endpoints exactly, with no rounding.
        if (step == 0) {
            return from;
        }
        if (step == total) {
            return to;
        }
        // Each channel stays in its own bits and moves by (target - start) * step / total, masked
        // back to that channel and added to the start. Black to 0xFF0000 at 10/20 gives red
        // 0x7F0000.
        int red = from & 0xff0000;
        int green = from & 0xff00;
        int blue = from & 0xff;
        return (((to & 0xff0000) - red) * step / total & 0xff0000) + red | (((to & 0xff00) - green) * step / total & 0xff00) + green
                | ((to & 0xff) - blue) * step / total + blue;
    }

    private void drawPause(Graphics g) {
        g.setColor(16773120);
        // Yellow text centred at mid-screen; anchor 17 is TOP | HCENTER.
        g.drawString("PAUSE", screenWidth >> 1, screenHeight >> 1, 17);
    }

    private void handleGame() {
        // Routes in-game input by screenState. Credits, spotlight and dialog have their own
        // handlers; game over takes no input.
        switch (screenState) {
            case 0:
                handlePlaying();
                return;
            case 2:
                handleGameMenu();
                return;
            case 3:
                handleStory();
                return;
            case 6:
                handleSpotlight();
                return;
            case 7:
                handleDialog();
                return;
            case 9:
                dialogScreen.updateScreen();
                break;
            default:
                break;
        }
    }

    private void updateGame() throws Exception {
        switch (screenState) {
            case 0:
                // While transitionOut is set, the playing screen neither updates nor draws.
                if (!transitionOut) {
                    updatePlaying();
                    return;
                }
                break;
            case 3:
                updateStory();
                return;
            case 4:
                updateGameOver();
                return;
            case 6:
                updateSpotlight();
                break;
            default:
                break;
        }
    }

    private void drawGame(Graphics g) {
        // The dialog screen draws the playfield but updateGame has no case for it, so play stays
        // frozen behind the text box.
        switch (screenState) {
            case 0:
                if (!transitionOut) {
                    drawPlaying(g);
                    return;
                }
                break;
            case 1:
                fireEffect.paintOverlay(g);
                return;
            case 2:
                drawGameMenu(g);
                return;
            case 3:
                drawStory(g);
                return;
            case 4:
                drawGameOver(g);
                return;
            case 6:
                drawSpotlight(g);
                return;
            case 7:
                drawPlaying(g);
                drawDialogScreen(g);
                return;
            case 9:
                dialogScreen.paint(g);
                break;
            default:
                break;
        }
    }

    /**
     * direction uses the key bits: 1 (up) or 4 (left) decrements, 2 (down) or 8 (right)
     * increments, clamped to [min, max]. Any other value returns the input unchanged.
     */
    public final int stepCursor(int value, int min, int max, int direction) {
        switch (direction) {
            case 1:
            case 4:
                value = value > min ? value - 1 : min;
                break;
            case 2:
            case 8:
                value = value < max ? value + 1 : max;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * The 20 slots form five columns by four rows. Left and right move by one; up and down move by
     * a row of five and are undone if that leaves the grid.
     */
    public final void handleBag() {
        if (isKeyPressed(4)) {
            bagCursor = bagCursor != 0 ? bagCursor - 1 : 0;
            return;
        }
        if (isKeyPressed(8)) {
            bagCursor = bagCursor != 19 ? bagCursor + 1 : 19;
            return;
        }
        if (isKeyPressed(1)) {
            // For example, cursor 3 moved up becomes -2, which is reverted to 3.
            bagCursor -= 5;
            if (bagCursor < 0) {
                bagCursor += 5;
            }
        } else if (isKeyPressed(2)) {
            bagCursor += 5;
            if (bagCursor > 19) {
                bagCursor -= 5;
            }
        } else if (!isKeyPressed(16) && !isKeyPressed(4096)) {
            // 8192 closes the bag.
            if (isKeyPressed(8192)) {
                bagOpen = false;
            }
        } else if (bagCounts[bagCursor] > 0) {
            bagCounts[bagCursor]--;
            int itemType;
            if (bagCursor <= 6) {
                itemType = 2;
            } else if (bagCursor <= 13 && bagCursor > 6) {
                itemType = 1;
            } else {
                itemType = 0;
            }
            System.out.println("bag Point = " + bagCursor);
            player.applyBonus(itemType, itemPrices[bagCursor]);
        }
    }

    /**
     * Same grid movement as the bag. Fire or 4096 buys the item under the cursor when gold covers
     * its price and fewer than 9 are owned, and picks one of three messages for drawShop. 8192
     * closes the shop.
     */
    public final void handleShop() {
        if (isKeyPressed(4)) {
            shopCursor = shopCursor != 0 ? shopCursor - 1 : 0;
            return;
        }
        if (isKeyPressed(8)) {
            shopCursor = shopCursor != 19 ? shopCursor + 1 : 19;
            return;
        }
        if (isKeyPressed(1)) {
            shopCursor -= 5;
            if (shopCursor < 0) {
                shopCursor += 5;
            }
        } else if (isKeyPressed(2)) {
            shopCursor += 5;
            if (shopCursor > 19) {
                shopCursor -= 5;
            }
        } else {
            if (isKeyPressed(16) || isKeyPressed(4096)) {
                // With 25 gold, a 30-gold item fails here and nothing changes except the message.
                if (player.gold - itemPrices[shopCursor] < 0) {
                    buyFlash = true;
                    buyMessageTimer = 0;
                    buyMessage = "Kh\u00f4ng \u0111\u1ee7 v\u00e0ng";
                    return;
                }
                // The cap of 9 per slot matches the single digit frame the bag draws for each
                // count.
                if (bagCounts[shopCursor] < 9) {
                    buyFlash = true;
                    buyMessageTimer = 0;
                    buyMessage = "Mua th\u00e0nh c\u00f4ng";
                    bagCounts[shopCursor]++;
                    player.setGold(player.gold - itemPrices[shopCursor]);
                    return;
                }
                buyFlash = true;
                buyMessageTimer = 0;
                buyMessage = "Full\uff01";
                return;
            }
            if (isKeyPressed(8192)) {
                buyFlash = false;
                shopOpen = false;
                buyMessageTimer = 0;
            }
        }
    }

    private void drawShop(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(shopImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        g.drawImage(shopImages[1], screenWidth >> 1, 26, 17);
        // Cursor frame at x 83 + column x 31, y 23 + row x 32; slot 7 (column 2, row 1) lands at
        // (145, 55).
        g.drawImage(shopImages[2], 121 + shopCursor % 5 * 31 - 38, 23 + shopCursor / 5 * 32, 20);
        g.drawImage(shopImages[4], 5, 5, 20);
        // Gold drawn with 7 x 8 digit frames from statusBarImages[1].
        ImageUtil.drawDigits(g, "" + player.gold, 7, 8, 50, 15, statusBarImages[1], false);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < itemDescriptions[shopCursor].length; i++) {
            if (i == 0) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }
            g.drawString(itemDescriptions[shopCursor][i], 94 + i * 70, 165, 20);
        }
        g.drawString("Gi\u00e1 tr\u1ecb " + itemPrices[shopCursor] + " l\u01b0\u1ee3ng v\u00e0ng", 94, 190, 20);
        // buyMessageTimer counts paints: the box shows on frames 1-10 after a purchase attempt,
        // and the flag clears on the 11th.
        if (buyFlash) {
            buyMessageTimer++;
            if (buyMessageTimer > 10) {
                buyMessageTimer = 0;
                buyFlash = false;
            } else {
                g.setColor(0);
                g.fillRect(screenWidth - 150 >> 1, 98, 150, 30);
                g.setColor(16711680);
                g.drawString(buyMessage, screenWidth >> 1, 100, 17);
            }
        }
        // Mode 0 draws both buttons.
        drawButtons(g, 0);
    }

    // 绘制半透明黑色矩形
    public static final void fillTranslucent(Graphics g, int x, int y, int width, int height) {
        // Builds a new width x height buffer of black at alpha overlayAlpha on every call; a 24 x
        // 24 slot needs 576 ints. drawRGB with processAlpha true blends it over what is already
        // drawn.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = overlayAlpha << 24;
        }
        g.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    private void drawBag(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(shopImages[3], screenWidth >> 1, 18, 17);
        g.drawImage(shopImages[1], 84, 38, 20);
        for (int i = 0; i < bagCounts.length; i++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (bagCounts[i] == 0) {
                // Empty slots are dimmed with the translucent box.
                fillTranslucent(g, 84 + i % 5 * 31, 38 + i / 5 * 32, 24, 24);
            }
            // Count digit: frame bagCounts[i] of the 9-px strip, placed 15 px into the cell; a
            // count of 3 reads from source x 27.
            ImageUtil.drawClipped(g, bagCounts[i] * 9, 0, 9, 9, 84 + i % 5 * 31 + 15, 38 + i / 5 * 32 + 15, 0, shopImages[5]);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The bag cursor sits 3 px up and left of its cell at 84 + column x 31, 38 + row x 32.
        g.drawImage(shopImages[2], 81 + bagCursor % 5 * 31, 35 + bagCursor / 5 * 32, 20);
        for (int i = 0; i < itemDescriptions[bagCursor].length; i++) {
            // Descriptions start at y 166 and step 20 px per element.
            g.drawString(itemDescriptions[bagCursor][i], 110, 192 + i * 20 - 26, 20);
        }
    }

    public final int imageWidth(Image image) {
        return image.getWidth();
    }

    public final int imageHeight(Image image) {
        return image.getHeight();
    }

    public static final int textWidth(String text) {
        return font.stringWidth(text);
    }

    public static final boolean blink(int period) {
        // Wraps the counter at 2 x period and returns true for the first half; with period 3,
        // counters 0-2 give true and 3-5 give false. Callers advance the counter themselves.
        if (blinkCounter >= period * 2) {
            blinkCounter = 0;
        }
        if (blinkCounter / period % 2 == 0) {
            return true;
        }
        return false;
    }

    // 按分数从高到低排序（分数与名字索引成对移动）
    public static final void sortRanking(int[] pairs) {
        // Selection sort: each of the count - 1 passes finds the highest remaining score and swaps
        // its pair into place; the five-pair table needs 4 passes.
        int count = pairs.length / 2;
        for (int i = 0; i < count - 1; i++) {
            int best = i;
            for (int j = i + 1; j < count; j++) {
                if (pairs[j << 1] > pairs[best << 1]) {
                    best = j;
                }
            }
            // Swaps only when a higher score lies later, so equal scores keep their order.
            if (best > i) {
                int score = pairs[i << 1];
                int name = pairs[(i << 1) + 1];
                pairs[i << 1] = pairs[best << 1];
                pairs[(i << 1) + 1] = pairs[(best << 1) + 1];
                pairs[best << 1] = score;
                pairs[(best << 1) + 1] = name;
            }
        }
    }

    /**
     * Five items that wrap at both ends. Confirming sets leftSoftHeld, so the left button shows
     * pressed until the key is released.
     */
    private void handleTopMenu() {
        if (slideDone) {
            if (isKeyPressed(1)) {
                menuSelection = menuSelection != 0 ? menuSelection - 1 : 4;
                return;
            }
            if (isKeyPressed(2)) {
                menuSelection = menuSelection != 4 ? menuSelection + 1 : 0;
                return;
            }
            if (isKeyPressed(4096) || isKeyPressed(16)) {
                leftSoftHeld = true;
                switch (menuSelection) {
                    case 0:
                        changeMenuState(7);
                        return;
                    case 1:
                        changeMenuState(4);
                        return;
                    case 2:
                        changeMenuState(5);
                        return;
                    case 3:
                        // Item 3 makes a platform request and then exits, even when the request
                        // throws.
                        try {
                            MyMIDlet.midlet.platformRequest("http://m.portal.example");
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        exitGame();
                        return;
                    case 4:
                        // Item 4 only clears threadRunning; run then leaves its loop and exits the
                        // application.
                        threadRunning = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void slideTopMenu() {
        // Each call adds 2 to slideStep (dropping to 4 once above 25) and moves even rows right
        // and odd rows left to x 60. From slideStep 4, rows at -199 and 320 both reach 60 on the
        // 20th call: steps 6-24 add 150 and steps 4-22 add 130.
        slideStep += 2;
        if (slideStep > 25) {
            slideStep = 4;
        }
        for (int i = 0; i < 5; i++) {
            if (i % 2 == 0) {
                slideCurrent[i] += slideStep;
                if (slideCurrent[i] >= 60) {
                    slideCurrent[i] = 60;
                    slideDone = true;
                }
            } else {
                slideCurrent[i] -= slideStep;
                if (slideCurrent[i] <= 60) {
                    slideCurrent[i] = 60;
                    slideDone = true;
                }
            }
        }
    }

    private void drawTopMenu(Graphics g) {
        imageWidth(menuImages[1]);
        // Each item is row i of a five-row strip, menuImages[2] when selected and [1] otherwise,
        // drawn at its slide x and y 5 + 45i.
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        for (int i = 0; i < 5; i++) {
            if (menuSelection == i) {
                ImageUtil.drawClipped(g, 0, i * imageHeight(menuImages[2]) / 5, imageWidth(menuImages[2]), imageHeight(menuImages[2]) / 5, slideCurrent[i], 5 + i * 45, 0, menuImages[2]);
            } else {
                ImageUtil.drawClipped(g, 0, i * imageHeight(menuImages[1]) / 5, imageWidth(menuImages[1]), imageHeight(menuImages[1]) / 5, slideCurrent[i], 5 + i * 45, 0, menuImages[1]);
            }
        }
        // Mode 1 draws only the left button.
        drawButtons(g, 1);
    }

    /**
     * Left lowers the volume by 20 and stops track 0 at 0; right starts track 0 when coming from 0
     * and raises the volume by 20 up to 100. Up and down are consumed with no effect, and 8192
     * returns to the top menu.
     */
    private void handleSoundSettings() {
        if (isKeyPressed(8192)) {
            changeMenuState(0);
            return;
        }
        if (!isKeyPressed(1) && !isKeyPressed(2)) {
            if (isKeyPressed(4)) {
                if (musicVolume > 0) {
                    musicVolume -= 20;
                }
                if (musicVolume <= 0) {
                    soundManager.stop(0, true);
                }
                soundManager.setVolume(musicVolume);
                return;
            }
            if (isKeyPressed(8)) {
                if (musicVolume == 0) {
                    soundManager.play(0);
                }
                if (musicVolume < 100) {
                    musicVolume += 20;
                }
                soundManager.setVolume(musicVolume);
            }
        }
    }

    private void drawSoundSettings(Graphics g) {
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        g.setColor(0);
        drawBanner(g);
        g.setFont(font);
        g.drawString("\u97f3\u91cf\u5927\u5c0f", screenWidth >> 1, 109, 17);
        String status = "\u5f00";
        if (musicVolume <= 0) {
            status = "\u5173";
        }
        g.setColor(3947580);
        g.drawString("\u97f3\u4e50\uff1a" + status, screenWidth >> 1, 200, 17);
        g.setColor(0);
        g.drawImage(menuImages[10], screenWidth >> 1, 170, 17);
        // One pip per 20 volume, 15 px apart from x 83. This drawing also serves the pause-menu
        // sound page.
        for (int i = 0; i < musicVolume / 20; i++) {
            g.drawImage(menuImages[11], 83 + i * 15, 169, 20);
        }
        drawButtons(g, 2);
    }

    private void handleHelp() {
        if (isKeyPressed(1)) {
            // menuScroll is clamped to 0..menuScrollMax - 1.
            menuScroll = menuScroll != 0 ? menuScroll - 1 : 0;
            return;
        }
        if (isKeyPressed(2)) {
            menuScroll = menuScroll != menuScrollMax - 1 ? menuScroll + 1 : menuScrollMax - 1;
            return;
        }
        if (isKeyPressed(8192)) {
            changeMenuState(0);
        }
    }

    private void drawHelp(Graphics g) {
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        g.drawImage(menuImages[8], screenWidth >> 1, 5, 17);
        g.setFont(font);
        for (int i = 0; i < linesPerPage; i++) {
            if (i + menuScroll * linesPerPage <= helpLines.length - 1) {
                // White copy one pixel right and down, then black on top, as the shadow.
                g.setColor(16777215);
                g.drawString(helpLines[i + menuScroll * linesPerPage], 24, 41 + i * 20, 20);
                g.setColor(0);
                g.drawString(helpLines[i + menuScroll * linesPerPage], 23, 40 + i * 20, 20);
                System.out.println("dddddddddddddddddddddddddddd");
            }
        }
        blinkCounter++;
        drawButtons(g, 2);
    }

    private void handleAbout() {
        if (isKeyPressed(8192)) {
            changeMenuState(0);
        }
    }

    private void drawAbout(Graphics g) {
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        g.drawImage(menuImages[7], screenWidth >> 1, 20, 17);
        g.setFont(font);
        g.setColor(16777215);
        for (int i = 0; i < aboutLines.length; i++) {
            // One line per font height from y 85, centred.
            g.drawString(aboutLines[i], screenWidth >> 1, 85 + i * font.getHeight(), 17);
        }
        drawButtons(g, 2);
    }

    /**
     * Five rows that wrap at both ends. 0 starts a new game through costume choice and scene
     * select, 1 continues from the save, 2 enters the village, 3 shows the ranking, and 4 or 8192
     * go back.
     */
    private void handleStartMenu() {
        if (isKeyPressed(1)) {
            startMenuCursor = startMenuCursor != 0 ? startMenuCursor - 1 : 4;
            return;
        }
        if (isKeyPressed(2)) {
            startMenuCursor = startMenuCursor != 4 ? startMenuCursor + 1 : 0;
            return;
        }
        if (isKeyPressed(4096) || isKeyPressed(16)) {
            leftSoftHeld = true;
            switch (startMenuCursor) {
                case 0:
                    resetProgress();
                    changeMenuState(11);
                    return;
                case 1:
                    resetGameFlags();
                    gameActive = true;
                    inVillage = false;
                    // Continue loads the save. If one life or fewer remains, lives go back to 3
                    // before entering; without a save nothing happens.
                    hasSave = GameStorage.readGame();
                    if (hasSave) {
                        if (lives <= 1) {
                            lives = 3;
                        }
                        changeGameState(0);
                        changeState(4);
                        return;
                    }
                    return;
                case 2:
                    gameActive = false;
                    // Village: world 4 with gameActive false, so initPlayer resets stats;
                    // confirming on the equipment screen then enters it directly.
                    worldIndex = 4;
                    inVillage = true;
                    changeMenuState(11);
                    return;
                case 3:
                    changeMenuState(8);
                    return;
                case 4:
                    changeMenuState(0);
                    break;
                default:
                    break;
            }
            return;
        }
        if (isKeyPressed(8192)) {
            changeMenuState(0);
        }
    }

    /**
     * Same motion as slideTopMenu, sharing slideStep and slideCurrent.
     */
    private void slideStartMenu() {
        slideStep += 2;
        if (slideStep > 25) {
            slideStep = 4;
        }
        for (int i = 0; i < 5; i++) {
            if (i % 2 == 0) {
                slideCurrent[i] += slideStep;
                if (slideCurrent[i] >= 60) {
                    slideCurrent[i] = 60;
                    slideDone = true;
                }
            } else {
                slideCurrent[i] -= slideStep;
                if (slideCurrent[i] <= 60) {
                    slideCurrent[i] = 60;
                    slideDone = true;
                }
            }
        }
    }

    private void drawStartMenu(Graphics g) {
        imageWidth(menuImages[1]);
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        for (int i = 0; i < 5; i++) {
            if (startMenuCursor == i) {
                // Selected row from menuImages[3], the others from [4].
                ImageUtil.drawClipped(g, 0, i * imageHeight(menuImages[3]) / 5, imageWidth(menuImages[3]), imageHeight(menuImages[3]) / 5, slideCurrent[i], 5 + i * 45, 0, menuImages[3]);
            } else {
                ImageUtil.drawClipped(g, 0, i * imageHeight(menuImages[4]) / 5, imageWidth(menuImages[4]), imageHeight(menuImages[4]) / 5, slideCurrent[i], 5 + i * 45, 0, menuImages[4]);
            }
        }
        drawButtons(g, 0);
    }

    public final void drawRanking(Graphics g) {
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        g.drawImage(menuImages[6], screenWidth >> 1, 1, 17);
        g.setFont(font);
        g.setColor(16283648);
        // Five frames are drawn however many names exist.
        for (int i = 0; i < 5; i++) {
            g.drawImage(menuImages[5], screenWidth >> 1, 45 + i * 35, 17);
        }
        if (nameList != null) {
            for (int i = 0; i < nameList.length; i++) {
                // Line i shows nameList at pair i's name index and pair i's score, 35 px apart.
                g.drawString("\u0110i\u1ec1u" + (i + 1) + "t\u00ean:" + nameList[rankingScores[(i << 1) + 1]]
                        + "t\u00edch ph\u00e2n:" + rankingScores[i << 1], 65, 50 + i * 35 + 4, 20);
            }
        }
        drawButtons(g, 2);
    }

    /**
     * Left and right cycle the three costumes and re-run the screen's init, which rewraps the text
     * and resets the page; up and down page through the text. Confirm in the village applies the
     * costume and starts play; elsewhere dialogScreen.checkSkill must accept the costume before
     * scene select opens.
     */
    private void handleEquipment() {
        if (isKeyPressed(4)) {
            equipCursor = equipCursor != 0 ? equipCursor - 1 : 2;
            changeMenuState(11);
        } else if (isKeyPressed(8)) {
            equipCursor = equipCursor != 2 ? equipCursor + 1 : 0;
            changeMenuState(11);
        }
        if (isKeyPressed(1)) {
            equipPage = equipPage != 0 ? equipPage - 1 : 0;
            return;
        }
        if (isKeyPressed(2)) {
            equipPage = equipPage != equipPageCount - 1 ? equipPage + 1 : equipPageCount - 1;
            return;
        }
        if (isKeyPressed(4096) || isKeyPressed(16)) {
            if (inVillage) {
                player.setCostumeType(equipCursor);
                changeGameState(0);
                changeState(4);
                return;
            }
            if (dialogScreen.checkSkill(equipCursor)) {
                player.setCostumeType(equipCursor);
                changeMenuState(12);
            }
        }
    }

    private void drawEquipment(Graphics g) {
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        g.drawImage(otherImages[0], screenWidth >> 1, 98, 17);
        g.setColor(0);
        // roleImages[6] is drawn once plainly and its left 36 x 82 part again through drawClipped
        // with flag 1 at x 161.
        g.drawImage(roleImages[6], 126, 6, 20);
        ImageUtil.drawClipped(g, 0, 0, 36, 82, 161, 6, 1, roleImages[6]);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(roleImages[equipCursor], screenWidth >> 1, 8, 17);
        int shift;
        // The two alternating overlay frames shift the roleImages[5] markers 4 px inward and back.
        if (blink(3)) {
            shift = 0;
            g.drawImage(roleImages[3], screenWidth >> 1, 4, 17);
        } else {
            shift = 4;
            g.drawImage(roleImages[4], screenWidth >> 1, 4, 17);
        }
        g.drawImage(roleImages[5], 65 + shift + 41, 40, 20);
        ImageUtil.drawClipped(g, 0, 0, 7, 11, 170 - shift + 41, 40, 1, roleImages[5]);
        // This screen advances blinkCounter twice per paint, so its blink cycle runs twice as
        // fast.
        blinkCounter++;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        // Page text in black over a one-pixel white shadow, starting at y 105.
        for (int i = 0; i < equipLinesPerPage; i++) {
            if (i + equipPage * equipLinesPerPage <= equipLines.length - 1) {
                g.setColor(16777215);
                g.drawString(equipLines[i + equipPage * equipLinesPerPage], 81, 156 + i * 20 - 50, 20);
                g.setColor(0);
                g.drawString(equipLines[i + equipPage * equipLinesPerPage], 80, 155 + i * 20 - 50, 20);
            }
        }
        // Paging arrows show only when an earlier or later page exists.
        if (blink(3)) {
            if (equipPage > 0) {
                drawArrow(g, screenWidth / 2, 140, 0, 13943916);
            }
            if (equipPage != equipPageCount - 1) {
                drawArrow(g, screenWidth / 2, 293, 1, 13943916);
            }
        }
        blinkCounter++;
        drawButtons(g, 1);
    }

    /**
     * Every direction key moves through 0..worldIndex with wrap-around. Confirm makes the chosen
     * world current and enters it; 8192 returns to the equipment screen.
     */
    private void handleSceneSelect() {
        if (isKeyPressed(1)) {
            targetSceneIndex = targetSceneIndex != 0 ? targetSceneIndex - 1 : worldIndex;
            return;
        }
        if (isKeyPressed(2)) {
            targetSceneIndex = targetSceneIndex != worldIndex ? targetSceneIndex + 1 : 0;
            return;
        }
        if (isKeyPressed(4)) {
            targetSceneIndex = targetSceneIndex != 0 ? targetSceneIndex - 1 : worldIndex;
            return;
        }
        if (isKeyPressed(8)) {
            targetSceneIndex = targetSceneIndex != worldIndex ? targetSceneIndex + 1 : 0;
            return;
        }
        if (!isKeyPressed(4096) && !isKeyPressed(16)) {
            if (isKeyPressed(8192)) {
                changeMenuState(11);
            }
            return;
        }
        worldIndex = targetSceneIndex;
        changeGameState(0);
        changeState(4);
    }

    private void drawSceneSelect(Graphics g) {
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        g.drawImage(sceneImages[0], screenWidth >> 1, 5, 17);
        // Worlds after worldIndex are covered with sceneImages[1].
        for (int i = worldIndex + 1; i < 7; i++) {
            g.drawImage(sceneImages[1], sceneIconPoints[i][0] + 17 + 43, sceneIconPoints[i][1] + 5, 20);
        }
        if (blink(3)) {
            // The selection frame blinks over the chosen icon, 3 px left of where the cover image
            // would sit.
            g.drawImage(sceneImages[2], sceneIconPoints[targetSceneIndex][0] + 17 + 40, sceneIconPoints[targetSceneIndex][1] + 5, 20);
        }
        blinkCounter++;
        drawButtons(g, 0);
    }

    /**
     * Order matters because isKeyPressed consumes the press. Opening the bag or shop and
     * dismissing a cutscene are tested first; then an open bag or shop takes the input; only
     * otherwise does the player.
     */
    private void handlePlaying() {
        if (isKeyPressed(2048) && !inVillage) {
            bagOpen = true;
        }
        if (shopRequested && !bagOpen) {
            if (isKeyPressed(16)) {
                shopOpen = true;
                shopRequested = false;
            }
        } else if (cutsceneActive && isKeyPressed(16)) {
            dialogActive = true;
            eventActive = true;
            cutsceneActive = false;
            player.talkState = 0;
        }
        if (bagOpen) {
            handleBag();
        } else if (shopOpen) {
            handleShop();
        } else if (inVillage) {
            // The walk-in and landing sequences run instead of player input.
            if (player.walkingIn) {
                player.walkIn();
            } else if (player.landed) {
                player.approach();
            } else {
                player.handleInput();
            }
            if (isKeyPressed(8192)) {
                leaveVillage();
            }
        } else if (player.walkingIn) {
            player.walkIn();
        } else if (player.landed) {
            player.approach();
        } else if (!Enemy.paused) {
            player.handleInput();
        }
        if (!inVillage) {
            // Outside the village, 4096 opens the pause menu at its item list and 8192 opens
            // dialogScreen's gold prompt.
            if (isKeyPressed(4096)) {
                changeGameState(2);
                changeGameMenu(0);
                return;
            }
            if (isKeyPressed(8192)) {
                System.out.println("dddddddddddddddd");
                dialogScreen.showGoldPrompt();
            }
        }
    }

    /**
     * Village frames run collisions, map, scripts, flash, shake, camera, effects, spawns, bullets
     * and goods. Combat frames run events, spawns, collisions and every pool, then recount live
     * enemies before moving the camera, so this frame's count decides the lock. They then place
     * exits, check clears, handle touched exits, and finish with flash, shake and game over.
     */
    private void updatePlaying() {
        if (inVillage) {
            CollisionChecker.runAllChecks(this);
            MapRenderer.tick();
            Actor2.syncViewport();
            ScriptRunner.updateActions();
            updateFlash();
            updateShake();
            updateCamera(player.velX, player.velY);
            for (int i = 0; i < effects.length; i++) {
                effects[i].update();
            }
            try {
                checkSpawns();
                for (int i = 0; i < spawnTable.length; i++) {
                    // Spawn rows advance only while the world is not marked cleared (-1) and the
                    // row is active (0).
                    if (sceneClears[worldIndex] != -1 && spawnTable[i][0] == 0) {
                        runSpawn(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < bullets.length; i++) {
                if (bullets[i].isActive()) {
                    bullets[i].updateLogic();
                }
            }
            for (int i = 0; i < goods.length; i++) {
                if (goods[i].isActive()) {
                    goods[i].update();
                }
            }
            return;
        }
        updateEvents();
        try {
            checkSpawns();
            for (int i = 0; i < spawnTable.length; i++) {
                if (sceneClears[worldIndex] != -1 && spawnTable[i][0] == 0) {
                    runSpawn(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CollisionChecker.runAllChecks(this);
        MapRenderer.tick();
        player.update();
        spawnTraps();
        spawnBuildings();
        spawnAnimals();
        spawnNpcs();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                enemies[i].update();
            }
        }
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i].isActive()) {
                npcs[i].updateFlags();
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].isActive()) {
                bullets[i].updateLogic();
            }
        }
        for (int i = 0; i < traps.length; i++) {
            if (traps[i].isActive()) {
                traps[i].update();
            }
        }
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].isActive()) {
                goods[i].update();
            }
        }
        for (int i = 0; i < animals.length; i++) {
            if (animals[i].isActive()) {
                animals[i].update();
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].isActive()) {
                effects[i].update();
            }
        }
        // Counted after all updates, so enemies that died this frame no longer hold the camera.
        pendingSpawns = countEnemies();
        Actor2.syncViewport();
        updateCamera(player.velX, player.velY);
        spawnExits();
        checkSceneClear();
        dialogScreen.checkAccess(worldIndex, levelIndex);
        for (int i = 0; i < exits.length; i++) {
            // A touched exit moves to level exits[i].kind; -1 means level 0 of the next world.
            // handleExit then starts loading that level.
            if (exits[i].touched) {
                levelIndex = exits[i].kind;
                if (levelIndex == -1) {
                    levelIndex = 0;
                    worldIndex++;
                }
                handleExit(3);
                exits[i].reset();
            }
        }
        updateFlash();
        updateShake();
        checkGameOver();
        fireEffect.updateFlags();
    }

    /**
     * Painter's order: map, flash, depth-sorted objects, special image, lightning, far sprites,
     * exits and snow, then the HUD bands, status bar and minimap. The shop or bag comes next, then
     * the edge fade, and the fire effect last when neither panel is open.
     */
    private void drawPlaying(Graphics g) {
        try {
            tileMap.draw(g);
            drawFlash(g);
            drawObjects(g);
            if (player.specialActive && killImage != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(killImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
            lightning.render(g);
            MapRenderer.drawFarSprites(g);
            for (int i = 0; i < exits.length; i++) {
                if (exits[i].isActive()) {
                    exits[i].render(g);
                }
            }
            if (worldIndex == 4) {
                SnowEffect.drawSnow(g, 16777215);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            // The 48-px top band and 50-px bottom band are painted after the world, so sprites
            // never cover the HUD areas.
            g.fillRect(0, 0, screenWidth, 48);
            g.fillRect(0, screenHeight - 50, screenWidth, 50);
            drawStatusBar(g);
            MapRenderer.drawMinimap(g);
            // scrollLocked is true when no enemy is live or pending, so the hint shows once the
            // way forward is open.
            if (scrollLocked) {
                drawForwardHint(g);
            }
            if (shopOpen) {
                drawShop(g);
            } else if (bagOpen) {
                drawBag(g);
            }
            drawFadeEdges(g);
            if (!shopOpen && !bagOpen) {
                fireEffect.render(g);
            }
        } catch (Exception e) {
            System.out.println("gameDefaultDraw error =" + e);
        }
    }

    // 屏幕四边向内收缩的渐变遮罩
    private static void drawFadeEdges(Graphics g) {
        // The 20-px strip is built once. Row 0 runs from alpha 255 at column 0 to 255 - 255*19/20
        // = 13 at column 19 over colour 0xC50000, and every other row copies it. Of the 6400 ints,
        // 20 x 240 = 4800 are used.
        if (fadeActive) {
            if (fadeWidth > 0) {
                if (darkOverlayImage == null) {
                    int[] pixels = new int[6400];
                    for (int row = 0; row < screenHeight; row++) {
                        if (row == 0) {
                            for (int col = 0; col < fadeBarWidth; col++) {
                                pixels[col + row * fadeBarWidth] = (255 - 255 * col / fadeBarWidth & 0xff) << 24 | (197 - 0 * col / fadeBarWidth & 0xff) << 16
                                        | (0 - 0 * col / fadeBarWidth & 0xff) << 8 | 0 - 0 * col / fadeBarWidth & 0xff;
                            }
                        } else {
                            System.arraycopy(pixels, 0, pixels, row * fadeBarWidth, fadeBarWidth);
                        }
                    }
                    darkOverlayImage = Image.createRGBImage(pixels, fadeBarWidth, screenHeight, true);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // The strip is drawn with transforms 0, 2, 5 and 7 (none, mirror, rotate 90,
                // mirror then rotate 90), offset by fadeWidth - 20, so one more column slides off
                // screen each frame.
                g.drawRegion(darkOverlayImage, 0, 0, fadeBarWidth, screenHeight, 0, fadeWidth - fadeBarWidth, 0, 0);
                g.drawRegion(darkOverlayImage, 0, 0, fadeBarWidth, screenHeight, 2, screenWidth - fadeWidth, 0, 0);
                g.drawRegion(darkOverlayImage, 0, 0, fadeBarWidth, screenHeight, 5, 0, fadeWidth - fadeBarWidth, 0);
                g.drawRegion(darkOverlayImage, 0, 0, fadeBarWidth, screenHeight, 7, 0, screenHeight - fadeWidth, 0);
                // fadeWidth goes from 20 down to 1 over 20 frames; at 0 the fade stops and the
                // width is restored for the next use.
                fadeWidth--;
                return;
            }
            fadeActive = false;
            fadeWidth = fadeBarWidth;
        }
    }

    private void drawSoftKeys(Graphics g, String left, String right, int color) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Black copy one pixel right and down first, then the label; anchors 36 and 40 are BOTTOM
        // | LEFT and BOTTOM | RIGHT.
        if (left != null) {
            g.setColor(0);
            g.drawString(left, 6, screenHeight - 5 + 1, 36);
            g.setColor(color);
            g.drawString(left, 5, screenHeight - 5, 36);
        }
        if (right != null) {
            g.setColor(0);
            g.drawString(right, screenWidth - 5 + 1, screenHeight - 5 + 1, 40);
            g.setColor(color);
            g.drawString(right, screenWidth - 5, screenHeight - 5, 40);
        }
    }

    // 0: 左右软键, 1: 仅左软键, 2: 仅右软键
    private void drawButtons(Graphics g, int mode) {
        switch (mode) {
            case 0:
                // buttonImages[0] holds 48 x 20 frames: the row at y 0 for the left button, y 20
                // for the right, with the pressed variant at x 48.
                ImageUtil.drawClipped(g, 0, 0, 48, 20, 2, screenHeight - 22, 0, buttonImages[0]);
                if (leftSoftHeld) {
                    ImageUtil.drawClipped(g, 48, 0, 48, 20, 2, screenHeight - 22, 0, buttonImages[0]);
                }
                ImageUtil.drawClipped(g, 0, 20, 48, 20, screenWidth - 50, screenHeight - 22, 0, buttonImages[0]);
                if (rightSoftHeld) {
                    ImageUtil.drawClipped(g, 48, 20, 48, 20, screenWidth - 50, screenHeight - 22, 0, buttonImages[0]);
                }
                break;
            case 1:
                ImageUtil.drawClipped(g, 0, 0, 48, 20, 2, screenHeight - 22, 0, buttonImages[0]);
                if (leftSoftHeld) {
                    ImageUtil.drawClipped(g, 48, 0, 48, 20, 2, screenHeight - 22, 0, buttonImages[0]);
                }
                break;
            case 2:
                ImageUtil.drawClipped(g, 0, 20, 48, 20, screenWidth - 50, screenHeight - 22, 0, buttonImages[0]);
                if (rightSoftHeld) {
                    ImageUtil.drawClipped(g, 48, 20, 48, 20, screenWidth - 50, screenHeight - 22, 0, buttonImages[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each bar cuts a 7-px row of statusBarImages[5]: y 0 health, 7 skill, 14 rank, 21 the focused
     * enemy's health. Width is value x image width / maximum, so 30 of 120 on an 80-px image gives
     * 20 px. debugStep records the last stage reached for the error print.
     */
    private void drawStatusBar(Graphics g) {
        int debugStep = 0;
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(statusBarImages[0], 0, 2, 20);
            int hpBarWidth = ImageUtil.widthOf(statusBarImages[5]);
            ImageUtil.drawClipped(g, 0, 0, player.hp * hpBarWidth / player.maxHp, 7, 73, 8, 0, statusBarImages[5]);
            int skillBarWidth = ImageUtil.widthOf(statusBarImages[5]);
            debugStep = 3;
            ImageUtil.drawClipped(g, 0, 7, player.dander * skillBarWidth / player.maxDander, 7, 73, 22, 0, statusBarImages[5]);
            // With the skill bar full, flashState runs 1 to 4 and the bar turns white only at 1,
            // one frame in four.
            if (player.dander == player.maxDander) {
                flashState++;
                g.setColor(16777215);
                if (flashState < 2) {
                    g.fillRect(73, 22, skillBarWidth, 7);
                }
                if (flashState >= 4) {
                    flashState = 0;
                }
            }
            debugStep = 1;
            int rankBarWidth = ImageUtil.widthOf(statusBarImages[5]);
            ImageUtil.drawClipped(g, 0, 14, player.rank * rankBarWidth / player.maxRank, 7, 73, 36, 0, statusBarImages[5]);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            g.setColor(16711680);
            ImageUtil.drawDigits(g, "" + player.gold, 7, 8, 285, 32, statusBarImages[1], true);
            // The level is stored from 0 and shown from 1.
            ImageUtil.drawDigits(g, "" + (player.level + 1), 7, 8, 285, 13, statusBarImages[1], true);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(statusBarImages[4], 0, screenHeight - ImageUtil.heightOf(statusBarImages[4]), 20);
            int enemyBarWidth = ImageUtil.widthOf(statusBarImages[5]);
            debugStep = 2;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].isActive()) {
                    // An enemy hit this frame becomes the focused one; its portrait and bar come
                    // from headImages[typeIndex - 1].
                    if (enemies[i].justHit) {
                        focusedEnemy = i;
                        enemies[i].justHit = false;
                    }
                    if (focusedEnemy != -1 && enemies[focusedEnemy].maxHp != 0) {
                        int headIndex = enemies[focusedEnemy].typeIndex - 1;
                        g.drawImage(headImages[headIndex], 280, 194, 20);
                        g.setColor(16777215);
                        g.setFont(font);
                        ImageUtil.drawClipped(g, 0, 21, enemies[focusedEnemy].hp * enemyBarWidth / enemies[focusedEnemy].maxHp, 7, 184, 200, 0, statusBarImages[5]);
                    }
                }
            }
            drawCombo(g);
        } catch (Exception e) {
            System.out.println("starerror =" + e + "debug=" + debugStep);
        }
    }

    private void drawCombo(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        statusBarImages[5].getWidth();
        // Shows the count only above 1, cut from ten equal digit frames and right-aligned so the
        // number ends at x 220 minus the width of statusBarImages[3].
        if (player.comboHits > 1) {
            int digitWidth = statusBarImages[2].getWidth() / 10;
            int height = statusBarImages[2].getHeight();
            String text = "" + player.comboHits;
            ImageUtil.drawDigits(g, text, digitWidth, height, 220 - statusBarImages[3].getWidth() - text.length() * digitWidth, 80 - statusBarImages[2].getHeight() - 2, statusBarImages[2],
                    false);
            g.setClip(0, 0, screenWidth, screenHeight);
            // comboFlashState toggles between 0 and 1 whenever the count changes.
            if (lastCombo != player.comboHits) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (comboFlashState == 0) {
                    comboFlashState++;
                } else if (comboFlashState == 1) {
                    comboFlashState = 0;
                }
            }
            lastCombo = player.comboHits;
        }
    }

    public static final void addDrawEntry(int index, int id, int type, int depth) {
        // The three parallel arrays together form one draw entry at the given index.
        drawOrderIds[index] = id;
        drawOrderTypes[index] = type;
        drawOrderDepths[index] = depth;
    }

    // 收集所有可见对象并按深度排序
    public final void sortDrawList() {
        // Uses z for the player, enemies, bullets and NPCs, and y for traps, goods, animals,
        // buildings and effects; smaller depths sort first and so are painted behind.
        drawCount = 0;
        addDrawEntry(drawCount, player.slot, 0, player.zPos);
        drawCount++;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                addDrawEntry(drawCount, enemies[i].slot, 1, enemies[i].zPos);
                drawCount++;
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i].isActive()) {
                // Bullets are listed by ownerId, which drawObjects uses as their pool index.
                addDrawEntry(drawCount, bullets[i].ownerId, 2, bullets[i].posZ);
                drawCount++;
            }
        }
        for (int i = 0; i < traps.length; i++) {
            if (traps[i].isActive()) {
                addDrawEntry(drawCount, traps[i].id, 3, traps[i].y);
                drawCount++;
            }
        }
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].isActive()) {
                addDrawEntry(drawCount, goods[i].slot, 4, goods[i].y);
                drawCount++;
            }
        }
        for (int i = 0; i < animals.length; i++) {
            if (animals[i].isActive()) {
                addDrawEntry(drawCount, animals[i].slotIndex, 5, animals[i].yPos);
                drawCount++;
            }
        }
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i].isActive()) {
                addDrawEntry(drawCount, npcs[i].id, 6, npcs[i].zPos);
                drawCount++;
            }
        }
        for (int i = 0; i < buildings.length; i++) {
            if (buildings[i].isActive()) {
                addDrawEntry(drawCount, buildings[i].slot, 7, buildings[i].y);
                drawCount++;
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].isActive()) {
                addDrawEntry(drawCount, effects[i].id, 8, effects[i].y);
                drawCount++;
            }
        }
        drawTotal = drawCount;
        // Each pass leaves the largest remaining depth at the end, and the bound shrinks by one.
        // The player entry guarantees a count of at least 1 before the countdown.
        while (--drawCount != 0) {
            for (int i = 0; i < drawCount; i++) {
                // Equal depths are swapped too, so ties do not keep the order of collection.
                if (drawOrderDepths[i] >= drawOrderDepths[i + 1]) {
                    int type = drawOrderTypes[i];
                    drawOrderTypes[i] = drawOrderTypes[i + 1];
                    drawOrderTypes[i + 1] = type;
                    int id = drawOrderIds[i];
                    drawOrderIds[i] = drawOrderIds[i + 1];
                    drawOrderIds[i + 1] = id;
                    int depth = drawOrderDepths[i];
                    drawOrderDepths[i] = drawOrderDepths[i + 1];
                    drawOrderDepths[i + 1] = depth;
                }
            }
        }
    }

    public final void drawObjects(Graphics g) {
        sortDrawList();
        try {
            for (int i = 0; i < drawTotal; i++) {
                switch (drawOrderTypes[i]) {
                    case 0:
                        player.paint(g);
                        break;
                    case 1:
                        enemies[drawOrderIds[i]].render(g);
                        break;
                    case 2:
                        bullets[drawOrderIds[i]].render(g);
                        break;
                    case 3:
                        traps[drawOrderIds[i]].render(g);
                        break;
                    case 4:
                        goods[drawOrderIds[i]].paint(g);
                        break;
                    case 5:
                        animals[drawOrderIds[i]].render(g);
                        break;
                    case 6:
                        npcs[drawOrderIds[i]].render(g);
                        break;
                    case 7:
                        // Buildings disappear while a flash is running.
                        if (!flashing) {
                            buildings[drawOrderIds[i]].paint(g);
                        }
                        break;
                    case 8:
                        effects[drawOrderIds[i]].render(g);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleGameMenu() {
        switch (menuState) {
            case 0:
                handleGameMenuMain();
                return;
            case 1:
                handleStatus();
                return;
            case 3:
                handleGameSound();
                return;
            case 4:
                handleGameHelp();
                return;
            case 6:
                handleQuitConfirm();
                break;
            default:
                break;
        }
    }

    private void drawGameMenu(Graphics g) {
        switch (menuState) {
            case 0:
                drawGameMenuMain(g);
                return;
            case 1:
                drawStatus(g);
                return;
            case 3:
                drawSoundSettings(g);
                return;
            case 4:
                drawGameHelp(g);
                return;
            case 6:
                drawQuitConfirm(g);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the credits timer and wraps the story to screenWidth - 20 = 300 px. Scrolling starts
     * at y 220 and lasts 2 x font height x (lines + 3); 10 lines at a 12-px font give 312 px.
     */
    public static final void initStory() {
        loadOtherText(0);
        Font textFont = font;
        stateStartTime = System.currentTimeMillis();
        storyLines = wrapText(storyText, textFont, screenWidth - 20);
        creditsY = creditsBaseY = screenHeight - 20;
        creditsHeight = (textFont.getHeight() << 1) * (storyLines.length + 3);
    }

    private void handleStory() {
        // 8192 skips the credits to the main menu and frees the wrapped lines.
        if (isKeyPressed(8192)) {
            changeMenuState(0);
            changeState(3);
            releaseStory();
        }
    }

    /**
     * At 4 px per frame, the 312-px example needs 78 frames, about 6 s at 80 ms, but the screen
     * also waits until 10 s have passed before returning to the main menu.
     */
    private void updateStory() {
        creditsY -= creditsSpeed;
        if (creditsBaseY - creditsY >= creditsHeight && System.currentTimeMillis() - stateStartTime > 10000L) {
            changeState(3);
            changeMenuState(0);
            releaseStory();
        }
    }

    private void drawStory(Graphics g) {
        Font textFont = font;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(textFont);
        g.setColor(16777215);
        g.drawString("GameWin", screenWidth >> 1, 3, 17);
        // Text is clipped to the band from y 30, so the title above stays clear.
        g.setClip(0, 30, screenWidth, screenHeight - 40);
        g.setColor(16777215);
        for (int i = 0; i < storyLines.length; i++) {
            g.drawString(storyLines[i], 10, creditsY + i * (textFont.getHeight() << 1), 20);
        }
        drawSoftKeys(g, null, "Quay l\u1ea1i", 16777215);
    }

    private void releaseStory() {
        storyLines = null;
        System.gc();
    }

    public static final void checkGameOver() {
        // lives < 0 means loseLife has run again after lives reached 0.
        if (!player.isActive() && lives < 0) {
            changeGameState(4);
        }
    }

    /**
     * The bands grow 2 px per frame and reach 170 after 85 frames; the main menu then returns with
     * 3 lives.
     */
    private void updateGameOver() {
        deathPanelHeight += 2;
        if (deathPanelHeight >= 170) {
            deathPanelHeight = 170;
        }
        if (deathPanelHeight == 170) {
            changeState(3);
            changeMenuState(0);
            lives = 3;
            releaseGameOver();
            deathPanelHeight = 0;
        }
    }

    private void drawGameOver(Graphics g) {
        g.setColor(0);
        // A top band, and a bottom band from screenHeight - deathPanelHeight.
        g.fillRect(0, 0, screenWidth, deathPanelHeight);
        g.fillRect(0, screenHeight - deathPanelHeight, screenWidth, screenHeight);
        g.setColor(16711680);
        g.setFont(font);
        g.drawString("th\u1ea5t b\u1ea1i", screenWidth >> 1, screenHeight >> 1, 17);
    }

    private void releaseGameOver() {
        System.gc();
    }

    private void handleSpotlight() {
        // After the circle has stayed at radius 70 for six frames, the equipment screen of the
        // main menu opens; no key is needed.
        if (spotlightTimer > 5) {
            changeMenuState(11);
            changeState(3);
        }
    }

    private void updateSpotlight() {
        // The timer runs only at the minimum radius, which takes 25 shrink steps to reach from
        // 120.
        shrinkSpotlight();
        if (spotlightRadius == 70) {
            spotlightTimer++;
            return;
        }
        spotlightTimer = 0;
    }

    private void drawSpotlight(Graphics g) {
        drawSpotlightMask(g);
    }

    private static void prepareNextWorld() {
        player.resetBest();
    }

    private void handleDialog() {
        // Only fire advances the dialog.
        if (isKeyPressed(16)) {
            advanceDialog();
        }
    }

    private void drawDialogScreen(Graphics g) {
        drawDialog(g);
    }

    /**
     * Four items that wrap at both ends; up or left and down or right both move. 0 resumes, 1
     * shows status, 2 help, 3 saves and returns to the main menu; 8192 also resumes.
     */
    private void handleGameMenuMain() {
        if (!isKeyPressed(1) && !isKeyPressed(4)) {
            if (!isKeyPressed(2) && !isKeyPressed(8)) {
                if (!isKeyPressed(16) && !isKeyPressed(4096)) {
                    if (isKeyPressed(8192)) {
                        changeGameState(0);
                    }
                    return;
                }
                switch (menuSelection) {
                    case 0:
                        changeGameState(0);
                        return;
                    case 1:
                        changeGameMenu(1);
                        return;
                    case 2:
                        changeGameMenu(4);
                        return;
                    case 3:
                        GameStorage.saveGame();
                        resetGameFlags();
                        changeMenuState(0);
                        changeState(3);
                        break;
                    default:
                        break;
                }
                return;
            }
            menuSelection = menuSelection < 3 ? menuSelection + 1 : 0;
            return;
        }
        menuSelection = menuSelection > 0 ? menuSelection - 1 : 3;
    }

    private void drawGameMenuFrame(Graphics g) {
        g.drawImage(gameMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
    }

    private void drawGameMenuMain(Graphics g) {
        // Left edge that centres gameMenuImages[0]; rows of both strips use it, 40 px apart from y
        // 20.
        int left = screenWidth - imageWidth(gameMenuImages[0]) >> 1;
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        for (int i = 0; i < 4; i++) {
            if (menuSelection == i) {
                ImageUtil.drawClipped(g, 0, i * imageHeight(gameMenuImages[1]) / 4, imageWidth(gameMenuImages[1]), imageHeight(gameMenuImages[1]) / 4, left, 20 + i * 40, 0, gameMenuImages[1]);
            } else {
                ImageUtil.drawClipped(g, 0, i * imageHeight(gameMenuImages[0]) / 4, imageWidth(gameMenuImages[0]), imageHeight(gameMenuImages[0]) / 4, left, 20 + i * 40, 0, gameMenuImages[0]);
            }
        }
        drawButtons(g, 1);
    }

    private void handleStatus() {
        if (isKeyPressed(8192)) {
            changeGameMenu(0);
        }
    }

    private void drawStatus(Graphics g) {
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        g.drawImage(roleImages[6], 12, 7, 20);
        // Same doubled roleImages[6] frame as the equipment screen, shifted left, with the current
        // costume on top.
        ImageUtil.drawClipped(g, 0, 0, 36, 82, 47, 7, 1, roleImages[6]);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(roleImages[Actor2.costumeType], 12, 9, 20);
        g.setFont(font);
        g.drawString("" + (player.level + 1), 120, 40, 20);
        ImageUtil.drawShadowText("C\u1ea5p \u0111\u1ed9", 140, 40, 16777215, 0, g);
        String[] labels = {"M\u00e1u", "K\u1ef9 n\u0103ng", "Kinh nghi\u1ec7m", "C\u1ea5p \u0111\u1ed9",
                "\u0110i\u1ec3m s\u1ed1"};
        for (int i = 0; i < labels.length; i++) {
            ImageUtil.drawShadowText(labels[i], 35, 130 + i * 30 - 42, 16777215, 0, g);
        }
        g.setColor(65535);
        // Current and maximum values for health, skill, experience, rank and points, in cyan
        // beside the labels.
        g.drawString(player.hp + "/" + player.maxHp, 155, 88, 20);
        g.drawString(player.dander + "/" + player.maxDander, 155, 118, 20);
        g.drawString(player.experience + "/" + player.experienceToLevel, 155, 148, 20);
        g.drawString(player.rank + "/" + player.maxRank, 155, 178, 20);
        g.drawString(player.points + "/" + player.maxPoints, 155, 208, 20);
        drawButtons(g, 2);
    }

    private void handleGameHelp() {
        if (isKeyPressed(1)) {
            menuScroll = menuScroll != 0 ? menuScroll - 1 : 0;
            return;
        }
        if (isKeyPressed(2)) {
            menuScroll = menuScroll != menuScrollMax - 1 ? menuScroll + 1 : menuScrollMax - 1;
            return;
        }
        if (isKeyPressed(8192)) {
            changeGameMenu(0);
        }
    }

    private void drawGameHelp(Graphics g) {
        g.drawImage(menuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        g.setFont(font);
        g.setColor(13943916);
        g.drawString("Tr\u1ee3 gi\u00fap", screenWidth >> 1, 10, 17);
        for (int i = 0; i < linesPerPage; i++) {
            if (i + menuScroll * linesPerPage <= helpLines.length - 1) {
                g.drawString(helpLines[i + menuScroll * linesPerPage], 19, 36 + i * 20, 20);
            }
        }
        g.drawString("Quay l\u1ea1i", screenWidth - 25, screenHeight - 7, 40);
    }

    /**
     * Same volume rules as the main-menu sound screen, with 8192 returning to the pause menu.
     */
    private void handleGameSound() {
        if (isKeyPressed(4)) {
            if (musicVolume > 0) {
                musicVolume -= 20;
            }
            if (musicVolume <= 0) {
                soundManager.stop(0, true);
            }
            soundManager.setVolume(musicVolume);
            return;
        }
        if (isKeyPressed(8)) {
            if (musicVolume == 0) {
                soundManager.play(0);
            }
            if (musicVolume < 100) {
                musicVolume += 20;
            }
            soundManager.setVolume(musicVolume);
            return;
        }
        if (isKeyPressed(8192)) {
            changeGameMenu(0);
        }
    }

    /**
     * Up and down clamp the cursor to 0..1 through stepCursor. Confirm on 0 returns to the main
     * menu without saving; confirm on 1 returns to the pause menu.
     */
    private void handleQuitConfirm() {
        if (isKeyPressed(1)) {
            confirmCursor = stepCursor(confirmCursor, 0, 1, 1);
            return;
        }
        if (isKeyPressed(2)) {
            confirmCursor = stepCursor(confirmCursor, 0, 1, 2);
            return;
        }
        if (!isKeyPressed(16) && !isKeyPressed(4096)) {
            if (isKeyPressed(8192)) {
                changeGameMenu(0);
            }
            return;
        }
        if (confirmCursor == 0) {
            resetGameFlags();
            changeMenuState(0);
            changeState(3);
            return;
        }
        changeGameMenu(0);
    }

    private void drawQuitConfirm(Graphics g) {
        drawGameMenuFrame(g);
        String[] options = {"\u662f", "\u5426"};
        g.setFont(font);
        g.setColor(5590571);
        g.drawString("\u7ed3\u675f\u5f53\u524d\u4efb\u52a1?", screenWidth >> 1, 70, 17);
        for (int i = 0; i < options.length; i++) {
            g.drawString(options[i], screenWidth >> 1, 104 + i * 20, 17);
        }
        // The marker image sits left of the chosen option, 20 px per row.
        g.drawImage(gameMenuImages[1], 55, 104 + confirmCursor * 20, 20);
        g.drawString("\u53f3\u8f6f\u952e\u8fd4\u56de\u83dc\u5355", screenWidth >> 1, 167, 17);
    }

    /**
     * When the canvas is hidden, painting pauses, every track flagged as playing is stopped with
     * false, and a playing screen moves to screenState 5, which showNotify turns back into 0.
     */
    public final void hideNotify() {
        canPaint = false;
        for (int i = 0; i < soundManager.playing.length; i++) {
            if (soundManager.playing[i]) {
                soundManager.stop(i, false);
            }
        }
        if (gameState == 4 && screenState == 0) {
            changeGameState(5);
        }
        System.out.println("<hideNotify>");
    }

    public final void showNotify() {
        // Restarts track 0 if its playing flag is still set; canPaint stays false until a fire or
        // 4096 press in handleInput.
        if (soundManager.playing[0]) {
            soundManager.play(0);
        }
        if (gameState == 4 && screenState == 5) {
            changeGameState(0);
        }
        System.out.println("<showNotify>");
    }

    public static final void clearKeys() {
        keysDown = 0;
        keysHeld = 0;
        keysTapped = 0;
    }

    // 检查并消耗本次按键
    public static final boolean isKeyPressed(int key) {
        // Matches the whole keysDown value, not one bit, and clears it only on a match. In a chain
        // of tests, exactly one branch can act on a press.
        if (keysDown == key) {
            keysDown = 0;
            return true;
        }
        return false;
    }

    public static final boolean isKeyHeld(int key) {
        // A bit test, so several held keys can be checked independently.
        if ((keysHeld & key) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean anyKeyPressed() {
        if (keysDown != 0) {
            return true;
        }
        return false;
    }

    /**
     * The overlay handler sees the raw code first. The mapped bit then becomes the pending press
     * and is added to the held and tapped masks; an unmapped code stores 0, which cancels any
     * pending press.
     */
    public final void keyPressed(int keyCode) {
        try {
            inputHandler.onKey(keyCode);
            int key;
            keysDown = key = mapKey(keyCode);
            keysTapped |= key;
            keysHeld |= key;
        } catch (Exception e) {
            System.out.println("ex  = " + e);
        }
    }

    public final void keyReleased(int keyCode) {
        try {
            int key = mapKey(keyCode);
            // Releasing any key drops the pending press, so a press must be handled before its
            // release.
            keysHeld &= ~key;
            keysDown = 0;
            leftSoftHeld = false;
        } catch (Exception e) {
        }
    }

    // 将设备键码映射为内部按键位
    public final int mapKey(int keyCode) {
        // Codes 53 (KEY_NUM5) and 103 give fire (16), 48 (KEY_NUM0) gives 32, -6 gives 4096 and -7
        // gives 8192. Codes 116, 98, 102 and 104 give the direction bits 1, 2, 4 and 8, and
        // further listed codes give bits 64 to 2048; 2048 opens the bag during play.
        if (keyCode != 53 && keyCode != 103) {
            if (keyCode == 48) {
                return 32;
            }
            if (keyCode == -6) {
                return 4096;
            }
            if (keyCode == -7) {
                return 8192;
            }
            if (keyCode == 116) {
                return 1;
            }
            if (keyCode == 98) {
                return 2;
            }
            if (keyCode == 102) {
                return 4;
            }
            if (keyCode == 104) {
                return 8;
            }
            if (keyCode == 114) {
                return 64;
            }
            if (keyCode == 121) {
                return 128;
            }
            if (keyCode == 118) {
                return 256;
            }
            if (keyCode == 110) {
                return 512;
            }
            if (keyCode == 117) {
                return 1024;
            }
            if (keyCode == 106) {
                return 2048;
            }
            // Canvas game actions UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8 become internal bits 1,
            // 4, 8, 2 and 16; anything else becomes 0.
            switch (getGameAction(keyCode)) {
                case 1:
                    return 1;
                case 2:
                    return 4;
                case 5:
                    return 8;
                case 6:
                    return 2;
                case 8:
                    return 16;
                default:
                    return 0;
            }
        }
        return 16;
    }

    /**
     * Input by gameState. While canPaint is false, only a fire or 4096 press is examined, to
     * resume. In loading state 7, fire or 4096 completes or advances the typed tip.
     */
    private void handleInput() {
        if (canPaint) {
            switch (gameState) {
                case 1:
                    handleSoundPrompt();
                    return;
                case 2:
                    handleIntro();
                    return;
                case 3:
                    handleMainMenu();
                    return;
                case 4:
                    handleGame();
                    return;
                case 7:
                    if (textStatus == 0 && (isKeyPressed(16) || isKeyPressed(4096))) {
                        advanceDialog();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (isKeyPressed(4096) || isKeyPressed(16)) {
            canPaint = true;
            clearKeys();
        }
    }

    /**
     * Only the intro, menu, game, loading and opening states update. Loading updates only while
     * the progress bar shows, so the typed tip waits for the player.
     */
    private void update() throws Exception {
        if (canPaint) {
            switch (gameState) {
                case 2:
                    updateIntro();
                    return;
                case 3:
                    updateMainMenu();
                    return;
                case 4:
                    updateGame();
                    return;
                case 7:
                    if (textStatus == 1) {
                        updateLoading();
                    }
                    break;
                case 8:
                    updateOpening();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws by gameState: 0 logo, 1 sound prompt, 2 intro, 3 menu, 4 game, 6 pause text, 7
     * loading, 8 opening. It then draws inputHandler's overlay and any fade on top, and resets the
     * clip. While canPaint is false it shows a black pause screen instead.
     */
    public final void paint(Graphics g) {
        if (canPaint) {
            switch (gameState) {
                case 0:
                    drawLogo(g);
                    break;
                case 1:
                    drawSoundPrompt(g);
                    break;
                case 2:
                    drawIntro(g);
                    break;
                case 3:
                    drawMainMenu(g);
                    break;
                case 4:
                    drawGame(g);
                    break;
                case 6:
                    drawPause(g);
                    break;
                case 7:
                    drawLoading(g);
                    break;
                case 8:
                    drawOpening(g);
                    break;
                default:
                    break;
            }
            tick();
            inputHandler.paintOverlay(g);
            if (transitionOut) {
                drawFade(g, false, screenHeight);
            }
            if (transitionIn) {
                drawFade(g, true, screenHeight);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(-1);
        g.drawString("pause", screenWidth >> 1, screenHeight / 2, 17);
    }

    private void tick() {
        frameTick++;
        if (frameTick > 1000) {
            frameTick = 0;
        }
    }

    /**
     * Sets the horizontal limits, moves vertically toward the player in 4-px steps and
     * horizontally by the player's speed or a 4-px pan, then clamps to the limits, the vertical
     * band and the map.
     */
    private void updateCamera(int speedX, int speedY) {
        int nextX = cameraX;
        int nextY = cameraY;
        cameraSpeedX = 0;
        // 有敌人时把镜头限制在当前区段内
        if (pendingSpawns > 0 || hasPendingSpawn()) {
            // With enemies live or a spawn row active, the limits become the section of
            // levelSectionBounds[scene] containing cameraX. Scene 2 ({0, 540, 813}) at cameraX 100
            // gives 0..540, so the camera stops at 540 - 320 = 220.
            for (int i = 0; i < levelSectionBounds[worldScenes[worldIndex][levelIndex]].length; i++) {
                if (i + 1 < levelSectionBounds[worldScenes[worldIndex][levelIndex]].length && cameraX >= levelSectionBounds[worldScenes[worldIndex][levelIndex]][i] && cameraX < levelSectionBounds[worldScenes[worldIndex][levelIndex]][i + 1]) {
                    cameraMinX = levelSectionBounds[worldScenes[worldIndex][levelIndex]][i];
                    cameraMaxX = levelSectionBounds[worldScenes[worldIndex][levelIndex]][i + 1];
                }
            }
            scrollLocked = false;
        } else {
            // With every enemy gone, the whole map opens up.
            cameraMinX = 0;
            cameraMaxX = MapRenderer.getMapLength();
            scrollLocked = true;
        }
        // Keeps the player's z between cameraY + 150 and cameraY + screenHeight - 50 (190), moving
        // 4 px at a time.
        if (player.zPos > cameraY + screenHeight - 50) {
            nextY += 4;
        } else if (player.zPos < cameraY + 150) {
            nextY -= 4;
        }
        // When moving, the camera follows by speedX if the player faces 0 and is left of the
        // screen centre (160 px), or faces the other way and is within 160 px of the right edge.
        if (!player.isStopped()) {
            if (player.facing == 0) {
                if (player.xPos - cameraX < screenWidth >> 1) {
                    cameraSpeedX = speedX;
                    nextX += speedX;
                }
            } else if (cameraX + screenWidth - player.xPos < screenWidth >> 1) {
                cameraSpeedX = speedX;
                nextX += speedX;
            }
        } else if (player.facing == 0) {
            if (player.xPos - cameraX < (screenWidth >> 3) * 5) {
                cameraSpeedX = -4;
                nextX -= 4;
            }
        } else if (cameraX + screenWidth - player.xPos < (screenWidth >> 3) * 5) {
            cameraSpeedX = 4;
            nextX += 4;
        }
        // Hitting a limit zeroes cameraSpeedX, so the spawn look-ahead does not count a blocked
        // move.
        if (nextX <= cameraMinX) {
            nextX = cameraMinX;
            cameraSpeedX = 0;
        } else if (nextX >= cameraMaxX - screenWidth) {
            nextX = cameraMaxX - screenWidth;
            cameraSpeedX = 0;
        }
        // Top clamp at 10; the bottom keeps cameraY + 190 from passing the band end that
        // isOnGround also uses.
        if (nextY <= 10) {
            nextY = 10;
        } else if (nextY + screenHeight - 50 >= tileMap.getMinimapWidth() + tileMap.getMinimapHeight()) {
            nextY = tileMap.getMinimapWidth() + tileMap.getMinimapHeight() - screenHeight + 50;
        }
        cameraX = nextX;
        cameraY = nextY;
        // Final clamp to the map length, which overrides a section limit.
        if (cameraX < 0) {
            cameraX = 0;
            cameraSpeedX = 0;
            return;
        }
        if (cameraX + screenWidth > MapRenderer.getMapLength()) {
            cameraX = MapRenderer.getMapLength() - screenWidth;
            cameraSpeedX = 0;
        }
    }

    public static final boolean canMove(int x, int dx) {
        // Refuses a step that would cross the camera limits; dx of 0 is always allowed. With
        // limits 0..540, x 530 and dx 12 is refused.
        if (dx > 0) {
            if (x + dx > cameraMaxX) {
                return false;
            }
        } else if (dx < 0 && x + dx < cameraMinX) {
            return false;
        }
        return true;
    }

    public static final boolean isOnGround(int y) {
        // The walkable band runs from the minimap width to width plus height, inclusive, and is
        // cached in rangeMin and rangeMax on each call.
        rangeMin = tileMap.getMinimapWidth();
        rangeMax = rangeMin + tileMap.getMinimapHeight();
        if (y >= rangeMin && y <= rangeMax) {
            return true;
        }
        return false;
    }

    /**
     * Fixed 80-ms frame: input, update and a synchronous repaint, then sleep for the remainder. A
     * 30-ms frame sleeps 50 ms; a frame of 80 ms or more sleeps 1 ms. Exceptions are printed and
     * the loop continues.
     */
    public final void run() {
        while (threadRunning) {
            try {
                long start = System.currentTimeMillis();
                handleInput();
                update();
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - start;
                Thread.yield();
                if (elapsed < 80L) {
                    Thread.sleep(80L - elapsed);
                    continue;
                }
                Thread.sleep(1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        exitGame();
    }

    private void exitGame() {
        ((MyMIDlet) MyMIDlet.midlet).exitApp();
    }

    public static final void resetGameFlags() {
        // Clears the overlay flags and returns to the playing screen.
        cutsceneActive = false;
        shopRequested = false;
        shopOpen = false;
        screenState = 0;
    }

    public static final void initRole() {
        Actor2.releaseData();
    }

    public static final void resetProgress() {
        // Back to world 0, level 0 with 3 lives, no clear marks and no level-start event recorded.
        gameActive = false;
        worldIndex = 0;
        levelIndex = 0;
        targetSceneIndex = 0;
        lives = 3;
        sceneEventState = 0;
        for (int i = 0; i < sceneClears.length; i++) {
            sceneClears[i] = 0;
        }
        resetGameFlags();
    }

    public static final void startFlash(int period) {
        // The flash starts at counter 0 with the given period.
        flashing = true;
        flashPeriod = period;
        flashCounter = 0;
    }

    /**
     * The flash lasts 2 x period updates; with period 3 the counter goes 1 to 6 and the flash
     * stops on the 7th update.
     */
    public final void updateFlash() {
        if (flashing) {
            flashCounter++;
            if (flashCounter > flashPeriod << 1) {
                flashCounter = 0;
                flashing = false;
            }
        }
    }

    public final void drawFlash(Graphics g) {
        // White below the 50-px top band on frames where the counter is a multiple of the period,
        // such as 3 and 6 for period 3.
        if (flashing && flashCounter % flashPeriod == 0) {
            g.setClip(0, 50, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 50, screenWidth, screenHeight);
        }
    }

    public static final void startShake(int step, int count) {
        // Saves cameraY so the shake can end exactly where it began.
        shakeStep = step;
        shakeRemain = count;
        shakeActive = true;
        shakeBaseY = cameraY;
    }

    /**
     * Adds step and then flips its sign, so step 3 with count 4 moves cameraY +3, back, +3, back;
     * afterwards the saved value is restored.
     */
    public static final void updateShake() {
        if (shakeActive) {
            if (shakeRemain > 0) {
                shakeRemain--;
                cameraY += shakeStep;
                shakeStep = -shakeStep;
                return;
            }
            shakeActive = false;
            cameraY = shakeBaseY;
        }
    }

    /**
     * Returns -1 if a row already holds this enemy entry. Otherwise it claims the first free row
     * (column 0 == -1), marks the entry spawned, copies its mode (enemyInfo +2) and count (+3),
     * and activates the row. With no free row it returns -1 and the entry is retried next frame,
     * since its flag stays 0.
     */
    public static final int allocSpawn(int enemyIndex) {
        for (int i = 0; i < spawnTable.length; i++) {
            if (spawnTable[i][3] == enemyIndex) {
                return -1;
            }
        }
        for (int i = 0; i < spawnTable.length; i++) {
            if (spawnTable[i][0] == -1) {
                spawnedFlags[enemyIndex] = 1;
                spawnTable[i][3] = enemyIndex;
                spawnTable[i][1] = Enemy.enemyInfo[enemyIndex * Enemy.enemyInfoSkipCount + 2];
                spawnTable[i][2] = Enemy.enemyInfo[enemyIndex * Enemy.enemyInfoSkipCount + 3];
                spawnTable[i][0] = 0;
                return i;
            }
        }
        return -1;
    }

    /**
     * Row columns are state, mode, remaining count, enemy entry and tracked slot. Mode 0 never
     * spawns. Mode 1 spawns one enemy at a time while the count lasts and frees the row at 0. Mode
     * 2 respawns whenever its enemy is gone, lowers the count only on the first spawn, and is
     * never freed here.
     */
    public final void runSpawn(int entry) throws Exception {
        switch (spawnTable[entry][1]) {
            case 0:
                return;
            case 1:
                {
                    // Count 2 means spawn, wait for that enemy to go, spawn again, then free the
                    // row.
                    if (spawnTable[entry][2] > 0) {
                        if (spawnTable[entry][4] < 0) {
                            int free;
                            if ((free = findFreeSlot(enemies)) >= 0) {
                                spawnTable[entry][4] = free;
                                spawnEnemy(free, spawnTable[entry][3]);
                                spawnTable[entry][2]--;
                                return;
                            }
                            break;
                        }
                        int free;
                        // Later spawns wait for the tracked enemy to be inactive and for a free
                        // pool slot.
                        if (!enemies[spawnTable[entry][4]].isActive() && (free = findFreeSlot(enemies)) >= 0) {
                            spawnTable[entry][4] = free;
                            spawnEnemy(free, spawnTable[entry][3]);
                            spawnTable[entry][2]--;
                            return;
                        }
                        break;
                    }
                    // Count exhausted: frees the row. The last enemy may still be alive, and
                    // pendingSpawns still counts it.
                    spawnTable[entry][0] = -1;
                    spawnTable[entry][4] = -1;
                    return;
                }
            case 2:
                {
                    if (spawnTable[entry][4] < 0) {
                        int free;
                        if ((free = findFreeSlot(enemies)) >= 0) {
                            spawnTable[entry][4] = free;
                            spawnEnemy(free, spawnTable[entry][3]);
                            spawnTable[entry][2]--;
                            return;
                        }
                        break;
                    }
                    int free;
                    if (!enemies[spawnTable[entry][4]].isActive() && (free = findFreeSlot(enemies)) >= 0) {
                        spawnTable[entry][4] = free;
                        spawnEnemy(free, spawnTable[entry][3]);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * For each entry not yet spawned, calls allocSpawn once the view's right edge plus the camera
     * speed reaches the entry's x (enemyInfo +9); cameraX 300 moving 4 px reaches 624. Nothing
     * triggers during transitions or after the world is marked cleared.
     */
    public static final void checkSpawns() throws Exception {
        if (sceneClears[worldIndex] != -1) {
            for (int i = 0; i < Enemy.enemyInfo.length / Enemy.enemyInfoSkipCount; i++) {
                if (cameraX + screenWidth + Math.abs(cameraSpeedX) >= Enemy.enemyInfo[i * Enemy.enemyInfoSkipCount + 9] && !transitionOut && !transitionIn && spawnedFlags[i] == 0) {
                    allocSpawn(i);
                }
            }
        }
    }

    /**
     * Hits every active enemy with a record of the player's x, y, z, facing and experience plus
     * the value 1, and puts it in state 4. killAll zeroes health first; revivePlayer passes false.
     */
    public static final void knockDownEnemies(boolean killAll) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                if (killAll) {
                    enemies[i].setHp(0);
                }
                int[] info = new int[8];
                info[0] = player.xPos;
                info[1] = player.yPos;
                info[2] = player.zPos;
                info[3] = player.facing;
                info[4] = player.experience;
                info[5] = 1;
                enemies[i].hitData = info;
                enemies[i].wasHit = true;
                enemies[i].setState(4);
            }
        }
    }

    public final int countEnemies() {
        // Counts active enemies; updatePlaying stores the result in pendingSpawns.
        int count = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                count++;
            }
        }
        return count;
    }

    public static final boolean hasPendingSpawn() {
        // True while any spawn row is active, including mode-2 rows that keep respawning.
        for (int i = 0; i < spawnTable.length; i++) {
            if (spawnTable[i][0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * First inactive object or -1. Pool entries must be non-null, which initScene ensures.
     */
    public static final int findFreeSlot(GameObject[] objects) {
        for (int i = 0; i < objects.length; i++) {
            if (!objects[i].isActive()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entry mode (enemyInfo +1): 0 just off the left edge, 1 just off the right edge, 2 at a fixed
     * x with height -200, 3 at a fixed x with y 150 and Enemy.lastIndex reset, 4 at a fixed x with
     * height 0.
     */
    public static final void spawnEnemy(int slot, int enemyIndex) throws Exception {
        int stride = Enemy.enemyInfoSkipCount;
        int spawnX = 0;
        short spawnHeight = 0;
        short spawnY = 0;
        int direction = 0;
        switch (Enemy.enemyInfo[enemyIndex * stride + 1]) {
            case 0:
                spawnX = cameraX - enemies[slot].width;
                spawnHeight = Enemy.enemyInfo[enemyIndex * stride + 5];
                spawnY = Enemy.enemyInfo[enemyIndex * stride + 6];
                break;
            case 1:
                spawnX = cameraX + screenWidth + enemies[slot].width;
                spawnHeight = Enemy.enemyInfo[enemyIndex * stride + 5];
                spawnY = Enemy.enemyInfo[enemyIndex * stride + 6];
                break;
            case 2:
                direction = 0;
                spawnX = Enemy.enemyInfo[enemyIndex * stride + 4];
                spawnHeight = -200;
                spawnY = Enemy.enemyInfo[enemyIndex * stride + 6];
                break;
            case 3:
                Enemy.lastIndex = 0;
                spawnX = Enemy.enemyInfo[enemyIndex * stride + 4];
                spawnHeight = 0;
                spawnY = 150;
                break;
            case 4:
                spawnX = Enemy.enemyInfo[enemyIndex * stride + 4];
                spawnHeight = 0;
                spawnY = Enemy.enemyInfo[enemyIndex * stride + 6];
                break;
            default:
                break;
        }
        // The enemy gets direction 1 when it appears left of the player.
        if (spawnX < player.xPos) {
            direction = 1;
        }
        // Initialised with slot, type (enemyInfo +0), 20, the position, direction and fields +7
        // and +8.
        enemies[slot].init(slot, Enemy.enemyInfo[enemyIndex * stride], 20, spawnX, spawnHeight, spawnY, direction, Enemy.enemyInfo[enemyIndex * stride + 7], Enemy.enemyInfo[enemyIndex * stride + 8]);
        spawnedCount++;
    }

    /**
     * Once no enemy is live, no row is active and every entry has been spawned, places each exit
     * rectangle of the level (x, y, width, height, target; 5 ints) into a free exit slot. It runs
     * every frame from exitIndex 0, so with one slot only the first rectangle appears until that
     * exit is reset.
     */
    public static final void spawnExits() {
        if (pendingSpawns <= 0 && !hasPendingSpawn() && spawnedCount >= totalEnemies) {
            int count = PickupObject.rects[worldIndex][PickupObject.shapes[worldIndex][MapRenderer.levelIndex]].length / 5;
            if (exitIndex < count) {
                do {
                    int free;
                    if ((free = findFreeSlot(exits)) != -1) {
                        int exitX = PickupObject.rects[worldIndex][PickupObject.shapes[worldIndex][MapRenderer.levelIndex]][exitIndex * 5 + 0];
                        int exitY = PickupObject.rects[worldIndex][PickupObject.shapes[worldIndex][MapRenderer.levelIndex]][exitIndex * 5 + 1];
                        int exitWidth = PickupObject.rects[worldIndex][PickupObject.shapes[worldIndex][MapRenderer.levelIndex]][exitIndex * 5 + 2];
                        int exitHeight = PickupObject.rects[worldIndex][PickupObject.shapes[worldIndex][MapRenderer.levelIndex]][exitIndex * 5 + 3];
                        int exitTarget = PickupObject.rects[worldIndex][PickupObject.shapes[worldIndex][MapRenderer.levelIndex]][exitIndex * 5 + 4];
                        exits[free].spawn(exitX, exitY, exitWidth, exitHeight, exitTarget);
                    }
                    exitIndex++;
                } while (exitIndex < count);
                exitIndex = 0;
            }
        }
    }

    /**
     * Acts only in the world's boss scene (world 1 level 2 is scene 5), with no live enemies and
     * the world marked cleared. After 30 frames, the last boss scene (24) goes to name entry;
     * otherwise the player's landing check must report posed before the next-world screen opens.
     */
    public static final void checkSceneClear() {
        int[] bossScenes = {2, 5, 8, 12, 16, 20, 24, 28};
        if (worldScenes[worldIndex][levelIndex] == bossScenes[worldIndex] && pendingSpawns <= 0 && sceneClears[worldIndex] == -1) {
            if (spawnDelay >= 30) {
                if (worldScenes[worldIndex][levelIndex] != bossScenes[6]) {
                    player.checkLanding();
                    if (player.posed) {
                        changeGameState(6);
                    }
                } else {
                    changeGameState(8);
                }
            }
            // spawnDelay keeps counting, so the check repeats every frame until the state changes.
            spawnDelay++;
        }
    }

    public static final void resetSpawnDelay() {
        spawnDelay = 0;
    }

    // 关卡开头与首领关的剧情触发
    public static final void updateEvents() {
        // Once Enemy.paused has lasted 20 frames, the dialog flags clear, the dialog screen opens
        // for eventId and the pause ends.
        if (Enemy.paused) {
            Enemy.pauseTimer++;
            if (Enemy.pauseTimer >= 20) {
                eventActive = false;
                dialogActive = false;
                changeGameState(7);
                Enemy.paused = false;
                Enemy.pauseTimer = 0;
            }
        }
        // Level-start events: on level 0 of world w, while the view is still within the first
        // screen width, eventActive is set and sceneEventState is 0, enemies pause and eventId
        // becomes 2w.
        if (worldIndex == 0 && levelIndex == 0) {
            if (cameraX <= screenWidth && eventActive && sceneEventState == 0) {
                sceneEventState = 1;
                Enemy.paused = true;
                eventActive = false;
                eventId = 0;
            }
        } else if (worldIndex == 1 && levelIndex == 0) {
            if (cameraX <= screenWidth && eventActive && sceneEventState == 0) {
                sceneEventState = 1;
                Enemy.paused = true;
                eventActive = false;
                eventId = 2;
            }
        } else if (worldIndex == 2 && levelIndex == 0) {
            if (cameraX <= screenWidth && eventActive && sceneEventState == 0) {
                sceneEventState = 1;
                Enemy.paused = true;
                eventActive = false;
                eventId = 4;
            }
        } else if (worldIndex == 3 && levelIndex == 0) {
            if (cameraX <= screenWidth && eventActive && sceneEventState == 0) {
                sceneEventState = 1;
                Enemy.paused = true;
                eventActive = false;
                eventId = 6;
            }
        } else if (worldIndex == 4 && levelIndex == 0) {
            if (cameraX <= screenWidth && eventActive && sceneEventState == 0) {
                sceneEventState = 1;
                Enemy.paused = true;
                eventActive = false;
                eventId = 8;
            }
        } else if (worldIndex == 5 && levelIndex == 0) {
            if (cameraX <= screenWidth && eventActive && sceneEventState == 0) {
                sceneEventState = 1;
                Enemy.paused = true;
                eventActive = false;
                eventId = 10;
            }
        } else if (worldIndex == 6 && levelIndex == 0) {
            if (cameraX <= screenWidth && eventActive && sceneEventState == 0) {
                sceneEventState = 1;
                Enemy.paused = true;
                eventId = 12;
            }
        } else if (worldIndex == 7 && levelIndex == 0 && cameraX <= screenWidth && eventActive && sceneEventState == 0) {
            sceneEventState = 1;
            Enemy.paused = true;
            eventActive = false;
            eventId = 14;
        }
        // Boss levels (level 2 in worlds 0-2, level 3 in worlds 3-6): while dialogActive is set,
        // enemies pause with eventId 2w + 1, or 12 in world 6. Enemy.cutsceneActive marks the
        // world cleared, which stops spawning and lets checkSceneClear run.
        if (worldIndex == 0 && levelIndex == 2) {
            if (dialogActive) {
                Enemy.paused = true;
                eventId = 1;
            }
            if (Enemy.cutsceneActive) {
                sceneClears[worldIndex] = -1;
                Enemy.cutsceneActive = false;
                return;
            }
        } else if (worldIndex == 1 && levelIndex == 2) {
            if (dialogActive) {
                Enemy.paused = true;
                eventId = 3;
            }
            if (Enemy.cutsceneActive) {
                sceneClears[worldIndex] = -1;
                Enemy.cutsceneActive = false;
                return;
            }
        } else if (worldIndex == 2 && levelIndex == 2) {
            if (dialogActive) {
                Enemy.paused = true;
                eventId = 5;
            }
            if (Enemy.cutsceneActive) {
                sceneClears[worldIndex] = -1;
                Enemy.cutsceneActive = false;
                return;
            }
        } else if (worldIndex == 3 && levelIndex == 3) {
            if (dialogActive) {
                Enemy.paused = true;
                eventId = 7;
            }
            if (Enemy.cutsceneActive) {
                sceneClears[worldIndex] = -1;
                Enemy.cutsceneActive = false;
                return;
            }
        } else if (worldIndex == 4 && levelIndex == 3) {
            if (dialogActive) {
                eventId = 9;
                Enemy.paused = true;
            }
            if (Enemy.cutsceneActive) {
                sceneClears[worldIndex] = -1;
                Enemy.cutsceneActive = false;
                return;
            }
        } else if (worldIndex == 5 && levelIndex == 3) {
            if (dialogActive) {
                eventId = 11;
                Enemy.paused = true;
            }
            if (Enemy.cutsceneActive) {
                sceneClears[worldIndex] = -1;
                Enemy.cutsceneActive = false;
                return;
            }
        } else if (worldIndex == 6 && levelIndex == 3) {
            if (dialogActive) {
                eventId = 12;
                Enemy.paused = true;
            }
            if (Enemy.cutsceneActive) {
                sceneClears[worldIndex] = -1;
                Enemy.cutsceneActive = false;
            }
        }
    }

    /**
     * Walks the scene's trap list (5 ints: x, height, y, type, layout) while the view's right edge
     * has reached the next entry's x. Each entry expands into the points of
     * TrapObject.paths[type][layout], 3 offsets per point, one free trap slot each. Points without
     * a slot are dropped, and the entry still counts as placed.
     */
    public static final void spawnTraps() {
        int debugStep = 0;
        try {
            short scene = worldScenes[worldIndex][levelIndex];
            debugStep = 1;
            if (scene != -1) {
                int count = TrapObject.slots[scene].length / 5;
                if (trapIndex < count) {
                    while (cameraX + screenWidth >= TrapObject.slots[scene][trapIndex * 5]) {
                        int trapType = TrapObject.slots[scene][trapIndex * 5 + 3];
                        System.out.println("Trap.TRAP_POS  =" + TrapObject.slots[0].length);
                        System.out.println("sceneIndex  = " + trapIndex);
                        int layout = TrapObject.slots[scene][trapIndex * 5 + 4];
                        debugStep = 2;
                        for (int i = 0; i < TrapObject.paths[trapType][layout].length / 3; i++) {
                            debugStep = 5;
                            int free;
                            if ((free = findFreeSlot(traps)) == -1) {
                                break;
                            }
                            // A point's position is the entry base plus the path offset; base x
                            // 400 with offset 24 gives 424.
                            int trapX = TrapObject.slots[scene][trapIndex * 5] + TrapObject.paths[trapType][layout][i * 3];
                            debugStep = 7;
                            int trapHeight = TrapObject.slots[scene][trapIndex * 5 + 1] + TrapObject.paths[trapType][layout][i * 3 + 1];
                            int trapY = TrapObject.slots[scene][trapIndex * 5 + 2] + TrapObject.paths[trapType][layout][i * 3 + 2];
                            traps[free].spawn(free, trapType, 0, trapX, trapHeight, trapY, 4);
                            System.out.println("createtrap  succes");
                        }
                        debugStep = 3;
                        trapIndex++;
                        if (trapIndex >= count) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("create trap = " + e + debugStep);
        }
    }

    /**
     * Places every building of the level regardless of the camera, 6 ints per entry (x, height, y,
     * type at 3, variant at 5). When the pool is full it stops and resumes from buildIndex on the
     * next frame.
     */
    public static final void spawnBuildings() {
        if (worldIndex != -1) {
            int count = BuildSprite.placements[worldIndex][levelIndex].length / 6;
            if (buildIndex < count) {
                do {
                    int buildType = BuildSprite.placements[worldIndex][levelIndex][buildIndex * 6 + 3];
                    int free;
                    if ((free = findFreeSlot(buildings)) == -1) {
                        return;
                    }
                    int buildX = BuildSprite.placements[worldIndex][levelIndex][buildIndex * 6];
                    int buildHeight = BuildSprite.placements[worldIndex][levelIndex][buildIndex * 6 + 1];
                    int buildY = BuildSprite.placements[worldIndex][levelIndex][buildIndex * 6 + 2];
                    int variant = BuildSprite.placements[worldIndex][levelIndex][buildIndex * 6 + 5];
                    buildings[free].place(free, buildType, variant, 0, buildX, buildHeight, buildY, 4);
                    System.out.println("createbuild  succes");
                    buildIndex++;
                } while (buildIndex < count);
            }
        }
    }

    /**
     * Rows of 10 ints, each spawned once the view's right edge reaches column 7. The walk stops at
     * the first entry not yet reached, so later rows wait behind it. An entry that finds no free
     * slot is passed over for good.
     */
    public static final void spawnAnimals() {
        if (worldIndex != -1 && AnimalSprite.placements[worldIndex] != null) {
            int length = AnimalSprite.placements[worldIndex].length;
            if (animalIndex < length) {
                do {
                    if (cameraX + screenWidth < AnimalSprite.placements[worldIndex][animalIndex][7]) {
                        return;
                    }
                    int free = findFreeSlot(animals);
                    System.out.println("AnimalInfoCount = " + animalIndex);
                    if (free != -1) {
                        int kind = AnimalSprite.placements[worldIndex][animalIndex][0];
                        int x = AnimalSprite.placements[worldIndex][animalIndex][1];
                        int jump = AnimalSprite.placements[worldIndex][animalIndex][2];
                        int y = AnimalSprite.placements[worldIndex][animalIndex][3];
                        int speedX = AnimalSprite.placements[worldIndex][animalIndex][4];
                        int speedJump = AnimalSprite.placements[worldIndex][animalIndex][5];
                        int speedY = AnimalSprite.placements[worldIndex][animalIndex][6];
                        int animState = AnimalSprite.placements[worldIndex][animalIndex][8];
                        int facing = AnimalSprite.placements[worldIndex][animalIndex][9];
                        animals[free].init(free, kind, animState, x, jump, y, speedX, speedJump, speedY, facing);
                        System.out.println("creat animal succes");
                    }
                    animalIndex++;
                } while (animalIndex < length);
            }
        }
    }

    /**
     * Each frame fills free NPC slots from the scene's list (kind, x, y, z) and rewinds npcIndex,
     * so an NPC that turns inactive is configured again from its placement. Scenes whose linkTable
     * entry is -1 get none.
     */
    public static final void spawnNpcs() {
        short scene = worldScenes[worldIndex][levelIndex];
        if (Npc.linkTable[scene] != -1) {
            int count = Npc.placements[Npc.linkTable[scene]].length / 4;
            if (npcIndex < count) {
                do {
                    int free;
                    if ((free = findFreeSlot(npcs)) != -1) {
                        int kind = Npc.placements[Npc.linkTable[scene]][npcIndex * 4];
                        int x = Npc.placements[Npc.linkTable[scene]][npcIndex * 4 + 1];
                        int y = Npc.placements[Npc.linkTable[scene]][npcIndex * 4 + 2];
                        int z = Npc.placements[Npc.linkTable[scene]][npcIndex * 4 + 3];
                        npcs[free].configure(free, kind, 0, x, y, z);
                    }
                    npcIndex++;
                } while (npcIndex < count);
                npcIndex = 0;
            }
        }
    }

    /**
     * Action 3 resets the spotlight and landing state, returns to the playing screen, starts
     * loading the new world and level, and saves progress.
     */
    public final void handleExit(int action) {
        switch (action) {
            case 3:
                {
                    resetSpotlight();
                    player.approachPhase = 0;
                    spotlightTimer = 0;
                    player.posed = false;
                    Enemy.cutsceneActive = false;
                    sceneEventState = 0;
                    changeGameState(0);
                    changeState(4);
                    GameStorage.saveGame();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Stats reset only on the first scene after gameActive was cleared; every scene then places
     * the player and starts its walk-in.
     */
    private static void initPlayer() throws Exception {
        if (!gameActive) {
            gameActive = true;
            player.resetStats();
        }
        player.visible = true;
        player.setup(0, 0, 0, -28, 0, 250, 1);
        player.startWalkIn();
    }

    public static final void loseLife() {
        // Stops at -1; each loss also shows the lightning effect.
        if (lives >= 0) {
            lives--;
            lightning.show();
        }
    }

    /**
     * Full health, state 0 and a new position; nearby enemies are knocked down without being
     * killed.
     */
    public static final void revivePlayer(int x, int z, int y) throws Exception {
        player.setHp(player.maxHp);
        player.setState(0);
        player.setup(0, 0, 20, x, z, y, 1);
        knockDownEnemies(false);
        System.out.println("relive role,remain life=" + lives);
    }

    /**
     * Must run after worldIndex and levelIndex are final. It resets scene cursors and flags, sizes
     * spawnedFlags from Enemy.enemyInfo, frees every spawn row, places the player and replaces
     * every pool element.
     */
    private static void initScene() throws Exception {
        System.out.println("initscene  ===================");
        trapIndex = 0;
        buildIndex = 0;
        animalIndex = 0;
        npcIndex = 0;
        exitIndex = 0;
        cutsceneActive = false;
        shopRequested = false;
        dialogActive = false;
        eventActive = false;
        shopOpen = false;
        cameraX = 0;
        cameraY = 0;
        // One flag per enemy entry; 120 values with a stride of 10 give 12 entries, and
        // totalEnemies becomes 12.
        spawnedFlags = new int[Enemy.enemyInfo.length / Enemy.enemyInfoSkipCount];
        totalEnemies = spawnedFlags.length;
        spawnedCount = 0;
        System.out.println("enemyTotal = " + totalEnemies);
        // Column 0 = -1 marks a free row; column 4 = -1 means no tracked enemy.
        for (int i = 0; i < spawnTable.length; i++) {
            for (int j = 0; j < spawnTable[i].length; j++) {
                spawnTable[i][j] = -1;
            }
        }
        initPlayer();
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Bullet();
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i] = new Npc();
        }
        for (int i = 0; i < traps.length; i++) {
            traps[i] = new TrapObject();
        }
        for (int i = 0; i < buildings.length; i++) {
            buildings[i] = new BuildSprite();
        }
        for (int i = 0; i < goods.length; i++) {
            goods[i] = new GoodsSprite();
        }
        for (int i = 0; i < animals.length; i++) {
            animals[i] = new AnimalSprite();
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i] = new Npc();
        }
        for (int i = 0; i < exits.length; i++) {
            exits[i] = new PickupObject();
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new EffectObject();
        }
        if (inVillage) {
            // Village scripts start from script 0, with one step index per entry of scriptTable[0]
            // (3 ints each).
            ScriptRunner.scriptIndex = 0;
            ScriptRunner.scriptCount = ScriptRunner.scriptTable[0].length / 3;
            ScriptRunner.stepIndex = new int[ScriptRunner.scriptCount];
        }
        if (worldIndex == 4) {
            // Snow is set up only for world 4, matching the snow drawing in drawPlaying.
            SnowEffect.init(60);
        }
        resetSpawnDelay();
        System.gc();
    }

    public static final void loadOtherImages() {
        // Loads only missing entries, so repeated calls reload nothing.
        for (int i = 0; i < otherImages.length; i++) {
            if (otherImages[i] == null) {
                otherImages[i] = ImageUtil.loadImage("/other/" + i + ".png");
            }
        }
    }

    public static final void loadIntroImages() {
        for (int i = 0; i < introImages.length; i++) {
            if (introImages[i] == null) {
                introImages[i] = ImageUtil.loadImage("/intro/" + i + ".png");
            }
        }
    }

    public static final void releaseIntroImages() {
        for (int i = 0; i < introImages.length; i++) {
            if (introImages[i] != null) {
                introImages[i] = null;
            }
        }
    }

    public static final void loadButtonImages() {
        for (int i = 0; i < buttonImages.length; i++) {
            if (buttonImages[i] == null) {
                buttonImages[i] = ImageUtil.loadImage("/button/" + i + ".png");
            }
        }
    }

    public static final void loadMenuImages() {
        for (int i = 0; i < menuImages.length; i++) {
            if (menuImages[i] == null) {
                menuImages[i] = ImageUtil.loadImage("/mainmenu/M" + i + ".png");
            }
        }
    }

    public static final void releaseMenuImages() throws Exception {
        for (int i = 0; i < menuImages.length; i++) {
            // Keeps entry 0, the background shared by the menus.
            if (i != 0) {
                menuImages[i] = null;
            }
        }
    }

    public static final void loadLoadingImages() throws Exception {
        for (int i = 0; i < loadingImages.length; i++) {
            if (loadingImages[i] == null) {
                loadingImages[i] = ImageUtil.loadImage("/load/L" + i + ".png");
            }
        }
    }

    /**
     * Loads HUD, shop, dialog, pause-menu and portrait images, with a System.gc call between
     * groups.
     */
    public static final void loadGameImages() throws Exception {
        loadStatusBarImages();
        System.gc();
        loadShopImages();
        System.gc();
        loadDialogImages();
        System.gc();
        loadGameMenuImages();
        System.gc();
        loadHeadImages();
        System.gc();
        try {
            // A missing special image disables the special display instead of failing the load.
            killImage = ImageUtil.loadImage("/kill.png");
        } catch (Exception e) {
            killImage = null;
            player.specialActive = false;
        }
        System.gc();
    }

    public static final void loadStatusBarImages() throws Exception {
        for (int i = 0; i < statusBarImages.length; i++) {
            if (statusBarImages[i] == null) {
                statusBarImages[i] = ImageUtil.loadImage("/statebar/S" + i + ".png");
            }
        }
        if (forwardImage == null) {
            forwardImage = ImageUtil.loadImage("/forward.png");
        }
    }

    public static final void loadDialogImages() throws Exception {
        for (int i = 0; i < dialogImages.length; i++) {
            if (dialogImages[i] == null) {
                dialogImages[i] = ImageUtil.loadImage("/dialog/D" + i + ".png");
            }
        }
    }

    public static final void loadShopImages() throws Exception {
        for (int i = 0; i < shopImages.length; i++) {
            if (shopImages[i] == null) {
                shopImages[i] = ImageUtil.loadImage("/shop/S" + i + ".png");
            }
        }
    }

    public static final void loadGameMenuImages() throws IOException {
        for (int i = 0; i < gameMenuImages.length; i++) {
            if (gameMenuImages[i] == null) {
                gameMenuImages[i] = ImageUtil.loadImage("/gamemenu/G" + i + ".png");
            }
        }
    }

    public static final void loadHeadImages() throws IOException {
        for (int i = 0; i < headImages.length; i++) {
            if (headImages[i] == null) {
                headImages[i] = ImageUtil.loadImage("/head/H" + i + ".png");
            }
        }
        if (nameImage == null) {
            nameImage = ImageUtil.loadImage("/name/name.png");
        }
    }

    public static final void loadOpeningImages() {
        for (int i = 0; i < openingImages.length; i++) {
            if (openingImages[i] == null) {
                openingImages[i] = ImageUtil.loadImage("/open/" + i + ".png");
            }
        }
    }

    public static final void releaseOpeningImages() {
        for (int i = 0; i < openingImages.length; i++) {
            if (openingImages[i] != null) {
                openingImages[i] = null;
            }
        }
    }

    public static final void loadSceneImages() {
        for (int i = 0; i < sceneImages.length; i++) {
            if (sceneImages[i] == null) {
                sceneImages[i] = ImageUtil.loadImage("/scene/S" + i + ".png");
            }
        }
    }

    public static final void loadRoleImages() {
        for (int i = 0; i < roleImages.length; i++) {
            if (roleImages[i] == null) {
                roleImages[i] = ImageUtil.loadImage("/role/R" + i + ".png");
            }
        }
    }

    public static final void releaseHelpImage() {
        int[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 3, 8};
        if (helpImage != null) {
            helpImage = null;
        }
    }

    // 开始一段对话，每段前两位数字为说话者头像编号
    public static final void startDialog(int id, String text) {
        // Takes the first segment; its first two characters are parsed as a speaker number from 0
        // to 12 and removed. '03Hello\f00Bye' sets speaker 3 and types 'Hello', leaving '00Bye'
        // for advanceDialog.
        dialogActive = true;
        eventActive = true;
        eventId = id;
        dialogText = text;
        dialogCurrentText = nextDialogSegment();
        for (int i = 0; i < headImages.length + 1; i++) {
            if (Integer.parseInt(dialogCurrentText.substring(0, 2)) == i) {
                dialogSpeaker = i;
                dialogCurrentText = dialogCurrentText.substring(2);
                return;
            }
        }
    }

    /**
     * A first press completes the current page. Further presses turn pages, then load the next
     * segment, and after the last segment end the dialog, unpause enemies and return to play.
     */
    public static final void advanceDialog() {
        int debugStep = 0;
        try {
            if (!dialogActive && !eventActive) {
                return;
            }
            if (!dialogPageEnd) {
                if (dialogLineCount <= dialogLinesPerPage * (dialogPage + 1)) {
                    dialogLineIndex = dialogLineCount - 1;
                } else {
                    dialogLineIndex = (dialogPage + 1) * dialogLinesPerPage - 1;
                }
                debugStep = 1;
                dialogCharIndex = dialogLines[dialogLineIndex].length();
                return;
            }
            // Another page exists while page < lineCount / linesPerPage.
            if (dialogLineCount != -1 && dialogPage < dialogLineCount / dialogLinesPerPage) {
                dialogPage++;
                dialogPageEnd = false;
            }
            // Lines remain, so drawTypedText continues on the new page.
            if (dialogLineIndex != dialogLineCount - 1) {
                return;
            }
            if (!isDialogFinished()) {
                dialogCurrentText = nextDialogSegment();
                for (int i = 0; i < headImages.length + 1; i++) {
                    if (Integer.parseInt(dialogCurrentText.substring(0, 2)) == i) {
                        dialogSpeaker = i;
                        dialogCurrentText = dialogCurrentText.substring(2);
                        break;
                    }
                }
            } else {
                dialogCurrentText = null;
                dialogActive = false;
                eventActive = false;
                Enemy.paused = false;
                changeGameState(0);
            }
            debugStep = 3;
            // Clears the wrapped lines so drawTypedText rewraps the next segment.
            resetDialog();
        } catch (Exception e) {
            System.out.println("dialog  error = " + e + debugStep);
        }
    }

    public static final void drawDialog(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Two text boxes; speaker 0 uses the top one and other speakers the bottom one.
        g.drawImage(dialogImages[0], 43, 4, 20);
        g.drawImage(dialogImages[0], 2, 190, 20);
        if (dialogSpeaker == 0) {
            drawTypedText(g, dialogCurrentText, 45, 6, 2, screenWidth - 50, 0, 0, 16773120);
        } else {
            // Other speakers' text sits two font heights plus 11 px above the bottom edge, with
            // the portrait at (280, 194).
            drawTypedText(g, dialogCurrentText, 4, screenHeight - font.getHeight() * 2 - 11, 2, screenWidth - 50, 0, 0, 16773120);
        }
        if (dialogSpeaker != 0) {
            g.drawImage(headImages[dialogSpeaker - 1], 280, 194, 20);
        }
    }

    // 取出下一段以换页符分隔的对话
    public static final String nextDialogSegment() {
        // Empty text returns empty; 'A\fB' yields 'A' and then 'B', after which isDialogFinished
        // is true.
        for (int i = 0; i < dialogText.length(); i++) {
            if (dialogText.charAt(i) == '\f') {
                String part = dialogText.substring(0, i);
                dialogText = dialogText.substring(i + 1);
                return part;
            }
            if (i == dialogText.length() - 1) {
                String part = dialogText.substring(0);
                dialogText = "";
                return part;
            }
        }
        return dialogText;
    }

    // 逐字显示文本，mode 1 显示整行，mode 2 显示整页
    public static final void drawTypedText(Graphics g, String text, int x, int y, int pageLines, int maxWidth, int lineGap, int mode, int color) {
        // Keeps its progress in the static dialog fields. It wraps once while dialogLineCount is
        // 0, shows one more character per call, moves to the next line at a line end, and sets
        // dialogPageEnd at the last line of a page or of the text.
        dialogLinesPerPage = pageLines;
        if (dialogLineCount == 0) {
            splitDialogLines(text, font, maxWidth);
        }
        if (mode == 1) {
            dialogCharIndex = dialogLines[dialogLineIndex].length();
        } else if (mode == 2) {
            dialogLineIndex = dialogLinesPerPage - 1 + dialogPage * dialogLinesPerPage;
            if (dialogLineIndex >= dialogLineCount) {
                dialogLineIndex = dialogLineCount - 1;
                dialogCharIndex = dialogLines[dialogLineIndex].length();
            } else {
                dialogCharIndex = dialogLines[dialogLineIndex].length();
            }
        }
        // At a line end, either moves to the next line on this page or marks the page finished;
        // passing the text's end clamps to the last line.
        if (dialogCharIndex >= dialogLines[dialogLineIndex].length()) {
            if (dialogLineIndex < dialogLinesPerPage - 1 + dialogPage * dialogLinesPerPage) {
                dialogLineIndex++;
                dialogCharIndex = 0;
            } else {
                dialogPageEnd = true;
            }
            if (dialogLineIndex >= dialogLineCount) {
                dialogLineIndex = dialogLineCount - 1;
                dialogCharIndex = dialogLines[dialogLineIndex].length();
                dialogPageEnd = true;
            }
        } else {
            dialogCharIndex++;
        }
        String visible = dialogLines[dialogLineIndex].substring(0, dialogCharIndex);
        // An unchanged visible length means typing has stopped; the loading screen uses this to
        // switch to the progress bar.
        if (lastTextLine.length() == visible.length()) {
            textStatus = 1;
        }
        // Earlier lines of the page are drawn in full, then the partial line at row lineIndex %
        // linesPerPage, each over a black shadow one pixel up and left.
        int row = dialogLineIndex % dialogLinesPerPage;
        for (int i = 0; i < row; i++) {
            g.setColor(0);
            g.drawString(dialogLines[i + dialogPage * dialogLinesPerPage], x - 1, y + i * (font.getHeight() + lineGap) - 1, 20);
            g.setColor(color);
            g.drawString(dialogLines[i + dialogPage * dialogLinesPerPage], x, y + i * (font.getHeight() + lineGap), 20);
        }
        g.setColor(0);
        g.drawString(visible, x - 1, y + row * (font.getHeight() + lineGap) - 1, 20);
        g.setColor(color);
        g.drawString(visible, x, y + row * (font.getHeight() + lineGap), 20);
        lastTextLine = visible;
    }

    /**
     * Same wrapping as wrapText, but each line is appended to dialogLines and counted in
     * dialogLineCount.
     */
    public static final void splitDialogLines(String text, Font textFont, int maxWidth) {
        String rest = text;
        int lineLength = 1;
        try {
            while (!rest.equals("")) {
                int indexOf;
                if ((indexOf = rest.indexOf("\n")) > 0 && textFont.stringWidth(rest.substring(0, indexOf - 1)) >= maxWidth) {
                    indexOf = -1;
                }
                if (indexOf == -1) {
                    if (lineLength > rest.length()) {
                        indexOf = rest.length();
                    } else {
                        indexOf = lineLength;
                        int step = textFont.stringWidth(rest.substring(0, indexOf)) > maxWidth ? -1 : 1;
                        if (indexOf < rest.length()) {
                            while ((textFont.stringWidth(rest.substring(0, indexOf)) > maxWidth
                                    || textFont.stringWidth(rest.substring(0, indexOf + 1)) <= maxWidth)
                                    && (indexOf += step) != rest.length()) {}
                        }
                    }
                }
                lineLength = indexOf;
                dialogLineCount++;
                dialogLines[dialogLineCount - 1] = rest.substring(0, indexOf);
                if (indexOf == rest.length()) {
                    rest = "";
                    continue;
                }
                if ((rest = rest.substring(indexOf)).substring(0, 1).equals("\n")) {
                    rest = rest.substring(1);
                }
            }
        } catch (Exception e) {
            System.out.println("getSubsection:" + e);
        }
    }

    /**
     * Greedy wrap. A newline ends a line when the text before it fits; otherwise the cut starts at
     * the previous line's length and moves one character at a time until the prefix fits and one
     * more character would not. At 265 px, if 31 characters measure 258 and 32 measure 266, the
     * line gets 31.
     */
    public static final String[] wrapText(String text, Font textFont, int maxWidth) {
        Vector lines = new Vector();
        String rest = text;
        int lineLength = 1;
        try {
            while (!rest.equals("")) {
                int indexOf;
                if ((indexOf = rest.indexOf("\n")) > 0 && textFont.stringWidth(rest.substring(0, indexOf - 1)) >= maxWidth) {
                    indexOf = -1;
                }
                if (indexOf == -1) {
                    // A remainder shorter than the previous line is taken whole.
                    if (lineLength > rest.length()) {
                        indexOf = rest.length();
                    } else {
                        indexOf = lineLength;
                        int step = textFont.stringWidth(rest.substring(0, indexOf)) > maxWidth ? -1 : 1;
                        if (indexOf < rest.length()) {
                            while ((textFont.stringWidth(rest.substring(0, indexOf)) > maxWidth
                                    || textFont.stringWidth(rest.substring(0, indexOf + 1)) <= maxWidth)
                                    && (indexOf += step) != rest.length()) {}
                        }
                    }
                }
                lineLength = indexOf;
                lines.addElement(rest.substring(0, indexOf));
                if (indexOf == rest.length()) {
                    rest = "";
                    continue;
                }
                // A newline directly after a cut is dropped, so the next line does not start
                // empty.
                if ((rest = rest.substring(indexOf)).substring(0, 1).equals("\n")) {
                    rest = rest.substring(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static final boolean isDialogFinished() {
        // The text is finished once nextDialogSegment has consumed all of it.
        if (dialogText.equals("")) {
            return true;
        }
        return false;
    }

    public static final void resetDialog() {
        // Clears the typewriter state and replaces dialogLines with a fresh 20-slot array.
        dialogLinesPerPage = 0;
        dialogPage = 0;
        dialogLineIndex = 0;
        dialogCharIndex = 0;
        dialogPageEnd = false;
        dialogLineCount = 0;
        dialogLines = null;
        dialogLines = new String[20];
        System.gc();
    }

    public static final void startFadeIn() {
        // Fade-in starts fully black.
        transitionIn = true;
        fadeAlpha = 255;
    }

    /**
     * Black overlay at fadeAlpha over the top height rows. Fading in lowers alpha by 25 per frame,
     * from 255 to 5 in ten frames, finishing on the eleventh, and then clears both transition
     * flags. Fading out keeps alpha as it is.
     */
    private void drawFade(Graphics g, boolean fadingIn, int height) {
        if (fadingIn) {
            fadeAlpha -= 25;
            if (fadeAlpha <= 0) {
                transitionOut = false;
                transitionIn = false;
                fadeAlpha = 0;
            }
        }
        g.setClip(0, 0, screenWidth, height);
        g.drawRGB(fadePixels(), 0, screenWidth, 0, 0, screenWidth, height, true);
    }

    public static final int[] fadePixels() {
        // Allocates a new 320 x 240 = 76,800-int buffer on every call.
        int[] pixels = new int[screenWidth * screenHeight];
        for (int i = 0; i < screenWidth * screenHeight; i++) {
            pixels[i] = fadeAlpha << 24;
        }
        return pixels;
    }

    public final void leaveVillage() {
        // Leaving the village resets progress and reopens the start menu.
        inVillage = false;
        resetProgress();
        changeMenuState(7);
        changeState(3);
    }

    // 圆形聚光灯遮罩：圆外不透明黑色，圆内近乎透明
    private int[] spotlightMask(int radius, int shade) {
        // A square of side 2r. Pixel (row, col) is opaque black (0xFF000000) when its squared
        // distance from (r, r) exceeds r squared, otherwise black at alpha 0x14. r = 70 gives 140
        // x 140 = 19,600 ints.
        int[] pixels = new int[4 * radius * radius];
        for (int i = 0; i < 4 * radius * radius; i++) {
            int row = i / (2 * radius);
            int col = i % (2 * radius);
            if ((radius - row) * (radius - row) + (radius - col) * (radius - col) > radius * radius) {
                pixels[i] = -16777216;
            } else {
                pixels[i] = 335544320;
            }
        }
        return pixels;
    }

    private void resetSpotlight() {
        // Restores radius 120 at offset (0, 40), with the centre at (120, 160).
        spotlightRadius = 120;
        spotlightOffsetX = 0;
        spotlightOffsetY = 40;
    }

    private void shrinkSpotlight() {
        // The radius drops by 2 per call, to a floor of 70, while both offsets rise by 2, which
        // keeps the centre fixed: (0 + 120, 40 + 120) and (2 + 118, 42 + 118) are both (120, 160).
        int previous = spotlightRadius;
        spotlightRadius -= 2;
        if (spotlightRadius <= 70) {
            spotlightRadius = 70;
        }
        if (previous > spotlightRadius) {
            spotlightOffsetX += 2;
            spotlightOffsetY += 2;
        }
        if (previous < spotlightRadius) {
            spotlightOffsetX -= 2;
            spotlightOffsetY -= 2;
        }
    }

    private void drawSpotlightMask(Graphics g) {
        // Draws the mask at its offset, then black rectangles above, left, below and right of the
        // square, so only the circle shows.
        g.drawRGB(spotlightMask(spotlightRadius, 103), 0, spotlightRadius * 2, spotlightOffsetX, spotlightOffsetY, spotlightRadius * 2, spotlightRadius * 2, true);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, spotlightOffsetY);
        g.fillRect(0, 0, spotlightOffsetX, screenHeight);
        g.fillRect(0, spotlightOffsetY + spotlightRadius * 2, screenWidth, screenHeight);
        g.fillRect(spotlightOffsetX + spotlightRadius * 2, 0, screenWidth, screenHeight);
    }

    public final void drawForwardHint(Graphics g) {
        // Steps hintFrame through FireEffect.spawnTable and cuts the rectangle sideOffsets[value -
        // 1] from forwardImage, drawn at the right edge at y 100.
        hintFrame++;
        if (hintFrame >= FireEffect.spawnTable.length) {
            hintFrame = 0;
        }
        ImageUtil.drawClipped(g, FireEffect.sideOffsets[FireEffect.spawnTable[hintFrame][0] - 1][0], FireEffect.sideOffsets[FireEffect.spawnTable[hintFrame][0] - 1][1], FireEffect.sideOffsets[FireEffect.spawnTable[hintFrame][0] - 1][2],
                FireEffect.sideOffsets[FireEffect.spawnTable[hintFrame][0] - 1][3], screenWidth - ImageUtil.widthOf(forwardImage), 100, 0, forwardImage);
    }

    // 0: 向上, 1: 向下, 2: 向右, 3: 向左
    public static final void drawArrow(Graphics g, int x, int y, int direction, int color) {
        // Each arrow is three lines, 1, 3 and 5 px wide, drawn only in the visible blink phase;
        // this method does not advance blinkCounter.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        if (blink(3)) {
            switch (direction) {
                case 0:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x - i, y + i, x + i, y + i);
                    }
                    return;
                case 1:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x - i, y - i, x + i, y - i);
                    }
                    return;
                case 2:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x + i, y - i, x + i, y + i);
                    }
                    return;
                case 3:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x - i, y - i, x - i, y + i);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
