package marimba.channel;

import java.awt.Event;

public 
interface Application {
    /**
     * These ids share the AWT Event.id space with ids such as WINDOW_DESTROY, which
     * ApplicationFrame switches on in the same statement. They must stay distinct from AWT ids.
     */
    static final int DATA_UPDATE_EVENT = 0x322127;      // notification of new data
    static final int DATA_AVAILABLE_EVENT = 0x322128;   // notification of available data
    static final int DATA_INSTALLED_EVENT = 0x322129;   // notification of installed data
    static final int DATA_NOTIFY_EVENT = 0x32212A;      // notification when data pending
    static final int DATA_NONE_AVAILABLE_EVENT = 0x32212B;  // No more data is available
    static final int APP_ARGV_EVENT = 0x32212C;         // Application argc/argv list

    public void setContext(ApplicationContext context);
    public void start();
    public void stop();
    public boolean handleEvent(Event event);
}
