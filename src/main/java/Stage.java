/*
 * Runs the whole game on one canvas: a loop thread reads keys, advances a state machine and
 * repaints about every 90 ms, and paint draws whatever the current state needs. The top-level
 * state moves from logo to start screen, scope intro, press-any-key, hints and menu, then into
 * play. Play, menu and pause each keep their own sub-state, switched through setState,
 * setMenuState, setPlayState and setPauseState, which all clear pending keys. Most screen changes
 * pass through a black fade run by paintFade, and entering play goes through a Loader thread
 * behind a loading screen. During play, static pools of enemies, projectiles, traps and other
 * objects are updated and drawn each frame, enemies come from a slot-based spawner fed by
 * Sprite.spawnData, and the camera follows the player inside the map and scrollLimit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all game state sits in static fields, so other classes such as Player and Sprite can read
 * screenX, scrollLimit, lives and the object pools directly. The constructor enters the logo state
 * and starts the loop thread.
 */
public final class Stage extends Canvas implements Runnable {

    /**
     * Top-level state: 0 logo, 1 start screen, 2 scope intro, 3 press-any-key, 4 hints, 5 menu, 6
     * play, 8 hidden after hideNotify, 9 loading. Both run and paint switch on it every frame.
     */
    private static int state;
    /**
     * Menu sub-state, read while state is 5: 0 main menu, 3 options, 4 help, 5 about, 7 game menu
     * with new game, continue, training and back.
     */
    private static int menuState;
    /**
     * Play sub-state, read while state is 6: 0 playing, 1 diary page, 2 paused, 3 win and
     * epilogue, 4 failed, 6 stage results.
     */
    private static int playState;
    /**
     * Pause sub-state, read while playState is 2: 0 pause menu, 1 task screen, 3 options, 4 help,
     * 6 exit confirmation.
     */
    private static int pauseState;
    /**
     * Index into the per-stage tables sniperStages, checkpoints, diaryIndexByStage, Door.doorData
     * and Trigger.randomTraps. Training sets it to 8 and the intro to 9.
     */
    public static int currentStage = 0;
    public static boolean continueFlag = false;
    /**
     * Spare lives, set to 2 on new game, training, retry and an empty continue. revivePlayer takes
     * one and checkGameOver fails the stage only when the player is dead and this is below zero,
     * so from 2 the stage fails only after revivals have taken it to -1 and the player is down
     * again.
     */
    public static int lives;
    /**
     * False until placePlayer has given the player starting health, stamina, grenades and weapon.
     * resetGame clears it so a new game starts fresh; continue sets it so the loaded stats are
     * kept.
     */
    private static boolean playerReady;
    /**
     * While true, checkStageClear never ends the stage and setPlayState(0) skips Keyboard.save.
     * The game menu's training item sets it; setMenuState(0) clears it.
     */
    static boolean trainingMode;
    static GameUtil util = new GameUtil();
    static Player player = new Player();
    /**
     * Object pools of fixed size. An element is free when its id is -1, see findFreeSlot.
     * initStage replaces every element with a new object, so references kept from an earlier stage
     * no longer point into the pool.
     */
    static Sprite[] enemies = new Sprite[20];
    static Projectile[] projectiles = new Projectile[2];
    static Trigger[] traps = new Trigger[20];
    static Block[] slopes = new Block[5];
    static Hotspot[] buildings = new Hotspot[30];
    static Item[] items = new Item[20];
    static Zone[] zones = new Zone[20];
    static Door[] doors = new Door[3];
    static Crate[] crates = new Crate[10];
    static Mission mission = new Mission();
    Map map = new Map(this);
    static Options options = new Options();
    private Keyboard keyboard = new Keyboard(this);
    /**
     * Bit of the most recent key press, from mapKey. wasPressed consumes it, so one press triggers
     * at most one action, and keyReleased clears it.
     */
    private static int pressedKey;
    /**
     * Bits of all keys currently down, for isHeld and noKeysHeld; keyPressed sets a bit and
     * keyReleased clears it.
     */
    private static int heldKeys;
    /**
     * Bits of every key pressed since the last clearKeys.
     */
    private static int keyHistory;
    /**
     * Highlighted item, shared by the main menu (0 to 4), the game menu (0 to 3) and the pause
     * menu (0 to 3); each screen resets it when it opens.
     */
    private static int menuIndex;
    /**
     * World position of the top-left corner of the play view. Map drawing, spawning, door creation
     * and the scope all measure against it.
     */
    public static int screenX;
    public static int screenY;
    /**
     * Canvas size, used for full-screen drawing, fades and overlays.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Size of the play area, drawn at offset (9, 36) inside the canvas; camera clamping uses
     * these, not the canvas size. 9 + 224 leaves 7 pixels on the right, and 36 + 248 ends at 284,
     * above the lower status bar row.
     */
    public static int viewWidth = 224;
    public static int viewHeight = 248;
    /**
     * Horizontal camera step of the current frame, set to 0 whenever the camera hits a bound. Its
     * absolute value widens the spawn lookahead, so records just ahead of a moving view are taken
     * a frame early.
     */
    public static int scrollDelta;
    /**
     * Condition of run's loop; the main menu's exit item clears it, after which run calls the
     * MIDlet's exit.
     */
    private static boolean running;
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Time of the last state entry, also reset by some sub-states. Logo timing, the diary and
     * epilogue timeouts and the five-second hint period all measure from it.
     */
    private static long stateStartTime;
    /**
     * Counts painted frames and wraps back to 0 after 1000.
     */
    private static int frameCounter;
    /**
     * Screen shake set up by startShake: shakeCount frames of alternating vertical offset, after
     * which screenY returns to shakeBaseY.
     */
    private static boolean shaking;
    private static int shakeAmount;
    private static int shakeCount;
    private static int shakeBaseY;
    /**
     * Loading bar position out of 200, advanced by loadSpeed on each loop while state is 9.
     */
    private static int loadProgress;
    private static int loadSpeed;
    private static int tipIndex;
    /**
     * Wrapped lines of the diary entry for currentStage, built by setState(6) and drawn by
     * paintDiary.
     */
    private static String[] diaryLines;
    private static String[] hintLines;
    /**
     * Diary entry for each stage, three stages per entry: stages 12, 13 and 14 all give entry 4.
     */
    private static short[] diaryIndexByStage;
    private static String[] diaryEntries;
    /**
     * Reset to 0 whenever a stage has no live enemies, or on the sniper stage once it is cleared.
     */
    private static int waveState;
    /**
     * Right world edge that the camera and canMove may reach. It is the full map width except on
     * the sniper stage, where checkpoints can hold it lower.
     */
    public static int scrollLimit;
    // 1 marks a stage played through the sniper scope
    private static final int[] sniperStages;
    /**
     * Next checkpoint of the current stage; only the sniper branch of updatePlay reads and
     * advances it.
     */
    private static int checkpointIndex;
    /**
     * One row per stage of x positions. On the sniper stage each value becomes scrollLimit until
     * the scope centre passes it.
     */
    private static final int[][] checkpoints;
    // per slot: active flag, spawn type, remaining count, record index, enemy index
    private static int[][] spawnSlots;
    /**
     * One entry per spawn record, set to 1 once the record has been taken by a spawn slot or by
     * spawnSpecialEnemies, so no record spawns twice in a stage. initStage rebuilds it to match
     * the current spawn data.
     */
    private static int[] spawnedFlags;
    /**
     * Active enemies, counted after each update; stage clear, wave reset and the sniper
     * auto-scroll read it.
     */
    private static int liveEnemyCount;
    /**
     * Status bar art loaded by loadGameImages. In paintPlay, 0 is the frame, 1 a health segment, 7
     * the digits, 8 the weapon icons, 9 the slot background and 11 the weapon marks.
     */
    private static Image[] statusBarImages;
    /**
     * Images 0 to 4 are the opening frames of the dialog box, 5 the text box, and 6 to 10 the
     * portraits chosen by 6 + dialogPortrait.
     */
    static Image[] dialogImages;
    private static Image winImage;
    /**
     * Distance the epilogue must scroll before the win screen may leave by itself; set in
     * setPlayState(3).
     */
    private static int creditsHeight;
    private static int creditsStartY;
    private static int creditsY;
    private static int creditsSpeed;
    private static String epilogueText;
    private static String[] epilogueLines;
    private static Image failImage;
    private static Image[] finishImages;
    private static Image[] shopImages;
    private int[][] upgradeValues;
    private int[][] upgradeCosts;
    private static Image logoImage;
    private static Image logoImageAlt;
    private static Image[] otherImages;
    private static Image[] mainMenuImages;
    private static Image[] anyKeyImages;
    private static Image[] gameMenuImages;
    private static Image taskIcon;
    private static String[] helpLines;
    private static String[] aboutLines;
    /**
     * Current help page, kept by the paging keys between 0 and helpPageCount − 1.
     */
    private int helpPage;
    private int helpLinesPerPage;
    private int helpMargin;
    private int helpPageCount;
    /**
     * Loop ticks in the intro. introIndex moves on every second tick, so each intro step lasts two
     * loops.
     */
    private static int introTick;
    /**
     * Current intro step. It indexes the pairs of introScopePositions and is compared with
     * introTimes to start each actor.
     */
    private int introIndex;
    /**
     * Intro steps at which actors start: entries 1 and 2 for projectiles 0 and 1, 3 to 5 for
     * enemies 0 to 2, 6 for the white flash.
     */
    private int[] introTimes;
    /**
     * x, y pairs of the scope image's top-left corner, one pair per intro step. Its length / 2 is
     * the number of steps; after the last one the intro moves to the press-any-key screen.
     */
    private int[] introScopePositions;
    /**
     * Intro paths hold x, y and a third value per step, read at the step count since the actor's
     * start time; the third value goes to init on the first step and to setAction when an enemy's
     * animation ends.
     */
    private int[] introPathsA;
    private int[] introPathsB;
    private int[] introPathsC;
    private int[] introPathsD;
    private int[] introPathsE;
    /**
     * Falling prompt image: each painted frame, y grows by anyKeySpeed and the speed drops by
     * anyKeyGravity, until the speed reaches zero.
     */
    private static int anyKeyY;
    private static int anyKeySpeed;
    private static int anyKeyGravity;
    private static int anyKeyHeight;
    private static int anyKeyFrame;
    /**
     * Hint text brightness from 0 to 30, used by blendColor as the mix weight out of 30.
     */
    private static int glowLevel;
    private static int hintIndex;
    /**
     * True while the current hint fades out; when glowLevel reaches 0 the next hint is wrapped and
     * fades in.
     */
    private boolean hintFading;
    /**
     * Pixels the bottom strip on the hint and win screens has moved, growing by 2 each frame; set
     * back to 0 if it ever becomes negative.
     */
    private int scrollOffset;
    /**
     * Drives isBlinkOn; each blinking screen increments it once per frame.
     */
    private static int blinkCounter;
    /**
     * Result of the last Keyboard.load, checked before continuing a saved game.
     */
    private boolean canContinue;
    /**
     * Results screen frames, capped at 10000. The black backdrop and the score appear only after
     * frame 5.
     */
    private static int finishFrame;
    /**
     * Score counted up one per frame on the results screen until it equals score.
     */
    private static int scoreShown;
    /**
     * Frames since the count-up ended, held at 5. At 5 the full rank line and the continue key
     * appear, and updatePlayInput accepts the continue key.
     */
    private static int finishStep;
    static int score;
    /**
     * Row of the rank images shown on the results screen, drawn from GameUtil.random(3) in
     * loadFinishImages.
     */
    private static int rank;
    /**
     * Limits the dark pause overlay to the first five frames of the pause background.
     */
    private static int pauseFadeCounter;
    /**
     * {x, y, width, height} cells of the cursor sheet otherImages[2].
     */
    private short[][] cursorFrames;
    /**
     * Each row is one part of four values: a value printed only in the missing-image message, a
     * 1-based cell of cursorFrames with negative meaning mirrored, and an x and y offset.
     */
    private short[][] cursorAnimations;
    /**
     * Order in which cursorAnimations rows are shown; advanceCursor steps through it.
     */
    private int[] cursorSequence;
    private int cursorStep;
    private int optionsIndex;
    private int exitIndex;
    /**
     * State to restore after the hidden screen, -1 when none is pending.
     */
    private int stateBeforeHide;
    /**
     * True while updateVerticalScroll moves the camera toward the next stop. scrollTargetY is the
     * camera y it returns; scrollDirection is 0 up, 1 down, -1 idle.
     */
    private boolean verticalScrolling;
    private int scrollTargetY;
    private int scrollDirection;
    private int scrollSpeed;
    /**
     * Frame-by-frame pause toggled with keys 1 and 3 held plus fire; debugStep lets exactly one
     * frame run.
     */
    private boolean debugPaused;
    private boolean debugStep;
    /**
     * Door records of the current stage already handled by createDoors; initStage resets it to 0.
     */
    private static int doorInfoCount;
    /**
     * Frames the stage-clear condition has held; the stage ends once it reaches 20 with no dialog
     * open.
     */
    private static int stageClearCounter;
    /**
     * Remaining dialog text after the segment in dialogLine; nextDialogSegment cuts segments off
     * its front.
     */
    private static String dialogText;
    /**
     * Current segment with its leading portrait digit removed.
     */
    private static String dialogLine;
    /**
     * Lines per dialog page, set to 2 by drawDialogText; it is 0 between loading a new segment and
     * the next draw.
     */
    private static int dialogLinesPerPage;
    private static int dialogPage;
    /**
     * Line being typed, an index into dialogLines; dialogChars is how many of its characters show.
     */
    private static int dialogRow;
    private static int dialogChars;
    /**
     * True once the last row of the current page is fully typed; fire then turns the page or moves
     * to the next segment.
     */
    private static boolean dialogPageDone;
    /**
     * Number of wrapped lines of dialogLine; 0 makes drawDialogText wrap the segment again.
     */
    private static int dialogLineCount;
    /**
     * Wrap buffer with room for 20 lines, replaced for each new segment.
     */
    private static String[] dialogLines;
    private static int dialogPortrait;
    /**
     * True while a dialog is open; play input then drives the dialog instead of the player, unless
     * a scripted entry is running.
     */
    static boolean dialogActive;
    static boolean dialogShown;
    /**
     * Step of the open animation, 0 to 13; paintPlay advances it and holds it at 13.
     */
    private static int dialogFrame;
    /**
     * True only on frames where the text box is fully open, so fire does nothing during the open
     * animation.
     */
    private static boolean dialogReady;
    /**
     * State to enter when the running fade-out reaches full black; -1 when none.
     */
    private static int pendingState;
    private static boolean fadingOut;
    private static boolean fadingIn;
    /**
     * Alpha of the black fade layer, stepped by 20 on each painted frame.
     */
    private static int fadeAlpha;
    /**
     * Canvas-sized translucent black pixels drawn over the frozen play picture for pause, failure
     * and results.
     */
    private static int[] overlayPixels;
    /**
     * Copies of the sniper stage's triggered spawn records, recordSize values each;
     * specialEnemyUsed marks the records already sent in.
     */
    private static int[] specialEnemyData;
    private static int[] specialEnemyUsed;
    private static int specialEnemyCount;
    /**
     * Frames until the next sniper-stage enemy may appear.
     */
    private static int specialEnemyDelay;
    /**
     * Scope centre in world coordinates, kept inside the view; a shot hits enemies whose bounds
     * contain it.
     */
    private static int sniperX;
    private static int sniperY;
    private static int sniperWidth;
    private static int sniperHeight;
    /**
     * Scope speed per frame, growing by 1 for each held frame up to 8 in either direction.
     */
    private static int sniperSpeedX;
    private static int sniperSpeedY;
    /**
     * Makes the next paint fill the view white once, right after a shot.
     */
    private static boolean sniperFlash;
    /**
     * Frames of upward kick after a shot: the scope is drawn this many pixels higher, so it jumps
     * 6 pixels and settles back one per frame.
     */
    private static int sniperRecoil;

    static {
        // Starting loading speed; run restores 10 after each completed load.
        loadSpeed = 10;
        diaryIndexByStage = new short[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7};
        diaryEntries = new String[]{"28 октября 1941г.\nОчень холодная погода. Был получен приказ добраться в город до рассвета, устраняя на пути большие силы противника. Можно себе представить, как трудно это сражение. Я надеюсь, что нам будет сопутствовать удача.",
                "6 мая 1942г.\nСолнечная погода, очень тепло. Разведка доложила, что силы противника сегодня будут проходить здесь, руководство дало команду определить сколько их пришло. На сегодня война уже унесла 132 тысячи жизней.",
                "15 июня 1942г.\nИдёт небольшой дождь. Большая влажность. Япония заявила, что в будущем будет использовать химическое оружие. Это может привести к фатальным событиям, мы нашли склады противника. Приказ уничтожить.",
                "4 июля 1942г.\nПасмурная погода. Давление со стороны Восходящего Солнца. Мы должны взорвать аэропорт противника, для меня это первое задание такого масштаба. Огромное волнение и нервозность. Я уверен в своих силах.",
                "20 августа 1942г.\nСолнечная погода. Японская агентура отправила секретный документ в город Нанкин. Мной получено задание добыть эти документы. Это мой первый визит в город, но к сожалению я не могу обследовать весь город.",
                "10 сентября 1942г.\nБольшая облачность. Захвачен наш корреспондент. Моя задача сделать все возможное для его спасения. По сведениям разведки нужно три ключа, чтобы открыть его, эта операция очень сложная. Я уверен что справлюсь.",
                "11 октября 1942г.\nСухая погода. Автобатальон Японии, доставка груза вдоль линии фронта. Получен приказ по отсечению  и уничтожению техники врага. Товарищи там есть говяжие консервы, я вновь захватил с собой хороший пистолет.",
                "1 февраля 1943г.\nСильная метель. Война подходит к концу. Но до сих пор группы японцев делают вылазки, моя задача уничтожить японского генерала Исихара. Я видел, этого японского командующего армии, я должен убить его."};
        waveState = 0;
        scrollLimit = 0;
        // Only entry 14 is 1, so updatePlay's stage-14 branch and the scope drawing in paintPlay
        // apply to the same stage.
        sniperStages = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        checkpointIndex = 0;
        // Every row is {0, 1200} except stage 14's {0, 300}. The first value 0 is passed on the
        // first frame, since the scope starts at x 112.
        checkpoints = new int[][]{{0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200},
                {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 300}, {0, 1200}, {0, 1200},
                {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}};
        // Five spawner slots; initStage fills every field with -1 before a stage runs.
        spawnSlots = new int[5][5];
        liveEnemyCount = 0;
        statusBarImages = new Image[12];
        dialogImages = new Image[11];
        creditsSpeed = 1;
        epilogueText = "Хэйлунцзян был ликвидирован, Райнхарт Чарльз вернулся в деревню, сельские жители всретили его как героя, но если в очередной раз будет угроза миру, он, не колеблясь, выйдет вперёд.";
        finishImages = new Image[4];
        shopImages = new Image[16];
        logoImage = null;
        logoImageAlt = null;
        otherImages = new Image[8];
        mainMenuImages = new Image[13];
        anyKeyImages = new Image[8];
        gameMenuImages = new Image[4];
        taskIcon = null;
        helpLines = null;
        aboutLines = null;
        introTick = -1;
        anyKeyY = 0;
        anyKeySpeed = 0;
        anyKeyGravity = 0;
        anyKeyHeight = 0;
        anyKeyFrame = 0;
        score = 0;
        rank = 0;
        pauseFadeCounter = 0;
        stageClearCounter = 0;
        dialogRow = 0;
        dialogChars = 0;
        // Capacity of 20 wrapped dialog lines.
        dialogLines = new String[20];
        // No portrait until the first segment is read.
        dialogPortrait = -1;
        pendingState = -1;
        specialEnemyCount = 0;
        specialEnemyDelay = 0;
    }

