import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts HG as the emulator does (headless) and reaches the running MIDlet's classes, keys,
 * screen and record stores. The MIDlet's classes live in the emulator's class loader, so they are
 * reached by reflection.
 */
final class Emulator
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static MIDlet midlet;

    private Emulator()
    {
    }

    /**
     * Starts the MIDlet (again, for a later start) and waits for the sound question, menu 14.
     */
    static void start(final String... options) throws Exception
    {
        final String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "HG";
        // The MIDlet current before the start is kept, so a restart waits for a new instance and
        // not the one still current.
        final MIDlet before = midlet;
        Headless.main(args);
        await("the sound question", () ->
        {
            final MIDlet current = MIDletBridge.getCurrentMIDlet();
            if ((current == null) || (current == before) || !current.getClass().getName().equals("HG"))
            {
                return false;
            }
            midlet = current;
            return ((Integer) get("HG", "currentMenu")) == 14;
        });
        // the loading step that opened the menu ends under the canvas's lock
        synchronized (canvas())
        {
            return;
        }
    }

    /**
     * Leaves as the Exit menu does (command 11): state 3, then destroyApp.
     */
    static void stop() throws Exception
    {
        // Only while the MIDlet this class started is still current, so a test that has already
        // left sends nothing.
        if (MIDletBridge.getCurrentMIDlet() == midlet)
        {
            call("HG", "menuCommand", 11, 0);
        }
    }

    /**
     * An instance field of one of the MIDlet's objects.
     */
    static Object member(final Object owner, final String name) throws Exception
    {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Class<?> type(final String name) throws Exception
    {
        // Loaded through the MIDlet's own class loader, so this is the running class whose statics
        // the MIDlet uses.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(final String owner, final String name) throws Exception
    {
        final Field field = type(owner).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(final String owner, final String name) throws Exception
    {
        // With null as the target only static fields can be read. Ints and booleans come back
        // boxed, hence the casts in getInt and getBoolean.
        return field(owner, name).get(null);
    }

    static int getInt(final String owner, final String name) throws Exception
    {
        return ((Integer) get(owner, name)).intValue();
    }

    static boolean getBoolean(final String owner, final String name) throws Exception
    {
        return ((Boolean) get(owner, name)).booleanValue();
    }

    static void set(final String owner, final String name, final Object value) throws Exception
    {
        field(owner, name).set(null, value);
    }

    /**
     * Calls a static method by name; the arguments are ints, booleans or strings.
     */
    static Object call(final String owner, final String name, final Object... args) throws Exception
    {
        for (Method method : type(owner).getDeclaredMethods())
        {
            // Only the name and the argument count are matched; of two methods alike in both,
            // whichever getDeclaredMethods lists first is called.
            if (method.getName().equals(name) && (method.getParameterTypes().length == args.length))
            {
                method.setAccessible(true);
                // The call holds the canvas lock, so it does not run in the middle of a frame's
                // key handling, loading or paint.
                synchronized (canvas())
                {
                    return method.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object canvas() throws Exception
    {
        return get("HG", "gameCanvas");
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Presses and releases a key, then waits until the canvas thread has handled it.
     */
    static void press(final int keyCode) throws Exception
    {
        display().keyPressed(keyCode);
        // The key is held 60 ms, longer than one 50 ms frame, and 120 ms more pass before the
        // queue is checked.
        Thread.sleep(60);
        display().keyReleased(keyCode);
        Thread.sleep(120);
        final java.util.Vector<?> queue = (java.util.Vector<?>) get("GameCanvas", "keyQueue");
        await("the keys handled", queue::isEmpty);
        // An empty queue alone is not enough, because handleKeys takes a key off before acting on
        // it. Taking the canvas lock waits until that frame's key handling is over.
        synchronized (canvas())
        {
            return;
        }
    }

    static void press(final int... keyCodes) throws Exception
    {
        for (int keyCode : keyCodes)
        {
            press(keyCode);
        }
    }

    /**
     * What the screen shows now, as RGB pixels of the 176x220 display.
     */
    static int[] screen() throws Exception
    {
        final Image image = Image.createImage(176, 220);
        synchronized (canvas())
        {
            // Painting under the lock keeps a frame's key handling from running during the
            // capture.
            display().paint(image.getGraphics());
        }
        final int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    /**
     * Record 1 of store RECSTR n, or null when the store is missing.
     */
    static byte[] record(final int n) throws Exception
    {
        final RecordStore store;
        try
        {
            // With false, a missing store is not created; opening it throws, which gives null.
            store = RecordStore.openRecordStore("RECSTR" + n, false);
        } catch (Exception missing)
        {
            return null;
        }
        try
        {
            return store.getRecord(1);
        } finally
        {
            store.closeRecordStore();
        }
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void await(final String what, final Condition condition) throws Exception
    {
        // Waits at most ten seconds, checking every 20 ms, then fails naming what it waited for.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
