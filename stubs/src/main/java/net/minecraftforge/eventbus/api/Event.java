// Stand-in for Forge's EventBus Event: the base of every posted event.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    /** isCancelable: whether setCanceled(true) is allowed */
    public boolean isCancelable() {
        return false;
    }

    /** isCanceled */
    public boolean isCanceled() {
        return canceled;
    }

    /** setCanceled */
    public void setCanceled(boolean cancel) {
        if (cancel && !isCancelable()) {
            throw new UnsupportedOperationException("Attempted to cancel an uncancelable event: " + getClass().getName());
        }
        canceled = cancel;
    }
}
