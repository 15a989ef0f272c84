package marimba.castanet.client;

import java.io.File;

import marimba.castanet.util.Props;
import marimba.util.Sortable;

/**
 * CastanetObject is associated with objects that are
 * observable via CastanetObserver notifications.
 */
public abstract class CastanetObject implements CastanetConstants, InternalConstants, Sortable {
    CastanetWorkspace ws;
    File dir;
    Object owner;
    int nobservers;
    CastanetObserver observers[];
    String name;
    Props props;
    /**
     * Cursor for firstObserver()/nextObserver(). removeObserver() keeps it pointing at the next
     * observer still to be visited.
     */
    int current;

    CastanetObject() {
    }
    /**
     * @return the workspace that manages this object.
     */
    public CastanetWorkspace getWorkspace() {
        return ws;
    }
    /**
     * @return the environment for this object. Equivalent to
     * calling getWorkspace().getEnvironment().
     */
    public CastanetEnvironment getEnvironment() {
        return ws.env;
    }
    /**
     * @return a File representing the directory where this
     * object is persistently stored.
     */
    public File getDirectory() {
        return dir;
    }
    /**
     * @return the owner of this object, or null if no owner has
     * yet been set.
     */
    public Object getOwner() {
        return owner;
    }
    /**
     * Assigns an owner to this object. An owner need not be a
     * Thread, but it helps if it is.
     *
     * @param nowner an object that will be associated with this object.
     */
    public synchronized boolean setOwner(Object nowner) {
        // Setting the same owner, setting one when there is none, or clearing one always succeeds.
        // Replacing one non-null owner with another fails and reports OWNER_SET.
        if (owner != nowner) {
            if (owner != null && nowner != null) {
                notifyException(CASTANET_ERROR_ILLEGAL_ARGUMENT, CASTANET_ERROR_OWNER_SET);
                return false;
            }
            owner = nowner;
        }
        return true;
    }
    /**
     * @return the name of this object.
     */
    public String getName() {
        return name;
    }
    /**
     * @return a property of this object.
     */
    public String getProperty(String key) {
        // props is read once into a local because remove() may set the field to null while it
        // runs.
        Props p = props;
        return p != null ? p.getProperty(key) : null;
    }
    public String getProperty(String key, String dval) {
        Props p = props;
        return p != null ? p.getProperty(key, dval) : dval;
    }
    public long getLong(String key, long dval) {
        Props p = props;
        return p != null ? p.getLong(key, dval) : dval;
    }
    public int getInteger(String key, int dval) {
        Props p = props;
        return p != null ? p.getInteger(key, dval) : dval;
    }
    public void setProperty(String key, String value) {
        Props p = props;
        if (p != null) {
            p.setProperty(key, value);
            ws.save(p);
        }
    }
    /**
     * Attaches an observer to this object. Observers
     * will receive notifications of events occurring
     * within the observer's workspace.
     *
     * @see CastanetConstants
     * @param observer the observer to associate with the workspace.
     */
    public synchronized void addObserver(CastanetObserver observer) {
        if (observer == null) {
            return;
        }
        // Observers are matched by identity, and adding one that is already present does nothing.
        for (int i = 0; i < nobservers; i++) {
            if (observers[i] == observer) {
                return;
            }
        }
        // The array starts with one slot and doubles when full, growing 1, 2, 4, 8.
        if (observers == null) {
            observers = new CastanetObserver[1];
        } else if (observers.length == nobservers) {
            CastanetObserver no[];
            no = new CastanetObserver[nobservers * 2];
            System.arraycopy(observers, 0, no, 0, nobservers);
            observers = no;
        }
        observers[nobservers++] = observer;
    }
    /**
     * Removes observer.
     *
     * @param observer to remove. If observer is not
     * found, this method has no effect.
     */
    public synchronized void removeObserver(CastanetObserver observer) {
        for (int i = 0; i < nobservers; i++) {
            if (observers[i] == observer) {
                // Removing an entry before the cursor shifts later entries down one place. With
                // current = 3 and index 1 removed, the next observer moves to index 2, so current
                // becomes 2.
                if (i < current) {
                    current--;
                }
                // This copies nobservers - 1 - i entries. With 4 observers and i = 1, entries 2
                // and 3 move to 1 and 2, and slot 3 is cleared.
                System.arraycopy(observers, i+1, observers, i, --nobservers - i);
                observers[nobservers] = null;
                return;
            }
        }
    }
    /**
     * The walk position is a field of this object, so two walks at the same time move the same
     * cursor.
     */
    synchronized CastanetObserver firstObserver() {
        current = 0;
        return nextObserver();
    }
    synchronized CastanetObserver nextObserver() {
        if (current < nobservers) {
            return observers[current++];
        }
        return null;
    }
    synchronized void clearObservers() {
        nobservers = 0;
        observers = null;
    }
    public void notifyException(int error) {
        notifyException(error, -1, null);
    }
    public void notifyException(int error, int detail) {
        notifyException(error, detail, null);
    }
    public void notifyException(int error, int detail, Object arg) {
        notifyException(new CastanetException(error, detail, arg));
    }
    public void notifyException(CastanetException e) {
        notify(CASTANET_EXCEPTION, e);
        // When this object is the workspace itself, it is notified once, not twice.
        if (ws != this) {
            ws.notify(CASTANET_EXCEPTION, e);
        }
    }
    public void notify(int evt) {
        notify(evt, null);
    }
    public synchronized void notify(int evt, Object arg) {
        // Delivery goes through the workspace's notifier, not the observers array held here.
        ws.notifier.notify(this, evt, arg);
    }
    public int compareTo(Sortable other, Object context) {
            if (other instanceof CastanetObject) {
                return name.compareTo(((CastanetObject) other).name);
            }
            return hashCode() - other.hashCode();
    }
    public void paramString(StringBuffer sb) {
        sb.append("name=");
        sb.append(name);
    }
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append(getClass().getName());
        str.append('[');
        paramString(str);
        str.append(']');
        return str.toString();
    }
}
