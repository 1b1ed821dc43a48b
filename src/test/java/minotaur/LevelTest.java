package minotaur;

import static minotaur.Phone.*;
import static minotaur.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A level played to its gate, the keys it needs, coins, Continue, the last fight.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    // on Easy two keys open the gate
    @Test
    public void a_levelPlayedToGateStartsTheNext() throws Exception {
        set("GameEngine", "difficulty", 0);
        start(0);
        put(1, 4);
        key(DOWN); // slides over keys 1 and 3
        // gameState 11 follows the key pickup, and on Easy the gate is then open.
        waitState(11, 4000);
        assertTrue((Boolean) get("GameScreen2", "gateOpen"));
        waitState(0, 3000);
        put(10, 1);
        key(LEFT); // along the row below the gate
        // From 10,1 the slide reaches the gate; gameState 12 marks the level done, with
        // currentLevel and highestLevel both 1.
        waitState(12, 4000);
        assertEquals(1, eng("currentLevel"));
        assertEquals(1, eng("highestLevel"));
        set("GameEngine", "highestLevel", 0);
        // highestLevel was zeroed in memory just before, so reading 1 after loadSettings shows it
        // came from the record store.
        call("GameEngine", "loadSettings");
        assertEquals("highest level saved", 1, eng("highestLevel"));
        assertTrue((Boolean) get("GameEngine", "hasProgress"));
        waitFor("level 1", () -> state() == 0 && gs("level") == 1, 4000);
    }

    @Test
    public void b_gateNeedsAllFourKeysOnNormal() throws Exception {
        set("GameEngine", "difficulty", 1);
        start(0);
        put(1, 4);
        key(DOWN);
        boolean[] held = (boolean[]) get("GameScreen2", "keyHeld");
        // keyHeld is fetched once and polled, which only works because reflection returns the
        // game's own array; keys 1 and 3 are indices 0 and 2.
        waitFor("keys 1 and 3", () -> held[0] && held[2], 5000);
        assertEquals(0, state());
        // On Normal those two keys leave gameState at 0 and the gate shut.
        assertFalse((Boolean) get("GameScreen2", "gateOpen"));
        put(13, 4);
        key(DOWN);
        // A second slide down from 13,4 brings gameState 11.
        waitState(11, 4000);
    }

    @Test
    public void c_coinRaisesTheScore() throws Exception {
        start(0);
        int coins = gs("coinCount");
        put(5, 3);
        key(LEFT);
        // One coin gives levelScore 10, clears tile 3,3 to 0 and lowers coinCount by one.
        waitFor("the coin", () -> eng("levelScore") == 10, 3000);
        assertEquals(0, tile(3, 3));
        assertEquals(coins - 1, gs("coinCount"));
    }

    // progress exists (setup): Continue starts the saved level with its score
    @Test
    public void d_continueStartsTheSavedLevel() throws Exception {
        set("GameEngine", "hasProgress", true);
        set("GameEngine", "gameCompleted", false);
        set("GameEngine", "highestLevel", 3);
        set("GameEngine", "savedScore", 40);
        // Stores level 3 and score 40 through saveSettings(false), so the Continue path below has
        // them to find.
        call("GameEngine", "saveSettings", false);
        start(0);
        // SOFT1 then SOFT2 leaves the running level through name entry; skipScores then walks to
        // the main menu.
        key(SOFT1);
        key(SOFT2);
        skipScores();
        MenuTest.press(FIRE); // Play
        MenuTest.press(FIRE); // Continue
        waitFor("level 3", () -> game() != null && state() == 0, 5000);
        assertEquals(3, gs("level"));
        assertEquals(40, eng("runScore"));
        // levelPicked 0 tells Continue apart from a level chosen in the list, where MenuTest
        // expects 1.
        assertEquals(0, eng("levelPicked"));
    }

    // level 19 with all four keys (setup): the Minotaur comes, fire presses win
    @Test
    public void e_lastFightWinsTheGame() throws Exception {
        start(19);
        boolean[] held = (boolean[]) get("GameScreen2", "keyHeld");
        // Marks all four keys held in the live array, so the fight can start without collecting
        // them.
        for (int i = 0; i < 4; i++) held[i] = true;
        long end = System.currentTimeMillis() + 20000;
        // Steps to and fro until gameState 20; any state of 9 or more on the way fails the test,
        // and the fight shares one 20 s limit.
        while (state() != 20) {
            assertTrue("no fight", System.currentTimeMillis() < end);
            assertTrue(state() < 9);
            key(num(hero(), "tileX") < 9 ? RIGHT : LEFT); // to and fro below the gate
        }
        while (!(Boolean) get("GameEngine", "gameCompleted")) {
            assertTrue("not won", System.currentTimeMillis() < end);
            key(FIRE);
        }
        // Winning also sets showCredits, and gameState stays 20 until name entry takes over.
        assertTrue((Boolean) get("GameEngine", "showCredits"));
        assertEquals(20, state());
        waitFor("name entry", () -> game() == null && num(menu(), "mode") == 1, 5000);
    }
}
