/*
 * Forwards class loading to the PersistentStateClassLoader that the creating thread's thread group
 * implements. loadClass and loadPersistentClass both end in its loadPersistentClass, and script
 * class bytes go to its loadScriptClass.
 */
package marimba.persist;

import java.net.URL;

public
class URLClassLoader implements marimba.persist.PersistentStateClassLoader
{
    PersistentStateClassLoader loader;
    
    public
    URLClassLoader(URLClassLoader parent, URL url) {
	this(parent);
    }

    public
    URLClassLoader(URLClassLoader parent) {
	super();
	// Loading is delegated to the current thread group
	loader = (PersistentStateClassLoader) Thread.currentThread().getThreadGroup();
    }

    public Class 
    loadClass(String className)
      throws ClassNotFoundException
    {
	return loadPersistentClass(className);
    }

    public Class
    loadPersistentClass(String className)
      throws ClassNotFoundException
    {
	return loader.loadPersistentClass( className );
    }

    public Class
    loadScriptClass( String className, byte data[] )
    {
	return loader.loadScriptClass( className, data );
    }
}
