/*
 * Supplies a table of user-visible text through the standard ListResourceBundle lookup: code asks
 * for a message by its key and receives the stored value. Most keys are the text itself, so the
 * lookup returns them unchanged. A few short keys, such as "invalidURL" or "Cache size error", map
 * to full sentences instead. Several entries are fragments with a leading or trailing space, read
 * as pieces placed around a runtime value, as in "A channel with the name " followed by a name and
 * then " already exists.". Because this bundle has no locale suffix, it is the base bundle that
 * locale-specific bundles of the same base name fall back to.
 */
package netscape.netcast.application;

import java.util.ListResourceBundle;

/**
 * Extending ListResourceBundle means the platform builds its key lookup from the array returned by
 * getContents. Adding a message therefore only takes a new key-value row in contents. Looking up a
 * key that is absent from every bundle in the chain throws MissingResourceException.
 */
public class NetcasterStrings extends java.util.ListResourceBundle
{
  /**
   * Returns the one static array itself, not a copy, so every call hands back the same rows. The
   * bundle reads these rows when it builds its lookup table, so each row must be a pair: a String
   * key followed by its value.
   */
  public Object[][] getContents()
  {
    return contents;
  }
  
  /**
   * Keys are matched exactly, including case, spaces and quote marks. The two "Remember this
   * decision" keys differ only by a closing quote and a trailing space, so they are separate
   * entries, and a caller must pass the key character for character. Some values differ from their
   * keys. For " already exists." the value adds a question asking whether to add the item anyway.
   * "deleteBlocked" begins with a space, so it reads as a suffix placed after other text. Values
   * keep carriage-return escapes as they are.
   */
  static final Object[][] contents = {
    {"Cache inconsistency", "Cache inconsistency"},
    {"No 'main' property defined in channel", "No 'main' property defined in channel"},
    {"Class not found: ", "Class not found: "},
    {"Can't instantiate main: ", "Can't instantiate main: "},
    {"No access to class: ", "No access to class: "},
    {"No default constructor in class: ", "No default constructor in class: "},
    {"Main class does not implement Application: ", "Main class does not implement Application: "},
    {"Error in setContext: ", "Error in setContext: "},
    {"Error while stopping: ", "Error while stopping: "},
    {"Connection failed", "Connection failed"},
    {"Error creating: ", "Error creating: "},
    {"Error reading: ", "Error reading: "},
    {"Error deleting: ", "Error deleting: "},
    {"Internal error: ", "Internal error: "},
    {"Network error: ", "Network error: "},
    {"Network error: checksum mismatch", "Network error: checksum mismatch"},
    {"HTTP error: ", "HTTP error: "},
    {"Network connection lost", "Network connection lost"},
    {"Unknown host: ", "Unknown host: "},
    {"Protocol not supported", "Protocol not supported"},
    {"No such channel", "No such channel"},
    {"Transmitter busy", "Transmitter busy"},
    {"Authentication required", "Authentication required"},
    {"Transmitter expired", "Transmitter expired"},
    {"Transmitter error: ", "Transmitter error: "},
    {"Transmitter user limit exceeded", "Transmitter user limit exceeded"},
    {"Unknown error: ", "Unknown error: "},
    {"listed", "listed"},
    {"unsubscribed", "unsubscribed"},
    {"running", "running"},
    {"stopping", "stopping"},
    {"killing", "killing"},
    {"removed", "removed"},
    {"repairing", "repairing"},
    {"subscribed", "subscribed"},
    {"subscribing", "subscribing"},
    {"updating", "updating"},
    {"queued", "queued"},
    {"done", "done"},
    {"error", "error"},
    {"cancelled", "cancelled"},
    {"You must specify a name for this channel", "You must specify a name for this channel"},
    {"You must specify a location for this channel", "You must specify a location for this channel"},
    {"A channel with the name ", "A channel with the name "},
    {" already exists.", " already exists.  Would you like to add this item anyway?"},
    {"New", "New"},
    {"Options", "Options"},
    {"Help", "Help"},
    {"Exit", "Exit"},
    {"Add a new item to Netcaster", "Add a new item to Netcaster"},
    {"Configure Netcaster", "Configure Netcaster"},
    {"Get Help", "Get Help"},
    {"Close Netcaster", "Close Netcaster"},
    {"Are you sure you want to delete this item?", "Are you sure you want to delete this item?"},
    {"Netcaster requires certain privileges in order to run. ", "Netcaster requires certain privileges in order to run. "},
    {"In order to use Netscape Netcaster, you must grant privileges for netcasting programs. ", "In order to use Netscape Netcaster, you must grant privileges for netcasting programs. "},
    {"To grant privileges and avoid this message in the future, check the \"Remember this decision\" ", "To grant privileges and avoid this message in the future, check the \"Remember this decision\" "},
    {"To grant privileges and avoid this message in the future, check the \"Remember this decision ", "To grant privileges and avoid this message in the future, check the \"Remember this decision "},
    {"box before clicking Grant.", "box before clicking Grant."},
    {"each time I start Communicator\" box before clicking Grant.", "each time I start Communicator\" box before clicking Grant."},
    {"Cache size error", "This site could not be fully saved for offline access.  Increase the cache value set in the Options / Properties / Cache panel."},
    {"depth value error", "This site could not be saved for offline access.  Set the depth value which is located in the Properties / Cache panel to be greater than 0."},
    {"robots error", "This site does not allow Netcaster access and could not be saved for offline use.  Content will be retrieved from the network."},
    {"theDeksktopMgr is null", "theDeksktopMgr is null"},
    
    // Expiration message...
    {"This pre-release copy of Netscape Netcaster has expired.\rTo obtain a more recent version, go to http://home.netscape.com/", "This pre-release copy of Netscape Netcaster has expired.\rTo obtain a more recent version, go to http://home.vendor.example/"},
    
    // Date message...
    {"This is a pre-release copy of Netscape Netcaster that will expire at ", "This is a pre-release copy of Netscape Netcaster that will expire at "},
    
    // Second part of date message...
    {".  To obtain a newer pre-release version or the latest full release of Netscape Netcaster (which will not expire), go to http://home.netscape.com/", ".  To obtain a newer pre-release version or the latest full release of Netscape Netcaster (which will not expire), go to http://home.vendor.example/"},
    
    // preference missing message...
    {"The preference ", "The preference "},
    {" is missing from your preferences file and a default value has been used.  Please contact your administrator.", " is missing from your preferences file and a default value has been used.  Please contact your administrator."},
    
    //Initial update message...
    {"This channel can not be opened during the initial update.", "This channel can not be opened during the initial update."},
    
    // Message for when site is down or URL is invalid
    {"site down error", "This site was not saved for offline access because it was down, or the URL was invalid. Please check the channel's properties before the next scheduled update."},
    {"invalidURL", "The URL you specified is invalid.  Please re-enter it."},
    {"quitWhileCrawl", "You are currently updating one or more Netcaster channels.  Closing Netcaster will stop the update and may leave your channels in an inconsistent state.  Would you like to quit anyway?"},
    {"deleteBlocked", " can not be deleted.  Contact your system administrator for more information."},
    {"addBlocked", "You may not add items to this category.  Contact your system administrator for more information."}
    
  };
  
}
