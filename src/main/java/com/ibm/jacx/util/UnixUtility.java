package com.ibm.jacx.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Unix OS level utility class.
 */
public class UnixUtility {

	/* Logger */
	private static Logger log = Logger.getLogger(UnixUtility.class);
	private static final String M_LIST = "UnixUtility.list() - ";
	private static final String M_EXEC = "UnixUtility.exec() - ";

	/* Constants */
	private static final int TIMEOUT = 30000;
	private static final String EMPTY = "";
	private static final String SLASH = "/";
	private static final String LINK = "l";
	private static final String SYM = "->";
	private static final String CD = "./";
	private static final String PD = "../";
	private static final String SHELL = "sh";
	private static final String FLAG_C = "-c";
	private static final String CMD_LIST_ALL = "ls -al ";
	private static final String CMD_LIST_DIR_ALL = "ls -ald ";

	/* Available attributes */
	/** Attribute of file's/directory's owner mode */
	public static final String MOD_OWNER = "MOD_OWNER";
	/** Attribute of file's/directory's group mode */
	public static final String MOD_GROUP = "MOD_GROUP";
	/** Attribute of file's/directory's other mode */
	public static final String MOD_OTHER = "MOD_OTHER";
	/** Attribute of number of file's/directory's names */
	public static final String NAMES = "NAMES";
	/** Attribute of file's/directory's owner */
	public static final String OWNER = "OWNER";
	/** Attribute of file's/directory's group */
	public static final String GROUP = "GROUP";
	/** Attribute of file's/directory's size */
	public static final String BYTES = "BYTES";
	/** Attribute of file's/directory's last time modification */
	public static final String DATE = "DATE";
	/** Attribute of file's/directory's name */
	public static final String FILE_NAME = "FILE_NAME";

	/** Specifies possible attributes. Attributes specified by above constants */
	private static final HashMap ACL = new HashMap();

  static {
    ACL.put(MOD_OWNER, new Integer(0));
    ACL.put(MOD_GROUP, new Integer(1));
    ACL.put(MOD_OTHER, new Integer(2));
    ACL.put(NAMES, new Integer(3));
    ACL.put(OWNER, new Integer(4));
    ACL.put(GROUP, new Integer(5));
    ACL.put(BYTES, new Integer(6));
    ACL.put(DATE, new Integer(7));
    ACL.put(FILE_NAME, new Integer(8));
  }

	// One instance per JVM
	private static UnixUtility instance = null;

	// Prevents instantiation
	private UnixUtility() {
	}

	// Singleton
	public static synchronized UnixUtility getInstance() {
		if (instance == null) {
			instance = new UnixUtility();
		} 
		return instance;
	}

	/**
	 * Execute specified commands sequence.
	 * 
	 * @param command
	 *            Sequences of commands to execute.
	 * @return Iterator to process results of execution.
	 * @throws IOException
	 *             If this attempt to execute specified commands has failed, due
	 *             to I/O.
	 */
	public Iterator exec(String[] command) throws IOException {
	  
		Process shell = null;
		ArrayList results = new ArrayList();
	
		try {
      
			shell = Runtime.getRuntime().exec(command);
			ProcessReader reader = new ProcessReader(this, shell, results);
			reader.start();
    	// Waits at most TIMEOUT ms; on timeout the process is destroyed and only the lines read so
    	// far are returned.
    	reader.join(TIMEOUT);
			IOException e = reader.getIOException();
      if (e != null) {
      	throw e;
      }
		}
    catch (InterruptedException e) {
      if (log.isDebugEnabled()) {
        log.debug(M_EXEC + "InterruptedException caught: " + e.getMessage());
      }
      // keep the interrupt for the caller
      Thread.currentThread().interrupt();
    }
		finally {
			if (shell != null) {
				// Always destroys the process, even after a read error or a timeout.
				shell.destroy();
			}
		}
		return (results.iterator());
	}

