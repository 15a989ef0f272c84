package marimba.persist;

/**
 * Callback interface implemented by class loaders that support
 * persistent state and script loading.
 */
public interface PersistentStateClassLoader {
    /**
     * Load an internal class given a name.
     *
     * @exception ClassNotFoundException
     */
    public Class loadPersistentClass(String name)
        throws ClassNotFoundException;

    /**
     * Load a scripted class given a name and its bytecodes.
     */
    public Class loadScriptClass(String name, byte[] bin);
}
