/*
 * Drives the menu canvas with keys and reads its screen, selection and item ids by reflection;
 * tests run in name order and home() resets the menu to screen 0 before each one. press waits
 * until no game runs and the menu's transition, scroll and delay counters are idle, so each key
 * acts on a settled screen, and choose builds on it by stepping RIGHT until the wanted text id is
 * selected. ExitTest and ExitDisabledTest reuse choose and press to reach the exit entry.
 */
package minotaur;

import static minotaur.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menus, driven by keys as a user would; each test starts on the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    static Object menu() { return get(canvas(), "menu"); }

    /**
     * The selected entry's text id: menuItems is indexed by the current screen, then by the
     * selection within that screen.
     */
    static int item() {
        Object m = menu();
        return ((int[][]) get(m, "menuItems"))[num(m, "screen")][num(m, "selection")];
    }

    // a menu key once the menu stands still
    static void press(int code) throws Exception {
        waitFor("the menu to stand still", () -> get(canvas(), "game") == null && num(menu(), "transition") == 0
                && num(menu(), "scrollDir") == 0 && num(menu(), "delayTicks") <= 0, 5000);
        key(code);
    }

    // RIGHT until the item with this text id, then FIRE
    static void choose(int textId) throws Exception {
        // At most ten RIGHT presses, so an id missing from the screen fails the assert instead of
        // looping.
        for (int i = 0; i < 10 && item() != textId; i++) press(RIGHT);
        assertEquals(textId, item());
        press(FIRE);
    }

    static int screen() throws Exception {
        // press(0) is used for its wait; the screen read after it is the settled one.
        press(0); // waits for the menu
        return num(menu(), "screen");
    }

    @Before
    public void home() throws Exception {
        set(canvas(), "game", null);
        Object m = menu();
        for (String f : new String[]{"screen", "selection", "lastScreen", "lastSelection", "mode"}) set(m, f, 0);
        call(m, "initScreen", 0);
        waitFor("the main menu", () -> num(menu(), "transition") == 0, 5000);
    }

    @Test
    public void a_newPlayerPlaysAfterChoosingDifficulty() throws Exception {
        choose(10);
        assertEquals(6, screen());
        // Text 10 leads to screen 6 when there is no progress; one LEFT from Normal selects Easy,
        // so difficulty reads 0.
        press(LEFT); // Easy (the list starts on Normal)
        press(FIRE);
        waitFor("a game", () -> get(canvas(), "game") != null, 3000);
        assertEquals(0, num("GameEngine", "difficulty"));
        assertEquals(0, num("GameEngine", "currentLevel"));
    }

    @Test
    public void b_progressOffersContinueAndNewGameAsksToReset() throws Exception {
        set("GameEngine", "hasProgress", true);
        set("GameEngine", "highestLevel", 3);
        // initScreen runs again so the main menu is rebuilt with the progress just set.
        call(menu(), "initScreen", 0);
        choose(10);
        assertEquals(1, screen());
        // With progress, screen 1 opens on Continue, id 43.
        assertEquals(43, item()); // Continue first
        choose(13);
        assertEquals(8, screen()); // "Start again? Progress is lost."
        // Confirming on screen 8 clears highestLevel and hasProgress, then moves on to screen 6.
        press(FIRE);
        assertEquals(6, screen()); // on to the difficulty
        assertEquals(0, num("GameEngine", "highestLevel"));
        assertFalse((Boolean) get("GameEngine", "hasProgress"));
    }

    @Test
    public void c_levelListStartsTheChosenLevel() throws Exception {
        set("GameEngine", "hasProgress", true);
        set("GameEngine", "highestLevel", 4);
        call(menu(), "initScreen", 0);
        choose(62);
        assertEquals(7, screen());
        press(RIGHT);
        press(RIGHT);
        // Two RIGHT presses from the first entry pick level 2 when highestLevel is 4, and
        // levelPicked becomes 1.
        press(FIRE);
        waitFor("a game", () -> get(canvas(), "game") != null, 3000);
        assertEquals(2, num("GameEngine", "currentLevel"));
        assertEquals(1, num("GameEngine", "levelPicked"));
    }

    @Test
    public void d_extrasShowNothingYetThenEachUnlockedPicture() throws Exception {
        set("GameEngine", "unlockedExtras", 0);
        call(menu(), "initScreen", 0);
        choose(63);
        assertEquals(2, screen());
        assertEquals(91, item());
        assertEquals(0, num(menu(), "faceId"));
        // With nothing unlocked the screen holds only item 91 with faceId 0, yet its text must
        // still draw something.
        assertTrue(drawsPicture()); // the "nothing yet" text

        set("GameEngine", "unlockedExtras", 0x1ff);
        home();
        choose(63);
        // With all nine bits of 0x1ff set, items 81 to 89 follow in order, each with the same
        // faceId, and RIGHT then FIRE moves on to the next picture.
        for (int face = 81; face <= 89; face++) {
            assertEquals(face, item());
            assertEquals(face, num(menu(), "faceId"));
            assertTrue("picture " + face, drawsPicture());
            press(RIGHT);
            press(FIRE);
        }
    }

    // renders the extras screen and looks for anything but black in its picture area
    static boolean drawsPicture() {
        // Renders into a 176x220 image and reads a 176x150 block from row 20; alpha is masked off,
        // so only a pixel with some colour counts and an all-black block returns false.
        Image img = Image.createImage(176, 220);
        Graphics g = img.getGraphics();
        call(menu(), "render", g);
        int[] rgb = new int[176 * 150];
        img.getRGB(rgb, 0, 176, 0, 20, 176, 150);
        for (int p : rgb) if ((p & 0xffffff) != 0) return true;
        return false;
    }

    @Test
    public void e_optionsAreKeptAfterARestart() throws Exception {
        choose(11);
        assertEquals(3, screen());
        choose(22); // game speed
        // titleIds is indexed by the settled screen number and must hold 22 for the speed list.
        assertEquals(22, ((int[]) get(menu(), "titleIds"))[screen()]); // its footer title
        press(RIGHT);
        press(RIGHT);
        press(FIRE); // speed 3 (the list starts on the current one, 1)
        assertEquals(3, num("GameEngine", "speed"));
        choose(16); // sound off -> on
        choose(19); // vibration off -> on
        choose(39); // language
        choose(24); // Deutsch
        // Choosing Deutsch reloads the texts at once, so getText(10) already returns the German
        // word.
        assertEquals("Spielen", call("GameEngine", "getText", 10));

        // what the next start reads from the record store
        set("GameEngine", "speed", 0);
        set("GameEngine", "soundEnabled", false);
        set("GameEngine", "vibrationEnabled", false);
        set("GameEngine", "language", 0);
        // The fields were reset in memory first, so these values can only come from what the menu
        // saved.
        call("GameEngine", "loadSettings");
        assertEquals(3, num("GameEngine", "speed"));
        assertTrue((Boolean) get("GameEngine", "soundEnabled"));
        assertTrue((Boolean) get("GameEngine", "vibrationEnabled"));
        assertEquals(1, num("GameEngine", "language"));
        // Restores language 0 and sound off for the tests that follow.
        call("GameEngine", "loadLanguage", 0);
        set("GameEngine", "soundEnabled", false);
    }

    @Test
    public void f_highScoresThenBack() throws Exception {
        choose(45);
        // Text 45 opens the score table in mode 2, whose row 2 names Comet.
        assertEquals(2, num(menu(), "mode"));
        assertEquals("Comet", ((String[][]) get("GameEngine", "scoreTable"))[2][0]);
        // SOFT1 is sent only after delayTicks has run out; it then returns to mode 0 and screen 0.
        waitFor("the table", () -> num(menu(), "delayTicks") <= 0, 3000);
        key(SOFT1);
        assertEquals(0, num(menu(), "mode"));
        assertEquals(0, screen());
    }

    @Test
    public void g_helpAndAboutScrollAndReturn() throws Exception {
        // For 77 and 12 the shown scrollText must equal text 93 or 94 respectively, and FIRE
        // closes it.
        for (int id : new int[]{77, 12}) {
            home();
            choose(id);
            waitFor("the text", () -> get(canvas(), "scrollText") != null, 3000);
            assertEquals(call("GameEngine", "getText", id == 77 ? 93 : 94), get(canvas(), "scrollText"));
            key(FIRE);
            waitFor("the menu", () -> get(canvas(), "scrollText") == null, 3000);
        }
    }

    @Test
    public void h_rightSoftKeyGoesBackAScreen() throws Exception {
        choose(11);
        assertEquals(3, screen());
        choose(39);
        assertEquals(4, screen());
        // SOFT2 goes back one screen at a time: 4 to 3, then 3 to 0.
        press(SOFT2);
        assertEquals(3, screen());
        press(SOFT2);
        assertEquals(0, screen());
    }
}