	/**
	 * Returns requested attributes for specified path which can be a file
	 * or directory.
	 * 
	 * @param path
	 *            File's or/and directory's path. 
	 * @param attr
	 *            Requested attributes. Constants UnixUtility.MOD_OWNER,
	 *            UnixUtility.MOD_GROUP, UnixUtility.MOD_OTHER,
	 *            UnixUtility.NAMES, UnixUtility.OWNER, UnixUtility.GROUP,
	 *            UnixUtility.BYTES, UnixUtility.DATE, UnixUtility.FILE_NAME can
	 *            be specified as a commands to special method.
	 * @param followLinks
	 * 						Specifies a way of handling symbolic links while command 'ls' 
	 * 						returning and returned results accroding to parameter
	 * 						value.  
	 * @return Array with results - attributes values.
	 * @throws IOException
	 *             I/O processing error thrown.
	 */
	public String[] list(String path, String[] attr, boolean followLinks)
	throws IOException {

		// Sized for every attribute, so the parse indexes below always line up with the ACL
		// positions, and attr only picks entries from it.
		String[] attrValues = new String[ACL.keySet().size()];
		File f = new File(path);
		String[] result = new String[attr.length];
		
		// A missing path yields an array of nulls, one per requested attribute, rather than an
		// exception.
		if (f.exists()) {

			String token = null;
			StringTokenizer st = null;
			String cmd = (f.isDirectory()) ? CMD_LIST_DIR_ALL : CMD_LIST_ALL;
			
		    String escapedPath = escapeUnixPath(path);
			// The command runs through sh -c, so the path must be shell-quoted; with a quote-free
			// path, 'a b' becomes one argument.
			Iterator it = exec(new String[] { SHELL, FLAG_C, cmd + escapedPath });
			if (it.hasNext()) {
				token = (String) it.next();
			} else {
				log.debug(M_LIST + "File not found: " + escapedPath + "'");
				throw new FileNotFoundException(path);
			}
			
			// Symbolic link is found at 'token' string
			if (followLinks && token.startsWith(LINK)) {

				int symIndex = token.indexOf(SYM);
				String linkedPath = token.substring(symIndex+SYM.length(), token
						.length()).trim();
				// Keeps the directory of the absolute path with its trailing slash: "/u01/net/l.ora"
				// gives "/u01/net/"; resolveSymbolicLinks trims it for each leading "../".
				String absolutePath = f.getAbsolutePath();
				String basedPath = absolutePath.substring(0, absolutePath.lastIndexOf(SLASH)+1);
				
				String resolvedLinkedPath = resolveSymbolicLinks(
						basedPath, linkedPath );
				
				File lpf = new File(resolvedLinkedPath);
				if (lpf.exists()) {

					String lpEscaped = escapeUnixPath(lpf.getAbsolutePath());
					// Re-listing  
					Iterator it2 = exec( new String[]{SHELL,FLAG_C,cmd+lpEscaped});
					if (it2.hasNext()) {
						token = (String) it2.next();
					} else {
						if (log.isDebugEnabled()) {
							log.debug(M_LIST +"' "+cmd+lpEscaped+"' returns no results");
						}
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug(M_LIST + "dangling symbolic link to '"
								+token.substring(symIndex, token.length()).trim() + "'");
					}
				}
			}
			
			// The first three values are the rwx triplets at columns 1-3, 4-6 and 7-9 of the mode
			// string; column 0 is the file type.
			int tokenCtr = 0;
			// Stripping 'ls -l' desired results
			for (int ctr = 1; ctr < 10; ctr += 3) {
				String mode = token.substring(ctr, ctr + 3);
				attrValues[tokenCtr++] = mode;
			}

			// Tokenizing starts after the ten-character mode field, so fields fill index 3 (link
			// count) onward.
			st = new StringTokenizer(token.substring(10, token.length()));
			while (st.hasMoreTokens()) {

				String tok = st.nextToken();
				attrValues[tokenCtr++] = tok;

				// The date spans three tokens and is stored joined by slashes, for example
				// "Mar/5/12:30/".
				if (tokenCtr == 7) { // date
					attrValues[tokenCtr] = EMPTY;
					for (int i = 0; i < 3; i++) {
						attrValues[tokenCtr] = attrValues[tokenCtr] + st.nextToken()
						+ SLASH;
					}
					tokenCtr = 8;
				}
				// The name is the rest of the line concatenated without spaces, so a name
				// containing blanks loses them, and a link keeps its "->" target.
				if (tokenCtr == 8) { // name
					attrValues[tokenCtr] = EMPTY;
					while (st.hasMoreTokens()) {
						attrValues[tokenCtr] = attrValues[tokenCtr] + st.nextToken();
					}
				}
			}
      
	    for (int ctr=0;ctr<attr.length;ctr++) {
	    	// An attribute name not in ACL makes the lookup null and throws NullPointerException.
	    	result[ctr] = attrValues[((Integer)ACL.get(attr[ctr])).intValue()];
	    }			
		}
		return(result);
	}
	
	private String resolveSymbolicLinks(String basedPath, String linkedPath) {
		
		// An absolute target ignores the base directory.
		if (linkedPath.startsWith(SLASH)) { // root-anchored
			
			return linkedPath;
			
		} else if (linkedPath.startsWith(PD)) { 
			
			// Drops the last directory of basedPath: "/a/b/" becomes "/a/".
			basedPath = basedPath.substring(0, basedPath.lastIndexOf(SLASH, basedPath.length()-2)+1);
			linkedPath = linkedPath.substring(PD.length(), linkedPath.length());
			return resolveSymbolicLinks(basedPath, linkedPath);
			
		
		} else if (linkedPath.startsWith(CD)) {
			
			linkedPath = linkedPath.substring(CD.length(), linkedPath.length());
			return resolveSymbolicLinks(basedPath, linkedPath);
			
		} else { // simple name
			
			// An empty base means the root directory.
			return (basedPath.length()==0) ? SLASH+linkedPath : basedPath+linkedPath;
			
		}		
		
	}
		
	/*
	 * Quotes the path for the shell; a path containing a single quote has
	 * its shell special characters escaped one by one instead.
	 */
	private static final String escapeCharacters = "$\\*?'\"{}()[] \t!@;&|^<>`,";
	private String escapeUnixPath(String path) {
		// Without a single quote the whole path can be wrapped in single quotes, where nothing is
		// special.
		if (path.indexOf('\'') == -1) {
			return "'"+path+"'";
		} else {
		  StringBuffer result = new StringBuffer();
		  for (int i=0; i<path.length(); i++) {
		  	char c = path.charAt(i);
		  	if (escapeCharacters.indexOf(c)!=-1) {
		  		result.append('\\');
		  		result.append(c);
		  	} else if (c == '\n') {
		  		// a backslash cannot protect a newline, so quote it
		  		result.append('\'');
		  		result.append(c);
		  		result.append('\'');
		  	} else result.append(c);
		  }
		  return result.toString();
		}
	}
}
