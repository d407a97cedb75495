/*
 * Runs a number-comparison shooting game and its menus on one canvas: a thread started by start()
 * repeats run(), which reads the keys, advances the screen named by menuState, paints every layer
 * of one LayerManager and sleeps 80 ms. setMenuState empties and rebuilds the layers for each menu
 * or for a new game, except the pause overlay, which is laid over the running game. In play,
 * generateEquation picks an expression and its value, currentAnswer; spawnTarget sends numbers
 * across the screen; and the player fires the cursor at those greater or less than that value,
 * with checkCollisions scoring hits and moveTargets counting escaped correct numbers against the
 * health bar. All per-target data lives in parallel twelve-slot arrays, where a tens digit of
 * Byte.MIN_VALUE marks a free slot. Music and the shot sound run through MMAPI players, and
 * hideNotify and showNotify pause the loop with wait and notify.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Both interfaces are served by this one object: Runnable supplies the frame loop that start()
 * hands to a new thread, and PlayerListener lets playerUpdate restart the music track when it
 * ends.
 */
public
final
class GameScreen
extends GameCanvas
implements Runnable, PlayerListener
{
/**
 * Loop condition for run(). start() sets it before the thread starts and shutdown() clears it, so
 * the loop ends after the frame in progress.
 */
private boolean running;

/**
 * Written by setPausedState from hideNotify and showNotify; run() stays in its wait() loop for as
 * long as it is true, so no frame is drawn while paused.
 */
private boolean paused=false;
/**
 * Checked by hideNotify and showNotify before they touch paused; while it is false, both of them
 * forward to setPausedState.
 */
private boolean hidden=false;

/**
 * The values of menuState, one per screen.
 */
final static byte STATE_MAIN_MENU=1;
final static byte STATE_GAME_RUNNING=100;
final static byte STATE_GAME_PAUSED=101;
final static byte STATE_OPTIONS=3;
final static byte STATE_CREDITS=2;
/**
 * 200 does not fit in a byte, whose largest value is 127, so this constant is a short, and
 * menuState and setMenuState use short to hold every screen value.
 */
final static short STATE_GAME_OVER=200;

/**
 * Holds every sprite and the tiled background that is drawn; run() paints it at 0,0 each frame and
 * clearLayers empties it before a new screen is built.
 */
private LayerManager layers;
/**
 * Kept after buildBackground so that reshuffleBackground can refill the same 9 by 8 tile grid
 * without adding a new layer.
 */
private TiledLayer background;

/**
 * Milliseconds a held key must wait before it registers again in updateKeys; run() sets it each
 * frame, 250 on menu screens and 70 during play, before reading keys.
 */
private int repeatInterval=250;

//Key array indices
private static final byte KEY_UP_IDX=0;
private static final byte KEY_LEFT_IDX=1;
private static final byte KEY_DOWN_IDX=2;
private static final byte KEY_RIGHT_IDX=3;
private static final byte KEY_FIRE_IDX=4;
private static final byte KEY_GAME_A_IDX=5;
private static final byte KEY_GAME_B_IDX=6;
private static final byte KEY_GAME_C_IDX=7;
private static final byte KEY_GAME_D_IDX=8;

/**
 * Cleared and refilled by updateKeys every frame: an entry is true only on a frame where its key
 * counts as a new press or a repeat, not on every frame it is held.
 */
private boolean [] keyPressed= {false, false, false, false, false, false, false, false, false};
/**
 * Time in milliseconds when each key last registered. Starting at 0 lets the first press pass at
 * once, since the current time is far above any repeat interval.
 */
private long [] lastKeyTime= {0, 0, 0,0, 0, 0, 0, 0, 0};

//Key state masks, in the order of the key array indices
private int [] keyMasks= {UP_PRESSED, LEFT_PRESSED, DOWN_PRESSED, RIGHT_PRESSED,
FIRE_PRESSED, GAME_A_PRESSED, GAME_B_PRESSED, GAME_C_PRESSED, GAME_D_PRESSED};

/**
 * Pixel offset used to place the praise sprites beside the cursor; initLayout sets 1, 2 or 3
 * according to the screen size.
 */
private byte shipOffset=5;

/**
 * Screen size in pixels, read by initLayout and updated by sizeChanged; layout, the bounce and
 * exit tests of targets and the cursor limits all use these values.
 */
public short screenHeight;
public short screenWidth;

//Set when the game is over and the game over screen should be shown
private boolean restartRequested=false;

//Sprite list
private Sprite cursor;
/**
 * Digit sprites of the number in each of the twelve target slots; a slot only has a hundreds or
 * tens sprite when that digit, or a higher one, is nonzero.
 */
private Sprite [] hundredsSprites=new Sprite [12];
private Sprite [] tensSprites=new Sprite [12];
private Sprite [] onesSprites=new Sprite [12];

/**
 * Index 0 holds the x_eq graphic, index 1 the greater or less sign, and indexes 2 to 8 one sprite
 * per shown equationDigits entry, so seven digits and signs at most.
 */
private Sprite [] equationSprites=new Sprite[9];
/**
 * Indexes 0 to 3 show two, three, four and five or more hits from one shot, indexes 4 to 7 the
 * streak marks at 5, 10, 20 and 30 correct hits; each shares its index with praiseTimers.
 */
private Sprite [] praiseSprites=new Sprite [8];
/**
 * Pools of check and cross markers placed on hit targets; a marker is free when its timer in
 * correctTimers or wrongTimers is 0, so at most eight checks and six crosses show at once.
 */
private Sprite [] correctSprites=new Sprite [8];
private Sprite [] wrongSprites=new Sprite [6];

/**
 * Six frames stacked vertically; each step toward frame 5 is lost health, and checkCollisions or
 * moveTargets request the game over screen when frame 5 is reached.
 */
private Sprite healthBar;

//Menu sprites
private Sprite panel;
/**
 * Two reusable sprite references for menu screens; buildOptionsScreen overwrites index 0 several
 * times, and each earlier sprite stays in the layers because only the reference is replaced.
 */
private Sprite [] menuSprites=new Sprite [2];
/**
 * Sprite showing the current choice between the arrows; moveSelection swaps its image to the file
 * named by menuLabels at menuIndex.
 */
private Sprite selectedSprite;
private Sprite leftArrow;
private Sprite rightArrow;

/**
 * Number of occupied target slots: spawnTarget adds one per new target, moveTargets and
 * checkCollisions subtract one per removed target, and clearLayers sets it to 0.
 */
private byte activeTargets=0;

//Timers used to hide feedback sprites after a certain number of frames
private byte [] praiseTimers={0, 0, 0, 0, 0, 0, 0, 0};
/**
 * Each timer is set to 9 when its sprite is shown; updateFeedback counts it down once per frame
 * and hides the sprite when it reaches 1, so a marker stays for nine frames and is then free
 * again.
 */
private byte [] correctTimers={0, 0, 0, 0, 0, 0, 0, 0};
private byte [] wrongTimers={0, 0, 0, 0, 0, 0};

/**
 * Row of the last target that entered from the left (lastLeftY) or the right (lastRightY). -1001
 * lies far outside any spawn row, so the first target on each side is never rejected by the row
 * gap test.
 */
private short lastLeftY=-1001;
private short lastRightY=-1001;

/**
 * Index 0 is the score label and indexes 1 to 6 the six score digits, hundred thousands first;
 * buildScoreSprites creates them and updateScoreSprites changes their images.
 */
private Sprite [] scoreSprites=new Sprite [7];
/**
 * 0 while no equation change is under way; updateTransition sets 48 and counts it down one per
 * frame, blinking the equation and replacing it when it reaches 0 again.
 */
private short transitionFrames=0;

/**
 * Stream and player of the shot sound, opened by startSfx and started on each shot in run() when
 * sfxReady is true.
 */
private InputStream sfxStream;
private Player sfxPlayer;

/**
 * Stream and player of the looping music track; playMusic and switchMusic replace them, stopSound
 * releases the player and playerUpdate rewinds it at its end.
 */
private InputStream musicStream;
private Player musicPlayer;

//-128 marks a free target slot
public byte [] tensDigits={
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE
};

/**
 * Ones and hundreds digits of each slot's value, written with tensDigits by spawnTarget. Only
 * tensDigits carries the free mark, so these keep old values after a slot is freed and are read
 * only for occupied slots.
 */
public byte [] onesDigits=new byte [12];

public byte [] hundredsDigits=new byte [12];

/**
 * Full value of each slot's number; moveTargets and checkCollisions compare it against
 * currentAnswer to tell a correct target from a wrong one.
 */
public short [] targetValues=new short [12];

//Digits of the equation; -1 is a multiplication sign, -2 a division sign, -128 is unused
public byte [] equationDigits={
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE,
    Byte.MIN_VALUE
};

/**
 * Value of the shown equation, set by generateEquation; a target is correct when its value is
 * above this in greater mode or below it otherwise, and a value equal to it is neither.
 */
private short currentAnswer=0;

/**
 * Score at which one health step is given back. Once reached, checkCollisions raises it by 1500
 * plus a fortieth of itself: 500 becomes 500 + 1500 + 12 = 2012.
 */
public int nextBonusScore=1000;

//If true, the targets to hit are GREATER than the equation, else LESS than it
public boolean greaterMode;

/**
 * Running total; checkCollisions adds points for correct hits and subtracts one per wrong hit, and
 * updateScoreSprites raises a negative total to 0.
 */
public int score=0;

/**
 * Score last drawn by updateScoreSprites; checkCollisions redraws the digits only when score
 * differs from it.
 */
public int displayedScore=0;

/**
 * true when the target entered from the left edge and moves right, false when it entered from the
 * right and moves left; the sign of targetDx follows it.
 */
public boolean [] targetPositive=new boolean [12];

/**
 * Per-frame vertical and horizontal movement in pixels of each slot, already scaled to the screen;
 * moveTargets negates targetDy when a target reaches the top or bottom.
 */
public byte [] targetDy=new byte [12];
public byte [] targetDx=new byte [12];

/**
 * Art directory for in-game sprites (cursor, targets, health bar, equation, in-game score), set by
 * initLayout to /1, /2 or /3. Tests elsewhere compare it with == against those literals, which
 * matches because equal string literals are the same interned object.
 */
private String resourceDir;
/**
 * Art directory for menu panels and the game over score, chosen by initLayout from width and
 * height.
 */
private String imageDir;

/**
 * Directory of the asteroid images on the menu, credits and game over screens.
 */
private String asteroidDir;

/**
 * Holds one of the STATE_ values; it starts at the main menu.
 */
private short menuState=STATE_MAIN_MENU;
//Bonus for getting successive answers correct
private int streak=0;
/**
 * Current level, 0 to 9, written only by applyLevel; it picks the kind of equation in
 * generateEquation and adds to the streak bonus in checkCollisions.
 */
private byte level=1;
//Misses counted towards the health bar
private int missCount=0;

/**
 * Upper limit for target values above the answer in spawnTarget, set per level by
 * generateEquation; the limit used is the smaller of this and four times the answer.
 */
private short maxValue=99;

/**
 * Labels of the current screen's choices; each label is also an image name, loaded as / plus the
 * label plus .png, and run() compares them with == against the same literals that setMenuState
 * stored.
 */
public String [] menuLabels=new String [10];

/**
 * Largest menuIndex on the current screen; moveSelection wraps past it to 0, and below 0 back to
 * it.
 */
private byte maxMenuIndex;
/**
 * Owning MIDlet: run() asks it to upload the score while paused and calls destroyApp and
 * notifyDestroyed on exit.
 */
private EDUBlaster midlet;
/**
 * Set by any Exit choice or the invalid-screen countdown; run() acts on it only after the frame is
 * painted.
 */
private boolean exitRequested=false;
/**
 * Key states read in the previous frame; run() compares the new reading with it and reads the keys
 * a second time when the two are equal.
 */
private int lastKeys=-11211;

/**
 * Set by the Upload choice on the game over screen; while it stays true, each pass of run()'s
 * pause loop calls the MIDlet's score upload, until clearUploadFlag resets it.
 */
private boolean uploadRequested=false;

/**
 * Set when automatic play moves to a higher level; updateTransition clears it and reshuffles the
 * background once the next equation is built.
 */
private boolean levelUpPending=false;

/**
 * Frames during which run() skips all input and screen logic, counting it down by one per frame;
 * setMenuState, the pause loop and run() set it after screen changes so the following frames
 * ignore keys.
 */
private byte cooldown=0;

//Ticks
private long tick=0;
//Scale of the screen in relation to 176x220, times ten
private short scaleX=0;
/**
 * For a 240 pixel wide screen, scaleX is 240 * 10 / 176 = 13 after integer division, so speeds and
 * steps are multiplied by 1.3.
 */
private short scaleY=0;

/**
 * Cursor step per registered key press, 15 pixels scaled: with scaleX 13 it is 15 * 13 / 10 = 19.
 */
private short moveStepX=0;
private short moveStepY=0;

/**
 * run() checks this on every frame and, on the first pass only, waits 100 ms and calls initLayout;
 * it is set before initLayout runs, so a failing layout is not retried.
 */
private boolean initialized=false;

//Menu Index
private byte menuIndex=0;
/**
 * Row being edited on the options screen: 0 level, 1 repeat, 2 sound, 3 back. Up and down in run()
 * wrap it within 0 to 3.
 */
private byte optionIndex=0;

//Option variables
public byte selectedLevel=0;
/**
 * 0 makes play climb through the levels automatically, 1 keeps one level with the fixed settings
 * run() writes once per game.
 */
public byte repeatOption=0;
/**
 * 1 turns music and the shot sound on, 0 off; each sound method checks it before touching a
 * player.
 */
public byte soundOption=1;
/**
 * Frame counter of animateArrows, cycling from 0 to 4.
 */
private byte arrowFrame=0;
//Difficulty Variables
private byte spawnOffset=0;
/**
 * Each difficulty value here has a Period: during play, whenever tick is a multiple of it, run()
 * moves the value one step toward its Limit or minimum. Reset values are restored each time
 * minActiveTargets rises, and applyLevel or the repeat setup writes all of them at once.
 */
private short spawnPeriod=10000;
private byte spawnOffsetReset=0;
/**
 * Exclusive upper bound on the raw horizontal speed spawnTarget draws, before screen scaling.
 */
private byte maxSpeedX=4;
private short maxSpeedXPeriod=10000;
private byte maxSpeedXLimit=13;
private byte maxSpeedXReset=8;
/**
 * Exclusive upper bound on the size of the raw vertical speed; spawnTarget draws a nonzero value
 * from -(maxSpeedY - 1) to maxSpeedY - 1.
 */
private byte maxSpeedY=4;
private short maxSpeedYPeriod=10000;
private byte maxSpeedYLimit=13;
private byte maxSpeedYReset=8;
/**
 * Target count under which spawnTarget makes a fresh spawn draw on every frame; it rises by one
 * per activeTargetsPeriod ticks until it reaches maxActiveTargets.
 */
private byte minActiveTargets=3;
private short activeTargetsPeriod=10000;
private byte maxActiveTargets=10;
/**
 * Lowest raw horizontal speed for a new target. It must stay below maxSpeedX or spawnTarget
 * finds no value.
 */
private byte minSpeedX=1;
private short minSpeedXPeriod=10000;
private byte minSpeedXLimit=7;
private byte minSpeedXReset=1;

/**
 * Number of missed correct targets that costs one health step in moveTargets; it falls toward
 * minMissesPerStep as play goes on.
 */
private byte missesPerStep=10;
private short missesPeriod=10000;
private byte minMissesPerStep=4;

/**
 * Set to 20 four frames before an equation changes and counted down each playing frame; while
 * nonzero, targets leaving the screen add no misses, which covers numbers spawned for the old
 * answer as they leave.
 */
private byte invulnerableFrames=0;

/**
 * Least number of idle frames before a random draw can start the next equation change in
 * updateTransition.
 */
private short gapChance=300;
private short gapPeriod=10000;
private short minGapChance=200;

/**
 * Modulus for the random draw in updateTransition; a draw of 1 is needed, so a smaller range makes
 * changes come sooner.
 */
private short randomRange=100;
private short randomPeriod=10000;
private short minRandomRange=60;

/**
 * Idle frame count at which updateTransition starts an equation change regardless of the random
 * draw.
 */
private short maxSpawnTime=300;
private short spawnTimePeriod=10000;
private short minSpawnTime=200;

/**
 * Frames since the last equation change, counted by updateTransition and reset by resetGame and at
 * each change.
 */
private short idleCounter=0;
/**
 * Lets repeat mode write its fixed difficulty settings once per game; resetGame sets it back to
 * false.
 */
private boolean levelConfigured=false;

//Screen size validation boolean
private boolean screenSizeValid=true;
//Frames of readable text before terminating for invalid screen size
private byte exitCountdown=115;
//sfx
private boolean sfxReady=false;
/**
 * Set when switchMusic fails to open the other track; while it is set, startSfx prepares the shot
 * sound without checking mixing support, and the next switchMusic goes through playMusic instead.
 */
private boolean musicFallback=false;
//Difficulty offset depending on the screen size
private byte levelOffset=0;
    /**
     * Only stores the MIDlet and asks for full-screen mode; screen size, art choice, the first
     * menu and music come later from initLayout, which run() calls on its first frame.
     */
    public
    GameScreen(EDUBlaster midlet)
    throws IOException
    {
    // true suppresses key events for the game keys, so input arrives only through the getKeyStates
    // polling in run().
    super(true);

    this.midlet=midlet;
    try
    {
    // A failure is ignored and the canvas keeps its normal size, which initLayout then measures.
    setFullScreenMode(true);
    }
    catch (Exception e)
    {
    }
    }
    /**
     * Measures the canvas, derives scale factors, picks art directories, ship offset and a
     * difficulty offset from the size, creates the LayerManager and shows the main menu. Example
     * 240 by 320: scaleX 13, scaleY 14, imageDir /3 and asteroidDir /2 from width and height, then
     * resourceDir /3, shipOffset 3 and levelOffset 1 because 240 + 320 = 560 is at least 500.
     */
    private
    void
    initLayout()
    {
    screenWidth=(short)this.getWidth();
    screenHeight=(short)this.getHeight();
    
    // Integer tenths of the 176 by 220 base size; a 128 pixel wide screen gives 1280 / 176 = 7.
    scaleX=(short)(((screenWidth*10)/176));
    scaleY=(short)(((screenHeight*10)/220));
    
    moveStepX=(short)((15*scaleX)/10);
    moveStepY=(short)((15*scaleY)/10);
    
    // imageDir and asteroidDir depend on width first, then height; widths under 170 always use /1.
    if (screenWidth>=235)
        {
        if (screenHeight>=300)
            {
            imageDir="/3";
            asteroidDir="/2";
            }
        else if (screenHeight>=200)
            {
            imageDir="/2";
            asteroidDir="/2";
            }
        else
            {
            imageDir="/1";
            asteroidDir="/1";
            }
        }
    else if (screenWidth>=170)
        {
        if (screenHeight>=200)
            {
            imageDir="/2";
            asteroidDir="/2";
            }
        else
            {
            imageDir="/1";
            asteroidDir="/1";
            }
        }
    else
        {
        imageDir="/1";
        asteroidDir="/1";
        }
    // resourceDir, shipOffset and levelOffset depend on width plus height instead: 500 or more,
    // 345 or more, or less.
    if (screenHeight+screenWidth>=500)
        {
        resourceDir="/3";
        shipOffset=3;
        levelOffset=1;
        }
    else if (screenHeight+screenWidth>=345)
        {
        shipOffset=2;
        resourceDir="/2";
        levelOffset=0;
        }
    else
        {
        shipOffset=1;
        resourceDir="/1";
        // Only sums under 310, such as 128 by 160 = 288, lower the target counts set by applyLevel
        // by one.
        if (screenHeight+screenWidth<310)
            {
            levelOffset=-1;
            }
        else
            {
            levelOffset=0;
            }
        }
    // A sum above 1050, such as 640 by 480 = 1120, blocks all game logic; run() then only paints
    // the notice and counts down to exit.
    if (screenHeight+screenWidth>1050)
        {
        screenSizeValid=false; //Game will disable play if screen too large
        }
    layers=new LayerManager();
    // The view covers exactly the screen, so layer coordinates are screen coordinates.
    layers.setViewWindow(0, 0, screenWidth, screenHeight);
    // With an invalid size no menu is built and the layers stay empty.
    if (screenSizeValid)
        {
        setMenuState(STATE_MAIN_MENU);
        }
    // Music starts here even on an invalid screen; playMusic itself checks soundOption.
    playMusic("/Fighter.mid");
    }
    /**
     * Only stores the new size; scale factors, directories and existing sprite positions keep the
     * values initLayout computed.
     */
    public
    final
    void
    sizeChanged(int width, int height)
    {
    screenHeight=(short)height;
    screenWidth=(short)width;
    }
    /**
     * Switches screens: each branch sets menuState, fills menuLabels and maxMenuIndex and builds
     * that screen's sprites. All branches but pause empty the layers first, while pause lays its
     * sprites over the running game. Any exception while building is swallowed, so a missing image
     * leaves the screen partly built.
     */
    private
    void
    setMenuState(short newState)
    {
    menuState=newState;
    if (menuState==STATE_MAIN_MENU)
        {
        try
        {
        clearLayers();
        }
        catch (Exception e)
        {
        }
        // Only the first six labels are blanked; labels 6 to 9 keep any digit labels left from the
        // options screen.
        for (int label=0;label<6;label++)
            {
            menuLabels[label]="";
            }
        menuLabels[0]="Start";
        menuLabels[1]="Options";
        menuLabels[2]="Credits";
        menuLabels[3]="Exit";
        
        maxMenuIndex=3;
        try
        {
        buildStartScreen();
        }
        catch (Exception e)
        {
        }
        }
    else if (menuState==STATE_CREDITS)
        {
        try
        {
        clearLayers();
        }
        catch (Exception e)
        {
        }
        for (int label=0;label<6;label++)
            {
            menuLabels[label]="";
            }
        menuLabels[0]="Back";
        menuLabels[1]="Exit";
        
        maxMenuIndex=1;

        try
        {
        buildCreditsScreen();
        }
        catch (Exception e)
        {
        }
        }
    else if (menuState==STATE_OPTIONS)
        {
        //This is the options screen
        try
        {
        clearLayers();
        }
        catch (Exception e)
        {
        }
        // The options screen blanks all ten labels, since the level row uses every one.
        for (int label=0;label<10;label++)
            {
            menuLabels[label]="";
            }
        // The labels depend on the row being edited: ten digit image names for the level, No and
        // Yes for repeat and sound.
        if (optionIndex==0)
            {
            menuLabels[0]="0_eq";
            menuLabels[1]="1_eq";
            menuLabels[2]="2_eq";
            menuLabels[3]="3_eq";
            menuLabels[4]="4_eq";
            menuLabels[5]="5_eq";
            menuLabels[6]="6_eq";
            menuLabels[7]="7_eq";
            menuLabels[8]="8_eq";
            menuLabels[9]="9_eq";

            maxMenuIndex=9;
            }
        else if (optionIndex==3)
            {
            //Back
            menuLabels[1]="Back";
            // With maxMenuIndex 0, left and right leave menuIndex at 0 on the Back row.
            maxMenuIndex=0;
            }
        else if (optionIndex==1)
            {
            //Repeat
            menuLabels[0]="No";
            menuLabels[1]="Yes";
            
            maxMenuIndex=1;
            }
        else if (optionIndex==2)
            {
            //Sound
            menuLabels[0]="No";
            menuLabels[1]="Yes";
            
            maxMenuIndex=1;
            }
        try
        {
        buildOptionsScreen();
        }
        catch (Exception e)
        {
        }
        }
    else if (menuState==STATE_GAME_RUNNING)
        {
        // A new game: layers are emptied, resetGame restores counters and calls applyLevel, and
        // then the sprites are rebuilt. buildBackground appends the tiled layer behind all others,
        // and generateEquation must follow applyLevel because it reads level.
        try
        {
        clearLayers();
        }
        catch (Exception e)
        {
        }
        try
        {
        resetGame();
        }
        catch (Exception e)
        {
        }
        //Recreate the sprites for a new game
        try
        {
        // buildFeedbackSprites makes a new health bar at frame 0, which is how a new game starts
        // with no health lost.
        buildBackground();
        buildCursor();
        buildFeedbackSprites();
        generateEquation();
        buildScoreSprites();
        }
        catch (Exception e)
        {
        }
        }
    else if (menuState==STATE_GAME_PAUSED)
        {
        // No clearLayers here: the pause sprites go on top of the game layers, and Resume in run()
        // removes just these four.
        menuLabels[0]="Resume";
        menuLabels[1]="MainMenu";
        menuLabels[2]="Exit";
        maxMenuIndex=2;
        try
        {
        buildPauseScreen();
        }
        catch (Exception e)
        {
        }
        }
    else if (menuState==STATE_GAME_OVER)
        {
        // Game over clears the play layers; buildGameOverScreen still reads the width of the old
        // scoreSprites[0] before replacing it.
        try
        {
        clearLayers();
        }
        catch (Exception e)
        {
        }
        menuLabels[0]="Restart";
        menuLabels[1]="Upload";
        menuLabels[2]="MainMenu";
        menuLabels[3]="Exit";
        
        maxMenuIndex=3;
        
        try
        {
        buildGameOverScreen();
        }
        catch (Exception e)
        {
        }
        // The game over screen ignores keys for the next two frames.
        cooldown=2;
        }
    }
    /**
     * Resets score, streak, misses, timers and bonus threshold for a new game, switches to the
     * in-game track and loads the chosen start level. The health bar is not touched here;
     * setMenuState builds a new one afterwards.
     */
    private
    void
    resetGame()
    throws IOException
    {
    streak=0;
    missCount=0;
    score=0;
    displayedScore=0;
    nextBonusScore=500;
    //Reset values
    idleCounter=0;
    tick=0;
    transitionFrames=0;
    levelConfigured=false;
    cooldown=2;
    // false selects the Complete track; the menus play the Fighter track.
    switchMusic(false);
    // Loads every difficulty field of the start level, including level itself, which
    // generateEquation reads next.
    applyLevel(selectedLevel);
    } 
    /**
     * Frees every target slot, then removes every layer, leaving an empty LayerManager for the
     * next screen.
     */
    private
    void
    clearLayers()
    throws IOException
    {
    //Clear the targets
    for (int target=0;target<12;target++)
        {
        // Marking the tens digit frees the slot; the other per-slot arrays are left as they are.
        tensDigits[target]=Byte.MIN_VALUE;
        activeTargets=0;
        }
    //clear the rest
    int numLayers=layers.getSize();
    // The count is taken once and layer 0 removed that many times; removing by a rising index
    // would skip layers, because each removal shifts the rest down.
    for (int i=0;i<numLayers;i++)
        {
        layers.remove(layers.getLayerAt(0)); //Keep removing the first layer
        }
    }
    /**
     * Builds the game over screen: the options panel, an end title, an asteroid image graded by
     * score, the selector for Restart, Upload, MainMenu and Exit, and the final score as six digit
     * sprites from the imageDir set.
     */
    private
    void
    buildGameOverScreen()
    throws IOException
    {
    //Display a game over box with the menu options
    Image backgroundImage;
    int titleOffset=0;
    
    Image menuPanelImg=Image.createImage(imageDir + "/edublasteroptions.png");
      panel=new Sprite(menuPanelImg);
      panel.defineReferencePixel(menuPanelImg.getWidth()/2, menuPanelImg.getHeight()/2);
      panel.setRefPixelPosition(screenWidth/2, screenHeight/2);
      layers.insert(panel, 0);
      // The small art set uses its own end title, placed 6 pixels higher.
      if (imageDir=="/1") //IF the smaller images were used
        {
          backgroundImage=Image.createImage("/1/End.png");
          titleOffset=-6;
        }
      else
        {
          backgroundImage=Image.createImage("/End.png");
        }
      menuSprites[0]=new Sprite(backgroundImage);
      menuSprites[0].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      menuSprites[0].setRefPixelPosition(screenWidth/2, screenHeight/2-panel.getHeight()/5-5+titleOffset);
      layers.insert(menuSprites[0], 0);
        
        
    // Thresholds grade the final score: 7200, for example, falls under 10000 and shows Asteroid_C.
    if (score<2500)
        {
        backgroundImage=Image.createImage(asteroidDir + "/Asteroid_F.png");
        }
    else if (score<5000)
        {
        backgroundImage=Image.createImage(asteroidDir + "/Asteroid_D.png");
        }
    else if (score<10000)
        {
        backgroundImage=Image.createImage(asteroidDir + "/Asteroid_C.png");
        }
    else if (score<30000)
        {
        backgroundImage=Image.createImage(asteroidDir + "/Asteroid_B.png");
        }
    else if (score>=30000)
        {
        backgroundImage=Image.createImage(asteroidDir + "/Asteroid_A.png");
        }
    else
        {
        backgroundImage=Image.createImage(asteroidDir + "/Asteroid_X.png");
        }
      menuSprites[1]=new Sprite(backgroundImage);
      menuSprites[1].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      // The asteroid sits near the panel's lower edge, offset per art set.
      if (imageDir=="/2")
      {
      menuSprites[1].setRefPixelPosition(screenWidth/2+3, screenHeight/2+(panel.getHeight()/2-28));
      }
      else if (imageDir=="/1")
      {
      menuSprites[1].setRefPixelPosition(screenWidth/2+2, screenHeight/2+(panel.getHeight()/2-14));
      }
      else if (imageDir=="/3")
      {
      menuSprites[1].setRefPixelPosition(screenWidth/2+3, screenHeight/2+(panel.getHeight()/2-41));
      }
      layers.insert(menuSprites[1], 0);
        
      backgroundImage=Image.createImage("/left_arrow.png");
      leftArrow=new Sprite(backgroundImage);
      leftArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      leftArrow.setRefPixelPosition(screenWidth/2-51, screenHeight/2+(panel.getHeight()/5-5));
      layers.insert(leftArrow, 0);
      
      // Selection starts on Restart, the first label.
      menuIndex=0;
      backgroundImage=Image.createImage("/" + (menuLabels[menuIndex] + ".png"));
      selectedSprite=new Sprite(backgroundImage);
      selectedSprite.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      selectedSprite.setRefPixelPosition(screenWidth/2, screenHeight/2+(panel.getHeight()/5-5));
      layers.insert(selectedSprite, 0);
        
      backgroundImage=Image.createImage("/right_arrow.png");
      rightArrow=new Sprite(backgroundImage);
      rightArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      rightArrow.setRefPixelPosition(screenWidth/2+51, screenHeight/2+(panel.getHeight()/5-5));
      layers.insert(rightArrow, 0);
      //Also have score for the game over screen
      int scoreX=0;
      int scoreY=0;
      int scoreHeightOffset=0;
      if (imageDir=="/2")
      {
      scoreY=screenHeight/2+11;
      
      // scoreSprites[0] here is still the in-game label from buildScoreSprites, so its width sets
      // the start; it is replaced a few lines below.
      scoreX=((screenWidth/2)-panel.getWidth()/2)+(scoreSprites[0].getWidth()/2)+22;
      
      scoreHeightOffset=-2;
      }
      else if (imageDir=="/1")
      {
      scoreY=screenHeight/2-3;
      scoreX=(screenWidth/2-panel.getWidth()/2)+(scoreSprites[0].getWidth()/2);
      }
      else if (imageDir=="/3")
      {
      scoreY=screenHeight/2+panel.getHeight()/12-18;
      
      scoreX=(screenWidth/2-panel.getWidth()/2)+(scoreSprites[0].getWidth()/2)+48;
      scoreHeightOffset=-3;
      }
      
      //offset for image width
      int digitOffset=0;
      // The game over score uses imageDir art, while the in-game score uses resourceDir.
      Image graphic=Image.createImage(imageDir + "/ScoreGraphic.png");
      
      scoreSprites[0]=new Sprite(graphic, graphic.getWidth(), graphic.getHeight());
      scoreSprites[0].defineReferencePixel(scoreSprites[0].getWidth()/2, scoreSprites[0].getHeight()/2);
      
      
      scoreSprites[0].setRefPixelPosition(scoreX,scoreY);
      layers.insert(scoreSprites[0], 1);
      // digitOffset grows by each sprite's width plus a 3 pixel gap, so the digits run left to
      // right after the label.
      digitOffset+=7+(scoreSprites[0].getWidth()/2);
          // Six digits from hundred thousands down, leading zeros included: 7200 shows as 0, 0, 7,
          // 2, 0, 0.
          graphic=Image.createImage(imageDir + "/" + (score/100000) + "_eq.png");
          scoreSprites[1]=new Sprite(graphic, graphic.getWidth(), graphic.getHeight());
          scoreSprites[1].defineReferencePixel(scoreSprites[1].getWidth()/2, scoreSprites[1].getHeight()/2);
          // setPosition places the top-left corner, so the reference pixel defined above does not
          // affect where the digit lands.
          scoreSprites[1].setPosition(scoreX+digitOffset,scoreY-5+scoreHeightOffset);
          layers.insert(scoreSprites[1], 1);
          digitOffset+=3+graphic.getWidth();
          graphic=Image.createImage(imageDir + "/" + (score/10000)%10 + "_eq.png");
          scoreSprites[2]=new Sprite(graphic, graphic.getWidth(), graphic.getHeight());
          scoreSprites[2].defineReferencePixel(scoreSprites[2].getWidth()/2, scoreSprites[2].getHeight()/2);
          scoreSprites[2].setPosition(scoreX+digitOffset,scoreY-5+scoreHeightOffset);
          layers.insert(scoreSprites[2], 1);
          
          digitOffset+=3+graphic.getWidth();
          graphic=Image.createImage(imageDir + "/" + (score/1000)%10 + "_eq.png");
          scoreSprites[3]=new Sprite(graphic, graphic.getWidth(), graphic.getHeight());
          scoreSprites[3].defineReferencePixel(scoreSprites[3].getWidth()/2, scoreSprites[3].getHeight()/2);
          scoreSprites[3].setPosition(scoreX+digitOffset,scoreY-5+scoreHeightOffset);
          layers.insert(scoreSprites[3], 1);
          
          digitOffset+=3+graphic.getWidth();
          graphic=Image.createImage(imageDir + "/" + (score/100)%10 + "_eq.png");
          scoreSprites[4]=new Sprite(graphic, graphic.getWidth(), graphic.getHeight());
          scoreSprites[4].defineReferencePixel(scoreSprites[4].getWidth()/2, scoreSprites[4].getHeight()/2);
          scoreSprites[4].setPosition(scoreX+digitOffset,scoreY-5+scoreHeightOffset);
          layers.insert(scoreSprites[4], 1);
          
          digitOffset+=3+graphic.getWidth();
          graphic=Image.createImage(imageDir + "/" + (score/10)%10 + "_eq.png");
          scoreSprites[5]=new Sprite(graphic, graphic.getWidth(), graphic.getHeight());
          scoreSprites[5].defineReferencePixel(scoreSprites[5].getWidth()/2, scoreSprites[5].getHeight()/2);
          scoreSprites[5].setPosition(scoreX+digitOffset,scoreY-5+scoreHeightOffset);
          layers.insert(scoreSprites[5], 1);
          
          digitOffset+=3+graphic.getWidth();
          graphic=Image.createImage(imageDir + "/" + (score%10) + "_eq.png");
          scoreSprites[6]=new Sprite(graphic, graphic.getWidth(), graphic.getHeight());
          scoreSprites[6].defineReferencePixel(scoreSprites[6].getWidth()/2, scoreSprites[6].getHeight()/2);
          scoreSprites[6].setPosition(scoreX+digitOffset,scoreY-5+scoreHeightOffset);
          layers.insert(scoreSprites[6], 1);
    }
    /**
     * Lays the Paused title at a quarter of the height and the Resume, MainMenu and Exit selector
     * 30 pixels below the middle over the game, which keeps its layers underneath.
     */
    private
    void
    buildPauseScreen()
    throws IOException
    {
    Image backgroundImage=Image.createImage("/Paused.png");
    panel=new Sprite(backgroundImage);
    panel.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
    panel.setRefPixelPosition(screenWidth/2, screenHeight/4);
    layers.insert(panel, 0);
    backgroundImage=Image.createImage("/left_arrow.png");
    leftArrow=new Sprite(backgroundImage);
    leftArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
    leftArrow.setRefPixelPosition(screenWidth/2 - 51, screenHeight/2+30);
    layers.insert(leftArrow, 0);
    menuIndex=0;
    backgroundImage=Image.createImage("/" + (menuLabels[menuIndex] + ".png"));
    selectedSprite=new Sprite(backgroundImage);
    selectedSprite.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
    selectedSprite.setRefPixelPosition(screenWidth/2, screenHeight/2+30);
    layers.insert(selectedSprite, 0);
    backgroundImage=Image.createImage("/right_arrow.png");
    rightArrow=new Sprite(backgroundImage);
    rightArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
    rightArrow.setRefPixelPosition(screenWidth/2 + 51, screenHeight/2+30);
    layers.insert(rightArrow, 0);   
    }
    /**
     * Builds the main menu: the title panel centered, with Start between two arrows a quarter of
     * the panel height below center.
     */
    private
    void
    buildStartScreen()
    throws IOException
    {
    Image backgroundImage;
    
    backgroundImage=Image.createImage(imageDir + "/edublasteropen.png");
      panel=new Sprite(backgroundImage);
      panel.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      panel.setRefPixelPosition(screenWidth/2, screenHeight/2);
      layers.insert(panel, 0);

      backgroundImage=Image.createImage("/left_arrow.png");
      leftArrow=new Sprite(backgroundImage);
      leftArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      // Arrows sit 51 pixels either side of the center; animateArrows moves them from there and
      // back.
      leftArrow.setRefPixelPosition(screenWidth/2-51, screenHeight/2+(panel.getHeight()/4-5));
      layers.insert(leftArrow, 0);
        
      menuIndex=0;
      backgroundImage=Image.createImage("/" + (menuLabels[menuIndex] + ".png"));
      selectedSprite=new Sprite(backgroundImage);
      selectedSprite.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      selectedSprite.setRefPixelPosition(screenWidth/2, screenHeight/2+(panel.getHeight()/4-5));
      layers.insert(selectedSprite, 0);
        
      backgroundImage=Image.createImage("/right_arrow.png");
      rightArrow=new Sprite(backgroundImage);
      rightArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      rightArrow.setRefPixelPosition(screenWidth/2+51, screenHeight/2+(panel.getHeight()/4-5));
      layers.insert(rightArrow, 0);
    }
    /**
     * Builds the options panel with a row each for level, repeat and sound, 22 pixels apart, and
     * Back below. The row chosen by optionIndex gets selectedSprite and the arrows, the others get
     * plain value sprites. menuIndex is set to that row's current value so left and right step
     * from it.
     */
    private
    void
    buildOptionsScreen()
    throws IOException
    {
    Image backgroundImage;
    int arrowOffset=0;
    int heightOffset=0;
    
    Image menuPanelImg=Image.createImage(imageDir + "/edublasteroptions.png");
      panel=new Sprite(menuPanelImg);
      panel.defineReferencePixel(menuPanelImg.getWidth()/2, menuPanelImg.getHeight()/2);
      panel.setRefPixelPosition(screenWidth/2, screenHeight/2);
      layers.insert(panel, 0);
      
      backgroundImage=Image.createImage(asteroidDir + "/Asteroid_X.png");
      menuSprites[1]=new Sprite(backgroundImage);
      menuSprites[1].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      if (imageDir=="/2")
      {
      heightOffset=0;
      menuSprites[1].setRefPixelPosition(screenWidth/2+3, screenHeight/2+(panel.getHeight()/2-28));
      }
      else if (imageDir=="/1")
      {
      heightOffset=-6;
      menuSprites[1].setRefPixelPosition(screenWidth/2+2, screenHeight/2+(panel.getHeight()/2-14));
      }
      else if (imageDir=="/3")
      {
      heightOffset=0;
      menuSprites[1].setRefPixelPosition(screenWidth/2+3, screenHeight/2+(panel.getHeight()/2-41));
      }
      layers.insert(menuSprites[1], 0);
      // Row labels sit 9 pixels right of the panel's left quarter.
      int labelOffset=9; //Offset for the static width of the option graphics
     //LEVEL
     backgroundImage=Image.createImage("/Level.png");
      menuSprites[0]=new Sprite(backgroundImage);
      menuSprites[0].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      menuSprites[0].setRefPixelPosition(labelOffset+screenWidth/2-panel.getWidth()/4, screenHeight/2-panel.getHeight()/3+heightOffset);
      layers.insert(menuSprites[0], 0);
      //Repeat
      backgroundImage=Image.createImage("/Repeat.png");
      menuSprites[0]=new Sprite(backgroundImage);
      menuSprites[0].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      menuSprites[0].setRefPixelPosition(labelOffset+screenWidth/2-panel.getWidth()/4, screenHeight/2-panel.getHeight()/3+22+heightOffset);
      layers.insert(menuSprites[0], 0);
      //Sound
      backgroundImage=Image.createImage("/Sound.png");
      menuSprites[0]=new Sprite(backgroundImage);
      menuSprites[0].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      menuSprites[0].setRefPixelPosition(labelOffset+screenWidth/2-panel.getWidth()/4, screenHeight/2-panel.getHeight()/3+44+heightOffset);
      layers.insert(menuSprites[0], 0);
      //Back
      backgroundImage=Image.createImage("/Back.png");
      menuSprites[0]=new Sprite(backgroundImage);
      menuSprites[0].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      menuSprites[0].setRefPixelPosition(screenWidth/2, screenHeight/2+(panel.getHeight()/5-5));
      layers.insert(menuSprites[0], 0);
      
      if (optionIndex==0) //IF on level
      {
      // menuIndex equals the level, so moveSelection's wrap between 9 and 0 matches the ten level
      // labels.
      menuIndex=selectedLevel;
      //selectedSprite is the currently editable value
      backgroundImage=Image.createImage("/2/" + selectedLevel +"_eq.png");
      selectedSprite=new Sprite(backgroundImage);
      selectedSprite.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      selectedSprite.setRefPixelPosition(36+screenWidth/2, screenHeight/2-panel.getHeight()/3+heightOffset);
      layers.insert(selectedSprite, 0);
      }
      else if (optionIndex==1) //IF on REPEAT
      {
      arrowOffset=22;
      menuIndex=repeatOption;
        if (repeatOption==1)
        {
        backgroundImage=Image.createImage("/Yes.png");
        }
        else
        {
        backgroundImage=Image.createImage("/No.png");
        }
      selectedSprite=new Sprite(backgroundImage);
      selectedSprite.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      selectedSprite.setRefPixelPosition(36+screenWidth/2, screenHeight/2-panel.getHeight()/3+22+heightOffset);
      layers.insert(selectedSprite, 0);
      }
      else if (optionIndex==2) //IF on SOUND
      {
      arrowOffset=44;
      menuIndex=soundOption;
        if (soundOption==1)
        {
        backgroundImage=Image.createImage("/Yes.png");
        }
        else
        {
        backgroundImage=Image.createImage("/No.png");
        }
      selectedSprite=new Sprite(backgroundImage);
      selectedSprite.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      selectedSprite.setRefPixelPosition(36+screenWidth/2, screenHeight/2-panel.getHeight()/3+44+heightOffset);
      layers.insert(selectedSprite, 0);
      }
      // Rows not being edited still show their current value, in the same column 36 pixels right
      // of center.
      if (optionIndex!=1)
      {
        //Not on Repeat, need the label
        if (repeatOption==1)
        {
        backgroundImage=Image.createImage("/Yes.png");
        }
        else
        {
        backgroundImage=Image.createImage("/No.png");
        }
      menuSprites[0]=new Sprite(backgroundImage);
      menuSprites[0].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      menuSprites[0].setRefPixelPosition(36+screenWidth/2, screenHeight/2-panel.getHeight()/3+22+heightOffset);
      layers.insert(menuSprites[0], 0);
      }
      if (optionIndex!=2)
      {
        //Not on Sound, need the label
        if (soundOption==1)
        {
        backgroundImage=Image.createImage("/Yes.png");
        }
        else
        {
        backgroundImage=Image.createImage("/No.png");
        }
      menuSprites[0]=new Sprite(backgroundImage);
      menuSprites[0].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      menuSprites[0].setRefPixelPosition(36+screenWidth/2, screenHeight/2-panel.getHeight()/3+44+heightOffset);
      layers.insert(menuSprites[0], 0);
      }
      if (optionIndex!=0)
      {
      //Not on Level, need the label
      backgroundImage=Image.createImage("/2/" + selectedLevel +"_eq.png");
      menuSprites[0]=new Sprite(backgroundImage);
      menuSprites[0].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      menuSprites[0].setRefPixelPosition(36+screenWidth/2, screenHeight/2-panel.getHeight()/3+heightOffset);
      layers.insert(menuSprites[0], 0);
      }
      // On a value row the arrows sit at 14 and 58 pixels right of center, either side of the
      // value at 36, moved down by arrowOffset to that row.
      if (optionIndex!=3)
      {
      //Arrows around the edited value
      backgroundImage=Image.createImage("/left_arrow.png");
      leftArrow=new Sprite(backgroundImage);
      leftArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      leftArrow.setRefPixelPosition(14+screenWidth/2, screenHeight/2-panel.getHeight()/3+arrowOffset+heightOffset);
      layers.insert(leftArrow, 0);
      backgroundImage=Image.createImage("/right_arrow.png");
      rightArrow=new Sprite(backgroundImage);
      rightArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      rightArrow.setRefPixelPosition(58+screenWidth/2, screenHeight/2-panel.getHeight()/3+arrowOffset+heightOffset);
      layers.insert(rightArrow, 0);
      }
      else //if on BACK option
      {
      // On Back the arrows frame the centered Back label, as on the other menus.
      backgroundImage=Image.createImage("/left_arrow.png");
      leftArrow=new Sprite(backgroundImage);
      leftArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      leftArrow.setRefPixelPosition(screenWidth/2 - 51, screenHeight/2+(panel.getHeight()/5 - 5));
      layers.insert(leftArrow, 0);
      backgroundImage=Image.createImage("/right_arrow.png");
      rightArrow=new Sprite(backgroundImage);
      rightArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      rightArrow.setRefPixelPosition(screenWidth/2 + 51, screenHeight/2+(panel.getHeight()/5 - 5));
      layers.insert(rightArrow, 0);
      }
    }
    /**
     * Builds the credits screen: the options panel, an asteroid, the credits title, an extra
     * credits image on the larger art sets, and a Back and Exit selector.
     */
    private
    void
    buildCreditsScreen()
    throws IOException
    {
    Image backgroundImage;
    int heightOffset=0;
    backgroundImage=Image.createImage(imageDir + "/edublasteroptions.png");
      panel=new Sprite(backgroundImage);
      panel.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      panel.setRefPixelPosition(screenWidth/2, screenHeight/2);
      layers.insert(panel, 0);
        
        
      backgroundImage=Image.createImage(asteroidDir + "/Asteroid_X.png");
      menuSprites[1]=new Sprite(backgroundImage);
      menuSprites[1].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      if (imageDir=="/2")
      {
      menuSprites[1].setRefPixelPosition(screenWidth/2+3, screenHeight/2+(panel.getHeight()/2-28));
        // The larger art sets lift the title 10 pixels to make room for the extra image.
        heightOffset=10;
      }
      else if (imageDir=="/1")
      {
      menuSprites[1].setRefPixelPosition(screenWidth/2+2, screenHeight/2+(panel.getHeight()/2-14));
      }
      else if (imageDir=="/3")
      {
      menuSprites[1].setRefPixelPosition(screenWidth/2+3, screenHeight/2+(panel.getHeight()/2-41));
      heightOffset=10;
      }
      layers.insert(menuSprites[1], 0);
      //Create Title
      backgroundImage=Image.createImage("/edublastercredits.png");
      menuSprites[0]=new Sprite(backgroundImage);
      menuSprites[0].defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      menuSprites[0].setRefPixelPosition(screenWidth/2, screenHeight/2-panel.getHeight()/5 - heightOffset);
      layers.insert(menuSprites[0], 0);
      if ((imageDir=="/2")||(imageDir=="/3"))
      {
      backgroundImage=Image.createImage("/Credits_More.png");
      menuSprites[1]=new Sprite(backgroundImage);
      // Reference at the top center, so the extra image hangs from the bottom edge of the title,
      // placed at the title's center plus half its height.
      menuSprites[1].defineReferencePixel(backgroundImage.getWidth()/2, 0);
      menuSprites[1].setRefPixelPosition(screenWidth/2, screenHeight/2-panel.getHeight()/5 - heightOffset+menuSprites[0].getHeight()/2 );
      layers.insert(menuSprites[1], 0);
      }
      //Build menu stuff
      backgroundImage=Image.createImage("/left_arrow.png");
      leftArrow=new Sprite(backgroundImage);
      leftArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      leftArrow.setRefPixelPosition(screenWidth/2 - 51, screenHeight/2+(panel.getHeight()/5 - 5));
      layers.insert(leftArrow, 0);
        
      menuIndex=0;
      backgroundImage=Image.createImage("/" + (menuLabels[menuIndex] + ".png")); //This will be "Back"
      selectedSprite=new Sprite(backgroundImage);
      selectedSprite.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      selectedSprite.setRefPixelPosition(screenWidth/2, screenHeight/2+(panel.getHeight()/5-5));
      layers.insert(selectedSprite, 0);
        
      backgroundImage=Image.createImage("/right_arrow.png");
      rightArrow=new Sprite(backgroundImage);
      rightArrow.defineReferencePixel(backgroundImage.getWidth()/2, backgroundImage.getHeight()/2);
      rightArrow.setRefPixelPosition(screenWidth/2+51, screenHeight/2+(panel.getHeight()/5-5));
      layers.insert(rightArrow, 0);
    }
    /**
     * Moves the arrows out by 2 pixels on each of four frames, then back by 8 on the fifth, so
     * every five frames they return to where they started.
     */
    private
    void
    animateArrows()
    throws IOException
    {
    arrowFrame++;
    if (arrowFrame<5)
    {
    //Move arrows out
    leftArrow.move(-2, 0);
    rightArrow.move(2, 0);
    }
    else
    {
    leftArrow.move(8, 0);
    rightArrow.move(-8, 0);
    arrowFrame=0;
    }
    }
    /**
     * Steps menuIndex left (direction 0) or right (any other value), wrapping within 0 to
     * maxMenuIndex, and loads the image named by the new label into selectedSprite. Example: with
     * maxMenuIndex 3 and index 0, left gives 3.
     */
    private
    void
    moveSelection(int direction)
    throws IOException
    {
    Image imgReplace;
    //0 is back
    if (direction==0)
        {
        menuIndex--;
        if (menuIndex<0)
            {
            menuIndex=maxMenuIndex;
            }
        }
    else
        {
        menuIndex++;
        if (menuIndex>maxMenuIndex)
            {
            menuIndex=0;
            }
        }
    // The level row's digit labels are in /2; all other labels are at the root.
    if (menuState==STATE_OPTIONS&&optionIndex==0)
      {
      imgReplace=Image.createImage("/2/" + menuLabels[menuIndex] + ".png");
      selectedSprite.setImage(imgReplace, imgReplace.getWidth(), imgReplace.getHeight());
      }
    else
      {
      imgReplace=Image.createImage("/" + menuLabels[menuIndex] + ".png");
      selectedSprite.setImage(imgReplace, imgReplace.getWidth(), imgReplace.getHeight());
      }
    }
    /**
     * Fills a 9 by 8 grid of 48 pixel tiles, 432 by 384 pixels, with random tiles from 1 to 8 and
     * appends it so it is drawn behind every other layer.
     */
    private
    void
    buildBackground()
    throws IOException
    {
    Image backgroundImage=Image.createImage("/EDU_background.png");

    Random rng=new Random();
    //8 possible tiles, randomly populate the map
    int mapElements []=new int [72];
    for (int element=0;element<mapElements.length;element++)
        {
        // nextInt() % 8 lies from -7 to 7; 0 becomes 8 and negatives are negated, giving 1 to 8,
        // since tile index 0 leaves a TiledLayer cell empty.
        mapElements[element]=rng.nextInt()%8;
        if (mapElements[element]==0)
            {
            mapElements[element]=8;
            }
        if (mapElements[element]<0)
            {
            mapElements[element]=-1*mapElements[element];
            }
        }
    background=new TiledLayer(9, 8, backgroundImage, 48, 48);
    background.setPosition(0, 0);
    
    for (int cell=0;cell<mapElements.length;cell++)
        {
        // Row-major index: cell 20 gives x 20 % 9 = 2 and y (20 - 2) / 9 = 2.
        int x=(cell%9);
        int y=(cell-x)/9;
        background.setCell(x, y, mapElements[cell]);
        }
    layers.append(background);
    }
    /**
     * Creates the player cursor from a strip of four equal frames, centered on the screen;
     * updateTransition cycles its frames while the equation changes.
     */
    private
    void
    buildCursor()
    throws IOException
    {
    //The image holds four frames side by side
    Image cursorImage=Image.createImage(resourceDir + "/Cursor.png");
    
    // Frame width is a quarter of the image width.
    cursor=new Sprite(cursorImage, cursorImage.getWidth()/4, cursorImage.getHeight());
    cursor.defineReferencePixel(cursor.getWidth()/2, cursor.getHeight()/2);
    cursor.setRefPixelPosition(screenWidth/2, screenHeight/2);
    layers.insert(cursor, 0);
    }
    /**
     * Creates the health bar and the pools of check, cross and praise sprites, all inserted at
     * index 1 and all hidden except the bar.
     */
    private
    void
    buildFeedbackSprites()
    throws IOException
    {
    Image healthBarImage=Image.createImage(resourceDir + "/Health_Bar.png");
    // Six frames stacked vertically, each a sixth of the image height.
    healthBar=new Sprite(healthBarImage, healthBarImage.getWidth(), healthBarImage.getHeight()/6);
    // Reference at the top-right corner, so the bar hangs from the screen's right edge 3 pixels
    // down.
    healthBar.defineReferencePixel(healthBar.getWidth(), 0);
    healthBar.setRefPixelPosition(screenWidth, 3);
    layers.insert(healthBar, 1);
    Image correctImage=Image.createImage(resourceDir + "/blue_checkmark.png");
    correctSprites[0]=new Sprite(correctImage, correctImage.getWidth(), correctImage.getHeight());
    correctSprites[0].defineReferencePixel(correctSprites[0].getWidth()/2, correctSprites[0].getHeight()/2);
    layers.insert(correctSprites[0], 1);
    correctSprites[0].setVisible(false);
    // Copies take the image and reference point of marker 0, which was hidden before copying.
    correctSprites[1]=new Sprite(correctSprites[0]);
    layers.insert(correctSprites[1], 1);
    correctSprites[2]=new Sprite(correctSprites[0]);
    layers.insert(correctSprites[2], 1);
    correctSprites[3]=new Sprite(correctSprites[0]);
    layers.insert(correctSprites[3], 1);    
    correctSprites[4]=new Sprite(correctSprites[0]);
    layers.insert(correctSprites[4], 1);    
    correctSprites[5]=new Sprite(correctSprites[0]);
    layers.insert(correctSprites[5], 1); 
    correctSprites[6]=new Sprite(correctSprites[0]);
    layers.insert(correctSprites[6], 1);   
    correctSprites[7]=new Sprite(correctSprites[0]);
    layers.insert(correctSprites[7], 1);    
    Image wrongImage=Image.createImage(resourceDir + "/red_wrong.png");
    wrongSprites[0]=new Sprite(wrongImage, wrongImage.getWidth(), wrongImage.getHeight()); 
    wrongSprites[0].defineReferencePixel(wrongSprites[0].getWidth()/2, wrongSprites[0].getHeight()/2);
    layers.insert(wrongSprites[0], 1);
    wrongSprites[0].setVisible(false);
    wrongSprites[1]=new Sprite(wrongSprites[0]);
    layers.insert(wrongSprites[1], 1);
    wrongSprites[2]=new Sprite(wrongSprites[0]);
    layers.insert(wrongSprites[2], 1);
    wrongSprites[3]=new Sprite(wrongSprites[0]);
    layers.insert(wrongSprites[3], 1);    
    wrongSprites[4]=new Sprite(wrongSprites[0]);
    layers.insert(wrongSprites[4], 1);    
    wrongSprites[5]=new Sprite(wrongSprites[0]);
    layers.insert(wrongSprites[5], 1);  
    //Double kill
        Image niceImage=Image.createImage("/blue_nice.png");
    
        // Praise sprites 0 to 3 use the bottom-right corner as reference and are placed left of
        // and above the cursor; 4 to 7 use the bottom-left and are placed to its right.
        praiseSprites[0]=new Sprite(niceImage, niceImage.getWidth(), niceImage.getHeight());
        praiseSprites[0].defineReferencePixel(praiseSprites[0].getWidth(), praiseSprites[0].getHeight());
    
        layers.insert(praiseSprites[0], 1);
        praiseSprites[0].setVisible(false);
    //Triple kill
        Image sweetImage=Image.createImage("/blue_sweet.png");
    
        praiseSprites[1]=new Sprite(sweetImage, sweetImage.getWidth(), sweetImage.getHeight());
        praiseSprites[1].defineReferencePixel(praiseSprites[1].getWidth(), praiseSprites[1].getHeight());
    
        layers.insert(praiseSprites[1], 1);
        praiseSprites[1].setVisible(false);
    //4 kill
        Image killerImage=Image.createImage("/blue_killer.png");
    
        praiseSprites[2]=new Sprite(killerImage, killerImage.getWidth(), killerImage.getHeight());
        praiseSprites[2].defineReferencePixel(praiseSprites[2].getWidth(), praiseSprites[2].getHeight());
    
        layers.insert(praiseSprites[2], 1);
        praiseSprites[2].setVisible(false);
    //5+ kill
        Image unrealImage=Image.createImage("/blue_unreal.png");
    
        praiseSprites[3]=new Sprite(unrealImage, unrealImage.getWidth(), unrealImage.getHeight());
        praiseSprites[3].defineReferencePixel(praiseSprites[3].getWidth(), praiseSprites[3].getHeight());
    
        layers.insert(praiseSprites[3], 1);
        praiseSprites[3].setVisible(false);
    //5 streak
        Image spreeImage=Image.createImage("/blue_SolvingSpree.png");
    
        praiseSprites[4]=new Sprite(spreeImage, spreeImage.getWidth(), spreeImage.getHeight());
        praiseSprites[4].defineReferencePixel(0, praiseSprites[4].getHeight());
    
        layers.insert(praiseSprites[4], 1);
        praiseSprites[4].setVisible(false);
    //10 streak
        Image rampageImage=Image.createImage("/blue_Rampage.png");
    
        praiseSprites[5]=new Sprite(rampageImage, rampageImage.getWidth(), rampageImage.getHeight());
        praiseSprites[5].defineReferencePixel(0, praiseSprites[5].getHeight());
    
        layers.insert(praiseSprites[5], 1);
        praiseSprites[5].setVisible(false);
    //20 streak
        Image unstoppableImage=Image.createImage("/blue_Unstoppable.png"); 
    
        praiseSprites[6]=new Sprite(unstoppableImage, unstoppableImage.getWidth(), unstoppableImage.getHeight());
        praiseSprites[6].defineReferencePixel(0, praiseSprites[6].getHeight());
    
        layers.insert(praiseSprites[6], 1);
        praiseSprites[6].setVisible(false);
    //30 streak
        Image masterImage=Image.createImage("/blue_master.png"); 
    
        praiseSprites[7]=new Sprite(masterImage, masterImage.getWidth(), masterImage.getHeight());
        praiseSprites[7].defineReferencePixel(0, praiseSprites[7].getHeight());
    
        layers.insert(praiseSprites[7], 1);
        praiseSprites[7].setVisible(false);

    }
    /**
     * Sets the loop flag before the thread starts, so run() does not leave its loop on the first
     * test.
     */
    public
    final
    void
    start()
    {
    running=true;
    new Thread(this).start();
    }
    /**
     * Registers a key when it is held and at least repeatInterval ms have passed since it last
     * registered. With frames about 80 ms apart and a 250 ms interval, a held key registers on its
     * first frame and then every fourth frame.
     */
    private
    void
    updateKeys(int keys, long gameTime)
    //A held key fires again only after the repeat interval has passed
    {
    for (int keyIdx=0;keyIdx<9;keyIdx++)
        {
        keyPressed[keyIdx]=false;
        if (((keys&keyMasks[keyIdx]))!=0)
            {
            // A released key does not reset its time, so a quick second press inside the interval
            // is not registered either.
            if (gameTime-lastKeyTime[keyIdx]>=repeatInterval)
                {
                lastKeyTime[keyIdx]=gameTime;
                keyPressed[keyIdx]=true;
                }
            }
        }
    }
    /**
     * One frame per pass: a synchronized part that runs initLayout once and blocks while paused,
     * then key polling and the logic of the current screen unless cooldown or an invalid size
     * skips it, then painting, a pending switch to game over, exit handling and an 80 ms sleep.
     * The loop ends when shutdown clears running.
     */
    public
    final
    void
    run()
    {
    while (running)
        {
        synchronized (this)
            {
            if (!initialized)
              {
                  try
                  {
                  // wait(100) releases the lock while waiting; the delay comes before the first
                  // measurement of the canvas.
                  wait(100);
                  }
                  catch (Exception ex)
                  {}
                  initialized=true;
                  initLayout();
              }
            // Each pass stops the music, either asks the MIDlet to upload the score or turns a
            // running game into the pause menu, then waits for setPausedState's notify. After
            // waking, cooldown 1 makes the next frame ignore keys.
            while (paused)
                {
                pauseMusic();
                if (uploadRequested)
                    {
                    // Called on each pass while uploadRequested is set; the game stays on its
                    // current screen meanwhile.
                    midlet.startTheScoreUpload(score);
                    }
                else if (menuState==STATE_GAME_RUNNING)
                    {
                    setMenuState(STATE_GAME_PAUSED);
                    }
                try
                  {
                  wait();
                  } 
                catch (Exception ex){}
                cooldown=1;
                }
            }
        // The GameCanvas off-screen buffer; nothing drawn on it shows until flushGraphics.
        Graphics g=getGraphics();
        int keys=getKeyStates();
        
        // When the state matches the last frame's, a second reading replaces it.
        if (lastKeys==keys)
            {
            keys=getKeyStates();
            }
        lastKeys=keys;
        
        long gameTime=System.currentTimeMillis();
        // A negative cooldown would block all logic; while positive it only counts down one per
        // frame.
        if ((!(cooldown<0))&&screenSizeValid)
            {
            if (cooldown>0)
                {
                cooldown--;
                }
            else
                {
                if (menuState!=STATE_GAME_RUNNING)
                    {
                    repeatInterval=250;
                    }
                else
                    {
                    //More instant feedback when playing the game than when
                    //navigating menus
                    repeatInterval=70;
                    }
                // keyPressed is refilled here before any screen branch reads it.
                updateKeys(keys, gameTime);
                // Fire acts on the label under the selector, left and right change the selection,
                // and the arrows animate every frame whatever the keys.
                if (menuState==STATE_MAIN_MENU)
                    {
                    if (keyPressed[KEY_FIRE_IDX])
                        {
                        if (menuLabels[menuIndex]=="Start")
                            {
                            setMenuState(STATE_GAME_RUNNING);
                            }
                        else if (menuLabels[menuIndex]=="Credits")
                            {
                            setMenuState(STATE_CREDITS);
                            }
                        else if (menuLabels[menuIndex]=="Options")
                            {
                            setMenuState(STATE_OPTIONS);
                            }
                        else if (menuLabels[menuIndex]=="Exit")
                            {
                            // Exit is handled after this frame is painted.
                            exitRequested=true;
                            }
                        }
                    else if (keyPressed[KEY_LEFT_IDX])
                        {
                        try
                            {
                            moveSelection(0);
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    else if (keyPressed[KEY_RIGHT_IDX])
                        {
                        try
                            {
                            moveSelection(1);
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    try
                        {
                        animateArrows();
                        }
                    catch (IOException ioe)
                        {
                        }
                    }
                else if (menuState==STATE_CREDITS)
                    {
                    if (keyPressed[KEY_FIRE_IDX])
                        {
                        if (menuLabels[menuIndex]=="Back")
                            {
                            setMenuState(STATE_MAIN_MENU);
                            }
                        else if (menuLabels[menuIndex]=="Exit")
                            {
                            exitRequested=true;
                            }
                        }
                    else if (keyPressed[KEY_LEFT_IDX])
                        {
                        try
                            {
                            moveSelection(0);
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    else if (keyPressed[KEY_RIGHT_IDX])
                        {
                        try
                            {
                            moveSelection(1);
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    try
                        {
                        animateArrows();
                        }
                    catch (IOException ioe)
                        {
                        }
                    }
                else if (menuState==STATE_OPTIONS)
                    {
                    // Fire only acts on the Back row; values on the other rows change by left and
                    // right.
                    if (keyPressed[KEY_FIRE_IDX])
                        {
                        if (optionIndex==3) //BACK
                            {
                            setMenuState(STATE_MAIN_MENU);
                            }
                        }
                    else if (keyPressed[KEY_LEFT_IDX])
                        {
                        try
                            {
                            // moveSelection has updated menuIndex and the image; the new index
                            // becomes the setting of the row being edited.
                            moveSelection(0);
                            //Value that needs to be set:
                            if (optionIndex==0)
                              {
                              selectedLevel=menuIndex;
                              }
                            else if (optionIndex==1)
                              {
                              repeatOption=menuIndex;
                              }
                            else if (optionIndex==2)
                              {
                              soundOption=menuIndex;
                              // Sound off releases both players; sound on starts the menu track
                              // again, which also prepares the shot sound anew.
                              if (soundOption==0)
                                  {
                                  stopSound();
                                  }
                              else if (soundOption==1)
                                  {
                                  playMusic("/Fighter.mid");
                                  }
                              }
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    else if (keyPressed[KEY_RIGHT_IDX])
                        {
                        try
                            {
                            moveSelection(1);
                            if (optionIndex==0)
                              {
                              selectedLevel=menuIndex;
                              }
                            else if (optionIndex==1)
                              {
                              repeatOption=menuIndex;
                              }
                            else if (optionIndex==2)
                              {
                              soundOption=menuIndex;
                              if (soundOption==0)
                                  {
                                  stopSound();
                                  }
                              else if (soundOption==1)
                                  {
                                  playMusic("/Fighter.mid");
                                  }
                              }
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                        else if (keyPressed[KEY_UP_IDX])
                            {
                            // Up and down move between rows with wrap-around and rebuild the whole
                            // options screen for the new row.
                            try
                                {
                                if ((optionIndex)!=0)
                                  {
                                  optionIndex--;
                                  }
                                else
                                  {
                                  optionIndex=3;
                                  }
                                setMenuState(STATE_OPTIONS);
                                }
                            catch (Exception e)
                                {
                                }
                            }
                        else if (keyPressed[KEY_DOWN_IDX])
                            {
                            try
                                {
                                if ((optionIndex)!=3)
                                  {
                                  optionIndex++;
                                  }
                                else
                                  {
                                  optionIndex=0;
                                  }
                                setMenuState(STATE_OPTIONS);
                                }
                            catch (Exception e)
                                {
                                }
                            }
                    try
                        {
                        animateArrows();
                        }
                    catch (IOException ioe)
                        {
                        }
                    }
                else if (menuState==STATE_GAME_RUNNING)
                    {
                    // tick drives every periodic difficulty step below and the level timing.
                    tick++;
                    if (invulnerableFrames!=0)
                        {
                        invulnerableFrames--;
                        }
                    //Periodic difficulty changes
                    if (((tick%spawnPeriod)==0)&&!(spawnOffset<=-((maxSpeedX+minSpeedX)/2)))
                        {
                        // spawnOffset stops falling at minus half of maxSpeedX plus
                        // minSpeedX. Example: 6 and 2 stop it at -4.
                        spawnOffset--;
                        }
                    // Example with level 1 values: maxSpeedX 6 with period 500 and limit 9 becomes
                    // 7 at tick 500, 8 at 1000 and 9 at 1500, then stays.
                    if (((tick%maxSpeedXPeriod)==0)&&!(maxSpeedX>=maxSpeedXLimit))
                        {
                        maxSpeedX++;
                        }
                    if (((tick%maxSpeedYPeriod)==0)&&!(maxSpeedY>=maxSpeedYLimit))
                        {
                        maxSpeedY++;
                        }
                    if (((tick%minSpeedXPeriod)==0)&&!(minSpeedX>=minSpeedXLimit))
                        {
                        minSpeedX++;
                        }
                    // Fewer misses per health step as time passes, down to minMissesPerStep.
                    if (((tick%missesPeriod)==0)&&!(missesPerStep<=minMissesPerStep))
                        {
                        missesPerStep--;
                        }
                    // This and the next two steps lower the idle minimum, the forced change time
                    // and the random range, so equations change more often.
                    if (((tick%gapPeriod)==0)&&((gapChance>minGapChance)))
                        {
                        gapChance--;
                        }
                    if (((tick%spawnTimePeriod)==0)&&((maxSpawnTime>minSpawnTime)))
                        {
                        maxSpawnTime--;
                        }
                    if (((tick%randomPeriod)==0)&&((randomRange>minRandomRange)))
                        {
                        randomRange--;
                        }
                    if (((tick%activeTargetsPeriod)==0)&&((minActiveTargets<maxActiveTargets)))
                        {
                            // Each raise of the target count puts maxSpeedY, minSpeedX,
                            // spawnOffset and (above 3) maxSpeedX back to their Reset values.
                            minActiveTargets++;
                              //Reset the other factors along with it
                              maxSpeedY=maxSpeedYReset;
                              minSpeedX=minSpeedXReset;
                              spawnOffset=spawnOffsetReset;
                              if ((maxSpeedX>3)&&((maxSpeedX+2)>minSpeedX))
                                {
                                maxSpeedX=maxSpeedXReset;
                                }
                        }
                    // Automatic levels: level 0 ends at tick 500 and goes to level 1; levels 1 to
                    // 8 last 1800 ticks each and level 9 continues. Resetting tick to 0 also
                    // restarts every period count.
                    if (repeatOption==0)
                        {
                        //Advance through the levels
                        if ((tick==500)&&(level==0))
                            {
                            tick=0;
                            applyLevel(1);
                            }
                        else if ((tick==1800)&&(level!=0)&&(level!=9))
                            {
                            tick=0;
                            applyLevel(level+1);
                            // The background is reshuffled after the next equation change, not
                            // now.
                            levelUpPending=true;
                            }
                        }
                    else
                        {
                        // In repeat mode level 0 still turns into level 1 at tick 500; after that
                        // the fixed settings below are written once, over applyLevel's values, and
                        // level itself does not change.
                        if ((tick==500)&&(level==0))
                            {
                            tick=0;
                            applyLevel(1);
                            }
                        //Repeat the level with fixed settings
                        else if (!(level==0)&&!levelConfigured)
                          {
                          levelConfigured=true;
                                  spawnOffset=12;
                                  spawnPeriod=150;
                                    spawnOffsetReset=12;
                                  //
                                  maxSpeedX=6;
                                  maxSpeedXPeriod=1000;
                                  maxSpeedXLimit=11;
                                    maxSpeedXReset=8;
                                    //
                                    maxSpeedY=7;
                                    maxSpeedYPeriod=1500;
                                  maxSpeedYLimit=11;
                                    maxSpeedYReset=7;
                                  //
                                  minSpeedX=2;
                                  minSpeedXPeriod=2000;
                                  minSpeedXLimit=5;
                                    minSpeedXReset=2;
                                  //
                                  minActiveTargets=6;
                                  activeTargetsPeriod=6000;
                                  // The ceiling on target count follows the art set: 7 for small,
                                  // 9 for medium, 10 for large screens.
                                  if (resourceDir=="/2")
                                    {
                                    maxActiveTargets=9;
                                    }
                                  else if (resourceDir=="/1")
                                    {
                                    maxActiveTargets=7;
                                    }
                                  else if (resourceDir=="/3")
                                    {
                                    maxActiveTargets=10;
                                    }
                                  //
                                  missesPerStep=6;
                                  missesPeriod=23000;
                                  //
                                  gapChance=120;
                                  gapPeriod=300;
                                  minGapChance=65;
                                  //
                                  randomRange=120;
                                  randomPeriod=185;
                                  minRandomRange=26;
                                  //
                                  maxSpawnTime=325;
                                  spawnTimePeriod=250;
                                  minSpawnTime=130;
                                  }
                        }
                    // Fire, movement and pause form one else-if chain, so only one of them acts
                    // per frame and fire wins.
                    if (keyPressed[KEY_FIRE_IDX])
                        {
                        try
                            {
                            // The shot sound plays only when sound is on and startSfx prepared a
                            // player.
                            if (soundOption==1)
                                {
                                if (sfxReady)
                                  {
                                  sfxPlayer.start();
                                  }
                                }
                            }
                        catch (Exception ex)
                            {
                            }
                        // Collisions are tested only on a frame when fire registers.
                        try
                            {
                            checkCollisions();
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    else if (keyPressed[KEY_LEFT_IDX]&&(cursor.getX()>0))
                        {
                        // The reference pixel is moved to the edge being tested so getRefPixelX
                        // reads that edge, then put back to the center, which the praise placement
                        // uses.
                        cursor.defineReferencePixel(0, cursor.getHeight()/2);
                        if ((cursor.getRefPixelX()>0))
                            {
                            cursor.move(-moveStepX, 0);
                            }
                        cursor.defineReferencePixel(cursor.getWidth()/2, cursor.getHeight()/2);
                        }
                    else if (keyPressed[KEY_RIGHT_IDX]&&(cursor.getRefPixelX()<screenWidth))
                        {
                        cursor.defineReferencePixel(cursor.getWidth(), cursor.getHeight()/2);
                        if ((cursor.getRefPixelX()<screenWidth))
                            {
                            cursor.move(moveStepX, 0);
                            }
                        cursor.defineReferencePixel(cursor.getWidth()/2, cursor.getHeight()/2);
                        }
                    else if (keyPressed[KEY_UP_IDX]&&(cursor.getY()>0))
                        {
                        // For up and down only the vertical part of the reference matters: the top
                        // edge, y 0, or the bottom edge.
                        cursor.defineReferencePixel(cursor.getWidth(), 0);
                        if ((cursor.getRefPixelY()>0))
                            {
                            cursor.move(0, -moveStepY);
                            }
                        cursor.defineReferencePixel(cursor.getWidth()/2, cursor.getHeight()/2);
                        }
                    else if (keyPressed[KEY_DOWN_IDX]&&(cursor.getRefPixelY()<screenHeight))
                        {
                        cursor.defineReferencePixel(cursor.getWidth()/2, cursor.getHeight());
                        if ((cursor.getRefPixelY()<screenHeight))
                            {
                            cursor.move(0, moveStepY);
                            }
                        cursor.defineReferencePixel(cursor.getWidth()/2, cursor.getHeight()/2);
                        }
                    else if (keyPressed[KEY_GAME_A_IDX]||keyPressed[KEY_GAME_B_IDX]||keyPressed[KEY_GAME_C_IDX]||keyPressed[KEY_GAME_D_IDX])
                        {
                        // Any of the four game keys pauses: the music stops and the pause overlay
                        // is laid over the game.
                        pauseMusic();
                        setMenuState(STATE_GAME_PAUSED);
                        }
                    // After input, each frame ages feedback markers, may spawn a target, moves all
                    // targets and advances the equation change, in that order.
                    try
                        {
                        updateFeedback();
                        }
                    catch (IOException ioe)
                        {
                        }
                    try
                        {
                        spawnTarget();
                        }
                    catch (IOException ioe)
                        {
                        }
                    try
                        {
                        moveTargets();
                        }
                    catch (IOException ioe)
                        {
                        }
                    try
                        {
                        updateTransition();
                        }
                    catch (IOException ioe)
                        {
                        }
                    }
                else if (menuState==STATE_GAME_PAUSED)
                    {
                    if (keyPressed[KEY_FIRE_IDX])
                        {
                        // Resume sets menuState directly rather than through setMenuState, so the
                        // game layers and state are kept; only the four pause sprites are removed.
                        if (menuLabels[menuIndex]=="Resume")
                            {
                            resumeMusic();
                            cooldown=1;
                            layers.remove(panel);
                            layers.remove(leftArrow);
                            layers.remove(selectedSprite);
                            layers.remove(rightArrow);
                            menuState=STATE_GAME_RUNNING;
                            }
                        else if (menuLabels[menuIndex]=="MainMenu")
                            {
                            // MainMenu switches to the menu track and rebuilds the main menu,
                            // dropping the game.
                            switchMusic(true);
                            setMenuState(STATE_MAIN_MENU);
                            }
                        else if (menuLabels[menuIndex]=="Exit")
                            {
                            exitRequested=true;
                            }
                        }
                    else if (keyPressed[KEY_LEFT_IDX])
                        {
                        try
                            {
                            moveSelection(0);
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    else if (keyPressed[KEY_RIGHT_IDX])
                        {
                        try
                            {
                            moveSelection(1);
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    try
                        {
                        animateArrows();
                        }
                    catch (IOException ioe)
                        {
                        }
                    }
                else if (menuState==STATE_GAME_OVER)
                    {
                    if (keyPressed[KEY_FIRE_IDX])
                        {
                        if (menuLabels[menuIndex]=="MainMenu")
                            {
                            setMenuState(STATE_MAIN_MENU);
                            }
                        else if (menuLabels[menuIndex]=="Restart")
                            {
                            setMenuState(STATE_GAME_RUNNING);
                            }
                        else if (menuLabels[menuIndex]=="Upload")
                            {
                            // Upload sets the flag and pauses through hideNotify; on the next pass
                            // run()'s pause loop asks the MIDlet to upload the score.
                            uploadRequested=true;
                            hideNotify();
                            }
                        else if (menuLabels[menuIndex]=="Exit")
                            {
                            exitRequested=true;
                            }
                        }
                    else if (keyPressed[KEY_LEFT_IDX])
                        {
                        try
                            {
                            moveSelection(0);
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    else if (keyPressed[KEY_RIGHT_IDX])
                        {
                        try
                            {
                            moveSelection(1);
                            }
                        catch (IOException ioe)
                            {
                            }
                        }
                    try
                        {
                        animateArrows();
                        }
                    catch (IOException ioe)
                        {
                        }
                    }
                }
            }
        //black out screen
        g.setColor(0x0);
        // The whole screen is cleared to black every frame before the layers paint.
        g.fillRect(0, 0, screenWidth, screenHeight);
        // On an invalid size the notice is drawn every frame; with 115 frames of at least 80 ms
        // each, exit comes after about 9.2 seconds or more.
        if (!screenSizeValid)
            {
            g.setColor(0xffffff);
            g.drawString("Invalid Screen Size.", 0, 10, Graphics.TOP|Graphics.LEFT);
            g.drawString("Screen is too large on this device. Please contact Example Studio for further assistance.", 0, 40, Graphics.TOP|Graphics.LEFT);
            g.drawString("EDUBlaster will auto-exit in 10 seconds.", 0, 110, Graphics.TOP|Graphics.LEFT);
            if (exitCountdown==0)
                {
                exitRequested=true;
                }
            else
                {
                exitCountdown--;
                }
            }
        // LayerManager draws from the highest index down, so the layer at index 0 ends up on top.
        layers.paint(g, 0, 0);
        flushGraphics();
                // A game over is taken after the frame is painted, so the last hit or miss shows
                // first. setMenuState then sets cooldown to 2, which replaces the 8 set here.
                if (restartRequested)
                  {
                  restartRequested=false;
                  cooldown=8;
                  switchMusic(true);
                  setMenuState(STATE_GAME_OVER);
                  }
        // Exit stops all sound and hands control to the MIDlet's destroyApp and notifyDestroyed;
        // midlet is cleared afterwards.
        if (exitRequested)
            {
            cooldown=8;
            stopSound();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            midlet=null;
            }
        try
          {
          // The fixed sleep sets the pace: one frame takes 80 ms plus the frame's own work.
          Thread.sleep(80);
          }
        catch (InterruptedException ie)
          {
          }
        }
    }
    /**
     * Stops and releases the music and shot players and drops both references; each player's
     * failure is swallowed separately, and the streams stay open.
     */
    private
    void
    stopSound()
    {
    if (musicPlayer!=null)
        {
          try
            {
            musicPlayer.stop();
            
            musicPlayer.deallocate();
            musicPlayer=null;
            }
          catch (Exception ex)
          {
          }
        }
    if (sfxPlayer!=null)
        {
          try
          {
            sfxPlayer.stop();
            sfxPlayer.deallocate();
            sfxPlayer=null;
          }
          catch (Exception ex)
          {
          }
        }
    }
    /**
     * Restarts the music where it stopped, only with sound on and a player present.
     */
    public
    final
    void
    resumeMusic()
    {
    if ((soundOption==1)&&(musicPlayer!=null))
        {
        try
            {
            musicPlayer.start();
            }
        catch (Exception ex)
            {
            }
        }
    }
    /**
     * Stops the music for pausing without releasing the player, so resumeMusic can continue it.
     */
    private
    void
    pauseMusic()
    {
    if ((soundOption==1)&&(musicPlayer!=null))
        {
        try
            {
            musicPlayer.stop();
            }
        catch (Exception ex)
            {
            }
        }
    }
    /**
     * Closes a player left from a failed switch, builds and starts a new MIDI player for fileName,
     * then prepares the shot sound. Does nothing with sound off; failures are swallowed and leave
     * music off.
     */
    private
    void
    playMusic(String fileName)
    {
    if (soundOption==1)
        {
        try
            {
            // A player left from a failed switch is closed with its stream before the new one
            // opens.
            if (musicPlayer!=null) {musicPlayer.close(); musicStream.close();}
            musicStream=getClass().getResourceAsStream(fileName);
            musicPlayer=Manager.createPlayer(musicStream, "audio/midi");
            musicPlayer.addPlayerListener(this);
            musicPlayer.prefetch();
            musicPlayer.realize();
            musicPlayer.start();
            }
        catch (MediaException mex)
            {
            }
        catch (IOException ioe)
            {
            }
        catch (Exception e)
            {
            }
        // The shot sound is prepared after each music start, whether the music opened or not.
        startSfx();
        }
    }
    /**
     * Tries to prepare the shot sound as WAV, then AMR, then MP3, stopping at the first that
     * prefetches, with sfxReady true only then. Nothing is tried unless a music switch failed, the
     * platform reports mixing support, or the platform name starts with a certain vendor prefix.
     */
    private
    void
    startSfx()
    {
    sfxReady=false; //assume not supported
    // supports.mixing is the MMAPI system property telling whether several players can sound at
    // once.
    if ((musicFallback)||("true".equals(System.getProperty("supports.mixing")))||System.getProperty("microedition.platform").startsWith("SonyEricsson"))
        {
        //Try WAV, then AMR, then MP3
        try
            {
            sfxStream=getClass().getResourceAsStream("/PHOTON.wav");
            sfxPlayer=Manager.createPlayer(sfxStream, "audio/x-wav");
            sfxPlayer.prefetch();
            sfxPlayer.realize();
            sfxReady=true;
            }
        catch (MediaException mex)
            {
            sfxReady=false;
            }
        catch (IOException ioe)
            {
            sfxReady=false;
            }
        catch (Exception e)
            {
            sfxReady=false;
            }
        // Each later format is tried only when the earlier one failed; a failed attempt leaves its
        // stream and player in the fields until replaced.
        if (!sfxReady)
            {
            try
                {
                sfxStream=getClass().getResourceAsStream("/PHOTON.amr");
                sfxPlayer=Manager.createPlayer(sfxStream, "audio/amr");
                sfxPlayer.prefetch();
                sfxPlayer.realize();
                sfxReady=true;
                }
            catch (MediaException mex)
                {
                sfxReady=false;
                }
            catch (IOException ioe)
                {
                sfxReady=false;
                }
            catch (Exception e)
                {
                sfxReady=false;
                }
            }
        if (!sfxReady)
            {
            try
                {
                sfxStream=getClass().getResourceAsStream("/PHOTON.mp3");
                sfxPlayer=Manager.createPlayer(sfxStream, "audio/mp3");
                sfxPlayer.prefetch();
                sfxPlayer.realize();
                sfxReady=true;
                }
            catch (MediaException mex)
                {
                sfxReady=false;
                }
            catch (IOException ioe)
                {
                sfxReady=false;
                }
            catch (Exception e)
                {
                sfxReady=false;
                }
            }
        }
    }
    /**
     * Writes level and every difficulty field for levelCode 0 to 9; any other code changes
     * nothing. Target counts add levelOffset: level 1 on a large screen, offset 1, keeps between 6
     * and 7 targets.
     */
    private
    void
    applyLevel(int levelCode)
    {
    if (levelCode==0)
                            {
                            level=0;
                            // With spawnOffset 90, 30 + spawnOffset in spawnTarget is 120 and
                            // never 1, so at and above minActiveTargets new targets come only from
                            // the first draw, made when no correct target is on screen.
                            spawnOffset=90;
                            spawnPeriod=200;
                            spawnOffsetReset=12;
                            //
                            maxSpeedX=3;
                            maxSpeedXPeriod=120;
                            maxSpeedXLimit=6;
                            maxSpeedXReset=5;
                            //
                            maxSpeedY=5;
                            maxSpeedYPeriod=500;
                            maxSpeedYLimit=7;
                            maxSpeedYReset=5;
                            //
                            minSpeedX=1;
                            minSpeedXPeriod=700;
                            minSpeedXLimit=4;
                            minSpeedXReset=2;
                            //
                            minActiveTargets=(byte)(4+levelOffset);
                            activeTargetsPeriod=1200;
                            // Level 0 sets the same minimum and maximum, so the target count never
                            // grows.
                            maxActiveTargets=(byte)(4+levelOffset);
                            //
                            missesPerStep=20;
                            missesPeriod=1500;
                            //
                            gapChance=110;
                            gapPeriod=100;
                            minGapChance=90;
                            //
                            randomRange=100;
                            randomPeriod=100;
                            minRandomRange=85;
                            //
                            maxSpawnTime=300;
                            spawnTimePeriod=200;
                            minSpawnTime=200;
                            }
                          else if (levelCode==1)
                                {
                                // Levels 1 to 9 differ in speeds, target counts and change timing;
                                // the kind of equation for each is chosen by generateEquation.
                                level=1;
                                //
                                spawnOffset=12;
                                spawnPeriod=150;
                                  spawnOffsetReset=12;
                                //
                                maxSpeedX=6;
                                maxSpeedXPeriod=500;
                                maxSpeedXLimit=9;
                                  maxSpeedXReset=7;
                                  //
                                  maxSpeedY=6;
                                  maxSpeedYPeriod=800;
                                maxSpeedYLimit=8;
                                  maxSpeedYReset=7;
                                //
                                minSpeedX=2;
                                minSpeedXPeriod=1000;
                                minSpeedXLimit=3;
                                  minSpeedXReset=2;
                                //
                                minActiveTargets=(byte)(5+levelOffset);
                                activeTargetsPeriod=1200;
                                maxActiveTargets=(byte)(6+levelOffset);
                                //
                                missesPerStep=6;
                                missesPeriod=3000;
                                //
                                gapChance=90;
                                gapPeriod=120;
                                minGapChance=78;
                                //
                                randomRange=52;
                                randomPeriod=100;
                                minRandomRange=35;
                                //
                                maxSpawnTime=260;
                                spawnTimePeriod=175;
                                minSpawnTime=235;
                                }
                          else if (levelCode==2)
                            {
                            level=2;
                            //
                            spawnOffset=3;
                            spawnPeriod=150;
                            spawnOffsetReset=12;
                            //
                            maxSpeedX=6;
                            maxSpeedXPeriod=400;
                            maxSpeedXLimit=8;
                              maxSpeedXReset=6;
                              //
                              maxSpeedY=6;
                              maxSpeedYPeriod=400;
                            maxSpeedYLimit=8;
                              maxSpeedYReset=7;
                            //
                            minSpeedX=2;
                            minSpeedXPeriod=400;
                            minSpeedXLimit=3;
                              minSpeedXReset=2;
                            //
                            minActiveTargets=(byte)(5+levelOffset);
                            activeTargetsPeriod=1000;
                            maxActiveTargets=(byte)(6+levelOffset);
                            //
                            missesPerStep=6;
                            missesPeriod=3000;
                            //
                            gapChance=80;
                            gapPeriod=140;
                            minGapChance=70;
                            //
                            randomRange=50;
                            randomPeriod=100;
                            minRandomRange=35;
                            //
                            maxSpawnTime=210;
                            spawnTimePeriod=175;
                            minSpawnTime=190;
                        }
                      else if (levelCode==3)
                            {
                            level=3;
                            //
                            spawnOffset=15;
                            spawnPeriod=150;
                            spawnOffsetReset=12;
                            //
                            maxSpeedX=7;
                            maxSpeedXPeriod=800;
                            maxSpeedXLimit=8;
                              maxSpeedXReset=7;
                              //
                              maxSpeedY=7;
                              maxSpeedYPeriod=800;
                            maxSpeedYLimit=8;
                              maxSpeedYReset=7;
                            //
                            minSpeedX=2;
                            minSpeedXPeriod=800;
                            minSpeedXLimit=3;
                              minSpeedXReset=2;
                            //
                            minActiveTargets=(byte)(6+levelOffset);
                            activeTargetsPeriod=3000;
                            maxActiveTargets=(byte)(6+levelOffset);
                            //
                            missesPerStep=6;
                            missesPeriod=3000;
                            //
                            gapChance=80;
                            gapPeriod=140;
                            minGapChance=70;
                            //
                            randomRange=45;
                            randomPeriod=100;
                            minRandomRange=35;
                            //
                            maxSpawnTime=200;
                            spawnTimePeriod=175;
                            minSpawnTime=180;
                            }
                      else if (levelCode==4)
                            {
                            level=4;
                            //
                            spawnOffset=12;
                            spawnPeriod=150;
                            spawnOffsetReset=12;
                            //
                            maxSpeedX=7;
                            maxSpeedXPeriod=800;
                            maxSpeedXLimit=9;
                              maxSpeedXReset=7;
                              //
                              maxSpeedY=7;
                              maxSpeedYPeriod=800;
                            maxSpeedYLimit=8;
                              maxSpeedYReset=7;
                            //
                            minSpeedX=2;
                            minSpeedXPeriod=800;
                            minSpeedXLimit=3;
                              minSpeedXReset=2;
                            //
                            minActiveTargets=(byte)(6+levelOffset);
                            activeTargetsPeriod=3000;
                            maxActiveTargets=(byte)(6+levelOffset);
                            //
                            missesPerStep=6;
                            missesPeriod=3000;
                            //
                            gapChance=80;
                            gapPeriod=140;
                            minGapChance=70;
                            //
                            randomRange=45;
                            randomPeriod=100;
                            minRandomRange=35;
                            //
                            maxSpawnTime=200;
                            spawnTimePeriod=175;
                            minSpawnTime=180;
                            }
                      else if (levelCode==5)
                            {
                            level=5;
                            //
                            spawnOffset=-2;
                            spawnPeriod=150;
                            spawnOffsetReset=12;
                            //
                            maxSpeedX=7;
                            maxSpeedXPeriod=600;
                            maxSpeedXLimit=9;
                              maxSpeedXReset=7;
                              //
                              maxSpeedY=7;
                              maxSpeedYPeriod=600;
                            maxSpeedYLimit=9;
                              maxSpeedYReset=7;
                            //
                            minSpeedX=2;
                            minSpeedXPeriod=800;
                            minSpeedXLimit=3;
                              minSpeedXReset=2;
                            //
                            minActiveTargets=(byte)(6+levelOffset);
                            activeTargetsPeriod=3000;
                            maxActiveTargets=(byte)(6+levelOffset);
                            //
                            missesPerStep=6;
                            missesPeriod=3000;
                            //
                            gapChance=80;
                            gapPeriod=140;
                            minGapChance=70;
                            //
                            randomRange=45;
                            randomPeriod=100;
                            minRandomRange=35;
                            //
                            maxSpawnTime=200;
                            spawnTimePeriod=175;
                            minSpawnTime=180;
                            }
                      else if (levelCode==6)
                            {
                            level=6;
                            //
                            spawnOffset=-2;
                            spawnPeriod=150;
                            spawnOffsetReset=12;
                            //
                            maxSpeedX=8;
                            maxSpeedXPeriod=800;
                            maxSpeedXLimit=9;
                              maxSpeedXReset=7;
                              //
                              maxSpeedY=7;
                              maxSpeedYPeriod=400;
                            maxSpeedYLimit=9;
                              maxSpeedYReset=7;
                            //
                            minSpeedX=2;
                            minSpeedXPeriod=800;
                            minSpeedXLimit=4;
                              minSpeedXReset=2;
                            //
                            minActiveTargets=(byte)(6+levelOffset);
                            activeTargetsPeriod=3000;
                            maxActiveTargets=(byte)(6+levelOffset);
                            //
                            missesPerStep=6;
                            missesPeriod=3000;
                            //
                            gapChance=80;
                            gapPeriod=140;
                            minGapChance=70;
                            //
                            randomRange=45;
                            randomPeriod=100;
                            minRandomRange=35;
                            //
                            maxSpawnTime=200;
                            spawnTimePeriod=175;
                            minSpawnTime=180;
                            }
                      else if (levelCode==7)
                            {
                            level=7;
                            //
                            spawnOffset=-2;
                            spawnPeriod=150;
                            spawnOffsetReset=12;
                            //
                            maxSpeedX=8;
                            maxSpeedXPeriod=600;
                            maxSpeedXLimit=10;
                              maxSpeedXReset=7;
                              //
                              maxSpeedY=7;
                              maxSpeedYPeriod=400;
                            maxSpeedYLimit=9;
                              maxSpeedYReset=7;
                            //
                            minSpeedX=2;
                            minSpeedXPeriod=700;
                            minSpeedXLimit=4;
                              minSpeedXReset=2;
                            //
                            minActiveTargets=(byte)(6+levelOffset);
                            activeTargetsPeriod=3000;
                            maxActiveTargets=(byte)(6+levelOffset);
                            //
                            missesPerStep=6;
                            missesPeriod=3000;
                            //
                            gapChance=80;
                            gapPeriod=140;
                            minGapChance=70;
                            //
                            randomRange=45;
                            randomPeriod=100;
                            minRandomRange=35;
                            //
                            maxSpawnTime=200;
                            spawnTimePeriod=175;
                            minSpawnTime=180;
                            }
                      else if (levelCode==8)
                            {
                            level=8;
                            //
                            spawnOffset=-2;
                            spawnPeriod=150;
                            spawnOffsetReset=12;
                            //
                            maxSpeedX=9;
                            maxSpeedXPeriod=800;
                            maxSpeedXLimit=10;
                              maxSpeedXReset=8;
                              //
                              maxSpeedY=8;
                              maxSpeedYPeriod=800;
                            maxSpeedYLimit=9;
                              maxSpeedYReset=8;
                            //
                            minSpeedX=3;
                            minSpeedXPeriod=700;
                            minSpeedXLimit=4;
                              minSpeedXReset=3;
                            //
                            minActiveTargets=(byte)(6+levelOffset);
                            activeTargetsPeriod=1400;
                            maxActiveTargets=(byte)(7+levelOffset);
                            //
                            missesPerStep=6;
                            missesPeriod=3000;
                            //
                            gapChance=80;
                            gapPeriod=140;
                            minGapChance=70;
                            //
                            randomRange=45;
                            randomPeriod=100;
                            minRandomRange=35;
                            //
                            maxSpawnTime=200;
                            spawnTimePeriod=175;
                            minSpawnTime=180;
                            }
                      else if (levelCode==9)
                            {
                            level=9;
                            //
                            spawnOffset=-2;
                            spawnPeriod=150;
                            spawnOffsetReset=12;
                            //
                            maxSpeedX=9;
                            maxSpeedXPeriod=800;
                            maxSpeedXLimit=13;
                              maxSpeedXReset=8;
                              //
                              maxSpeedY=8;
                              maxSpeedYPeriod=800;
                            maxSpeedYLimit=11;
                              maxSpeedYReset=8;
                            //
                            minSpeedX=3;
                            minSpeedXPeriod=700;
                            minSpeedXLimit=5;
                              minSpeedXReset=3;
                            //
                            minActiveTargets=(byte)(7+levelOffset);
                            activeTargetsPeriod=1000;
                            maxActiveTargets=(byte)(9+levelOffset);
                            //
                            missesPerStep=6;
                            missesPeriod=10000;
                            //
                            gapChance=80;
                            gapPeriod=140;
                            minGapChance=65;
                            //
                            randomRange=45;
                            randomPeriod=100;
                            minRandomRange=26;
                            //
                            maxSpawnTime=200;
                            spawnTimePeriod=175;
                            minSpawnTime=130;
                            }
    }
    /**
     * Closes the shot stream and player and clears running, so run() ends after finishing the
     * current frame; an IOException from the stream skips the player close but running is still
     * cleared.
     */
    public
    final
    void
    shutdown()
    {
    try
        {
        if (sfxStream!=null)
            {
            sfxStream.close();
            }
        if (sfxPlayer!=null)
            {
            sfxPlayer.close();
            }
        }
    catch (IOException ioe)
        {
        }
    running=false;
    }
    /**
     * Counts down every marker timer by one; a timer at 1 hides its sprite and drops to 0, freeing
     * the marker. The loop covers eight indexes, with the six cross timers checked only for the
     * first six.
     */
    private
    void
    updateFeedback()
    throws IOException
    //decrement notification timers here and hide expired ones
    {
    for (int i=0;i<8;i++)
    	{
    	if (correctTimers[i]>1)
            {
            correctTimers[i]--;
            }
        else if (correctTimers[i]==1)
            {
            correctSprites[i].setVisible(false);
            correctTimers[i]=0;
            }
        if (i<6)
            {
            if (wrongTimers[i]>1)
                {
                wrongTimers[i]--;
                }
            else if (wrongTimers[i]==1)
                {
                wrongSprites[i].setVisible(false);
                wrongTimers[i]=0;
                }
            }
        if (praiseTimers[i]>1)
            {
            praiseTimers[i]--;
            }
        else if (praiseTimers[i]==1)
            {
            praiseSprites[i].setVisible(false);
            praiseTimers[i]=0;
            }
       		}
    }
    /**
     * Decides whether to add one target this frame and, if so, fills the first free slot with a
     * value, direction, speed and row, then builds its digit sprites at the entering edge. About
     * three in four new values lie on the correct side of currentAnswer.
     */
    private
    void
    spawnTarget()
    throws IOException
    {
    // -100 stays when a correct target is already on screen, so its absolute value 100 never
    // spawns by itself.
    int spawnChance=-100;
    int digitSpacing=0;
    int digitOffset=0;
    int yPos=10000;
    int slotAvailable=0;
    int rowGap=0;
    Random rng=new Random();
    
    //Look for a target on screen that can still be hit correctly
    boolean applicableTargetDetected=false;
    // Looks for any occupied slot whose value is correct for the current mode; setting the index
    // to 13 ends the loop at the first one.
    for (int targetIdx=0;targetIdx<12;targetIdx++)
        {
        if (tensDigits[targetIdx]!=Byte.MIN_VALUE) //If a value is there
            {
            if (greaterMode)
                {
                if (targetValues[targetIdx]>currentAnswer)
                    {
                    applicableTargetDetected=true;
                    targetIdx=13; //Break out of loop
                    }
                }
            else
                {
                if (targetValues[targetIdx]<currentAnswer)
                    {
                    applicableTargetDetected=true;
                    targetIdx=13; //Break out of loop
                    }
                }
            }
        }
    if (!applicableTargetDetected)
        {
        // nextInt() % 5 lies from -4 to 4; after taking the absolute value, 1 comes from 1 or -1,
        // about one draw in five.
        spawnChance=rng.nextInt()%5;
        }
    if (spawnChance<0)
        {
        spawnChance=-1*spawnChance;
        }
    // When the first draw missed: below minActiveTargets a fresh draw is made; with at most one
    // target above it, 30 + spawnOffset is used, which gives 1 only when spawnOffset is -29 or
    // -31; with more targets nothing changes and no target spawns.
    if (!(spawnChance==1))
        {
        if (activeTargets<minActiveTargets)
            {
            spawnChance=rng.nextInt()%5;
            }
        else if (activeTargets<(minActiveTargets+2))
            {
            spawnChance=30+spawnOffset;
            }
        }
    if (spawnChance<0)
        {
        spawnChance=-1*spawnChance;
        }
    // A spawn needs a draw of exactly 1 and fewer than eleven active targets.
    if ((spawnChance==1)&&(activeTargets!=11))
        {
        // nextInt() % 4 lies from -3 to 3 and -3 is turned into 1, leaving -2 to 3; the two
        // negative values, about one draw in four, choose a value on the wrong side.
        int tempRand=rng.nextInt()%4;
        while ((tempRand==-3)||(tempRand==-4))
            {
            tempRand=1;
            }
        activeTargets++;
            
        // First free slot, found by its tens digit; the index jumps to 14 to end the loop.
        for (int slotCounter=0;slotCounter<12;slotCounter++)
            {
            if (tensDigits[slotCounter]==Byte.MIN_VALUE)
                {
                slotAvailable=slotCounter;
                slotCounter=14; //Break out of the loop
                }
            }
        //Generate the value
        int candidate=0;
        if (greaterMode)
            {
            if (tempRand<0)
                {
                //Value below the answer
                while ((candidate==0)||(candidate<(currentAnswer/6)))
                  {
                  // Below values come from 1 to currentAnswer - 1 and are redrawn until at least
                  // currentAnswer / 6: with answer 42, from 7 to 41.
                  candidate=rng.nextInt()%currentAnswer;
                  if (candidate<0)
                    {
                    candidate=candidate*(-1);
                    }
                  }
                }
              else
                {
                //Value above the answer
                int upperLimit;
                // Above values run from currentAnswer up to one less than the smaller of four
                // times it and maxValue: answer 42 with maxValue 99 gives 42 to 98, answer 20
                // gives 20 to 79.
                if (maxValue>(currentAnswer*4))
                  {
                  upperLimit=currentAnswer*4;
                  }
                else
                  {
                  upperLimit=maxValue;
                  }
                candidate=rng.nextInt()%(upperLimit-currentAnswer);
                if (candidate<0)
                  {
                  candidate=candidate*(-1);
                  }
                candidate+=currentAnswer;
                }
            }
          else
            {
            if (tempRand>=0)
                {
                //Value below the answer
                while ((candidate==0)||(candidate<(currentAnswer/6)))
                  {
                  // Less mode draws below values modulo currentAnswer - 1, so they reach at most
                  // currentAnswer - 2.
                  candidate=rng.nextInt()%(currentAnswer-1);
                  if (candidate<0)
                    {
                    candidate=candidate*(-1);
                    }
                  }
                }
              else
                {
                //Value above the answer
                int upperLimit;
                if (maxValue>(currentAnswer*4))
                  {
                  upperLimit=currentAnswer*4;
                  }
                else
                  {
                  upperLimit=maxValue;
                  }
                candidate=rng.nextInt()%(upperLimit-currentAnswer);
                if (candidate<0)
                  {
                  candidate=candidate*(-1);
                  }
                candidate+=currentAnswer;
                }
            }
        // Value 357 is stored as hundreds 3, tens 5, ones 7; 7 becomes 0, 0, 7 and only the ones
        // sprite is built.
        targetValues[slotAvailable]=(short)(candidate);
        hundredsDigits[slotAvailable]=(byte)(candidate/100);
        tensDigits[slotAvailable]=(byte)((candidate/10)%10);
        onesDigits[slotAvailable]=(byte)(candidate%10);
        //positive or negative direction
        int direction=0;
        // nextInt() % 2 is -1, 0 or 1; 0 is redrawn, and -1 makes the target enter from the right.
        while (direction==0)
            {
            direction=rng.nextInt()%2;
            }
        if (direction<0)
            {
            targetPositive[slotAvailable]=false;
            }
        else
            {
            targetPositive[slotAvailable]=true;
            }
        //generate dy
          targetDy[slotAvailable]=0;
          // Vertical speed: nonzero, magnitude 1..maxSpeedY-1, either sign.
          while (targetDy[slotAvailable]==0)
            {
            targetDy[slotAvailable]=(byte)(rng.nextInt()%maxSpeedY);
            }
            // Scaling can turn a small raw speed into 0: raw 1 with scaleY 7 gives 0, and the
            // target then moves only sideways. Raw 3 with scaleY 14 gives 4.
            targetDy[slotAvailable]=(byte)((targetDy[slotAvailable]*scaleY)/10);
          //generate dx
          targetDx[slotAvailable]=0;
          // Horizontal speed: minSpeedX..maxSpeedX-1 before scaling. Example: minSpeedX 2
          // and maxSpeedX 6 give 2..5.
          while ((targetDx[slotAvailable]==0)||(targetDx[slotAvailable]<minSpeedX))
            {
            targetDx[slotAvailable]=(byte)(rng.nextInt()%maxSpeedX);
            if (targetDx[slotAvailable]<0)
                {
                targetDx[slotAvailable]=(byte)(targetDx[slotAvailable]*-1);
                }
            }
            // Scaled like dy, raw 3 with scaleX 13 giving 3, but a result of 0 is raised to 1 so
            // every target crosses the screen.
            targetDx[slotAvailable]=(byte)((targetDx[slotAvailable]*scaleX)/10);
            if (targetDx[slotAvailable]==0)
              {
              targetDx[slotAvailable]=1;
              }
          // Right-entering targets move left.
          if (targetPositive[slotAvailable]==false)
            {
            targetDx[slotAvailable]=(byte)(targetDx[slotAvailable]*-1);
            }
          // Gap between digits, and the least vertical distance from the last row on the same
          // side, per art set.
          if (resourceDir=="/2")
            {
            digitSpacing=5;
            rowGap=7;
            }
          else if (resourceDir=="/1")
            {
            digitSpacing=4;
            rowGap=4;
            }
          else if (resourceDir=="/3")
            {
            digitSpacing=6;
            rowGap=10;
            }
          // yPos starts at 10000 so the loop draws at least once; it accepts a row strictly
          // between 15 and screenHeight - 15 that is more than rowGap from lastLeftY. Example:
          // lastLeftY 100 and rowGap 7 reject rows 93 to 107.
          if (targetPositive[slotAvailable])
            {
            //Enter from the left, away from the previous row
            while ((yPos>=(screenHeight-15))||(yPos<=15)||((lastLeftY>=yPos-(rowGap))&&(lastLeftY<=yPos+(rowGap))))
              {
              // Precedence makes this (nextInt() % screenHeight) - 15; the absolute value can run
              // from 0 to screenHeight + 14, and the loop rejects rows outside the band.
              yPos=rng.nextInt()%screenHeight-15;
              if (yPos<0)
                {
                yPos=yPos*(-1);
                }
              }
            // Left entry lays the digits out left to right from x = -4: hundreds first if nonzero,
            // tens if it or hundreds is nonzero, then ones, each shifted by the widths and gaps
            // before it.
            if (!(hundredsDigits[slotAvailable]==0))
                {
                Image targetImg=Image.createImage(resourceDir + "/" + hundredsDigits[slotAvailable]+"_red.png");
                hundredsSprites[slotAvailable]=new Sprite(targetImg, targetImg.getWidth(), targetImg.getHeight());
                // The left-middle reference places the left edge at -4 and the row at yPos;
                // switching to the center afterwards does not move the sprite and leaves the
                // center as the reference for markers and lastLeftY.
                hundredsSprites[slotAvailable].defineReferencePixel(0, hundredsSprites[slotAvailable].getHeight()/2);
                hundredsSprites[slotAvailable].setRefPixelPosition(-4, yPos);
                hundredsSprites[slotAvailable].defineReferencePixel(hundredsSprites[slotAvailable].getWidth()/2, hundredsSprites[slotAvailable].getHeight()/2);
                layers.insert(hundredsSprites[slotAvailable], 1);
                digitOffset+=targetImg.getWidth()+digitSpacing;
                }
            if (!((tensDigits[slotAvailable]==0)&&(hundredsDigits[slotAvailable]==0)))
                {
                Image targetImg=Image.createImage(resourceDir + "/" + tensDigits[slotAvailable]+"_red.png");
                tensSprites[slotAvailable]=new Sprite(targetImg, targetImg.getWidth(), targetImg.getHeight());
                tensSprites[slotAvailable].defineReferencePixel(0, tensSprites[slotAvailable].getHeight()/2);
                tensSprites[slotAvailable].setRefPixelPosition(-4+digitOffset, yPos);
                tensSprites[slotAvailable].defineReferencePixel(tensSprites[slotAvailable].getWidth()/2, tensSprites[slotAvailable].getHeight()/2);
                layers.insert(tensSprites[slotAvailable], 1);
                digitOffset+=targetImg.getWidth()+digitSpacing;
                }
            Image targetImg=Image.createImage(resourceDir + "/" + onesDigits[slotAvailable]+"_red.png");
            onesSprites[slotAvailable]=new Sprite(targetImg, targetImg.getWidth(), targetImg.getHeight());
            onesSprites[slotAvailable].defineReferencePixel(0, onesSprites[slotAvailable].getHeight()/2);
            onesSprites[slotAvailable].setRefPixelPosition(-4+digitOffset, yPos);
            onesSprites[slotAvailable].defineReferencePixel(onesSprites[slotAvailable].getWidth()/2, onesSprites[slotAvailable].getHeight()/2);
            layers.insert(onesSprites[slotAvailable], 1);
            
            // Only targets entering from the left update lastLeftY.
            lastLeftY=(short)(onesSprites[slotAvailable].getRefPixelY());
            
            }
          else
            {
            //Enter from the right, away from the previous row
            while ((yPos>=(screenHeight-15))||(yPos<=15)||((lastRightY>=yPos-(rowGap))&&(lastRightY<=yPos+(rowGap))))
              {
              yPos=rng.nextInt()%screenHeight-15;
              if (yPos<0)
                {
                yPos=yPos*(-1);
                }
              }
            // Right entry builds in the opposite order: ones first with its right edge at
            // screenWidth + 4, then tens and hundreds to its left at the accumulated offset.
            Image targetImg=Image.createImage(resourceDir + "/" + onesDigits[slotAvailable]+"_red.png");
            onesSprites[slotAvailable]=new Sprite(targetImg, targetImg.getWidth(), targetImg.getHeight());
            onesSprites[slotAvailable].defineReferencePixel(onesSprites[slotAvailable].getWidth(), onesSprites[slotAvailable].getHeight()/2);
            onesSprites[slotAvailable].setRefPixelPosition(screenWidth+4, yPos);
            onesSprites[slotAvailable].defineReferencePixel(onesSprites[slotAvailable].getWidth()/2, onesSprites[slotAvailable].getHeight()/2);
            layers.insert(onesSprites[slotAvailable], 1);
            digitOffset+=targetImg.getWidth()+digitSpacing;
            // Only targets entering from the right update lastRightY.
            lastRightY=(short)(onesSprites[slotAvailable].getRefPixelY());
            
            if (!((tensDigits[slotAvailable]==0)&&(hundredsDigits[slotAvailable]==0)))
                {
                targetImg=Image.createImage(resourceDir + "/" + tensDigits[slotAvailable]+"_red.png");
                tensSprites[slotAvailable]=new Sprite(targetImg, targetImg.getWidth(), targetImg.getHeight());
                tensSprites[slotAvailable].defineReferencePixel(tensSprites[slotAvailable].getWidth(), tensSprites[slotAvailable].getHeight()/2);
                tensSprites[slotAvailable].setRefPixelPosition(screenWidth+4-digitOffset, yPos);
                tensSprites[slotAvailable].defineReferencePixel(tensSprites[slotAvailable].getWidth()/2, tensSprites[slotAvailable].getHeight()/2);
                layers.insert(tensSprites[slotAvailable], 1);
                digitOffset+=targetImg.getWidth()+digitSpacing;
                }
            if (hundredsDigits[slotAvailable]!=0)
                {
                targetImg=Image.createImage(resourceDir + "/" + hundredsDigits[slotAvailable]+"_red.png");
                hundredsSprites[slotAvailable]=new Sprite(targetImg, targetImg.getWidth(), targetImg.getHeight());
                hundredsSprites[slotAvailable].defineReferencePixel(hundredsSprites[slotAvailable].getWidth(), hundredsSprites[slotAvailable].getHeight()/2);
                hundredsSprites[slotAvailable].setRefPixelPosition(screenWidth+4-digitOffset, yPos);
                hundredsSprites[slotAvailable].defineReferencePixel(hundredsSprites[slotAvailable].getWidth()/2, hundredsSprites[slotAvailable].getHeight()/2);
                layers.insert(hundredsSprites[slotAvailable], 1);
                }
            }
        }
    }
    /**
     * Moves every occupied slot's digits by its speed, bounces at the top and bottom, and removes
     * targets past the far side, counting a miss for each correct one outside invulnerable frames.
     * Enough misses advance the health bar.
     */
    private
    void
    moveTargets()
    throws IOException
    {
    for (int target=0;target<12;target++)
        {
        if (tensDigits[target]!=Byte.MIN_VALUE)
            {
            // Tens sprites exist only when tens or hundreds is nonzero, hundreds sprites only when
            // hundreds is nonzero, matching how spawnTarget built them.
            if ((tensDigits[target]!=0)||(hundredsDigits[target]!=0))
                {
                tensSprites[target].move(targetDx[target], targetDy[target]);
                }
            if (hundredsDigits[target]!=0)
                {
                hundredsSprites[target].move(targetDx[target], targetDy[target]);
                }
            onesSprites[target].move(targetDx[target], targetDy[target]);
            // Only the ones sprite is tested for the bounce; all digits share the speed, so they
            // stay in line.
            if (targetPositive[target])
                {
                //Bounce off the top and bottom
                if ((onesSprites[target].getY()<0)||(onesSprites[target].getY()>(screenHeight-10)))
                    {
                    targetDy[target]=(byte)(targetDy[target]*-1);
                    }
                // A left-entering target's exit is decided by the x of its leftmost digit reaching
                // screenWidth - 4.
                int outOfZone=0;
                if (hundredsDigits[target]!=0)
                    {
                    outOfZone=hundredsSprites[target].getX();
                    }
                else if (tensDigits[target]!=0)
                    {
                    outOfZone=tensSprites[target].getX();
                    }
                else
                    {
                    outOfZone=onesSprites[target].getX();
                    }
                if (outOfZone>=(screenWidth-4))
                  {
                  //Target MISSES
                  if ((tensDigits[target]!=0)||(hundredsDigits[target]!=0))
                      {
                      layers.remove(tensSprites[target]);
                      }
                  if (hundredsDigits[target]!=0)
                      {
                      layers.remove(hundredsSprites[target]);
                      }
                  layers.remove(onesSprites[target]);
                  // Only a correct target, above the answer in greater mode or below it otherwise,
                  // counts as missed, and not during invulnerable frames.
                  if (greaterMode)
                      {
                      if ((targetValues[target]>currentAnswer)&&(invulnerableFrames==0))
                          {
                          missCount++;
                          }
                      }
                  else
                      {
                      if ((targetValues[target]<currentAnswer)&&(invulnerableFrames==0))
                          {
                          missCount++;
                          }
                      }
                  activeTargets--;
                  //free the slot
                  tensDigits[target]=Byte.MIN_VALUE;
                  }
                }
            else
                {
                if ((onesSprites[target].getY()<0)||(onesSprites[target].getY()>(screenHeight-10)))
                    {
                    targetDy[target]=(byte)(targetDy[target]*-1);
                    }
                // A right-entering target leaves when the left edge of its ones digit, its
                // rightmost digit, is at -10 or less.
                if (onesSprites[target].getX()<=(-10))
                    {
                    //Target MISSES
                    if ((tensDigits[target]!=0)||(hundredsDigits[target]!=0))
                        {
                        layers.remove(tensSprites[target]);
                        }
                    if (hundredsDigits[target]!=0)
                        {
                        layers.remove(hundredsSprites[target]);
                        }
                    layers.remove(onesSprites[target]);
                    if (greaterMode)
                        {
                        if ((targetValues[target]>currentAnswer)&&(invulnerableFrames==0))
                            {
                            missCount++;
                            }
                        }
                    else
                        {
                        if ((targetValues[target]<currentAnswer)&&(invulnerableFrames==0))
                            {
                            missCount++;
                            }
                        }
                    activeTargets--;
                    //free the slot
                    tensDigits[target]=Byte.MIN_VALUE;
                    }
                }
            }
        }
    // Example: with missesPerStep 6, the sixth counted miss resets the count and moves the health
    // bar one frame; reaching frame 5 asks run() for the game over screen.
    if (missCount>=missesPerStep)
        {
        missCount=0;
        healthBar.nextFrame();
        if (healthBar.getFrame()==5)
            {
            restartRequested=true;
            }
        }
    }
    /**
     * Handles one shot: every occupied target whose digits overlap the cursor is removed and
     * counted as correct or wrong, with a marker at its ones digit. Then points are added for the
     * correct hits, one point is taken per wrong hit, health is given back at bonus thresholds and
     * the score digits are redrawn if the total changed.
     */
    private
    void
    checkCollisions()
    throws IOException
    {
    // correctCounter counts correct hits up; wrongCounter counts wrong hits down, so adding it to
    // score takes a point per wrong hit.
    int correctCounter=0;
    int wrongCounter=0;
    for (int target=0;target<12;target++)
        {
        if (tensDigits[target]!=Byte.MIN_VALUE)
            {
            if (!(hundredsDigits[target]==0))
                {
                // collidesWith with false compares collision rectangles, not pixels; any digit
                // touching the cursor is a hit.
                if (
                    (cursor.collidesWith(hundredsSprites[target], false))||
                    (hundredsSprites[target].collidesWith(cursor, false))||
                    (cursor.collidesWith(tensSprites[target], false))||
                    (cursor.collidesWith(onesSprites[target], false))||
                    (tensSprites[target].collidesWith(cursor, false))||
                    (onesSprites[target].collidesWith(cursor, false))
                    )
                    {
                    //HIT
                    if (greaterMode)
                        {
                        // A correct hit raises streak before spawnPraise runs, so the fifth
                        // correct hit in a row shows the 5-streak mark.
                        if (targetValues[target]>currentAnswer)
                            {
                            //Right
                            correctCounter++;
                                    streak++;
                                    spawnPraise();
                            // Takes the first free check marker, shows it on the ones digit for 9
                            // frames and ends the search by setting the index to 17; with all
                            // eight busy no check is shown.
                            for (int marker=0;marker<8;marker++)
                                {
                                if (correctTimers[marker]==0)
                                    {
                                    correctSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    correctSprites[marker].setVisible(true);
                                    correctTimers[marker]=9;
                                    marker=17; //Break out of loop
                                    }
                                }
                            }
                        else
                            {
                            // A wrong hit costs one point, and a health step when a cross marker
                            // is free, since that step is taken inside the marker search; frame 5
                            // is never passed here.
                            wrongCounter--;
                            for (int marker=0;marker<6;marker++)
                                {
                                if (wrongTimers[marker]==0)
                                    {
                                    wrongSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    wrongSprites[marker].setVisible(true);
                                    wrongTimers[marker]=9;
                                    if (healthBar.getFrame()!=5)
                                      {
                                      healthBar.nextFrame();
                                      }
                                    if (healthBar.getFrame()==5)
                                        {
                                        restartRequested=true;
                                        }
                                    marker=17; //Break out of loop
                                    }
                                }
                            }
                        }
                    else
                        {
                        if (targetValues[target]<currentAnswer)
                            {
                            //Right
                            correctCounter++;
                                    streak++;
                                    spawnPraise();
                            for (int marker=0;marker<8;marker++)
                                {
                                if (correctTimers[marker]==0)
                                    {
                                    correctSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    correctSprites[marker].setVisible(true);
                                    correctTimers[marker]=9;
                                    marker=17; //Break out of loop
                                    }
                                }
                            }
                        else
                            {
                            for (int marker=0;marker<6;marker++)
                                {
                                if (wrongTimers[marker]==0)
                                    {
                                    wrongSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    wrongSprites[marker].setVisible(true);
                                    wrongTimers[marker]=9;
                                    if (healthBar.getFrame()!=5)
                                      {
                                      healthBar.nextFrame();
                                      }
                                    if (healthBar.getFrame()==5)
                                        {
                                        restartRequested=true;
                                        }
                                    marker=17; //Break out of loop
                                    }
                                }
                            wrongCounter--;
                            }
                        }
                    // The slot is freed and its sprites removed whether the hit was correct or
                    // wrong.
                    layers.remove(tensSprites[target]);
                    layers.remove(onesSprites[target]);
                    layers.remove(hundredsSprites[target]);
                    activeTargets--;
                    //free the slot
                    tensDigits[target]=Byte.MIN_VALUE;
                    }
                }
            else if (!(tensDigits[target]==0))
                {
                // Two-digit targets: only tens and ones sprites exist.
                if (
                    (cursor.collidesWith(tensSprites[target], false))||
                    (cursor.collidesWith(onesSprites[target], false))||
                    (tensSprites[target].collidesWith(cursor, false))||
                    (onesSprites[target].collidesWith(cursor, false))
                    )
                    {
                      if (greaterMode)
                        {
                        if (targetValues[target]>currentAnswer)
                            {
                            //Right
                            correctCounter++;
                                    streak++;
                                    spawnPraise();
                            for (int marker=0;marker<8;marker++)
                                {
                                if (correctTimers[marker]==0)
                                    {
                                    correctSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    correctSprites[marker].setVisible(true);
                                    correctTimers[marker]=9;
                                    marker=17; //Break out of loop
                                    }
                                }
                            }
                        else
                            {
                            wrongCounter--;
                            for (int marker=0;marker<6;marker++)
                                {
                                if (wrongTimers[marker]==0)
                                    {
                                    wrongSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    wrongSprites[marker].setVisible(true);
                                    wrongTimers[marker]=9;
                                    if (healthBar.getFrame()!=5)
                                      {
                                      healthBar.nextFrame();
                                      }
                                    if (healthBar.getFrame()==5)
                                        {
                                        restartRequested=true;
                                        }
                                    marker=17; //Break out of loop
                                    }
                                }
                            }
                        }
                    else
                        {
                        if (targetValues[target]<currentAnswer)
                            {
                            //Right
                            correctCounter++;
                                    streak++;
                                    spawnPraise();
                            for (int marker=0;marker<8;marker++)
                                {
                                if (correctTimers[marker]==0)
                                    {
                                    correctSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    correctSprites[marker].setVisible(true);
                                    correctTimers[marker]=9;
                                    marker=17; //Break out of loop
                                    }
                                }
                            }
                        else
                            {
                            for (int marker=0;marker<6;marker++)
                                {
                                if (wrongTimers[marker]==0)
                                    {
                                    wrongSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    wrongSprites[marker].setVisible(true);
                                    wrongTimers[marker]=9;
                                    if (healthBar.getFrame()!=5)
                                      {
                                      healthBar.nextFrame();
                                      }
                                    if (healthBar.getFrame()==5)
                                        {
                                        restartRequested=true;
                                        }
                                    marker=17; //Break out of loop
                                    }
                                }
                            wrongCounter--;
                            }
                        }
                    layers.remove(tensSprites[target]);
                    layers.remove(onesSprites[target]);
                    activeTargets--;
                    //free the slot
                    tensDigits[target]=Byte.MIN_VALUE;
                    }
                }
            else
                {
                // Single-digit targets: only the ones sprite exists.
                if (
                    (cursor.collidesWith(onesSprites[target], false))||
                    (onesSprites[target].collidesWith(cursor, false))
                    )
                    {
                      if (greaterMode)
                        {
                        if (targetValues[target]>currentAnswer)
                            {
                            //Right
                            correctCounter++;
                                    streak++;
                                    spawnPraise();
                            for (int marker=0;marker<8;marker++)
                                {
                                if (correctTimers[marker]==0)
                                    {
                                    correctSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    correctSprites[marker].setVisible(true);
                                    correctTimers[marker]=9;
                                    marker=17; //Break out of loop
                                    }
                                }
                            }
                        else
                            {
                            wrongCounter--;
                            for (int marker=0;marker<6;marker++)
                                {
                                if (wrongTimers[marker]==0)
                                    {
                                    wrongSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    wrongSprites[marker].setVisible(true);
                                    wrongTimers[marker]=9;
                                    if (healthBar.getFrame()!=5)
                                      {
                                      healthBar.nextFrame();
                                      }
                                    if (healthBar.getFrame()==5)
                                        {
                                        restartRequested=true;
                                        }
                                    marker=17; //Break out of loop
                                    }
                                }
                            }
                        }
                    else
                        {
                        if (targetValues[target]<currentAnswer)
                            {
                            //Right
                            correctCounter++;
                                    streak++;
                                    spawnPraise();
                            for (int marker=0;marker<8;marker++)
                                {
                                if (correctTimers[marker]==0)
                                    {
                                    correctSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    correctSprites[marker].setVisible(true);
                                    correctTimers[marker]=9;
                                    marker=17; //Break out of loop
                                    }
                                }
                            }
                        else
                            {
                            for (int marker=0;marker<6;marker++)
                                {
                                if (wrongTimers[marker]==0)
                                    {
                                    wrongSprites[marker].setRefPixelPosition(onesSprites[target].getRefPixelX(), onesSprites[target].getRefPixelY());
                                    wrongSprites[marker].setVisible(true);
                                    wrongTimers[marker]=9;
                                    if (healthBar.getFrame()!=5)
                                      {
                                      healthBar.nextFrame();
                                      }
                                    if (healthBar.getFrame()==5)
                                        {
                                        restartRequested=true;
                                        }
                                    marker=17; //Break out of loop
                                    }
                                }
                            wrongCounter--;
                            }
                        }
                    layers.remove(onesSprites[target]);
                    activeTargets--;
                    //free the slot
                    tensDigits[target]=Byte.MIN_VALUE;
                    }
                }
            }
        }
    // Any correct hit clears the miss count toward the next health step.
    if (correctCounter>0)
      {
      missCount=0;
      }
    //Streak bonus
    int streakBonus=0;
    // streakBonus is the streak, capped at 30, plus the level: streak 4 on level 2 gives 6.
    if (streak<=30)
        {
        streakBonus=streak+level;
        }
    else
        {
        streakBonus=30+level;
        }
    // One correct hit adds 1 plus the bonus: 7 in that example.
    if (correctCounter==1)
        {
        score=(score)+(correctCounter)+(streakBonus);
        }
    // Several hits from one shot add a multiple of the bonus instead, 3, 5, 8 or 12 times for two,
    // three, four or more, and show the matching praise sprite left of and above the cursor.
    if (correctCounter==2)
        {
        praiseSprites[0].setRefPixelPosition(cursor.getRefPixelX()-(shipOffset*2), cursor.getRefPixelY()-(cursor.getHeight()/2+1));
        praiseSprites[0].setVisible(true);
        praiseTimers[0]=9; //Frames to stay around
        score+=3*streakBonus;
        }
    else if (correctCounter==3)
        {
        praiseSprites[1].setRefPixelPosition(cursor.getRefPixelX()-(shipOffset*2), cursor.getRefPixelY()-(cursor.getHeight()/2+1));
        praiseSprites[1].setVisible(true);
        praiseTimers[1]=9; //Frames to stay around
        score+=5*streakBonus;
        }
    else if (correctCounter==4)
        {
        praiseSprites[2].setRefPixelPosition(cursor.getRefPixelX()-(shipOffset*2), cursor.getRefPixelY()-(cursor.getHeight()/2+1));
        praiseSprites[2].setVisible(true);
        praiseTimers[2]=9; //Frames to stay around
        score+=8*streakBonus;
        }
    else if (correctCounter>4)
        {
        praiseSprites[3].setRefPixelPosition(cursor.getRefPixelX()-(shipOffset*2), cursor.getRefPixelY()-(cursor.getHeight()/2+1));
        praiseSprites[3].setVisible(true);
        praiseTimers[3]=9; //Frames to stay around
        score+=12*streakBonus;
        }
    // Each wrong hit takes one point, and any wrong hit ends the streak.
    score=score+wrongCounter;
    if (!(wrongCounter==0))
      {
      streak=0;
      }
    //Each bonus threshold restores one health step
    if (((score/nextBonusScore)>0)&&!((healthBar.getFrame()==0)))
        {
        // Passing the threshold raises it and, when health has been lost, moves the bar one frame
        // back; only one threshold is handled per shot even when the score passes several.
        nextBonusScore=nextBonusScore+1500+(nextBonusScore/40);
        if (healthBar.getFrame()!=5)
          {
          healthBar.prevFrame();
          }
        }
    else if (((score/nextBonusScore)>0))
        {
        // With no health lost, only the threshold moves.
        nextBonusScore=nextBonusScore+1500+(nextBonusScore/40);
        }
    // Scores above 999999 are capped to fit six digits and end the game.
    if (score>999999)
    	{
        restartRequested=true;
        
        score=999999;
        }
    //Update score only on change
    if (!(displayedScore==score))
        {
        // Recorded after the update, which clamps a negative score to 0.
        updateScoreSprites();
        displayedScore=score;
        }
    }
    /**
     * Shows the streak mark for exactly 5, 10, 20 or 30 correct hits in a row, right of and above
     * the cursor, for 9 frames; other streak values show nothing.
     */
    private
    void
    spawnPraise()
    {
    if (streak==5)
        {
        praiseSprites[4].setRefPixelPosition(cursor.getRefPixelX()+shipOffset, cursor.getRefPixelY()-(cursor.getHeight()/2+1));
        praiseSprites[4].setVisible(true);
        praiseTimers[4]=9; //Frames to stay around
        }
    else if (streak==10)
        {
        praiseSprites[5].setRefPixelPosition(cursor.getRefPixelX()+shipOffset, cursor.getRefPixelY()-(cursor.getHeight()/2+1));
        praiseSprites[5].setVisible(true);
        praiseTimers[5]=9; //Frames to stay around
        }
    else if (streak==20)
        {
        praiseSprites[6].setRefPixelPosition(cursor.getRefPixelX()+shipOffset, cursor.getRefPixelY()-(cursor.getHeight()/2+1));
        praiseSprites[6].setVisible(true);
        praiseTimers[6]=9; //Frames to stay around
        }
    else if (streak==30)
        {
        praiseSprites[7].setRefPixelPosition(cursor.getRefPixelX()+shipOffset, cursor.getRefPixelY()-(cursor.getHeight()/2+1));
        praiseSprites[7].setVisible(true);
        praiseTimers[7]=9; //Frames to stay around
        }
    }
    /**
     * Chooses greater or less mode at random, clears the equation, builds an equation of the kind
     * set by level with its value in currentAnswer, redrawing until the value lies in that level's
     * range, then rebuilds the equation sprites. maxValue is set per level for spawnTarget.
     */
    private
    void
    generateEquation()
    throws IOException
    {
    Random rng=new Random();
    //Greater or less than
    int tempRand=0;
    currentAnswer=0;
    // nextInt() % 2 is -1, 0 or 1; 0 is redrawn, so each mode has an even chance.
    while (tempRand==0)
        {
        tempRand=rng.nextInt()%2;
        }
    if (tempRand==1)
        {
        greaterMode=true;
        }
    else
        {
        greaterMode=false;
        }
    int temp=0;
    for (int idx=0;idx<7;idx++)
      {
      equationDigits[idx]=Byte.MIN_VALUE;
      }
    // Levels 0 and 1 show a two-digit number from 10 to 90; 57 gives digits 5 and 7 and answer 57.
    if ((level==1)||(level==0))
      {
      maxValue=99;
      while ((temp<10)||(temp>90))
        {
        temp=rng.nextInt()%99;
        if (temp<0)
          {
          temp=temp*(-1);
          }
        currentAnswer=(short)temp;
        equationDigits[0]=(byte)(temp/10);
        equationDigits[1]=(byte)(temp%10);
        }
      }
    //Level two
    else if (level==2)
      {
      // Level 2 shows a three-digit number from 150 to 850.
      maxValue=999;
      while ((temp<150)||(temp>850))
        {
        temp=rng.nextInt()%999;
        if (temp<0)
          {
          temp=temp*(-1);
          }
        currentAnswer=(short)temp;
        equationDigits[0]=(byte)(temp/100);
        equationDigits[1]=(byte)((temp/10)%10);
        equationDigits[2]=(byte)(temp%10);
        }
      }
    //Level three
    else if (level==3)
      {
      // Level 3 shows a times b with each from 2 to 8 and the product at least 10: 3 x 4 = 12 is
      // kept, 2 x 4 = 8 is drawn again.
      maxValue=99;
      while (currentAnswer<10)
        {
        temp=0;
        // The absolute value of nextInt() % 9 gives 0 to 8; values under 2 are redrawn.
        while (temp<2)
            {
            temp=rng.nextInt()%9;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            }
        equationDigits[0]=(byte)temp;
        equationDigits[1]=-1;
        temp=0;
        while (temp<2)
            {
            temp=rng.nextInt()%9;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            }
        equationDigits[2]=(byte)temp;
        currentAnswer=(short)(equationDigits[0]*equationDigits[2]);
        }
      }
    //Level four
    else if (level==4)
      {
      // Level 4 divides a number from 20 to 98 by one from 2 to 8, keeping quotients from 5 to 90.
      maxValue=99;
      while ((currentAnswer<5)||(currentAnswer>90))
        {
        temp=0;
        // Adding 20 after the draw means this loop never repeats: 0 to 78 becomes 20 to 98.
        while (temp<20)
            {
            temp=rng.nextInt()%79;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            temp+=20;
            }
        equationDigits[0]=(byte)(temp/10);
        equationDigits[1]=(byte)(temp%10);
        currentAnswer=(short)temp;
        equationDigits[2]=-2;
        temp=0;
        while (temp<2)
            {
            temp=rng.nextInt()%9;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            }
        equationDigits[3]=(byte)temp;
        // Integer division; in less mode an inexact division is rounded up, by adding the divisor
        // to the dividend first. Example: 57 / 4 = 14.25 gives 14, and less mode uses 15.
        if (((currentAnswer%equationDigits[3])>0)&&!greaterMode)
          {
          currentAnswer+=equationDigits[3];
          }
        currentAnswer=(short)(currentAnswer/equationDigits[3]);
        }
      }
    //Level five
    else if (level==5)
      {
      // Level 5 multiplies a number from 15 to 98 by one from 2 to 8, keeping products from 50 to
      // 900: 15 x 2 = 30 is drawn again.
      maxValue=999;
      while ((currentAnswer<50)||(currentAnswer>900))
        {
        temp=0;
        while (temp<15)
            {
            temp=rng.nextInt()%84;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            temp+=15;
            }
        equationDigits[0]=(byte)(temp/10);
        equationDigits[1]=(byte)(temp%10);
        currentAnswer=(short)temp;
        equationDigits[2]=-1;
        temp=0;
        while (temp<2)
            {
            temp=rng.nextInt()%9;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            }
        equationDigits[3]=(byte)temp;
        currentAnswer=(short)(currentAnswer*equationDigits[3]);
        }
      }
    //Level six
    else if (level==6)
      {
      // Level 6 multiplies three numbers from 2 to 8, keeping products of at least 15, so 2 x 2 x
      // 2 = 8 and 2 x 3 x 2 = 12 are drawn again.
      maxValue=900;
      while (currentAnswer<15)
        {
        temp=0;
        while (temp<2)
            {
            temp=rng.nextInt()%9;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            }
        equationDigits[0]=(byte)temp;
        equationDigits[1]=-1;
        temp=0;
        while (temp<2)
            {
            temp=rng.nextInt()%9;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            }
        equationDigits[2]=(byte)temp;
        equationDigits[3]=-1;
        temp=0;
        while (temp<2)
            {
            temp=rng.nextInt()%9;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            }
        equationDigits[4]=(byte)temp;
        currentAnswer=(short)(equationDigits[0]*equationDigits[2]*equationDigits[4]);
        }
      }
    //Level seven
    else if (level==7)
      {
      // Level 7 divides a number from 100 to 998 by one from 2 to 8; with the rounding described
      // at level 4, results fall from 12 to 499, inside the 8 to 900 range.
      maxValue=700;
      while ((currentAnswer<8)||(currentAnswer>900))
        {
        temp=0;
        while (temp<100)
            {
            temp=rng.nextInt()%899;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            temp+=100;
            }
        equationDigits[0]=(byte)(temp/100);
        equationDigits[1]=(byte)((temp/10)%10);
        equationDigits[2]=(byte)(temp%10);
        currentAnswer=(short)temp;
        equationDigits[3]=-2;
        temp=0;
        while (temp<2)
            {
            temp=rng.nextInt()%9;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            }
        equationDigits[4]=(byte)temp;
        // Less mode example: 725 / 6 = 120.8; 725 + 6 = 731 and 731 / 6 gives 121.
        if (((currentAnswer%equationDigits[4])>0)&&!greaterMode)
          {
          currentAnswer+=equationDigits[4];
          }
        currentAnswer=(short)(currentAnswer/equationDigits[4]);
        }
      }
    //Level eight
    else if (level==8)
      {
      // Level 8 multiplies two numbers from 10 to 44, keeping products from 100 to 950: 12 x 34 =
      // 408.
      maxValue=999;
      while ((currentAnswer<100)||(currentAnswer>950))
        {
        temp=0;
        // The absolute value of nextInt() % 36 plus 9 gives 9 to 44; only 9 is redrawn.
        while (temp<10)
            {
            temp=rng.nextInt()%36;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            temp+=9;
            }
        equationDigits[0]=(byte)(temp/10);
        equationDigits[1]=(byte)(temp%10);
        currentAnswer=(short)temp;
        equationDigits[2]=-1;
        temp=0;
        while (temp<10)
            {
            temp=rng.nextInt()%36;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            temp+=9;
            }
        equationDigits[3]=(byte)(temp/10);
        equationDigits[4]=(byte)(temp%10);
        currentAnswer=(short)(currentAnswer*temp);
        }
      }
    //Level nine
    else if (level==9)
      {
      // Level 9 divides a four-digit number from 1000 to 9998 by a two-digit one from 10 to 98,
      // keeping quotients from 8 to 920, and uses all seven digit places.
      maxValue=999;
      while ((currentAnswer<8)||(currentAnswer>920))
        {
        temp=0;
        while (temp<1000)
            {
            temp=rng.nextInt()%8999;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            temp+=1000;
            }
        equationDigits[0]=(byte)(temp/1000);
        equationDigits[1]=(byte)((temp/100)%10);
        equationDigits[2]=(byte)((temp/10)%10);
        equationDigits[3]=(byte)(temp%10);
        currentAnswer=(short)temp;
        equationDigits[4]=-2;
        temp=0;
        while (temp<10)
            {
            temp=rng.nextInt()%89;
            if (temp<0)
              {
              temp=temp*(-1);
              }
            temp+=10;
            }
        equationDigits[5]=(byte)(temp/10);
        equationDigits[6]=(byte)(temp%10);
        // Example: 4321 / 17 = 254.2, so greater mode uses 254 and less mode (4321 + 17) / 17 =
        // 255.
        if (((currentAnswer%temp)>0)&&!greaterMode)
          {
          currentAnswer+=temp;
          }
        currentAnswer=(short)(currentAnswer/temp);
        }
      }
    // Rebuilding the sprites last means they show the new greaterMode and digits.
    buildEquationSprites();
    }
    /**
     * Called once per playing frame. While idle it counts frames and starts a 48-frame change when
     * a random draw allows; during a change it blinks the equation and the cursor, and on the last
     * frame generates the next equation.
     */
    private
    void
    updateTransition()
    throws IOException
    //Counts down to the next equation and flashes it while it changes
    {
    Random rng=new Random();
    int gapCounter=0;
    if (transitionFrames==0)
        {
        idleCounter++;
        // gapCounter is a nonzero absolute remainder, 1 to randomRange - 1. Example with level 1
        // values: after 90 idle frames each frame has about a one in 51 chance, and frame 260
        // forces the change.
        while (gapCounter==0)
            {
            gapCounter=rng.nextInt()%randomRange;
            if (gapCounter<0)
              {
              gapCounter=gapCounter*(-1);
              }
            }
        if (((gapCounter==1)&&(idleCounter>=gapChance))||(idleCounter==maxSpawnTime))
            {
            transitionFrames=48;
            idleCounter=0;
            }
        }
    else
        {
        // Four frames before the end, 20 invulnerable frames begin; they outlast the change by 16
        // frames.
        if (transitionFrames==4)
            {
            invulnerableFrames=20;
            }
        // On every fourth frame the equation hides and the cursor advances a frame, otherwise the
        // equation shows, so it blinks off one frame in four.
        if ((transitionFrames%4)==0)
            {
            //hide equation
            for (int item=0;item<9;item++)
                {
                if (equationSprites[item]!=null)
                  {
                  equationSprites[item].setVisible(false);
                  }
                }
            // Cursor frames cycle 1, 2, 3, skipping 0, which is restored when the change ends.
            cursor.nextFrame(); //Frame 0 is skipped while flashing
                if (cursor.getFrame()==0)
                  {
                  cursor.nextFrame();
                  }
            }
        else
            {
            for (int item=0;item<9;item++)
                {
                if (equationSprites[item]!=null)
                  {
                  equationSprites[item].setVisible(true);
                  }
                }
            }
        transitionFrames--;
            if (transitionFrames==0)
              {
              // The cursor returns to frame 0, and the new equation and its sprites are built.
              cursor.setFrame(0);
              generateEquation();
              // A level raised during play reshuffles the background tiles as the new equation
              // appears.
              if (levelUpPending)
                {
                  levelUpPending=false;
                  reshuffleBackground();
                  }
              }
        }

    }
    /**
     * With sound on, swaps the music between the menu track (true, Fighter) and the game track
     * (false, Complete). After a failed switch it retries through playMusic instead, releasing the
     * shot player first when going to the menu track. If a switch fails while going to the game
     * track, startSfx runs so shots can still sound.
     */
    private
    void
    switchMusic(boolean fightSong)
    //Switches back and forth between complete and fighter
    {
      if (soundOption==1)
        {
        if (musicFallback)
          {
          musicFallback=false;
          //kill sfx if any exist
          if (fightSong&&sfxReady)
            {
            sfxReady=false;
            try
              {
              sfxPlayer.stop();
              sfxPlayer.deallocate();
              sfxPlayer.close();
              sfxPlayer=null;
              sfxStream.close();
              sfxStream=null;
              }
            catch (MediaException mex)
              {
              sfxReady=false;
              }
            catch (Exception ex2)
              {
              sfxReady=false;
              }
            }
          if (fightSong)
            {
            playMusic("/Fighter.mid");
            }
          else
            {
            playMusic("/Complete.mid");
            }
          }
        else if (!((musicPlayer==null)||musicFallback))
          {
          // Stops and closes the current player and its stream before opening the other track; a
          // failure anywhere leaves music off and sets musicFallback.
          try
            {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer=null;
            musicStream.close();
            musicStream=null;
          if (fightSong)
            {
            musicStream=getClass().getResourceAsStream("/Fighter.mid");
            }
          else
            {
            musicStream=getClass().getResourceAsStream("/Complete.mid");
            }
          musicPlayer=Manager.createPlayer(musicStream, "audio/midi");
          musicPlayer.addPlayerListener(this);
          musicPlayer.prefetch();
          musicPlayer.realize();
          musicPlayer.start();
            }
        catch (MediaException mex)
          {
          musicFallback=true;
          }
        catch (IOException ioe)
          {
          musicFallback=true;
          }
        catch (Exception e)
          {
          musicFallback=true;
          }
          }
        if (musicFallback&&!fightSong)
            {
            startSfx();
            }
        }
    }
    /**
     * At the end of the music player's media it is rewound to 0 and started again; events from
     * other players are ignored, and a failed restart releases the music player's resources.
     */
    public
    final
    void
    playerUpdate(Player player, String event, Object eventData)
    //Loops the music
    {
    if (event==PlayerListener.END_OF_MEDIA)
        {
        if (player==musicPlayer)
            {
            try
                {
                musicPlayer.setMediaTime(0);
                musicPlayer.start();
                }
            catch (Exception e)
                {
                musicPlayer.deallocate();
                }
            }
        }
    }
    /**
     * Refills the existing background grid with new random tiles from 1 to 8, the same way
     * buildBackground does.
     */
    private
    void
    reshuffleBackground()
    {
    Random rng=new Random();
    //8 possible tiles, randomly populate the map
    int mapElements []=new int [72];
    for (int element=0;element<mapElements.length;element++)
        {
        mapElements[element]=rng.nextInt()%8;
        if (mapElements[element]==0)
            {
            mapElements[element]=8;
            }
        if (mapElements[element]<0)
            {
            mapElements[element]=-1*mapElements[element];
            }
        }
    for (int cell=0;cell<mapElements.length;cell++)
        {
        int x=(cell%9);
        int y=(cell-x)/9;
        background.setCell(x, y, mapElements[cell]);
        }
    }
    /**
     * Removes the previous equation sprites, then lays out left to right along the top: x_eq, the
     * greater or less sign, and one sprite per used entry of equationDigits, each 3 pixels after
     * the previous width.
     */
    private
    void
    buildEquationSprites()
    throws IOException
    {
    for (int item=0;item<9;item++)
        {
        if (equationSprites[item]!=null)
          {
          layers.remove(equationSprites[item]);
          equationSprites[item]=null;
          }
        }
    Image equationSpriteImage = Image.createImage(resourceDir + "/x_eq.png");
    
    equationSprites[0]=new Sprite(equationSpriteImage, equationSpriteImage.getWidth(), equationSpriteImage.getHeight());
    
    equationSprites[0].defineReferencePixel(equationSprites[0].getWidth()/2, equationSprites[0].getHeight()/2);
    
    if (resourceDir=="/2")
      {
      equationSprites[0].setPosition(3,7);
      }
    else if (resourceDir=="/1")
      {
      equationSprites[0].setPosition(3,6);
      }
    else if (resourceDir=="/3")
      {
      equationSprites[0].setPosition(3,6);
      }
    layers.insert(equationSprites[0], 1);
        // The sign starts 10 pixels after the x graphic; the -4 in each later position pulls every
        // sprite 4 pixels left.
        int xOffset=10+equationSpriteImage.getWidth();
            String fileName2;
            if (greaterMode)
              {
              fileName2=resourceDir + "/great_eq.png";
              }
            else
              {
              fileName2=resourceDir + "/less_eq.png";
              }
        Image equationSpriteImage2 = Image.createImage(fileName2);
    
        equationSprites[1]=new Sprite(equationSpriteImage2, equationSpriteImage2.getWidth(), equationSpriteImage2.getHeight());
    
        equationSprites[1].defineReferencePixel(equationSprites[1].getWidth()/2, equationSprites[1].getHeight()/2);
    
        equationSprites[1].setPosition(-4+xOffset,6);
    
        layers.insert(equationSprites[1], 1);
        xOffset+=3+equationSpriteImage2.getWidth();
    // Entries of 0 or more load digit images, -1 the times sign, -2 the slash; Byte.MIN_VALUE
    // entries are skipped, leaving their sprite slot null. Example: 3, -1, 4 and unused entries
    // fill slots 2 to 4 with 3, times and 4.
    for (int item=0;item<7;item++)
        {
        if (equationDigits[item]>=0)
            {
        Image equationSpriteImage3 = Image.createImage(resourceDir + "/" + equationDigits[item] + "_eq.png");
    
            equationSprites[item+2]=new Sprite(equationSpriteImage3, equationSpriteImage3.getWidth(), equationSpriteImage3.getHeight());
    
        equationSprites[item+2].defineReferencePixel(equationSprites[item+2].getWidth()/2, equationSprites[item+2].getHeight()/2);
    
        equationSprites[item+2].setPosition(-4+xOffset,5);
    
        layers.insert(equationSprites[item+2], 1);
        xOffset+=3+equationSpriteImage3.getWidth();
            }
        if (equationDigits[item]==-1)
            {
        Image equationSpriteImage3 = Image.createImage(resourceDir + "/mult_eq.png");
    
            equationSprites[item+2]=new Sprite(equationSpriteImage3, equationSpriteImage3.getWidth(), equationSpriteImage3.getHeight());
    
        equationSprites[item+2].defineReferencePixel(equationSprites[item+2].getWidth()/2, equationSprites[item+2].getHeight()/2);
    
        equationSprites[item+2].setPosition(-4+xOffset,5);
    
        layers.insert(equationSprites[item+2], 1);
        xOffset+=3+equationSpriteImage3.getWidth();
            }
        if (equationDigits[item]==-2)
            {
        Image equationSpriteImage3 = Image.createImage(resourceDir + "/slash_eq.png");
    
            equationSprites[item+2]=new Sprite(equationSpriteImage3, equationSpriteImage3.getWidth(), equationSpriteImage3.getHeight());
    
        equationSprites[item+2].defineReferencePixel(equationSprites[item+2].getWidth()/2, equationSprites[item+2].getHeight()/2);
    
        equationSprites[item+2].setPosition(-4+xOffset,5);
    
        layers.insert(equationSprites[item+2], 1);
        xOffset+=3+equationSpriteImage3.getWidth();
            }
        }
    }
    /**
     * Builds the in-game score along the bottom: the label at screenHeight - 22 and six digit
     * sprites starting as 0, spaced by each width plus 3.
     */
    private
    void
    buildScoreSprites()
    throws IOException
    {
    int startingOffset=0;
    int heightOffset=0;
    // Medium and large art place the score around the middle; small art starts it at the left
    // edge.
    if (resourceDir=="/2")
      {
      heightOffset=-1;
      startingOffset=screenWidth/2-65;
      }
    else if (resourceDir=="/1")
      {
      heightOffset=0;
      startingOffset=1;
      }
    else if (resourceDir=="/3")
      {
      heightOffset=-3;
      startingOffset=screenWidth/2-70;
      }
    Image sourceImage=Image.createImage(resourceDir + "/ScoreGraphic.png");
    scoreSprites[0]=new Sprite(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
    scoreSprites[0].defineReferencePixel(scoreSprites[0].getWidth()/2, scoreSprites[0].getHeight()/2);
    scoreSprites[0].setPosition(-4+startingOffset,screenHeight-22);
    layers.insert(scoreSprites[0], 1);
    int digitOffset=startingOffset+5+sourceImage.getWidth();
    //
    sourceImage=Image.createImage(resourceDir + "/0_eq.png");
    scoreSprites[1]=new Sprite(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
    scoreSprites[1].defineReferencePixel(scoreSprites[1].getWidth()/2, scoreSprites[1].getHeight()/2);
    scoreSprites[1].setPosition(-4+digitOffset,screenHeight-20+heightOffset);
    layers.insert(scoreSprites[1], 1);
    digitOffset+=3+sourceImage.getWidth();
    //
    sourceImage=Image.createImage(resourceDir + "/0_eq.png");
    scoreSprites[2]=new Sprite(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
    scoreSprites[2].defineReferencePixel(scoreSprites[2].getWidth()/2, scoreSprites[2].getHeight()/2);
    scoreSprites[2].setPosition(-4+digitOffset,screenHeight-20+heightOffset);
    layers.insert(scoreSprites[2], 1);
    digitOffset+=3+sourceImage.getWidth();
    //
    sourceImage=Image.createImage(resourceDir + "/0_eq.png");
    scoreSprites[3]=new Sprite(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
    scoreSprites[3].defineReferencePixel(scoreSprites[3].getWidth()/2, scoreSprites[3].getHeight()/2);
    scoreSprites[3].setPosition(-4+digitOffset,screenHeight-20+heightOffset);
    layers.insert(scoreSprites[3], 1);
    digitOffset+=3+sourceImage.getWidth();
    //
    sourceImage=Image.createImage(resourceDir + "/0_eq.png");
    scoreSprites[4]=new Sprite(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
    scoreSprites[4].defineReferencePixel(scoreSprites[4].getWidth()/2, scoreSprites[4].getHeight()/2);
    scoreSprites[4].setPosition(-4+digitOffset,screenHeight-20+heightOffset);
    layers.insert(scoreSprites[4], 1);
    digitOffset+=3+sourceImage.getWidth();
    //
    sourceImage=Image.createImage(resourceDir + "/0_eq.png");
    scoreSprites[5]=new Sprite(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
    scoreSprites[5].defineReferencePixel(scoreSprites[5].getWidth()/2, scoreSprites[5].getHeight()/2);
    scoreSprites[5].setPosition(-4+digitOffset,screenHeight-20+heightOffset);
    layers.insert(scoreSprites[5], 1);
    digitOffset+=3+sourceImage.getWidth();
    //
    sourceImage=Image.createImage(resourceDir + "/0_eq.png");
    scoreSprites[6]=new Sprite(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
    scoreSprites[6].defineReferencePixel(scoreSprites[6].getWidth()/2, scoreSprites[6].getHeight()/2);
    scoreSprites[6].setPosition(-4+digitOffset,screenHeight-20+heightOffset);
    layers.insert(scoreSprites[6], 1);
    }
    /**
     * Redraws all six digits from score. A negative score is first set to 0, which changes score
     * itself, and checkCollisions then records 0 as displayed.
     */
    private
    void
    updateScoreSprites()
    throws IOException
    {
        Image sourceImage;
        if (score<0)
          {
          score=0;
          }
        // Every position is reloaded with its digit of the score, leading zeros included, so a
        // falling score leaves no stale digit.
          {
          // No reduction is needed for the first digit, since checkCollisions caps score at 999999
          // before calling here.
          long digit=score/100000;
        sourceImage = Image.createImage(resourceDir + "/" + digit + "_eq.png");
            scoreSprites[1].setImage(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
            scoreSprites[1].defineReferencePixel(scoreSprites[1].getWidth()/2, scoreSprites[1].getHeight()/2);
          }
          {
          long digit=score/10000;
          // Subtracting 10 repeatedly leaves the last digit of the quotient. Example: 123456 /
          // 10000 = 12 becomes 2.
          while (digit>9)
            {
            digit-=10;
            }
        sourceImage = Image.createImage(resourceDir + "/" + digit + "_eq.png");
            scoreSprites[2].setImage(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
            scoreSprites[2].defineReferencePixel(scoreSprites[2].getWidth()/2, scoreSprites[2].getHeight()/2);
          }
          {
          long digit=score/1000;
          while (digit>9)
            {
            digit-=10;
            }
        sourceImage = Image.createImage(resourceDir + "/" + digit + "_eq.png");
            scoreSprites[3].setImage(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
            scoreSprites[3].defineReferencePixel(scoreSprites[3].getWidth()/2, scoreSprites[3].getHeight()/2);
          }
          {
          long digit=score/100;
          while (digit>9)
            {
            digit-=10;
            }
        sourceImage = Image.createImage(resourceDir + "/" + digit + "_eq.png");
            scoreSprites[4].setImage(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
            scoreSprites[4].defineReferencePixel(scoreSprites[4].getWidth()/2, scoreSprites[4].getHeight()/2);
          }
          {
          long digit=score/10;
          while (digit>9)
            {
            digit-=10;
            }
        sourceImage = Image.createImage(resourceDir + "/" + digit + "_eq.png");
            scoreSprites[5].setImage(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
            scoreSprites[5].defineReferencePixel(scoreSprites[5].getWidth()/2, scoreSprites[5].getHeight()/2);
          }
        // score % 10 gives the last digit directly: 123456 ends in 6.
        long digit=score%10;
        sourceImage = Image.createImage(resourceDir + "/" + digit + "_eq.png");
            scoreSprites[6].setImage(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
            scoreSprites[6].defineReferencePixel(scoreSprites[6].getWidth()/2, scoreSprites[6].getHeight()/2);
    }
    /**
     * Clears uploadRequested so later passes of run()'s pause loop stop calling the MIDlet's
     * upload.
     */
    public
    final
    void
    clearUploadFlag()
    {
    uploadRequested=false;
    }
    /**
     * Sets paused and wakes run() from its wait() in the pause loop; notify needs the lock on this
     * object, hence the synchronized block.
     */
    private
    void
    setPausedState(boolean state)
                {
                this.paused=state;
                synchronized (this)
                {
                notify();
                }
                }
    /**
     * GameCanvas calls this when the canvas leaves the display, and run() calls it for Upload;
     * either way the loop blocks at its next pass until showNotify.
     */
    public
    final
    void
    hideNotify()
    {
    if (!hidden)
      {
          try
          {
          setPausedState(true);
          }
          catch (Exception threadEx)
          {
          }
      }
    }
    /**
     * Called when the canvas is shown again; clears paused and wakes run(), which then ignores
     * keys for one frame. A game paused this way stays on the pause menu until Resume.
     */
    public
    final
    void
    showNotify()
    {
    if (!hidden)
        {
            try
            {
            setPausedState(false);
            }
            catch (Exception threadEx)
            {
            }
        }
    
    }
    /**
     * Returns the platform's supports.mixing property, the same value startSfx tests; it is null
     * where the property is not defined.
     */
    public
    static
    String
    getMixingProperty()
    {
    return System.getProperty("supports.mixing");
    }
}
