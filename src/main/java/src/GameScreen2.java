/*
 * Runs one level of a tile-map game: it reads a level's text resource into a tile grid and an
 * actor list, then advances and draws them each frame for GameCanvas. Map, timers and game state
 * are static, so Actor, which shares the tile array and actor list, can read and change them.
 * update dispatches on gameState: play frames run potion timers and Actor.updateActors, while the
 * hit, dead, gate, level-done, fight, pause and door-pan states wait on stateTime. Finishing a
 * level saves progress and reloads the next in place; endRun hands control back to GameCanvas
 * once.
 */
package src;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// the game itself: a level's map, its actors, the camera, the timers and the game states
public final class GameScreen2 {

    // tile kinds (low six bits of a tile); 0x40 = the hero stood here, 0x80 = Medusa's track
    private static final int T_FLOOR = 0;
    private static final int T_WALL = 1;
    private static final int T_GATE = 2;       // the exit gate, closed
    private static final int T_GATE_OPEN = 3;  // the exit gate, open (still blocks: the hero stops below it)
    /**
     * isBlocking counts only 15 as blocking, so an open door (16) lets the hero and monsters
     * through.
     */
    private static final int T_DOOR = 15;      // 15 closed, 16 open
    private static final int T_COIN = 32;
    private static final int T_PIT = 40;
    private static final int T_SWITCH = 44;    // 44 / 45

    /**
     * Tile size in pixels. Half of it, 18, is added to an actor's map position to get its centre,
     * as updateView and moveGhosts do.
     */
    private static final int TILE = 36;
    private static final int BAR = 14;         // status line at the top
    private static final int CAM_TIME = 600;   // ms of a camera pan
    /**
     * Manhattan distance in pixels the hero must move from the newest trail point before
     * moveGhosts stores another.
     */
    private static final int GHOST_STEP = 6;   // px between the ghosts' trail points

    public static final int speedBase = 0;

    // ===== Map =====
    public static byte[][] tiles;              // [col][row], the same array as Actor.tileMap
    public static int mapCols, mapRows;
    /**
     * The last field is the mouth's own index in this array. The two mouths of the i-th T line are
     * therefore entries 2i and 2i+1.
     */
    public static int[][] tunnels;             // tunnel mouths: kind, col, row, 0, 0, pair id
    /**
     * Set from the hero's start: gateRow is one row above it. Opening the gate rewrites this tile
     * and the one to its right.
     */
    public static int gateCol, gateRow;        // left tile of the gate; the hero starts below it
    public static int coinCount;
    /**
     * The four ghosts are the last four actors, and the Minotaur is the one just before them.
     * render, moveGhosts and endSpeedPotion rely on this order.
     */
    public static int firstGhost;              // index of the first ghost in Actor.actors

    // ===== View =====
    public int viewX, viewY;                   // top-left of the view in map pixels
    public static int viewCol, viewRow;
    /**
     * For example, a 176-pixel-wide view gives (176 + 35) / 36 = 5 columns, with a partly shown
     * tile counting as a whole one.
     */
    public static int screenCols, screenRows;  // tiles in the view, rounded up
    public static int searchCols, searchRows;  // the Minotaur's search window
    /**
     * updateView shifts these right by 10 to get pixels, and in state 30 the view follows them
     * instead of the hero.
     */
    public static int camX, camY;              // centre of the view in 1/1024 px (state 30)
    private static int camFromX, camFromY, camToX, camToY, camTime, camDuration;
    private static boolean camSmooth;
    private static int viewW, viewH;

    // ===== State =====
    public static int gameState;
    public static int phase;
    private static int returnState;            // state 30 goes back to it
    private static int pausedState;            // state 13 goes back to it
    /**
     * Counted in real frame milliseconds rather than the speed-scaled delta, and not advanced
     * while paused.
     */
    private static int stateTime;              // ms in the current state
    public static int slideOffset;
    public static int speedTimer;              // speed potion
    public static int slowTimer;               // slow potion
    public static int freezeTimer;             // freeze potion
    public static int stoneTime;               // stone hero: ms left to press fire
    public static int stonePresses;            // stone hero: fire presses left
    public static int shakeX, shakeY;          // stone hero shaking
    public static long randomBits;             // fresh random bits each frame
    public static int keyFlags;                // UP 1, DOWN 2, RIGHT 4, LEFT 8, FIRE 0x10
    public static boolean gateOpen;
    public static boolean[] keyHeld = new boolean[4];
    public static boolean keysIn;
    public static int respawnCol, respawnRow;  // respawn tile: the start or the last checkpoint
    /**
     * Counts speed-scaled delta; playFrame sets checkpointShown once it passes 1500.
     */
    public static int checkpointTime;          // ms since the last checkpoint
    public static boolean checkpointShown;     // the checkpoint message is done
    public static int fightPresses;            // fire presses left in the last fight

    private static Random random = new Random();
    private static int level;
    private static boolean hasMinotaur;
    private static int minoCol, minoRow;
    private static boolean minoShown;
    private static boolean lostInStone;
    private static boolean fightWon;
    private static boolean finished;
    private static int titleTime;              // ms the level's title is shown

    // the hero's trail for the ghosts
    private static int[] trailX = new int[16];
    private static int[] trailY = new int[16];
    private static int[] trailAnim = new int[16];
    private static int[] trailFrame = new int[16];
    private static int trailPos;
    private static boolean trailOn;

    // ===== Sprites =====
    public AnimatedSprite heroSheet, heroSheetAlt, enemySheet, medusaSheet, statSheet, minoSheet;
    private GameCanvas host;

