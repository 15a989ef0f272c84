/*
 * Holds a URL, its last-modified text and an integer link status; only the status can change after
 * construction, and no getter returns the URL.
 */
package netscape.netcast.application;

import java.net.URL;

class LinkObject
{
  private URL url;
  private String lastModified;
  private int linkStatus;

  public LinkObject(URL u, String lm, int s)
  {
    url = u;
    lastModified = lm;
    linkStatus = s;
  }

  public String getLastModified()
  {
    return lastModified;
  }

  public int getLinkStatus()
  {
    return linkStatus;
  }

  public void setLinkStatus(int s)
  {
    linkStatus = s;
  }
};
