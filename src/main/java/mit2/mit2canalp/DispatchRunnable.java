/*
 * Gets the shared MainActivity.MainHandlerHolder instance, creating it on first use, and passes
 * the stored payload to its handle method when run.
 */
package mit2.mit2canalp;

// Transmet un objet au handler principal
public final class DispatchRunnable implements Runnable
{
    public final Object payload;
    // Method : @Override run
    @Override
    public final void run()
    {
        // Creation du handler si absent
        if (MainActivity.MainHandlerHolder.instance == null)
        {
            MainActivity.MainHandlerHolder.instance = new MainActivity.MainHandlerHolder();
        }
        MainActivity.MainHandlerHolder.instance.handle(payload);
    }

    public DispatchRunnable(MainActivity.Payload payload)
    {
        this.payload = payload;
    }
}
