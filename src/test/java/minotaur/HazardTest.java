/*
 * Drives the running MIDlet through hazards on single levels: each test starts a level with
 * Play.start, places the hero (put) or the chasing Minotaur (chase) while holding the canvas lock,
 * sends keys through Phone.key, then polls game fields by reflection until a gameState or actor
 * state shows up or a timeout fails the test. The phone is booted once for the class and every
 * test restarts a level, so tests share the emulator and the static game classes but not a level
 * in progress. Tile coordinates and state numbers are read straight from the game's own level data
 * and fields.
 */
package minotaur;

import static minotaur.Phone.*;
import static minotaur.Play.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Medusa, deaths and the checkpoint, doors, tunnels, potions, pause.
public class HazardTest {
    /**
     * Boots the emulator once and waits for the main menu; Play.start(n) needs the GameCanvas
     * instance that leaves behind.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    /**
     * Shared setup for both stone tests: level 1, the hero placed at 9,9, then up to 5 s for his
     * state to become 13, which the wait names stone, because Medusa must come along her track and
     * gaze first.
     */
    static void stoned() throws Exception {
        start(1);
        put(9, 9); // on Medusa's track, ahead of her
        waitFor("stone", () -> num(hero(), "state") == 13, 5000);
    }

    @Test
    public void medusaStonesAndFirePressesFree() throws Exception {
        stoned();
        Object m = actor(1);
        // stonePresses is read only after Medusa has left state 30; it must then be 10, and the
        // loop below presses FIRE exactly that many times.
        waitFor("the gaze's end", () -> num(m, "state") != 30, 3000);
        assertEquals(10, gs("stonePresses"));
        for (int i = 0; i < 10; i++) key(FIRE);
        waitFor("free", () -> num(hero(), "state") != 13, 2000);
        // Free means the hero's state is 0 or 1 again while gameState stays 0, so play goes on
        // from the same spot.
        assertTrue(num(hero(), "state") <= 1);
        assertEquals(0, state());
    }

    @Test
    public void stoneHeroIsLostWhenTimeRunsOut() throws Exception {
        stoned();
        // With no presses the stone hero is lost: gameState passes through 9 and back to 0, and he
        // reappears on 7,1.
        waitState(9, 6000);
        waitState(0, 6000);
        assertArrayEquals(new int[]{7, 1}, new int[]{num(hero(), "tileX"), num(hero(), "tileY")});
    }

    @Test
    public void pitAndTrapKillAndHeComesBackAtTheCheckpoint() throws Exception {
        start(2);
        put(10, 7);
        key(LEFT); // onto the checkpoint
        // The checkpoint counts as taken once respawnCol and respawnRow read 9,7 and the hero has
        // stopped in state 0, so the next key starts a fresh step.
        waitFor("checkpoint", () -> gs("respawnCol") == 9 && gs("respawnRow") == 7 && num(hero(), "state") == 0, 3000);
        key(RIGHT); // into the pit
        // A pit death shows as gameState 10, then play resumes at 0 with the hero on the
        // checkpoint tile 9,7.
        waitState(10, 5000);
        waitState(0, 3000);
        assertEquals(9, num(hero(), "tileX"));
        assertEquals(7, num(hero(), "tileY"));
        // The trap run waits until Actor.cooldown has fallen to zero, so the second death is not
        // attempted during the grace the wait names.
        waitFor("grace over", () -> num("Actor", "cooldown") <= 0, 3000);
        put(10, 5);
        key(LEFT); // into the trap at 8,5
        // The trap death passes through gameState 9 instead of 10, yet it also brings the hero
        // back to 9,7.
        waitState(9, 3000);
        waitState(0, 5000);
        assertEquals(9, num(hero(), "tileX"));
        assertEquals(7, num(hero(), "tileY"));
    }

    @Test
    public void minotaurKillsAndHeComesBackAtTheStart() throws Exception {
        start(4);
        int[] walk = {DOWN, LEFT, DOWN, RIGHT, UP, RIGHT};
        long end = System.currentTimeMillis() + 30000;
        // Repeats a six-key walk, one key every 400 ms while gameState is 0, until Actor.lastEvent
        // reads 21 or 30 s pass; i modulo the walk length cycles the pattern.
        for (int i = 0; num("Actor", "lastEvent") != 21 && System.currentTimeMillis() < end; i++) {
            if (state() == 0) key(walk[i % walk.length]);
            sleep(400);
        }
        // Checked separately because the loop also ends on the 30 s timeout.
        assertEquals(21, num("Actor", "lastEvent"));
        waitState(10, 5000);
        waitState(0, 3000);
        assertArrayEquals(new int[]{7, 1}, new int[]{num(hero(), "tileX"), num(hero(), "tileY")});
    }

    // after a kill the Minotaur leaves the view, also from its top-left corner and from a pocket
    static void minotaurKillsAt(int level, int c, int r, int minoCol, int minoRow, int[] back) throws Exception {
        // The Minotaur is placed already chasing, so the kill comes within 5 s; back is the
        // expected respawn tile as a {col, row} pair.
        start(level);
        put(c, r);
        chase(minoCol, minoRow);
        waitFor("the Minotaur's kill", () -> num("Actor", "lastEvent") == 21, 5000);
        waitState(10, 5000);
        waitState(0, 3000);
        assertArrayEquals(back, new int[]{num(hero(), "tileX"), num(hero(), "tileY")});
    }

    @Test
    public void minotaurLeavesTheTopLeftCorner() throws Exception {
        minotaurKillsAt(4, 3, 3, 3, 5, new int[]{7, 1});
    }

    @Test
    public void minotaurLeavesThePocket() throws Exception {
        // On level 12 the respawn is 5,1, not the 7,1 of level 4, so the start tile comes from the
        // level.
        minotaurKillsAt(12, 16, 13, 15, 15, new int[]{5, 1});
    }

