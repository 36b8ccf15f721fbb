package com.ibm.jacx;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Abstract Collector base class
 */

 public abstract class AbstractCollector extends CollectorV2
{
	private static final String LOG_FILE_NAME	= "Log4j.properties";
	private static final String M_FIND_ALL		= "findAll() - ";
	private static final String M_READ_FILE		= "readFile() - ";
	private static final String M_EXEC			= "exec() - ";
	private static final String CONFIG			= "config";
	private static final String DEFAULT_ENCODING = System.getProperty("file.encoding");
	private static final String SYSTEM_USR_DIR	= System.getProperty("user.dir");
	private static final String SCRIPTS			= "scripts";
	private static final String DOT				= ".";
	private static final String EMPTY			= "";
	private static final String HASH			= "#";
	private static final String HOST_NAME		= "host.name";
	private static final int TIMEOUT			= 15*1000;		// timeout for executing command external to JVM	
	
	
	// Log4J attributes .....................................
	static Logger log	= Logger.getLogger(AbstractCollector.class);
	private String configDir;
	// Cache of the last findAll() result
	private static ArrayList oracleFiles		= null;
	private static String _prefix				= EMPTY;
	private static String _suffix				= EMPTY;
	private static String _absolutePath			= EMPTY;
	private static Date oracleFilesExpiry		= null;
	// -----------------------------------------
	
	protected void initLog4j()
	{
		// Built as "/scripts/<runtime class name>/config/", relative to user.dir, so each concrete
		// collector subclass reads its own Log4j.properties.
		configDir = new StringBuffer().append(File.separator).append(SCRIPTS).append(File.separator).append(this.getClass().getName()).append(File.separator).append(this.CONFIG).append(File.separator).toString();
		
		// When the properties file is absent, Log4j's own defaults apply.
		if (new File(new StringBuffer().append(this.SYSTEM_USR_DIR).append(configDir).append(LOG_FILE_NAME).toString()).exists()) {
		
			try
			{
				// host.name must be set before configure() so the properties file can substitute
				// it into appender settings.
				this.setLog4jEnv();
				PropertyConfigurator.configure(new StringBuffer().append(this.SYSTEM_USR_DIR).append(configDir).append(LOG_FILE_NAME).toString());
			}
			catch (Throwable t)
			{
				// Configuration failures are only printed; log is still assigned below, falling
				// back to whatever Log4j defaults apply.
				t.printStackTrace();
			}
	
			log = Logger.getLogger(AbstractCollector.class);
	
			if (log.isDebugEnabled())
				log.debug("Log4J has been successfully initialized.");
		}
	}
	
	/**
	 **************************************************************************
	 * Method that sets variables used in Log4j.properties (the short host name).
	 **************************************************************************
	 */
	private void setLog4jEnv () throws UnknownHostException {
		
		// Keeps only the part before the first dot, e.g. "db01.example.org" becomes "db01"; a name
		// without a dot is used unchanged.
		String hostName = InetAddress.getLocalHost().getHostName();
		int i = -1;
		
		if ((i = hostName.indexOf(DOT)) > -1)
			hostName = hostName.substring(0,i);
		System.setProperty(HOST_NAME,hostName);
	}

	private int RELEASE = 1;

	public int getReleaseNumber() {
		return RELEASE;
	}

	public Vector getParameters() {
		Vector params = new Vector();
		return params;
	}

	/**
	 * Executes command, which creates output on STDOUT and returns it as an
	 * Iterator over every line, e.g.
	 * <code>exec("ps")</code> or <code>exec("ulimit -a")</code>
	 */
	protected Iterator exec (String command) throws IOException {
		ArrayList result = new ArrayList();
		Process process = null;

		
		try
		{
			// A single string is split on whitespace by Runtime.exec, not passed through a shell,
			// so pipes and quoting are not interpreted.
			process = Runtime.getRuntime().exec(command);
			ExecProcessReader epr = new ExecProcessReader(this, process, result, DEFAULT_ENCODING);
			epr.start();
			// Waits at most 15 seconds; after that the process is destroyed and only the lines
			// read so far are returned, with no error raised.
			epr.join(TIMEOUT);
			
			// An IOException from the reader thread is rethrown here, discarding any lines already
			// collected.
			if (epr.getIOException() != null)
				throw epr.getIOException();
		}
		catch (InterruptedException e)
		{
			if (log.isDebugEnabled())
				log.debug(M_EXEC + "InterruptedException caught: " + e.getMessage());
			// keep the interrupt for the caller, and return what has been read so far
			Thread.currentThread().interrupt();
		}
		finally
		{
			if(process != null)
				process.destroy();
		}
		
		return result.iterator();
	}
	
