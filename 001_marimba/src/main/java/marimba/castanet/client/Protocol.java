/*
 * Maps a protocol version number to a handler loaded by class name as Protocol_<version>, and
 * dispatches requests to it. Handlers are created once and cached in the protocols array.
 * handleRequest reports a version with no handler as an error; for a known version it sends the
 * request and closes it whether or not sending fails.
 */
package marimba.castanet.client;

abstract
class Protocol
  implements CastanetConstants, InternalConstants
{
  final static int PROTOCOL_VERSION = 12;
  /**
   * Indexed by version, so slots 0 through 12 exist.
   */
  final static Protocol protocols[] = new Protocol[PROTOCOL_VERSION+1];

  String OS_NAME =  System.getProperty("os.name");
  String OS_ARCH =  System.getProperty("os.arch");
  String OS_VERSION =  System.getProperty("os.version");

  abstract void sendRequest(Request request, int type);

  static Protocol getProtocol(int version)
  {
    if (version > PROTOCOL_VERSION)
      return null;

    if (protocols[version] == null) {
      try {
	String protocol = "marimba.castanet.client.Protocol_"+version;
	// A failed load leaves the slot null, so the next call tries again.
	protocols[version] = (Protocol)Class.forName(protocol).newInstance();
      } catch (ClassNotFoundException ex) {
	// no class for this protocol version
      } catch (Throwable ex) {
	ex.printStackTrace();
      }
    }
    return protocols[version];
  }

  static void handleRequest(Request request)
  {
    int version = request.protocolVersion;
    Protocol p = Protocol.getProtocol(version);

    if (p == null) { // no handler for this protocol version
	request.requestError(CASTANET_ERROR_INTERNAL,
		 CASTANET_ERROR_PROTOCOL_UNSUPPORTED,
		 new Integer(version));
    } else {
  	try {
	  p.sendRequest(request, request.type);
	} catch (Throwable ex) {
	  ex.printStackTrace();
	  request.requestError(CASTANET_ERROR_INTERNAL,
			       CASTANET_ERROR_UNEXPECTED, ex);
	} finally {
	  request.close();
	}
    }
  }
}
