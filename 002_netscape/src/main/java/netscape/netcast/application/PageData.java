/*
 * Wraps a single web page as a data item; asking it for a view passes the item and its URL to a
 * script function in the applet's browser window.
 */
package netscape.netcast.application;

import java.applet.Applet;

import netscape.javascript.JSObject;

public class PageData extends DataItem
{

  //************************************************************************
  // CONSTRUCTOR
  //************************************************************************

  public PageData(java.applet.Applet theApplet, String URLString) 
  {
    super();
    // The cast throws ClassCastException if the given applet is not a ConstPR4.
    m_Applet = (ConstPR4)theApplet;
    m_Type = CONTENT_PAGE;
    setURL(URLString);
  }
  
  //************************************************************************
  // PUBLIC MEMBER METHODS
  //************************************************************************
  
  public void createView() {
    // With no applet, createView does nothing.
    if (m_Applet != null) {
      JSObject win = JSObject.getWindow(m_Applet);
      Object[] args = new Object[2];
      m_Applet.openAllCaches();
      args[0] = this;
      args[1] = m_URL;
      win.call("createPageLayer", args);
    }
  }

}
