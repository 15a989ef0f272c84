package marimba.castanet.client;

/**
 * CastanetObserver is an interface for classes which
 * will receive notification of activity in the Castanet workspace.
 */
public interface CastanetObserver extends CastanetConstants {
    /**
     * Observers must implement this notification method.
     * @param obj the object the notification is about.
     * @param evt one of the event codes documented in CastanetConstants.
     * @param arg typically an object depending on the event.
     * @see CastanetConstants#CASTANET_ADD
     * @see CastanetConstants#CASTANET_DELETE
     * @see CastanetConstants#CASTANET_CHANGE
     * @see CastanetConstants#CASTANET_SELECT
     * @see CastanetConstants#CASTANET_SHOW
     *
     * @see CastanetConstants#CASTANET_START
     * @see CastanetConstants#CASTANET_STOP
     * @see CastanetConstants#CASTANET_CLOSE
     * @see CastanetConstants#CASTANET_BUSY
     * @see CastanetConstants#CASTANET_IDLE
     * @see CastanetConstants#CASTANET_CONNECTIONS
     * @see CastanetConstants#CASTANET_EXCEPTION
     */
    public abstract void notify(CastanetObject obj, int evt, Object arg);
}
