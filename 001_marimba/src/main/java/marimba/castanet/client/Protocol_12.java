package marimba.castanet.client;

import java.util.Hashtable;
import java.util.Locale;

class Protocol_12
  extends Protocol_11
{
  Protocol_12()
  {
      // If Locale is unavailable, the attributes stay as set up by Protocol_11, without locale
      // fields.
      try {
	  // add locale country and language, if the Java locale is available
	  Locale def = Locale.getDefault();
	  // The superclass may leave defaultAttributes null.
	  if (defaultAttributes == null) {
	      defaultAttributes = new Hashtable(5);
	  }
	  defaultAttributes.put("L_C", def.getCountry());
	  defaultAttributes.put("L_L", def.getLanguage());
      } catch (NoClassDefFoundError ex) {
	  // ignore
      }
  }

  protected int getVersion()
  {
    return 12;
  }
}
