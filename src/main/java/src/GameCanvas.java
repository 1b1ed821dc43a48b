package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the program's start and screen manager: logo, menus, help/credits, the game
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int[] nameLetters = new int[6]; //name entry: index into letters, one per place
    public static int nameCursor;
    public static char[] letters; //0 is the blank (shown as '_'), then 'A'..'Z', '0'..'9'
    public static int footerOffset = 4; //footer title's bottom, up from the screen's bottom
    private static int footerHeight;

    public int frameTime; //ms since the last frame
    public int rightIcon, leftIcon; //soft-key icons of the menu (right, left)
    public GameScreen menu;
    public GameScreen2 game;

    private static final int FRAME_MS = 33;
    private static final int MAX_FRAME = 100;
    private static final int LOGO_MS = 2000;
    private static final int SCROLL_SPEED = 28; //px a second of help and credits

    private MainMIDlet midlet;
    private Thread thread;
    private volatile boolean running;
    private boolean quitting; //exitGame from the frame thread: quit once the frame is done
    private final Object lock = new Object(); //frame step, paint and pause take turns
    private Image logo, soft;
    private int logoTime;
    private String scrollText; //help or credits being shown, else null
    private int scrollTitle, scrollTime, scrollDelay, scrollAnchor;
    private boolean scrollStart, scrollDone; //start with the first line at the top; scrolled out
    private int[] keys = new int[8]; //keys from the event thread, taken one a frame
    private int keyHead, keyCount;

    static {
        // 37 = the blank, 26 letters and 10 digits: 'A' at 1, '0' at 27.
        letters = new char[37];
        letters[0] = ' ';
        for (int i = 0; i < 26; i++) {
            letters[1 + i] = (char) ('A' + i);
        }
        for (int i = 0; i < 10; i++) {
            letters[27 + i] = (char) ('0' + i);
        }
    }

    public GameCanvas(MainMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        instance = this;
        GameEngine.init(this);
        GameEngine.ready = true;
        logo = GameEngine.loadImage(GameEngine.logoName, 0);
        GameEngine.playSound(0, false);
        // Set before the thread starts, so the loop's first check passes.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    // ===== Frame loop =====

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            int t = (int) (now - last);
            // Elapsed time is kept to 0..100 ms, so a stall or the clock going back moves the game
            // at most one 100 ms step.
            if (t > MAX_FRAME) t = MAX_FRAME;
            if (t < 0) t = 0;
            last = now;
            GameEngine.updateSound();
            // paint takes the same lock on the event thread, so it never draws a half-done step.
            synchronized (lock) {
                frameTime = t;
                try {
                    step();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // quit runs outside the lock, once the frame's step has finished.
            if (quitting) {
                quit();
                return;
            }
            repaint();
            // Waits for paint, which needs the lock; calling this while holding the lock would
            // deadlock.
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                // Sleeps out the rest of 33 ms but at least 5: a 10 ms frame sleeps 23, a 30 ms
                // frame 5.
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    // one frame: a key, then the current screen moves on
    private void step() {
        // One key per frame; the rest wait in the queue.
        int key = nextKey();
        if (game != null) {
            if (key != 0) game.handleKey(key);
            // handleKey can end the run, and setCommand(1) sets game to null on this same thread.
            if (game != null) game.update();
        } else if (scrollText != null) {
            scrollTime += frameTime;
            if (key != 0 || scrollDone) backToMenu();
        } else if (menu != null) {
            if (key != 0) menu.handleKey(key);
        } else {
            logoTime += frameTime;
            if (key != 0 || logoTime >= LOGO_MS) {
                logo = null;
                menu = new GameScreen(this, 0);
                menu.started = true;
                GameEngine.playSound(1, true);
            }
        }
    }

    private void backToMenu() {
        scrollText = null;
        // An existing menu is kept as it was.
        if (menu == null) {
            menu = new GameScreen(this, 0);
            menu.started = true;
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            try {
                if (game != null) {
                    game.render(g);
                } else if (scrollText != null) {
                    drawScroll(g);
                } else if (menu != null) {
                    menu.render(g);
                } else {
                    g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    if (logo != null) {
                        g.drawImage(logo, GameEngine.halfWidth, GameEngine.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // help or credits scrolling upwards; back to the menu once scrolled out
    private void drawScroll(Graphics g) {
        GameEngine.clearScreen(g, 0);
        GameEngine.drawBorder(g);
        fillFooter(g, 0xad2622);
        GameEngine.setFont(0);
        GameEngine.drawText(g, GameEngine.getText(scrollTitle), GameEngine.halfWidth, GameEngine.screenHeight - footerOffset, 9);
        int top = 4;
        int h = GameEngine.screenHeight - footerHeight - top - 2;
        int t = scrollTime - scrollDelay;
        // Offset in px: after the delay, 28 px a second, so 500 ms gives 14 px; help adds h.
        int pos = (scrollStart ? h : 0) + (t > 0 ? t * SCROLL_SPEED / 1000 : 0);
        if (GameEngine.drawScrollingText(g, scrollText, 6, top, GameEngine.screenWidth - 12, h, pos, scrollAnchor)) {
            scrollDone = true; //the frame thread goes back to the menu
        }
        GameEngine.setFont(GameEngine.initialFontIndex);
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        drawSoftKeys(g, -1, 4);
    }

    // ===== Keys =====

    protected void keyPressed(int code) {
        int key;
        // The soft keys become 32 and 128, values no getGameAction result has.
        if (code == -6) {
            key = 32;
        } else if (code == -7) {
            key = 128;
        } else {
            try {
                // getGameAction throws for a code that is no key; such keys are dropped.
                key = getGameAction(code);
            } catch (Exception e) {
                key = 0;
            }
        }
        if (key == 0) return;
        synchronized (keys) {
            // When 8 keys wait, new presses are dropped, not old ones; head 6 with 3 waiting
            // writes slot 1.
            if (keyCount < keys.length) {
                keys[(keyHead + keyCount) % keys.length] = key;
                keyCount++;
            }
        }
    }

    private int nextKey() {
        synchronized (keys) {
            if (keyCount == 0) return 0;
            int key = keys[keyHead];
            keyHead = (keyHead + 1) % keys.length;
            keyCount--;
            return key;
        }
    }

    // ===== Commands from the screens =====

    public void setCommand(int cmd) {
        // Also called from the frame thread inside step; the lock is reentrant.
        synchronized (lock) {
            switch (cmd) {
                case 128: //start a game at level GameEngine.currentLevel
                    GameEngine.stopSound();
                    scrollText = null;
                    game = new GameScreen2(this);
                    break;
                case 65: //help
                    // 93 and 94 lie past the 93 short texts, so both are long texts.
                    showText(93, 77, true);
                    break;
                case 66: //credits
                    showText(94, 17, false);
                    break;
                case 1: //the run is over: name entry, then scores, then the menu
                    game = null;
                    scrollText = null;
                    menu = new GameScreen(this, 1);
                    menu.started = true;
                    GameEngine.playSound(1, true);
                    break;
                default:
                    break;
            }
        }
    }

    // help starts with its first lines shown (read them first), credits roll in from below
    private void showText(int id, int title, boolean help) {
        scrollText = GameEngine.getText(id);
        // Without the text, scrollText stays null and the menu remains.
        if (scrollText == null) return;
        scrollTitle = title;
        scrollTime = 0;
        scrollDone = false;
        scrollStart = help;
        scrollDelay = help ? 3000 : 0;
        scrollAnchor = help ? 0 : 1;
    }

    public void pauseGame() {
        synchronized (lock) {
            if (game != null) {
                game.changeState((byte) 13);
            }
        }
    }

    public void exitGame() {
        // From the frame thread only a flag is set; quit then runs after the step, outside the
        // lock. Other threads quit at once.
        if (Thread.currentThread() == thread && running) {
            quitting = true; //the loop quits once this frame is done
            return;
        }
        quit();
    }

    private void quit() {
        // The loop ends after its current pass.
        running = false;
        quitting = false;
        GameEngine.releaseSound();
        midlet.destroyApp(true);
    }

    // ===== Drawing helpers =====

    // soft-key icons (SOFT: 12x12 each, icon i at x = 12 * i), -1 = none
    public void drawSoftKeys(Graphics g, int left, int right) {
        if (soft == null) {
            soft = GameEngine.loadImage("SOFT", 0);
            // Without SOFT nothing is drawn; loading is tried again on the next call.
            if (soft == null) return;
        }
        int y = GameEngine.screenHeight - 14;
        if (left >= 0) {
            g.setClip(2, y, 12, 12);
            // The sheet is shifted so icon i lands in the 12x12 clip: icon 4 at x 2 draws the
            // sheet at -46.
            g.drawImage(soft, 2 - 12 * left, y, 0);
        }
        if (right >= 0) {
            int x = GameEngine.screenWidth - 14;
            g.setClip(x, y, 12, 12);
            g.drawImage(soft, x - 12 * right, y, 0);
        }
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    // fills the footer strip (the title's line of the small font)
    public static void fillFooter(Graphics g, int colour) {
        // Measured once with font 0; the caller's font is restored.
        if (footerHeight == 0) {
            int font = GameEngine.currentFont;
            GameEngine.setFont(0);
            footerHeight = GameEngine.lineHeight + footerOffset + 3;
            GameEngine.setFont(font);
        }
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        g.setColor(colour);
        g.fillRect(0, GameEngine.screenHeight - footerHeight, GameEngine.screenWidth, footerHeight);
    }

    public static void vibrate(int ms) {
        if (!GameEngine.vibrationEnabled || instance == null) return;
        try {
            // Vibration failures are ignored.
            Display.getDisplay(instance.midlet).vibrate(ms);
        } catch (Exception e) {
        }
    }
}
