/*
 * Tests UpgradingIndex.main against H2 databases in Oracle or MSSQL mode. Each test first builds a
 * temporary install folder holding eg_db.ini and an upgrade script, and points eg.install.dir at
 * it. It then runs main with a mode argument. Finally it checks bin/IndexUpgrade.sql and the
 * indexes left on table T1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradingIndexTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only the IX_NEW create and the IX_OLD drop can take effect: IX_MISSING names an absent
     * table, IX_OLD already exists, and IX_GONE does not exist. The preview tests expect just
     * those two lines, with the blank line gone too.
     */
    private static final String MSSQL_SCRIPT = "CREATE INDEX IX_NEW ON T1 (C2);\n"
            + "CREATE INDEX IX_MISSING ON NO_TABLE (C1);\n"
            + "CREATE INDEX IX_OLD ON T1 (C1);\n\n"
            + "DROP INDEX T1.IX_OLD;\n"
            + "DROP INDEX T1.IX_GONE;\n";

    /**
     * Only the drops change, e.g. "DROP INDEX T1.IX_OLD;" becomes "DROP INDEX IX_OLD;"; the CREATE
     * lines hold "T1 (" and never match.
     */
    private static final String ORACLE_SCRIPT = MSSQL_SCRIPT.replace("T1.IX_", "IX_");

    private File install;

    /**
     * The test's own connection URL; eg_db.ini gets it without IGNORE_UNKNOWN_SETTINGS unless
     * recorded is set.
     */
    private String url;

    // Makes an install folder whose eg_db.ini points at a new H2 database holding table T1 with
    // index IX_OLD, and whose bin folder holds the upgrade script. With recorded, the tool
    // connects through RecordingDriver.
    private void install(boolean oracle, String user, String password, String extraIni, boolean recorded) throws Exception
    {
        install = folder.newFolder("install");
        new File(install, "manager/config").mkdirs();
        new File(install, "bin").mkdirs();
        // INIT reruns the stub catalog script each time a connection opens.
        String dbUrl = "jdbc:h2:" + new File(install, "db").getAbsolutePath()
                + (oracle ? ";MODE=Oracle;INIT=RUNSCRIPT FROM 'stubs/oracle-catalog.sql'"
                        : ";MODE=MSSQLServer;INIT=RUNSCRIPT FROM 'stubs/mssql-catalog.sql'");
        url = dbUrl + ";IGNORE_UNKNOWN_SETTINGS=TRUE";
        // H2 gives the first user to open a new database that password, so a later login with
        // "wrong" is refused.
        Connection conn = DriverManager.getConnection(url, "egadmin", "secret");
        Statement st = conn.createStatement();
        st.executeUpdate("CREATE TABLE T1 (C1 INT, C2 INT)");
        st.executeUpdate("CREATE INDEX IX_OLD ON T1 (C1)");
        conn.close();
        // The password is written as Base64 of its UTF-8 bytes, the form EgCrypt.decrypt reverses.
        // extraIni lands inside DB_PROPERTIES.
        write("manager/config/eg_db.ini", "[DB_PROPERTIES]\n"
                + "DB_Server_Type=" + (oracle ? "EgOracleAdapter" : "EgMsSqlAdapter") + "\n"
                + "sql.driver=org.h2.Driver\n"
                + "sql.url=" + (recorded ? url.replace("jdbc:h2:", "jdbc:recorded:") : dbUrl) + "\n"
                + "sql.user=" + user + "\n"
                + "sql.password=" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)) + "\n"
                + extraIni);
        write(oracle ? "bin/upgradeIndex_oracle.sql" : "bin/upgradeIndex_mssql.sql", oracle ? ORACLE_SCRIPT : MSSQL_SCRIPT);
        // The property outlives the test, so each install call must set it again.
        System.setProperty("eg.install.dir", install.getPath());
    }

    private void write(String name, String text) throws Exception
    {
        Files.write(new File(install, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private File output()
    {
        return new File(install, "bin/IndexUpgrade.sql");
    }

    private Set<String> indexes() throws SQLException
    {
        Set<String> names = new HashSet<String>();
        Connection conn = DriverManager.getConnection(url, "egadmin", "secret");
        ResultSet rs = conn.createStatement().executeQuery(
                "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_NAME = 'T1'");
        while (rs.next())
        {
            names.add(rs.getString(1));
        }
        conn.close();
        return names;
    }

    /**
     * Expects both pending lines in script order, and expects the database still to hold only
     * IX_OLD.
     */
    private void assertPreviewWrites(String droppedLine) throws Exception
    {
        UpgradingIndex.main(new String[] { "Preview" });
        List<String> lines = Files.readAllLines(output().toPath(), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("CREATE INDEX IX_NEW ON T1 (C2);", droppedLine), lines);
        assertEquals(new HashSet<String>(Arrays.asList("IX_OLD")), indexes());
    }

    @Test
    public void msSqlPreviewWritesOnlyThePendingLines() throws Exception
    {
        install(false, "egadmin", "secret", "", false);
        assertPreviewWrites("DROP INDEX T1.IX_OLD;");
    }

    @Test
    public void oraclePreviewWritesOnlyThePendingLines() throws Exception
    {
        install(true, "egadmin", "secret", "", false);
        assertPreviewWrites("DROP INDEX IX_OLD;");
    }

    @Test
    public void msSqlExecuteCreatesThePendingIndex() throws Exception
    {
        install(false, "egadmin", "secret", "", false);
        // Mode arguments appear as "execute", "EXECUTE", "Preview" and "Execute", so any case is
        // expected to work. Execute writes no file.
        UpgradingIndex.main(new String[] { "execute" });
        assertTrue(indexes().contains("IX_NEW"));
        assertFalse(output().exists());
    }

    @Test
    public void oracleExecuteCreatesAndDropsThePendingIndexes() throws Exception
    {
        install(true, "egadmin", "secret", "", false);
        UpgradingIndex.main(new String[] { "EXECUTE" });
        assertEquals(new HashSet<String>(Arrays.asList("IX_NEW")), indexes());
        assertFalse(output().exists());
    }

    @Test
    public void wrongPasswordWritesAndChangesNothing() throws Exception
    {
        // The refused login must leave no output file and IX_OLD alone in both modes.
        install(true, "egadmin", "wrong", "", false);
        for (String arg : new String[] { "Preview", "Execute" })
        {
            UpgradingIndex.main(new String[] { arg });
            assertFalse(output().exists());
            assertEquals(new HashSet<String>(Arrays.asList("IX_OLD")), indexes());
        }
    }

    @Test
    public void domainUserConnectsAsUserAndHandsOnDomainAndNtlmv2() throws Exception
    {
        // Loading the class runs its static block, which registers it with DriverManager.
        Class.forName(RecordingDriver.class.getName());
        // Each case holds the ini user, the extra ini line and the expected useNTLMv2 value. Both
        // "CORP\egadmin" and "CORP/egadmin" must split into domain CORP and user egadmin. " True "
        // is trimmed by IniFile and expected as "true"; without the line, "false".
        String[][] cases = { { "CORP\\egadmin", "sql.ntlmv2= True \n", "true" }, { "CORP/egadmin", "", "false" } };
        for (String[] c : cases)
        {
            install(true, c[0], "secret", c[1], true);
            UpgradingIndex.main(new String[] { "Preview" });
            assertTrue(output().exists());
            assertEquals("egadmin", RecordingDriver.handed.get("user"));
            assertEquals("CORP", RecordingDriver.handed.get("domain"));
            assertEquals(c[2], RecordingDriver.handed.get("useNTLMv2"));
            // TemporaryFolder.newFolder throws if "install" already exists, so the folder is
            // rebuilt. The next case then also gets a new database.
            folder.delete();
            folder.create();
        }
    }

    // Takes "jdbc:recorded:" URLs, keeps the properties it is handed and opens the H2 database.
    public static class RecordingDriver extends org.h2.Driver
    {
        /**
         * Static and shared, so it holds the properties of the last connection made through this
         * driver.
         */
        static Properties handed;

        static
        {
            try
            {
                DriverManager.registerDriver(new RecordingDriver());
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
        }

        public Connection connect(String url, Properties info) throws SQLException
        {
            // Returning null for other URLs lets DriverManager offer them to the other registered
            // drivers.
            if (!url.startsWith("jdbc:recorded:"))
            {
                return null;
            }
            handed = info;
            // The same properties go on to H2, so its login sees the user and password as handed.
            return super.connect("jdbc:h2:" + url.substring("jdbc:recorded:".length()), info);
        }
    }
}
