import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the billing SDK's StatusCanvas, which is not available here: it is not the SDK and
 * sells nothing. Every purchase task is answered unpaid; only a test's own call to setPaid
 * changes that.
 */
public class StatusCanvas
{
    private static       StatusCanvas    instance             = null;
    private              boolean         paid                 = false;

    public static StatusCanvas getInstance()
    {
        if (instance == null)
        {
            instance = new StatusCanvas();
        }
        return instance;
    }

    /**
     * Returns whether the task is paid for; the title and text would be shown by the SDK.
     */
    public boolean startTask(final Canvas canvas, final int kind, final String title, final String text,
                             final int task)
    {
        return paid;
    }

    /**
     * For tests only.
     */
    public void setPaid(final boolean paid)
    {
        this.paid = paid;
    }
}