    // his search runs in the scrolled view's window: from 9,1 down to the hero at 10,3, not round by 11,1
    @Test
    public void minotaurTakesTheShortWay() throws Exception {
        start(8);
        put(10, 3);
        // The chase begins only once viewCol reads 8, which fixes the window the search sees.
        waitFor("the view on the hero", () -> gs("viewCol") == 8, 2000);
        chase(9, 1);
        // Minotaur state 22 is taken as the point where his path stands in cameFrom.
        waitFor("his way", () -> num(get("Actor", "minotaur"), "state") == 22, 2000);
        int[] from = (int[]) get("Actor", "cameFrom");
        int steps = 0;
        // Follows cameFrom from targetIndex until goalIndex, counting links; for example 9,1 to
        // 9,2 to 9,3 to 10,3 makes 3 steps, and any route round by 11,1 needs more.
        for (int i = num("Actor", "targetIndex"); i != num("Actor", "goalIndex"); i = from[i]) steps++;
        assertEquals(3, steps);
    }

    @Test
    public void switchOpensDoorWhileTheCameraShowsIt() throws Exception {
        start(3);
        // Tile 4,7 must read 15 before the switch and 16 after it.
        assertEquals(15, tile(4, 7));
        put(7, 1);
        key(LEFT); // over the switch at 5,1
        StringBuilder phases = new StringBuilder();
        long end = System.currentTimeMillis() + 8000;
        // Samples every 10 ms for at most 8 s, appending GameScreen2.phase only while gameState is
        // 30 and only when it differs from the last digit kept; the loop ends once something was
        // recorded and gameState has left 30, so phases 1, 2, 3 give "123" however many samples
        // each lasts.
        while (System.currentTimeMillis() < end && (phases.length() == 0 || state() == 30)) {
            int p = gs("phase");
            if (state() == 30 && (phases.length() == 0 || phases.charAt(phases.length() - 1) != '0' + p)) {
                phases.append(p);
            }
            sleep(10);
        }
        assertEquals("123", phases.toString());
        assertEquals(16, tile(4, 7));
        assertEquals(0, state());
    }

    @Test
    public void tunnelCarriesHimToThePairedMouth() throws Exception {
        start(3);
        put(5, 11);
        key(LEFT); // into the mouth at 1,11
        waitFor("the mouth at 8,13", () -> num(hero(), "tileX") == 8 && num(hero(), "tileY") == 13, 4000);
    }

    @Test
    public void potionsActOnSpeedAndMedusa() throws Exception {
        start(11);
        put(9, 5);
        key(RIGHT);
        // The fast potion must set Actor.currentSpeed to 144 and start speedTimer.
        waitFor("fast", () -> num("Actor", "currentSpeed") == 144 && gs("speedTimer") > 0, 3000);
        put(14, 7);
        key(LEFT);
        waitFor("slow", () -> num("Actor", "currentSpeed") == num("Actor", "slowSpeed"), 3000);
        // The slow potion taken afterwards leaves speedTimer at 0, so only the latest speed effect
        // remains.
        assertEquals("the latest potion wins", 0, gs("speedTimer"));
        // The freeze part restarts on level 1, where actor(1) is the Medusa of the stone tests.
        start(1);
        put(5, 11);
        key(RIGHT);
        waitFor("freeze", () -> gs("freezeTimer") > 0, 3000);
        int[] at = xy(actor(1));
        sleep(500);
        // Medusa's pixel position may not change during 500 ms while the freeze runs, and
        // freezeTimer must already read below 10000.
        assertArrayEquals(at, xy(actor(1)));
        assertTrue(gs("freezeTimer") < 10000);
    }

    @Test
    public void pauseStopsEverythingAndSoft2EndsTheRun() throws Exception {
        start(0);
        put(6, 5);
        key(RIGHT); // over the checkpoint at 8,5: its timer runs
        waitFor("checkpoint", () -> gs("checkpointTime") > 0, 3000);
        // SOFT1 pauses into gameState 13; during 500 ms neither the hero's pixels nor
        // checkpointTime may change.
        key(SOFT1);
        assertEquals(13, state());
        int[] at = xy(hero());
        int t = gs("checkpointTime");
        sleep(500);
        assertArrayEquals(at, xy(hero()));
        assertEquals(t, gs("checkpointTime"));
        // FIRE resumes at once; the wait then needs checkpointTime to grow past t and pixelX to
        // move, so both timers and movement run again.
        key(FIRE);
        assertEquals(0, state());
        waitFor("moving on", () -> gs("checkpointTime") > t && num(hero(), "pixelX") != at[0], 2000);
        // Pausing again and pressing SOFT2 leaves the level: game becomes null and the menu
        // switches to mode 1, the name entry.
        key(SOFT1);
        key(SOFT2);
        waitFor("name entry", () -> game() == null && num(menu(), "mode") == 1, 3000);
    }

    @Test
    public void pitsAndTunnelMouthsBlockOnlyMonsters() {
        // Tile codes 40 to 42, and 40 with bit 0x80 set, must block when the second argument is
        // true and not when it is false; tile 1 blocks even with false, and 0x80 alone does not
        // block with true.
        for (int k : new int[]{40, 41, 42, 0x80 | 40}) {
            assertTrue(k + "", (Boolean) call("GameScreen2", "isBlocking", k, true));
            assertFalse(k + "", (Boolean) call("GameScreen2", "isBlocking", k, false));
        }
        assertTrue((Boolean) call("GameScreen2", "isBlocking", 1, false));
        assertFalse((Boolean) call("GameScreen2", "isBlocking", 0x80, true));
    }
}
