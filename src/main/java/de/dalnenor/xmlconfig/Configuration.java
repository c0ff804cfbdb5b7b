package de.dalnenor.xmlconfig;

import de.dalnenor.util.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements configuration handling with XML configuration files and Java
 * API. Uses SAX and the Xerces parser of the Apache XML Project.<BR>
 * The interface consists mainly of the {@link Configuration#save} method to store the Configuration
 * and the static method {@link Configuration#load} which reads an XML file with the Xerces parser
 * and returns a new Configuration that contains all the Configuration data.<BR>
 * As example XML configuration file for an application could look like
 * <pre>
 * 	&lt;MyApplication&gt;
 * 	&lt;mysql&gt;
 * 	&lt;db host=&quot;db.example&quot; port=&quot;3306&quot; dbname=&quot;logging&quot; /&gt;
 * 	&lt;user name=&quot;dbuser&quot; password=&quot;xyz&quot; /&gt;
 * 	&lt;/mysql&gt;
 * 	&lt;logging&gt;
 * 	&lt;logger name=&quot;de.dalnenor.xy&quot; level=&quot;debug&quot; /&gt;
 * 	&lt;logger name=&quot;de.dalnenor.xyz&quot; level=&quot;info&quot; /&gt;
 * 	&lt;logger name=&quot;java&quot; level=&quot;error&quot; file=&quot;Z:/log/different.log&quot; /&gt;
 * 	&lt;console exclude=&quot;de.dalnenor.xy&quot; /&gt;
 * 	&lt;/logging&gt;
 * 	&lt;table owner=&quot;ccc&quot;&gt;
 * 	&lt;column name=&quot;first&quot; type=&quot;CHAR&quot; /&gt;
 * 	&lt;column name=&quot;lastName&quot; type=&quot;DATETIME&quot; /&gt;
 * 	&lt;column name=&quot;income&quot; type=&quot;INT&quot; /&gt;
 * 	&lt;/table&gt;
 * 	&lt;/MyApplication&gt;
 * </pre>
 * Creating a configuration in Java, that represents this file looks like this:<BR>
 * <pre>
 * configuration = new Configuration ("MyApplication");
 * // mysql configuration
 * Configuration mysqlConfig = new Configuration ("mysql");
 * mysqlConfig.addAttribute ("class", "com.mysql.jdbc.Driver");
 * // add DB directly to <mysql>
 * Configuration dbConfig = new Configuration ("db");
 * dbConfig.addAttribute ("host", "db.example");
 * dbConfig.addAttribute ("port", "3306");
 * dbConfig.addAttribute ("dbname", "logging");
 * mysqlConfig.addSubConfiguration (dbConfig);
 * // add User to <mysql>
 * Configuration userConfig = new Configuration ("user");
 * userConfig.addAttribute ("name", "dbuser");
 * userConfig.addAttribute ("password", "xyz");
 * mysqlConfig.addSubConfiguration (userConfig);
 * // add mysql configuration
 * configuration.addSubConfiguration (mysqlConfig);
 * // logging configuration 
 * Configuration loggingConfig = new Configuration ("logging");
 * Configuration loggerConfig1 = new Configuration ("logger");
 * loggerConfig1.addAttribute ("name", "de.dalnenor.xy");
 * loggerConfig1.addAttribute ("level", "debug");
 * loggingConfig.addSubConfiguration (loggerConfig1);
 * Configuration loggerConfig2 = new Configuration ("logger");
 * loggerConfig2.addAttribute ("name", "de.dalnenor.xyz");
 * loggerConfig2.addAttribute ("level", "info");
 * loggingConfig.addSubConfiguration (loggerConfig2);
 * Configuration loggerConfig3 = new Configuration ("logger");
 * loggerConfig3.addAttribute ("name", "java");
 * loggerConfig3.addAttribute ("level", "error");
 * loggerConfig3.addAttribute ("file", "Z:/log/different.log");
 * loggingConfig.addSubConfiguration (loggerConfig3);
 * Configuration rootLoggerConfig = new Configuration ("console");
 * rootLoggerConfig.addAttribute ("exclude", "de.dalnenor.xy");
 * loggingConfig.addSubConfiguration (rootLoggerConfig);
 * // add logging configuration 
 * configuration.addSubConfiguration (loggingConfig);
 * // table configuration 
 * Configuration tableConfig = new Configuration ("table");
 * tableConfig.addAttribute ("owner", "ccc");
 * // table columns
 * String cols[] = new String[] {"first", "last", "income"};
 * String types[] = new String[] {"CHAR", "DATETIME", "INT"};
 * int iMax = cols.length;
 * for (int i = 0; i < iMax; ++i)
 * {
 *    Configuration colConfig = new Configuration ("column");
 *    colConfig.addAttribute ("name", cols[i]);
 *    colConfig.addAttribute ("type", types[i]);
 *    tableConfig.addSubConfiguration (colConfig);
 * }
 * // add table configuration 
 * configuration.addSubConfiguration (tableConfig);
 * </pre>
 * To store this configuration 
 * <pre>
 * configuration.save ("test.xml");
 * </pre>
 * must be called. It may be read again with
 * <pre>
 * Configuration configuration2 = Configuration.load ("test.xml");
 * </pre>
 */
public class Configuration 
{
	/**
	 * CVS-Identifier so that the class-file can be traced back to the source file.
	 */
	private static final String vcid = "$Id: Configuration.java,v 1.15 2003/04/02 15:58:01 devuser Exp $";
	
	private String name;
	private Hashtable attributes = new Hashtable ();
	private Vector subConfigs = new Vector ();
	
	/**
	 * Creates a new empty Configuration 
	 */
	private Configuration() {}
	
	/**
	 * Creates a new Configuration with the given name
	 * @param name the name for the new configuration
	 */
	public Configuration (String name)
	{
		this.name = name;
	}

	/**
	 * Loads the XML configuration file <code>filename</code> and parses it with the Xerces parser.
	 * It returns the root configuration element for the application to work with.
	 * @param filename the XMl configuration file to read
	 * @return the root Configuration element
	 * @exception java.io.FileNotFoundException
	 * @exception java.io.IOException
	 * @exception org.xml.sax.SAXException
	 */
	public static Configuration load (String filename)
		throws FileNotFoundException, IOException, SAXException
	{
		// A new Reader is made for each load, so the parse state of separate loads is never
		// shared.
		return (new Reader ()).readConfigFile (filename);
	}

	/**
	 * Saves this configuration as an XML file in the file <code>filename</code>.
	 * @param filename the file where to store the configuration.
	 */
	public void save (String filename)
		throws IOException
	{
		// The XML declaration must come first in the file, before the root element that toXML
		// writes.
		StringBuffer buffer = new StringBuffer ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
		buffer.append (toXML ());
		try (Writer fw = new OutputStreamWriter (new FileOutputStream (filename), "UTF-8"))
		{
			fw.write (buffer.toString ());
		}
	}
	
	// Builds the indentation string, two spaces per level
	private String indentSpace (int indent)
	{
		String space = "";
		// Each level adds two spaces, so indent 3 gives six spaces.
		for (int i = 0; i < indent; ++i)
			space = space + "  ";
		return space;
	}
	
	// converts a node on a given indentation to a buffer
	private StringBuffer toXML (int indent)
	{
		StringBuffer buffer = new StringBuffer ();
		String space = indentSpace (indent);
		boolean attributeEmptyFlag = attributes.isEmpty ();
		boolean subConfigEmptyFlag = subConfigs.isEmpty ();
		// leaf node without attributes
		if (attributeEmptyFlag && subConfigEmptyFlag)
		{
			// A node with neither attributes nor children is written as a self-closing tag, so it
			// loads back with no children.
			buffer.append (space + "<" + name + "/>\n\n");
		}
		// we have attributes:
		else if (!attributeEmptyFlag)
		{
			buffer.append (space + "<" + name + "\n");
			// Attributes come out in Hashtable enumeration order, not in insertion or file order,
			// so saved files may list them in a different order than they were read.
			for (Enumeration keys = attributes.keys (); keys.hasMoreElements ();)
			{
				String k = (String)keys.nextElement ();
				String v = getAttribute (k).replace ("&", "&amp;").replace ("<", "&lt;").replace ("\"", "&quot;");
				// Keys are written lowercased because that is how they are stored. A save then
				// load round trip keeps values but not the original case of attribute names.
				buffer.append (space + "  " + k + "\t= \"" + v + "\"\n");
			}
			if (subConfigEmptyFlag)
			{
				buffer.append (space + "/>\n\n");
			}
			else
			{
				// The opening tag stays open only when children follow; the closing tag is written
				// after the children below.
				buffer.append (space + ">\n");
			}
		}
		// no attributes but sub-configurations: <node>
		else
		{
			buffer.append (space + "<" + name + ">\n");
		}
		// if we have subConfigurations
		if (!subConfigEmptyFlag)
		{
			Iterator i = subConfigs.iterator (); 
			while (i.hasNext ())
			{
				// Children are written one level deeper, and in the order they were added.
				buffer.append (((Configuration)i.next ()).toXML (indent+1));
			}
			// A closing tag is needed only when children exist. In every other case the opening
			// tag was already self-closing.
			buffer.append (space + "</"+getName ()+">\n\n");
		}
		return buffer;
	}
	
	/**
	 * Gets a string buffer for this entire configuration
	 * @return a string buffer
	 */
	public StringBuffer toXML ()
	{
		return toXML (0);
	}
	
	// prints a line either to logger or to System.out if logger is null
	private void printLine (Logger logger, String msg)
	{
		// A null logger sends output to standard out, which lets printConfig() share this code
		// with logConfig().
		if (logger != null)
			logger.debug (msg);
		else
			System.out.println (msg);
	}
	
	// prints a configuration on a given indentation
	private void printConfig (Logger logger, int indent)
	{
		String space = indentSpace (indent);
		printLine (logger, space + "Sub-Config: " + getName ());
		for (Enumeration keys = getAttributeKeys (); keys.hasMoreElements ();)
		{
			String k = (String)(keys.nextElement ());
			String v = getAttribute (k);
			printLine (logger, space + "  " + k + " => " + v);
		}
		Vector v = getSubConfigurations ();
		int iMax = v.size ();
		for (int i = 0; i < iMax; ++i)
		{
			Configuration c = (Configuration)v.get (i);
			// The recursion goes one level deeper per child, so the depth of the printed output
			// follows the depth of the tree.
			c.printConfig (logger, indent+1);
		}
	}
	
	/**
	 * Prints the configuration to a Log4j logger for debugging
	 */
	public void logConfig ()
	{
		printConfig (Logger.getLogger (getClass ()), 0);
	}
	
	/**
	 * Prints the configuration to standard out for debugging
	 */
	public void printConfig ()
	{
		printConfig (null, 0);
	}
	
	/**
	 * Sets the configuration's name
	 * @param name the new name to set
	 */
	protected void setName (String name)
	{
		this.name = name;
	}

	/**
	 * Add a sub-configuration element to a configuration
	 * @param config the sub-configuration to add
	 */
	public void addSubConfiguration (Configuration config)
	{
		subConfigs.add (config);
	}
	
	/**
	 * Adds a new Attribute to the configuration
	 * @param key the string key of the value to store
	 * @param value the value to store
	 */
	public void addAttribute (String key, String value)
	{		
		// Keys are stored lowercased so every getter can lowercase its argument and match.
		// addAttribute("Host", x) followed by getAttribute("HOST") finds x. A second put with the
		// same key in any case replaces the first value.
		attributes.put (key.toLowerCase (), value);
	}
	
	/**
	 * Gets the name of the configuration
	 * @return the configuration's name
	 */
	public String getName ()
	{
		return name;
	}
	
	/**
	 * Gets a vector of the subconfiguration elements that are contained in this configuration 
	 * @return the sub-configuration elements
	 */
	public Vector getSubConfigurations ()
	{
		// This returns the live Vector, not a copy. Changes made through it change this
		// configuration and what toXML writes.
		return subConfigs;
	}
	
	/**
	 * Gets a vector of the subconfiguration elements that are contained in this configuration
	 * with a given name
	 * @param name the name to search for. Not case-sensitive
	 * @return the found sub-configuration elements or null if nothing was found.
	 */
	public Vector getSubConfigurations (String name)
	{
		Vector v = getSubConfigurations ();
		Vector result = new Vector ();
		int iMax = v.size ();
		for (int i = 0; i < iMax; ++i)
		{
			Configuration c = (Configuration)v.get (i);
			if (c.getName ().equalsIgnoreCase (name))
				result.add (c);
		}
		// An empty result becomes null instead of an empty Vector, so callers must check for null
		// before using size() or iterating.
		return (result.size () > 0 ? result : null);
	}

	/**
	 * Gets the first subConfiguration that is found with the given name
	 * @param name the name to search for. Not case-sensitive
	 * @return the found subConfiguration or null if none was found
	 */
	public Configuration getSubConfiguration (String name)
	{
		Configuration result = null;
		Vector v = getSubConfigurations (name);
		if (v != null)
			result = (Configuration)v.get (0);
		return result;
	}
		
	/**
	 * Gets the attributes of this configuration element as a Hashtable.  
	 * @return Hashtable of all the attributes of this configuration element
	 */
	public Hashtable getAttributes ()
	{
		// This returns the live table, whose keys are already lowercased. Putting entries into it
		// directly skips that lowercasing, so getAttribute cannot find mixed-case keys added that
		// way.
		return attributes;
	}
	
	/**
	 * Gets the value for the given key
	 * @param key the value's key. Not case-sensitive
	 * @return the value to the given key or null if key was not found
	 */
	public String getAttribute (String key)
	{
		return (String)(attributes.get (key.toLowerCase ()));
	}
	
	/**
	 * Gets the value for the given key
	 * @param key the value's key.  Not case-sensitive
	 * @return the integer value to the given key or 0 if key was not found 
	 */
	public int getIntAttribute (String key)
	{
		int result = 0;
		String s = (String)(attributes.get (key.toLowerCase ()));
		if (s != null)
		{
			// A value that is not a decimal integer, such as "3306 " or "abc", throws
			// NumberFormatException rather than returning 0.
			result = Integer.parseInt (s);
		}
		return result;
	}
		
	/**
	 * Gets the value for the given key
	 * @param key the value's key.  Not case-sensitive
	 * @return the Boolean value to the given key or false if key was not found 
	 */
	public boolean getBooleanAttribute (String key)
	{
		boolean result = false;
		String s = (String)(attributes.get (key.toLowerCase ()));
		if (s != null)
		{
			// Only "true", "yes" or "1" count as true, ignoring case. Any other present value,
			// such as "on" or "", gives false.
			result = s.equalsIgnoreCase ("TRUE") ||
			    	s.equalsIgnoreCase ("YES") ||
			    	s.equalsIgnoreCase ("1"); 
		}
		return result;
	}

	/**
	 * Gets the attribute-value for the given key
	 * @param key the key of the value you want
	 * @param defaultValue value to return if no value is found for the given key
	 * @return the string value to the given key or default value if key was not found
	 */
	public String getAttribute (String key, String defaultValue)
	{
		String v = (String)(attributes.get (key.toLowerCase ()));
		if (v == null) v = defaultValue;
		return v;
	}
	

	/**
	 * Gets the attribute-value for the given key
	 * @param key the key of the value you want
	 * @param defaultValue value to return if no value is found for the given key
	 * @return the int value to the given key or default value if key was not found
	 */
	public int getIntAttribute (String key, int defaultValue)
	{
		// The default goes through String.valueOf and back. A missing key with default 5 becomes
		// "5" and then 5. A present but non-numeric value still throws NumberFormatException.
		return Integer.parseInt (getAttribute (key, String.valueOf (defaultValue)));
	}
	

	/**
	 * Gets the attribute-value for the given key
	 * @param key the key of the value you want
	 * @param defaultValue value to return if no value is found for the given key
	 * @return the Boolean value to the given key or default value if key was not found
	 */
	 public boolean getBooleanAttribute (String key, boolean defaultValue)
	{
		boolean result;
		String s = (String)(attributes.get (key.toLowerCase ()));
		if (s != null)
		{
		    // A present value that is not true-like gives false, not defaultValue. Only a missing
		    // key yields the default.
		    result = s.equalsIgnoreCase ("TRUE") ||
			    	s.equalsIgnoreCase ("YES") ||
					s.equals ("1"); 
		}
		else
		{
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * Gets the keys of the value for this configuration
	 * @return the keys all stored Attributes
	 */
	 public Enumeration getAttributeKeys ()
	 {
	 	return attributes.keys ();
	 }	

   /**
 	* Private static inner class to create a new Configuration from
 	* an xml configuration file. It extends the Sax DefaultHandler.
 	*/
	private static class Reader extends DefaultHandler
	{
		/**
	     * CVS-Identifier so that the class-file can be traced back to the source file.
	     */
	    private static final String vcid = "$Id: Configuration.java,v 1.15 2003/04/02 15:58:01 devuser Exp $";
	    
	    // The root config (first startElement) still null
		private Configuration rootConfig = null;
		// The current parent config for sub-configs
		private Configuration currentConfig = null;
		// Stack for parent configs 
		private Stack configStack = new Stack ();
		
		private Logger logger = Logger.getLogger (getClass ());
		
		/**
		 * Create a new Handler to use to read a Configuration file. 
		 */
		public Reader ()
		{
		}
		
		/**
		 * Handles Starting an XML element.
		 * @param uri 
		 * @param localName
		 * @param qName the name of the element which is starting
		 * @param attrs attributes that belong to the element.
		 */
		public void startElement (String uri, String localName, 
				                  String qName, Attributes attrs)
		{
			// Element names are lowercased here, so a loaded tree holds them in lowercase.
			Configuration c = new Configuration (qName.toLowerCase ());
			// Is this the first element within the config file ?
			if (rootConfig == null)
			{
				rootConfig = c;
				configStack.push (c);
			}
			else
			{
				currentConfig.addSubConfiguration (c);
				// The stack holds the parent that endElement must restore. The root pushes itself
				// because it has no parent. Ending the root therefore leaves currentConfig on the
				// root, not null.
				configStack.push (currentConfig);
			}
			currentConfig = c;
			// Add Attributes of this new Configuration
			int iMax = attrs.getLength ();
			for (int i = 0; i < iMax; ++i)
				c.addAttribute (attrs.getQName (i).toLowerCase (), attrs.getValue (i));
		}
		
		/**
		 * Handles the ending of an XMl element.
		 * @param qName the name of the element which is ending
		 */
		public void endElement (String uri, String localName, String qName)
		{
			// Every startElement pushes exactly one entry, so each endElement pops exactly one.
			// For <a><b/></a>, b's end restores a and a's end restores a again.
			currentConfig = (Configuration)configStack.pop ();
		}
		
		/**
		 * Reads the given <code>filename</code> as a Configuration file
		 * and returns it as a configuration instance
		 * @param filename the file to read
		 * @return the root configuration
		 * @throws FileNotFoundException in case the file was not found
		 * @throws IOException in case of general read errors
		 * @throws SAXException in case of parsing problems
		 */
		public Configuration readConfigFile (String filename)
			throws FileNotFoundException, IOException, SAXException
		{
			String msg;
			// The destination is chosen once, so both the start and finish messages go to the same
			// place even if logging is set up during the parse.
			boolean logFlag = LogUtil.loggerIsInitialized ();
			msg = "Start reading file <" + filename + ">";
			if (logFlag)
			{
				logger.debug (msg);
			}
			else
			{
				System.out.println (msg);
			}
			// These fields are cleared so the first startElement of this parse becomes the root,
			// even if this handler was used before.
			rootConfig = null;
			currentConfig = null;
			SAXParser p = new SAXParser ();
			// do not resolve external entities or DTDs
			p.setFeature ("http://xml.org/sax/features/external-general-entities", false);
			p.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
			p.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Only a content handler is set, so only the element callbacks build the tree. Text
			// inside elements is ignored.
			p.setContentHandler (this);
			// The parser reads the bytes itself, so it decodes them by the file's XML declaration.
			try (FileInputStream in = new FileInputStream (filename))
			{
				p.parse (new InputSource (in));
			}
			msg = "Finished reading file <" + filename + ">.";
			if (logFlag)
			{
				logger.debug (msg);
			}
			else
			{
				System.out.println (msg);
			}
			// This is the first element seen during the parse. Its name and all element names
			// below it are in lowercase.
			return rootConfig;
		}
	}
}