    public Stage() {
        upgradeValues = new int[][]{{5, 8, 12, 21, 25, 30, 40, 49, 55}, {10, 20, 30, 40, 50, 60, 70, 80, 90}};
        upgradeCosts = new int[][]{{1000, 1300, 1700, 2400, 3100, 3800, 4600, 5200, 5800},
                {800, 1100, 1400, 1900, 2400, 2800, 3200, 3600, 4000}};
        helpPage = 0;
        helpLinesPerPage = 0;
        helpMargin = 40;
        introIndex = -1;
        introTimes = new int[]{20, 23, 34, 47, 62, 79, 95};
        introScopePositions = new int[]{85, 190, 80, 190, 75, 190, 70, 190, 65, 190, 70, 190, 75, 190, 80, 190, 85, 190, 90, 190, 95,
                190, 100, 190, 80, 190, 60, 190, 40, 190, 20, 190, 0, 190, -20, 190, -30, 190, -40, 190, -50, 190, -40,
                190, -30, 190, -20, 190, -10, 190, 0, 190, 10, 190, 20, 190, 30, 190, 40, 190, 50, 190, 60, 190, 60,
                190, 50, 190, 40, 190, 30, 190, 30, 190, 30, 190, 30, 190, 40, 190, 40, 190, 40, 190, 30, 190, 20, 190,
                10, 190, 0, 190, 0, 190, 10, 190, 20, 190, 30, 190, 40, 190, 50, 190, 60, 190, 70, 190, 80, 190, 90,
                190, 100, 190, 120, 190, 130, 190, 140, 190, 120, 190, 110, 190, 100, 190, 110, 190, 120, 190, 130, 190,
                140, 190, 150, 190, 160, 190, 170, 190, 180, 190, 170, 190, 160, 190, 150, 190, 140, 190, 130, 190, 120,
                190, 110, 190, 100, 190, 90, 190, 80, 190, 70, 190, 60, 190, 70, 190, 80, 190, 84, 190, 84, 190, 84,
                190, 84, 185, 84, 180, 84, 175, 84, 170, 84, 170, 84, 170, 84, 160, 84, 162, 84, 164, 84, 168, 84, 170};
        introPathsA = new int[]{0, 247, 0, 15, 247, 0, 30, 247, 0, 45, 247, 0, 60, 247, 0, 75, 247, 0, 90, 247, 0, 105, 247, 0};
        introPathsB = new int[]{45, 247, 0, 55, 247, 0, 65, 247, 0, 75, 247, 0, 85, 247, 0};
        introPathsC = new int[]{20, 247, 1, 33, 247, 1, 46, 247, 1, 59, 247, 1, 72, 247, 1, 85, 247, 1, 98, 247, 1, 111, 247, 1,
                124, 247, 1, 137, 247, 1, 150, 247, 1, 160, 247, 1};
        introPathsD = new int[]{130, 247, 1, 140, 247, 1, 150, 247, 1, 160, 247, 1, 170, 247, 1, 180, 247, 1, 190, 247, 1, 200,
                247, 1, 210, 247, 1, 220, 247, 1};
        introPathsE = new int[]{70, 247, 1, 70, 247, 1, 80, 247, 1, 90, 247, 1, 100, 247, 1, 110, 247, 1, 120, 247, 1, 120, 247,
                0, 120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247,
                0};
        // Starts true; only the continue item of the game menu changes it.
        canContinue = true;
        cursorFrames = new short[][]{{0, 0, 5, 16}, {5, 0, 12, 16}, {17, 0, 16, 16}};
        cursorAnimations = new short[][]{{0, 1, -2, -16}, {0, 2, -7, -16}, {0, 3, -8, -16}, {0, -2, -5, -16}};
        cursorSequence = new int[]{0, 1, 2, 3};
        cursorStep = 0;
        optionsIndex = 0;
        exitIndex = 0;
        stateBeforeHide = -1;
        scrollTargetY = 0;
        scrollDirection = -1;
        scrollSpeed = 8;
        options.init();
        Ui.setCanvas(this);
        // State 0 takes setState's default branch, so logo and shared images load here, before the
        // loop thread starts.
        setState(0);
        startThread();
        Mission.init();
        setFullScreenMode(true);
    }

    /**
     * running is set before the thread starts, so the new thread's loop condition already holds.
     */
    private void startThread() {
        System.out.println("<start thread>");
        running = true;
        new Thread(this).start();
    }

