package marimba.persist;

/**
 * A thread group with an associated class loader.
 */
public class ClassLoaderThreadGroup extends ThreadGroup
    implements PersistentStateClassLoader {
    /**
     * Every load request is passed to this loader; close sets it to null.
     */
    URLClassLoader loader;

    /**
     * Create a thread group and associate a class loader.
     */
    public ClassLoaderThreadGroup(String name, URLClassLoader loader) {
        super(name);

        this.loader = loader;
    }

    /**
     * Get the associated URL classloader.
     */
    public URLClassLoader getURLClassLoader() {
        return loader;
    }

    /**
     * Close this thread group.
     */
    public void close() {
        // After this, getURLClassLoader and getCurrentURLClassLoader return null for this group.
        loader = null;
    }

    /**
     * This method is invoked by the PersistentState class
     * to load a class from the existing set of classes.
     */
    public Class loadPersistentClass(String name)
        throws ClassNotFoundException
    {
        return loader.loadPersistentClass(name);
    }

    /**
     * This method is invoked by the PersistentState class
     * to load a behavior stored as a bytecodes.
     */
    public Class loadScriptClass(String name, byte[] clazz) {
        return loader.loadScriptClass(name, clazz);
    }

    /**
     * Get the URLClassLoader associated with the current thread group.
     *
     * @return the URLClassLoader if the current thread group supports it.
     */
    public static URLClassLoader getCurrentURLClassLoader() {
        // Returns null when the calling thread's group is not a ClassLoaderThreadGroup or has been
        // closed.
        ThreadGroup g = Thread.currentThread().getThreadGroup();

        if (g instanceof ClassLoaderThreadGroup)
            return ((ClassLoaderThreadGroup) g).getURLClassLoader();

        return null;
    }
}
