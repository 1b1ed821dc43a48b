package minotaur;

import static minotaur.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The packed data as the game reads it, and the end of a run: name entry and the score table.
public class DataTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Test
    public void bothLanguagesHaveEveryTextInGlyphsOfBothFonts() {
        byte[][] widths = (byte[][]) get("GameEngine", "glyphWidths");
        for (int lang = 0; lang < 2; lang++) {
            call("GameEngine", "loadLanguage", lang);
            assertEquals(lang == 0 ? "Play" : "Spielen", call("GameEngine", "getText", 10));
            for (int id = 1; id <= 94; id++) {
                String text = (String) call("GameEngine", "getText", id);
                assertNotNull("text " + id, text);
                for (char c : text.toCharArray()) {
                    // A newline breaks the line and has no glyph.
                    if (c == '\n') continue;
                    // Any text may be drawn in either font, so every character needs a nonzero
                    // width in both.
                    assertTrue("glyph '" + c + "' of text " + id, widths[0][c] > 0 && widths[1][c] > 0);
                }
            }
        }
        // Leaves the first language loaded for the other tests.
        call("GameEngine", "loadLanguage", 0);
    }

    // one-line texts fit where they are drawn on the 176 px screen: the big font in the message box
    // (x 6 to 169) and in name entry (inside the border), menu items with their arrows; the small
    // font's second lines of the box and the stone message across the screen
    @Test
    public void oneLineTextsFitWhereTheyAreDrawn() {
        // The three arrays run in parallel: group k is measured in font[k] and must fit in room[k]
        // pixels.
        int[][] ids = {{3, 25, 29, 31, 32, 33, 34}, {2, 40},
            {4, 5, 6, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 39, 43, 45, 62, 63, 77,
                81, 82, 83, 84, 85, 86, 87, 88, 89, 91},
            {7, 20}, {26}};
        int[] font = {1, 1, 1, 0, 0};
        int[] room = {160, 168, 176, 160, 176};
        synchronized (get(canvas(), "lock")) { // the game's own measure, between frames
            for (int lang = 0; lang < 2; lang++) {
                call("GameEngine", "loadLanguage", lang);
                for (int k = 0; k < ids.length; k++) {
                    call("GameEngine", "setFont", font[k]);
                    for (int id : ids[k]) {
                        // Menu items are measured with the "< " and " >" arrows drawn around them,
                        // so the arrows count against the 176 px.
                        String text = (k == 2 ? "< " : "") + call("GameEngine", "getText", id) + (k == 2 ? " >" : "");
                        int w = (Integer) call("GameEngine", "measureWidth", text);
                        assertTrue(text + " is " + w + " px wide", w <= room[k]);
                    }
                }
            }
            // Restores the first language so later tests see the English texts.
            call("GameEngine", "loadLanguage", 0);
        }
    }

    // the coins of levels 1 to 4 lead into the score table (its last place has 2000), the game's to its top (6000)
    @Test
    public void coinsReachTheScoreTable() {
        int points = 0;
        for (int n = 0; n < 20; n++) {
            for (String row : ((String) call("GameScreen2", "levelText", n)).split("\n")) {
                // Only rows starting with '#' are counted, and each 'o' in them is worth 10
                // points; for example, "#o..o" adds 20.
                if (row.startsWith("#")) points += 10 * (row.length() - row.replace("o", "").length());
            }
            // n is zero-based, so n == 3 checks the total after level 4.
            if (n == 3) assertTrue(points + " points in levels 1 to 4", points > 2500);
        }
        assertTrue(points + " points in the game", points > 6000);
    }

    @Test
    public void sequencesLoopOrStopOnTheirLastFrame() {
        Object sheet = newSprite("HERO");
        int[] duration = (int[]) get(sheet, "duration");
        assertEquals(42, duration.length);
        // walking loops back to its first frame, the dead pose stays on frame 13
        assertEquals(0, call(sheet, "getFrame", 0, duration[0]));
        // Five times its duration after sequence 31 starts, the sequence still shows frame 13, so
        // it stops instead of looping.
        assertEquals(13, call(sheet, "getFrame", 31, duration[31] * 5));
        assertEquals(8, ((int[]) get(newSprite("MEDU"), "duration")).length);
        assertEquals(13, ((int[]) get(newSprite("MINO"), "duration")).length);
        assertEquals(12, ((int[]) get(newSprite("TRAP"), "duration")).length);
    }

    static Object newSprite(String name) {
        try {
            return cls("AnimatedSprite").getConstructor(String.class, int.class).newInstance(name, 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aFinishedRunEntersANameIntoTheScoreTableThenCredits() throws Exception {
        set("GameEngine", "runScore", 4000);
        set("GameEngine", "levelScore", 500);
        set("GameEngine", "showCredits", true); // the game was won
        call(canvas(), "setCommand", 1);
        Object menu = get(canvas(), "menu");
        assertEquals(1, num(menu, "mode"));
        // Name entry ignores keys until delayTicks runs down, so keys sent earlier would be lost.
        waitFor("name entry to take keys", () -> num(menu, "delayTicks") <= 0, 3000);
        keys(DOWN, DOWN, RIGHT, UP); // "B", then the last character, '9'
        key(SOFT1);
        String[][] table = (String[][]) get("GameEngine", "scoreTable");
        assertEquals("B9    ", table[2][0]); // 4500 ranks below 6000 and 5000
        // 4500 is runScore 4000 plus levelScore 500.
        assertEquals("4500", table[2][1]);
        assertEquals("Comet", table[3][0]);
        waitFor("the score table to take keys", () -> num(menu, "delayTicks") <= 0, 3000);
        key(SOFT1);
        waitFor("the credits", () -> call("GameEngine", "getText", 94).equals(get(canvas(), "scrollText")), 3000);
        assertFalse((Boolean) get("GameEngine", "showCredits"));
    }
}