    public GameScreen2(GameCanvas host) {
        this.host = host;
        heroSheet = new AnimatedSprite("HERO", 0);
        // Uses the same HERO sprite data with the second HERO image. render applies the shake
        // offsets only while the hero has this sheet.
        heroSheetAlt = new AnimatedSprite("HERO", GameEngine.loadImage("HERO", 1));
        enemySheet = new AnimatedSprite("TRAP", 0);
        medusaSheet = new AnimatedSprite("MEDU", 0);
        statSheet = new AnimatedSprite("STAT", 0);
        minoSheet = new AnimatedSprite("MINO", 0);
        // finished is static, so it must be cleared here. Otherwise a new run would ignore every
        // update and key once an earlier run had ended.
        finished = false;
        loadLevel(GameEngine.currentLevel);
    }

    // ===== Level =====

    private static String levelText(int n) {
        try {
            // The resource name is LV plus a two-digit level number: 3 gives LV03 and 12 gives
            // LV12.
            StringBuffer sb = new StringBuffer("LV");
            if (n < 10) {
                sb.append('0');
            }
            sb.append(n);
            return new String(GameEngine.loadResources(new String[]{sb.toString()})[0], "ISO-8859-1");
        } catch (Exception e) {
            // A missing or unreadable level yields an empty text, which loadLevel turns into a map
            // with no rows or columns.
            return "";
        }
    }

    /**
     * Reads an optionally negative decimal number at pos[0] after skipping spaces and tabs, and
     * leaves pos[0] just past it. With no digits it returns 0, advancing only past blanks and a
     * '-'. A stray separator such as ',' therefore makes every later read on that line return 0.
     */
    private static int readInt(String s, int[] pos) {
        int i = pos[0];
        int len = s.length();
        while (i < len && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) {
            i++;
        }
        int v = 0;
        boolean neg = false;
        if (i < len && s.charAt(i) == '-') {
            neg = true;
            i++;
        }
        while (i < len && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
            v = v * 10 + (s.charAt(i) - '0');
            i++;
        }
        pos[0] = i;
        return neg ? -v : v;
    }