	/**
	 * Same as exec(String), but the reader first writes password plus a newline to the process's
	 * stdin.
	 */
	protected Iterator secureExec (String command, String password) throws IOException 
	{
		ArrayList result = new ArrayList();
		Process process = null;

		
		try
		{
			process = Runtime.getRuntime().exec(command);
			SecureExecProcessReader epr = new SecureExecProcessReader(this, process, result, DEFAULT_ENCODING, password);
			epr.start();
			epr.join(TIMEOUT);
			
			if (epr.getIOException() != null)
				throw epr.getIOException();
		}
		catch (InterruptedException e)
		{
			if (log.isDebugEnabled())
				log.debug(M_EXEC + "InterruptedException caught: " + e.getMessage());
			// keep the interrupt for the caller, and return what has been read so far
			Thread.currentThread().interrupt();
		}
		finally
		{
			if(process != null)
				process.destroy();
		}
		
		return result.iterator();
	}
	
	protected Iterator exec (String [] commands) throws IOException
	{
		return this.exec(commands, null, null);
	}
	
	protected Iterator exec (String [] commands, String codePage) throws IOException
	{
		return this.exec(commands, null, codePage);
	}
	
	protected Iterator exec (String [] commands, String [] envp, String codePage) throws IOException
	{
		ArrayList result = new ArrayList();
		Process process = null;

		try
		{
			// A null code page falls back to the JVM's file.encoding.
			if (codePage == null)
				codePage = DEFAULT_ENCODING;
			
			process = Runtime.getRuntime().exec(commands, envp);
			ArrayExecProcessReader epr = new ArrayExecProcessReader(this, process, result, codePage);
			epr.start();
			epr.join(TIMEOUT);
			
			if (epr.getIOException() != null)
				throw epr.getIOException();
		}
		catch (InterruptedException e)
		{
			if (log.isDebugEnabled())
				log.debug(M_EXEC + "InterruptedException caught: " + e.getMessage());
			// keep the interrupt for the caller, and return what has been read so far
			Thread.currentThread().interrupt();
		}
		finally
		{
			if(process != null)
				process.destroy();
		}
		
		return result.iterator();
	}

	/**
	 * Build a list of files matching prefix and suffix in a directory <br>
	 * The output list matches the content of a call of
	 * f2.listFiles(new FileFilter() { public boolean accept(File file) {
	 * return (file.isFile() && file.getName().startsWith("tmp") &&
	 * file.getName().endsWith(".tmp")); } }) by calling find("D:\\",
	 * "tmp", ".tmp")
	 * 
	 * @param prefix -
	 *           prefix filter
	 * @param suffix -
	 *           suffix filter
	 * @return List object of File objects which were found
	 */
	protected List find (String path, String prefix, String suffix) {
		class PrefixAndSuffixFilter implements FileFilter {
			private String prefix, suffix;
			
			PrefixAndSuffixFilter (String prefix, String suffix) {
				this.prefix = prefix == null ? EMPTY : prefix;
				this.suffix = suffix == null ? EMPTY : suffix;
			}
		
			
			public boolean accept (File file) {
				return (file.isFile() && file.getName().startsWith(prefix) && file.getName().endsWith(suffix));
			}
		}
		
		// listFiles returns null for a missing or unreadable path, which holds no files; the
		// returned list is fixed-size.
		File[] files = new File(path).listFiles(new PrefixAndSuffixFilter(prefix, suffix));
		return files == null ? new ArrayList() : Arrays.asList(files);
	}
	

