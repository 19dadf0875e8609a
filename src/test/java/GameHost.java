import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Hosts MyMIDlet in-process in MicroEmulator 2.0.4 (headless, 320x240 device, in-memory RMS).
 * Game classes live in MicroEmulator's MIDlet class loader: never use GameScreen etc. directly
 * in a test (that would be a second, unrelated copy); go through the helpers below.
 * Paths: "GameScreen.gameState", "GameScreen.enemies[0].hp", "MyMIDlet.gameCanvas.canPaint".
 * Start once per test class (@BeforeClass); surefire gives each test class a new JVM.
 */
public final class GameHost {
    /**
     * Each press holds for KEY_MS and then waits KEY_MS, so a key takes about 300 ms.
     */
    public static final int KEY_MS = 150;
    private static MIDlet midlet;

    private GameHost() { }

    /** Starts MyMIDlet headless on a 320x240 screen and waits for MyMIDlet.gameCanvas; extra MicroEmulator args go before the MIDlet name. */
    public static synchronized MIDlet start(String... extraArgs) throws InterruptedException {
        // Later calls return the running MIDlet, so one emulator serves the whole class.
        if (midlet != null) return midlet;
        // Example: with no extras, the five base options come first and "MyMIDlet" last at index
        // 5; extras go in between.
        final String[] args = new String[extraArgs.length + 6];
        String[] base = {"--logCallLocation", "false", "--resizableDevice", "320", "240"};
        System.arraycopy(base, 0, args, 0, 5);
        System.arraycopy(extraArgs, 0, args, 5, extraArgs.length);
        args[args.length - 1] = "MyMIDlet";
        Thread t = new Thread(() -> Headless.main(args), "microemu-headless");
        // Daemon, so the emulator thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        waitUntil(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet(); // the launcher MIDlet comes first
            return m != null && m.getClass().getName().equals("MyMIDlet");
        }, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitUntil(() -> get("MyMIDlet.gameCanvas") != null, 20000); // set at the end of startApp
        return midlet;
    }

    /** Ends the game loop (GameScreen.threadRunning = false; the game's destroyApp does not), destroyApp(true), dispose. */
    public static synchronized void stop() {
        if (midlet == null) return;
        // The loop flag is cleared before disposing; a missing flag is ignored so dispose still
        // runs.
        try { set("GameScreen.threadRunning", false); } catch (RuntimeException e) { /* no such flag */ }
        try { Common.dispose(); } catch (Throwable e) { e.printStackTrace(); }
        // This is cleared so start can launch again.
        midlet = null;
    }

    public static MIDlet midlet() { if (midlet == null) throw new IllegalStateException("GameHost.start() first"); return midlet; }

    /** A game class as the running game sees it. */
    public static Class<?> cls(String name) {
        // Loaded and initialised through the MIDlet's own loader, so its statics are the ones the
        // game uses.
        try { return Class.forName(name, true, midlet().getClass().getClassLoader()); }
        catch (ClassNotFoundException e) { throw new IllegalArgumentException(e); }
    }

    /** The game canvas (MyMIDlet.gameCanvas). */
    public static Object canvas() {
        Object c = get("MyMIDlet.gameCanvas");
        if (c == null) throw new IllegalStateException("MyMIDlet.gameCanvas is null");
        return c;
    }

    /** "Class.field[.field|[i]]..." read, starting from a static field. */
    public static Object get(String path) { int d = path.indexOf('.'); return walk(cls(path.substring(0, d)), null, path.substring(d + 1), false, null); }
    /** "field[.field|[i]]..." read, starting from an object (or array). */
    public static Object get(Object root, String path) { return walk(root.getClass(), root, path, false, null); }
    public static void set(String path, Object value) { int d = path.indexOf('.'); walk(cls(path.substring(0, d)), null, path.substring(d + 1), true, value); }
    public static void set(Object root, String path, Object value) { walk(root.getClass(), root, path, true, value); }
    public static int getInt(String path) { return ((Number) get(path)).intValue(); }

    private static Object walk(Class<?> c, Object o, String path, boolean write, Object value) {
        // Index steps become their own parts, so "enemies[0].hp" splits into "enemies", "[0]" and
        // "hp". A leading "[" gives an empty first part, which is skipped.
        String[] parts = path.replace("[", ".[").split("\\.");
        try {
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.isEmpty()) continue;
                boolean last = i == parts.length - 1;
                if (p.startsWith("[")) {
                    int idx = Integer.parseInt(p.substring(1, p.length() - 1));
                    // Only the final step is written; every earlier step is read.
                    if (last && write) { Array.set(o, idx, value); return null; }
                    o = Array.get(o, idx);
                } else {
                    // The first step reads a static field with a null target. After that, fields
                    // are looked up on the runtime class of the current value.
                    Field f = field(o != null ? o.getClass() : c, p);
                    if (last && write) { f.set(o, value); return null; }
                    o = f.get(o);
                }
                // A null partway through names the step that failed, instead of failing later
                // without context.
                if (o == null && !last) throw new NullPointerException(path + ": null at " + p);
            }
            return o;
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private static Field field(Class<?> c, String name) {
        // The superclass chain is searched so inherited private fields are found; the nearest
        // declaring class wins.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try { Field f = k.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { /* up */ }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    /** Calls a static method: callStatic("GameScreen.resetGame", 1, true). */
    public static Object callStatic(String clsDotMethod, Object... args) {
        int d = clsDotMethod.indexOf('.');
        return invoke(cls(clsDotMethod.substring(0, d)), null, clsDotMethod.substring(d + 1), args);
    }

    /** Calls an instance method (any visibility, inherited too): call(canvas(), "keyPressed", -5). */
    public static Object call(Object target, String method, Object... args) { return invoke(target.getClass(), target, method, args); }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Overloads are told apart only by argument count here, and then by trying them.
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                // A null target matches only static methods, and a non-null one only instance
                // methods.
                if ((target == null) != Modifier.isStatic(m.getModifiers())) continue;
                try {
                    m.setAccessible(true);
                    // An IllegalArgumentException from invoke means the arguments did not fit this
                    // overload, so the search goes on.
                    return m.invoke(target, args);
                } catch (IllegalArgumentException e) { /* other overload */
                } catch (IllegalAccessException e) { throw new IllegalStateException(e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The method's own runtime exceptions and errors come out unchanged; checked
                    // ones are wrapped.
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    if (t instanceof Error) throw (Error) t;
                    throw new IllegalStateException(t);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + c.getName());
    }

    /** keyPressed on the canvas, hold KEY_MS, keyReleased, wait KEY_MS. */
    public static void press(int code) throws InterruptedException { hold(code, KEY_MS); Thread.sleep(KEY_MS); }

    /**
     * This blocks the caller for ms between the two key calls.
     */
    public static void hold(int code, long ms) throws InterruptedException {
        Object c = canvas();
        call(c, "keyPressed", code);
        Thread.sleep(ms);
        call(c, "keyReleased", code);
    }

    /** Waits for play (gameState 4) with the loop past the frame that set it: initScene runs after gameState is set. */
    public static void waitPlay(long timeoutMs) throws InterruptedException {
        waitFor("GameScreen.gameState", 4, timeoutMs);
        // The second wait also needs the loop thread asleep in GameScreen.run while the state is
        // still 4, so the frame that set it has finished.
        waitUntil(() -> loopIdle() && getInt("GameScreen.gameState") == 4, timeoutMs);
    }

    /** The game loop's thread sleeps between frames (in GameScreen.run itself, not inside a frame). */
    private static boolean loopIdle() {
        for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
            int k = 0;
            while (k < s.length && s[k].getClassName().equals("java.lang.Thread")) k++;
            // k > 0 requires the thread to be inside Thread, and a GameScreen.run frame right
            // under it means it is idle between frames.
            if (k > 0 && k < s.length && s[k].getClassName().equals("GameScreen") && s[k].getMethodName().equals("run")) return true;
        }
        return false;
    }

    /** Polls every 20 ms; AssertionError on timeout. */
    public static void waitUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        // The condition is checked before the deadline, so one that already holds passes even with
        // a zero timeout; a timeout can overrun by one poll.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within " + timeoutMs + " ms");
            Thread.sleep(20);
        }
    }

    /** waitFor("GameScreen.gameState", 2, 5000): numbers compare by value (byte/short/int/long). */
    public static void waitFor(String path, Object expected, long timeoutMs) throws InterruptedException {
        try {
            waitUntil(() -> same(get(path), expected), timeoutMs);
        } catch (AssertionError e) {
            // The value in the message is read again at failure, so it can differ from the last
            // polled value.
            throw new AssertionError(path + " expected " + expected + " but was " + get(path) + " after " + timeoutMs + " ms");
        }
    }

    private static boolean same(Object a, Object b) {
        // Numbers compare as doubles, so a byte field holding 4 equals an Integer 4. Other values
        // use equals, and null matches only null.
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a == null ? b == null : a.equals(b);
    }

    /** Deletes every record store (headless RMS is in memory, so each JVM starts empty anyway). */
    public static void clearRms() { MIDletBridge.getRecordStoreManager().deleteStores(); }

    /**
     * A null listing becomes empty, so callers can use contains without a null check.
     */
    public static String[] rmsNames() { String[] n = MIDletBridge.getRecordStoreManager().listRecordStores(); return n == null ? new String[0] : n; }
}
