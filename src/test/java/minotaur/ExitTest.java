package minotaur;

import static minotaur.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

// Exit: the Get More Fun page with its texts and picture; Enter offers the game's page, then the MIDlet ends.
public class ExitTest {
    /**
     * Walks the menu to Exit and returns the page once the display shows a drm.DRMCanvas, within 3
     * s.
     */
    static Object exitToGetMoreFun() throws Exception {
        MenuTest.choose(21);
        MenuTest.press(FIRE); // "Exit the game?" confirmed
        waitFor("the Get More Fun page", () -> current().getClass().getName().equals("drm.DRMCanvas"), 3000);
        return current();
    }

    static Object current() { return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent(); }

    /**
     * The end is quitRequested on the MIDlet, and the canvas singleton must then be cleared.
     */
    static void waitForTheEnd() throws Exception {
        waitFor("the MIDlet to end", () -> (Boolean) get(midlet, "quitRequested"), 5000);
        assertNull(get("GameCanvas", "instance"));
    }

    @Test
    public void enterOffersTheGamePageThenQuits() throws Exception {
        start();
        Object page = exitToGetMoreFun();
        waitFor("its texts", () -> get(page, "running").equals(true), 3000);
        assertEquals("Get More Fun", ((String[]) get(page, "text"))[6]);
        assertNotNull(((Object[]) get(page, "img"))[0]);
        assertEquals(11, num(page, "screen"));
        // a word wider than the page is broken inside itself, and every line keeps its text
        String body = "Get it: Donaudampfschifffahrtsgesellschaftskapitaensmuetzenabzeichen for you.";
        ((String[]) get(page, "text"))[10] = body;
        // Lays screen 11 out again so yofs covers the replaced text.
        call(page, "showScreen", 11);
        short[] yofs = (short[]) get(page, "yofs");
        StringBuilder shown = new StringBuilder();
        // yofs holds a start/end pair per line, so line l is body from yofs[2l] up to yofs[2l+1].
        // Spaces are dropped before comparing because breaks may eat them.
        for (int l = 0; l < num(page, "maxScroll"); l++) shown.append(body, yofs[2 * l], yofs[2 * l + 1]);
        assertEquals(body.replace(" ", ""), shown.toString().replace(" ", ""));
        key(FIRE);
        waitForTheEnd();
    }
}
