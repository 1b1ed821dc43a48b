package minotaur;

import static minotaur.Phone.*;

import org.junit.Test;

// GetMoreFun-Disable: true ends the MIDlet at once, with no page.
public class ExitDisabledTest {
    @Test
    public void disabledQuitsAtOnce() throws Exception {
        start("GetMoreFun-Disable: true");
        // Item 21 is Exit, and FIRE confirms it, as in ExitTest.exitToGetMoreFun.
        MenuTest.choose(21);
        MenuTest.press(FIRE);
        ExitTest.waitForTheEnd(); // well before the default 10 s countdown
    }
}
