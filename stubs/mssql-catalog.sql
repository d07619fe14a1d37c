-- Stand-in for SQL Server's catalog on H2 (MODE=MSSQLServer), run by the URL's INIT on every connect.
-- It gives the sys.tables, sys.indexes and object_name() that UpgradingIndex reads, over the
-- user's tables and indexes in INFORMATION_SCHEMA.
CREATE SCHEMA IF NOT EXISTS SYS;
CREATE OR REPLACE VIEW SYS.TABLES (NAME, OBJECT_ID, TYPE) AS
    SELECT TABLE_NAME, ROW_NUMBER() OVER (ORDER BY TABLE_NAME), 'U'
    FROM INFORMATION_SCHEMA.TABLES
    WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_TYPE = 'BASE TABLE';
CREATE OR REPLACE VIEW SYS.INDEXES (NAME, OBJECT_ID) AS
    SELECT I.INDEX_NAME, T.OBJECT_ID
    FROM INFORMATION_SCHEMA.INDEXES I JOIN SYS.TABLES T ON I.TABLE_NAME = T.NAME
    WHERE I.TABLE_SCHEMA = CURRENT_SCHEMA;
CREATE ALIAS IF NOT EXISTS OBJECT_NAME AS '
String objectName(java.sql.Connection conn, long objectId) throws java.sql.SQLException
{
    java.sql.PreparedStatement st = conn.prepareStatement("SELECT NAME FROM SYS.TABLES WHERE OBJECT_ID = ?");
    st.setLong(1, objectId);
    java.sql.ResultSet rs = st.executeQuery();
    String name = rs.next() ? rs.getString(1) : null;
    st.close();
    return name;
}';
