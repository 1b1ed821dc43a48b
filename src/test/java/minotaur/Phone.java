/*
 * Launches the MIDlet in MicroEmulator's headless runner inside the test JVM, writing a JAD with
 * the base attributes plus any extra lines, then sends key events and reads, writes or calls game
 * members by reflection. Game classes are loaded through the MIDlet's own class loader under the
 * src package, so get, set and call take a class name as a string for statics; midlet is filled in
 * by waitFor once the bridge reports a current MIDlet. Reflection failures surface as
 * RuntimeException and timed-out waits as AssertionError.
 */
package minotaur;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator (in this JVM), presses its keys and reads its state.
public final class Phone {
    /**
     * Negative key codes handed straight to keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /**
     * Set by waitFor, and cls needs it, so lookups by class name work only after a first waitFor
     * has found the MIDlet.
     */
    public static MIDlet midlet;

    // jadLines: extra JAD attributes, e.g. "GetMoreFun-Disable: true"
    public static void start(String... jadLines) throws Exception {
        // Rewritten on each start; FileWriter throws if the target directory does not exist.
        File jad = new File("target/test.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Minotaur\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Minotaur\n"
                + "MIDlet-1: Minotaur, , src.DRMMidlet\nGetMoreFun-Game0: http://localhost/minotaur/\n");
        for (String l : jadLines) w.write(l + "\n");
        w.close();
        // Options go in pairs of name and value; the last argument names the MIDlet class,
        // matching the MIDlet-1 line of the JAD.
        Headless.main(new String[]{"--quiet", "--rms", "memory", "--propertiesjad", jad.getPath(),
            "--appclasspath", "target/classes", "src.DRMMidlet"});
        // every start shows the logo first, then the main menu
        waitFor("the logo", () -> canvas() != null && get(canvas(), "logo") != null && get(canvas(), "menu") == null, 8000);
        waitFor("the menu", () -> get(canvas(), "menu") != null && get(canvas(), "logo") == null, 8000);
    }

    public static Object canvas() { return get("GameCanvas", "instance"); }

    // presses and releases a key, then lets a few frames run
    public static void key(int code) {
        // Press and release go out back to back as one tap; the 250 ms sleep gives the game frames
        // to act before the next call.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(250);
    }

    public static void keys(int... codes) { for (int c : codes) key(c); }

    public static Class<?> cls(String name) {
        try {
            // Loading through the MIDlet's loader yields the classes the running game uses, so
            // static fields read here are its live state.
            return midlet.getClass().getClassLoader().loadClass("src." + name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // a static field of a game class, or a field of an object
    public static Object get(Object owner, String field) {
        try {
            // A String owner names a class and selects a static field with a null receiver; any
            // other object is searched from its runtime class upward.
            Class<?> c = owner instanceof String ? cls((String) owner) : owner.getClass();
            Field f = findField(c, field);
            return f.get(owner instanceof String ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int num(Object owner, String field) { return ((Number) get(owner, field)).intValue(); }

    public static void set(Object owner, String field, Object value) {
        try {
            Class<?> c = owner instanceof String ? cls((String) owner) : owner.getClass();
            findField(c, field).set(owner instanceof String ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // calls a method by name (the first of that name and argument count)
    public static Object call(Object owner, String name, Object... args) {
        try {
            Class<?> c = owner instanceof String ? cls((String) owner) : owner.getClass();
            // Only methods declared by the class itself are searched, not inherited ones, and
            // overloads are told apart by argument count alone.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks from c up through its superclasses and returns the first declared field of that name,
     * so a subclass field hides one of the same name above it.
     */
    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Check { boolean ok() throws Exception; }

    public static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // The MIDlet becomes current some time after Headless starts; checks are skipped until
            // then, so no check runs before cls can resolve classes.
            if (midlet == null) midlet = MIDletBridge.getCurrentMIDlet();
            // The check comes before the deadline test, so a condition already true returns even
            // with ms of 0; otherwise it is polled every 50 ms.
            if (midlet != null && check.ok()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            // An interruption only ends the sleep early; nothing is rethrown.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
