/*
 * Declares no members of its own; it only inherits the constants of CastanetConstants.
 */
package netscape.netcast.application;

import marimba.castanet.client.CastanetConstants;

public class MConstants
 implements CastanetConstants {
};
