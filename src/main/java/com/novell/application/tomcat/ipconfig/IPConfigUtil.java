/*
 * Copies port numbers and IP-address host names between a server.xml configuration and an AppConf
 * XML file, in either direction, using JDOM. Pull walks server.xml in a fixed order and writes the
 * values as IPaddressInfo entries. Push reads those entries back as two ordered lists and assigns
 * them, by position, to the same attributes in the same walk order, so the traversal in pushConfig
 * must stay in step with getPortsFromServerXML and getIPAddressesFromServerXML. Push also records
 * old-to-new connector ports and host addresses, then uses them to patch defaultHost, text under
 * Host elements and worker port lines in a workers file. Both parsed documents are cached in
 * fields and loaded on first use.
 */
package com.novell.application.tomcat.ipconfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Copies the IP addresses and ports of a Tomcat configuration (server.xml) into an
 * AppConf.xml file, or pushes the values from the AppConf.xml file back into
 * server.xml and, if given, workers.properties.
 */
public class IPConfigUtil
{
    /**
     * Path parsed by loadServerXML, and overwritten in place by pushConfig when any value differs.
     */
    private String serverXMLFile;
    /**
     * Path written by pullConfig, parsed by loadAppConfXML on push, and also written as the
     * Handler text of the generated file.
     */
    private String appConfFile;
    /**
     * Stays null unless -workers is given, and pushConfigToWorkersProperties then does nothing.
     */
    private String workersPropertiesFile;
    /**
     * A compile-time false constant, so debugMessage prints nothing unless this value is changed
     * and the class rebuilt.
     */
    private static final boolean debug = false;
    /**
     * Both product strings end up in the Name and Description elements, passed through
     * getLocalizedString by pullConfig.
     */
    private String productName;
    private String productDescription;
    public static final short PULL_CONFIG = 0;
    public static final short PUSH_CONFIG = 1;
    /**
     * main dispatches on this value, so a run with neither -push nor -pull performs a pull.
     */
    private short operationType = PULL_CONFIG;
    /**
     * Shared by pushConfig and both server.xml getters; it is loaded only while null, and a failed
     * load ends the process, so the file is parsed at most once per instance.
     */
    private Element serverXMLRoot = null;
    /**
     * Filled lazily by the two AppConf getters, whichever runs first.
     */
    private Element appConfRoot = null;
    /**
     * Kept so pushConfig can serialize the whole document, including edits made through
     * serverXMLRoot.
     */
    private Document serverXMLDoc;

    public void debugMessage(String message)
    {
        if (debug)
            System.out.println(message);
    }

