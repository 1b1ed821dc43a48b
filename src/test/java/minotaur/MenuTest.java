package minotaur;

import static minotaur.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The menus of a new player, driven by keys as a user would.
public class MenuTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Test
    public void logoThenMenuWithPlayFirst() throws Exception {
        Object menu = get(canvas(), "menu");
        assertEquals(0, num(menu, "screen"));
        assertEquals("Play", call("GameEngine", "getText", ((int[][]) get(menu, "menuItems"))[0][0]));
    }
}
