/*
 * Runs every screen of a tunnel racing game from one static state: the splash and title intro, the
 * main menu with help and track select, and the race itself. tick is the per-frame entry point; it
 * dispatches on mode, then draws the shared fade overlay. Each mode builds itself on its first
 * frame and records that in modeInited, which tick clears when it switches mode, so a mode is
 * rebuilt every time it is re-entered. A race frame runs updateTrack (advance the player, extend
 * the ring history), then renderRace (project and draw the rings and ships), then the HUD, then
 * input, drift, wall and speed handling. Positions use 8.8 fixed point in a 240 by 266 area
 * centred on (120, 133), with world y pointing up.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpaceRacerScreen extends GameCanvas {
    public static final String[] HELP_LINES = {"ARE YOU READY TO RACE WITH THE FASTEST SPACE PILOTS EVER?", "CAN YOU SURVIVE IN THIS DANGEROUS GAME?", "TAKE GREAT CARE NOT TO HIT THE WALLS OR YOU WILL LOOSE SPEED.", "AND WATCH OUT FOR THE GREEN SPEED POWER UPS: THEY WILL PROVIDE YOUR", "SPACE RACER WITH EXTRA SPEED AND WILL HELP YOU TO WIN THE RACE.", "TO WIN THE COSMIC TUNNEL RACING CUP YOU HAVE TO WIN ALL RACES OF THE SEASON.", "GOOD LUCK.", "USE THESE KEYS TO MOVE YOUR SPACE RACER:", "1 - LEFT-UPWARDS", "2 - UPWARDS", "3 - RIGHT-UPWARDS", "4 - LEFT", "6 - RIGHT", "7 - LEFT-DOWNWARDS", "8 - DOWNWARDS", "9 - RIGHT-DOWNWARDS"};
    // Sine over 256 steps per turn, scaled to 1024; the extra quarter lets index + 64 read the cosine.
    public static final short[] SIN_TABLE = {0, 25, 50, 75, 100, 125, 150, 175, 199, 224, 248, 273, 297, 321, 344, 368, 391, 414, 437, 460, 482, 504, 526, 547, 568, 589, 609, 629, 649, 668, 687, 706, 724, 741, 758, 775, 791, 807, 822, 837, 851, 865, 878, 890, 903, 914, 925, 936, 946, 955, 964, 972, 979, 986, 993, 999, 1004, 1008, 1012, 1016, 1019, 1021, 1022, 1023, 1024, 1023, 1022, 1021, 1019, 1016, 1012, 1008, 1004, 999, 993, 986, 979, 972, 964, 955, 946, 936, 925, 914, 903, 890, 878, 865, 851, 837, 822, 807, 791, 775, 758, 741, 724, 706, 687, 668, 649, 629, 609, 589, 568, 547, 526, 504, 482, 460, 437, 414, 391, 368, 344, 321, 297, 273, 248, 224, 199, 175, 150, 125, 100, 75, 50, 25, 0, -25, -50, -75, -100, -125, -150, -175, -199, -224, -248, -273, -297, -321, -344, -368, -391, -414, -437, -460, -482, -504, -526, -547, -568, -589, -609, -629, -649, -668, -687, -706, -724, -741, -758, -775, -791, -807, -822, -837, -851, -865, -878, -890, -903, -914, -925, -936, -946, -955, -964, -972, -979, -986, -993, -999, -1004, -1008, -1012, -1016, -1019, -1021, -1022, -1023, -1024, -1023, -1022, -1021, -1019, -1016, -1012, -1008, -1004, -999, -993, -986, -979, -972, -964, -955, -946, -936, -925, -914, -903, -890, -878, -865, -851, -837, -822, -807, -791, -775, -758, -741, -724, -706, -687, -668, -649, -629, -609, -589, -568, -547, -526, -504, -482, -460, -437, -414, -391, -368, -344, -321, -297, -273, -248, -224, -199, -175, -150, -125, -100, -75, -50, -25, 0, 25, 50, 75, 100, 125, 150, 175, 199, 224, 248, 273, 297, 321, 344, 368, 391, 414, 437, 460, 482, 504, 526, 547, 568, 589, 609, 629, 649, 668, 687, 706, 724, 741, 758, 775, 791, 807, 822, 837, 851, 865, 878, 890, 903, 914, 925, 936, 946, 955, 964, 972, 979, 986, 993, 999, 1004, 1008, 1012, 1016, 1019, 1021, 1022, 1023};
    public static Command cmdYes = new Command("YES", Command.ITEM, 1);
    public static Command cmdNo = new Command("NO", Command.ITEM, 1);
    public static Command cmdQuit = new Command("QUIT", Command.ITEM, 1);
    public static Command cmdBack = new Command("BACK", Command.ITEM, 1);
    public static Command cmdSelect = new Command(" ", Command.ITEM, 1);
    public static Command cmdBlank = new Command("  ", Command.ITEM, 1);
    /**
     * Shared drawing target for every method here; it must be set before tick runs.
     */
    public static Graphics gfx;
    public static Random rng = new Random((int) System.currentTimeMillis());
    /**
     * Mode picked by tick: 5 is the intro, 2 the menu and 3 the race; init starts at 5.
     */
    public static int mode;
    /**
     * fadeStep is the edge of each 16-pixel fade square. pendingMode is positive for a fade-in to
     * that mode and negative for a fade-out that keeps the mode; 0 means no fade. fadeTimer counts
     * down from 500.
     */
    public static int fadeStep;
    public static int pendingMode;
    public static int fadeTimer;
    /**
     * Indexed by mode number; false makes the mode run its init on its next frame.
     */
    public static boolean[] modeInited = new boolean[8];
    public static Image bgImage;
    public static int introStage;
    public static int introTimer = 0;
    public static Image titleImage;
    public static Image menuBackground;
    public static Image menuButton;
    /**
     * x, y pairs for up to six menu buttons; updateMenu adds 30 to each y.
     */
    public static final int[] buttonPos = {10, 53, 12, 79, 16, 105, 21, 131, 28, 157, 37, 183};
    public static int menuSelection;
    /**
     * Chosen planet, 0-based; the race loads track data and a theme (trackSelection & 3) from it.
     */
    public static int trackSelection;
    /**
     * Number of planets unlocked, kept in saveData[2] and held between 1 and 8.
     */
    public static int trackCount;
    public static final String[] soundLabels = {"SOUND OFF", "SOUND ON"};
    public static final String[] vibraLabels = {"VIBRA OFF", "VIBRA ON"};
    public static String[] menuLabels = {"START GAME", "QUICK RACE", "", "", "", ""};
    public static int menuCount = 0;
    public static final String[] planetNames = {"MERCURY", "VENUS", "MARS", "JUPITER", "SATURN", "URANUS", "NEPTUN", "PLUTO"};
    /**
     * Menu page: 0 main buttons, 1 help, 2 track select.
     */
    public static int subMode;
    /**
     * Help scroll position, 16 units per pixel.
     */
    public static int helpScroll;
    public static TextRenderer fontBig = new TextRenderer();
    public static TextRenderer fontSmall = new TextRenderer();
    public static TextRenderer textFont = new TextRenderer();
    /**
     * Ring pieces per theme, per distance level and per one of 8 angles around the ring.
     */
    public static Image[][][] ringImages = new Image[4][5][8];
    public static Image[][][] frontSprites = new Image[4][3][];
    public static Image[][][] backSprites = new Image[4][3][];
    public static Image[][][] leftSprites = new Image[4][3][];
    public static Image[][][] rightSprites = new Image[4][3][];
    /**
     * Slots 0 to 3 are computer racers and slot 4 is always the player after spawnRacers.
     */
    public static Fish[] racers = new Fish[5];
    public static Fish player;
    /**
     * The same five ships, re-sorted by renderRace so the one furthest along comes first.
     */
    public static Fish[] sortedRacers = new Fish[5];
    public static Image[] hudPanel = new Image[2];
    public static Image[] hudBottom = new Image[2];
    public static Image[] hudBadge = new Image[2];
    public static Image speedBar;
    public static Image bonusImage;
    public static Image[] positionMarkers;
    public static Image[] shadowImages;
    public static Image[][][] playerImages = new Image[1][3][];
    public static Image[][][][] racerSprites = new Image[4][5][3][];
    /**
     * Track centre history, one entry per 256 steps of player progress; index 0 is the newest and
     * farthest ring.
     */
    public static int[] trackX = new int[10];
    public static int[] trackY = new int[10];
    /**
     * Obstacle bits per history entry: 2 selects frontSprites and 4 selects rightSprites in
     * renderRace.
     */
    public static int[] trackFlags = new int[10];
    public static String message;
    public static int messageTimer;
    public static boolean messageFlash;
    public static boolean messageWin;
    public static int countdownTimer;
    public static int countdownStep;
    public static int countdownIndex;
    public static int finishTimer;
    public static int finalPosition;
    public static int spawnTimer;
    public static int burstTimer;
    public static int burstFlag;
    public static int bonusTimer;
    public static int[] ringX = new int[5];
    public static int[] ringY = new int[5];
    public static int[] ringZ = new int[5];
    /**
     * Upper z bounds for the five ring image sizes; drawSegment picks the first bound above z.
     */
    public static final int[] distanceLevels = {22, 38, 63, 87, 116};
    /**
     * Depth of each of the five ring slots at the start of a step; slot i moves toward entry i + 1
     * as the step completes.
     */
    public static final int[] ringDepths = {14, 20, 32, 50, 76, 116};
    public static final int[][] levelTable = {new int[]{10, 0}, new int[]{17, 0}, new int[]{26, 0}, new int[]{35, 0}, new int[]{48, 0}};
    /**
     * Per distance level and per ring piece, the pixel anchor subtracted before drawing.
     */
    public static int[][][] spriteOffsets = new int[10][8][2];
    public static int trackIndex;
    public static int selectedTheme;
    /**
     * Tints given to the four computer racers in slot order.
     */
    public static final int[] colors = {255, 65280, 65535, 16711935, 16711680, 30464, 4473924, 6710784};
    /**
     * Player position at the end of the last frame that stayed within 91 pixels of centre.
     */
    public static int savedX;
    public static int savedY;
    /**
     * Difficulty level for racer speeds: the 1-based planet number after track select, or
     * trackCount after quick race.
     */
    public static int lastTrack;
    public static int playerPosition;
    public static int lapIndex;
    public static int lapCount;
    public static int shakeLevel;
    public static int crashTimer;
    public static int shakeStep;
    public static int cameraShift;
    public static int flashTimer;
    public static int boostTimer;
    public static boolean boostLatch;
    /**
     * Camera offsets indexed by shakeLevel; higher levels give larger swings, and the level drops
     * by one every 40 units of frameDelta.
     */
    public static final int[] shakeTable = {-1, 1, -1, 1, -1, 1, -2, 2, -2, 2, -2, 2, -4, 4, -8, 8, -8, 8};
    /**
     * Rows from the map resource: curve x percent, curve y percent, length in steps (negative
     * marks a bonus point), and scale percent.
     */
    public static int[][] trackSegments = new int[256][4];
    public static int segmentCount;
    public static int totalLength;
    /**
     * Power-up slots: [0] type 1 or 2 with 0 meaning empty, [1] and [2] lateral offset in 8.8, [3]
     * the step total at which the player reaches it.
     */
    public static int[][] bursts = new int[8][4];
    public static Image[] burstImages = new Image[8];
    public static int bonusTimerTwo;
    public static int bonusX;
    public static int bonusY;
    /**
     * Player step total at which the next ring history shift happens; always a multiple of 256
     * past the 256 set at spawn.
     */
    public static int nextSegmentStep;
    public static int lastStep;
    public static int segmentOffX;
    public static int segmentOffY;
    public static int segmentIndex;
    public static int segmentRemain;
    public static int segmentScale;
    /**
     * Current segment curve in 8.8; updateRace pushes the player by it each frame.
     */
    public static int curveX;
    public static int curveY;
    /**
     * Track centre in 8.8, eased toward segmentOffX and segmentOffY by one stepToward per history
     * shift.
     */
    public static int trackPosX;
    public static int trackPosY;
    public static final String[] lapMessages = {"", "FINAL LAP!", "2 LAPS LEFT!", "3 LAPS LEFT!", "4 LAPS LEFT!", "5 LAPS LEFT!"};
    public static final String[] countdownLabels = {"3", "2", "1", "START!"};
    /**
     * Pixels of speed bar currently revealed; it lags the real speed.
     */
    public static int hudWidth;
    public static boolean exitConfirm;
    /**
     * Set by initRace so spawnRacers runs on the next updateRace call instead of during init.
     */
    public static boolean needInit;

    // Square root of a value with 8 fractional bits, by Newton iteration.
    public static final int sqrt(int value) {
        // The result is the root of value * 256, so an 8.8 input gives an 8.8 output. Example:
        // 1024 (4.0) goes 640, 524, 512 and then stays at 512 (2.0). value must stay below 8388608
        // or the shift overflows.
        int scaled = value << 8;

        if (value == 0) {
            return 0;
        }

        int result = (value + scaled / value) >> 1;
        result = (result + scaled / result) >> 1;
        result = (result + scaled / result) >> 1;
        result = (result + scaled / result) >> 1;
        result = (result + scaled / result) >> 1;
        result = (result + scaled / result) >> 1;
        result = (result + scaled / result) >> 1;
        return (result + scaled / result) >> 1;
    }

    /**
     * Returns the change to add to current, not the new value, capped at step. Example: current 0,
     * target 10, step 4 gives 4; current 8 gives 2, reaching the target exactly.
     */
    public static final int stepToward(int current, int target, int step) {
        int diff = target - current;

        if (abs(diff) < step) {
            return diff;
        }
        if (diff < 0) {
            return -step;
        }
        return step;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a < b ? b : a;
    }

    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static final int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    /**
     * Masked to 0..65535, so every % on the result is non-negative.
     */
    public static final int nextRandom() {
        return rng.nextInt() & 0xFFFF;
    }

    /**
     * Starts the intro. With no stored record, one unlocked planet is saved first, so saveData[2]
     * is set before trackCount is read.
     */
    public static final void init() {
        showText("doInit");
        mode = 5;
        subMode = 0;

        if (!loadRecord()) {
            saveData[2] = 1;
            saveRecord();
        }

        trackCount = clamp(saveData[2], 1, planetNames.length);
        setProgress(1, 20);
    }

    /**
     * The fade is drawn after the mode update so it covers that frame's picture. Paused and
     * loading frames return before both.
     */
    public static final void tick() {
        if (paused) {
            return;
        }

        if (ResourceLoader.batching) {
            ResourceLoader.drawLoading();
            return;
        }

        switch (mode) {
            case 2:
                updateMenu();
                break;
            case 3:
                updateRace();
                break;
            case 5:
                updateIntro();
        }

        // Fade-in: fadeStep doubles 1, 2, 4, 8, 16, the squares grow until the screen is black,
        // then it stays black until the timer ends and the mode switches. Fade-out halves 16 down
        // to 0, shrinking the squares to reveal the screen.
        if (pendingMode != 0) {
            gfx.setColor(0);
            fadeTimer -= frameDelta;

            if (fadeTimer < 0) {
                gfx.fillRect(0, 0, 240, 266);

                if (pendingMode > 0) {
                    // Clearing the old mode's flag makes it run its init again the next time it is
                    // entered.
                    modeInited[mode] = false;
                    mode = pendingMode;
                }

                pendingMode = 0;
                fadeTimer = 0;
            } else if (fadeStep < 16 || pendingMode <= 0) {
                for (int y = 0; y < 266; y += 16) {
                    int x = 0;

                    while (x < 240) {
                        int ext = Math.min(fadeStep, 16);
                        gfx.fillRect(x + (16 - ext) / 2, y + (16 - ext) / 2, ext, ext);
                        x += 16;
                    }
                }

                if (pendingMode > 0) {
                    fadeStep <<= 1;
                } else {
                    fadeStep >>= 1;
                }
            } else {
                gfx.fillRect(0, 0, 240, 266);
            }
        }

        // Bits collected in pendingTicks are removed from pressedKeys once this frame's update has
        // seen them.
        pressedKeys &= ~pendingTicks;
        pendingTicks = 0;
    }

    /**
     * Used by each mode's init to reveal its first frames; the negative pendingMode keeps tick
     * from changing mode.
     */
    public static final void beginFadeOut(int direction) {
        fadeStep = 16;
        pendingMode = -direction;
        fadeTimer = 500;
    }

    /**
     * Switches to mode target once the 500-unit fade ends; updates skip input while pendingMode is
     * positive.
     */
    public static final void beginFadeIn(int target) {
        fadeStep = 1;
        pendingMode = target;
        fadeTimer = 500;
    }

    public static final void initIntro() {
        showText("initMode_Intro");
        bgImage = ResourceLoader.loadImage("/playfon.png");
        introStage = 0;
        modeInited[5] = true;
        logMessage("/sfx");
        setFlag(1, true);
        Canvas canvas = MainMidlet.screen;
        gfx.setColor(0);
        // The fill starts at -offsetX, -offsetY so it covers the whole canvas, not only the 240 by
        // 266 play area.
        gfx.fillRect(-offsetX, -offsetY, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Stages 0 and 1 each show a centred image for 2000 units of frameDelta; stage 2 shows the
     * title until a key starts the fade to the menu.
     */
    public static final void updateIntro() {
        if (!modeInited[5]) {
            initIntro();
        }

        switch (introStage) {
            case 0:
            case 1:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 266);
                gfx.drawImage(bgImage, (240 - bgImage.getWidth()) / 2, (266 - bgImage.getHeight()) / 2, 20);

                // While a fade-in is running the image is drawn but the stage timer does not
                // advance.
                if (pendingMode > 0) {
                    return;
                }

                // introTimer is 1 only on the second frame of a stage, so the logo replaces the
                // splash image once, at the start of stage 1, and is drawn from the frame after.
                if (introTimer == 1 && introStage == 1) {
                    bgImage = ResourceLoader.loadImage("/logo.png");
                    System.gc();
                }

                // Moving from 0 to 1 marks the first frame of the stage without adding frameDelta.
                if (introTimer == 0) {
                    introTimer = 1;
                } else {
                    introTimer += frameDelta;
                }

                if (introTimer > 2000) {
                    ++introStage;
                    introTimer = 0;
                }
                break;
            case 2:
                // Fonts and title load only on the first stage-2 frame, guarded by titleImage
                // being null.
                if (titleImage == null) {
                    fontBig.setSheet(ResourceLoader.loadImage("/fonts.png"), true, 4);
                    fontSmall.setSheet(ResourceLoader.loadImage("/fonts2.png"), true, 4);
                    titleImage = ResourceLoader.loadImage("/title.png");
                }

                gfx.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, (266 - titleImage.getHeight()) / 2, 20);

                if (pendingMode > 0) {
                    return;
                }

                if (blinkPhase) {
                    fontBig.drawString("PRESS ANY KEY", 120, 133, 12);
                }

                if (pressedKeys != 0) {
                    beginFadeIn(2);
                    pressedKeys = 0;
                }
        }
    }

    // Returns -selection - 1 once the choice is confirmed.
    public static final int navigateMenu(int selection, int count) {
        // count becomes the last valid index. Example with count 4: bit 4 from 0 wraps to 3, bit 8
        // from 3 wraps to 0, and confirming at 2 returns -3. Each handled press clears
        // pressedKeys, so one press moves one step.
        --count;

        if ((pressedKeys & 4) != 0) {
            if (--selection < 0) {
                selection = count;
            }

            pressedKeys = 0;
        } else if ((pressedKeys & 8) != 0) {
            if (++selection > count) {
                selection = 0;
            }

            pressedKeys = 0;
        } else if ((pressedKeys & 16) != 0 || (pressedKeys & 2097152) != 0) {
            pressedKeys = 0;
            return -selection - 1;
        }

        return selection;
    }

    /**
     * Queues the effects, ship and menu resources and shows four buttons; entries 4 and 5 of
     * menuLabels stay blank.
     */
    public static final void initMenu() {
        ResourceLoader.enqueue(ResourceLoader.TYPE_EFFECTS, 0);
        ResourceLoader.enqueue(ResourceLoader.TYPE_SHIP, 0);
        ResourceLoader.enqueue(ResourceLoader.TYPE_MENU, 0);
        menuSelection = 0;
        modeInited[2] = true;
        beginFadeOut(1);
        setCommands(cmdSelect, cmdBlank);
        menuLabels[2] = "HELP";
        menuLabels[3] = "QUIT";
        menuCount = 4;
    }

    public static final void updateMenu() {
        if (!modeInited[2]) {
            initMenu();
            // The frame that runs init draws nothing more; the menu appears on the next frame
            // under the fade-out.
            return;
        }

        if (!isPaused()) {
            setFlag(subMode == 0 ? 2 : 1, true);
        }

        gfx.setColor(0, 0, 64);
        gfx.fillRect(0, 0, 240, 266);
        int x;
        int y;
        int w;
        int h;
        int i;
        int scroll;
        boolean cutOff;

        switch (subMode) {
            case 0:
                gfx.drawImage(menuBackground, 0, 0, 20);
                // menuButton holds two frames side by side; clipping to half its width and
                // shifting left by w shows the right frame for the selected button.
                w = menuButton.getWidth() / 2;
                h = menuButton.getHeight();

                for (i = 0; i < menuCount; ++i) {
                    x = buttonPos[2 * i + 0];
                    y = buttonPos[2 * i + 1] + 30;
                    gfx.setClip(x, y, w, h);
                    gfx.drawImage(menuButton, x - (menuSelection == i ? w : 0), y, 20);
                    textFont.drawString(menuLabels[i], x + w + 1, y, 0);
                }

                // Input is ignored while a fade-in to another mode runs.
                if (pendingMode > 0) {
                    return;
                }

                menuSelection = navigateMenu(menuSelection, menuCount);

                // A negative result is a confirmed choice; it is decoded back to the button index.
                if (menuSelection < 0) {
                    menuSelection = -menuSelection - 1;
                    switch (menuSelection) {
                        case 0:
                            subMode = 2;
                            trackSelection = 0;
                            setFlag(1, true);
                            setCommands(cmdSelect, cmdBack);
                            break;
                        case 1:
                            beginFadeIn(3);
                            // Quick race takes any of the 8 planets, unlocked or not, and uses the
                            // unlock count as difficulty.
                            trackSelection = nextRandom() % planetNames.length;
                            lastTrack = trackCount;
                            break;
                        case 2:
                            subMode = 1;
                            helpScroll = 0;
                            setCommands(cmdSelect, cmdBack);
                            break;
                        case 3:
                            MainMidlet.instance.exit();
                    }
                }
                break;
            case 1:
                // Text scrolls by one pixel per 16 units of helpScroll.
                scroll = helpScroll >> 4;
                cutOff = false;
                textFont.drawString("HELP", 120, 8, 4);
                x = 30;
                y = 29 + textFont.glyphHeight;
                fontBig.setWrapArea(x, y - scroll, 240 - x, 230);
                gfx.setClip(x, y, 240, 266);

                for (i = 0; i < HELP_LINES.length; ++i) {
                    fontBig.setText(HELP_LINES[i]);
                    // Once drawWrapped returns true, the remaining lines are skipped and cutOff
                    // marks text cut off at the bottom, which lets down-scrolling go on.
                    if (fontBig.drawWrapped()) {
                        cutOff = true;
                        break;
                    }

                    fontBig.newLine();
                }

                gfx.setClip(0, 0, 240, 266);

                // Scrolling further is allowed only while some text is still cut off; scrolling
                // back stops at 0.
                if ((pressedKeys & 8) != 0 && cutOff) {
                    helpScroll += frameDelta;
                } else if ((pressedKeys & 4) != 0) {
                    helpScroll = max(helpScroll - frameDelta, 0);
                }

                // Any of these three bits leaves help and restores the main menu commands.
                if ((pressedKeys & 16) != 0 || (pressedKeys & 2097152) != 0 || (pressedKeys & 4194304) != 0) {
                    pressedKeys = 0;
                    subMode = 0;
                    setCommands(cmdSelect, cmdBlank);
                }
                break;
            case 2:
                textFont.drawString("SELECT TRACK", 120, 8, 4);
                x = 120;
                y = 29 + textFont.glyphHeight;
                gfx.setColor(0);
                i = 0;

                // Only unlocked planets are listed, 9 pixels apart; the selected one uses fontBig.
                while (i < trackCount) {
                    (trackSelection == i ? fontBig : fontSmall).drawString(planetNames[i], x, y, 4);
                    ++i;
                    y += 9;
                }

                trackSelection = navigateMenu(trackSelection, trackCount);

                if (trackSelection < 0) {
                    trackSelection = -trackSelection - 1;
                    // lastTrack is 1-based here, so planet 0 gives difficulty 1.
                    lastTrack = trackSelection + 1;
                    beginFadeIn(3);
                }

                // Bit 4194304 is not consumed by navigateMenu, so it is checked afterwards to
                // return to the main page.
                if ((pressedKeys & 4194304) != 0) {
                    subMode = 0;
                    pressedKeys = 0;
                    setCommands(cmdSelect, cmdBlank);
                }
                break;
        }
    }

    /**
     * Reads one map entry of 8-byte rows into trackSegments; segmentCount must not exceed its 256
     * rows. totalLength, the lap length, sums only positive row lengths, so bonus markers add
     * nothing.
     */
    public static final void loadTrack(int track) {
        ResourceLoader.loadResource("/map");
        segmentCount = ResourceLoader.entryLength(track) / 8;
        totalLength = 0;
        ResourceLoader.seekEntry(track);

        int i;

        for (i = 0; i < segmentCount; ++i) {
            int[] segment = trackSegments[i];
            // The short casts sign-extend each value so negative percents and marker lengths
            // survive.
            segment[0] = (short) ResourceLoader.readShort();
            segment[1] = (short) ResourceLoader.readShort();
            segment[2] = (short) ResourceLoader.readShort();
            segment[3] = (short) ResourceLoader.readShort();

            if (segment[2] > 0) {
                totalLength += segment[2];
            }
        }

        // Races are always three laps; the ring history and track centre start at the screen
        // centre.
        lapCount = 3;
        lapIndex = 0;
        segmentIndex = 0;

        for (i = 0; i < 10; ++i) {
            trackX[i] = 0;
            trackY[i] = 0;
            trackFlags[i] = 0;
        }

        trackPosX = 0;
        trackPosY = 0;
        ResourceLoader.unload();
    }

    /**
     * Places four computer racers at random angles on a 30-pixel circle and the player at the
     * centre. The angle starts in 0..63 and grows by 32..63 per racer, so SIN_TABLE[offset + 64]
     * stays within the table (at most 316).
     */
    public static final void spawnRacers() {
        int offset = nextRandom() % 64;

        for (int i = 0; i < 4; ++i) {
            Fish racer = racers[i];
            if (racer == null) {
                racer = new Fish();
            }

            racer.tint = colors[i];
            // SIN_TABLE >> 2 spans -256..256, so times 30 gives up to 7680, 30 pixels in 8.8.
            racer.offsetX = (SIN_TABLE[offset + 64] >> 2) * 30;
            racer.offsetY = (SIN_TABLE[offset] >> 2) * 30;
            // (2..10) * 500 adds 1000 to 5000, so turnTimer lies in 11000..15000.
            racer.turnTimer = 10000 + (2 + nextRandom() % 9) * 500;
            racer.posX = racer.offsetX;
            racer.posY = racer.offsetY;
            racer.depth = 256;
            racer.rowIndex = 1;
            racer.colIndex = 1;
            racer.idleTimer = nextRandom() & 4095;
            racer.distRemainder = 12800;
            racer.stepTotal = 128;
            // Speeds grow with lastTrack. Example lastTrack 1: minSpeed 25..40 and maxSpeed
            // 71..103.
            racer.minSpeed = 3 * lastTrack + 22 + nextRandom() % 16;
            racer.maxSpeed = 5 * lastTrack + 66 + nextRandom() % 33;
            racer.setCruiseSpeed(racer.minSpeed);
            // Existing Fish objects are reused, so every field that matters is reset here.
            racer.setFrames(racerSprites[i]);
            racers[i] = racer;
            sortedRacers[i] = racer;
            offset += 32 + nextRandom() % 32;
        }

        if (player == null) {
            player = new Fish();
        }

        racers[4] = player;
        player.setFrames(playerImages);
        player.distRemainder = 12800;
        player.stepTotal = 128;
        player.posX = 0;
        player.posY = 0;
        player.rowIndex = 1;
        player.colIndex = 1;
        player.setCruiseSpeed(66);
        sortedRacers[4] = player;
        nextSegmentStep = 256;
        lastStep = 0;
    }

    /**
     * Draws the 8 pieces of one ring on a circle of radius scale pixels around the projected
     * centre. Pieces are 32 table steps (an eighth of a turn) apart starting at 48; idx runs 0, 7,
     * 6 down to 1 so each piece matches its angle.
     */
    public static final void drawTrackSprite(Image[] images, int worldX, int worldY, int scale, int zone) {
        int angle = 48;
        int[][] offsets = spriteOffsets[zone];
        gfx.setClip(0, 0, 240, 266);
        int baseX = (worldX >> 8) + 120;
        int baseY = -(worldY >> 8) + 133;
        int idx = 0;

        for (int i = 0; i < 8; ++i) {
            // scale * (±256) >> 8 gives ±scale pixels; y is subtracted because world y points up.
            int x = baseX + (scale * (SIN_TABLE[angle + 64] >> 2) >> 8);
            int y = baseY - (scale * (SIN_TABLE[angle] >> 2) >> 8);
            int offX = offsets[idx][0];
            int offY = offsets[idx][1];
            gfx.drawImage(images[idx], x - offX + cameraShift, y - offY, 20);
            angle += 32;
            // Angles go 48, 80 up to 240, then 272 wraps to 16, keeping angle + 64 inside the
            // table.
            if (angle > 256) {
                angle -= 256;
            }

            --idx;
            if (idx < 0) {
                idx += 8;
            }
        }
    }

    /**
     * Draws and collects power-ups placed along the track and creates a new one when a bonus
     * marker has set bonusTimer negative.
     */
    public static final void updatePowerUps() {
        int sx = trackPosX / 3;
        int sy = trackPosY / 3;

        for (int i = 0; i < 8; ++i) {
            int[] burst = bursts[i];
            if (burst[0] != 0) {
                // rel is how far ahead of the player the power-up lies, in step units.
                int rel = burst[3] - player.stepTotal;

                // A power-up 512 steps behind is dropped; beyond 1024 ahead it is not drawn.
                if (rel < -512) {
                    burst[0] = 0;
                } else if (rel < 1024) {
                    int shifted = rel - 256;
                    // fade is 0 at 1024 ahead and 256 from 0 ahead onward. Example rel 512: fade
                    // 128, shifted 256, so px = sx + burst[1] / 2, halfway from the track
                    // direction to its own offset.
                    int fade = clamp((1024 - rel) / 4, 0, 256);
                    int px = shifted * sx + fade * burst[1] >> 8;
                    int py = shifted * sy + fade * burst[2] >> 8;
                    // fade 0 picks shadowImages[4] and fade 256 picks shadowImages[0].
                    Image image = shadowImages[4 - (4 * fade >> 8)];
                    int drawX = (px >> 8) + 120 - image.getWidth() / 2 + cameraShift;
                    int drawY = -(py >> 8) + 133 - image.getHeight() / 2;
                    gfx.drawImage(image, drawX, drawY, 20);
                    // Collected when within 512 behind to 256 ahead and closer than half the
                    // player's first frame width.
                    if (rel > -512 && rel < 256 && player.distanceTo(px, py) < player.frames[0][0][0].getWidth() / 2) {
                        boostTimer += 6000;
                        boostLatch = false;
                        player.setCruiseSpeed(100);
                        message = "BURST";
                        messageTimer = 3000;
                        messageFlash = true;
                        messageWin = false;
                        playSound(8);
                        burst[0] = 0;
                    }
                }
            } else if (bonusTimer < 0) {
                // bonusTimer becomes positive at once, so only the first empty slot is filled on
                // this pass.
                burst[0] = 1 + nextRandom() % 2;
                // The subtraction happens before the shift: offsets run -17..18 pixels in 8.8.
                burst[1] = 18 - nextRandom() % 36 << 8;
                burst[2] = 18 - nextRandom() % 36 << 8;
                burst[3] = player.stepTotal + 1024;
                bonusTimer = 7000 + nextRandom() % 3000;
                bonusTimerTwo = 2000;
                bonusX = (burst[1] >> 8) + 120 - bonusImage.getWidth() / 2;
                bonusY = -(burst[2] >> 8) + 133 - bonusImage.getHeight() / 2;
            }
        }

        // bonusImage blinks at the new power-up's screen point for 2000 units.
        if (bonusTimerTwo > 0) {
            bonusTimerTwo -= frameDelta;
            if (blinkPhase) {
                gfx.drawImage(bonusImage, bonusX, bonusY, 20);
            }
        }
    }

    /**
     * The loop stops at the first bound above z. Example z 40: 22 and 38 pass, 63 stops it, level
     * 2. z stays under 116, so level is at most 4.
     */
    public static void drawSegment(int x, int y, int z) {
        int level;
        for (level = 0; level < distanceLevels.length && z >= distanceLevels[level]; ++level) {
        }

        drawTrackSprite(ringImages[trackIndex][level], x, y, z, level);
    }

    /**
     * Advances the player, shifts the ring history every 256 steps, runs the obstacle timer, and
     * moves to the next segment row when the current one is used up.
     */
    public static final void updateTrack() {
        player.advance(frameDelta);

        // A while loop, so a long frame that crosses several boundaries shifts the history several
        // times.
        while (player.stepTotal >= nextSegmentStep) {
            lastStep = nextSegmentStep;
            nextSegmentStep += 256;

            // Copies entries 8..0 into 9..1; the flags copy sits in the loop update so all three
            // arrays shift together.
            for (int idx = 10; idx-- > 1; trackFlags[idx] = trackFlags[idx - 1]) {
                trackX[idx] = trackX[idx - 1];
                trackY[idx] = trackY[idx - 1];
            }

            // The centre moves at most segmentScale * 8 per shift. Example scale 100 percent: 256
            // * 8 = 2048, 8 pixels.
            trackPosX += stepToward(trackPosX, segmentOffX, segmentScale * 8);
            trackPosY += stepToward(trackPosY, segmentOffY, segmentScale * 8);
            trackX[0] = trackPosX;
            trackY[0] = trackPosY;
            trackFlags[0] = 0;
        }

        // Example: burstTimer 5000 and a random 128 give spawnTimer 5000 * 384 >> 8 = 7500, so new
        // rings get the obstacle bit for 5000 units and none for the next 2500.
        if (spawnTimer <= 0) {
            burstFlag = (nextRandom() & 1) == 0 ? 4 : 2;
            burstTimer = 4000 + nextRandom() % 4000;
            spawnTimer = burstTimer * (256 + nextRandom() % 256) >> 8;
        } else {
            spawnTimer -= frameDelta;
            if (burstTimer > 0) {
                burstTimer -= frameDelta;
                trackFlags[0] = burstFlag;
            }
        }

        // A negative row length is a bonus marker: it arms a power-up and the following row is
        // used instead.
        if (segmentRemain <= 0) {
            segmentRemain = trackSegments[segmentIndex][2];
            if (segmentRemain < 0) {
                bonusTimer = -1;
                ++segmentIndex;
                segmentRemain = trackSegments[segmentIndex][2];
            }

            // Row values are percentages turned into 8.8 units. Example: 50 gives 128, so
            // segmentOffX is 128 * 120 = 15360, a 60-pixel offset.
            curveX = (trackSegments[segmentIndex][0] << 8) / 100;
            curveY = (trackSegments[segmentIndex][1] << 8) / 100;
            segmentOffX = curveX * 240 / 2;
            segmentOffY = curveY * 240 / 2;
            segmentScale = (trackSegments[segmentIndex][3] << 8) / 100;
            ++segmentIndex;
            segmentIndex %= segmentCount;
        } else {
            segmentRemain -= player.stepDelta;
        }

    }

    /**
     * Draws one wall or obstacle between ring slot index and index + 1, at their average position
     * and depth. images[3 - index] gives slot 0 image 3 and slot 3 image 0. The offset is 220/256
     * of z, e.g. z 50 moves it 42 pixels.
     */
    public static final void drawSideSprite(Image[] images, int index, int sideFactor, int liftFactor) {
        Image image = images[3 - index];
        int width = image.getWidth();
        int height = image.getHeight();
        int z = (ringZ[index] + ringZ[index + 1]) / 2;
        int x = (ringX[index] + ringX[index + 1]) / 2;
        int y = (ringY[index] + ringY[index + 1]) / 2;
        int baseX = (x >> 8) + 120;
        int baseY = -(y >> 8) + 133;
        int left = baseX - (width >> 1);
        int top = baseY - (height >> 1);
        int drawX = left + ((sideFactor * z >> 8) + cameraShift);
        gfx.drawImage(image, drawX, top + (liftFactor * z >> 8), 20);
    }

    /**
     * Projects the five ring slots, draws them back to front with walls and obstacles, then
     * power-ups and ships.
     */
    public static final void renderRace() {
        // Progress through the current 256-step interval, 0..255 after updateTrack.
        int fraction = player.stepTotal - nextSegmentStep + 256;

        int px;
        int py;
        for (int slot = 0; slot < 5; ++slot) {
            int breakValue = ringDepths[slot];
            // z is interpolated between neighbouring ringDepths. Example: slot 0 at fraction 128
            // gives (3584 + 6 * 128) >> 8 = 17. The largest z possible is 115, in slot 4.
            int zValue = (breakValue << 8) + (ringDepths[slot + 1] - breakValue) * fraction >> 8;
            int tx = trackX[slot];
            int ty = trackY[slot];
            // Larger z gives a wider ring whose centre offset shrinks toward the screen middle,
            // reaching 0 at z 110. Example z 17: 256 - 39 = 217.
            int scale = 256 - (zValue << 8) / 110;
            px = tx * scale >> 8;
            py = ty * scale >> 8;
            ringX[slot] = px;
            ringY[slot] = py;
            ringZ[slot] = zValue;
        }

        int dy;
        int variant;
        int dx;
        int variant2;
        // Slots go from smallest z to largest, so wider rings are drawn over the smaller ones.
        for (int slot = 0; slot < 5; ++slot) {
            drawSegment(ringX[slot], ringY[slot], ringZ[slot]);

            if (slot < 4) {
                dy = ringY[slot] - ringY[slot + 1];
                variant = dy == 0 ? 1 : (dy < 0 ? 2 : 0);
                // The wall goes on the side opposite the track centre's offset; variant follows
                // whether the next ring is above, level or below.
                if (trackX[slot] < 0) {
                    drawSideSprite(leftSprites[trackIndex][variant], slot, 220, 0);
                }

                if (trackX[slot] > 0) {
                    drawSideSprite(backSprites[trackIndex][variant], slot, -220, 0);
                }

                dx = ringX[slot] - ringX[slot + 1];
                variant2 = dx == 0 ? 1 : (dx < 0 ? 0 : 2);
                // Obstacle bit 2 takes precedence over bit 4 when both are set.
                if ((trackFlags[slot] & 2) != 0) {
                    drawSideSprite(frontSprites[trackIndex][variant2], slot, 0, -220);
                } else if ((trackFlags[slot] & 4) != 0) {
                    drawSideSprite(rightSprites[trackIndex][variant2], slot, 0, 220);
                }
            }
        }

        updatePowerUps();

        // Sorts by stepTotal, highest first; ships further back are then drawn over those ahead.
        for (int i = 0; i < 4; ++i) {
            Fish leader = sortedRacers[i];

            for (int j = i + 1; j < 5; ++j) {
                Fish other = sortedRacers[j];
                if (leader.stepTotal < other.stepTotal) {
                    sortedRacers[i] = other;
                    sortedRacers[j] = leader;
                    leader = other;
                }
            }
        }

        if (tick) {
            player.idleTimer = (player.idleTimer + 1) % 3;
        }

        // Integer division gives a middle frame within ±23 pixels across and ±25 pixels
        // vertically. Example: 30 pixels right gives 30 / 24 = 1, column 0.
        int colDelta = (player.posX - trackPosX >> 8) / 24;
        int rowDelta = (player.posY - trackPosY >> 8) / 26;
        player.rowIndex = rowDelta > 0 ? 0 : (rowDelta < 0 ? 2 : 1);
        player.colIndex = colDelta > 0 ? 0 : (colDelta < 0 ? 2 : 1);
        gfx.setClip(0, 0, 240, 266);

        for (int i = 0; i < 5; ++i) {
            Fish racer = sortedRacers[i];
            if (racer == player) {
                racer.drawFrame(gfx);
            } else {
                racer.drawScaled(gfx);
            }
        }

    }

    /**
     * The crash timer blocks repeats. Example duration 20: crashTimer 1200 and shakeLevel min(20,
     * 17) = 17, the strongest shake.
     */
    public static final void hitWall(int duration) {
        if (crashTimer > 0) {
            return;
        }

        shakeStep = 40;
        crashTimer = duration * 60;
        shakeLevel = min(duration, shakeTable.length - 1);
        flashTimer = 40;
        player.stop();
        setProgress(40, 800);
        playSound(0);
    }

    /**
     * Lap changes are detected by division: lap = stepTotal / totalLength, which must not be 0.
     * Example with three laps: lap 1 shows lapMessages[2] with sound 3, lap 2 shows the final lap
     * message with sound 4, lap 3 ends the race.
     */
    public static final void drawLapMarkers() {
        int length = totalLength;
        int barWidth = 232 - 7 + 1;
        int halfMarker = positionMarkers[0].getWidth() / 2;
        int markerY = 259 - positionMarkers[0].getHeight() / 2;
        int lap = player.stepTotal / length;

        if (lapIndex < lap) {
            int lapsLeft = lapCount - lap;
            if (lapsLeft > 0) {
                message = lapMessages[lapsLeft];
                messageTimer = 3000;
                messageFlash = false;
                messageWin = false;
                playSound(lapsLeft == 1 ? 4 : 3);
            } else {
                // playerPosition still holds the value from the previous call, since it is
                // recomputed below.
                if (playerPosition < 2) {
                    message = "YOU WIN!";
                    messageTimer = 5000;
                    messageFlash = false;
                    messageWin = true;
                    playSound(6);
                } else {
                    message = "YOU LOSE";
                    messageTimer = 4000;
                    messageFlash = false;
                    messageWin = false;
                    playSound(5);
                }

                finalPosition = playerPosition;
                finishTimer = 6000;
            }
        }

        lapIndex = lap;

        int markerX;
        Image image;
        int slot;
        // Only ships on the player's current lap get a marker; the player uses marker 0 and racer
        // i uses marker i + 1.
        for (slot = 0; slot <= 4; ++slot) {
            int lapOf = racers[slot].stepTotal / length;
            if (lapIndex == lapOf) {
                // The bar is 226 pixels wide. Example: halfway round a lap gives x 113.
                markerX = barWidth * (racers[slot].stepTotal % length) / length;
                image = slot == 4 ? positionMarkers[0] : positionMarkers[1 + slot];
                gfx.drawImage(image, markerX - halfMarker, markerY, 20);
            }
        }

        // Position is 1 plus the racers strictly ahead; a tie does not push the player back.
        playerPosition = 1;

        for (slot = 0; slot < 4; ++slot) {
            if (racers[slot].stepTotal > player.stepTotal) {
                ++playerPosition;
            }
        }

    }

    /**
     * The panel, speed bar, readout and markers use the theme in selectedTheme; the lap and
     * position text are right-aligned at the screen edge.
     */
    public static final void drawHud() {
        TextRenderer font = selectedTheme == 0 ? fontSmall : fontBig;
        gfx.setClip(0, 0, 240, 266);
        // Speeds of 1 or less read as 0; the readout shows speed times 5 in three digits.
        int speed = player.speed <= 1 ? 0 : player.speed;
        // Speed 100 fills speedBar. hudWidth eases toward the target 4 pixels per tick, and the clip
        // reveals that much.
        int barTarget = speed * speedBar.getWidth() / 100;
        gfx.drawImage(hudPanel[selectedTheme], 0, 0, 20);
        int barX = 10;
        int barY = 4;

        if (tick) {
            hudWidth += stepToward(hudWidth, barTarget, 4);
        }

        gfx.setClip(barX, barY, hudWidth, 266);
        gfx.drawImage(speedBar, barX, barY, 20);
        font.setPaddedNumber(speed * 5, 3);
        font.drawAligned(hudPanel[selectedTheme].getWidth() / 4, 2 * hudPanel[selectedTheme].getHeight() / 3, 0);
        gfx.drawImage(hudBottom[selectedTheme], 0, 266, 36);
        drawLapMarkers();
        gfx.drawImage(hudBadge[selectedTheme], 240, 0, 24);
        font.setPaddedNumber(playerPosition, 1).append("   ");
        font.drawAligned(240, font.glyphHeight * 5 / 3, 1);
        int lapY = 266 - font.glyphHeight * 2;
        font.setText("LAP").append(lapIndex + 1).append(" ");
        font.drawAligned(240, lapY, 3);
    }

    /**
     * Queues the theme and HUD resources, loads the track, and resets all race timers. The
     * countdown runs 4000 units with a new label every 1000.
     */
    public static final void initRace() {
        ResourceLoader.enqueue(ResourceLoader.TYPE_THEME, trackSelection & 3);
        ResourceLoader.enqueue(ResourceLoader.TYPE_HUD, 0);
        loadTrack(trackSelection);
        countdownIndex = 0;
        countdownTimer = 4000;
        countdownStep = -1;
        finishTimer = 0;
        finalPosition = 0;
        shakeLevel = 0;
        crashTimer = 0;
        shakeStep = 0;
        boostTimer = 0;
        flashTimer = 0;
        bonusTimerTwo = 0;
        modeInited[3] = true;
        exitConfirm = false;
        setCommands(cmdSelect, cmdQuit);
        beginFadeOut(1);
        needInit = true;
    }

    /**
     * Per-frame race logic; it returns early while init, the fade-in or the exit question is
     * active.
     */
    public static final void updateRace() {
        int moved = 0;

        if (!modeInited[3]) {
            initRace();
            return;
        }

        // Racers are placed on the first updateRace call after init, which tick reaches only when
        // no loading batch is being drawn.
        if (needInit) {
            needInit = false;
            spawnRacers();
        }

        if (pendingMode > 0) {
            return;
        }

        // Either exit bit opens the question; inside it, 2097152 confirms a return to the menu and
        // 4194304 cancels.
        if (!exitConfirm && ((pressedKeys & 2097152) != 0 || (pressedKeys & 4194304) != 0)) {
            exitConfirm = true;
            setCommands(cmdYes, cmdNo);
            pressedKeys = 0;
        }

        if (exitConfirm) {
            gfx.setColor(0);
            gfx.fillRect(0, 121, 240, 25);
            fontSmall.drawString("EXIT GAME?", 120, 133, 12);

            if ((pressedKeys & 2097152) != 0 || (pressedKeys & 4194304) != 0) {
                setCommands(cmdSelect, cmdQuit);
                if ((pressedKeys & 2097152) != 0) {
                    subMode = 0;
                    beginFadeIn(2);
                    pressedKeys = 0;
                } else if ((pressedKeys & 4194304) != 0) {
                    exitConfirm = false;
                    pressedKeys = 0;
                }
            }

            return;
        }

        // A floor of 1 keeps timers and movement advancing on zero-length frames.
        if (frameDelta < 1) {
            frameDelta = 1;
        }

        // Example frameDelta 48: 12288 / 24 + 1 = 513, about 2 pixels.
        int moveStep = (frameDelta << 8) / 24 + 1;
        gfx.setClip(0, 0, 240, 266);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 266);
        gfx.setClip(0, 0, 240, 266);
        int i;
        if (countdownTimer > 0) {
            if (countdownStep <= 0) {
                message = countdownLabels[countdownIndex];
                messageTimer = 1000;
                messageFlash = false;
                messageWin = false;
                // The index stops at 3, so START! is the last label shown.
                countdownIndex = clamp(countdownIndex + 1, 0, countdownLabels.length - 1);
                countdownStep = 1000;
                playSound(7);
            } else {
                countdownStep -= frameDelta;
            }

            // All ships are held still every countdown frame.
            for (i = 0; i <= 4; ++i) {
                racers[i].stop();
            }

            countdownTimer -= frameDelta;
        }

        if (finishTimer > 0) {
            finishTimer -= frameDelta;
            if (finishTimer < 1000 && pendingMode == 0) {
                // menuSelection still holds the main menu choice: a quick race returns to the main
                // page and a normal race to track select.
                if (menuSelection == 1) {
                    subMode = 0;
                } else {
                    subMode = 2;
                    // A first place on the newest planet raises trackCount by one, up to 8, and
                    // stores it as a byte.
                    if (finalPosition == 1 && trackCount == trackSelection + 1) {
                        trackCount = min(trackCount + 1, planetNames.length);
                        saveData[2] = (byte) trackCount;
                        saveRecord();
                    }
                }

                beginFadeIn(2);
            }
        }

        updateTrack();

        // Computer racers steer after the track has advanced, using the player's updated state.
        for (i = 0; i < 4; ++i) {
            racers[i].steer(player);
        }

        renderRace();
        drawHud();
        if (messageTimer > 0) {
            messageTimer -= frameDelta;
            if (!messageFlash || blinkPhase) {
                fontSmall.wavy = messageWin;
                fontSmall.drawString(message, 120, 54, 12);
                fontSmall.wavy = false;
            }
        }

        if (countdownTimer <= 0) {
            // 65536 and 262144 also appear in the vertical test, and 1024 and 4096 in the other,
            // so each of those bits moves on both axes.
            if ((pressedKeys & 1) != 0 || (pressedKeys & 1024) != 0 || (pressedKeys & 65536) != 0) {
                player.posX -= moveStep;
                moved = 1;
            } else if ((pressedKeys & 2) != 0 || (pressedKeys & 4096) != 0 || (pressedKeys & 262144) != 0) {
                player.posX += moveStep;
                moved = 1;
            }

            if ((pressedKeys & 8) != 0 || (pressedKeys & 65536) != 0 || (pressedKeys & 262144) != 0) {
                player.posY -= moveStep;
                moved = 1;
            } else if ((pressedKeys & 4) != 0 || (pressedKeys & 1024) != 0 || (pressedKeys & 4096) != 0) {
                player.posY += moveStep;
                moved = 1;
            }
        }

        // During a crash the ship is held stopped and the curve does not push it.
        if (crashTimer > 0) {
            crashTimer -= frameDelta;
            player.stop();
        } else {
            // share is speed as a share of cruiseSpeed, 256 at cruise; cruiseSpeed must not be 0.
            int share = (player.speed << 8) / player.cruiseSpeed;
            int drift;
            if (curveX != 0) {
                // Pushes against the curve, scaled by share. Example: share 256, frameDelta 40,
                // curveX 128 gives 5120 << 8 >> 14 = 80, so posX falls by 80, under a third of a
                // pixel.
                drift = share * (frameDelta * curveX << 8 >> 14) >> 8;
                player.posX -= drift;
            }

            if (curveY != 0) {
                drift = share * (frameDelta * curveY << 8 >> 14) >> 8;
                player.posY -= drift;
            }
        }

        if (flashTimer > 0) {
            flashTimer -= frameDelta;
            gfx.setColor(255, 64, 64);
            gfx.fillRect(0, 0, 240, 266);
        }

        // cameraShift is read by the sprite drawing methods, so it takes effect on the next
        // frame's rings.
        if (shakeLevel > 0) {
            shakeStep -= frameDelta;
            cameraShift = shakeTable[shakeLevel];
            if (shakeStep < 0) {
                shakeStep += 40;
                --shakeLevel;
            }
        } else {
            cameraShift = 0;
        }

        int distance = player.distanceTo(0, 0);

        // Going beyond 88 from the centre counts as a wall hit; hitWall ignores repeats while
        // its timer runs.
        if (distance > 88) {
            hitWall(20);
        } else if (crashTimer <= 0 && player.distanceTo(ringX[3], ringY[3]) > ringZ[3]) {
            player.slowDown(3);
            if (shakeLevel < 4) {
                shakeLevel = 8;
                shakeStep = 40;
                flashTimer = 20;
                setProgress(1, 20);
            }
        } else if (crashTimer <= 0) {
            // On expiry, boostLatch makes later frames slow the ship back to 66.
            if (boostTimer > 0) {
                boostTimer -= frameDelta;
                player.speedUp(2);
                if (!isKeyHeld(12)) {
                    setFlag(12, true);
                }

                if (boostTimer <= 0) {
                    boostLatch = true;
                    setFlag(11, false);
                }
            } else if (player.speed >= 66) {
                if (boostLatch || moved != 0) {
                    player.slowDown(2);
                    if (player.speed <= 66) {
                        player.setCruiseSpeed(66);
                        boostLatch = false;
                    }
                } else {
                    player.accelerate(1);
                    player.speedUp(1);
                    if (!isKeyHeld(12)) {
                        setFlag(12, true);
                    }
                }
            } else {
                player.speedUp(1);
                if (!isKeyHeld(12)) {
                    setFlag(12, true);
                }
            }
        }

        // Beyond 91 pixels the player is put back at the last in-range position; inside, that
        // position is saved for next time.
        if (distance > 91) {
            player.posX = savedX;
            player.posY = savedY;
        } else {
            savedX = player.posX;
            savedY = player.posY;
        }

    }
}