    /**
     * Consumes the AppConf port list with portCount and the address list with addrCount, advancing
     * each index for every matching attribute whether or not its value changes. Example: shutdown
     * port 8005 and one Connector with port 8080 and redirectPort 8443 take ports[0], ports[1] and
     * ports[2] in that order.
     */
    public void pushConfig()
    {
        int portCount = 0;
        int addrCount = 0;
        // Maps each replaced host address to its new value, accumulated across all services and
        // engines.
        Hashtable addrHash = new Hashtable();
        // Only Connector port attributes feed this map, not the shutdown port or redirectPort; it
        // is the only input to the workers file update.
        Hashtable portHash = new Hashtable();
        // Set only when a value actually differs, and it gates every write to disk.
        boolean changed = false;
        if (serverXMLRoot == null)
            loadServerXML();
        // The first of these two calls parses the AppConf file.
        Vector ports = getPortsFromAppConf();
        Vector addrs = getIPAddressesFromAppConf();
        
        // Handle shutdown port
        Attribute attr = serverXMLRoot.getAttribute("port");
        // The root element's port attribute takes the first port entry, matching
        // getPortsFromServerXML, which lists the shutdown port first.
        if (attr != null)
        {
            String newPortValue = (String)ports.elementAt(portCount++);
            // The comparison is textual, so an equal string leaves the attribute and the changed
            // flag untouched.
            if (!attr.getValue().equals(newPortValue))
            {
                debugMessage("Changing shutdown port: "+attr.getValue()+" to :"+newPortValue);
                attr.setValue(newPortValue);
                changed = true;
            }
        }

        List services = serverXMLRoot.getChildren("Service");
        
        for (Iterator serviceIter = services.iterator(); serviceIter.hasNext();)
        {
            Element curServiceElem = (Element) serviceIter.next();
            debugMessage("Checking service "+curServiceElem.getAttributeValue("name"));
            List connectors = curServiceElem.getChildren("Connector");
            
            for (Iterator iter = connectors.iterator(); iter.hasNext();)
            {                    	
                Element curConnElem = (Element) iter.next();
                debugMessage("Checking Connector "+curConnElem.getAttributeValue("className"));
                attr = curConnElem.getAttribute("port");
                
                // Handle the port
                if (attr != null)
                {
                    // The index advances even when the value is unchanged, so later connectors
                    // still line up with their entries.
                    String newPortValue = (String)ports.elementAt(portCount++);
                    String oldPortValue = attr.getValue();
                    
                    if (!oldPortValue.equals(newPortValue))
                    {
                        debugMessage("Changing port: "+oldPortValue+" to :"+newPortValue);
                        attr.setValue(newPortValue);
                        // Keyed by the old value; if two connectors share an old port, the later
                        // one's new value overwrites the earlier.
                        portHash.put(oldPortValue, newPortValue);
                        changed = true;
                    }
                }
                attr = curConnElem.getAttribute("redirectPort");
                
                // Handle the redirectPort
                if (attr != null)
                {
                    // A redirectPort takes the entry right after its connector's own port, the
                    // same order in which getPortsFromServerXML lists them.
                    String newPortValue = (String)ports.elementAt(portCount++);
                    if (!attr.getValue().equals(newPortValue))
                    {
                        debugMessage("Changing redirect port: "+attr.getValue()+" to :"+newPortValue);
                        attr.setValue(newPortValue);
                        changed = true;
                    }
                }
            }
            
            // Handle the address 
            List engines = curServiceElem.getChildren("Engine");
            for (Iterator engineIter = engines.iterator(); engineIter.hasNext();)
            {
                Element curEngineElem = (Element) engineIter.next();
                debugMessage("Checking Engine "+curEngineElem.getAttributeValue("name"));
                List hosts = curEngineElem.getChildren("Host");
                for (Iterator hostIter = hosts.iterator(); hostIter.hasNext();)
                {
                    Element curHostElem = (Element) hostIter.next();
                    String hostName = curHostElem.getAttributeValue("name");
                    debugMessage("Checking Host "+hostName);
                    // Only hosts named by an IP address take address entries, exactly as
                    // getIPAddressesFromServerXML selects them; a name such as "localhost" is
                    // skipped on both sides, so positions stay aligned.
                    if (isIPAddr(hostName))
                    {
                        attr = curHostElem.getAttribute("name");
                        String newAddrValue = (String)addrs.elementAt(addrCount++);
                        
                        if (!hostName.equals(newAddrValue))
                        {
                            debugMessage("Changing addr: "+hostName+"to :"+newAddrValue);
                            attr.setValue(newAddrValue);
                            // Recorded so the defaultHost check and scanHostsForReplacedAddrs
                            // below can find references to the old address.
                            addrHash.put(hostName, newAddrValue);
                            changed = true;
                        }                               	
                    }
                }
                
                // Check the defaultHost attributes
                attr = curEngineElem.getAttribute("defaultHost");
                // Replaced only when the whole defaultHost value equals an address already
                // recorded in addrHash, which may include hosts from earlier engines.
                if (attr != null)
                {
                    String defaultHost = attr.getValue();
                    String replaceAddr = (String)addrHash.get(defaultHost);
                    
                    // The defaultHost change does not set changed, so on its own it never causes a
                    // rewrite.
                    if (replaceAddr != null)
                        attr.setValue(replaceAddr);
                }
                
                // Scan all host elements to see if they have any references to the old addresses that need to 
                // be replaced.
                scanHostsForReplacedAddrs(hosts, addrHash);
            }
        } 
        
        // When every value already matches, neither server.xml nor the workers file is touched.
        if (changed)
        {
            // The workers file is updated before server.xml is written, using only connector port
            // changes.
            pushConfigToWorkersProperties(portHash);
            
            try 
            {
                // FileWriter truncates server.xml in place.
                FileWriter writer = new FileWriter(serverXMLFile);
                // Two-space indent with new lines on; the settings below drop the XML declaration,
                // keep text as parsed rather than trimmed or normalized, and end lines with "\n".
                XMLOutputter serializer = new XMLOutputter("  ", true);
                
                serializer.setOmitDeclaration(true);
                serializer.setTextNormalize(false);
                serializer.setLineSeparator("\n");
                serializer.setTextTrim(false);
                serializer.output(serverXMLDoc, writer);
                writer.flush();
                writer.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }
    
    /**
     * Copies the workers file to a backup, then rewrites the original from the backup line by
     * line. Lines before the first "worker.list=" line are copied unchanged. Only lines after it
     * can have their port value replaced.
     */
    private void pushConfigToWorkersProperties(Hashtable portHash)
    {
        if (workersPropertiesFile != null)
        {
            try 
            {
                // The backup name comes from getBackupFilename, for example "workers.properties"
                // gives "workers.bak".
                String bakFile = getBackupFilename(workersPropertiesFile);
                
                // The original is rewritten only from a complete backup.
                if (!copyFile(workersPropertiesFile, bakFile))
                    return;
                BufferedReader reader = new BufferedReader(new FileReader(bakFile));
                BufferedWriter writer = new BufferedWriter(new FileWriter(workersPropertiesFile));
                String line = reader.readLine();
                
                while (line != null)
                {
                    // "worker.list=" is twelve characters long, so substring(12) is the
                    // comma-separated list that follows.
                    if (line.startsWith("worker.list="))
                    {
                        String workerList = line.substring(12);
                        // For example "ajp13, ajp14" gives ajp13 and ajp14, trimmed.
                        Vector workers = parseWorkersList(workerList);
                        writer.write(line+"\n");
                        line = reader.readLine();
                        String newLine = null;
                        
                        // This inner loop reads to the end of the file, so the outer loop ends
                        // after it, and a later "worker.list=" line is handled like any other
                        // line.
                        while (line != null)
                        {
                            for (int i = 0; i < workers.size(); i++)
                            {
                                // Example: with worker ajp13 and portHash {8009=9009},
                                // "worker.ajp13.port=8009" becomes "worker.ajp13.port=9009". The
                                // lookup key is the trimmed text after '=', and the rebuilt line
                                // keeps everything up to and including '='.
                                if (line.startsWith("worker."+workers.elementAt(i)+".port"))
                                {
                                    // We have found a port line, let's get the value
                                    int equalsLoc = line.indexOf("=");
                                    if (equalsLoc != -1)
                                    {
                                        String portNum = line.substring(equalsLoc+1).trim();
                                        String newNum = (String)portHash.get(portNum);
                                        
                                        if (newNum != null)
                                        {
                                            newLine = line.substring(0,equalsLoc+1) + newNum;
                                            // Stops checking the other workers once a replacement
                                            // line is built.
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            if (newLine != null)
                            {
                                writer.write(newLine+"\n");
                                // Reset so the following line is not replaced with this one's
                                // value.
                                newLine = null;
                            }
                            else
                            {
                                writer.write(line+"\n");
                            }
                            line = reader.readLine();
                        }
                    }
                    else
                    {
                        writer.write(line+"\n");
                        line = reader.readLine();
                        continue;
                    }
                }
                // Closing the writer flushes the buffered output into the original file.
                writer.close();
                reader.close();
            }
            catch (FileNotFoundException e) 
            { 
                e.printStackTrace(); 
            }
            catch (IOException e) 
            { 
                e.printStackTrace(); 
            }
        }
    }
    
    /**
     * Copies line by line, ending every line with "\n". The copy therefore has "\n" separators and
     * always ends with a newline, even if the source did not. Errors are printed, and false is
     * returned unless the whole file was copied and closed.
     */
    public static boolean copyFile(String srcFile, String destFile)
    {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        // Set true only after the last line has been written; a failure on any earlier step leaves
        // it false.
        boolean copied = false;
        
        try 
        {
            reader = new BufferedReader(new FileReader(srcFile));
            writer = new BufferedWriter(new FileWriter(destFile));
            String line = reader.readLine();
            
            while (line != null)
            {
                writer.write(line+"\n");
                line = reader.readLine();
            }
            copied = true;
        }
        catch (FileNotFoundException fnfe)
        {
            // On a failed open or read, whichever streams were opened are closed here before the
            // trace is printed.
            if (reader != null)
            {
                try 
                { 
                    reader.close(); 
                }
                catch (IOException e) 
                { 
                    e.printStackTrace(); 
                }
            }
            
            if (writer != null)
            {
                try 
                { 
                    writer.flush(); 
                    writer.close(); 
                }
                catch (IOException e) 
                { 
                    e.printStackTrace(); 
                }
            }
            fnfe.printStackTrace();
        }
        catch (IOException ioe)
        {
            if (reader != null)
            {
                try 
                { 
                    reader.close(); 
                }
                catch (IOException e) 
                { 
                    e.printStackTrace(); 
                }
            }

            if (writer != null)
            {
                try 
                { 
                    writer.flush(); 
                    writer.close(); 
                }
                catch (IOException e) 
                { 
                    e.printStackTrace(); 
                }
            }
            ioe.printStackTrace();
        }

        // On the success path this block flushes and closes both streams; an IOException here
        // makes the result false, because the copy may not be complete on disk.
        try 
        {
            if (writer != null)
            {
                writer.flush();
                writer.close();
            }
            if (reader != null)
                reader.close();
        }
        catch (IOException e) 
        { 
            copied = false;
            e.printStackTrace(); 
        }
        return copied;
    }

    /**
     * Applies every old-to-new address pair in the map to each host element and all of its
     * descendants, through searchElementForAddrReplacement.
     */
    public void scanHostsForReplacedAddrs(List hostList, Hashtable addrHash)
    {
        Iterator hostIter = hostList.iterator();
        
        while (hostIter.hasNext())
        {
            Element curHostElem = (Element)hostIter.next();
            Enumeration addrKeys = addrHash.keys();
            
            while (addrKeys.hasMoreElements())
            {
                String replacedAddr = (String)addrKeys.nextElement();
                String newAddr = (String)addrHash.get(replacedAddr);
                
                searchElementForAddrReplacement(curHostElem, replacedAddr, newAddr);
            }
        }
    }
    
    /**
     * Recursive descent over child elements that rewrites element text only; attributes are not
     * examined.
     */
    private void searchElementForAddrReplacement(Element curElem, String replacedAddr, String newAddr)
    {
        // Search this element
        String text = replaceTextIfNeeded(replacedAddr, newAddr, curElem.getText());
        
        // A null result means the old address was not found, so the element is left as it is.
        if (text != null)
            curElem.setText(text);
        
        // Search this elements children
        List children = curElem.getChildren();
        Iterator childIter = children.iterator();
        
        while (childIter.hasNext())
        {
            Element curChild = (Element)childIter.next();
            searchElementForAddrReplacement(curChild, replacedAddr, newAddr);
        }
    }
    
    public String replaceTextIfNeeded(String replacedAddr, String newAddr, String text)
    {
        int start = -1;
        String pre;
        String post;
        
        if ((text != null) && ((start = text.indexOf(replacedAddr)) != -1))
        {
            pre = text.substring(0, start);
            post = text.substring(start+replacedAddr.length());
            return pre+newAddr+post;
        }
        
        return null;
    }

    public void pullConfig()
    {
        try
        {
            // Both lists are gathered before the output file is opened; loading server.xml here
            // ends the process on a parse error.
            Vector ports = getPortsFromServerXML();
            Vector addrs = getIPAddressesFromServerXML();
            // Any existing AppConf file is overwritten.
            FileWriter fw = new FileWriter(new File(appConfFile));
            // Text from the command line is escaped so that the file parses again on push.
            XMLOutputter escaper = new XMLOutputter();
            fw.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n");
            fw.write("<SystemIPPortConfig>\n");
            fw.write("  <ApplicationIPConfig>\n");
            fw.write("    <AppInfo>\n");
            fw.write("      <Name>"+escaper.escapeElementEntities(getLocalizedString(getProductName()))+"</Name>\n");
            fw.write("      <Description>"+escaper.escapeElementEntities(getLocalizedString(getProductDescription()))+"</Description>\n");
            fw.write("      <GlobalPolicy>ADDRESS_NOT_EDITABLE</GlobalPolicy>\n");
            fw.write("    </AppInfo>\n");
            for (int i = 0; i < ports.size(); i++)
            {
                String curPort = (String)ports.elementAt(i);
                
                fw.write("    <IPaddressInfo>\n");
                fw.write("      <AddressType>IPV4</AddressType>\n");
                fw.write("      <AddressCategory>1</AddressCategory>\n");
                fw.write("      <IPaddress>0.0.0.0</IPaddress>\n");
                fw.write("      <Protocol>TCP</Protocol>\n");
                fw.write("      <Portnum>"+curPort+"</Portnum>\n");
                fw.write("    </IPaddressInfo>\n");
            }
            
            for (int i = 0; i < addrs.size(); i++)
            {
                String curAddr = (String)addrs.elementAt(i);
                fw.write("    <IPaddressInfo>\n");
                fw.write("      <AddressType>IPV4</AddressType>\n");
                fw.write("      <AddressCategory>1</AddressCategory>\n");
                fw.write("      <IPaddress>"+curAddr+"</IPaddress>\n");
                fw.write("      <Protocol>TCP</Protocol>\n");
                // Portnum 0 marks address entries, which getPortsFromAppConf drops from the port
                // list.
                fw.write("      <Portnum>0</Portnum>\n");
                fw.write("    </IPaddressInfo>\n");
            }
            fw.write("    <Handler>"+escaper.escapeElementEntities(getAppConfFile())+"</Handler>\n");
            fw.write("    <CfgStatus>0</CfgStatus>\n");
            fw.write("  </ApplicationIPConfig>\n");
            fw.write("</SystemIPPortConfig>\n");
            fw.close();
        }
        catch (IOException ioe)
        { 
            ioe.printStackTrace();  
        }
    }
    
    public String getServerXMLFile() 
    {
        return serverXMLFile;
    }
    
    public void setServerXMLFile(String serverXMLFile) 
    {
            this.serverXMLFile = serverXMLFile;
    }
    
    public String getAppConfFile() 
    {
            return appConfFile;
    }
    
    public void setAppConfFile(String appConfFile) 
    {
            this.appConfFile = appConfFile;
    }

    /**
     * Parses server.xml and caches the document and its root; a JDOMException prints its trace and
     * ends the process with status -1.
     */
    private void loadServerXML()
    {
        SAXBuilder builder = new SAXBuilder();
        
        try 
        {
            serverXMLDoc = builder.build(new File(serverXMLFile));
            serverXMLRoot = serverXMLDoc.getRootElement();
        } 
        catch (JDOMException e) 
        { 
            e.printStackTrace(); 
            System.exit(-1);
        }
    }
    
    /**
     * Only the root is kept, since the AppConf document is read and never written back; a parse
     * failure ends the process with status -1.
     */
    private void loadAppConfXML()
    {
        SAXBuilder builder = new SAXBuilder();
        
        try 
        {
            debugMessage("Opening file: "+appConfFile);
            Document doc = builder.build(new File(appConfFile));
            appConfRoot = doc.getRootElement();
        } 
        catch (JDOMException e) 
        { 
            e.printStackTrace(); 
            System.exit(-1);
        }        
    }

    /**
     * Flags are read left to right, and a later flag overrides an earlier one, so "-pull -push"
     * ends in push. Each value flag takes the next argument, and a missing value prints usage and
     * exits with -1. Arguments that match no flag are ignored.
     */
    public void parseCommandLine(String [] args)
    {
        String serverXML = "sys:/tomcat/4/conf/server.xml";
        String appConfXML = "sys:/system/tomcat4/AppConf.xml";
        String workersFile = null;
        // The default name and description are looked up in the resource bundle. Values given with
        // -name or -description are stored as typed, and pullConfig looks them up again.
        String name = getLocalizedString("Tomcat 4");
        String description = getLocalizedString("Tomcat User Instance");
        
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-push"))
            {
                setOperationType(PUSH_CONFIG);
            }
            else if (args[i].equals("-pull"))
            {
                setOperationType(PULL_CONFIG);
            }
            else if (args[i].equals("-server"))
            {
                i++;
                if (i >= args.length)
                {
                    usage();
                    System.exit(-1);
                }   
                else
                {
                    serverXML = args[i];
                }
            }
            else if (args[i].equals("-workers"))
            {
                i++;
                if (i >= args.length)
                {
                    usage();
                    System.exit(-1);
                }   
                else
                {
                    workersFile = args[i];
                }
            }
            else if (args[i].equals("-AppConf"))
            {
                i++;
                if (i >= args.length)
                {
                    usage();
                    System.exit(-1);
                }   
                else
                {
                    appConfXML = args[i];
                }
            }
            else if (args[i].equals("-name"))
            {
                i++;
                if (i >= args.length)
                {
                    usage();
                    System.exit(-1);
                }   
                else
                {
                    name = args[i];
                }
            }
            else if (args[i].equals("-description"))
            {
                i++;
                if (i >= args.length)
                {
                    usage();
                    System.exit(-1);
                }   
                else
                {
                    description = args[i];
                }
            }
        }
        // Applied once after the loop, so an absent flag keeps its default; the workers file stays
        // null unless -workers was given.
        setServerXMLFile(serverXML);
        setAppConfFile(appConfXML);
        setWorkersFile(workersFile);
        setProductName(name);
        setProductDescription(description);
    }
    
    public static void usage()
    {
        System.out.println("Usage:");
        System.out.println("java IPConfigUtil -push || -pull -server server.xml -AppConf AppConf.xml");
        System.out.println("                -name productName -description productDescription");
        System.out.println("where server.xml and AppConf.xml denote full paths to those files.");		
    }

    public String getProductDescription() 
    {
        return productDescription;
    }

    public String getProductName() 
    {
        return productName;
    }

    public void setProductDescription(String productDescription) 
    {
        this.productDescription = productDescription;
    }

    public void setProductName(String productName) 
    {
        this.productName = productName;
    }

    public short getOperationType() 
    {
        return operationType;
    }

    public void setOperationType(short operationType) 
    {
        this.operationType = operationType;
    }

    /**
     * parseCommandLine must run first, since it sets the paths and the operation type the switch
     * reads.
     */
    public static void main(String[] args)
    {
        IPConfigUtil me = new IPConfigUtil();
        me.parseCommandLine(args);
        
        switch (me.getOperationType())
        {
            case PUSH_CONFIG:
                me.pushConfig();
                break;

            case PULL_CONFIG:
                me.pullConfig();
                break;
        }
    }

    /**
     * Returns the Portnum text of each IPaddressInfo under ApplicationIPConfig, in file order, and
     * pushConfig assigns the entries by that position. Returns an empty list when
     * ApplicationIPConfig is absent.
     */
    public Vector getPortsFromAppConf()
    {
        Vector ports = new Vector();
        
        if (appConfRoot == null)
            loadAppConfXML();
        
        debugMessage("Looking for ports in AppConf");
        Element appConfig = appConfRoot.getChild("ApplicationIPConfig");
        
        if (appConfig != null)
        {
            List addressInfos = appConfig.getChildren("IPaddressInfo");
            
            for (Iterator listIter = addressInfos.iterator(); listIter.hasNext();)
            {
                Element curAddrInfo = (Element)listIter.next();
                String portNum = curAddrInfo.getChildText("Portnum");
                
                // Skips empty values and "0", the marker pullConfig writes on address entries.
                if (!portNum.equals("") && !portNum.equals("0"))
                {
                    ports.add(portNum);
                    debugMessage("Found port: "+portNum);
                }
            }
        }
        return ports;
    }
    
    /**
     * Order is the root port attribute first, then, for each Service in turn, each Connector's
     * port followed by its redirectPort when present. pushConfig walks the document in the same
     * order.
     */
    public Vector getPortsFromServerXML()
    {
        Vector ports = new Vector();
        
        if (serverXMLRoot == null)
            loadServerXML();
        
        // Handle shutdown port
        Attribute attr = serverXMLRoot.getAttribute("port");
        // The root's port is always added first.
        ports.add(attr.getValue());
        debugMessage("Found shutdown port: "+attr.getValue());
        List services = serverXMLRoot.getChildren("Service");
        
        for (Iterator serviceIter = services.iterator(); serviceIter.hasNext();)
        {
            Element curServiceElem = (Element) serviceIter.next();
            List connectors = curServiceElem.getChildren("Connector");
            debugMessage("Checking service "+curServiceElem.getAttributeValue("name"));
            
            for (Iterator iter = connectors.iterator(); iter.hasNext();)
            {                    	
                Element curConnElem = (Element) iter.next();
                debugMessage("Checking Connector "+curConnElem.getAttributeValue("className"));
                attr = curConnElem.getAttribute("port");
                
                // Handle the port
                if (attr != null)
                {
                    ports.add(attr.getValue());
                    debugMessage("Found port: "+attr.getValue());
                }

                attr = curConnElem.getAttribute("redirectPort");
                
                // Handle the redirectPort
                if (attr != null)
                {
                    ports.add(attr.getValue());
                    debugMessage("Found redirect port: "+attr.getValue());
                }
            }
        }
        return ports;
    }
    
    /**
     * Walks Service, then Engine, then Host, and keeps only host names that isIPAddr accepts, in
     * document order; pushConfig repeats this walk to assign addresses.
     */
    public Vector getIPAddressesFromServerXML()
    {
        Vector addrs = new Vector();
        
        if (serverXMLRoot == null)
            loadServerXML();
        
        List services = serverXMLRoot.getChildren("Service");
        
        for (Iterator serviceIter = services.iterator(); serviceIter.hasNext();)
        {
            Element curServiceElem = (Element) serviceIter.next();
            debugMessage("Checking service "+curServiceElem.getAttributeValue("name"));
            
            // Handle the address 
            List engines = curServiceElem.getChildren("Engine");
            for (Iterator engineIter = engines.iterator(); engineIter.hasNext();)
            {
                Element curEngineElem = (Element) engineIter.next();
                debugMessage("Checking Engine "+curEngineElem.getAttributeValue("name"));
                List hosts = curEngineElem.getChildren("Host");
                for (Iterator hostIter = hosts.iterator(); hostIter.hasNext();)
                {
                    Element curHostElem = (Element) hostIter.next();
                    String hostName = curHostElem.getAttributeValue("name");
                    debugMessage("Checking Host "+hostName);
                    if (isIPAddr(hostName))
                    {
                        addrs.add(hostName);
                    }
                }
            }
        } 
        return addrs;
    }
    
    /**
     * Tries the IPv4 form first and then the IPv6 form; returns true if either test passes.
     */
    public boolean isIPAddr(String hostName)
    {
        boolean retVal = false;
        
        // Test for IPV4
        if (isIPV4Addr(hostName))
        {
            retVal = true;
        }
        // Test for IPV6
        else if (isIPV6Addr(hostName))
        {
            retVal = true;
        }
        return retVal;
    }
    
    public boolean isIPV4Addr(String hostName)
    {
        StringTokenizer tk;
        String piece;
        boolean retVal = true;
        int count = 0;
        
        tk = new StringTokenizer(hostName, ".");
        while (tk.hasMoreTokens())
        {
            piece = tk.nextToken();
            count++;
            if (!isANumber(piece,10))
            {
                debugMessage(piece+" is not a number");
                retVal = false;
                // Stopping early still reaches the count check, which can only keep the result
                // false.
                break;
            }
        }
        
        if (count != 4)
        {
            debugMessage("not enough pieces");
            retVal = false;
        }
        
        return retVal;
    }
    
    /**
     * Needs exactly eight colon-separated tokens, each parsing as a base-16 int, so only the full
     * eight-group form such as "fe80:0:0:0:0:0:0:1" is accepted.
     */
    public boolean isIPV6Addr(String hostName)
    {
        StringTokenizer tk;
        String piece;
        boolean retVal = true;
        int count = 0;
        
        tk = new StringTokenizer(hostName, ":");
        while (tk.hasMoreTokens())
        {
            piece = tk.nextToken();
            count++;
            if (!isANumber(piece,16))
            {
                debugMessage(piece+" is not a number");
                retVal = false;
                break;
            }
        }
        
        if (count != 8)
        {
            debugMessage("not enough pieces");
            retVal = false;
        }
        
        return retVal;
    }
    
    /**
     * Relies on Integer.parseInt in the given radix; any NumberFormatException, including from an
     * empty string, gives false.
     */
    private boolean isANumber(String toCheck, int base)
    {
        boolean retVal = true;
        
        try
        {
            Integer.parseInt(toCheck, base);
        }
        catch (NumberFormatException nfe)
        {
            retVal = false;
        }
        
        return retVal;
    }
    
    /**
     * Returns addresses in file order for pushConfig to assign by position; returns an empty list
     * when ApplicationIPConfig is absent.
     */
    public Vector getIPAddressesFromAppConf()
    {
        Vector addrs = new Vector();
        
        if (appConfRoot == null)
            loadAppConfXML();
        
        debugMessage("Looking for addrs in AppConf");
        Element appConfig = appConfRoot.getChild("ApplicationIPConfig");
        
        if (appConfig != null)
        {
            List addressInfos = appConfig.getChildren("IPaddressInfo");
            
            for (Iterator listIter = addressInfos.iterator(); listIter.hasNext();)
            {
                Element curAddrInfo = (Element)listIter.next();
                String addr = curAddrInfo.getChildText("IPaddress");
                
                // Only the address entries, which pullConfig writes with Portnum 0, are kept; the
                // port entries' 0.0.0.0 stays out of the address sequence that pushConfig consumes.
                if (!"".equals(addr) && "0".equals(curAddrInfo.getChildText("Portnum")))
                {
                    addrs.add(addr);
                    debugMessage("Found IP Address: "+addr);
                }
            }
            return addrs;
        }
        else
        {
            return addrs;
        }
    }
    
    public String getWorkersFile()
    {
        return workersPropertiesFile;
    }
    
    public void setWorkersFile(String workersPropertiesFile)
    {
        this.workersPropertiesFile = workersPropertiesFile;
    }

    /**
     * Parses an AJP connector worker list into component parts
     * @param inList contains a list of AJP Connector names
     *        separated by commas
     * @return a vector containing each AJP Connector worker name
     */
    public Vector parseWorkersList(String inList)
    {
        // StringTokenizer skips empty tokens, so "a,,b" gives two entries; each name is trimmed so
        // spaces after commas do not reach the "worker.<name>.port" prefix test.
        StringTokenizer tokens = new StringTokenizer(inList, ",");
        Vector listItems = new Vector();
        
        while (tokens.hasMoreTokens())
        {
            listItems.add(((String)tokens.nextElement()).trim());
        }
        return listItems;
    }
    
    
    /**
     * Creates a backup filename for the input filename.
     * 
     * @param curFilename is the name of the original file
     * @return the name of the file YourFile.bak if the original file
     *         is YourFile.txt, null if the original filename is null.
     */
    public String getBackupFilename(String curFilename)
    {
        String retVal = null;
        
        if (curFilename != null)
        {
            // Uses the last dot anywhere in the string; "workers.properties" becomes
            // "workers.bak", and a name with no dot simply gets ".bak" appended.
            int dotLocation = curFilename.lastIndexOf(".");
            
            if (dotLocation != -1)
            {
                retVal = curFilename.substring(0, dotLocation) + ".bak";
            }
            else
            {
                retVal = curFilename + ".bak";
            }
        }
        return retVal;
    }
    
    /**
     * This method is used to get localized strings
     * @param inString contains the string to be localized
     * @return a String containing the localized string
     */
    private String getLocalizedString(String inString)
    {
        // Spaces become underscores to form the key, for example "Tomcat User Instance" looks up
        // "Tomcat_User_Instance" in the bundle named after this class. A missing key returns the
        // input unchanged.
        String searchString = inString.replace(' ', '_');
        ResourceBundle resourceFile = ResourceBundle.getBundle(
            "com.novell.application.tomcat.ipconfig.IPConfigUtil");
        
        try
        {
            return resourceFile.getString(searchString);
        }
        catch (MissingResourceException e)
        {
            return inString;
        }
    }
}
