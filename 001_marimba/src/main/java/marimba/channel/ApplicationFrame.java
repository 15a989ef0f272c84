/*
 * Acts as a Frame-based channel application: it keeps the context passed to setContext, shows
 * itself on start, and hides and disposes itself on stop. handleEvent sends window-close to
 * context.stop and routes the channel data events to overridable notify hooks. notifyAvailable
 * picks its action from the "update.action" parameter.
 */
package marimba.channel;

import java.awt.Event;
import java.awt.Frame;

public class ApplicationFrame extends Frame implements Application {
    protected ApplicationContext context;

    public void setContext(ApplicationContext ctx) {
	context = ctx;
    }

    public ApplicationContext getContext() {
	return context;
    }

    public void start() {
	show();
    }

    public void stop() {
	hide();
	dispose();
    }

    public void notifyAvailable(String channelName) {
	// The context must be set before this runs, since both branches read it.
	if ("restart".equals(context.getParameter("update.action"))) {
	    context.restart();
	} else if ("install".equals(context.getParameter("update.action"))) {
	    context.installData("");
	}
    }

    public void notifyInstall(String channelName) {
    }

    public void notifyNoDataAvailable(boolean flag) {
    }

    public boolean handleEvent(Event evt) {
	switch (evt.id) {
	case Event.WINDOW_DESTROY:
	    context.stop();
	    return true;
	case Application.DATA_AVAILABLE_EVENT:
	    notifyAvailable((String)evt.arg);
	    return true;
	case Application.DATA_INSTALLED_EVENT:
	    notifyInstall((String)evt.arg);
	    return true;
	case Application.DATA_NONE_AVAILABLE_EVENT:
	    // evt.arg must be a Boolean here, or the cast throws.
	    notifyNoDataAvailable(((Boolean)evt.arg).booleanValue());
	    return true;
	default:  
	    return super.handleEvent(evt);
	}
    }
}
