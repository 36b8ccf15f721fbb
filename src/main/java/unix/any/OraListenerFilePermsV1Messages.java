package unix.any;

import java.util.ListResourceBundle;

/**
 * Resource bundle for the unix/any Oracle Listener File Permissions V1 
 * JAC Extended Collector.
 */
public class OraListenerFilePermsV1Messages extends  ListResourceBundle {

  /**
   * The bundle holds only the description entry, keyed by the "description" constant.
   */
  public  Object[][] getContents() {
    return contents_;
  }

  /* Copyright statement as a string */
  private final static String COPYRIGHT =
    "Example Confidential"+
    " OCO Source Materials"+
    " 5724-F82 (C) Copyright Example Corp. 2005"+
    " The source code for this program is not published or otherwise"+
    " divested of its trade secrets, irrespective of what has been"+
    " deposited with the U.S. Copyright Office.";

  /**
   * Class name - used during bundle lookup.
   */
  public static final String CLASS_NAME = 
	  "unix.any.OraListenerFilePermsV1Messages";

  /* Keys accessed via their names in messages */
  /**
   * Collector decription.
   */
  public static final String description = "description";


  /* The actual message strings */
  static private final Object[][] contents_ = new Object[][] {

    /* Description */
    { description,   
    	  "Description: This collector gathers information for Oracle Listener file permissions."
    }
  };
}
