package minotaur;

import static minotaur.Phone.*;

// In-game helpers for the level tests (game classes only by reflection).
final class Play {
    static Object game() { return get(canvas(), "game"); }
    static Object menu() { return get(canvas(), "menu"); }
    static Object hero() { return get("Actor", "player"); }
    static int state() { return num("GameScreen2", "gameState"); }
    static int eng(String f) { return num("GameEngine", f); }
    static int gs(String f) { return num("GameScreen2", f); }
    /**
     * Only the low 6 bits are the tile number. tiles is indexed by column, then row.
     */
    static int tile(int c, int r) { return ((byte[][]) get("GameScreen2", "tiles"))[c][r] & 0x3F; }
    static int[] xy(Object a) { return new int[]{num(a, "pixelX"), num(a, "pixelY")}; }

    static Object actor(int kind) {
        // Returns the first actor of that kind, or null if there is none.
        for (Object a : (Object[]) get("Actor", "actors")) if (num(a, "kind") == kind) return a;
        return null;
    }

    // starts level n as the game's own command does
    static void start(int n) throws Exception {
        set("GameEngine", "currentLevel", n);
        // Command 128 starts the level in currentLevel. Waits up to 5 s for play state 0.
        call(canvas(), "setCommand", 128);
        waitFor("level " + n, () -> game() != null && state() == 0, 5000);
    }

    // setup: the hero stands still on tile c,r (between frames)
    static void put(int c, int r) {
        // Under the canvas lock, so no frame sees the hero half moved.
        synchronized (get(canvas(), "lock")) {
            Object h = hero();
            set(h, "tileX", c);
            set(h, "tileY", r);
            call(h, "syncPixelsToTile");
            // keyFlags is cleared so no earlier key keeps him moving.
            call(h, "changeState", 0);
            set("GameScreen2", "keyFlags", 0);
        }
    }

    // setup: the Minotaur stands on tile c,r and has just found the hero
    static void chase(int c, int r) {
        synchronized (get(canvas(), "lock")) {
            Object m = get("Actor", "minotaur");
            set(m, "tileX", c);
            set(m, "tileY", r);
            call(m, "syncPixelsToTile");
            set(m, "active", true);
            call(m, "changeState", 24);
        }
    }

    static void waitState(int s, long ms) throws Exception {
        waitFor("gameState " + s, () -> state() == s, ms);
    }

    // from name entry through the score table to the main menu
    static void skipScores() throws Exception {
        waitFor("name entry", () -> game() == null && num(menu(), "mode") == 1, 3000);
        // Two screens, name entry (mode 1) then the table (mode 2), and each waits out its delay
        // before SOFT1.
        for (int m = 1; m <= 2; m++) {
            waitFor("mode " + m, () -> num(menu(), "delayTicks") <= 0, 3000);
            key(SOFT1);
        }
        waitFor("the main menu", () -> num(menu(), "mode") == 0, 3000);
    }
}
