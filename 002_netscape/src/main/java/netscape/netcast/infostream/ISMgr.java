package netscape.netcast.infostream;

import netscape.javascript.JSObject;

/**
 * Holds the page's info stream object, handed over by script through Const.setInfoStreamObject.
 */
public class ISMgr {

    /**
     * This is static, so every caller sees the last object that was set.
     */
    static JSObject infoStreamObject;

    public static void setInfoStreamObject(JSObject jso) {
        infoStreamObject = jso;
    }
}
