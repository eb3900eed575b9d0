/*
 * Tests a command-line tool that carries Tomcat ports and addresses between a server.xml file and
 * an AppConf.xml file, and that rewrites AJP worker ports in a workers.properties file. Each test
 * writes its inputs into a temporary folder and calls main through run. It then reads the files
 * back and checks element values with a regular expression, or checks the exact text. Pull tests
 * turn server.xml into AppConf entries; push tests edit AppConf and expect the edits carried back.
 */
package com.novell.application.tomcat.ipconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IPConfigUtilTest
{
    /**
     * Holds five values to pull: the server port, the HTTP port and its redirect port, the AJP
     * port, and one address used as defaultHost, as a Host name and as an Alias.
     */
    private static final String SERVER_XML =
        "<Server port=\"8005\" shutdown=\"SHUTDOWN\">\n"
        + "  <Service name=\"Tomcat-Standalone\">\n"
        + "    <Connector className=\"HttpConnector\" port=\"8080\" redirectPort=\"8443\"/>\n"
        + "    <Connector className=\"Ajp13Connector\" port=\"8009\"/>\n"
        + "    <Engine name=\"Standalone\" defaultHost=\"10.1.2.3\">\n"
        + "      <Host name=\"localhost\" appBase=\"webapps\"/>\n"
        + "      <Host name=\"10.1.2.3\" appBase=\"webapps\">\n"
        + "        <Alias>10.1.2.3</Alias>\n"
        + "      </Host>\n"
        + "    </Engine>\n"
        + "  </Service>\n"
        + "</Server>\n";

    /**
     * Gives each test a fresh folder, so an AppConf.xml or backup file from one test never reaches
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(File file) throws Exception
    {
        return Files.readString(file.toPath());
    }

    private File write(String name, String text) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** The values of every element named tag, in document order, separated by spaces. */
    private String values(String xml, String tag)
    {
        // The group stops at the first '<', so only elements without attributes and with plain
        // text content match; no match gives an empty string.
        Matcher m = Pattern.compile("<"+tag+">([^<]*)</"+tag+">").matcher(xml);
        StringBuffer found = new StringBuffer();
        while (m.find())
        {
            // Puts a space before every value but the first, so the values 8005 and 8080 yield
            // "8005 8080".
            found.append(found.length() == 0 ? "" : " ").append(m.group(1));
        }
        return found.toString();
    }

    /**
     * Runs the program on server.xml and AppConf.xml in the temporary folder, with the extra
     * arguments after -server and -AppConf, and returns the AppConf file.
     */
    private File run(File server, String... extra) throws Exception
    {
        // AppConf.xml always sits in the folder root, so tests can read it or overwrite it by name
        // between runs.
        File appConf = new File(tmp.getRoot(), "AppConf.xml");
        String[] args = new String[4 + extra.length];
        args[0] = "-server";
        args[1] = server.getPath();
        args[2] = "-AppConf";
        args[3] = appConf.getPath();
        System.arraycopy(extra, 0, args, 4, extra.length);
        IPConfigUtil.main(args);
        return appConf;
    }

    @Test
    public void pullWritesPortsThenAddressesWithNameAndDescription() throws Exception
    {
        File server = write("server.xml", SERVER_XML);
        String appConf = read(run(server, "-pull", "-name", "Mine", "-description", "My instance"));

        assertEquals("8005 8080 8443 8009 0", values(appConf, "Portnum"));
        assertEquals("0.0.0.0 0.0.0.0 0.0.0.0 0.0.0.0 10.1.2.3", values(appConf, "IPaddress"));
        assertEquals("Mine", values(appConf, "Name"));
        assertEquals("My instance", values(appConf, "Description"));
        assertEquals(new File(tmp.getRoot(), "AppConf.xml").getPath(), values(appConf, "Handler"));

        // With no extra arguments the run still rewrites AppConf, and fills in the default name
        // and description.
        appConf = read(run(server));
        assertEquals("Tomcat 4", values(appConf, "Name"));
        assertEquals("Tomcat User Instance", values(appConf, "Description"));
    }

    @Test
    public void pushWritesEditedPortsAndAddressesAndLeavesAnUnchangedFileAlone() throws Exception
    {
        File server = write("server.xml", SERVER_XML);
        File appConf = run(server);
        run(server, "-push");
        // A push with nothing edited must leave server.xml byte for byte as it was written.
        assertEquals(SERVER_XML, read(server));

        write("AppConf.xml", read(appConf)
            .replace(">8005<", ">9005<").replace(">8443<", ">9443<").replace(">8009<", ">9009<")
            .replace(">10.1.2.3<", ">10.9.9.9<"));
        run(server, "-push");
        String pushed = read(server);

        // 8080 was not edited and stays, while the one old address is replaced everywhere it
        // appears.
        assertTrue(pushed.contains("<Server port=\"9005\""));
        assertTrue(pushed.contains("port=\"8080\" redirectPort=\"9443\""));
        assertTrue(pushed.contains("port=\"9009\""));
        assertTrue(pushed.contains("defaultHost=\"10.9.9.9\""));
        assertTrue(pushed.contains("<Host name=\"10.9.9.9\""));
        assertTrue(pushed.contains("<Alias>10.9.9.9</Alias>"));
        assertFalse(pushed.contains("10.1.2.3"));
    }

    @Test
    public void pushRewritesListedWorkersPortsAndKeepsABackup() throws Exception
    {
        String workersText = "ps=/\n"
            + "worker.ajp13.port=8009\n"
            + "worker.list=ajp13, other\n"
            + "worker.ajp13.port=8009\n"
            + "worker.other.port = 8009\n"
            + "worker.other.host=localhost\n"
            + "worker.third.port=8009\n"
            + "worker.ajp13.port=8080\n";
        File server = write("server.xml", SERVER_XML);
        File workers = write("workers.properties", workersText);
        File appConf = run(server);
        write("AppConf.xml", read(appConf).replace(">8009<", ">9009<"));

        run(server, "-push", "-workers", workers.getPath());

        // The backup takes the name workers.bak next to the input and holds the text from before
        // the push.
        assertEquals(workersText, read(new File(tmp.getRoot(), "workers.bak")));
        // Only lines for listed workers after worker.list change. The ajp13 line before the list,
        // worker.third, and the ajp13 line holding 8080 all stay. The spaced line loses its space
        // after '='.
        assertEquals(workersText.replace("ajp13.port=8009\nworker.other.port = 8009",
            "ajp13.port=9009\nworker.other.port =9009"), read(workers));
    }

    @Test
    public void optionWithoutValuePrintsUsageAndExits() throws Exception
    {
        // A separate JVM runs main, so the exit on a bad option does not end the test run;
        // -AppConf is given no value.
        Process child = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp",
            System.getProperty("java.class.path"), IPConfigUtil.class.getName(), "-pull", "-AppConf")
            .redirectErrorStream(true).start();
        String output = new String(child.getInputStream().readAllBytes());

        assertEquals(255, child.waitFor());
        assertTrue(output.startsWith("Usage:"));
    }

    @Test
    public void rulesForAddressesBackupNamesAndWorkerLists()
    {
        IPConfigUtil util = new IPConfigUtil();

        // Addresses must be written in full, as four dotted parts or eight IPv6 groups, so the
        // compressed fe80::1 fails.
        assertTrue(util.isIPAddr("10.1.2.3"));
        assertTrue(util.isIPAddr("fe80:0:0:0:202:b3ff:fe1e:8329"));
        assertFalse(util.isIPAddr("localhost"));
        assertFalse(util.isIPAddr("10.1.2"));
        assertFalse(util.isIPAddr("fe80::1"));

        // The extension is swapped for .bak, and a name without one gets .bak appended.
        assertEquals("conf/workers.bak", util.getBackupFilename("conf/workers.properties"));
        assertEquals("workers.bak", util.getBackupFilename("workers"));

        // Spaces around names and commas are trimmed, and the list keeps its order.
        assertEquals("[ajp13, other]", util.parseWorkersList(" ajp13 , other").toString());
    }
}