    private void loadLevel(int n) {
        level = n;
        String text = levelText(n);

        // split into lines: map rows start with '#', links with 'D' (door) or 'T' (tunnel pair)
        Vector rows = new Vector();
        Vector links = new Vector();
        int start = 0;
        int len = text.length();
        while (start < len) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            String line = text.substring(start, end);
            // Drops a trailing carriage return, so rows saved with CRLF line ends are not one
            // column wider than LF ones.
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0) {
                char c = line.charAt(0);
                // Only lines starting with '#' become map rows, so every row must begin with a
                // wall. Lines starting with anything but '#', 'D' or 'T' are ignored.
                if (c == '#') {
                    rows.addElement(line);
                } else if (c == 'D' || c == 'T') {
                    links.addElement(line);
                }
            }
            start = end + 1;
        }

        mapRows = rows.size();
        mapCols = 0;
        // The map is as wide as its longest row; shorter rows are padded with walls in the loop
        // below.
        for (int r = 0; r < mapRows; r++) {
            int w = ((String) rows.elementAt(r)).length();
            if (w > mapCols) {
                mapCols = w;
            }
        }
        tiles = new byte[mapCols][mapRows];
        // Actor gets the very same array, so a change made on either side, such as opening the
        // gate here, is seen by both.
        Actor.tileMap = tiles;
        coinCount = 0;
        hasMinotaur = false;
        minoCol = 1;
        minoRow = 1;

        Vector list = new Vector();
        // The hero is always actor 0. Map actors follow row by row, left to right, then the doors
        // in link order, the Minotaur and the ghosts.
        Actor hero = new Actor();
        hero.kind = 0;
        list.addElement(hero);
        for (int r = 0; r < mapRows; r++) {
            String line = (String) rows.elementAt(r);
            for (int c = 0; c < mapCols; c++) {
                char ch = c < line.length() ? line.charAt(c) : '#';
                int t = T_FLOOR;
                int kind = -1;
                switch (ch) {
                    case '#': t = T_WALL; break;
                    case '=': t = T_GATE; break;
                    // The hero's start stays a floor tile.
                    case '@': hero.tileX = c; hero.tileY = r; break;
                    case 'o': t = T_COIN; coinCount++; break;
                    case 's': t = 33; break;
                    case 'w': t = 34; break;
                    case 'f': t = 35; break;
                    // '1' to '4' become tiles 36 to 39, which drawTile and the status bar colour
                    // from KEY_COLOURS.
                    case '1': case '2': case '3': case '4': t = 36 + ch - '1'; break;
                    case 'x': t = T_PIT; break;
                    case '>': t = 41; break;
                    case '<': t = 42; break;
                    case 'c': t = 43; break;
                    case 'D': t = T_DOOR; break;
                    case 'a': case 'b': t = T_SWITCH; break;
                    // '+' is plain floor carrying the 0x80 track bit; 'M' places a kind 1 actor on
                    // such a tile.
                    case '+': t = 0x80; break;
                    case 'M': t = 0x80; kind = 1; break;
                    case 't': kind = 2; break;
                    case 'u': kind = 3; break;
                    case 'v': kind = 4; break;
                    case 'S': kind = 5; break;
                    case 'Z': kind = 8; break;
                    // Each 'N' overwrites the last, so only the final one counts. Its tile stays
                    // floor, and the Minotaur actor is created after the links.
                    case 'N': hasMinotaur = true; minoCol = c; minoRow = r; break;
                    default: break;
                }
                tiles[c][r] = (byte) t;
                if (kind > 0) {
                    Actor a = new Actor();
                    a.kind = (byte) kind;
                    a.tileX = c;
                    a.tileY = r;
                    list.addElement(a);
                }
            }
        }
        gateCol = hero.tileX;
        gateRow = hero.tileY - 1;
        // respawn() puts the hero back on this tile.
        respawnCol = hero.tileX;
        respawnRow = hero.tileY;

        // links
        Vector doorList = new Vector();
        Vector cells = new Vector();
        int[] pos = new int[1];
        for (int i = 0; i < links.size(); i++) {
            String line = (String) links.elementAt(i);
            // Position 1 skips the leading 'D' or 'T'.
            pos[0] = 1;
            // A door line holds eight numbers: the door's tile, the closing switch, the opening
            // switch, a flag (1, or anything else read as 0) and a kind (7, or anything else read
            // as 6). They are stored in these Actor fields.
            if (line.charAt(0) == 'D') {
                Actor d = new Actor();
                d.tileX = readInt(line, pos);
                d.tileY = readInt(line, pos);
                d.pixelX = readInt(line, pos);    // the switch that closes it
                d.pixelY = readInt(line, pos);
                d.lastTileX = readInt(line, pos); // the switch that opens it
                d.lastTileY = readInt(line, pos);
                d.nextHeading = (byte) (readInt(line, pos) == 1 ? 1 : 0);
                d.kind = (byte) (readInt(line, pos) == 7 ? 7 : 6);
                list.addElement(d);
                doorList.addElement(d);
            } else {
                // Tunnel lines are read only after the whole map is filled, because each mouth
                // records the kind of the tile under it. A T line names two cells as column and
                // row each.
                int id = cells.size();
                for (int k = 0; k < 2; k++) {
                    int c = readInt(line, pos);
                    int r = readInt(line, pos);
                    cells.addElement(new int[]{tiles[c][r] & 0x3F, c, r, 0, 0, id + k});
                }
            }
        }
        tunnels = new int[cells.size()][];
        cells.copyInto(tunnels);

        // A Minotaur actor exists in every level. Without an 'N' it sits at tile 1,1 and is never
        // switched to state 26.
        Actor mino = new Actor();
        mino.kind = 21;
        mino.tileX = minoCol;
        mino.tileY = minoRow;
        list.addElement(mino);
        firstGhost = list.size();
        // Four ghosts start on the hero's tile and are disabled below. render draws them only
        // while speedTimer is positive.
        for (int i = 0; i < 4; i++) {
            Actor g = new Actor();
            g.kind = 20;
            g.tileX = hero.tileX;
            g.tileY = hero.tileY;
            list.addElement(g);
        }
        Actor.actors = new Actor[list.size()];
        list.copyInto(Actor.actors);
        Actor.doors = new Actor[doorList.size()];
        doorList.copyInto(Actor.doors);
        Actor.player = hero;
        Actor.minotaur = mino;
        Actor.minoLeaving = false;
        Actor.cooldown = 0;

        // the game's state
        gameState = 0;
        phase = 0;
        stateTime = 0;
        slideOffset = 0;
        clearTimers();
        gateOpen = false;
        keyHeld = new boolean[4];
        keysIn = false;
        fightPresses = 0;
        checkpointTime = 0;
        // true means no checkpoint message is pending, so none shows at level start.
        checkpointShown = true;
        lostInStone = false;
        fightWon = false;
        minoShown = false;
        // The level title box shows for the first 2000 ms of speed-scaled time; respawn does not
        // reset it.
        titleTime = 2000;
        GameEngine.levelScore = 0;

        // the view, then the actors (the Minotaur's search needs the window's size)
        viewW = GameEngine.screenWidth;
        viewH = GameEngine.screenHeight - BAR;
        screenCols = (viewW + TILE - 1) / TILE;
        screenRows = (viewH + TILE - 1) / TILE;
        // the search window reaches one tile beyond the view on every side; it may pass the map's
        // right and bottom edges, but the searches only step from open tiles and every map is walled
        searchCols = screenCols + 3;
        searchRows = screenRows + 3;
        // Actor.setGame must come before the actors' init. The hero's pixels are synced before
        // updateView, which reads his position.
        Actor.setGame(this);
        hero.syncPixelsToTile();
        updateView();
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor.actors[i].init();
        }
        for (int i = firstGhost; i < firstGhost + 4; i++) {
            Actor.actors[i].enabled = false;
        }
        if (hasMinotaur) {
            mino.changeState(26);
        }
        // Level music cycles through sounds 2, 3 and 4 by level number; respawn and the Minotaur's
        // departure restart the same sound.
        GameEngine.playSound(2 + n % 3, true);
    }

    // ===== Tiles =====

    public static boolean isBlocking(int tile, boolean forMonsters) {
        // Only the low six bits count, so the 0x40 and 0x80 flags never change blocking. Walls,
        // both gate tiles and closed doors stop everyone, while pits and tunnel mouths stop only
        // monsters.
        int k = tile & 0x3F;
        if (k == T_WALL || k == T_GATE || k == T_GATE_OPEN || k == T_DOOR) {
            return true;
        }
        return forMonsters && (k == T_PIT || k == 41 || k == 42);
    }

    // ===== Camera =====

    public static void setCamera(int fromX, int fromY, int toX, int toY, long time, boolean smooth) {
        // Positions are in 1/1024 px like camX, and camX jumps to the start at once. A time of 0
        // or less takes the default 600 ms pan.
        camFromX = fromX;
        camFromY = fromY;
        camToX = toX;
        camToY = toY;
        camX = fromX;
        camY = fromY;
        camTime = 0;
        camDuration = time > 0 ? (int) time : CAM_TIME;
        camSmooth = smooth;
    }

    // moves the camera on; true when it has arrived
    private static boolean moveCamera(int delta) {
        camTime += delta;
        if (camTime >= camDuration) {
            camX = camToX;
            camY = camToY;
            return true;
        }
        // Progress scaled to 0..1024; for example, 300 ms into a 600 ms pan gives 512.
        long p = ((long) camTime << 10) / camDuration; // 0..1024
        if (camSmooth) {
            // Fixed-point smoothstep, 3u² - 2u³ scaled by 1024. At a quarter of the time p drops
            // from 256 to 160, and at half it stays 512, so the pan eases in and out.
            p = p * p * (3072 - 2 * p) >> 20;
        }
        // The product is taken in long, since a distance in 1/1024 px multiplied by up to 1024 can
        // pass the int range.
        camX = camFromX + (int) ((camToX - camFromX) * p >> 10);
        camY = camFromY + (int) ((camToY - camFromY) * p >> 10);
        return false;
    }

    // the view's top-left from the hero (or the camera in state 30), kept inside the map
    private void updateView() {
        int cx;
        int cy;
        // In state 30 the camera's x is used as the centre unchanged, while its y gets the same
        // 18-pixel half tile the hero's centre gets on both axes.
        if (gameState == 30) {
            cx = camX >> 10;
            cy = (camY >> 10) + 18;
        } else {
            cx = Actor.player.mapX + 18;
            cy = Actor.player.mapY + 18;
        }
        viewX = cx - (viewW >> 1);
        viewY = cy - (viewH >> 1);
        // The right and bottom limits are applied before the left and top ones, so a map smaller
        // than the view is pinned to 0. With 4 columns (144 px) and a 176-pixel view, viewX
        // becomes -32, then 0.
        if (viewX > mapCols * TILE - viewW) {
            viewX = mapCols * TILE - viewW;
        }
        if (viewY > mapRows * TILE - viewH) {
            viewY = mapRows * TILE - viewH;
        }
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        viewCol = viewX / TILE;
        viewRow = viewY / TILE;
    }

    // ===== States =====

    public final void changeState(byte s) {
        switch (s) {
            case 9: // the hero is hit
                // Repeats are ignored, so the hit sound plays once per hit.
                if (gameState == 9) {
                    return;
                }
                GameEngine.playSound(6, false);
                break;
            case 10: // dead: respawn after a pause
                if (gameState == 10) {
                    return;
                }
                break;
            case 11: // the keys are in: open the gate
                gateOpen = true;
                // Only the low six bits change, so the flag bits of both gate tiles are kept.
                tiles[gateCol][gateRow] = (byte) ((tiles[gateCol][gateRow] & ~0x3F) | T_GATE_OPEN);
                tiles[gateCol + 1][gateRow] = (byte) ((tiles[gateCol + 1][gateRow] & ~0x3F) | T_GATE_OPEN);
                break;
            case 12: // level done
                if (gameState == 12) {
                    return;
                }
                levelDone();
                break;
            case 13: // paused
                // Pausing returns before stateTime is reset, so the paused state's timer resumes
                // where it stopped. A finished run cannot be paused.
                if (gameState == 13 || finished) {
                    return;
                }
                pausedState = gameState;
                keyFlags = 0;
                gameState = 13;
                return;
            case 20: // the last fight
                if (gameState == 20) {
                    return;
                }
                fightWon = false;
                keyFlags = 0;
                // A fight entered again keeps its remaining presses; only a spent count is
                // refilled to 10.
                if (fightPresses <= 0) {
                    fightPresses = 10;
                }
                break;
            case 30: // a door is shown
                // returnState keeps the state from before the first pan, so showing a second door
                // during a pan still returns there.
                if (gameState != 30) {
                    returnState = gameState;
                }
                phase = 1;
                break;
            default:
                break;
        }
        gameState = s;
        stateTime = 0;
    }

    private void levelDone() {
        int k = level;
        int next = k + 1;
        GameEngine.runScore += GameEngine.levelScore;
        GameEngine.levelScore = 0;
        // Levels map onto 8 bits as k * 8 / 19: levels 0 to 2 set bit 0, level 5 sets bit 2 and
        // level 18 sets bit 7. gameWon sets bit 8.
        GameEngine.unlockedExtras |= 1 << (k * 8 / 19);
        // The next level is capped at 19, so the stored and reloaded level never passes 19.
        if (next > 19) {
            next = 19;
        }
        if (GameEngine.highestLevel < next) {
            GameEngine.highestLevel = next;
        }
        GameEngine.savedScore = GameEngine.runScore;
        GameEngine.hasProgress = true;
        GameEngine.gameSaved = true;
        // update loads GameEngine.currentLevel 2000 ms into state 12, so setting it here picks the
        // level that follows.
        GameEngine.currentLevel = next;
        GameEngine.saveSettings(false);
        GameEngine.playSound(7, false);
        keyFlags = 0;
    }

    private void gameWon() {
        fightWon = true;
        // Restarting stateTime times the victory: fightFrame ends the run 3000 ms later, and a
        // fire press ends it any time after 1000 ms.
        stateTime = 0;
        GameEngine.runScore += GameEngine.levelScore;
        GameEngine.levelScore = 0;
        GameEngine.unlockedExtras |= 1 << 8;
        GameEngine.gameCompleted = true;
        GameEngine.hasProgress = true;
        GameEngine.gameSaved = true;
        GameEngine.showCredits = true;
        GameEngine.highestLevel = 19;
        GameEngine.savedScore = GameEngine.runScore;
        GameEngine.saveSettings(false);
        GameEngine.playSound(7, false);
        Actor p = Actor.player;
        p.animIndex = 41;
        p.frameTick = 0;
        Actor m = Actor.minotaur;
        // The Minotaur's animation becomes 7 when heading 3 and 6 otherwise, and the hero's
        // becomes 41 above.
        m.animIndex = m.heading == 3 ? 7 : 6;
        m.frameTick = 0;
    }

    private void endRun() {
        // finished makes this run once. From then on update and handleKey do nothing, and
        // setCommand(1) makes GameCanvas drop this screen for the name-entry menu.
        if (!finished) {
            finished = true;
            host.setCommand(1);
        }
    }

    // the hero back at the start or the last checkpoint
    private void respawn() {
        Actor p = Actor.player;
        p.tileX = respawnCol;
        p.tileY = respawnRow;
        p.syncPixelsToTile();
        p.enabled = true;
        p.active = true;
        // Switching back to heroSheet also stops the shake offsets, which render applies only to
        // heroSheetAlt.
        p.animations = heroSheet;
        p.changeState(0);
        p.frameTick = 0;
        p.frameIndex = 0;
        Actor.cooldown = 2000; // a moment's grace after coming back
        clearTimers();
        lostInStone = false;

        Actor m = Actor.minotaur;
        // The Minotaur goes back to its start hidden, inactive and disabled, with its state
        // assigned directly. Only a level with an 'N' sets it going again through state 26.
        m.state = 21;
        m.active = false;
        m.enabled = false;
        m.visible = false;
        m.heading = -1;
        m.nextHeading = -1;
        m.tileX = minoCol;
        m.tileY = minoRow;
        m.syncPixelsToTile();
        Actor.minoLeaving = false;
        minoShown = false;
        if (hasMinotaur) {
            m.changeState(26);
        }
        gameState = 0;
        phase = 0;
        stateTime = 0;
        GameEngine.playSound(2 + level % 3, true);
    }

    // no potion, stone or key left over
    private static void clearTimers() {
        // slowTimer is cleared before endSpeedPotion, which reads it to pick the speed, so the
        // hero ends at normal speed.
        slowTimer = 0;
        endSpeedPotion();
        freezeTimer = 0;
        stoneTime = 0;
        stonePresses = 0;
        shakeX = 0;
        shakeY = 0;
        keyFlags = 0;
    }

    // the speed potion is over
    public static void endSpeedPotion() {
        speedTimer = 0;
        // A slow potion that is still running keeps the slow speed.
        Actor.currentSpeed = slowTimer > 0 ? Actor.slowSpeed : Actor.normalSpeed;
        // With trailOn false, the next moveGhosts call refills the trail from the hero's current
        // position.
        trailOn = false;
        if (Actor.actors != null) {
            for (int i = firstGhost; i < firstGhost + 4 && i < Actor.actors.length; i++) {
                Actor.actors[i].enabled = false;
            }
        }
    }

    // ===== Frame =====

    public final void update() {
        if (finished) {
            return;
        }
        int ft = host.frameTime;
        randomBits = random.nextLong();
        // Game time scales with GameEngine.speed and is capped at 60 ms. A 33 ms frame gives 33 at
        // speed 1, and 66, cut to 60, at speed 5.
        int delta = ft * (GameEngine.speed + 3) / 4;
        if (delta > 60) {
            delta = 60;
        }
        if (gameState != 13) {
            stateTime += ft;
        }
        switch (gameState) {
            case 13: // paused
                return;
            case 10: // dead
                // respawn sets gameState back to 0 itself.
                if (stateTime > 1200) {
                    respawn();
                }
                break;
            case 11: // the gate opens
                if (stateTime > 1500) {
                    // The gate state always hands back to state 0, whatever state came before it.
                    gameState = 0;
                    stateTime = 0;
                    keyFlags = 0;
                }
                break;
            case 12: // level done
                if (stateTime > 2000) {
                    // levelDone already advanced currentLevel, so this loads the following level
                    // and resets all its state.
                    loadLevel(GameEngine.currentLevel);
                }
                break;
            case 20: // the last fight
                fightFrame(delta);
                break;
            case 30: // a door is shown
                // Phase 1 pans to the door and phase 3 pans back. Arriving at the end of phase 1
                // holds in phase 2, and arriving at the end of phase 3 restores the saved state.
                // Actors keep moving during the pan.
                if (phase == 1 || phase == 3) {
                    if (moveCamera(delta)) {
                        if (phase == 1) {
                            phase = 2;
                            stateTime = 0;
                        } else {
                            phase = 0;
                            gameState = returnState;
                            stateTime = 0;
                        }
                    }
                }
                updateView();
                Actor.updateActors(delta);
                break;
            // Any state not listed, including 9, runs a full play frame.
            default: // 0..9: playing, or the hero is hit
                playFrame(delta);
                break;
        }
        updateView();
    }

    private void playFrame(int delta) {
        Actor p = Actor.player;
        if (titleTime > 0) {
            titleTime -= delta;
        }
        // timers
        if (speedTimer > 0) {
            speedTimer -= delta;
            if (speedTimer <= 0) {
                endSpeedPotion();
            }
        }
        // While slow is active it forces slowSpeed every frame. When it runs out, normal speed
        // returns only if no speed potion is running.
        if (slowTimer > 0) {
            slowTimer -= delta;
            if (slowTimer <= 0) {
                slowTimer = 0;
                if (speedTimer <= 0) {
                    Actor.currentSpeed = Actor.normalSpeed;
                }
            } else {
                Actor.currentSpeed = Actor.slowSpeed;
            }
        }
        if (freezeTimer > 0) {
            freezeTimer -= delta;
            if (freezeTimer < 0) {
                freezeTimer = 0;
            }
        }
        if (!checkpointShown) {
            checkpointTime += delta;
            if (checkpointTime > 1500) {
                checkpointShown = true;
            }
        }
        // the stone hero is lost when nobody frees him in time
        if (p.state == 13 && gameState < 9) {
            stoneTime -= delta;
            if (stoneTime <= 0) {
                stoneTime = 0;
                lostInStone = true;
                p.changeState(14);
                Actor.playEvent(-1, p.mapX, p.mapY);
            }
        }

        // Snapshots taken before the actors move. A timer that grew during updateActors was
        // restarted there, and this frame treats that as a new potion.
        int lastEvent = speedTimer;
        int lastPenalty = slowTimer;
        boolean minoWas = Actor.minotaur.enabled;
        updateView();
        Actor.updateActors(delta);

        // the latest potion wins
        if (speedTimer > lastEvent) {
            // If both timers grow in one frame, speed wins: slowTimer is zeroed here, so the slow
            // check below cannot pass.
            slowTimer = 0;
            startTrail();
        }
        if (slowTimer > lastPenalty) {
            if (speedTimer > 0) {
                endSpeedPotion();
            }
            Actor.currentSpeed = Actor.slowSpeed;
        }
        if (speedTimer > 0) {
            moveGhosts();
        }
        // music when the Minotaur comes and goes
        if (Actor.minotaur.enabled && !minoWas && !Actor.minoLeaving && gameState < 9) {
            GameEngine.playSound(5, false);
            minoShown = true;
        } else if (!Actor.minotaur.enabled && minoShown && gameState < 9) {
            minoShown = false;
            GameEngine.playSound(2 + level % 3, true);
        }
    }

    private void startTrail() {
        Actor p = Actor.player;
        // Every slot starts at the hero, so all four ghosts appear on him and spread out as new
        // points are stored.
        for (int i = 0; i < trailX.length; i++) {
            trailX[i] = p.mapX;
            trailY[i] = p.mapY;
            trailAnim[i] = p.animIndex;
            trailFrame[i] = p.frameIndex;
        }
        trailPos = 0;
        trailOn = true;
    }

    // the ghosts follow the hero's trail
    private void moveGhosts() {
        Actor p = Actor.player;
        if (!trailOn) {
            startTrail();
        }
        int dx = p.mapX - trailX[trailPos];
        int dy = p.mapY - trailY[trailPos];
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // A new point is stored only after 6 px of Manhattan movement, so standing still never
        // fills the ring with copies of one spot.
        if (dx + dy >= GHOST_STEP) {
            trailPos = (trailPos + 1) % trailX.length;
            trailX[trailPos] = p.mapX;
            trailY[trailPos] = p.mapY;
        }
        // The newest slot's animation is refreshed every frame, even when no new point is stored.
        trailAnim[trailPos] = p.animIndex;
        trailFrame[trailPos] = p.frameIndex;
        for (int i = 0; i < 4; i++) {
            Actor g = Actor.actors[firstGhost + i];
            // Ghost i reads 2(i+1) slots behind the newest, so the ghosts are at least 12, 24, 36
            // and 48 px back along the path. Adding 32 keeps the index positive: trailPos 1 and
            // ghost 3 give (1 - 8 + 32) % 16 = 9.
            int k = (trailPos - 2 * (i + 1) + 2 * trailX.length) % trailX.length;
            g.mapX = trailX[k];
            g.mapY = trailY[k];
            // Taking the tile from the centre, (mapX + 18) / 36, rounds to the nearest tile.
            g.tileX = (g.mapX + 18) / TILE;
            g.tileY = (g.mapY + 18) / TILE;
            g.animIndex = trailAnim[k];
            g.frameIndex = trailFrame[k];
        }
    }

    private void fightFrame(int delta) {
        Actor p = Actor.player;
        Actor m = Actor.minotaur;
        p.frameTick += delta;
        m.frameTick += delta;
        if (!fightWon) {
            // Before the win, the Minotaur uses animation 8 + heading, or 6 when it has no
            // heading.
            m.animIndex = m.heading >= 0 ? 8 + m.heading : 6;
        } else if (stateTime > 3000) {
            endRun();
            return;
        }
        if (p.animations != null) {
            p.frameIndex = p.animations.getFrame(p.animIndex, p.frameTick);
        }
        if (m.animations != null) {
            // frameTick % 800 loops the Minotaur's animation every 800 ms, while the hero's tick
            // keeps growing.
            m.frameIndex = m.animations.getFrame(m.animIndex, m.frameTick % 800);
        }
    }

    // ===== Keys =====

    public final void handleKey(int key) {
        if (finished) {
            return;
        }
        // Keys are MIDP game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), plus 32 and 128,
        // which GameCanvas makes from key codes -6 and -7. While paused, fire or 32 resumes and
        // 128 ends the run.
        if (gameState == 13) {
            if (key == 8 || key == 32) {
                gameState = pausedState;
            } else if (key == 128) {
                endRun();
            }
            return;
        }
        if (key == 32 || key == 128) {
            // Either of 32 and 128 pauses, except after the fight is won.
            if (gameState != 20 || !fightWon) {
                changeState((byte) 13);
            }
            return;
        }
        if (gameState == 20) {
            if (key == 8) {
                if (fightWon) {
                    if (stateTime > 1000) {
                        endRun();
                    }
                } else {
                    // Each fire press in the fight costs one press, sets the hero's animation to
                    // 13 + heading and vibrates for 100 ms.
                    fightPresses--;
                    Actor p = Actor.player;
                    if (p.heading >= 0) {
                        p.animIndex = 13 + p.heading;
                    }
                    p.frameTick = 0;
                    GameCanvas.vibrate(100);
                    if (fightPresses <= 0) {
                        fightPresses = 0;
                        gameWon();
                    }
                }
            }
            return;
        }
        // The other states from 9 up ignore all keys.
        if (gameState >= 9) {
            return;
        }
        // Keys only set bits here. keyFlags is cleared by state changes and clearTimers.
        switch (key) {
            case 1:
                keyFlags |= 1;
                break;
            case 6:
                keyFlags |= 2;
                break;
            case 5:
                keyFlags |= 4;
                break;
            case 2:
                keyFlags |= 8;
                break;
            case 8:
                keyFlags |= 0x10;
                break;
            default:
                break;
        }
    }

    // ===== Drawing =====

    public final void render(Graphics g) {
        int w = GameEngine.screenWidth;
        int h = GameEngine.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);

        // tiles
        g.setClip(0, BAR, w, viewH);
        // The visible tile range, clamped to the map. viewX 50 on a 176-pixel view gives columns 1
        // to (50 + 175) / 36 = 6.
        int c0 = viewX / TILE;
        int r0 = viewY / TILE;
        int c1 = (viewX + viewW - 1) / TILE;
        int r1 = (viewY + viewH - 1) / TILE;
        if (c1 >= mapCols) {
            c1 = mapCols - 1;
        }
        if (r1 >= mapRows) {
            r1 = mapRows - 1;
        }
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                drawTile(g, c, r, c * TILE - viewX, r * TILE - viewY + BAR);
            }
        }

        // actors: traps, statues and doors, then Medusa and the Minotaur, the ghosts, the hero
        Actor[] all = Actor.actors;
        // Pass 0 draws every actor except kinds 1 and 21, and pass 1 draws those two, so they
        // appear on top. Index 0, the hero, is left for last.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 1; i < firstGhost; i++) {
                Actor a = all[i];
                boolean mover = a.kind == 1 || a.kind == 21;
                if (mover == (pass == 1)) {
                    drawActor(g, a, 0, 0);
                }
            }
        }
        if (speedTimer > 0) {
            // Ghosts are drawn farthest first, so the nearest one, at firstGhost, ends up on top.
            for (int i = firstGhost + 3; i >= firstGhost; i--) {
                drawActor(g, all[i], 0, 0);
            }
        }
        Actor p = Actor.player;
        if (p.animations == heroSheetAlt) {
            drawActor(g, p, shakeX, shakeY);
        } else {
            drawActor(g, p, 0, 0);
        }
        g.setClip(0, 0, w, h);

        drawStatus(g, w);
        drawMessages(g, w);
        g.setClip(0, 0, w, h);
    }

    private void drawActor(Graphics g, Actor a, int dx, int dy) {
        if (!a.active || !a.enabled) {
            return;
        }
        int x = a.mapX - viewX + dx;
        int y = a.mapY - viewY + BAR + dy;
        // Actors more than 72 px above or left of the view, or more than 36 px below or right of
        // it, are skipped.
        if (x < -72 || x > viewW + 36 || y < BAR - 72 || y > BAR + viewH + 36) {
            return;
        }
        a.animations.drawSequence(g, x, y, a.animIndex, a.frameIndex);
    }

    private static final int[] KEY_COLOURS = {0xffd700, 0xd0d0e0, 0xff3030, 0x30d050};

    private static void drawTile(Graphics g, int c, int r, int x, int y) {
        // The byte is sign-extended when widened, which leaves both bit 0x80 and the low six bits
        // in place for the masks below.
        int t = tiles[c][r];
        int k = t & 0x3F;
        // walls and the gate
        if (k == T_WALL) {
            g.setColor(0x7a6a4a);
            g.fillRect(x, y, TILE, TILE);
            g.setColor(0x5a4a32);
            g.drawRect(x, y, TILE - 1, TILE - 1);
            return;
        }
        if (k == T_GATE || k == T_GATE_OPEN) {
            g.setColor(k == T_GATE ? 0x8b1a1a : 0x1a5a2a);
            g.fillRect(x, y, TILE, TILE);
            g.setColor(k == T_GATE ? 0x2a0a0a : 0x60e080);
            for (int i = 4; i < TILE; i += 8) {
                // A closed gate gets full-height bars, an open one only 8-pixel stubs along its
                // bottom.
                g.fillRect(x + i, y + (k == T_GATE ? 0 : 28), 3, k == T_GATE ? TILE : 8);
            }
            return;
        }
        // floor
        g.setColor(0x4e4030);
        g.fillRect(x, y, TILE, TILE);
        if ((t & 0x80) != 0) {
            // Medusa's track: a band towards each neighbouring track tile
            g.setColor(0x3a5a3a);
            g.fillRect(x + 14, y + 14, 8, 8);
            // Neighbours are checked only inside the map, so an edge tile draws no band outward.
            if (c > 0 && (tiles[c - 1][r] & 0x80) != 0) {
                g.fillRect(x, y + 14, 18, 8);
            }
            if (c < mapCols - 1 && (tiles[c + 1][r] & 0x80) != 0) {
                g.fillRect(x + 18, y + 14, 18, 8);
            }
            if (r > 0 && (tiles[c][r - 1] & 0x80) != 0) {
                g.fillRect(x + 14, y, 8, 18);
            }
            if (r < mapRows - 1 && (tiles[c][r + 1] & 0x80) != 0) {
                g.fillRect(x + 14, y + 18, 8, 18);
            }
        }
        switch (k) {
            case T_DOOR: // door closed
                g.setColor(0x8b5a2b);
                g.fillRect(x + 2, y + 2, TILE - 4, TILE - 4);
                break;
            case 16: // door open
                g.setColor(0x8b5a2b);
                g.fillRect(x, y, 4, TILE);
                g.fillRect(x + TILE - 4, y, 4, TILE);
                break;
            case T_COIN:
                g.setColor(0xffd700);
                g.fillArc(x + 12, y + 12, 12, 12, 0, 360);
                break;
            case 33: // speed
            case 34: // slow
            case 35: // freeze
                g.setColor(k == 33 ? 0xff4040 : k == 34 ? 0x4060ff : 0x80f0ff);
                g.fillRect(x + 13, y + 14, 10, 12);
                g.fillRect(x + 16, y + 9, 4, 5);
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                g.setColor(KEY_COLOURS[k - 36]);
                g.fillArc(x + 6, y + 12, 12, 12, 0, 360);
                g.fillRect(x + 16, y + 16, 14, 4);
                g.fillRect(x + 26, y + 20, 3, 5);
                break;
            case T_PIT:
                g.setColor(0x000000);
                g.fillRect(x + 4, y + 4, TILE - 8, TILE - 8);
                break;
            case 41: // tunnel mouth, entered heading right
                g.setColor(0x101010);
                g.fillArc(x + 14, y + 4, 32, 28, 90, 180);
                break;
            case 42: // tunnel mouth, entered heading left
                g.setColor(0x101010);
                g.fillArc(x - 10, y + 4, 32, 28, 270, 180);
                break;
            case 43: // checkpoint
                // The checkpoint that is the current respawn tile is drawn white; all others are
                // blue.
                g.setColor(c == respawnCol && r == respawnRow ? 0xffffff : 0x3080ff);
                g.fillRect(x + 12, y + 6, 3, 24);
                g.fillTriangle(x + 15, y + 6, x + 27, y + 11, x + 15, y + 16);
                break;
            case T_SWITCH: // switch, the door is closed
            case 45: // switch, the door is open
                g.setColor(k == T_SWITCH ? 0xc03030 : 0x30c030);
                g.fillRect(x + 10, y + 10, 16, 16);
                g.setColor(0x202020);
                g.drawRect(x + 10, y + 10, 15, 15);
                break;
            default:
                break;
        }
    }

    private static String txt(int id) {
        String s = GameEngine.getText(id);
        // An unknown id becomes "", so appending it to a StringBuffer adds nothing rather than
        // "null".
        return s == null ? "" : s;
    }

    private static void text(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        GameEngine.drawText(g, s, x, y, anchor);
        // Restores the full-screen clip after each string, so later drawing does not depend on the
        // clip drawText leaves.
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    private void drawStatus(Graphics g, int w) {
        g.setColor(0x201810);
        g.fillRect(0, 0, w, BAR);
        g.setColor(0x806040);
        g.drawLine(0, BAR - 1, w, BAR - 1);
        GameEngine.setFont(0);
        // Centres a line of font 0 within the 14-pixel bar.
        int y = (BAR - GameEngine.lineHeight) >> 1;
        // The level is shown counting from 1.
        text(g, new StringBuffer(txt(14)).append(level + 1).toString(), 3, y, 0);
        text(g, Integer.toString(GameEngine.runScore + GameEngine.levelScore), w - 3, y, 2);
        // the keys held
        int kx = (w >> 1) - 22;
        for (int i = 0; i < 4; i++) {
            g.setColor(KEY_COLOURS[i]);
            if (keyHeld[i]) {
                g.fillRect(kx + i * 12, 3, 8, 8);
            } else {
                g.drawRect(kx + i * 12, 3, 7, 7);
            }
        }
    }

    // a box with one or two lines in the middle of the view
    private static void box(Graphics g, String a, String b) {
        int w = GameEngine.screenWidth;
        GameEngine.setFont(1);
        int lh = GameEngine.lineHeight;
        int lines = b == null ? 1 : 2;
        // The box is one or two lines of font 1 plus 10 px of padding, centred vertically in the
        // view below the bar.
        int bh = lh * lines + 10;
        int y = BAR + (viewH - bh) / 2;
        g.setClip(0, 0, w, GameEngine.screenHeight);
        g.setColor(0x201810);
        g.fillRect(6, y, w - 12, bh);
        g.setColor(0xc09050);
        g.drawRect(6, y, w - 13, bh - 1);
        text(g, a, w >> 1, y + 5, 1);
        if (b != null) {
            GameEngine.setFont(0);
            // The second line uses font 0 and is centred vertically within the second font-1 line
            // slot.
            text(g, b, w >> 1, y + 5 + lh + (lh - GameEngine.lineHeight) / 2, 1);
        }
    }

    private void drawMessages(Graphics g, int w) {
        switch (gameState) {
            // Each listed state returns, so the messages below appear only in the remaining states
            // under 9.
            case 13:
                box(g, txt(3), txt(7));
                host.drawSoftKeys(g, 5, 2);
                return;
            case 11:
                box(g, txt(31), null);
                return;
            case 12:
                box(g, txt(25), new StringBuffer(txt(50)).append(": ")
                        .append(GameEngine.runScore + GameEngine.levelScore).toString());
                return;
            case 20:
                if (fightWon) {
                    box(g, txt(33), null);
                } else {
                    box(g, txt(32), Integer.toString(fightPresses));
                }
                return;
            case 9:
            case 10:
                if (lostInStone) {
                    box(g, txt(34), null);
                }
                return;
            default:
                break;
        }
        if (gameState >= 9) {
            return;
        }
        // The stone strip at the bottom takes priority over the level title, which in turn takes
        // priority over the checkpoint message.
        if (Actor.player.state == 13) {
            GameEngine.setFont(0);
            g.setColor(0x201810);
            g.fillRect(0, BAR + viewH - GameEngine.lineHeight - 6, w, GameEngine.lineHeight + 6);
            text(g, txt(26), w >> 1, BAR + viewH - GameEngine.lineHeight - 3, 1);
        } else if (titleTime > 0) {
            box(g, new StringBuffer(txt(14)).append(level + 1).toString(), txt(20));
        } else if (!checkpointShown) {
            box(g, txt(29), null);
        }
    }
}
