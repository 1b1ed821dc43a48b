package minotaur;

import static minotaur.Phone.*;

import org.junit.Test;

// The Get More Fun page quits by itself when its countdown (GetMoreFun-WaitTime) runs out.
public class ExitCountdownTest {
    @Test
    public void countdownQuits() throws Exception {
        // 1500 ms keeps the countdown well inside waitForTheEnd's 5 s limit.
        start("GetMoreFun-WaitTime: 1500");
        ExitTest.exitToGetMoreFun();
        ExitTest.waitForTheEnd();
    }
}
