/*
 * Runs the front-end menus plus the high-score name entry and score table, chosen by mode.
 * initScreen rebuilds the per-screen item lists from GameEngine state, handleKey changes screen
 * and selection and saves or applies settings, and render both draws and advances the animations.
 * Screen changes take two steps: handleKey sets screen and selection and starts a slide-out, and
 * render copies them into lastScreen and lastSelection, which are what gets drawn, once the item
 * has left the screen. handleKey ignores menu keys while a slide runs, so render must keep being
 * called for input to resume.
 */
package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Drawn at the top-left behind every menu screen except the face gallery, screen 2, which
     * paints black instead.
     */
    public Image background;
    public Image overlay;
    /**
     * Stays false until the score table is dismissed; until then render skips the item slides, the
     * footer title and the item text.
     */
    public boolean started = false;
    public AnimatedSprite faceSprite;
    public AnimatedSprite effectSprite;
    public AnimatedSprite minoSprite;
    /**
     * screen and selection are the target state set by handleKey; faceId is the face last passed
     * to loadFace and picks the drawing branch on screen 2.
     */
    private int screen, selection, faceId;
    /**
     * Indexed by screen: the screen and selection to return to when going back from that screen,
     * filled when handleKey moves forward.
     */
    private int[] prevScreens = new int[12];
    private int[] prevSelections = new int[12];
    /**
     * Countdown, reduced by the host frame time in render, during which handleKey ignores all
     * keys.
     */
    private int delayTicks = 0;
    /**
     * 0 is the menu, 1 the name entry, 2 the score table, as the switches in handleKey and render
     * treat them.
     */
    private int mode;
    /**
     * Screen reached after the progress reset is confirmed; set to 6 when a new game needs that
     * confirmation first.
     */
    private int returnScreen;
    private GameCanvas host;
    /**
     * Per screen, the item ids to cycle through: text ids for most screens, plain numbers for
     * levels on screen 7 and speeds on screen 11.
     */
    private int[][] menuItems;
    /**
     * Gallery clocks: 0 is the start time of the current face frame, 2 the start time used by the
     * effect and mino sequences, 1 the time the effect has run in the face 88 combination.
     */
    private long[] frameTimes = new long[3];
    /**
     * Each row starts with a 1-based cursor into the rest of the row, which drawAnimatedSprite
     * advances and wraps; the row is changed in place, so an animation resumes where it left off.
     */
    private int[][] animSequences = new int[][]{ //frame cycles
        {1, 1, 1, 5, 2, 6, 2, 3, 2, 2},
        {1, 8, 8, 2, 6, 1, 1, 14, 1, 10, 24, 3, 3, 7},
        {1, 6, 6, 1, 1, 0, 3, 5, 7, 11, 3, 2},
        {1, 30, 32, 34, 36},
        {1, 1, 3, 5, 7},
        {1, 41}
    };
    private int[] titleIds = new int[]{ //footer title text ids, one per screen
        9, 10, 63, 11, 39, 8, 1, 62, 58, 38, 17, 22, 13
    };
    /**
     * offsetX and offsetY place the drawn item text; scrollDir is the horizontal slide direction
     * and transition the vertical one: 1 slides in up to scrollTarget, -1 slides out down past
     * scrollLimit, 0 is at rest.
     */
    private int offsetX, offsetY, scrollDir, transition;
    /**
     * The screen and selection actually drawn; they lag behind screen and selection until a slide
     * reaches its midpoint.
     */
    private int lastScreen, lastSelection;
    /**
     * Resting height of the item text while no vertical slide runs.
     */
    private int scrollTarget;
    /**
     * A quarter screen below the bottom edge, where an item counts as gone: a 208 pixel high
     * screen gives 208 + 52 = 260.
     */
    private int scrollLimit = GameEngine.screenHeight + (GameEngine.screenHeight >> 2);

    /**
     * Entering mode 1 clears every letter to index 0 and puts the cursor first; modes 1 and 2 also
     * arm the key delay.
     */
    private void setMode(int m) {
        switch (m) {
            case 1: //name entry
                for (int i = 0; i < GameCanvas.nameLetters.length; i++) {
                    GameCanvas.nameLetters[i] = 0;
                }
                GameCanvas.nameCursor = 0;
                delayTicks = 1200;
                break;
            case 2:
                delayTicks = 400;
                break;
            default:
                break;
        }
        mode = m;
    }

    public GameScreen(GameCanvas canvas, int mode) {
        GameEngine.setFont(GameEngine.initialFontIndex);
        host = canvas;
        scrollTarget = GameEngine.menuItemY;
        // Back from the main menu leads to screen 5, the exit confirmation whose items are 30 and
        // 28.
        prevScreens[0] = 5;
        offsetX = GameEngine.halfWidth;
        background = GameEngine.loadImage(GameEngine.backName, 0);
        overlay = GameEngine.loadImage(GameEngine.backName, 1);
        // screen starts at 0, the main menu, so this builds the lists and starts its item sliding
        // in.
        initScreen(mode);
    }

    /**
     * Rebuilds every list on each call, so labels follow current state: after a toggle the
     * slide-out ends here and the sound or vibration item shows its other id. It also resets the
     * slide-in and the soft-key icons, and sets mode last so the key delay starts afresh.
     */
    public final void initScreen(int mode) {
        int[][] itemPairs = new int[][]{ //selectable items per screen
            {},
            {},
            {},
            {},
            {},
            {30, 28},
            {4, 5, 6},
            {},
            {58},
            {},
            {},
            {},
        };
        // Main menu: with saved progress the level-select item 62 comes second, ahead of the same
        // six items that otherwise fill slots 1 to 6; item 10 goes first in both cases.
        if (GameEngine.hasProgress) {
            itemPairs[0] = new int[8];
            itemPairs[0][1] = 62;
            itemPairs[0][2] = 63;
            itemPairs[0][3] = 11;
            itemPairs[0][4] = 45;
            itemPairs[0][5] = 77;
            itemPairs[0][6] = 12;
            itemPairs[0][7] = 21;
        } else {
            itemPairs[0] = new int[7];
            itemPairs[0][1] = 63;
            itemPairs[0][2] = 11;
            itemPairs[0][3] = 45;
            itemPairs[0][4] = 77;
            itemPairs[0][5] = 12;
            itemPairs[0][6] = 21;
        }
        itemPairs[0][0] = 10;

        // Options: the language item 39 appears only when there is a choice; sound and vibration
        // use ids 15 or 16 and 18 or 19, the second when turned off.
        if (GameEngine.languageCount > 1) {
            itemPairs[3] = new int[]{22, 39, 15 + (GameEngine.soundEnabled ? 0 : 1), 18 + (GameEngine.vibrationEnabled ? 0 : 1)};
        } else {
            itemPairs[3] = new int[]{22, 15 + (GameEngine.soundEnabled ? 0 : 1), 18 + (GameEngine.vibrationEnabled ? 0 : 1)};
        }
        // Screen 1 offers the continue item 43 only when progress exists and the game is not
        // completed, followed by item 13, which leads to the difficulty choice.
        if (GameEngine.hasProgress) {
            if (!GameEngine.gameCompleted) {
                itemPairs[1] = new int[2];
                itemPairs[1][0] = 43;
                itemPairs[1][1] = 13;
            } else {
                itemPairs[1] = new int[1];
                itemPairs[1][0] = 13;
            }
        } else {
            itemPairs[1] = new int[1];
            itemPairs[1][0] = 13;
        }
        // Language items are 23 plus the language index, so handleKey recovers the index by
        // subtracting 23.
        itemPairs[4] = new int[GameEngine.languageCount];
        for (int i = 0; i < GameEngine.languageCount; i++) {
            itemPairs[4][i] = i + 23;
        }
        // The level list holds 0 to highestLevel, shown one-based; with highestLevel 0 it stays
        // empty.
        if (GameEngine.highestLevel > 0) {
            itemPairs[7] = new int[GameEngine.highestLevel + 1];
            for (int i = 0; i <= GameEngine.highestLevel; i++) {
                itemPairs[7][i] = i;
            }
        }
        itemPairs[11] = new int[5]; //game speed levels
        for (int i = 0; i < 5; i++) {
            itemPairs[11][i] = i;
        }
        if (GameEngine.unlockedExtras != 0) {
            //each set bit of unlockedExtras unlocks one face, ids 81..89
            byte level = 5, faceCount = 0;
            int bit = 1;
            // The bound 1 << 8 is 256, so nine bits, 1 to 256, are tested; for unlockedExtras 5,
            // bits 1 and 4 are set and the list becomes {81, 83}.
            while (bit <= 1 << (level + 3)) {
                if ((GameEngine.unlockedExtras & bit) != 0) {
                    faceCount++;
                }
                bit <<= 1;
            }
            itemPairs[2] = new int[faceCount];
            bit = 1;
            faceCount = 0;
            int itemId = 81;
            while (bit <= 1 << (level + 3)) {
                if ((GameEngine.unlockedExtras & bit) != 0) {
                    itemPairs[2][faceCount] = itemId;
                    faceCount++;
                }
                itemId++;
                bit <<= 1;
            }
        } else {
            // With nothing unlocked the gallery holds only 91, which matches no branch of
            // handleKey's selection.
            itemPairs[2] = new int[1];
            itemPairs[2][0] = 91;
        }
        // Difficulty defaults to the middle entry, item 5, and the speed list to the current
        // speed; when initScreen runs after a move, these override the zero selection handleKey
        // set.
        if (screen == 6) {
            selection = 1;
        }
        if (screen == 11) {
            selection = GameEngine.speed; //select current game speed
        }
        menuItems = itemPairs;
        // Start the new screen's item below the screen and slide it up.
        transition = 1;
        offsetY = scrollLimit;
        host.rightIcon = 4;
        host.leftIcon = 5;
        setMode(mode);
    }

    /**
     * Key codes are compared as plain numbers; in the menu 2 and 5 step the selection, 128 goes
     * back, and 8 or 32 select.
     */
    public final void handleKey(int key) {
        if (delayTicks > 0) {
            return;
        }
        switch (mode) {
            case 1: //enter a six-character name for the score
                // Cursor and letter indices both wrap: moving back from the first letter lands on
                // the last, and stepping a letter past the last character returns to index 0.
                int cursor = GameCanvas.nameCursor;
                int[] digits = GameCanvas.nameLetters;
                char[] chars = GameCanvas.letters;
                if (key == 2) {
                    if (--cursor < 0) {
                        cursor = digits.length - 1;
                    }
                } else if (key == 5 || key == 8) {
                    if (++cursor >= digits.length) {
                        cursor = 0;
                    }
                } else if (key == 6) {
                    digits[cursor]++;
                    if (digits[cursor] >= chars.length) {
                        digits[cursor] = 0;
                    }
                } else if (key == 1) {
                    digits[cursor]--;
                    if (digits[cursor] < 0) {
                        digits[cursor] = chars.length - 1;
                    }
                } else if (key == 32) {
                    // Builds the name from the first six letters and saves the run plus level
                    // score as one entry, then shows the score table.
                    StringBuffer s = new StringBuffer();
                    int i;
                    for (i = 0; i < 6; i++) { //chars count
                        s.append(chars[digits[i]]);
                    }
                    int[] scores = new int[]{GameEngine.runScore + GameEngine.levelScore};
                    GameEngine.saveScore(s.toString(), scores, false);
                    GameEngine.saveSettings(false);
                    setMode(2);
                }
                GameCanvas.nameCursor = cursor;
                break;
            case 2:
                // Leaving the score table switches to the menu and lets its animations start; with
                // the credits flag set it first sends command 66 once.
                if (key == 32) {
                    setMode(0);
                    if (GameEngine.showCredits) {
                        GameEngine.showCredits = false;
                        host.setCommand(66);
                    }
                    started = true;
                }
                break;
            default: //menu navigation
                // Keys are dropped while an item slides, so screen and selection cannot change
                // under a running animation.
                if (scrollDir != 0 || transition != 0) {
                    break;
                }
                // On the exit confirmation either select key exits at once, before the item list
                // is read.
                if (lastScreen == 5 && (key == 32 || key == 8)) {
                    host.exitGame();
                } else if (key == 2 && menuItems[screen].length > 1) {
                    scrollDir = -1;
                    // Wraps around: with three items, stepping back from 0 selects 2, and the next
                    // branch steps from 2 to 0.
                    selection = (selection > 0) ? selection - 1 : menuItems[screen].length - 1;
                } else if (key == 5 && menuItems[screen].length > 1) {
                    scrollDir = 1;
                    selection = (selection >= menuItems[screen].length - 1) ? 0 : selection + 1;
                } else if (key == 128) { //back to the previous screen
                    // Back from difficulty goes straight to the main menu, skipping the reset
                    // confirmation that may have led here, and re-seeds the main menu's back entry
                    // to the exit screen.
                    if (screen == 6) {
                        screen = 0;
                        selection = 0;
                        prevScreens[screen] = 5;
                        prevSelections[screen] = 5;
                    } else {
                        selection = prevSelections[screen];
                        screen = prevScreens[screen];
                    }
                    transition = -1;
                } else if (key == 8 || key == 32) {
                    // Branch order matters: screens 7 and 11 are tested first because their items
                    // are bare numbers, and a level number such as 13 would otherwise match a text
                    // id branch below.
                    int item = menuItems[screen][selection];
                    int prevScreen = screen, prevSelection = selection;
                    if (screen == 7) {
                        // A picked level starts from score 0 and hands command 128 to the canvas;
                        // screen stays as it is.
                        GameEngine.levelPicked = 1;
                        GameEngine.currentLevel = item;
                        GameEngine.runScore = 0;
                        host.setCommand(128);
                    } else if (screen == 11) { //speed selected
                        // Picking a speed returns to options on its first entry; the check at the
                        // end skips recording screen 11 as the way back.
                        GameEngine.speed = item;
                        screen = 3;
                        selection = 0;
                        GameEngine.saveSettings(false);
                    } else if (item == 13) {
                        // With saved progress, a new game first asks to reset it on screen 8 and
                        // remembers screen 6 as where to go after.
                        if (GameEngine.hasProgress) {
                            screen = 8;
                            returnScreen = 6;
                        } else {
                            screen = 6;
                        }
                    } else if (item == 63) {
                        // Opening the gallery shows the first unlocked face at once; with none
                        // unlocked, face 0 leaves only the text.
                        screen = 2;
                        selection = 0;
                        if (GameEngine.unlockedExtras != 0) {
                            loadFace(menuItems[screen][selection]);
                        } else {
                            loadFace(0);
                        }
                    } else if (item >= 81 && item <= 89) {
                        loadFace(item);
                    } else if (item == 58) { //reset progress
                        // Clears the progress fields, saves them, and moves on to returnScreen.
                        screen = returnScreen;
                        GameEngine.savedScore = 0;
                        GameEngine.hasProgress = false;
                        GameEngine.gameCompleted = false;
                        GameEngine.highestLevel = 0;
                        GameEngine.currentLevel = 0;
                        GameEngine.gameSaved = false;
                        GameEngine.saveSettings(false);
                    } else if (item == 21) {
                        screen = 5;
                    } else if (item == 10) {
                        // With no progress and no level reached there is nothing to continue, so
                        // screen 1 is skipped for the difficulty choice.
                        if (!GameEngine.hasProgress && GameEngine.highestLevel <= 0) {
                            screen = 6;
                        } else {
                            screen = 1;
                        }
                    } else if (item == 11) {
                        screen = 3;
                    } else if (item == 39) {
                        screen = 4;
                    } else if (item == 15 || item == 16) { // sound toggle
                        // Stop any playing sound, then restart sound 1 only if sound is now on;
                        // the screen stays, but the slide-out still runs so initScreen swaps the
                        // item to its other id.
                        GameEngine.soundEnabled = !GameEngine.soundEnabled;
                        GameEngine.saveSettings(false);
                        GameEngine.stopSound();
                        if (GameEngine.soundEnabled) {
                            GameEngine.playSound(1, true);
                        }
                    } else if (item == 18 || item == 19) { // vibration toggle
                        GameEngine.vibrationEnabled = !GameEngine.vibrationEnabled;
                        // Saves the new setting, then calls vibrate with 1000 whichever way it was
                        // switched.
                        GameEngine.saveSettings(false);
                        GameCanvas.vibrate(1000);
                    } else if (item == 22) {
                        screen = 11;
                    } else if (item == 61) { // volume cycles 0 -> 1 -> 2 -> 0
                        switch (GameEngine.soundVolume) {
                            case 0: GameEngine.soundVolume = 1; break;
                            case 1: GameEngine.soundVolume = 2; break;
                            case 2: GameEngine.soundVolume = 0; break;
                            default: break;
                        }
                        GameEngine.saveSettings(false);
                    } else if (screen == 6) { //difficulty chosen
                        // Items 4, 5 and 6 map to difficulty 0, 1 and 2.
                        GameEngine.difficulty = item - 4;
                        GameEngine.currentLevel = 0;
                        GameEngine.runScore = 0;
                        GameEngine.levelScore = 0;
                        // Without progress the canvas is handed command 128 directly; returning
                        // here skips the slide-out and the back bookkeeping.
                        if (!GameEngine.hasProgress) {
                            GameEngine.levelPicked = 0;
                            host.setCommand(128);
                            return;
                        }
                    } else if (screen == 8) {
                        GameEngine.levelPicked = 0;
                        GameEngine.currentLevel = GameEngine.highestLevel;
                        GameEngine.runScore = GameEngine.savedScore;
                    } else if (item == 38) {
                        screen = 9;
                    } else if (item == 17) {
                        screen = 10;
                    } else if (item == 28) {
                        host.exitGame();
                    } else if (item == 30) {
                        screen = 0;
                    } else if (item == 45) {
                        setMode(2);
                    } else if (item == 12) {
                        host.setCommand(66);
                    } else if (item == 77) {
                        host.setCommand(65);
                    } else if (item >= 23 && item < 23 + GameEngine.languageCount) {
                        // The language index is stored and loaded in one step, and the choice is
                        // saved.
                        GameEngine.loadLanguage(GameEngine.language = item - 23);
                        System.gc();
                        GameEngine.saveSettings(false);
                        // The recursive back call sets screen and the slide-out; returning at once
                        // keeps the bookkeeping below from recording the language list as the way
                        // back from options.
                        handleKey(128);
                        return;
                    } else if (item == 43) {
                        // Saves, then reloads settings, and resumes from the saved score and
                        // highest level before handing command 128 to the canvas.
                        GameEngine.saveSettings(false);
                        GameEngine.loadSettings();
                        GameEngine.runScore = GameEngine.savedScore;
                        GameEngine.currentLevel = GameEngine.highestLevel;
                        GameEngine.levelPicked = 0;
                        host.setCommand(128);
                    } else if (item == 62) {
                        screen = 7;
                    }
                    // Only real moves are recorded; coming from the speed list is excluded so
                    // options still leads back to the main menu.
                    if (prevScreen != screen && prevScreen != 11) {
                        selection = 0;
                        prevScreens[screen] = prevScreen;
                        prevSelections[screen] = prevSelection;
                    }
                    // Starts the slide-out; render switches to the new screen once the item passes
                    // scrollLimit.
                    transition = -1;
                }

                // Screens whose item is not drawn skip the slide: with offsetY already at
                // scrollLimit, the first render step passes the limit and switches at once.
                if (lastScreen == 5 || lastScreen == 1 && screen == 5) {
                    offsetY = scrollLimit;
                }
                break;
        }
    }

    /**
     * Clears the extra sprites, then builds the sprites for the face; ids such as 0 or 91 load
     * nothing, and render then shows text. The clocks restart so the first frame gets its full
     * time.
     */
    private void loadFace(int faceId) {
        this.faceId = faceId;
        minoSprite = null;
        effectSprite = null;
        try {
            switch (faceId) {
                case 81: faceSprite = new AnimatedSprite("FACE", 0); break;
                case 82: faceSprite = new AnimatedSprite("BRI1", 0); break;
                // Face 88 loads the mino, the effect and the hero sprite; 87 loads the effect and
                // the hero; 84 only the hero.
                case 88: minoSprite = new AnimatedSprite("MINO", 0); // falls through
                case 87: effectSprite = new AnimatedSprite("EFXS", 0); // falls through
                case 84: faceSprite = new AnimatedSprite("HERO", 0); break;
                case 89: faceSprite = new AnimatedSprite("BRI3", 0); break;
                case 85: faceSprite = new AnimatedSprite("BRI2", 0); break;
                case 83: faceSprite = new AnimatedSprite("MEDU", 0); break;
                case 86: faceSprite = new AnimatedSprite("MINO", 0); break;
                default: break;
            }
        } catch (Exception e) {}
        frameTimes[0] = frameTimes[2] = System.currentTimeMillis();
        frameTimes[1] = 0;
        System.gc();
    }
    
    /**
     * Advances time-based state first, then draws the current mode; the menu slides only move
     * while started is true.
     */
    public final void render(Graphics g) {
        if (delayTicks > 0) {
            delayTicks -= host.frameTime;
        }

        switch (mode) {
            case 1: //name entry
                {
                    GameEngine.setFont(GameEngine.initialFontIndex);
                    // Letters are drawn two character widths apart so index 2 sits on halfWidth:
                    // with charWidth 6 they fall at halfWidth -24, -12, 0, 12, 24 and 36.
                    int charW = GameEngine.charWidth << 1;
                    GameEngine.clearScreen(g, 0);
                    GameEngine.drawBorder(g);
                    GameEngine.drawText(g, GameEngine.getText(2), GameEngine.halfWidth, GameEngine.screenHeight >> 4, 1);
                    GameEngine.drawText(g, GameEngine.getText(40), GameEngine.halfWidth, GameEngine.screenHeight / 3 + (GameEngine.lineHeight / 2), 1);
                    // The cursor arrows use the same spacing, placed just left of their letter.
                    int x = GameEngine.halfWidth + (charW * (GameCanvas.nameCursor - 2)) - 1;
                    int y = GameEngine.halfHeight + 3;
                    int i;
                    for (i = 0; i < 6; i++) {
                        String s = String.valueOf(GameCanvas.letters[GameCanvas.nameLetters[i]]);
                        // Index 0, the value the letters are cleared to, shows as an underscore.
                        if (GameCanvas.nameLetters[i] == 0) {
                            s = "_";
                        }
                        GameEngine.drawText(g, s, GameEngine.halfWidth + (charW * (i - 2)), y, 1);
                    }
                    g.setColor(0xdd0011);
                    g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    y--;
                    x--;
                    //arrows above and below the cursor character
                    g.fillTriangle(x, y - (charW >> 1), x - charW / 3, y, x + charW / 3, y);
                    // Move below the letter for the downward arrow, one pixel right of the upper
                    // one.
                    y += GameEngine.lineHeight + 3;
                    x++;
                    g.fillTriangle(x, y + (charW >> 1), x - charW / 3, y, x + charW / 3, y);
                    GameEngine.drawText(g, GameEngine.getText(50) + ": " + (GameEngine.runScore + GameEngine.levelScore), GameEngine.halfWidth, (GameEngine.screenHeight >> 1) + GameEngine.lineHeight * 3, 1);
                    host.drawSoftKeys(g, 5, -1);
                }
                break;
            case 2: //score table
                {
                    // Small screens, under 128 pixels high, pack the table near the top; larger
                    // ones start it a quarter of the way down.
                    int offX = GameEngine.screenWidth >> 5;
                    int y = GameEngine.screenHeight < 128 ? 4 + (GameEngine.lineHeight << 1) : (GameEngine.screenHeight >> 2) + GameEngine.lineHeight;
                    GameEngine.clearScreen(g, 0);
                    GameEngine.drawBorder(g);
                    g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    g.setColor(0xeeeeee); //lightest gray
                    // A light line with a black line one pixel under it separates the column
                    // headings from the rows.
                    g.drawLine(offX, y, GameEngine.screenWidth - offX, y);
                    g.setColor(0); //black
                    g.drawLine(offX, y + 1, GameEngine.screenWidth - offX, y + 1);
                    y = GameEngine.screenHeight < 128 ? 2 + GameEngine.lineHeight : GameEngine.screenHeight >> 2; //leading column y
                    GameEngine.drawText(g, GameEngine.getText(45), GameEngine.halfWidth, GameEngine.screenHeight < 128 ? 1 : GameEngine.screenHeight >> 4, 1);
                    GameEngine.drawText(g, GameEngine.getText(44), offX, y, 0);
                    GameEngine.drawText(g, GameEngine.getText(50), GameEngine.screenWidth - offX, y, 2);
                    y += GameEngine.lineHeight / 2;
                    // Five rows, one line apart, each with the name at the left margin and the
                    // score at the right.
                    for (int i = 0; i < 5; i++) {
                        y += GameEngine.lineHeight;
                        GameEngine.drawText(g, GameEngine.scoreTable[i][0], offX, y, 0);
                        GameEngine.drawText(g, GameEngine.scoreTable[i][1], GameEngine.screenWidth - offX, y, 2);
                    }
                    host.drawSoftKeys(g, 5, -1);
                }
                break;
            default: //menu
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                // The gallery paints black, then the selected face; other screens draw the
                // background image.
                if (screen == 2) {
                    g.setColor(0); //black
                    g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    switch (faceId) {
                        case 81:
                            // Face 81 is three parts 64 pixels apart: the left one starts 97 left
                            // of faceX, the middle 32 left, the right 32 right, all with their top
                            // 57 above faceY.
                            int sy = GameEngine.faceY - 38 - 19;
                            faceSprite.paintPart(g, GameEngine.faceX - 65 - 32, sy, 0); //left
                            faceSprite.paintPart(g, GameEngine.faceX - 32, sy, 1); // center
                            faceSprite.paintPart(g, GameEngine.faceX + 32, sy, 2); //right
                            break;
                        case 82:
                            // Top placed half the first part's height above faceY, so the part is
                            // vertically centered there.
                            faceSprite.paintPart(g, GameEngine.faceX, GameEngine.faceY - (faceSprite.partHeight[0] >> 1), 0);
                            break;
                        case 83:
                            drawAnimatedSprite(g, faceSprite, 0, 0, 5);
                            break;
                        case 86:
                            drawAnimatedSprite(g, faceSprite, 0, 2, 5);
                            break;
                        case 84:
                            drawAnimatedSprite(g, faceSprite, 0, 1, 5);
                            break;
                        case 87:
                            drawAnimatedSprite(g, faceSprite, 0, 3, 5);
                            drawAnimatedSprite(g, effectSprite, 2, 4, 5);
                            break;
                        case 88:
                            // Face 88 uses row 5, a single frame, and a divisor of 3 instead of 5
                            // for its clock drift.
                            drawAnimatedSprite(g, faceSprite, 0, 5, 3);
                            break;
                        case 85:
                        case 89:
                            faceSprite.paintPart(g, GameEngine.faceX, GameEngine.faceY - (faceSprite.partHeight[0] >> 1), 0);
                            break;
                        default: //just text
                            GameEngine.drawWrapped(g, GameEngine.getText(92), 0, GameEngine.menuItemY >> 2, GameEngine.wrapWidth, 9);
                            break;
                    }
                } else {
                    g.drawImage(background, 0, 0, 0);
                }
                if (started) {
                    if (transition != 0) {
                        if (transition > 0) {
                            // Eases toward scrollTarget by distance times frameTime over 64, plus
                            // one so it cannot stall: from 260 with target 100 and frameTime 40,
                            // the step is 160*40>>6 + 1 = 101, giving 159.
                            offsetY += -((offsetY - scrollTarget) * host.frameTime >> 6) - 1;
                        } else {
                            // Sliding out speeds up as the item moves away from scrollTarget.
                            offsetY += ((offsetY - scrollTarget) * host.frameTime >> 6) + 1;
                        }
                        if (transition > 0 && offsetY < scrollTarget) {
                            offsetY = scrollTarget;
                            transition = 0;
                        }
                        if (transition < 0 && offsetY > scrollLimit) { //item has left the screen, switch to the next one
                            transition = 1;
                            // initScreen rebuilds the lists and restarts the slide-in below the
                            // screen, and the drawn screen catches up with the target.
                            initScreen(0);
                            lastScreen = screen;
                            lastSelection = selection;
                        }
                    }
                    // Horizontal change of selection in two halves: the old item leaves one side,
                    // the drawn selection switches, then the new item enters from the other side
                    // and settles on halfWidth.
                    if (scrollDir > 0) {
                        if (offsetX <= GameEngine.halfWidth) {
                            int value;
                            // The step grows with distance from the center, times frameTime over
                            // 128, and is at least one pixel: at offsetX 24 with halfWidth 88 and
                            // frameTime 40 it is 64*40>>7 + 1 = 21.
                            if ((value = ((GameEngine.halfWidth - offsetX) * host.frameTime >> 7) + 1) <= 0) {
                                value = 1;
                            }
                            offsetX -= value;
                            if (offsetX < -GameEngine.halfWidth) {
                                lastSelection = selection;
                                // Once fully off the left, the new selection is drawn, starting
                                // off the right edge.
                                offsetX = GameEngine.halfWidth * 3;
                            }
                        } else {
                            int value;
                            if ((value = ((offsetX - GameEngine.halfWidth) * host.frameTime >> 7) + 1) <= 0) {
                                value = 1;
                            }
                            offsetX -= value;
                            if (offsetX <= GameEngine.halfWidth) {
                                offsetX = GameEngine.halfWidth;
                                scrollDir = 0;
                            }
                        }
                    } else if (scrollDir < 0) {
                        // Mirror case for stepping back: move right with a step based on distance
                        // from the right edge, and wrap to the left once past screenWidth.
                        if (offsetX >= GameEngine.halfWidth) {
                            int value;
                            if ((value = ((GameEngine.halfWidth - (GameEngine.screenWidth - offsetX)) * host.frameTime >> 7) + 1) <= 0) {
                                value = 1;
                            }
                            offsetX += value;
                            if (offsetX > GameEngine.screenWidth) {
                                lastSelection = selection;
                                offsetX = -GameEngine.halfWidth;
                            }
                        } else {
                            // Approach halfWidth from the left, slowing down, then snap to it and
                            // stop.
                            int value;
                            if ((value = ((GameEngine.halfWidth - offsetX) * host.frameTime >> 7) + 1) <= 0) {
                                value = 1;
                            }
                            offsetX += value;
                            if (offsetX >= GameEngine.halfWidth) {
                                offsetX = GameEngine.halfWidth;
                                scrollDir = 0;
                            }
                        }
                    }
                }
                GameCanvas.fillFooter(g, 0xad2622);
                if (started) {
                    GameEngine.setFont(0);
                    // Footer title for the drawn screen, in font 0; a title too wide for one line
                    // is wrapped and raised by its extra lines to stay in the footer.
                    if (GameEngine.measureWidth(GameEngine.getText(titleIds[lastScreen])) >= GameEngine.screenWidth) {
                        GameEngine.drawWrapped(g, GameEngine.getText(titleIds[lastScreen]), 0, GameEngine.screenHeight - (GameCanvas.footerOffset + GameEngine.lineHeight * (GameEngine.lineCount - 1)), GameEngine.wrapWidth, 9); //center in the footer
                    } else {
                        GameEngine.drawText(g, GameEngine.getText(titleIds[lastScreen]), GameEngine.halfWidth, GameEngine.screenHeight - GameCanvas.footerOffset, 9); //center in the footer
                    }
                    GameEngine.setFont(GameEngine.initialFontIndex);
                    // Screens 5 and 8 show only their title; others draw the item at the slide
                    // offsets.
                    if (lastScreen != 5 && lastScreen != 8) {
                        if (lastScreen == 7) {
                            // Levels and speeds are stored from 0 and shown from 1.
                            GameEngine.drawText(g, GameEngine.getText(14) + Integer.toString(menuItems[lastScreen][lastSelection] + 1), offsetX, offsetY, 9);
                        } else if (lastScreen == 11) {
                            GameEngine.drawText(g, Integer.toString(menuItems[lastScreen][lastSelection] + 1), offsetX, offsetY, 9);
                        } else {
                            GameEngine.drawText(g, GameEngine.getText(menuItems[lastScreen][lastSelection]), offsetX, offsetY, 9);
                        }
                        // Arrows appear only at rest and only when there is another item to step
                        // to.
                        if (scrollDir == 0 && transition == 0) {
                            if (menuItems[screen].length > 1) {
                                GameEngine.setFont(GameEngine.initialFontIndex);
                                int arrowX;
                                if (lastScreen == 7) {
                                    // Arrows sit just outside half the width of the item text;
                                    // number items measure the sample " 1 " instead.
                                    arrowX = (GameEngine.measureWidth(GameEngine.getText(14) + " 1 ") >> 1) + GameEngine.charWidth;
                                } else if (lastScreen == 11) {
                                    arrowX = (GameEngine.measureWidth(" 1 ") >> 1) + GameEngine.charWidth;
                                } else {
                                    arrowX = (GameEngine.measureWidth(GameEngine.getText(menuItems[lastScreen][lastSelection])) >> 1) + GameEngine.charWidth;
                                }
                                GameEngine.drawText(g, "< ", offsetX - arrowX + GameEngine.charWidth, offsetY, 10);
                                GameEngine.drawText(g, " >", offsetX + arrowX - GameEngine.charWidth, offsetY, 8);
                            }
                        }
                    }
                }
                // Screens 5 and 8 put icon 2 on the right instead of the stored right icon.
                host.drawSoftKeys(g, host.leftIcon, lastScreen != 5 && lastScreen != 8 ? host.rightIcon : 2);
                break;
        }
    }

    /**
     * Draws one step of animation row id with sprite, timing it by clock type, and advances the
     * row's cursor when the current frame has outlasted its duration. coeff slows the clock: each
     * call moves the start times forward by frameTime/coeff, so when frameTime matches the real
     * time between calls, elapsed time grows at 1 - 1/coeff of real speed, 80 percent for 5.
     */
    private void drawAnimatedSprite(Graphics g, AnimatedSprite sprite, int type, int id, int coeff) {
        int spriteId = animSequences[id][0];
        int frameId = animSequences[id][spriteId];
        int value = (int) (System.currentTimeMillis() - frameTimes[type]);
        frameTimes[0] += host.frameTime / coeff;
        frameTimes[2] += host.frameTime / coeff;
        int sx = GameEngine.faceX;
        int sy = GameEngine.faceY;
        // frame durations are always taken from the face sprite
        if (value >= faceSprite.duration[frameId]) {
            // The post-increment compares the old cursor to the last index: in row {1, 30, 32, 34,
            // 36} the cursor runs 1 to 4 and then back to 1, so frames go 30, 32, 34, 36, 30.
            if (animSequences[id][0]++ == animSequences[id].length - 1) {
                animSequences[id][0] = 1;
            }
            // Restart the clocks, including the mino ones, so the new frame is timed from now.
            frameTimes[type] = System.currentTimeMillis();
            frameTimes[2] = frameTimes[type];
            frameTimes[1] = 0;
            spriteId = animSequences[id][0];
            frameId = animSequences[id][spriteId];
            value = 0;
        }
        // Rows 1, 3 and 4 shift the sprite 18 pixels up and left, row 2 18 pixels down; rows 0 and
        // 5 draw at faceX, faceY.
        switch (id) {
            case 0:  break;
            case 1:
                sx -= 18;
                sy -= 18;
                break;
            case 2:
                sy += 18;
                break;
            case 3:
                sx -= 18;
                sy -= 18;
                break;
            case 4:
                sx -= 18;
                sy -= 18;
                break;
        }
        // getFrame turns the sequence and elapsed time into a sub-frame for drawSequence; the
        // result is reused below as the face's sub-frame.
        spriteId = sprite.getFrame(frameId, value);
        sprite.drawSequence(g, sx, sy, frameId, spriteId);
        // Only face 88 sets minoSprite: the mino runs sequence 12 on its own clock, and once the
        // face reaches sub-frame 5 or later, effect sequence 10 plays from time accumulated since
        // the last frame change.
        if (minoSprite != null) {
            value = (int) (System.currentTimeMillis() - frameTimes[2]);
            int minoFrame = minoSprite.getFrame(12, value);
            minoSprite.drawSequence(g, GameEngine.faceX, GameEngine.faceY, 12, minoFrame);
            if (spriteId >= 5) {
                frameTimes[1] += host.frameTime;
                int effectFrame = effectSprite.getFrame(10, (int) frameTimes[1]);
                effectSprite.drawSequence(g, GameEngine.faceX, GameEngine.faceY, 10, effectFrame);
            }
        }
    }
}
