package marimba.channel;

import java.util.Vector;

/**
 * The files of a channel that have been updated but not installed yet,
 * as paths relative to the channel.
 */
public class Updates {
    /**
     * Stores the caller's vectors as given, so later changes to them show here.
     */
    Vector update;
    Vector create;
    Vector remove;

    public Updates(Vector update, Vector create, Vector remove) {
        this.update = update;
        this.create = create;
        this.remove = remove;
    }
}
