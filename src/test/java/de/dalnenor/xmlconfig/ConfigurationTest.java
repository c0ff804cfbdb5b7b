/*
 * Checks Configuration's tree of named nodes with string attributes: loading it from XML, building
 * it in code, saving and reloading it, and printing and logging it. The assertions show that
 * element and attribute names match regardless of case, that typed getters fall back to 0, false
 * or a given default when an attribute is missing, and that lookups for an absent name return
 * null.
 */
package de.dalnenor.xmlconfig;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadFindsNamesInAnyCaseAndReadsTypedValues() throws Exception {
        File file = folder.newFile("app.xml");
        FileWriter writer = new FileWriter(file);
        // Debug="Yes" must read as true while Trace="on" reads as false, even with a default of
        // true, so only a present value decides and the default plays no part.
        writer.write("<MyApplication><MySQL><DB Port=\"3306\" Debug=\"Yes\" Trace=\"on\"/></MySQL>"
                + "<Table/><Table/></MyApplication>");
        writer.close();
        Configuration root = Configuration.load(file.getPath());
        Configuration db = root.getSubConfiguration("mysql").getSubConfiguration("DB");
        assertEquals("3306", db.getAttribute("PORT"));
        assertEquals(3306, db.getIntAttribute("port"));
        // A present value wins over the default 1; a missing int reads 0 without a default and the
        // given 7 with one.
        assertEquals(3306, db.getIntAttribute("port", 1));
        assertEquals(0, db.getIntAttribute("missing"));
        assertEquals(7, db.getIntAttribute("missing", 7));
        assertTrue(db.getBooleanAttribute("debug"));
        assertFalse(db.getBooleanAttribute("trace", true));
        assertFalse(db.getBooleanAttribute("missing"));
        assertTrue(db.getBooleanAttribute("missing", true));
        assertNull(db.getAttribute("missing"));
        // An absent child yields null rather than an exception.
        assertNull(root.getSubConfiguration("nothing"));
        // Both Table elements are found through the name TABLE, so getSubConfigurations returns
        // every match.
        assertEquals(2, root.getSubConfigurations("TABLE").size());
    }

    @Test
    public void treeBuiltInCodeSavesAndLoadsBack() throws Exception {
        Configuration root = new Configuration("MyApplication");
        Configuration mysql = new Configuration("MySQL");
        Configuration db = new Configuration("DB");
        db.addAttribute("Host", "db.example");
        // A quote, an ampersand and a less-than sign must survive save and load unchanged.
        db.addAttribute("Password", "a\"b&<c");
        mysql.addSubConfiguration(db);
        root.addSubConfiguration(mysql);
        // A node with no attributes and no children must still be written and found again after
        // loading.
        root.addSubConfiguration(new Configuration("Empty"));
        // assertSame shows that lookup returns the very object that was added.
        assertSame(db, root.getSubConfiguration("mysql").getSubConfiguration("db"));
        String path = folder.newFile("saved.xml").getPath();
        root.save(path);
        Configuration loaded = Configuration.load(path);
        assertEquals("db.example", loaded.getSubConfiguration("MySQL").getSubConfiguration("Db").getAttribute("HOST"));
        assertEquals("a\"b&<c", loaded.getSubConfiguration("mysql").getSubConfiguration("db").getAttribute("password"));
        assertNotNull(loaded.getSubConfiguration("empty"));
    }

    @Test
    public void printAndLogShowTheTree() {
        Configuration root = new Configuration("app");
        Configuration db = new Configuration("db");
        db.addAttribute("host", "db.example");
        root.addSubConfiguration(db);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer during printConfig and restored in finally, so later
        // output goes back to the console.
        System.setOut(new PrintStream(printed, true));
        try {
            root.printConfig();
        } finally {
            System.setOut(out);
        }
        // The child is printed indented by two spaces and its attribute by four.
        assertTrue(printed.toString().contains("  Sub-Config: db"));
        assertTrue(printed.toString().contains("    host => db.example"));
        StringWriter logged = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
        Logger.getLogger(Configuration.class).addAppender(appender);
        try {
            root.logConfig();
        } finally {
            Logger.getLogger(Configuration.class).removeAppender(appender);
        }
        // logConfig writes the same attribute line to the class's log4j logger, captured here by a
        // temporary appender.
        assertTrue(logged.toString().contains("host => db.example"));
    }

}
