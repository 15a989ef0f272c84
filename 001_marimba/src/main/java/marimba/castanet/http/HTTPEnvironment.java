/*
 * Callbacks that HTTPManager and HTTPRequest consult for the network switch, proxies, proxy
 * credentials and User-Agent.
 */
package marimba.castanet.http;

public
interface HTTPEnvironment {
    public boolean enableNetwork();
    public String getHTTPProxy(String host);
    public String getHTTPPassword(boolean direct);
    public String getHTTPUserAgent();
    public String getHTTPCookie(String host, String cookieName);
}
