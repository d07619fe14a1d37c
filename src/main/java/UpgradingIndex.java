/*
 * Reads database settings from an INI file under the install directory, connects through JDBC, and
 * compares an index upgrade script for Oracle or SQL Server against the tables and indexes that
 * already exist. upgradeIndexes drives the flow: it loads the settings, calls setConnection, sets
 * the database flags, then getAllTables and getAllIndex fill the two name lists that upgradeDB
 * checks each script line against. The pending CREATE INDEX and DROP INDEX lines are either
 * executed one by one or written to IndexUpgrade.sql beside the script. conn, stmt, rs and query
 * are shared fields, and several methods replace stmt in turn, so the database flags must be set
 * before the name lists are gathered.
 */
import com.eg.EgCrypt;
import com.eg.IniFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class UpgradingIndex
{
    /**
     * The single connection opened by setConnection and closed by releaseConnection after
     * upgradeDB finishes.
     */
    private Connection conn = null;

    /**
     * Shared statement that setConnection, getAllTables, databaseVersionName, getAllIndex,
     * upgradeDB and truncateTable each replace with a new one.
     */
    private Statement stmt = null;

    /**
     * Result set field used by databaseVersionName and getAllIndex; getAllTables declares its own
     * local rs instead.
     */
    private ResultSet rs = null;

    /**
     * Value of DB_Server_Type, where "EgOracleAdapter" or "EgMsSqlAdapter" (any case) sets
     * isOracle or isMsSql.
     */
    private String dbType = null;

    private String db_driver = null;

    private String conn_string = null;

    private String db_user = null;

    private String db_password = null;

    /**
     * Static, so it is shared across instances; setConnection sets it false on failure and
     * upgradeIndexes overwrites it with upgradeDB's result.
     */
    private static boolean b_flag = true;

    private boolean isOracle = false;

    private boolean isMsSql = false;

    private boolean isDoubleByteEnabled = false;

    /**
     * SQL text that getAllTables and getAllIndex set for the current database before executing it.
     */
    private String query = null;

    String installDir = EgInstallInfo.getInstallDir();

    private String SQLFilePath = new String();

    private String upgradeFilePath = new String();

    /**
     * Upper-cased, trimmed base table names, or null when the lookup fails, in which case
     * upgradeDB keeps no CREATE INDEX line.
     */
    private ArrayList a_allTables = new ArrayList();

    /**
     * Upper-cased, trimmed index names, or null when the lookup fails, in which case upgradeDB
     * keeps no CREATE INDEX or DROP INDEX line.
     */
    private ArrayList a_allIndexNames = new ArrayList();

    private String fileSeparator = System.getProperty("file.separator");

    String Indexmssql = null;

    String IndexOrcle = null;

    /**
     * Starts as "false" but is replaced by the sql.ntlmv2 value, which setConnection treats as
     * false when null.
     */
    String strntlmv2 = "false";

    /**
     * Version string that getAllIndex stores from databaseVersionName, used only for SQL Server.
     */
    private String dbVersionName = null;

    private String dbuser1 = "";

    String OperationType = "";

    /**
     * Runs the whole upgrade and returns true only when the connection opens and upgradeDB
     * succeeds; once connected, the connection is released before the result is checked, so it is
     * closed on both outcomes.
     */
    @SuppressWarnings("unchecked")
    private boolean upgradeIndexes(String[] arg)
    {
        // arg[0] selects the mode. "Execute" (any case) runs the pending index statements against
        // the database, and any other value, or none, only writes them to a file.
        OperationType = arg.length > 0 ? arg[0] : "";

        // Turn off the JSSE CBC protection for the database connection.
        System.setProperty("jsse.enableCBCProtection", "false");

        String str_ini_file_name = installDir + "/manager/config/eg_db.ini";
        IniFile obj_ini_file = new IniFile(str_ini_file_name);
        dbType = obj_ini_file.getValue("DB_PROPERTIES", "DB_Server_Type");
        db_driver = obj_ini_file.getValue("DB_PROPERTIES", "sql.driver");
        conn_string = obj_ini_file.getValue("DB_PROPERTIES", "sql.url");
        db_user = obj_ini_file.getValue("DB_PROPERTIES", "sql.user");
        // The stored password is decrypted and trimmed before setConnection uses it.
        db_password = EgCrypt.decrypt(obj_ini_file.getValue("DB_PROPERTIES", "sql.password")).trim();

        String str_doublebyte_enabled = new String();
        strntlmv2 = obj_ini_file.getValue("DB_PROPERTIES", "sql.ntlmv2");
        str_doublebyte_enabled = obj_ini_file.getValue("DB_PROPERTIES", "DoubleByteEnabled");
        // Double-byte support turns on only for TRUE or YES in any case; a missing or empty value
        // leaves it false.
        if ((str_doublebyte_enabled != null) && (!str_doublebyte_enabled.equals("")))
        {
            if (str_doublebyte_enabled.equalsIgnoreCase("TRUE") || str_doublebyte_enabled.equalsIgnoreCase("YES"))
            {
                isDoubleByteEnabled = true;
            }
        }

        System.out.println("Attempting to get Database Connection...");
        if (!setConnection())
        {
            System.out.println("Error in establishing the database connection");
            System.err.println("Error in establishing the database connection");
            return false;
        }
        System.out.println("Database Connection Obtained...");
        // Any other server type leaves both flags false and query unset; upgradeDB then reads no
        // script and finds nothing to do.
        if (dbType.equalsIgnoreCase("EgOracleAdapter"))
        {
            isOracle = true;
            isMsSql = false;
        }
        else if (dbType.equalsIgnoreCase("EgMsSqlAdapter"))
        {
            isOracle = false;
            isMsSql = true;
        }

        a_allTables = getAllTables();
        a_allIndexNames = getAllIndex();

        System.out.println("a_allTables ______ " + a_allTables);
        System.out.println("a_allIndexNames ______ " + a_allIndexNames);
        // The result replaces the static b_flag, which the code below checks for the final
        // outcome.
        b_flag = upgradeDB();

        System.out.println("Releasing the Established Database Connection....");
        releaseConnection();

        System.out.println("b_flag______________" + b_flag);

        if (!b_flag)
        {
            System.out.println("Upgrade Failed");
            System.err.println("Upgrade Failed");
            return false;
        }
        return true;
    }

    /**
     * Loads the driver class, opens conn and creates stmt. A user name containing a backslash, or
     * failing that a slash, is split into domain and user and sent as properties with useNTLMv2;
     * for example "CORP\svc" gives domain "CORP" and user "svc". The backslash is checked first,
     * so "A\B/C" splits at the backslash. Any exception sets b_flag false and returns false.
     */
    private boolean setConnection()
    {
        try
        {
            Properties properties = null;
            Class.forName(db_driver);

            int index = db_user.indexOf("\\");

            if (index < 0)
            {
                int index2 = db_user.indexOf("/");

                if (index2 < 0)
                {
                    conn = DriverManager.getConnection(conn_string, db_user, db_password);

                }
                else
                {
                    String domain = db_user.substring(0, index2);
                    // db_user is overwritten with the part after the separator, so the field no
                    // longer holds the domain prefix.
                    db_user = db_user.substring(index2 + 1);
                    properties = new Properties();
                    properties.put("user", db_user);
                    properties.put("password", db_password);
                    properties.put("domain", domain);
                    String str_ntlmv2 = null;
                    // useNTLMv2 is "true" only when sql.ntlmv2 trims to True in any case; null or
                    // any other value sends "false".
                    if (strntlmv2 != null && strntlmv2.trim().equalsIgnoreCase("True"))
                        str_ntlmv2 = "true";
                    else str_ntlmv2 = "false";
                    properties.put("useNTLMv2", str_ntlmv2);

                    conn = DriverManager.getConnection(conn_string, properties);
                }
            }
            else
            {
                String domain = db_user.substring(0, index);
                db_user = db_user.substring(index + 1);
                properties = new Properties();
                properties.put("user", db_user);
                properties.put("password", db_password);
                properties.put("domain", domain);
                String str_ntlmv2 = null;
                if (strntlmv2 != null && strntlmv2.trim().equalsIgnoreCase("True"))
                    str_ntlmv2 = "true";
                else str_ntlmv2 = "false";
                properties.put("useNTLMv2", str_ntlmv2);

                conn = DriverManager.getConnection(conn_string, properties);
            }
            stmt = conn.createStatement();
        }
        catch (Exception e)
        {
            b_flag = false;
            System.out.println("Problem In DB Connection : " + e);
            System.err.println("Problem In DB Connection : " + e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Closes stmt and then conn; if either close throws, both non-null fields are set to null and
     * no further close is attempted.
     */
    private void releaseConnection()
    {
        try
        {
            if (stmt != null)
            {
                stmt.close();
            }
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (Exception e)
        {
            if (stmt != null)
            {
                stmt = null;
            }
            if (conn != null)
            {
                conn = null;
            }
        }
    }

    /**
     * Closes the given result set and ignores any error; assigning null to the parameter leaves
     * the caller's variable or the rs field unchanged.
     */
    private void closeRs(ResultSet rs)
    {
        try
        {
            if (rs == null)
            {
                return;
            }
            rs.close();
            rs = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Closes the given statement and ignores any error; assigning null to the parameter does not
     * clear the stmt field.
     */
    private void closeSt(Statement st)
    {
        try
        {
            if (st == null)
            {
                return;
            }
            st.close();
            st = null;
        }
        catch (Exception e)
        {
        }
    }

    public String databaseVersionName()
    {

        String dbVersionName = null;
        try
        {
            // This reuses the shared stmt and rs fields, and closes both before getAllIndex
            // replaces them.
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select @@version");

            if (rs != null && rs.next())
                dbVersionName = rs.getString(1);
            System.out.println("dbVersionName__" + dbVersionName);

        }
        catch (Exception e)
        {
            System.out.println("Exception" + e);
        }
        finally
        {
            closeRs(rs);
            closeSt(stmt);
        }
        return dbVersionName;
    }

    /**
     * Runs the index query for the current database and collects the first column, upper-cased and
     * trimmed, so it can be compared with names taken from the upper-cased script lines. Returns
     * null on any error after closing stmt.
     */
    private ArrayList getAllIndex()
    {
        System.out.println("Collecting All Index Names in arraylist object...");
        try
        {
            ArrayList list = new ArrayList();

            if (isOracle)
            {
                query = "select index_name from user_indexes";
            }
            else if (isMsSql)
            {
                dbVersionName = databaseVersionName();

                // A version string starting with "Microsoft SQL Azure" selects the sys.objects
                // query grouped by table and index; any other SQL Server version joins sys.indexes
                // to sys.tables. In both cases only the first column, the index name, is read.
                if (dbVersionName != null && dbVersionName.startsWith("Microsoft SQL Azure"))
                {
                    query = "SELECT i.name as index_name,o.name as object_name,"
                            + "col1 = MIN (CASE ik.index_column_id WHEN 1 THEN c.name END),"
                            + "col2 = MIN (CASE ik.index_column_id WHEN 2 THEN c.name END),"
                            + "col3 = MIN (CASE ik.index_column_id WHEN 3 THEN c.name END),"
                            + "col4 = MIN (CASE ik.index_column_id WHEN 4 THEN c.name END),"
                            + "col5 = MIN (CASE ik.index_column_id WHEN 5 THEN c.name END)"
                            + " FROM sys.objects o" + " JOIN sys.indexes i ON i.object_id = o.object_id"
                            + " JOIN sys.index_columns ik ON ik.object_id = i.object_id AND ik.index_id = i.index_id"
                            + " JOIN sys.columns c ON c.object_id = ik.object_id AND c.column_id = ik.column_id"
                            + " WHERE i.index_id BETWEEN 1 AND 254 AND indexproperty(o.object_id, i.name, 'IsStatistics') = 0"
                            + " AND indexproperty(o.object_id, i.name, 'IsHypothetical') = 0"
                            + " GROUP BY o.name, i.name" + " ORDER BY o.name, i.name";

                }
                else
                {
                    query = "select i.name index_name,object_name(t.object_id) ,t.type from sys.indexes i, sys.tables t where i.object_id=t.object_id";

                }
            }

            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);

            while (rs.next())
            {
                // Rows with a null name are skipped, so toUpperCase is never called on null.
                if (rs.getString(1) != null)
                    list.add((rs.getString(1)).toUpperCase().trim());
            }
            closeRs(rs);
            if (stmt != null)
                closeSt(stmt);
            rs = null;
            return list;
        }
        catch (Exception e)
        {
            System.out.println("Error in getAllTables Method ");
            e.printStackTrace();
            if (stmt != null)
                closeSt(stmt);
            System.err.println("Error" + e);
            return null;
        }
    }

    /**
     * Returns the file's lines in order, leaving out only empty lines; lines holding just spaces
     * are kept. The file is read with the platform default charset. On any error the reader is
     * closed and null is returned.
     */
    public ArrayList readFile(String file)
    {
        ArrayList list = new ArrayList();
        String sCurrentLine;
        BufferedReader reader2 = null;
        try
        {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
            reader2 = new BufferedReader(reader);

            for (sCurrentLine = reader2.readLine(); sCurrentLine != null; sCurrentLine = reader2.readLine())
            {
                if (!sCurrentLine.equals("") && sCurrentLine.length() > 0)
                {
                    list.add(sCurrentLine);
                }
            }
            if (reader2 != null)
                reader2.close();

            if (reader != null)
            {
                reader.close();
            }
            return list;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (reader2 != null)
                    reader2.close();
            }
            catch (Exception e2)
            {
            }
            // null, unlike an empty script, makes addAll in upgradeDB throw, so the failure is
            // reported.
            return null;
        }
    }

    /**
     * Reads the script for the current database and keeps each CREATE INDEX line whose table
     * exists and whose index does not, and each DROP INDEX line whose index exists. With "Execute"
     * the kept lines run one at a time; otherwise store writes them to a file and its result is
     * returned. Returns false only when the outer catch is reached, for example on a line that
     * cannot be parsed.
     */
    private boolean upgradeDB()
    {
        try
        {
            ArrayList a_scriptLines = new ArrayList();
            ArrayList a_finallist = new ArrayList();

            String strFilePath = "";

            if (isMsSql)
            {
                // The script path uses fileSeparator, so it matches the split in store.
                a_scriptLines.addAll(readFile(installDir + fileSeparator + "bin" + fileSeparator + "upgradeIndex_mssql.sql"));
                strFilePath = installDir + fileSeparator + "bin" + fileSeparator + "upgradeIndex_mssql.sql";
            }
            else if (isOracle)
            {
                a_scriptLines.addAll(readFile(installDir + fileSeparator + "bin" + fileSeparator + "upgradeIndex_oracle.sql"));
                strFilePath = installDir + fileSeparator + "bin" + fileSeparator + "upgradeIndex_oracle.sql";
            }

            for (int t_count = 0; t_count < a_scriptLines.size(); t_count++)
            {
                String scriptLine = (String) a_scriptLines.get(t_count);

                String upperLine = scriptLine.toUpperCase();
                String tableName = "";
                String indexName = "";

                if (upperLine != null && upperLine.indexOf("CREATE INDEX") > -1)
                {
                    // Worked example: "CREATE INDEX IX_A ON T1 (C1)" gives afterIndex " IX_A ON T1
                    // (C1)". tableName is the text between " ON" and "(", here "T1", and indexName is the
                    // text before " ON", here "IX_A". A line without " ON" or "(" throws here, and
                    // the outer catch in this method then stops processing the remaining lines
                    // and reports the failure.
                    String afterIndex = upperLine.substring(upperLine.indexOf("INDEX") + 5, upperLine.length());
                    tableName = afterIndex.substring(afterIndex.indexOf(" ON") + 3, afterIndex.indexOf("(")).trim();
                    indexName = afterIndex.substring(0, afterIndex.indexOf(" ON")).trim();

                    // Both lookups compare upper-case names, so case differences between the
                    // script and the catalog do not matter.
                    if (a_allTables != null && a_allTables.contains(tableName.toUpperCase()))
                    {
                        System.out.println("str5__insideif__" + tableName);
                        if (a_allIndexNames != null && !a_allIndexNames.contains(indexName.toUpperCase()))
                        {
                            try
                            {
                                System.out.println("create query ___________ " + scriptLine);
                                a_finallist.add(scriptLine);

                            }
                            catch (Exception e)
                            {

                                e.printStackTrace();
                                System.out.println("Problem in executing the query and exception is : " + e.getMessage());
                            }
                        }
                    }
                }

                // The DROP check runs on every line independently of the CREATE check above.
                if (upperLine != null && upperLine.indexOf("DROP INDEX") > -1)
                {
                    if (isOracle)
                    {
                        // For Oracle the index name is everything after INDEX with the last
                        // character dropped, so "DROP INDEX IX_A;" gives "IX_A".
                        indexName = upperLine.substring(upperLine.indexOf("INDEX") + 5, upperLine.length() - 1).trim();
                    }
                    if (isMsSql)
                    {
                        // For SQL Server the line is taken as "DROP INDEX table.index;". For
                        // example, "DROP INDEX T1.IX_A;" gives indexTable "T1" and indexName "IX_A", with the
                        // final character cut off. A line without "." throws, and the outer catch
                        // ends the loop.
                        String afterIndex = upperLine.substring(upperLine.indexOf("INDEX") + 5, upperLine.length());
                        System.out.println("str3_+drop query__" + afterIndex);
                        String indexTable = afterIndex.substring(0, afterIndex.indexOf(".")).trim();
                        indexName = afterIndex.substring(afterIndex.indexOf(".") + 1, afterIndex.length() - 1).trim();
                    }

                    // A drop is kept only when the index name is present in the catalog list; for
                    // SQL Server the table part is not compared.
                    if (a_allIndexNames != null && a_allIndexNames.contains(indexName.toUpperCase()))
                    {
                        try
                        {
                            System.out.println(" drop query ___________ " + scriptLine);
                            a_finallist.add(scriptLine);

                        }
                        catch (Exception e)
                        {

                            e.printStackTrace();
                            System.out.println("Problem in executing the query and exception is : " + e.getMessage());
                        }

                    }
                }

            }

            // An empty list skips both modes, and the method returns true.
            if (a_finallist != null && a_finallist.size() > 0)
            {
                if (OperationType != null && OperationType.equalsIgnoreCase("Execute"))
                {
                    System.out.println("Total Indexes = " + a_finallist);
                    try
                    {
                        String query2 = "";

                        stmt = conn.createStatement();

                        for (int i = 0; i < a_finallist.size(); i++)
                        {
                            query2 = "";
                            try
                            {
                                query2 = (String) a_finallist.get(i);
                                // Text from the last ";" on is dropped before execution, so "DROP
                                // INDEX T1.IX_A;" runs as "DROP INDEX T1.IX_A".
                                if (query2.lastIndexOf(";") > -1)
                                {
                                    query2 = query2.substring(0, query2.lastIndexOf(";"));
                                }
                                System.out.println(new Date() + " Going to update the Indexes  " + query2);
                                // Each statement runs on its own, so one that fails is logged
                                // below and the loop goes on with the rest.
                                stmt.executeUpdate(query2);
                                System.out.println(new Date() + " Sucessfully updated " + query2);

                            }
                            catch (Exception e)
                            {
                                System.out.println("Unable to Execute the Query :" + query2);
                            }
                        }
                    }
                    catch (Exception e)
                    {

                        return true;
                    }
                    finally
                    {
                        closeSt(stmt);
                    }
                }
                else
                {
                    try
                    {
                        // Without "Execute", the pending statements are only written to IndexUpgrade.sql.
                        return store(a_finallist, strFilePath);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Problem in Updating the index and exception is : " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Writes each line followed by a line break, in UTF-8, replacing any existing file. A path
     * ending in ".sql" has its file name swapped for IndexUpgrade.sql in the same folder, so
     * ".../bin/upgradeIndex_oracle.sql" becomes ".../bin/IndexUpgrade.sql"; any other path is
     * written as given. Returns false for a null or empty list or on a write error.
     */
    public boolean store(ArrayList a_script, String strFilePath)
    {
        if (strFilePath != null && strFilePath.endsWith(".sql"))
        {
            String fileName = strFilePath.substring((strFilePath.lastIndexOf(fileSeparator) + 1));
            if (fileName != null && fileName.endsWith(".sql"))
                fileName = "IndexUpgrade.sql";
            String folderPath = strFilePath.substring(0, strFilePath.lastIndexOf(fileSeparator));
            strFilePath = folderPath + fileSeparator + fileName;
        }
        System.out.println("strFilePath_______" + strFilePath);
        File fil = new File(strFilePath);
        BufferedWriter out = null;
        String script = null;

        try
        {
            // Checked before the file is opened, so an empty list leaves any existing file
            // untouched.
            if (a_script == null || a_script.size() == 0)
            {
                return false;
            }

            OutputStreamWriter op = new OutputStreamWriter(new FileOutputStream(fil), "UTF-8");
            out = new BufferedWriter(op);
            for (int i = 0; i < a_script.size(); i++)
            {
                script = (String) a_script.get(i);
                out.write(script, 0, script.length());
                out.newLine();
            }

            if (out != null)
                out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (out != null)
                    out.close();
            }
            catch (Exception e2)
            {
            }
            return false;
        }
        return true;
    }

    /**
     * Runs TRUNCATE TABLE with the given name appended as is, closes the statement, and returns
     * false on any error.
     */
    private boolean truncateTable(String str_tableName)
    {
        try
        {
            stmt = conn.createStatement();
            stmt.executeUpdate("TRUNCATE TABLE " + str_tableName);
            closeSt(stmt);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Problem in truncating the query and exception is : " + e.getMessage());

            return false;
        }
        return true;
    }

    /**
     * Lists base table names for the current database, upper-cased and trimmed, or returns null on
     * any error. The local rs shadows the field, so the field is not touched here.
     */
    private ArrayList getAllTables()
    {
        System.out.println("Collecting All Table Names in arraylist object...");
        try
        {
            ArrayList list = new ArrayList();

            if (isOracle)
            {
                query = "SELECT table_name FROM user_tables";
            }
            else if (isMsSql)
            {
                query = "SELECT TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'BASE TABLE'";
            }

            // The statement that setConnection opened is closed before it is replaced.
            closeSt(stmt);
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(query);

            while (rs.next())
            {
                // Table names are upper-cased to match tableName, which comes from the upper-cased
                // script line.
                list.add((rs.getString(1)).toUpperCase().trim());
            }
            closeRs(rs);
            closeSt(stmt);
            rs = null;
            return list;
        }
        catch (Exception e)
        {
            System.out.println("Error in getAllTables Method ");
            e.printStackTrace();
            if (stmt != null)
                closeSt(stmt);
            System.err.println("Error" + e);
            return null;
        }
    }

    /**
     * Passes the command-line arguments through; the boolean result is not used, so the outcome
     * shows only in the printed messages.
     */
    public static void main(String arg[])
    {
        new UpgradingIndex().upgradeIndexes(arg);
    }

}