	/**
	 * find all files below path matching prefix and suffix - unlike find
	 * this traverses through all subfolders. The result is cached for one day.
	 * 
	 * @param prefix -
	 *           prefix filter
	 * @param suffix -
	 *           suffix filter
	 * @return List object of File objects which were found
	 */
	protected List findAll (String absolutePath, String prefix, String suffix) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug(M_FIND_ALL + "try to find file with following prefix and suffix");
			log.debug(M_FIND_ALL + "prefix: "+prefix + " \t_prefix: "+_prefix);
			log.debug(M_FIND_ALL + "suffix: "+suffix + " \t_prefix: "+_suffix);
			log.debug(M_FIND_ALL + "absolutePath: "+absolutePath + " \t_absolutePath: "+_absolutePath);
		}
		// 86400000 ms is one day; a cache entry stamped before this instant is stale.
		Date oneDayAgo = new Date(new Date().getTime()-86400000L);
		
		// cached result for the same arguments, not older than one day
		if (_absolutePath.equals(absolutePath) && _suffix.equals(suffix) && _prefix.equals(prefix) && oracleFiles!=null && oracleFilesExpiry!=null && !oracleFilesExpiry.before(oneDayAgo)) 
			return new ArrayList(oracleFiles);
		else {
			// -------------------------------------------------------------------------
			
			class PrefixAndSuffixFilter implements FileFilter {
				private String prefix, suffix;
				
				PrefixAndSuffixFilter (String prefix, String suffix) {
					this.prefix = prefix == null ? EMPTY : prefix;
					this.suffix = suffix == null ? EMPTY : suffix;
				}
				
				/**
				 * return true if it is a directory (to traverse through it)
				 * or a file matching prefix and suffix
				 */
				public boolean accept (File pathname) {
					return (pathname.isDirectory() || (pathname.getName().startsWith(prefix) && pathname.getName().endsWith(suffix)));
				}
			}

			PrefixAndSuffixFilter filter = new PrefixAndSuffixFilter(prefix, suffix);
			
			// The key is stored before the search runs and the old list is dropped with it, so a
			// search that fails leaves nothing cached.
			_prefix = prefix;
			_suffix = suffix;
			_absolutePath = absolutePath;
			oracleFiles = null;
			ArrayList result = new ArrayList();
			// Each argument is single-quoted so spaces or metacharacters in it stay literal;
			// suffix is treated as a grep regular expression anchored at line end, e.g. suffix
			// ".ora" also matches "xora". find's errors, such as unreadable directories, are
			// discarded, since nothing reads them.
			String cmd = "find "+shellQuote(absolutePath)+" ! -type d -name "+shellQuote(prefix+"*")+" 2>/dev/null | grep "+shellQuote(suffix+"$");
			if (log.isDebugEnabled())
				log.debug(M_FIND_ALL + "command: "+cmd);
			String [] cmds = {"sh","-c",cmd};
			
			// Needs a Unix shell with find and grep; the process is destroyed, which closes its
			// streams, once its output is read.
			Process p = (Runtime.getRuntime()).exec(cmds);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			ArrayList lines = new ArrayList();
			try {
				while((line=br.readLine())!=null) {
					if (log.isDebugEnabled())
						log.debug(M_FIND_ALL + "output of the command: "+line);
					lines.add(line);
				}
			} finally {
				p.destroy();
			}
			Iterator itor = lines.iterator();
			while(itor.hasNext()) {
				File file = new File(((String)itor.next()));
				// Re-checks each line with the Java filter, which also accepts directories, so a
				// path that became a directory after find ran still passes.
				if(filter.accept(file)) {
					if (log.isDebugEnabled())
						log.debug(M_FIND_ALL + "the file: "+file.getAbsolutePath()+" is considered as propper oracle bin file");
					result.add(file);
				}
			}
			// An empty find result is not cached; the Java walk below runs instead and its result,
			// even empty, is cached.
			if (result.size()>0) {
				oracleFiles = new ArrayList(result);
				oracleFilesExpiry = new Date();
				return result;
			}
			// Now this is the backup solution - if there is no oracle bin file found
			// with the "find" - command, it will use the old code to find files
			// -------------------------------------------------------------------------
			
			result = new ArrayList(findAll(absolutePath, filter, new ArrayList()));
			
			oracleFiles = new ArrayList(result);
			oracleFilesExpiry = new Date();
			// -------------------------------------------------------------------------

			return result;
		}
	

	}

	// wraps a value in single quotes for use as one literal sh argument
	private static String shellQuote (String value) {
		// Closes the quote, emits an escaped quote, reopens: "a'b" becomes 'a'\''b'. A null value
		// becomes the literal text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Appends matches to listOfFiles and returns it; recursion depth equals directory depth and
	 * symbolic-link loops are not detected.
	 */
	private List findAll (String path, FileFilter ff, List listOfFiles) {
		try {
			List listOfFilteredFiles = null;
			File[] files = new File(path).listFiles(ff);
			if (files != null) 
				listOfFilteredFiles = Arrays.asList(files);
			if (listOfFilteredFiles == null)
				listOfFilteredFiles = new ArrayList(); // empty list
			// traverse through list
			ListIterator oi = listOfFilteredFiles.listIterator();
			File fileOrDir = null;
			while (oi.hasNext()) {
				fileOrDir = (File)oi.next();
				if (fileOrDir.isDirectory())
					listOfFiles = findAll(fileOrDir.getAbsolutePath(), ff, listOfFiles);
				else
					listOfFiles.add(fileOrDir);
			}
		}
		catch (SecurityException e) {
			// just omitting recursion for directory - e.g. c:\system volume
			// information
			if (log.isDebugEnabled())
				log.debug(M_FIND_ALL + "omitting recursion for " + path);
			log.warn(e);
		}
		return listOfFiles;
	}

	/**
	 * Reads a file into an Iterator of strings, one per line. The stream is
	 * closed after reading.
	 * 
	 * @param String path - absolute path to file
	 * @param excludeExpression - skip lines starting with '#'
	 * @return Iterator strings of every line of <code>file</code>
	 */

	protected Iterator readFile(String path, boolean excludeExpression) throws IOException {
		File f = new File(path);
		// Existence and readability are checked up front to give a message naming the path instead
		// of a bare FileNotFoundException.
		if (!f.exists() || !f.canRead() ) {
			throw new IOException(M_READ_FILE + "Error reading file '" + path + "', does not exists or is not readable.");
		}

		BufferedReader br = null;
		String line;
		ArrayList list = new ArrayList();

		try {
			// FileReader uses the platform default encoding.
			br = new BufferedReader(new FileReader(path));
			
			while ((line=br.readLine()) != null) {
				if(excludeExpression && line.startsWith(HASH)) {
					continue;
				}
				list.add(line);
			}
			
			return list.iterator();
		} finally {
			// Close failures are ignored so they never hide the result or an earlier exception.
			try { if (br != null) br.close();}catch(Throwable t){}
		}
	}
}
