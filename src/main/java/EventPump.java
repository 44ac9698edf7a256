/*
 * Runs sound requests on a thread of its own, in the order they were posted. enqueue and dispatch
 * add to one shared Vector and notify the waiting run loop, which takes the oldest entry and plays
 * it or stops it.
 */
import java.util.Vector;

/**
 * Plays and releases the sounds flagged for it (flag bit 2) on its own thread, in the order
 * asked.
 */
public class EventPump extends Thread
{
    static               boolean         running              = false;
    /**
     * Sound ids to play, and to release as ~id.
     */
    private static final Vector          requests             = new Vector();

    public void start()
    {
        running = true;
        super.start();
    }

    static void enqueue(final int sound)
    {
        post(sound);
    }

    static void dispatch(final int sound)
    {
        // The complement keeps releases apart from plays. Sound 5 posts ~5 = -6, and run stops
        // ~(-6) = 5. Sound 0 posts -1.
        post(~sound);
    }

    private static void post(final int request)
    {
        synchronized (requests)
        {
            requests.addElement(new Integer(request));
            requests.notify();
        }
    }

    public void run()
    {
        while (true)
        {
            final int request;
            synchronized (requests)
            {
                // The loop checks again after each wake-up or interrupt, so it only goes on once a
                // request is queued.
                while (requests.isEmpty())
                {
                    try
                    {
                        requests.wait();
                    } catch (InterruptedException ex)
                    {
                    }
                }
                request = ((Integer) requests.elementAt(0)).intValue();
                requests.removeElementAt(0);
            }
            // The HG call is made after the lock is left, so posting never waits on a sound.
            if (request >= 0)
            {
                HG.playIfNotPaused(request);
            } else
            {
                HG.stopSound(~request);
            }
        }
    }
}