    /**
     * States 2 to 5 are entered only when the fade-out finishes, so the old screen keeps painting
     * for 13 frames (alpha 0, 20, … 260). State 6 shows the loading screen while a Loader thread
     * runs, and run enters the target state once both the bar and the loader finish. Other states
     * are entered at once. Pending keys are cleared in every case, so nothing pressed before the
     * change carries over.
     */
    public final void setState(int newState) {
        try {
            switch (newState) {
                case 2:
                case 3:
                case 4:
                case 5: {
                    // fade to black first, the state is entered when the fade ends
                    pendingState = newState;
                    fadingIn = false;
                    fadingOut = true;
                    fadeAlpha = 0;
                    break;
                }
                case 6: {
                    // A second request while Loader is still running is ignored, which also leaves
                    // diaryLines as they are.
                    if (!Loader.loading) {
                        Loader loader = new Loader(this);
                        Loader.targetState = newState;
                        Loader.loading = true;
                        new Thread(loader).start();
                        // Every enabled track is stopped before loading; enterState(6) starts the
                        // in-game track when the load ends.
                        for (int index = 0; index < options.enabled.length; index++) {
                            if (options.enabled[index]) {
                                options.stop(index, false);
                            }
                        }
                        // state is set without enterState, so the loading screen shows at once and
                        // stateStartTime is left as it was.
                        state = 9;
                        tipIndex = GameUtil.random(GameUtil.tips.length);
                        // The diary entry for the stage being loaded is wrapped now, 80 pixels
                        // narrower than the screen, so the diary page can show it once play
                        // starts. Stage 5 gives entry diaryIndexByStage[5] = 1.
                        diaryLines = splitLines(diaryEntries[diaryIndexByStage[currentStage]], font, screenWidth - 80);
                    }
                    break;
                }
                default: {
                    enterState(newState);
                    break;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        clearKeys();
    }

    /**
     * Does the entry work for a state: records the entry time, sets state and loads or resets what
     * that screen needs. Called directly by setState for states without a fade, by paintFade when
     * a fade-out completes, and by run when loading ends.
     */
    private static void enterState(int newState) {
        stateStartTime = System.currentTimeMillis();
        state = newState;
        switch (newState) {
            case 0: {
                try {
                    // A failed logo load is printed and the state still runs.
                    logoImage = GameUtil.loadImage("/logo.png");
                    logoImageAlt = GameUtil.loadImage("/logo1.png");
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // Images are loaded only where the slot is empty, so re-entering the logo state
                // does not reload them.
                for (int j = 0; j < otherImages.length; j++) {
                    if (otherImages[j] == null) {
                        otherImages[j] = GameUtil.loadImage("/other/" + j + ".png");
                    }
                }
                loadMenuImages();
                loadAnyKeyImages();
                // The entry time is taken again after loading, so load time does not shorten the
                // four-second logo timing in paint.
                stateStartTime = System.currentTimeMillis();
                return;
            }
            case 1: {
                initIntro();
                return;
            }
            case 2: {
                startFadeIn();
                return;
            }
            case 3: {
                startFadeIn();
                anyKeyFrame = 0;
                // The prompt image starts from anyKeyY with a target height of (320 × 4) / 6 = 213
                // pixels and gravity 10; the starting speed comes from GameUtil.jumpSpeed(10,
                // 213), and paintAnyKey lowers it by 10 each frame.
                anyKeyHeight = (screenHeight << 2) / 6;
                anyKeyGravity = 10;
                anyKeySpeed = GameUtil.jumpSpeed(anyKeyGravity, anyKeyHeight);
                return;
            }
            case 4: {
                stateStartTime = System.currentTimeMillis();
                startFadeIn();
                // The current hint is wrapped 40 pixels narrower than the screen; hintIndex keeps
                // its value, so the hint screen continues where it was.
                hintLines = splitLines(GameUtil.hints[hintIndex], font, screenWidth - 40);
                return;
            }
            case 5: {
                startFadeIn();
                // Entering the menu ends any game session: resetPlay closes dialogs and resets the
                // mission, and the GameUtil caches are released before System.gc so the collector
                // can reclaim them.
                resetPlay();
                GameUtil.pixelCache = null;
                GameUtil.imageCache = null;
                System.gc();
                loadMenuImages();
                // Menu music starts if enabled and the in-game track is stopped.
                if (options.enabled[0]) {
                    options.play(0);
                }
                if (options.enabled[1]) {
                    options.stop(1, false);
                    return;
                }
                break;
            }
            case 6: {
                GameUtil.pixelCache = null;
                GameUtil.imageCache = null;
                // The results-screen counters are reset here so each new stage starts its results
                // from zero.
                finishFrame = 0;
                scoreShown = 0;
                finishStep = 0;
                System.gc();
                // The menu track stops and the in-game track starts if enabled.
                if (options.enabled[0]) {
                    options.stop(0, false);
                }
                if (options.enabled[1]) {
                    options.play(1);
                }
                startFadeIn();
                // initStage runs after the fade-in starts, so the new stage appears out of black.
                initStage();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Switches the menu screen after preparing its data: the help text is wrapped to five-line
     * pages inside helpMargin on both sides, and the about text 80 pixels narrower than the
     * screen.
     */
    private void setMenuState(int newMenuState) {
        switch (newMenuState) {
            case 0: {
                menuIndex = 0;
                trainingMode = false;
                break;
            }
            case 4: {
                helpPage = 0;
                helpLinesPerPage = 5;
                helpLines = splitLines("Вы вступаете в роли бойца китайской красной армии, с его необыкновенным остроумием и умением, чтобы завершить почти невозможные задачи. К счастью, его слова записаны в дневнике, он передал несколько дней войны для потомков. Эта история из дневника начала боевых действий. \nУправление:\nПередвижение: Кнопки 4 и 6\nСтрельба: Кнопка 5\nПрыжок: Кнопка 0\nГранаты: Кнопка # \nПриседание: Кнопка 8\nСтрельба вверх: Кнопка 2\nМеню: Кнопка Софт", font, screenWidth - (helpMargin << 1));
                // helpPageCount rounds up: 12 lines make 3 pages, 10 lines make 2.
                if (helpLines.length % helpLinesPerPage == 0) {
                    helpPageCount = helpLines.length / helpLinesPerPage;
                    break;
                }
                helpPageCount = helpLines.length / helpLinesPerPage + 1;
                break;
            }
            case 5: {
                aboutLines = splitLines("Японская война:\nДневник китайского\nсолдата\nВерсия: 1.0.1\n\nNorthwind Studio\nТри Круга\n\nwww.publisher.example", font, screenWidth - 80);
                break;
            }
            case 7: {
                menuIndex = 0;
                break;
            }
            default:
                break;
        }
        menuState = newMenuState;
        clearKeys();
    }

    /**
     * Switches the play sub-state, preparing each screen first, and clears pending keys.
     */
    public static void setPlayState(int newPlayState) {
        switch (newPlayState) {
            case 0: {
                // Starting or resuming play: fade in and save through Keyboard.save unless
                // training, then release the diary and overlay buffers.
                startFadeIn();
                if (!trainingMode) {
                    Keyboard.save();
                }
                // diaryLines is dropped here, and paintDiary needs it. Play state 1 must
                // therefore follow a setState(6) that rebuilds it.
                diaryLines = null;
                overlayPixels = null;
                System.gc();
                // Reset so the next pause darkens the picture again.
                pauseFadeCounter = 0;
                break;
            }
            case 1: {
                // Diary page before a stage: health refilled, stamina, score and rank zeroed.
                player.setHealth(player.getMaxHealth());
                player.setStamina(0);
                score = 0;
                rank = 0;
                break;
            }
            case 2: {
                createOverlay(screenWidth, screenHeight, 872415231);
                break;
            }
            case 3: {
                stateStartTime = System.currentTimeMillis();
                // The epilogue is wrapped 20 pixels narrower than the screen and starts 20 pixels
                // above the bottom. creditsHeight counts two font heights per line plus three
                // spare lines: with a 12-pixel font and 6 lines, 24 × 9 = 216 pixels, which at 1
                // pixel a frame takes 216 frames.
                epilogueLines = splitLines(epilogueText, font, screenWidth - 20);
                creditsY = creditsStartY = screenHeight - 20;
                creditsHeight = (font.getHeight() << 1) * (epilogueLines.length + 3);
                try {
                    if (winImage == null) {
                        winImage = GameUtil.loadImage("/win/0.png");
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                break;
            }
            case 4: {
                // The overlay is built before the fail image, so paintFail draws the zoom over a
                // darkened picture.
                createOverlay(screenWidth, screenHeight, 872415231);
                stateStartTime = System.currentTimeMillis();
                try {
                    if (failImage == null) {
                        failImage = GameUtil.loadImage("/fail/0.png");
                    }
                    // The fail image is handed to GameUtil as the zoom source and the field is
                    // cleared; paintFail grows the zoom from there.
                    GameUtil.setZoomImage(failImage, 0, 0);
                    failImage = null;
                } catch (Exception err) {
                    err.printStackTrace();
                }
                break;
            }
            case 6: {
                createOverlay(screenWidth, screenHeight, 872415231);
                loadFinishImages();
                break;
            }
            default:
                break;
        }
        playState = newPlayState;
        clearKeys();
    }

    /**
     * Switches the pause screen: the task screen loads its icon and help wraps its text into pages
     * as the menu version does.
     */
    private void setPauseState(int newPauseState) {
        switch (newPauseState) {
            case 1: {
                loadTaskIcon();
                break;
            }
            case 4: {
                helpPage = 0;
                helpLinesPerPage = 5;
                helpLines = splitLines("Вы вступаете в роли бойца китайской красной армии, с его необыкновенным остроумием и умением, чтобы завершить почти невозможные задачи. К счастью, его слова записаны в дневнике, он передал несколько дней войны для потомков. Эта история из дневника начала боевых действий. \nУправление:\nПередвижение: Кнопки 4 и 6\nСтрельба: Кнопка 5\nПрыжок: Кнопка 0\nГранаты: Кнопка # \nПриседание: Кнопка 8\nСтрельба вверх: Кнопка 2\nМеню: Кнопка Софт", font, screenWidth - (helpMargin << 1));
                if (helpLines.length % helpLinesPerPage == 0) {
                    helpPageCount = helpLines.length / helpLinesPerPage;
                } else {
                    helpPageCount = helpLines.length / helpLinesPerPage + 1;
                }
                break;
            }
            default:
                break;
        }
        pauseState = newPauseState;
        clearKeys();
    }

    /**
     * Prepares the scope intro on stage 9's map with three hard-coded spawn records of 13 values
     * each (39 / 3); paint in state 2 reads their type and init values for the three enemies.
     * Enemy and projectile pools are refilled with fresh objects for the intro actors.
     */
    private static void initIntro() {
        introTick = -1;
        short[] introEnemies = new short[]{1, 3, 1, 1, 300, 245, 1, 1, -1, -1, 0, 10, 300, 5, 3, 1, 1, 350, 245, 1, 1, -1, -1, 2, 10, 300, 6,
                3, 1, 1, 950, 200, 1, 1000, -1, 0, 5, 10, 800};
        currentStage = 9;
        try {
            HitBoxTable.init();
            // recordSize must be set together with spawnData, because every reader indexes records
            // as record × recordSize.
            Sprite.recordSize = introEnemies.length / 3;
            Sprite.spawnData = introEnemies;
            Map.load(currentStage);
            HitBoxTable.loadImages();
            Projectile.loadResources();
        } catch (Exception err) {
            err.printStackTrace();
        }
        for (int index = 0; index < enemies.length; ++index) {
            enemies[index] = new Sprite();
        }
        for (int index = 0; index < projectiles.length; ++index) {
            projectiles[index] = new Projectile();
        }
    }

    /**
     * Draws the press-any-key screen and advances its animation, so it moves once per paint.
     */
    private static void paintAnyKey(Graphics graphics) {
        graphics.drawImage(anyKeyImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        // Once the falling image stops, its speed is pinned at 0, a five-frame animation loops at
        // the bottom (images 3 to 7) and the prompt image blinks. run accepts a key only from this
        // point.
        if (anyKeySpeed <= 0) {
            anyKeySpeed = 0;
            graphics.drawImage(anyKeyImages[3 + anyKeyFrame], screenWidth >> 1, screenHeight, 33);
            if (isBlinkOn(3)) {
                graphics.drawImage(anyKeyImages[1], screenWidth >> 1, screenHeight - 30, 17);
            }
            if (++anyKeyFrame >= 5) {
                anyKeyFrame = 0;
            }
        }
        blinkCounter++;
        // The falling image moves before gravity is applied, so the first frame uses the full
        // starting speed.
        anyKeyY += anyKeySpeed;
        graphics.drawImage(anyKeyImages[2], screenWidth >> 1, anyKeyY, 33);
        anyKeySpeed -= anyKeyGravity;
    }

    /**
     * Draws the hint screen: a backdrop, a scrolling strip along the bottom, and the current hint
     * faded in by glowLevel.
     */
    private void paintHints(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int w = otherImages[6].getWidth();
        // Tiles needed to cover the width with room to slide: with 100-pixel tiles, 240 / 100 + 1
        // = 3, and since 3 × 100 − 240 = 60 is under 100, a fourth is added.
        int count = screenWidth / w + 1;
        if (count * w - screenWidth < w) {
            ++count;
        }
        scrollOffset += 2;
        // Guards against the offset turning negative after integer overflow.
        if (scrollOffset <= 0) {
            scrollOffset = 0;
        }
        // The strip shifts left by scrollOffset mod the tile width, so the offset restarts every
        // tile width.
        int tx = scrollOffset % w;
        graphics.drawImage(otherImages[5], 0, 0, 20);
        graphics.drawRegion(otherImages[6], 0, 0, otherImages[6].getWidth(), otherImages[6].getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 0, 30, 20);
        for (int i = count - 1; i >= 0; i--) {
            graphics.drawImage(otherImages[6], i * w - tx, screenHeight, 36);
        }
        // The text colour moves from the first colour toward white as glowLevel goes from 0 to 30;
        // text is drawn only above level 1.
        graphics.setColor(GameUtil.blendColor(3881787, 16777215, glowLevel, 30));
        if (glowLevel > 1) {
            // Lines are centred as a block: it starts half its height above the middle of the
            // screen.
            for (int line = 0; line < hintLines.length; ++line) {
                graphics.drawString(hintLines[line], screenWidth >> 1,
                        (screenHeight >> 1) - hintLines.length * font.getHeight() / 2 + line * font.getHeight(), 17);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // The skip label sits in the bottom-right corner; run's right soft key check performs the
        // skip.
        graphics.drawString("Пропустить", screenWidth, screenHeight, 40);
    }

    /**
     * Draws the menu screen for menuState; states 1, 2 and 6 draw nothing.
     */
    private void paintMenu(Graphics graphics) {
        switch (menuState) {
            case 0: {
                // x and y of each highlighted item
                int[] itemPositions = {30, 0, 133, 3, 30, 123, -8, 213, 155, 133};
                graphics.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
                // Five pairs, one per main menu item; only the highlighted item's image (index +
                // 1) is drawn over the background.
                for (int index = 0; index < itemPositions.length >> 1; index++) {
                    if (menuIndex == index) {
                        graphics.drawImage(mainMenuImages[index + 1], itemPositions[index << 1], itemPositions[(index << 1) + 1], 20);
                    }
                }
                // Main menu shows only the left soft key icon, the sub-screens only the right one.
                drawSoftKeyIcons(graphics, true, false);
                return;
            }
            case 1:
                return;
            case 2:
                return;
            case 3: {
                graphics.drawImage(mainMenuImages[9], screenWidth >> 1, screenHeight >> 1, 3);
                graphics.setFont(font);
                String prefix = "";
                String suffix = "";
                // The selected row gets arrows on blink frames, so they flash three frames on and
                // three off.
                if (isBlinkOn(3)) {
                    prefix = "<   ";
                    suffix = "   >";
                }
                ++blinkCounter;
                String onText = "Вкл";
                String offText = "Выкл";
                graphics.setColor(0);
                graphics.drawString("Музыка в меню", screenWidth >> 1, 42, 17);
                // Each setting shows on or off; the row at optionsIndex is drawn red.
                if (options.enabled[0]) {
                    if (optionsIndex == 0) {
                        graphics.setColor(16711680);
                        graphics.drawString(prefix + onText + suffix, screenWidth >> 1, 72, 17);
                    } else {
                        graphics.setColor(0);
                        graphics.drawString(onText, screenWidth >> 1, 72, 17);
                    }
                } else if (optionsIndex == 0) {
                    graphics.setColor(16711680);
                    graphics.drawString(prefix + offText + suffix, screenWidth >> 1, 72, 17);
                } else {
                    graphics.setColor(0);
                    graphics.drawString(offText, screenWidth >> 1, 72, 17);
                }
                graphics.setColor(0);
                graphics.drawString("Музыка в игре", screenWidth >> 1, 110, 17);
                if (options.enabled[1]) {
                    if (optionsIndex == 1) {
                        graphics.setColor(16711680);
                        graphics.drawString(prefix + onText + suffix, screenWidth >> 1, 140, 17);
                    } else {
                        graphics.setColor(0);
                        graphics.drawString(onText, screenWidth >> 1, 140, 17);
                    }
                } else if (optionsIndex == 1) {
                    graphics.setColor(16711680);
                    graphics.drawString(prefix + offText + suffix, screenWidth >> 1, 140, 17);
                } else {
                    graphics.setColor(0);
                    graphics.drawString(offText, screenWidth >> 1, 140, 17);
                }
                drawSoftKeyIcons(graphics, false, true);
                return;
            }
            case 4:
                paintHelp(graphics);
                return;
            case 5:
                paintAbout(graphics);
                return;
            case 6:
                return;
            case 7:
                paintMainMenu(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the loading screen: a random tip and a bar of cursor figures that grows with
     * loadProgress.
     */
    private void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        graphics.setColor(16711680);
        graphics.drawString("Тактические советы", screenWidth >> 1, 30, 17);
        graphics.setColor(16777215);
        graphics.drawString(GameUtil.tips[tipIndex], screenWidth >> 1, screenHeight >> 1, 17);
        // Bar width is loadProgress scaled from 0–200 to the screen width: at 100 it is 240 × 1000
        // / 200 × 100 / 1000 = 120 pixels.
        int barWidth = screenWidth * 1000 / 200 * loadProgress / 1000;
        advanceCursor();
        // One cursor figure per 19 pixels of bar, so a full 240-pixel bar shows 12 figures.
        for (int index = 0; index < barWidth / 19; index++) {
            drawCursor(graphics, 14 + index * 19, screenHeight - 20);
        }
    }

    /**
     * Shown after hideNotify until a key is pressed.
     */
    private static void paintHidden(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("Нажмите любую клавишу", screenWidth >> 1, screenHeight >> 1, 17);
    }

    /**
     * Handles keys for the current play sub-state. run calls it only when state is 6, no fade is
     * running and the debug pause allows a frame.
     */
    private void updatePlayInput() {
        switch (playState) {
            case 0: {
                if (sniperStages[currentStage] == 1) {
                    // Left (4) and right (8) accelerate the scope by 1 per frame up to 8; pressing
                    // the opposite way first zeroes the speed, and releasing both stops it at
                    // once.
                    if (!isHeld(4)) {
                        if (!isHeld(8)) {
                            sniperSpeedX = 0;
                        } else {
                            if (sniperSpeedX < 0) {
                                sniperSpeedX = 0;
                            }
                            if (Math.abs(sniperSpeedX) < 8) {
                                sniperSpeedX++;
                            }
                        }
                    } else {
                        if (sniperSpeedX > 0) {
                            sniperSpeedX = 0;
                        }
                        if (Math.abs(sniperSpeedX) < 8) {
                            sniperSpeedX--;
                        }
                    }
                    // Up (1) and down (2) work the same way on the vertical speed.
                    if (!isHeld(1)) {
                        if (!isHeld(2)) {
                            sniperSpeedY = 0;
                        } else {
                            if (sniperSpeedY < 0) {
                                sniperSpeedY = 0;
                            }
                            if (Math.abs(sniperSpeedY) < 8) {
                                sniperSpeedY++;
                            }
                        }
                    } else {
                        if (sniperSpeedY > 0) {
                            sniperSpeedY = 0;
                        }
                        if (Math.abs(sniperSpeedY) < 8) {
                            sniperSpeedY--;
                        }
                    }
                    if (wasPressed(16)) {
                        // A shot kills every active enemy whose bounds strictly contain the scope
                        // centre, so overlapping enemies can all fall to one shot.
                        for (int index = 0; index < enemies.length; index++) {
                            Sprite enemy = enemies[index];
                            if (enemy.isActive()) {
                                int[] bounds = enemy.getBounds();
                                if (sniperX > bounds[0] && sniperX < bounds[0] + bounds[2] && sniperY > bounds[1] && sniperY < bounds[1] + bounds[3]) {
                                    enemy.command(new int[]{0, 0, 0, 10, 0, 0});
                                    enemy.die();
                                }
                            }
                        }
                        // The flash and recoil happen on every shot, hit or miss.
                        sniperFlash = true;
                        sniperRecoil = 6;
                    }
                    // The scope moves after the shot test, so a shot uses the position from before
                    // this frame's movement.
                    sniperX += sniperSpeedX;
                    sniperY += sniperSpeedY;
                } else if (dialogActive && !player.introWalking && !player.introSpecial) {
                    // Fire acts only once the box is fully open.
                    if (wasPressed(16) && dialogReady) {
                        // With the page fully typed, fire turns to the next page if one is left;
                        // on the last line it closes the dialog when no text remains, or loads the
                        // next segment and its portrait.
                        if (dialogPageDone) {
                            if (dialogLineCount != -1 && dialogPage < dialogLineCount / dialogLinesPerPage) {
                                dialogPage++;
                                dialogPageDone = false;
                            }
                            if (dialogRow == dialogLineCount - 1) {
                                if (dialogText.equals("")) {
                                    dialogActive = false;
                                } else if (Integer.parseInt((dialogLine = nextDialogSegment()).substring(0, 1)) == 0) {
                                    dialogPortrait = 0;
                                    dialogLine = dialogLine.substring(1);
                                } else if (Integer.parseInt(dialogLine.substring(0, 1)) == 1) {
                                    dialogPortrait = 1;
                                    dialogLine = dialogLine.substring(1);
                                } else if (Integer.parseInt(dialogLine.substring(0, 1)) == 2) {
                                    dialogPortrait = 2;
                                    dialogLine = dialogLine.substring(1);
                                } else if (Integer.parseInt(dialogLine.substring(0, 1)) == 3) {
                                    dialogPortrait = 3;
                                    dialogLine = dialogLine.substring(1);
                                } else if (Integer.parseInt(dialogLine.substring(0, 1)) == 4) {
                                    dialogPortrait = 4;
                                    dialogLine = dialogLine.substring(1);
                                }
                                // Clearing dialogLineCount makes drawDialogText wrap the new
                                // segment on its next call; the box itself stays open.
                                dialogLinesPerPage = 0;
                                dialogPage = 0;
                                dialogRow = 0;
                                dialogChars = 0;
                                dialogPageDone = false;
                                dialogLineCount = 0;
                                dialogLines = null;
                                dialogLines = new String[20];
                                System.gc();
                            }
                        } else {
                            // show the rest of the current page at once
                            if (dialogLineCount <= dialogLinesPerPage * (dialogPage + 1)) {
                                // With 5 lines and 2 per page, fire on page 0 jumps the row to 1;
                                // on page 2 it jumps to the last line, 4.
                                dialogRow = dialogLineCount - 1;
                            } else {
                                dialogRow = (dialogPage + 1) * dialogLinesPerPage - 1;
                            }
                            // Setting dialogChars to the full length makes drawDialogText treat
                            // the row as finished.
                            dialogChars = dialogLines[dialogRow].length();
                        }
                    }
                } else if (player.introWalking) {
                    player.updateIntroWalk();
                } else if (player.introSpecial) {
                    player.updateIntroSpecial();
                } else {
                    player.handleInput();
                }
                // The left soft key opens the pause menu on its first item. setPlayState(2) builds
                // the overlay and setPauseState(0) clears the keys.
                if (wasPressed(4096)) {
                    menuIndex = 0;
                    setPlayState(2);
                    setPauseState(0);
                }
                return;
            }
            case 1: {
                // Any key leaves the diary page for play and refreshes the mission.
                if (anyKeyPressed()) {
                    setPlayState(0);
                    mission.refresh();
                }
                return;
            }
            case 2: {
                switch (pauseState) {
                    case 0: {
                        // Up and down move within items 0 to 3 without wrapping.
                        if (wasPressed(1)) {
                            menuIndex = moveCursor(menuIndex, 0, 3, 1);
                            break;
                        }
                        if (wasPressed(2)) {
                            menuIndex = moveCursor(menuIndex, 0, 3, 2);
                            break;
                        }
                        // Fire and the left soft key choose the item; the right soft key resumes
                        // play.
                        if (!wasPressed(16) && !wasPressed(4096)) {
                            if (wasPressed(8192)) {
                                setPlayState(0);
                            }
                            break;
                        }
                        // Items: 0 resume, 1 help, 2 options, 3 exit confirmation; the fade
                        // counter is reset so the next screen darkens again.
                        switch (menuIndex) {
                            case 0:
                                setPlayState(0);
                                break;
                            case 1:
                                pauseFadeCounter = 0;
                                setPauseState(4);
                                break;
                            case 2:
                                pauseFadeCounter = 0;
                                setPauseState(3);
                                break;
                            case 3:
                                pauseFadeCounter = 0;
                                setPauseState(6);
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                    case 1: {
                        // The task screen closes only with the right soft key.
                        if (wasPressed(8192)) {
                            setPauseState(0);
                        }
                        break;
                    }
                    case 2:
                    case 5:
                        break;
                    case 3: {
                        // Left and right both toggle the selected setting. Only the in-game track
                        // (index 1) starts or stops at once here; the menu-music flag is just
                        // stored.
                        if (wasPressed(1)) {
                            optionsIndex = prevIndex(optionsIndex, 2);
                        } else if (wasPressed(2)) {
                            optionsIndex = nextIndex(optionsIndex, 2);
                        } else if (wasPressed(4)) {
                            options.enabled[optionsIndex] = !options.enabled[optionsIndex];
                            if (optionsIndex == 1) {
                                if (options.enabled[optionsIndex]) {
                                    options.play(optionsIndex);
                                } else {
                                    options.stop(optionsIndex, false);
                                }
                            }
                        } else if (wasPressed(8)) {
                            options.enabled[optionsIndex] = !options.enabled[optionsIndex];
                            if (optionsIndex == 1) {
                                if (options.enabled[optionsIndex]) {
                                    options.play(optionsIndex);
                                } else {
                                    options.stop(optionsIndex, false);
                                }
                            }
                        } else if (wasPressed(8192)) {
                            setPauseState(0);
                        }
                        break;
                    }
                    case 4: {
                        // Paging stops at the first and last page instead of wrapping.
                        if (wasPressed(1)) {
                            if (helpPage != 0) {
                                helpPage--;
                            } else {
                                helpPage = 0;
                            }
                        } else if (wasPressed(2)) {
                            if (helpPage != helpPageCount - 1) {
                                helpPage++;
                            } else {
                                helpPage = helpPageCount - 1;
                            }
                        } else if (wasPressed(8192)) {
                            setPauseState(0);
                        }
                        break;
                    }
                    case 6: {
                        // exitIndex 0 is yes and 1 is no; fire or the left soft key confirms, the
                        // right soft key returns to the pause menu.
                        if (wasPressed(1)) {
                            exitIndex = moveCursor(exitIndex, 0, 1, 1);
                            break;
                        }
                        if (wasPressed(2)) {
                            exitIndex = moveCursor(exitIndex, 0, 1, 2);
                            break;
                        }
                        if (!wasPressed(16) && !wasPressed(4096)) {
                            if (wasPressed(8192)) {
                                setPauseState(0);
                            }
                            break;
                        }
                        if (exitIndex == 0) {
                            // resetPlay and the main menu sub-state are set before the fade to the
                            // menu begins.
                            resetPlay();
                            setMenuState(0);
                            setState(5);
                            break;
                        }
                        setPauseState(0);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3: {
                // Right soft key leaves the win screen for the menu and releases the epilogue
                // resources.
                if (wasPressed(8192)) {
                    setState(5);
                    setMenuState(0);
                    releaseWin();
                }
                return;
            }
            case 4: {
                // Right soft key returns to the menu; the left soft key retries the stage with
                // lives reset to 2.
                if (wasPressed(8192)) {
                    setState(5);
                    setMenuState(0);
                    break;
                }
                if (wasPressed(4096)) {
                    // setState(6) comes first, so the loader starts before play resumes.
                    setState(6);
                    setPlayState(0);
                    lives = 2;
                }
                return;
            }
            case 6: {
                // Until the count-up finishes and the rank shows, fire or the left soft key only
                // skips the count.
                if (finishStep >= 5) {
                    if (wasPressed(4096)) {
                        // When progress is on the final mission entry and that entry's status is
                        // 2, the win screen follows instead of another stage.
                        if (Mission.getProgress() == Mission.status.length - 1 && Mission.status[Mission.getProgress()] == 2) {
                            setPlayState(3);
                            return;
                        }
                        // Otherwise the selected mission starts, becomes current and opens with
                        // its diary page while the stage loads.
                        mission.start(Mission.getSelected(), -1);
                        Mission.setCurrent(Mission.getSelected());
                        setPlayState(1);
                        setState(6);
                        return;
                    }
                    break;
                }
                if (!wasPressed(4096) && !wasPressed(16)) {
                    break;
                }
                // skip the score count-up
                scoreShown = score;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Advances the world one frame for the current play sub-state. Nothing moves while a fade-out
     * runs, and pause and results leave the world frozen.
     */
    private void updatePlay() {
        switch (playState) {
            case 0: {
                if (!fadingOut) {
                    // Stage 14 is the stage marked in sniperStages; it has no player update, its
                    // own spawner and a camera tied to the scope.
                    if (currentStage == 14) {
                        spawnSpecialEnemies();
                        CollisionHandler.update(this);
                        Map.update();
                        for (int index = 0; index < enemies.length; index++) {
                            if (enemies[index].isActive()) {
                                enemies[index].update();
                            }
                        }
                        liveEnemyCount = countLiveEnemies();
                        HitBoxTable.update();
                        int cameraX = screenX;
                        int cameraY = screenY;
                        // With every special enemy sent and none alive, the camera and scope slide
                        // right 4 pixels a frame and the full map width opens.
                        if (specialEnemyCount <= 0 && liveEnemyCount <= 0) {
                            if (cameraX < Map.getWidth() - viewWidth) {
                                cameraX += 4;
                                sniperX += 4;
                            }
                            scrollLimit = Map.getWidth();
                            waveState = 0;
                        } else if (checkpointIndex != checkpoints[currentStage].length) {
                            if (sniperX < checkpoints[currentStage][checkpointIndex]) {
                                scrollLimit = checkpoints[currentStage][checkpointIndex];
                            } else {
                                checkpointIndex++;
                            }
                        } else {
                            scrollLimit = Map.getWidth();
                        }
                        // The camera is clamped to the scroll limit, then the second pass below
                        // keeps the view inside the map.
                        if (cameraX <= 0) {
                            cameraX = 0;
                        } else if (cameraX >= scrollLimit - viewWidth) {
                            cameraX = scrollLimit - viewWidth;
                        }
                        if (cameraY <= 0) {
                            cameraY = 0;
                        } else if (cameraY >= Map.getHeight() - viewHeight) {
                            cameraY = Map.getHeight() - viewHeight;
                        }
                        screenX = cameraX;
                        screenY = cameraY;
                        if (screenX < 0) {
                            screenX = 0;
                        } else if (screenX + viewWidth > Map.getWidth()) {
                            screenX = Map.getWidth() - viewWidth;
                        }
                        if (screenY < 0) {
                            screenY = 0;
                        } else if (screenY + viewHeight > Map.getHeight()) {
                            screenY = Map.getHeight() - viewHeight;
                        }
                        if (sniperRecoil > 0) {
                            sniperRecoil--;
                        }
                        // The scope is pulled back inside the view after the camera moves.
                        if (sniperX - screenX < 0) {
                            sniperX = screenX;
                        } else if (sniperX - screenX > viewWidth) {
                            sniperX = viewWidth + screenX;
                        }
                        if (sniperY - screenY < 0) {
                            sniperY = screenY;
                        } else if (sniperY - screenY > viewHeight) {
                            sniperY = viewHeight + screenY;
                        }
                        checkStageClear();
                        // A player with no hit points is put into action 2 before the game-over
                        // test.
                        if (player.hitPoints <= 0) {
                            player.setAction(2);
                        }
                        checkGameOver();
                    } else {
                        try {
                            if (Mission.status[Mission.getCurrent()] != 2) {
                                // Spawner, skipped once the mission status is 2. Each record whose
                                // trigger x (field 12) is reached by the view's right edge plus
                                // this frame's scroll, and that no slot holds yet, goes into the
                                // first free slot. Example: screenX 400, view 224 and scrollDelta
                                // 4 reach 628, so a record triggered at 600 is taken.
                                nextRecord:
                                for (int record = 0; record < Sprite.spawnData.length / Sprite.recordSize; record++) {
                                    if (screenX + viewWidth + Math.abs(scrollDelta) >= Sprite.spawnData[record * Sprite.recordSize + 12] && spawnedFlags[record] == 0) {
                                        for (int slot = 0; slot < spawnSlots.length; slot++) {
                                            if (spawnSlots[slot][3] == record) {
                                                continue nextRecord;
                                            }
                                        }
                                        // If all five slots are busy, spawnedFlags stays 0 and the
                                        // record is tried again next frame.
                                        for (int slot = 0; slot < spawnSlots.length; slot++) {
                                            if (spawnSlots[slot][0] == -1) {
                                                spawnedFlags[record] = 1;
                                                spawnSlots[slot][3] = record;
                                                // Slot fields come from the record: field 2 is the
                                                // spawn type and field 3 the count.
                                                spawnSlots[slot][1] = Sprite.spawnData[record * Sprite.recordSize + 2];
                                                spawnSlots[slot][2] = Sprite.spawnData[record * Sprite.recordSize + 3];
                                                spawnSlots[slot][0] = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Each active slot (field 0 == 0) then feeds the enemy pool.
                            for (int slot = 0; slot < spawnSlots.length; slot++) {
                                if (spawnSlots[slot][0] == 0) {
                                    switch (spawnSlots[slot][1]) {
                                        // Type 1 sends its count one at a time: the first when a
                                        // free enemy exists, each next one only after the previous
                                        // enemy is inactive. Count 3 gives enemies A, B and C in
                                        // turn, and the slot is cleared on the first frame the
                                        // count is 0, even while C is still alive.
                                        case 1:
                                            if (spawnSlots[slot][2] > 0) {
                                                if (spawnSlots[slot][4] < 0) {
                                                    int free;
                                                    if ((free = findFreeSlot(enemies)) >= 0) {
                                                        spawnSlots[slot][4] = free;
                                                        spawnEnemy(free, spawnSlots[slot][3]);
                                                        spawnSlots[slot][2]--;
                                                    }
                                                    break;
                                                }
                                                if (!enemies[spawnSlots[slot][4]].isActive()) {
                                                    int free = findFreeSlot(enemies);
                                                    System.out.println("++++enemy_id:" + free);
                                                    if (free >= 0) {
                                                        spawnSlots[slot][4] = free;
                                                        spawnEnemy(free, spawnSlots[slot][3]);
                                                        spawnSlots[slot][2]--;
                                                    }
                                                }
                                                break;
                                            }
                                            clearSpawnSlot(slot);
                                            break;
                                        // Type 2 sends one enemy and replaces it each time it
                                        // becomes inactive; the count drops only for the first, so
                                        // the slot stays active until clearSpawnSlots empties it.
                                        case 2: {
                                            if (spawnSlots[slot][4] < 0) {
                                                int free;
                                                if ((free = findFreeSlot(enemies)) >= 0) {
                                                    spawnSlots[slot][4] = free;
                                                    spawnEnemy(free, spawnSlots[slot][3]);
                                                    spawnSlots[slot][2]--;
                                                }
                                                break;
                                            }
                                            int free;
                                            if (!enemies[spawnSlots[slot][4]].isActive() && (free = findFreeSlot(enemies)) >= 0) {
                                                spawnSlots[slot][4] = free;
                                                spawnEnemy(free, spawnSlots[slot][3]);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        // Update order: collisions, map, player, then each pool; enemies are
                        // counted only after every object has moved.
                        CollisionHandler.update(this);
                        Map.update();
                        player.update();
                        for (int index = 0; index < enemies.length; index++) {
                            if (enemies[index].isActive()) {
                                enemies[index].update();
                            }
                        }
                        for (int index = 0; index < projectiles.length; index++) {
                            if (projectiles[index].isActive()) {
                                projectiles[index].update();
                            }
                        }
                        for (int index = 0; index < zones.length; index++) {
                            if (zones[index].isActive()) {
                                zones[index].update();
                            }
                        }
                        for (int index = 0; index < traps.length; index++) {
                            if (traps[index].isActive()) {
                                traps[index].update();
                            }
                        }
                        for (int index = 0; index < items.length; index++) {
                            if (items[index].isActive()) {
                                items[index].update();
                            }
                        }
                        liveEnemyCount = countLiveEnemies();
                        HitBoxTable.update();
                        int speed = player.moveSpeed;
                        int cameraX = screenX;
                        int cameraY = screenY;
                        scrollDelta = 0;
                        // A wave counts as over only when no enemy is active and no slot is still
                        // spawning.
                        if (liveEnemyCount <= 0 && !hasActiveSpawnSlot()) {
                            waveState = 0;
                        }
                        scrollLimit = Map.getWidth();
                        // Vertical scrolling starts when the player's top is within 10 pixels of
                        // the view's top (direction 0) or their feet within 10 pixels of its
                        // bottom (direction 1).
                        if (player.y - player.height - screenY < 10) {
                            startVerticalScroll(0, screenY);
                        } else if (screenY + viewHeight - player.y < 10) {
                            startVerticalScroll(1, screenY);
                        }
                        if (verticalScrolling) {
                            cameraY = updateVerticalScroll();
                        }
                        // When facing is 0 the camera moves by the player's moveSpeed while the
                        // player is less than half a view (112 pixels) from the left edge;
                        // otherwise while less than 112 pixels from the right edge. moveSpeed is
                        // added in both cases, so its sign sets the direction.
                        if (!player.isRecoiling()) {
                            if (player.facing == 0) {
                                if (player.x - screenX < viewWidth >> 1) {
                                    scrollDelta = speed;
                                    cameraX += speed;
                                }
                            } else if (screenX + viewWidth - player.x < viewWidth >> 1) {
                                scrollDelta = speed;
                                cameraX += speed;
                            }
                        } else if (player.direction == 0) {
                            if (player.x - screenX < (viewWidth >> 3) * 5) {
                                scrollDelta = -4;
                                cameraX -= 4;
                            }
                        } else if (screenX + viewWidth - player.x < (viewWidth >> 3) * 5) {
                            scrollDelta = 4;
                            cameraX += 4;
                        }
                        // Clamping zeroes scrollDelta, so a camera pinned at an edge does not
                        // widen the spawn lookahead.
                        if (cameraX <= 0) {
                            cameraX = 0;
                            scrollDelta = 0;
                        } else if (cameraX >= scrollLimit - viewWidth) {
                            cameraX = scrollLimit - viewWidth;
                            scrollDelta = 0;
                        }
                        if (cameraY <= 0) {
                            cameraY = 0;
                        } else if (cameraY >= Map.getHeight() - viewHeight) {
                            cameraY = Map.getHeight() - viewHeight;
                        }
                        screenX = cameraX;
                        screenY = cameraY;
                        if (screenX < 0) {
                            screenX = 0;
                            scrollDelta = 0;
                        } else if (screenX + viewWidth > Map.getWidth()) {
                            screenX = Map.getWidth() - viewWidth;
                            scrollDelta = 0;
                        }
                        if (screenY < 0) {
                            screenY = 0;
                        } else if (screenY + viewHeight > Map.getHeight()) {
                            screenY = Map.getHeight() - viewHeight;
                        }
                        createDoors();
                        checkStageClear();
                        // Touching a door moves to the next stage of the current mission through
                        // changeStage(0), and the door is closed.
                        for (int index = 0; index < doors.length; index++) {
                            if (doors[index].isTouched()) {
                                System.out.println("collided door");
                                changeStage(0);
                                doors[index].close();
                            }
                        }
                    }
                    // Shake runs after the camera, so the offset applies on top of this frame's
                    // camera position.
                    if (shaking) {
                        if (shakeCount > 0) {
                            shakeCount--;
                            screenY += shakeAmount;
                            shakeAmount = -shakeAmount;
                        } else {
                            shaking = false;
                            screenY = shakeBaseY;
                        }
                    }
                    checkGameOver();
                    return;
                }
                break;
            }
            case 1: {
                // The diary page closes by itself after 10 seconds, the same as pressing a key.
                if (System.currentTimeMillis() - stateStartTime >= 10000L) {
                    setPlayState(0);
                    mission.refresh();
                }
                return;
            }
            case 2:
                return;
            case 3: {
                // The epilogue moves up creditsSpeed pixels a frame; the screen returns to the
                // menu once it has moved creditsHeight and at least 10 seconds have passed.
                creditsY -= creditsSpeed;
                if (!fadingOut && creditsStartY - creditsY >= creditsHeight && System.currentTimeMillis() - stateStartTime > 10000L) {
                    setState(5);
                    setMenuState(0);
                    releaseWin();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the current play sub-state; pause, fail and results draw over the last play picture,
     * which is not repainted while they show.
     */
    private void paintPlay(Graphics graphics) {
        switch (playState) {
            case 0: {
                try {
                    // Drawing is shifted to (9, 36), the top-left of the play view inside the
                    // status frame, so view position (0, 0) lands at canvas (9, 36).
                    graphics.translate(9, 36);
                    map.paint(graphics);
                    paintObjects(graphics);
                    Map.paintForeground(graphics);
                    if (sniperStages[currentStage] == 1) {
                        // darken everything outside the scope
                        int left = sniperX - (sniperWidth >> 1);
                        // The recoil lifts the scope image.
                        int top = sniperY - (sniperHeight >> 1) - sniperRecoil;
                        graphics.setClip(0, 0, viewWidth, viewHeight);
                        if (sniperFlash) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, viewWidth, viewHeight);
                            sniperFlash = false;
                        }
                        graphics.setColor(0);
                        if (player.isHurt()) {
                            graphics.setColor(16711680);
                        }
                        // Four rectangles surround the scope image, above, right, below and left,
                        // each in view coordinates (world minus screenX and screenY). They turn
                        // red while the player is hurt.
                        graphics.fillRect(0, 0, left - screenX + sniperWidth, top - screenY);
                        graphics.fillRect(left - screenX + sniperWidth, 0, viewWidth - (left - screenX + sniperWidth), top - screenY + sniperHeight);
                        graphics.fillRect(left - screenX, top - screenY + sniperHeight, viewWidth - (left - screenX), viewHeight - (top - screenY + sniperHeight));
                        graphics.fillRect(0, top - screenY, left - screenX, viewHeight - (top - screenY));
                        graphics.drawImage(otherImages[0], left - screenX, top - screenY, 20);
                    }
                    graphics.translate(-9, -36);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(statusBarImages[0], 0, 0, 20);
                    // A hurt player also gets red outlines around the status fields.
                    if (player.isHurt()) {
                        graphics.setColor(16711680);
                        graphics.drawRect(20, 11, 76, 19);
                        graphics.drawRect(167, 287, 32, 20);
                        graphics.drawRect(118, 287, 32, 20);
                        graphics.drawRect(39, 287, 64, 20);
                    }
                    Image healthBar = statusBarImages[1];
                    // Health shows as up to nine segments 5 pixels apart: with max 100 each
                    // segment is 100 / 9 = 11 points, so 50 health gives 4 segments.
                    int healthPerBar = player.getMaxHealth() / 9;
                    int bars;
                    if ((bars = player.getHealth() / healthPerBar) > 9) {
                        bars = 9;
                    }
                    graphics.setClip(43, 23, 20, 6);
                    for (int index = 0; index < bars; index++) {
                        graphics.drawImage(healthBar, 43 + index * 5, 14, 20);
                    }
                    if (bars >= 3) {
                        graphics.setClip(58, 14, 35, 15);
                        for (int index = 0; index < bars - 3; index++) {
                            graphics.drawImage(healthBar, 58 + index * 5, 14, 20);
                        }
                    }
                    Image digits = statusBarImages[7];
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Lives are drawn with the shared digit strip; the weapon icon is a 25 × 24
                    // cell of statusBarImages[8], the special weapon using the fourth cell at x
                    // 75.
                    GameUtil.drawNumber(graphics, "" + lives, 4, 7, 53, 14, digits);
                    Image weaponIcons = statusBarImages[8];
                    if (player.hasSpecialWeapon()) {
                        GameUtil.drawClip(graphics, 75, 0, 25, 24, 206, 286, 0, weaponIcons);
                    } else {
                        switch (player.weapon) {
                            case 0:
                                GameUtil.drawClip(graphics, 0, 0, 25, 24, 206, 286, 0, weaponIcons);
                                break;
                            case 1:
                                GameUtil.drawClip(graphics, 25, 0, 25, 24, 206, 286, 0, weaponIcons);
                                break;
                            case 2:
                                GameUtil.drawClip(graphics, 50, 0, 25, 24, 206, 286, 0, weaponIcons);
                                break;
                            default:
                                break;
                        }
                    }
                    Image slotBackground = statusBarImages[9];
                    graphics.setClip(168, 289, 29, 17);
                    graphics.drawImage(slotBackground, 179, 295, 20);
                    // weaponKind picks the slot picture; ammo of the current weapon shows only
                    // when it is zero or more.
                    switch (player.weaponKind) {
                        case 0:
                            graphics.drawImage(statusBarImages[2], 169, 293, 20);
                            graphics.drawImage(statusBarImages[10], 186, 295, 20);
                            break;
                        case 1:
                            graphics.drawImage(statusBarImages[3], 171, 290, 20);
                            if (player.ammo[player.weapon] >= 0) {
                                GameUtil.drawNumber(graphics, "" + player.ammo[player.weapon], 4, 7, 186, 294, digits);
                            }
                            break;
                        case 2:
                            graphics.drawImage(statusBarImages[4], 170, 290, 20);
                            if (player.ammo[player.weapon] >= 0) {
                                GameUtil.drawNumber(graphics, "" + player.ammo[player.weapon], 4, 7, 186, 294, digits);
                            }
                            break;
                        default:
                            break;
                    }
                    Image grenadeIcon = statusBarImages[5];
                    graphics.setClip(119, 289, 29, 17);
                    graphics.drawImage(slotBackground, 130, 295, 20);
                    graphics.drawImage(grenadeIcon, 123, 290, 20);
                    // Grenades show in the slot left of the weapon, again only when zero or more.
                    if (player.grenades >= 0) {
                        GameUtil.drawNumber(graphics, "" + player.grenades, 4, 7, 137, 294, digits);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameUtil.drawDigits(graphics, digits, 70, 294, 4, 7, player.getPoints(), 1);
                    Image weaponMarks = statusBarImages[11];
                    // The clip picks one 18-pixel column of the marks image drawn at x 137,
                    // marking the current weapon.
                    if (player.hasSpecialWeapon()) {
                        graphics.setClip(209, 14, 18, 15);
                        graphics.drawImage(weaponMarks, 137, 14, 20);
                    } else {
                        switch (player.weapon) {
                            case 0:
                                graphics.setClip(137, 14, 18, 15);
                                graphics.drawImage(weaponMarks, 137, 14, 20);
                                break;
                            case 1:
                                graphics.setClip(155, 14, 18, 15);
                                graphics.drawImage(weaponMarks, 137, 14, 20);
                                break;
                            case 2:
                                graphics.setClip(173, 14, 18, 15);
                                graphics.drawImage(weaponMarks, 137, 14, 20);
                                break;
                            default:
                                break;
                        }
                    }
                    // The cursor figure advances and draws in the lower-left corner each play
                    // frame.
                    advanceCursor();
                    drawCursor(graphics, 22, screenHeight - 13);
                    if (dialogActive && !player.introWalking && !player.introSpecial) {
                        // Cleared every frame and set again only when the text box is fully open,
                        // which gates fire in updatePlayInput.
                        dialogReady = false;
                        if (dialogActive) {
                            graphics.setFont(font);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            int portraitWidth = dialogImages[6].getWidth();
                            int boxWidth;
                            int totalWidth = (boxWidth = dialogImages[5].getWidth()) + portraitWidth;
                            int left = screenWidth - totalWidth >> 1;
                            int centerY = screenHeight >> 1;
                            // Frames 0–4 show opening images 0–4, frames 5–10 blink the portrait
                            // on even frames, and frames 11–13 slide the text box in.
                            if (dialogFrame <= 4) {
                                graphics.drawImage(dialogImages[dialogFrame], left, centerY, 6);
                            } else if (dialogFrame <= 10) {
                                if (dialogFrame % 2 == 0) {
                                    graphics.drawImage(dialogImages[6 + dialogPortrait], left, centerY, 6);
                                }
                            } else if (dialogFrame <= 13) {
                                // the text box slides open in three steps
                                graphics.drawImage(dialogImages[6 + dialogPortrait], left, centerY, 6);
                                // With a 150-pixel box the third is 50: at frame 11 a 50-pixel
                                // clip shows the box shifted 100 pixels left, that is its left
                                // third; at frame 13 the whole box shows and typing starts.
                                int third = boxWidth / 3;
                                int shown = dialogFrame - 10;
                                int height = dialogImages[5].getHeight();
                                graphics.setClip(left + portraitWidth, centerY - (height >> 1), shown * third, height);
                                graphics.drawImage(dialogImages[5], left + portraitWidth - (3 - shown) * third, centerY, 6);
                                if (shown == 3) {
                                    dialogReady = true;
                                    drawDialogText(graphics, dialogLine, left + portraitWidth, centerY - (height >> 1) + 10, 2, boxWidth - 6, 0, 0,
                                            16711680);
                                }
                            }
                            if (++dialogFrame > 13) {
                                dialogFrame = 13;
                            }
                        }
                    }
                    break;
                } catch (RuntimeException err) {
                    err.printStackTrace();
                    return;
                }
            }
            case 1:
                paintDiary(graphics);
                return;
            case 2: {
                switch (pauseState) {
                    case 0:
                        paintPauseMenu(graphics);
                        break;
                    case 1: {
                        paintPauseBackground(graphics);
                        graphics.setColor(0);
                        graphics.fillRect(screenWidth - 130 >> 1, 34, 130, 12);
                        graphics.setFont(font);
                        graphics.setColor(13943916);
                        break;
                    }
                    case 2:
                    case 5:
                        break;
                    case 3:
                        paintPauseOptions(graphics);
                        break;
                    case 4:
                        paintPauseHelp(graphics);
                        break;
                    case 6:
                        paintExitConfirm(graphics);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 3:
                paintWin(graphics);
                return;
            case 4:
                paintFail(graphics);
                return;
            case 6:
                paintFinish(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Moves a menu cursor up (direction 1 or 4) or down (2 or 8) without wrapping, stopping at 0
     * and at max. Example: cursor 3 with max 3 stays 3 on down.
     */
    private static int moveCursor(int cursor, int min, int max, int direction) {
        switch (direction) {
            case 1:
            case 4:
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = 0;
                }
                break;
            case 2:
            case 8:
                if (cursor < max) {
                    cursor++;
                } else {
                    cursor = max;
                }
                break;
            default:
                break;
        }
        return cursor;
    }

    /**
     * Blink phase from blinkCounter, which callers advance each frame: true for counts 0–2 and
     * false for 3–5, then it wraps, so blinking items show three frames out of six.
     */
    private static boolean isBlinkOn(int period) {
        if (blinkCounter >= 6) {
            blinkCounter = 0;
        }
        if (blinkCounter / 3 % 2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * mainMenuImages 6 and 7 are strips of four stacked item pictures, plain and highlighted. Each
     * item is clipped to a cell at y 66 + index × 56 and the strip is shifted up by index cells;
     * with 30-pixel cells, item 2 clips at y 178 and draws the strip at 118, showing rows 60 to
     * 89.
     */
    private static void paintMainMenu(Graphics graphics) {
        graphics.drawImage(mainMenuImages[8], screenWidth >> 1, screenHeight >> 1, 3);
        int itemWidth = mainMenuImages[6].getWidth();
        int itemHeight = mainMenuImages[6].getHeight() / 4;
        for (int index = 0; index < 4; ++index) {
            if (menuIndex == index) {
                graphics.setClip(screenWidth - itemWidth >> 1, 66 + index * 56, itemWidth, itemHeight);
                graphics.drawImage(mainMenuImages[7], screenWidth - itemWidth >> 1, 66 + index * 56 - index * itemHeight, 20);
            } else {
                graphics.setClip(screenWidth - itemWidth >> 1, 66 + index * 56, itemWidth, itemHeight);
                graphics.drawImage(mainMenuImages[6], screenWidth - itemWidth >> 1, 66 + index * 56 - index * itemHeight, 20);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(otherImages[7], 11, screenHeight - 11, 36);
    }

    /**
     * Shows one page of help, each line twice: black at the margin, then white one pixel right and
     * down, for a shadow. The page block is centred vertically.
     */
    private void paintHelp(Graphics graphics) {
        graphics.drawImage(mainMenuImages[9], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setFont(font);
        int pageHeight = helpLinesPerPage * font.getHeight();
        for (int line = 0; line < helpLinesPerPage; ++line) {
            if (line + helpPage * helpLinesPerPage <= helpLines.length - 1) {
                graphics.setColor(0);
                graphics.drawString(helpLines[line + helpPage * helpLinesPerPage], helpMargin, (screenHeight - pageHeight) / 2 + line * font.getHeight(), 20);
                graphics.setColor(16777215);
                graphics.drawString(helpLines[line + helpPage * helpLinesPerPage], helpMargin + 1, (screenHeight - pageHeight) / 2 + 1 + line * font.getHeight(), 20);
            }
        }
        // Arrows mark that earlier or later pages exist.
        if (isBlinkOn(3)) {
            if (helpPage > 0) {
                drawArrow(graphics, screenWidth / 2, 5, 0, 13943916);
            }
            if (helpPage != helpPageCount - 1) {
                drawArrow(graphics, screenWidth / 2, screenHeight - 10, 1, 13943916);
            }
        }
        ++blinkCounter;
        drawSoftKeyIcons(graphics, false, true);
    }

    /**
     * About lines are centred from y 33, one font height apart.
     */
    private void paintAbout(Graphics graphics) {
        graphics.drawImage(mainMenuImages[9], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setFont(font);
        graphics.setColor(0);
        for (int line = 0; line < aboutLines.length; ++line) {
            graphics.drawString(aboutLines[line], screenWidth >> 1, 33 + line * font.getHeight(), 17);
        }
        drawSoftKeyIcons(graphics, false, true);
    }

    /**
     * Lines start at (40, 40), one font height apart, over the diary picture.
     */
    private static void paintDiary(Graphics graphics) {
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(otherImages[1], screenWidth >> 1, screenHeight >> 1, 3);
        for (int line = 0; line < diaryLines.length; ++line) {
            graphics.drawString(diaryLines[line], 40, 40 + line * font.getHeight(), 20);
        }
    }

    /**
     * Soft key labels get a black shadow one pixel down and right under the white text; a null
     * label is skipped.
     */
    private static void drawSoftKeys(Graphics graphics, String left, String right, int color) {
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (left != null) {
            graphics.setColor(0);
            graphics.drawString(left, 6, screenHeight - 5 + 1, 36);
            graphics.setColor(16777215);
            graphics.drawString(left, 5, screenHeight - 5, 36);
        }
        if (right != null) {
            graphics.setColor(0);
            graphics.drawString(right, screenWidth - 5 + 1, screenHeight - 5 + 1, 40);
            graphics.setColor(16777215);
            graphics.drawString(right, screenWidth - 5, screenHeight - 5, 40);
        }
    }

    /**
     * Draws the soft key icons at the bottom corners.
     */
    private static void drawSoftKeyIcons(Graphics graphics, boolean left, boolean right) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (left) {
            graphics.drawImage(otherImages[3], 5, screenHeight - 5, 36);
        }
        if (right) {
            graphics.drawImage(otherImages[4], screenWidth - 5, screenHeight - 5, 40);
        }
    }

    /**
     * Draws stage objects back to front: traps, player, enemies, items, doors, zones, projectiles,
     * crates. One exception stops the rest of this frame's object drawing.
     */
    private static void paintObjects(Graphics graphics) {
        try {
            for (int index = 0; index < traps.length; index++) {
                traps[index].paint(graphics);
            }
            player.paint(graphics);
            for (int index = 0; index < enemies.length; index++) {
                if (enemies[index].isActive()) {
                    enemies[index].paint(graphics);
                }
            }
            for (int index = 0; index < items.length; index++) {
                items[index].paint(graphics);
            }
            for (int index = 0; index < doors.length; index++) {
                if (doors[index].isActive()) {
                    doors[index].paint(graphics);
                }
            }
            for (int index = 0; index < zones.length; index++) {
                if (zones[index].isActive()) {
                    zones[index].paint(graphics);
                }
            }
            for (int index = 0; index < projectiles.length; index++) {
                if (projectiles[index].isActive()) {
                    projectiles[index].paint(graphics);
                }
            }
            for (int index = 0; index < crates.length; index++) {
                if (crates[index].isActive()) {
                    crates[index].paint(graphics);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Shares the backdrop and scrolling strip with paintHints, then draws the victory line and the
     * epilogue.
     */
    private void paintWin(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int w = otherImages[6].getWidth();
        int count = screenWidth / w + 1;
        if (count * w - screenWidth < w) {
            ++count;
        }
        scrollOffset += 2;
        if (scrollOffset <= 0) {
            scrollOffset = 0;
        }
        int tx = scrollOffset % w;
        graphics.drawImage(otherImages[5], 0, 0, 20);
        graphics.drawRegion(otherImages[6], 0, 0, otherImages[6].getWidth(), otherImages[6].getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 0, 30, 20);
        for (int i = count - 1; i >= 0; --i) {
            graphics.drawImage(otherImages[6], i * w - tx, screenHeight, 36);
        }
        graphics.setColor(16777215);
        graphics.drawString("Поздравляем с победой!", screenWidth >> 1, screenHeight >> 1, 17);
        // the epilogue scrolls up two font heights a line; the lines are gone once the menu is asked for
        if (epilogueLines != null) {
            for (int line = 0; line < epilogueLines.length; line++) {
                graphics.drawString(epilogueLines[line], screenWidth >> 1, creditsY + line * (font.getHeight() << 1), 17);
            }
        }
        drawSoftKeys(graphics, null, "В начало", 16777215);
    }

    /**
     * Releases the win image and epilogue lines so the collector can reclaim them before the menu.
     */
    private static void releaseWin() {
        winImage = null;
        epilogueLines = null;
        System.gc();
    }

    /**
     * The stage fails only when the player is dead and the lives have gone below zero.
     */
    private static void checkGameOver() {
        if (!player.isAlive() && lives < 0) {
            setPlayState(4);
        }
    }

    /**
     * Grows the fail image by a tenth of the screen per frame, 24 and 32 pixels at a time, so at
     * most ten steps reach 240 × 320. A new Image is made each frame to hold the scaled pixels,
     * drawn centred over the overlay.
     */
    private static void paintFail(Graphics graphics) {
        drawOverlay(graphics, screenWidth, screenHeight, 0, 0);
        int stepX = screenWidth / 10;
        int stepY = screenHeight / 10;
        if ((GameUtil.zoomWidth += stepX) >= screenWidth) {
            GameUtil.zoomWidth = screenWidth;
        }
        if ((GameUtil.zoomHeight += stepY) >= screenHeight) {
            GameUtil.zoomHeight = screenHeight;
        }
        int[] pixels = GameUtil.scaledPixels(GameUtil.zoomWidth, GameUtil.zoomHeight);
        int width = GameUtil.zoomWidth;
        int height = GameUtil.zoomHeight;
        Image image = Image.createImage(width, height);
        Graphics imageGraphics = image.getGraphics();
        imageGraphics.drawRGB(pixels, 0, width, 0, 0, width, height, true);
        graphics.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, screenWidth >> 1, screenHeight >> 1, 3);
    }

    private void paintFinish(Graphics graphics) {
        drawOverlay(graphics, screenWidth, screenHeight, 0, 0);
        graphics.setFont(font);
        // Each frame closes a fifth of the remaining gap, rounded up, to the target size. Example:
        // from 150 to 100 the steps are 10, 8, 7, 5, 4 and so on.
        int stepX = -(GameUtil.zoomWidth - GameUtil.zoomTargetWidth + 4) / 5;
        int stepY = -(GameUtil.zoomHeight - GameUtil.zoomTargetHeight + 4) / 5;
        if ((GameUtil.zoomWidth += stepX) <= GameUtil.zoomTargetWidth) {
            GameUtil.zoomWidth = GameUtil.zoomTargetWidth;
        }
        if ((GameUtil.zoomHeight += stepY) <= GameUtil.zoomTargetHeight) {
            GameUtil.zoomHeight = GameUtil.zoomTargetHeight;
        }
        // After five frames the backdrop turns black, covering the overlay.
        if (finishFrame > 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        int[] pixels = GameUtil.scaledPixels(GameUtil.zoomWidth, GameUtil.zoomHeight);
        int width = GameUtil.zoomWidth;
        int height = GameUtil.zoomHeight;
        graphics.drawRGB(pixels, 0, width, screenWidth - width >> 1, screenHeight - height >> 1, width, height, true);
        int scoreX = (screenWidth >> 1) + 53;
        int scoreY = (screenHeight >> 1) - 15;
        if (finishFrame > 5) {
            GameUtil.drawDigits(graphics, finishImages[1], scoreX, scoreY, 16, 16, scoreShown, 1);
        }
        // The score counts up one per frame; once it is reached, the rank row shows and finishStep
        // starts counting.
        if (++scoreShown >= score) {
            scoreShown = score;
            // rank × 16 picks a 16-pixel row of the rank strip: rank 2 gives row y 32.
            GameUtil.drawClip(graphics, 0, rank << 4, 52, 16, (screenWidth >> 1) + 47 - 26, (screenHeight >> 1) + 30, 0, finishImages[2]);
            // Five frames after the count ends, the wide rank line and the continue label appear.
            if (finishStep >= 5) {
                finishStep = 5;
                GameUtil.drawClip(graphics, 0, rank << 4, 128, 16, (screenWidth >> 1) + 47 - 64, (screenHeight >> 1) + 74, 0, finishImages[3]);
                drawSoftKeys(graphics, "Продолжить", null, 16777215);
            }
            finishStep++;
        }
        if (++finishFrame > 10000) {
            finishFrame = 10000;
        }
    }

    /**
     * Loads the results images that are still missing and starts the zoom at one and a half times
     * image 0's size: a 100 × 60 image starts at 150 × 90, which paintFinish shrinks toward
     * GameUtil's target size.
     */
    private static void loadFinishImages() {
        try {
            for (int index = 0; index < finishImages.length; index++) {
                if (finishImages[index] == null) {
                    finishImages[index] = GameUtil.loadImage("/finish/" + index + ".png");
                }
            }
            int w = finishImages[0].getWidth();
            int h = finishImages[0].getHeight();
            GameUtil.setZoomImage(finishImages[0], w + (w >> 1), h + (h >> 1));
            rank = GameUtil.random(3);
            GameUtil.random(7);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * The overlay is drawn only on the first five pause frames; after that the counter is held at
     * 10 and only the menu picture is drawn.
     */
    private static void paintPauseBackground(Graphics graphics) {
        if (pauseFadeCounter < 5) {
            drawOverlay(graphics, screenWidth, screenHeight, 0, 0);
        } else {
            pauseFadeCounter = 10;
        }
        pauseFadeCounter++;
        graphics.drawImage(gameMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
    }

    /**
     * Draws the current animation row's parts from the cursor sheet. Example: row 3 is {0, -2, -5,
     * -16}, so cell 2 (5, 0, 12, 16) is drawn mirrored at (x − 5, y − 16).
     */
    private void drawCursor(Graphics graphics, int x, int y) {
        int frame = cursorSequence[cursorStep];
        short[] animation = cursorAnimations[frame];
        for (int part = 0; part < animation.length >> 2; ++part) {
            short[] rect = cursorFrames[Math.abs(animation[(part << 2) + 1]) - 1];
            int flip = 0;
            if (animation[(part << 2) + 1] < 0) {
                flip = 1;
            }
            Image image;
            if ((image = otherImages[2]) != null) {
                GameUtil.drawFrame(graphics, rect, x + animation[(part << 2) + 2], y + animation[(part << 2) + 3], flip, image);
            } else {
                System.out.println("PIC NOT EXIST ERROR = " + animation[part << 2]);
            }
        }
    }

    /**
     * Steps through cursorSequence and wraps to 0 after the last entry.
     */
    private void advanceCursor() {
        ++cursorStep;
        if (cursorStep >= cursorSequence.length) {
            cursorStep = 0;
        }
    }

    /**
     * The pause item picture has two columns and four rows: a highlighted item shows the left
     * column, others are shifted left by half the width to show the right column. Each item is
     * clipped to one row at y 130 + index × 20.
     */
    private void paintPauseMenu(Graphics graphics) {
        paintPauseBackground(graphics);
        graphics.setFont(font);
        Image items = gameMenuImages[3];
        for (int index = 0; index < GameUtil.pauseMenuItems.length; ++index) {
            if (menuIndex == index) {
                graphics.setClip(screenWidth - items.getWidth() / 2 >> 1, 130 + index * 20, items.getWidth() / 2,
                        items.getHeight() / 4);
                graphics.drawImage(items, screenWidth - items.getWidth() / 2 >> 1, 130 + index * 20 - index * items.getHeight() / 4,
                        20);
            } else {
                graphics.setClip(screenWidth - items.getWidth() / 2 >> 1, 130 + index * 20, items.getWidth() / 2,
                        items.getHeight() / 4);
                graphics.drawImage(items, (screenWidth - items.getWidth() / 2 >> 1) - items.getWidth() / 2,
                        130 + index * 20 - index * items.getHeight() / 4, 20);
            }
        }
        advanceCursor();
        drawCursor(graphics, screenWidth >> 1, 123);
        GameUtil.drawClip(graphics, 0, 0, gameMenuImages[2].getWidth(), gameMenuImages[2].getHeight(), (screenWidth >> 1) - 8 - gameMenuImages[2].getWidth(),
                123 - gameMenuImages[2].getHeight(), 1, gameMenuImages[2]);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(gameMenuImages[2], (screenWidth >> 1) + 8, 123, 36);
    }

    /**
     * Same page layout as paintHelp, over the pause backdrop image.
     */
    private void paintPauseHelp(Graphics graphics) {
        graphics.drawImage(otherImages[1], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setFont(font);
        int pageHeight = helpLinesPerPage * font.getHeight();
        for (int line = 0; line < helpLinesPerPage; ++line) {
            if (line + helpPage * helpLinesPerPage <= helpLines.length - 1) {
                graphics.setColor(0);
                graphics.drawString(helpLines[line + helpPage * helpLinesPerPage], helpMargin, (screenHeight - pageHeight) / 2 + line * font.getHeight(), 20);
                graphics.setColor(16777215);
                graphics.drawString(helpLines[line + helpPage * helpLinesPerPage], helpMargin + 1, (screenHeight - pageHeight) / 2 + 1 + line * font.getHeight(), 20);
            }
        }
        if (isBlinkOn(3)) {
            if (helpPage > 0) {
                drawArrow(graphics, screenWidth / 2, 5, 0, 13943916);
            }
            if (helpPage != helpPageCount - 1) {
                drawArrow(graphics, screenWidth / 2, screenHeight - 10, 1, 13943916);
            }
        }
        ++blinkCounter;
        drawSoftKeyIcons(graphics, false, true);
    }

    /**
     * Same option layout as the menu's options screen, over the pause backdrop image.
     */
    private void paintPauseOptions(Graphics graphics) {
        graphics.drawImage(otherImages[1], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setFont(font);
        String prefix = "";
        String suffix = "";
        if (isBlinkOn(3)) {
            prefix = "<   ";
            suffix = "   >";
        }
        ++blinkCounter;
        String onText = "Вкл";
        String offText = "Выкл";
        graphics.setColor(0);
        graphics.drawString("Музыка в меню", screenWidth >> 1, 42, 17);
        if (options.enabled[0]) {
            if (optionsIndex == 0) {
                graphics.setColor(16711680);
                graphics.drawString(prefix + onText + suffix, screenWidth >> 1, 72, 17);
            } else {
                graphics.setColor(0);
                graphics.drawString(onText, screenWidth >> 1, 72, 17);
            }
        } else if (optionsIndex == 0) {
            graphics.setColor(16711680);
            graphics.drawString(prefix + offText + suffix, screenWidth >> 1, 72, 17);
        } else {
            graphics.setColor(0);
            graphics.drawString(offText, screenWidth >> 1, 72, 17);
        }
        graphics.setColor(0);
        graphics.drawString("Музыка в игре", screenWidth >> 1, 110, 17);
        if (options.enabled[1]) {
            if (optionsIndex == 1) {
                graphics.setColor(16711680);
                graphics.drawString(prefix + onText + suffix, screenWidth >> 1, 140, 17);
            } else {
                graphics.setColor(0);
                graphics.drawString(onText, screenWidth >> 1, 140, 17);
            }
        } else if (optionsIndex == 1) {
            graphics.setColor(16711680);
            graphics.drawString(prefix + offText + suffix, screenWidth >> 1, 140, 17);
        } else {
            graphics.setColor(0);
            graphics.drawString(offText, screenWidth >> 1, 140, 17);
        }
        drawSoftKeyIcons(graphics, false, true);
    }

    /**
     * The selected answer is drawn in a colour, the other in black.
     */
    private void paintExitConfirm(Graphics graphics) {
        graphics.drawImage(otherImages[1], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setFont(font);
        graphics.setColor(0);
        String[] answers = new String[]{"Да", "Нет"};
        graphics.drawString("Выйти в меню?", screenWidth >> 1, 70, 17);
        for (int index = 0; index < answers.length; ++index) {
            if (exitIndex == index) {
                graphics.setColor(1044480);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(answers[index], screenWidth >> 1, 104 + index * 20, 17);
        }
    }

    /**
     * Stops music and, unless already hidden, remembers the state and switches to the hidden
     * screen, which waits for a key in run.
     */
    protected final void hideNotify() {
        for (int i = 0; i < options.enabled.length; i++) {
            if (options.enabled[i]) {
                options.stop(i, false);
            }
        }
        if (state != 8) {
            stateBeforeHide = state;
            setState(8);
        }
        System.out.println("<hideNotify>");
    }

    /**
     * Nothing resumes here; the hidden screen waits for a key in run.
     */
    protected final void showNotify() {
        System.out.println("<showNotify>");
    }

    /**
     * Drops every pending and held key bit, so a key still held across a state change must be
     * pressed again.
     */
    private static void clearKeys() {
        pressedKey = 0;
        heldKeys = 0;
        keyHistory = 0;
    }

    /**
     * Exact match on the single last key bit. A match consumes it, so in a chain of checks only
     * the first matching test fires.
     */
    public static boolean wasPressed(int key) {
        if (pressedKey == key) {
            pressedKey = 0;
            return true;
        }
        return false;
    }

    public static boolean isHeld(int key) {
        return (heldKeys & key) != 0;
    }

    public static boolean noKeysHeld() {
        return heldKeys == 0;
    }

    private static boolean anyKeyPressed() {
        return pressedKey != 0;
    }

    /**
     * The raw code first goes to keyboard.onKey. pressedKey keeps only the latest key, so of two
     * keys pressed within one loop only the second is read.
     */
    protected final void keyPressed(int key) {
        try {
            keyboard.onKey(key);
            int bit;
            pressedKey = bit = mapKey(key);
            keyHistory |= bit;
            heldKeys |= bit;
        } catch (Exception err) {
            System.out.println("ex  = " + err);
        }
    }

    /**
     * Clears the released key's held bit and any pending press, so a press must be read before its
     * release to count.
     */
    protected final void keyReleased(int key) {
        try {
            int bit = mapKey(key);
            heldKeys &= ~bit;
            pressedKey = 0;
        } catch (Exception err) {
            System.out.println("ex  = " + err);
        }
    }

    // maps a key code to the key bit used by wasPressed and isHeld
    private int mapKey(int key) {
        // Key '5' is fire (16), and '2', '8', '4', '6' are the direction bits 1, 2, 4, 8.
        if (key == KEY_NUM5) {
            return 16;
        }
        if (key == KEY_NUM0) {
            return 32;
        }
        // Codes -6 and -7 give the left (4096) and right (8192) soft key bits.
        if (key == -6) {
            return 4096;
        }
        if (key == -7) {
            return 8192;
        }
        if (key == KEY_NUM2) {
            return 1;
        }
        if (key == KEY_NUM8) {
            return 2;
        }
        if (key == KEY_NUM4) {
            return 4;
        }
        if (key == KEY_NUM6) {
            return 8;
        }
        // Keys 1, 3, 7, 9, star and pound get their own bits; keys 1 and 3 take part in the debug
        // pause.
        if (key == KEY_NUM1) {
            return 64;
        }
        if (key == KEY_NUM3) {
            return 128;
        }
        if (key == KEY_NUM7) {
            return 256;
        }
        if (key == KEY_NUM9) {
            return 512;
        }
        if (key == KEY_STAR) {
            return 1024;
        }
        if (key == KEY_POUND) {
            return 2048;
        }
        // Other keys fall back to MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE, mapped to the
        // same bits as keys 2, 4, 6, 8 and 5. Anything else gives 0, which does not
        // count for anyKeyPressed either.
        switch (getGameAction(key)) {
            case UP:
                return 1;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case DOWN:
                return 2;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Draws the current state; afterwards the on-screen keyboard and the fade layer are drawn on
     * top of every state.
     */
    protected final void paint(Graphics graphics) {
        switch (state) {
            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The alternate logo shows for the first 4 seconds, the main logo until 8 seconds,
                // then paint itself enters the start screen.
                if (System.currentTimeMillis() - stateStartTime < 4000L) {
                    graphics.drawImage(logoImageAlt, screenWidth >> 1, screenHeight >> 1, 3);
                } else if (System.currentTimeMillis() - stateStartTime >= 4000L && System.currentTimeMillis() - stateStartTime < 8000L) {
                    graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                } else {
                    setState(1);
                }
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(mainMenuImages[10], screenWidth >> 1, screenHeight >> 1, 3);
                graphics.drawImage(mainMenuImages[11], 0, screenHeight, 36);
                graphics.drawImage(mainMenuImages[12], screenWidth, screenHeight, 40);
                break;
            }
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The intro map is drawn 36 pixels higher than in play, across the full canvas.
                graphics.translate(0, -36);
                map.paint(graphics);
                Map.paintForeground(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Each actor starts at its introTimes entry: on its first step it is initialised
                // from its path's first triple, on later steps it is moved to the path position
                // and drawn, until the path runs out. Example: introTimes[1] is 23, so at
                // introIndex 25 projectile 0 is at step 2, x 30.
                if (introIndex >= introTimes[1]) {
                    int step = introIndex - introTimes[1];
                    if (!projectiles[0].isActive()) {
                        projectiles[0].init(0, 0, introPathsA[step * 3 + 2], introPathsA[step * 3], introPathsA[step * 3 + 1]);
                        projectiles[0].mode = 1;
                    } else if (step < introPathsA.length / 3) {
                        projectiles[0].x = introPathsA[step * 3];
                        projectiles[0].y = introPathsA[step * 3 + 1];
                        projectiles[0].paint(graphics);
                    }
                }
                if (introIndex >= introTimes[2]) {
                    int step = introIndex - introTimes[2];
                    if (!projectiles[1].isActive()) {
                        projectiles[1].init(1, 1, introPathsB[step * 3 + 2], introPathsB[step * 3], introPathsB[step * 3 + 1]);
                        projectiles[1].mode = 1;
                    } else if (step < introPathsB.length / 3) {
                        projectiles[1].x = introPathsB[step * 3];
                        projectiles[1].y = introPathsB[step * 3 + 1];
                        projectiles[1].paint(graphics);
                    }
                }
                if (introIndex >= introTimes[3]) {
                    int step = introIndex - introTimes[3];
                    // The three intro enemies use records 1, 0 and 2 of the intro spawn data for
                    // type and init values; their frames advance by hand and the path's third
                    // value becomes the action when an animation ends.
                    if (!enemies[0].isActive()) {
                        int size = Sprite.recordSize;
                        try {
                            enemies[0].init(0, Sprite.spawnData[size * 1], introPathsC[step * 3 + 2], introPathsC[step * 3], introPathsC[step * 3 + 1], Sprite.spawnData[size * 1 + 6], Sprite.spawnData[size * 1 + 7], Sprite.spawnData[size * 1 + 8], Sprite.spawnData[size * 1 + 9], Sprite.spawnData[size * 1 + 10], Sprite.spawnData[size * 1 + 11]);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        enemies[0].mode = 1;
                    } else if (step < introPathsC.length / 3) {
                        try {
                            enemies[0].x = introPathsC[step * 3];
                            enemies[0].y = introPathsC[step * 3 + 1];
                            ++enemies[0].frame;
                            if (enemies[0].frame >= enemies[0].frames.length) {
                                enemies[0].setAction(introPathsC[step * 3 + 2]);
                                enemies[0].frame = 0;
                            }
                            enemies[0].paintFrame(graphics);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }
                if (introIndex >= introTimes[4]) {
                    int step = introIndex - introTimes[4];
                    if (!enemies[1].isActive()) {
                        int size = Sprite.recordSize;
                        try {
                            enemies[1].init(1, Sprite.spawnData[size * 0], introPathsD[step * 3 + 2], introPathsD[step * 3], introPathsD[step * 3 + 1], Sprite.spawnData[size * 0 + 6], Sprite.spawnData[size * 0 + 7], Sprite.spawnData[size * 0 + 8], Sprite.spawnData[size * 0 + 9], Sprite.spawnData[size * 0 + 10], Sprite.spawnData[size * 0 + 11]);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        enemies[1].mode = 1;
                    } else if (step < introPathsD.length / 3) {
                        try {
                            enemies[1].x = introPathsD[step * 3];
                            enemies[1].y = introPathsD[step * 3 + 1];
                            ++enemies[1].frame;
                            if (enemies[1].frame >= enemies[1].frames.length) {
                                enemies[1].setAction(introPathsD[step * 3 + 2]);
                                enemies[1].frame = 0;
                            }
                            enemies[1].paintFrame(graphics);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }
                if (introIndex >= introTimes[5]) {
                    int step = introIndex - introTimes[5];
                    if (!enemies[2].isActive()) {
                        int size = Sprite.recordSize;
                        try {
                            enemies[2].init(2, Sprite.spawnData[size * 2], introPathsE[step * 3 + 2], introPathsE[step * 3], introPathsE[step * 3 + 1], Sprite.spawnData[size * 2 + 6], Sprite.spawnData[size * 2 + 7], Sprite.spawnData[size * 2 + 8], Sprite.spawnData[size * 2 + 9], Sprite.spawnData[size * 2 + 10], Sprite.spawnData[size * 2 + 11]);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        enemies[2].mode = 1;
                    } else if (step < introPathsE.length / 3) {
                        try {
                            enemies[2].x = introPathsE[step * 3];
                            enemies[2].y = introPathsE[step * 3 + 1];
                            ++enemies[2].frame;
                            if (enemies[2].frame >= enemies[2].frames.length) {
                                enemies[2].setAction(introPathsE[step * 3 + 2]);
                                enemies[2].frame = 0;
                            }
                            enemies[2].paintFrame(graphics);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }
                if (introIndex == introTimes[6]) {
                    // shot flash
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (introIndex >= 0) {
                    // black out everything around the scope
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    // Same four-rectangle mask as the sniper stage, in canvas coordinates, around
                    // the scope image at this step's position.
                    graphics.fillRect(0, 0, introScopePositions[introIndex << 1] + otherImages[0].getWidth(), introScopePositions[(introIndex << 1) + 1]);
                    graphics.fillRect(introScopePositions[introIndex << 1] + otherImages[0].getWidth(), 0,
                            screenWidth - (introScopePositions[introIndex << 1] + otherImages[0].getWidth()),
                            introScopePositions[(introIndex << 1) + 1] + otherImages[0].getHeight());
                    graphics.fillRect(introScopePositions[introIndex << 1], introScopePositions[(introIndex << 1) + 1] + otherImages[0].getHeight(),
                            screenWidth - introScopePositions[introIndex << 1], screenHeight - (introScopePositions[(introIndex << 1) + 1] + otherImages[0].getHeight()));
                    graphics.fillRect(0, introScopePositions[(introIndex << 1) + 1], introScopePositions[introIndex << 1], screenHeight - introScopePositions[(introIndex << 1) + 1]);
                    graphics.drawImage(otherImages[0], introScopePositions[introIndex << 1], introScopePositions[(introIndex << 1) + 1], 20);
                }
                graphics.translate(0, 36);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.setFont(font);
                graphics.drawString("Пропустить", screenWidth, screenHeight, 40);
                break;
            }
            case 3:
                paintAnyKey(graphics);
                break;
            case 4:
                paintHints(graphics);
                break;
            case 5:
                paintMenu(graphics);
                break;
            case 6:
                paintPlay(graphics);
                break;
            case 8:
                paintHidden(graphics);
                break;
            case 9:
                paintLoading(graphics);
                break;
            default:
                break;
        }
        // Keeps the counter small; it is only ever incremented here.
        if (++frameCounter > 1000) {
            frameCounter = 0;
        }
        keyboard.paint(graphics);
        paintFade(graphics);
    }

    /**
     * Called every frame the player is near the top or bottom edge, resetting the target to the
     * current camera y, so updateVerticalScroll always measures from where the camera is.
     */
    private void startVerticalScroll(int direction, int fromY) {
        verticalScrolling = true;
        this.scrollTargetY = fromY;
        this.scrollDirection = direction;
    }

    // moves the camera to the next stop, stops are three quarters of the view height apart
    private int updateVerticalScroll() {
        // stopDistance is (248 / 4) × 3 = 186, so stops are 0, 186, 372 and so on. Down from 100
        // targets 186; up from 300 targets 186; up from exactly 186 targets 0. The camera moves
        // scrollSpeed (8) pixels a frame and stops at the stop, or at the map bottom when going
        // down.
        int stopDistance = (viewHeight >> 2) * 3;
        int[] stops = new int[Map.getHeight() / stopDistance + 1];
        for (int index = 0; index < stops.length; index++) {
            stops[index] = index * stopDistance;
        }
        int target = scrollTargetY / stopDistance;
        if (scrollTargetY % stopDistance == 0) {
            if (scrollDirection == 0) {
                target = scrollTargetY / stopDistance - 1;
            } else if (scrollDirection == 1) {
                target = scrollTargetY / stopDistance + 1;
            }
        } else if (scrollDirection == 1) {
            target = scrollTargetY / stopDistance + 1;
        }
        if (target < 0) {
            target = 0;
        } else if (target > stops.length - 1) {
            target = stops.length - 1;
        }
        int upperStop = stops[target];
        int lowerStop = stops[target];
        switch (scrollDirection) {
            case 0:
                scrollTargetY -= scrollSpeed;
                if (scrollTargetY <= upperStop) {
                    scrollTargetY = upperStop;
                    verticalScrolling = false;
                    scrollDirection = -1;
                }
                break;
            case 1:
                scrollTargetY += scrollSpeed;
                if (scrollTargetY >= lowerStop) {
                    scrollTargetY = lowerStop;
                    verticalScrolling = false;
                    scrollDirection = -1;
                }
                if (scrollTargetY + viewHeight >= Map.getHeight()) {
                    scrollTargetY = Map.getHeight() - viewHeight;
                    verticalScrolling = false;
                    scrollDirection = -1;
                }
                break;
            default:
                break;
        }
        return scrollTargetY;
    }

    /**
     * Lets other code test an x move against the world bounds 0 and scrollLimit: with scrollLimit
     * 300, x 295 and dx 10 is refused while dx −5 is allowed; dx 0 always passes.
     */
    public static boolean canMove(int x, int dx) {
        if (dx > 0) {
            if (x + dx > scrollLimit) {
                return false;
            }
        } else if (dx < 0 && x + dx < 0) {
            return false;
        }
        return true;
    }

    /**
     * Wrap-around step back: prevIndex(0, 5) is 4; a max of 0 or less returns the index unchanged.
     */
    private static int prevIndex(int currentIndex, int max) {
        int index = currentIndex;
        if (max <= 0) {
            return currentIndex;
        }
        if (--index < 0) {
            return max - 1;
        }
        return index % max;
    }

    /**
     * Wrap-around step forward: nextIndex(4, 5) is 0.
     */
    private static int nextIndex(int currentIndex, int max) {
        if (max <= 0) {
            return currentIndex;
        }
        return (currentIndex + 1) % max;
    }

    /**
     * Main loop, one pass per frame of at least 90 ms: input for the current state (skipped during
     * fades), then timed updates, then a repaint that is waited for with serviceRepaints.
     * Exceptions are printed and the loop goes on; when running turns false the MIDlet exits.
     */
    public final void run() {
        while (running) {
            try {
                long frameStart = System.currentTimeMillis();
                if (!fadingIn && !fadingOut) {
                    switch (state) {
                        case 1: {
                            // Left soft key switches all sound on and starts the menu track; the
                            // right soft key keeps the current settings. Both fade to the intro.
                            if (wasPressed(4096)) {
                                options.play(0);
                                for (int index = 0; index < options.enabled.length; index++) {
                                    options.enabled[index] = true;
                                }
                                setState(2);
                                break;
                            }
                            if (wasPressed(8192)) {
                                setState(2);
                            }
                            break;
                        }
                        case 2: {
                            // Right soft key skips the intro.
                            if (wasPressed(8192)) {
                                setState(3);
                            }
                            break;
                        }
                        case 3: {
                            // Any key works only after the falling image has stopped.
                            if (anyKeyPressed() && anyKeySpeed <= 0) {
                                setState(4);
                            }
                            break;
                        }
                        case 4: {
                            // Right soft key skips the remaining hints.
                            if (wasPressed(8192)) {
                                setState(5);
                            }
                            break;
                        }
                        case 5: {
                            switch (menuState) {
                                case 0: {
                                    // Main menu wraps through five items: 0 game menu, 1 options,
                                    // 2 help, 3 about, 4 exit.
                                    if (wasPressed(1)) {
                                        menuIndex = prevIndex(menuIndex, 5);
                                        break;
                                    }
                                    if (wasPressed(2)) {
                                        menuIndex = nextIndex(menuIndex, 5);
                                        break;
                                    }
                                    if (!wasPressed(4096) && !wasPressed(16)) {
                                        break;
                                    }
                                    switch (menuIndex) {
                                        case 0:
                                            System.out.println("here!!!!!");
                                            setMenuState(7);
                                            break;
                                        case 1:
                                            setMenuState(3);
                                            break;
                                        case 2:
                                            setMenuState(4);
                                            break;
                                        case 3:
                                            setMenuState(5);
                                            break;
                                        case 4:
                                            running = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (wasPressed(1)) {
                                        optionsIndex = prevIndex(optionsIndex, 2);
                                    } else if (wasPressed(2)) {
                                        // Only the menu track (index 0) starts or stops at once
                                        // here; the in-game flag is just stored.
                                        optionsIndex = nextIndex(optionsIndex, 2);
                                    } else if (wasPressed(4)) {
                                        options.enabled[optionsIndex] = !options.enabled[optionsIndex];
                                        if (optionsIndex == 0) {
                                            if (options.enabled[optionsIndex]) {
                                                options.play(optionsIndex);
                                            } else {
                                                options.stop(optionsIndex, false);
                                            }
                                        }
                                    } else if (wasPressed(8)) {
                                        options.enabled[optionsIndex] = !options.enabled[optionsIndex];
                                        if (optionsIndex == 0) {
                                            if (options.enabled[optionsIndex]) {
                                                options.play(optionsIndex);
                                            } else {
                                                options.stop(optionsIndex, false);
                                            }
                                        }
                                    } else if (wasPressed(8192)) {
                                        setMenuState(0);
                                    }
                                    break;
                                }
                                case 4: {
                                    if (wasPressed(1)) {
                                        if (helpPage != 0) {
                                            helpPage--;
                                        } else {
                                            helpPage = 0;
                                        }
                                    } else if (wasPressed(2)) {
                                        if (helpPage != helpPageCount - 1) {
                                            helpPage++;
                                        } else {
                                            helpPage = helpPageCount - 1;
                                        }
                                    } else if (wasPressed(8192)) {
                                        setMenuState(0);
                                    }
                                    break;
                                }
                                case 5: {
                                    if (wasPressed(8192)) {
                                        setMenuState(0);
                                    }
                                    break;
                                }
                                case 7: {
                                    // Game menu wraps through four items: new game, continue,
                                    // training, back.
                                    if (wasPressed(1)) {
                                        menuIndex = prevIndex(menuIndex, 4);
                                        break;
                                    }
                                    if (wasPressed(2)) {
                                        menuIndex = nextIndex(menuIndex, 4);
                                        break;
                                    }
                                    if (!wasPressed(4096) && !wasPressed(16)) {
                                        break;
                                    }
                                    switch (menuIndex) {
                                        case 0: {
                                            // setState(6) comes before setPlayState(1), so the
                                            // loader runs and the diary is wrapped before the
                                            // diary page is reached.
                                            resetGame();
                                            mission.start(0, -1);
                                            lives = 2;
                                            setState(6);
                                            setPlayState(1);
                                            break;
                                        }
                                        case 1: {
                                            // Keyboard.load's result decides; when it is false
                                            // nothing changes and the menu stays.
                                            canContinue = Keyboard.load();
                                            if (canContinue) {
                                                // A save with no lives left resumes with 2.
                                                if (lives <= 0) {
                                                    lives = 2;
                                                }
                                                // Setting playerReady keeps the loaded stats when
                                                // placePlayer runs.
                                                playerReady = true;
                                                continueFlag = false;
                                                mission.refresh();
                                                setPlayState(0);
                                                setState(6);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // Training plays stage 8, with saving and stage clear
                                            // switched off by trainingMode.
                                            trainingMode = true;
                                            currentStage = 8;
                                            lives = 2;
                                            setPlayState(0);
                                            setState(6);
                                            break;
                                        }
                                        case 3: {
                                            setMenuState(0);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 6: {
                            // keys 1 and 3 held with fire toggle a frame-by-frame pause
                            if (isHeld(64) && isHeld(128) && wasPressed(16)) {
                                debugPaused = !debugPaused;
                            } else if (debugPaused && anyKeyPressed()) {
                                debugStep = true;
                            }
                            if (!debugPaused || debugStep) {
                                updatePlayInput();
                            }
                            break;
                        }
                        case 8: {
                            // Any key resumes: the menu track for any saved state but play, the
                            // in-game track for play, neither for the loading screen. The saved
                            // state then returns without a fade.
                            if (anyKeyPressed()) {
                                if (stateBeforeHide != 9) {
                                    if (options.enabled[0] && stateBeforeHide != 6) {
                                        options.play(0);
                                    }
                                    if (options.enabled[1] && stateBeforeHide == 6) {
                                        options.play(1);
                                    }
                                }
                                if (stateBeforeHide != -1) {
                                    state = stateBeforeHide;
                                    stateBeforeHide = -1;
                                    clearKeys();
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // With the debug pause on, a frame runs only after a key sets debugStep; above, the
                // keys are still read, but play input only on the frames that run.
                if (!debugPaused || debugStep) {
                    switch (state) {
                        case 2: {
                            if (!fadingOut) {
                                // introIndex moves every second loop; once it passes the last
                                // scope position it is held there and the press-any-key state is
                                // requested.
                                if (++introTick % 2 == 0) {
                                    introIndex++;
                                    if (introIndex >= introScopePositions.length / 2) {
                                        introIndex = introScopePositions.length / 2 - 1;
                                        setState(3);
                                    }
                                }
                            }
                            break;
                        }
                        case 4: {
                            if (!hintFading) {
                                // Brightness rises one step per loop; the moment it first reaches
                                // 30, the timer restarts so each hint stays fully lit for 5
                                // seconds.
                                if (++glowLevel >= 30) {
                                    if (glowLevel == 30) {
                                        stateStartTime = System.currentTimeMillis();
                                    }
                                    glowLevel = 30;
                                }
                            } else if (--glowLevel <= 0) {
                                glowLevel = 0;
                                hintFading = false;
                                hintLines = splitLines(GameUtil.hints[hintIndex], font, screenWidth - 40);
                            }
                            long now;
                            if (glowLevel == 30 && !hintFading
                                    && (now = System.currentTimeMillis()) - stateStartTime >= 5000L) {
                                stateStartTime = now;
                                hintIndex++;
                                hintFading = true;
                                // After the last hint the index is held on it and the menu is
                                // requested.
                                if (hintIndex >= GameUtil.hints.length) {
                                    hintIndex = GameUtil.hints.length - 1;
                                    setState(5);
                                }
                            }
                            break;
                        }
                        case 6: {
                            updatePlay();
                            break;
                        }
                        case 9: {
                            System.gc();
                            // Once the loader is done, the speed rises by 2 per loop, so the bar
                            // speeds up toward the end.
                            loadProgress += loadSpeed;
                            if (!Loader.loading) {
                                loadSpeed += 2;
                            }
                            // Until the loader finishes, the bar is pushed back one step each time
                            // it reaches 200, so it stays at 200 − loadSpeed, 190 at the starting
                            // speed. When done, the full bar is painted, held half a second, and
                            // the target state entered.
                            if (loadProgress >= 200) {
                                loadProgress = 200;
                                if (!Loader.loading) {
                                    repaint();
                                    serviceRepaints();
                                    try {
                                        Thread.sleep(500L);
                                    } catch (InterruptedException err) {
                                        err.printStackTrace();
                                    }
                                    try {
                                        enterState(Loader.targetState);
                                    } catch (Exception err) {
                                        err.printStackTrace();
                                    }
                                    loadProgress = 0;
                                    loadSpeed = 10;
                                    break;
                                }
                                loadProgress -= loadSpeed;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    repaint();
                    serviceRepaints();
                    debugStep = false;
                    // a held key steps one frame only
                    if (debugPaused) {
                        pressedKey = 0;
                    }
                }
                Thread.yield();
                long elapsed;
                // The loop sleeps the rest of 90 ms, so frame counts convert at about 11 per
                // second; slower frames run back to back.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 90L) {
                    Thread.sleep(90L - elapsed);
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        MyMIDlet.instance.exit();
    }

    /**
     * Clears dialog flags and resets the mission; used when leaving play and when entering the
     * menu.
     */
    private static void resetPlay() {
        dialogActive = false;
        dialogShown = false;
        mission.reset();
        playState = 0;
    }

    /**
     * Full reset for a new game: stage 0, 2 lives, all missions reset, score 0, and the player's
     * stats set again on the next placePlayer.
     */
    public static void resetGame() {
        playerReady = false;
        currentStage = 0;
        lives = 2;
        mission.resetAll();
        resetPlay();
        score = 0;
    }

    /**
     * Amount 3 moves the view +3, back to base, +3, back to base over four frames, then restores
     * the saved base.
     */
    public static final void startShake(int amount, int unused) {
        shakeAmount = amount;
        shakeCount = 4;
        shaking = true;
        shakeBaseY = screenY;
    }

    /**
     * All five fields to -1: inactive, no type, no count, no record, no enemy.
     */
    private static void clearSpawnSlot(int slot) {
        spawnSlots[slot][0] = -1;
        spawnSlots[slot][1] = -1;
        spawnSlots[slot][2] = -1;
        spawnSlots[slot][3] = -1;
        spawnSlots[slot][4] = -1;
    }

    /**
     * Only deactivates slots through field 0; record, type, count and enemy fields keep their
     * values.
     */
    static void clearSpawnSlots() {
        for (int i = 0; i < spawnSlots.length; i++) {
            if (spawnSlots[i][0] >= 0) {
                spawnSlots[i][0] = -1;
            }
        }
    }

    /**
     * Clears the spawner and sends every active, living, non-special enemy away: each is given the
     * player's position, direction and posture, set fleeing and put into action 4. With kill true
     * its health is set to 0 first.
     */
    static void resetEnemies(boolean kill) {
        clearSpawnSlots();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive() && !enemies[i].isDead() && !enemies[i].isSpecial()) {
                if (kill) {
                    enemies[i].setHealth(0);
                }
                enemies[i].command(new int[]{player.x, player.y, player.direction, player.posture, 1, 0, 0});
                enemies[i].setFleeing(true);
                enemies[i].setAction(4);
            }
        }
    }

    /**
     * Counts active enemies, whatever their health.
     */
    private static int countLiveEnemies() {
        int count = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when any slot is still spawning (field 0 is 0).
     */
    private static boolean hasActiveSpawnSlot() {
        for (int i = 0; i < spawnSlots.length; i++) {
            if (spawnSlots[i][0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * First element whose id is -1, or -1 when the pool is full; works on any Ui array.
     */
    static int findFreeSlot(Ui[] objects) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].id == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Record fields 4 and 5 give the start position and 6 to 11 the remaining init values; field 0
     * is the second init argument.
     */
    private static void spawnEnemy(int slot, int record) {
        int size = Sprite.recordSize;
        enemies[slot].init(slot, Sprite.spawnData[record * size], 0, Sprite.spawnData[record * size + 4], Sprite.spawnData[record * size + 5], Sprite.spawnData[record * size + 6], Sprite.spawnData[record * size + 7], Sprite.spawnData[record * size + 8], Sprite.spawnData[record * size + 9], Sprite.spawnData[record * size + 10], Sprite.spawnData[record * size + 11]);
        // Field 1 places the enemy: 0 just outside the view's left edge, 1 just outside its right
        // edge, 2 at y −200 above it; other values keep the record's position.
        switch (Sprite.spawnData[record * size + 1]) {
            case 0: {
                enemies[slot].x = screenX - enemies[slot].width;
                break;
            }
            case 1: {
                enemies[slot].x = screenX + viewWidth + enemies[slot].width;
                break;
            }
            case 2: {
                enemies[slot].y = -200;
                break;
            }
            default:
                break;
        }
        System.out.println("enemy:  x=" + enemies[slot].x + ",y=" + enemies[slot].y + ",,,,screenX=" + screenX);
    }

    /**
     * Runs every frame but acts once per stage: when a full canvas width from screenX reaches the
     * map end, every door record (five values each) is placed in a free door slot. A record that
     * finds no free slot is skipped, and doorInfoCount ends at the record count.
     */
    private static void createDoors() {
        if (screenX + screenWidth >= Map.getWidth()) {
            int count = Door.doorData[currentStage].length / 5;
            if (doorInfoCount < count) {
                do {
                    int slot;
                    if ((slot = findFreeSlot(doors)) != -1) {
                        doors[slot].init(Door.doorData[currentStage][doorInfoCount * 5], Door.doorData[currentStage][doorInfoCount * 5 + 1],
                                Door.doorData[currentStage][doorInfoCount * 5 + 2], Door.doorData[currentStage][doorInfoCount * 5 + 3],
                                Door.doorData[currentStage][doorInfoCount * 5 + 4]);
                    }
                    System.out.println("len=" + count + ",doorinfocount=" + doorInfoCount);
                } while (++doorInfoCount < count);
            }
        }
    }

    /**
     * A stage ends only outside training, with mission status 2, no live enemies and no spawning
     * slot, after 20 such frames (about 1.8 seconds) and with no dialog open. The stage number is
     * advanced and the results screen shown.
     */
    private void checkStageClear() {
        if (!trainingMode && Mission.status[Mission.getCurrent()] == 2 && liveEnemyCount <= 0 && !hasActiveSpawnSlot()) {
            if (stageClearCounter >= 20 && !dialogActive) {
                mission.refresh();
                currentStage++;
                changeStage(5);
            }
            stageClearCounter++;
        }
    }

    /**
     * Reads the stage's random trap row in groups of three, the first value as a trap count and
     * the second as a base x. Each trap gets x within 50 pixels right of the base and y near the
     * ground, spread by GameUtil.random.
     */
    private static void createRandomTraps() {
        for (int group = 0; group < Trigger.randomTraps[currentStage].length / 3; ++group) {
            int count = Trigger.randomTraps[currentStage][group * 3];
            int baseX = Trigger.randomTraps[currentStage][group * 3 + 1];
            for (int index = 0; index < count; ++index) {
                int slot;
                if ((slot = findFreeSlot(traps)) >= 0) {
                    traps[slot].init(slot, 3, 0, baseX + GameUtil.random(50), Map.getGroundY() - 20 + GameUtil.random(25), 10, 10, GameUtil.random(2), 10);
                }
            }
        }
    }

    /**
     * One trap per record of Trigger.recordSize values, while free trap slots last.
     */
    private static void createTraps() {
        int size = Trigger.recordSize;
        int count = Trigger.data.length / size;
        for (int index = 0; index < count; ++index) {
            int slot;
            if ((slot = findFreeSlot(traps)) >= 0) {
                traps[slot].init(slot, Trigger.data[index * size], 0, Trigger.data[index * size + 1], Trigger.data[index * size + 2],
                        Trigger.data[index * size + 3], Trigger.data[index * size + 4], Trigger.data[index * size + 5], Trigger.data[index * size + 6]);
            }
        }
        System.out.println("created " + count + " traps!!");
    }

    /**
     * One slope per record of Block.recordSize values from Block.data.
     */
    private static void createSlopes() {
        int size = Block.recordSize;
        int count = Block.data.length / size;
        for (int index = 0; index < count; ++index) {
            int slot;
            if ((slot = findFreeSlot(slopes)) >= 0) {
                slopes[index].init(slot, Block.data[index * size], Block.data[index * size + 1], Block.data[index * size + 2], Block.data[index * size + 3],
                        Block.data[index * size + 4], Block.data[index * size + 5]);
            }
        }
        System.out.println("created " + count + " slopes!!");
    }

    /**
     * One building per record of Hotspot.recordSize values; field 4 is passed first, then fields 0
     * to 3.
     */
    private static void createBuildings() {
        int size = Hotspot.recordSize;
        int count = Hotspot.data.length / size;
        for (int index = 0; index < count; ++index) {
            int slot;
            if ((slot = findFreeSlot(buildings)) >= 0) {
                buildings[index].init(slot, Hotspot.data[index * size + 4], Hotspot.data[index * size], Hotspot.data[index * size + 1],
                        Hotspot.data[index * size + 2], Hotspot.data[index * size + 3]);
            }
        }
        System.out.println("created " + count + " buildings!!");
    }

    /**
     * Mode 0 goes to the next stage of the current mission, 2 to stage 0, 3 reloads the stage, 4
     * reloads it with the diary page, 5 shows results; 1 does nothing.
     */
    private void changeStage(int mode) {
        switch (mode) {
            case 0: {
                // With mission stages {3, 4, 5}, currentStage 4 moves to 5; on 5, the last,
                // nothing happens.
                for (int index = 0; index < Mission.stages[Mission.getCurrent()].length; ++index) {
                    if (currentStage == Mission.stages[Mission.getCurrent()][index] && index < Mission.stages[Mission.getCurrent()].length - 1) {
                        currentStage = Mission.stages[Mission.getCurrent()][index + 1];
                        System.out.println("Go to the next stage of this mission !" + currentStage);
                        setPlayState(0);
                        setState(6);
                        return;
                    }
                }
                break;
            }
            case 1: {
                return;
            }
            case 2: {
                currentStage = 0;
                System.out.println("Go back to camp stage  immediate!  " + currentStage);
                setState(6);
                setPlayState(0);
                return;
            }
            case 3: {
                setPlayState(0);
                setState(6);
                return;
            }
            case 4: {
                setPlayState(1);
                setState(6);
                return;
            }
            case 5: {
                setPlayState(6);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gives the player starting stats once per game, then places them for a scripted entry.
     */
    private static void placePlayer(int x, int y) {
        if (!playerReady) {
            playerReady = true;
            player.setMaxHealth(100);
            player.setHealth(player.getMaxHealth());
            player.setMaxStamina(200);
            player.setStamina(0);
            player.setKills(0);
            player.setCombo(0);
            player.setExperience(0);
            player.grenades = 10;
            player.weapon = 0;
            player.selectWeapon(player.weapon);
        }
        // Stage 15 uses a special entry with action 17 from y 0; other stages walk in, with
        // movement restricted on stages 9 and 10.
        if (currentStage == 15) {
            player.init(0, 0, 17, x, 0, 1);
            player.introSpecial = true;
        } else {
            player.init(0, 0, 0, x, y, 1);
            player.introWalking = true;
            if (currentStage == 9 || currentStage == 10) {
                player.setRestricted(true);
            }
        }
        // On the sniper stage the player is hidden and placed normally, and a fade-in starts.
        if (sniperStages[currentStage] == 1) {
            player.setVisible(false);
            player.init(0, 0, 0, x, y, 1);
            startFadeIn();
        }
    }

    /**
     * Refills health, places the player again, makes the current enemies flee and takes one life.
     */
    public static void revivePlayer(int x, int y) {
        player.setHealth(player.getMaxHealth());
        player.setStamina(0);
        placePlayer(x, y);
        resetEnemies(false);
        lives--;
        System.out.println("relive role,remain life=" + lives);
    }

    /**
     * Resets the spawner, scope and camera, places the player and rebuilds every object pool for
     * the current stage. It reads Sprite.spawnData and Map sizes, so the stage's spawn data and
     * map must already be loaded.
     */
    private static void initStage() {
        doorInfoCount = 0;
        dialogShown = false;
        clearSpawnSlots();
        screenX = 0;
        screenY = 0;
        // One flag per spawn record, all 0.
        spawnedFlags = new int[Sprite.spawnData.length / Sprite.recordSize];
        for (int index = 0; index < spawnSlots.length; ++index) {
            clearSpawnSlot(index);
        }
        specialEnemyData = null;
        specialEnemyUsed = null;
        specialEnemyCount = 0;
        specialEnemyDelay = 0;
        checkpointIndex = 0;
        sniperX = 0;
        sniperY = 0;
        sniperWidth = 0;
        sniperHeight = 0;
        sniperSpeedX = 0;
        sniperSpeedY = 0;
        sniperFlash = false;
        sniperRecoil = 0;
        if (sniperStages[currentStage] == 1) {
            sniperX = viewWidth >> 1;
            sniperY = viewHeight >> 1;
            sniperWidth = otherImages[0].getWidth();
            sniperHeight = otherImages[0].getHeight();
            sniperSpeedX = 0;
            sniperSpeedY = 0;
            sniperRecoil = 0;
            sniperFlash = false;
            System.out.println("snipeX=" + sniperX + ",snipeY=" + sniperY + ",snipeW=" + sniperWidth + ",snipeH=" + sniperHeight);
        }
        // The player starts at x −28, 50 above the ground; the camera is then centred on them
        // using the canvas size and clamped to the map.
        placePlayer(-28, Map.getGroundY() - 50);
        screenX = player.x - (screenWidth >> 1);
        screenY = player.y - (screenHeight >> 1);
        if (screenX < 0) {
            screenX = 0;
        } else if (screenX + screenWidth > Map.getWidth()) {
            screenX = Map.getWidth() - screenWidth;
        }
        if (screenY < 0) {
            screenY = 0;
        } else if (screenY + viewHeight > Map.getHeight()) {
            screenY = Map.getHeight() - viewHeight;
        }
        // Pools are replaced before the create calls below, which fill the fresh objects.
        for (int index = 0; index < enemies.length; ++index) {
            enemies[index] = new Sprite();
        }
        for (int index = 0; index < zones.length; ++index) {
            zones[index] = new Zone();
        }
        for (int index = 0; index < projectiles.length; ++index) {
            projectiles[index] = new Projectile();
        }
        for (int index = 0; index < traps.length; ++index) {
            traps[index] = new Trigger();
        }
        for (int index = 0; index < slopes.length; ++index) {
            slopes[index] = new Block();
        }
        for (int index = 0; index < buildings.length; ++index) {
            buildings[index] = new Hotspot();
        }
        for (int index = 0; index < items.length; ++index) {
            items[index] = new Item();
        }
        for (int index = 0; index < projectiles.length; ++index) {
            projectiles[index] = new Projectile();
        }
        for (int index = 0; index < doors.length; ++index) {
            doors[index] = new Door();
        }
        for (int index = 0; index < crates.length; ++index) {
            crates[index] = new Crate();
        }
        createRandomTraps();
        createSlopes();
        createBuildings();
        createTraps();
        // The mission is told whether this is its last stage.
        if (currentStage == Mission.stages[Mission.getCurrent()][Mission.stages[Mission.getCurrent()].length - 1]) {
            Mission.setFinalStage(true);
        } else {
            Mission.setFinalStage(false);
        }
        stageClearCounter = 0;
        System.gc();
    }

    /**
     * Loads only missing entries, so later calls cost nothing once everything is loaded.
     */
    private static void loadAnyKeyImages() {
        for (int i = 0; i < anyKeyImages.length; i++) {
            if (anyKeyImages[i] == null) {
                anyKeyImages[i] = GameUtil.loadImage("/anykey/" + i + ".png");
            }
        }
    }

    private static void loadMenuImages() {
        for (int i = 0; i < mainMenuImages.length; i++) {
            if (mainMenuImages[i] == null) {
                mainMenuImages[i] = GameUtil.loadImage("/mainmenu/M" + i + ".png");
            }
        }
    }

    /**
     * Releases the logo and menu images; loadMenuImages reloads the menu set when the menu is
     * entered again.
     */
    public static void releaseMenuImages() {
        logoImage = null;
        for (int index = 0; index < mainMenuImages.length; index++) {
            mainMenuImages[index] = null;
        }
    }

    /**
     * Loads the status bar, shop, dialog and pause menu images, each only where still missing.
     */
    public static void loadGameImages() {
        for (int index = 0; index < statusBarImages.length; index++) {
            if (statusBarImages[index] == null) {
                statusBarImages[index] = GameUtil.loadImage("/statebar/S" + index + ".png");
            }
        }
        loadShopImages();
        loadDialogImages();
        loadGameMenuImages();
    }

    private static void loadDialogImages() {
        for (int index = 0; index < dialogImages.length; index++) {
            if (dialogImages[index] == null) {
                dialogImages[index] = GameUtil.loadImage("/dialog/D" + index + ".png");
            }
        }
    }

    private static void loadShopImages() {
        for (int index = 0; index < shopImages.length; index++) {
            if (shopImages[index] == null) {
                shopImages[index] = GameUtil.loadImage("/shop/S" + index + ".png");
            }
        }
    }

    private static void loadGameMenuImages() {
        for (int index = 0; index < gameMenuImages.length; index++) {
            if (gameMenuImages[index] == null) {
                gameMenuImages[index] = GameUtil.loadImage("/gamemenu/G" + index + ".png");
            }
        }
    }

    /**
     * Loads the icon for the task screen, or leaves none when the mission's status is not 1.
     */
    private static void loadTaskIcon() {
        // Mission index to icon file; missions 3 and 8 share icon 3.
        int[] iconIndex = {0, 1, 2, 3, 4, 5, 6, 7, 3, 8};
        taskIcon = null;
        // On stage 0 the selected mission is shown, elsewhere the current one.
        if (currentStage == 0) {
            int selected = Mission.getSelected();
            if (Mission.status[selected] == 1) {
                try {
                    taskIcon = GameUtil.loadImage("/taskicons/" + iconIndex[selected] + ".png");
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        } else {
            int current = Mission.getCurrent();
            if (Mission.status[current] == 1) {
                try {
                    taskIcon = GameUtil.loadImage("/taskicons/" + iconIndex[current] + ".png");
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    // each segment starts with one digit choosing the portrait
    public static void initDialog(int id, String text) {
        System.out.println("initDialog:" + id + "   " + text);
        // The box restarts its open animation from frame 0, and the first segment is taken at
        // once. Integer.parseInt throws if that segment does not start with a digit.
        dialogActive = true;
        dialogFrame = 0;
        dialogText = text;
        if (Integer.parseInt((dialogLine = nextDialogSegment()).substring(0, 1)) == 0) {
            dialogPortrait = 0;
            dialogLine = dialogLine.substring(1);
            return;
        }
        if (Integer.parseInt(dialogLine.substring(0, 1)) == 1) {
            dialogPortrait = 1;
            dialogLine = dialogLine.substring(1);
            return;
        }
        if (Integer.parseInt(dialogLine.substring(0, 1)) == 2) {
            dialogPortrait = 2;
            dialogLine = dialogLine.substring(1);
            return;
        }
        if (Integer.parseInt(dialogLine.substring(0, 1)) == 3) {
            dialogPortrait = 3;
            dialogLine = dialogLine.substring(1);
            return;
        }
        if (Integer.parseInt(dialogLine.substring(0, 1)) == 4) {
            dialogPortrait = 4;
            dialogLine = dialogLine.substring(1);
        }
    }

    // takes the text up to the next form feed off the pending dialog text
    private static String nextDialogSegment() {
        // "0Hi\f1Bye" gives "0Hi" and leaves "1Bye"; the next call finds no form feed and returns
        // "1Bye", leaving nothing.
        for (int i = 0; i < dialogText.length(); i++) {
            if (dialogText.charAt(i) == '\f') {
                String segment = dialogText.substring(0, i);
                dialogText = dialogText.substring(i + 1);
                return segment;
            }
            if (i == dialogText.length() - 1) {
                String segment = dialogText.substring(0);
                dialogText = "";
                return segment;
            }
        }
        return dialogText;
    }

    /**
     * Wraps dialogLine into dialogLines once per segment, the same way splitLines does, then types
     * one more character per call and draws the current page. Earlier rows of the page are drawn
     * in full and the current row up to dialogChars, each red with a black shadow one pixel up and
     * left.
     */
    private static void drawDialogText(Graphics graphics, String text, int x, int y, int lines, int maxWidth, int unusedA, int unusedB, int color) {
        dialogLinesPerPage = 2;
        if (dialogLineCount == 0) {
            String rest = text;
            int guess = 1;
            try {
                while (!rest.equals("")) {
                    int end;
                    if ((end = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, end - 1)) >= maxWidth) {
                        end = -1;
                    }
                    if (end == -1) {
                        if (guess > rest.length()) {
                            end = rest.length();
                        } else {
                            end = guess;
                            int step = font.stringWidth(rest.substring(0, end)) > maxWidth ? -1 : 1;
                            if (end < rest.length()) {
                                while ((font.stringWidth(rest.substring(0, end)) > maxWidth
                                        || font.stringWidth(rest.substring(0, end + 1)) <= maxWidth)
                                        && (end += step) != rest.length()) {
                                }
                            }
                        }
                    }
                    guess = end;
                    dialogLineCount++;
                    dialogLines[dialogLineCount - 1] = rest.substring(0, end);
                    if (end == rest.length()) {
                        rest = "";
                        continue;
                    }
                    if ((rest = rest.substring(end)).substring(0, 1).equals("\n")) {
                        rest = rest.substring(1);
                    }
                }
            } catch (Exception err) {
                System.out.println("getSubsection:" + err);
            }
        }
        // typewriter effect, one more character per frame
        if (dialogChars >= dialogLines[dialogRow].length()) {
            // A finished row moves on only within the current page; at the page's last row
            // dialogPageDone is set and input must turn the page. Past the last line, the row is
            // held on the last line, fully shown.
            if (dialogRow < dialogLinesPerPage - 1 + dialogPage * dialogLinesPerPage) {
                dialogRow++;
                dialogChars = 0;
            } else {
                dialogPageDone = true;
            }
            if (dialogRow >= dialogLineCount) {
                dialogRow = dialogLineCount - 1;
                dialogChars = dialogLines[dialogRow].length();
                dialogPageDone = true;
            }
        } else {
            dialogChars++;
        }
        String shown = dialogLines[dialogRow].substring(0, dialogChars);
        // row is the position within the page: with 2 lines a page, row 3 is the second line of
        // page 1.
        int row = dialogRow % dialogLinesPerPage;
        for (int line = 0; line < row; ++line) {
            graphics.setColor(0);
            graphics.drawString(dialogLines[line + dialogPage * dialogLinesPerPage], x - 1, y + line * font.getHeight() - 1, 20);
            graphics.setColor(16711680);
            graphics.drawString(dialogLines[line + dialogPage * dialogLinesPerPage], x, y + line * font.getHeight(), 20);
        }
        graphics.setColor(0);
        graphics.drawString(shown, x - 1, y + row * font.getHeight() - 1, 20);
        graphics.setColor(16711680);
        graphics.drawString(shown, x, y + row * font.getHeight(), 20);
    }

    // breaks text into lines no wider than maxWidth, honouring line breaks
    private static String[] splitLines(String text, Font textFont, int maxWidth) {
        // Collects lines in a Vector and copies them into an array at the end; an exception keeps
        // the lines found so far.
        Vector vector = new Vector();
        String rest = text;
        int guess = 1;
        try {
            while (!rest.equals("")) {
                int end;
                // A line break is used only when it is past position 0 and the text before it
                // fits; otherwise the width search below runs.
                if ((end = rest.indexOf("\n")) > 0 && textFont.stringWidth(rest.substring(0, end - 1)) >= maxWidth) {
                    end = -1;
                }
                // The search starts from the previous line's length: it steps down while the piece
                // is too wide, or up while one more character still fits, stopping at the end of
                // the text. Breaks fall between characters, not words.
                if (end == -1) {
                    if (guess > rest.length()) {
                        end = rest.length();
                    } else {
                        end = guess;
                        int step = textFont.stringWidth(rest.substring(0, end)) > maxWidth ? -1 : 1;
                        if (end < rest.length()) {
                            while ((textFont.stringWidth(rest.substring(0, end)) > maxWidth
                                    || textFont.stringWidth(rest.substring(0, end + 1)) <= maxWidth)
                                    && (end += step) != rest.length()) {
                            }
                        }
                    }
                }
                guess = end;
                vector.addElement(rest.substring(0, end));
                if (end == rest.length()) {
                    rest = "";
                    continue;
                }
                // A newline at the start of the rest is dropped. A newline at position 0 leaves
                // end at 0 and adds an empty line, which is how a double line break becomes a
                // blank line.
                if ((rest = rest.substring(end)).substring(0, 1).equals("\n")) {
                    rest = rest.substring(1);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    /**
     * Starts from full black, so a fade-in directly after a fade-out shows no flash.
     */
    private static void startFadeIn() {
        fadingOut = false;
        fadingIn = true;
        fadeAlpha = 255;
    }

    /**
     * A full-canvas array of black at the given alpha, built anew for each fade frame.
     */
    private static int[] solidPixels(int alpha) {
        int[] pixels = new int[screenWidth * screenHeight];
        for (int i = 0; i < screenWidth * screenHeight; i++) {
            pixels[i] = alpha << 24;
        }
        return pixels;
    }

    /**
     * Fade-in lowers alpha by 20 a frame from 255 to 0 in 13 frames and clears pendingState.
     * Fade-out raises it from 0 and, on reaching 255, enters pendingState; the new state's first
     * frame still paints under full black.
     */
    private static void paintFade(Graphics graphics) {
        if (fadingIn) {
            if ((fadeAlpha -= 20) <= 0) {
                fadeAlpha = 0;
                fadingIn = false;
                pendingState = -1;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawRGB(solidPixels(fadeAlpha), 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
            return;
        }
        if (fadingOut) {
            if ((fadeAlpha += 20) >= 255) {
                fadeAlpha = 255;
                fadingOut = false;
                try {
                    System.out.println("saveState=" + pendingState);
                    enterState(pendingState);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                pendingState = -1;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawRGB(solidPixels(fadeAlpha), 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        }
    }

    /**
     * Builds the translucent layer by filling an image black, reading its pixels and keeping alpha
     * 0x33 (51 of 255) with the colour bits.
     */
    private static void createOverlay(int width, int height, int color) {
        overlayPixels = new int[width * height];
        Image image = Image.createImage(width, height);
        Graphics imageGraphics = image.getGraphics();
        imageGraphics.setColor(0);
        imageGraphics.fillRect(0, 0, width, height);
        image.getRGB(overlayPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < overlayPixels.length; i++) {
            overlayPixels[i] = overlayPixels[i] & 0x33ffffff;
        }
    }

    /**
     * Draws the prepared layer over whatever is on the canvas, from the top-left corner.
     */
    private static void drawOverlay(Graphics graphics, int width, int height, int unusedX, int unusedY) {
        graphics.drawRGB(overlayPixels, 0, width, 0, 0, width, height, true);
    }

    /**
     * Three lines of growing length form a small triangle: direction 0 points up, 1 down, 2 left
     * and 3 right. It also draws only on blink frames.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int direction, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(13943916);
        if (isBlinkOn(3)) {
            switch (direction) {
                case 0:
                    for (int i = 0; i < 3; i++) {
                        graphics.drawLine(x - i, y + i, x + i, y + i);
                    }
                    break;
                case 1:
                    for (int i = 0; i < 3; i++) {
                        graphics.drawLine(x - i, y - i, x + i, y - i);
                    }
                    break;
                case 2:
                    for (int i = 0; i < 3; i++) {
                        graphics.drawLine(x + i, y - i, x + i, y + i);
                    }
                    break;
                case 3:
                    for (int i = 0; i < 3; i++) {
                        graphics.drawLine(x - i, y - i, x - i, y + i);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void spawnSpecialEnemies() {
        try {
            if (Mission.status[Mission.getCurrent()] != 2) {
                // When no special enemies remain queued, every newly triggered record is copied
                // value by value into specialEnemyData; the Vector holds the values as strings,
                // parsed back below.
                if (specialEnemyCount <= 0) {
                    Vector records = new Vector();
                    for (int record = 0; record < Sprite.spawnData.length / Sprite.recordSize; record++) {
                        if (screenX + viewWidth + Math.abs(scrollDelta) >= Sprite.spawnData[record * Sprite.recordSize + 12] && spawnedFlags[record] == 0) {
                            for (int field = 0; field < Sprite.recordSize; field++) {
                                records.addElement(Sprite.spawnData[record * Sprite.recordSize + field] + "");
                            }
                            spawnedFlags[record] = 1;
                        }
                    }
                    if (records.size() > 0) {
                        // specialEnemyUsed has one flag per copied record.
                        specialEnemyUsed = new int[(specialEnemyData = new int[records.size()]).length / Sprite.recordSize];
                        for (int i = 0; i < specialEnemyData.length; i++) {
                            specialEnemyData[i] = Integer.parseInt(records.elementAt(i).toString());
                        }
                        specialEnemyCount = specialEnemyData.length / Sprite.recordSize;
                    }
                }
                // Only enemies[0] is used: a new enemy is sent when it is inactive and the delay
                // has run out. A random record is picked; if it was already used nothing is sent
                // and the next frame picks again. The next delay is 10 plus GameUtil.random(30)
                // frames.
                Sprite enemy = enemies[0];
                if (specialEnemyCount > 0 && !enemy.isActive() && --specialEnemyDelay <= 0) {
                    int pick = GameUtil.random(specialEnemyUsed.length);
                    if (specialEnemyUsed[pick] == 0) {
                        int size = Sprite.recordSize;
                        enemy.init(0, specialEnemyData[pick * size], 0, specialEnemyData[pick * size + 4], specialEnemyData[pick * size + 5], specialEnemyData[pick * size + 6],
                                specialEnemyData[pick * size + 7], specialEnemyData[pick * size + 8], specialEnemyData[pick * size + 9], specialEnemyData[pick * size + 10],
                                specialEnemyData[pick * size + 11]);
                        specialEnemyUsed[pick] = 1;
                        specialEnemyCount--;
                        specialEnemyDelay = 10 + GameUtil.random(30);
                    }
                }
            }
        } catch (Exception err) {
            System.out.println("create special enemy err:" + err);
            err.printStackTrace();
        }
    }
}
