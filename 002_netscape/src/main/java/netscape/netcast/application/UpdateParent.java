package netscape.netcast.application;

/**
 * Receives notifications about the progress of an update.
 */
public interface UpdateParent {

    /**
     * Called once when an update ends; ret is 1 or 0 on success, negative on error.
     */
    public void updateComplete(int ret);

    public void updateStarted();
    
    public int getNumUpdates();


}
