/*
 * Stand-in for the database vendor's JDBC driver class dm.jdbc.driver.DmdbConnection: it stands in
 * for a connection to the database server, which is not used here. Written from this project's
 * callers only: createStruct builds the struct locally (type name and attributes kept); every
 * other method throws SQLFeatureNotSupportedException.
 */
package dm.jdbc.driver;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class DmdbConnection implements java.sql.Connection {

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        final Object[] attrs = attributes.clone();
        return new Struct() {
            @Override
            public String getSQLTypeName() {
                return typeName;
            }

            @Override
            public Object[] getAttributes() {
                return attrs.clone();
            }

            @Override
            public Object[] getAttributes(Map<String, Class<?>> map) {
                return attrs.clone();
            }
        };
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("No database server behind this connection");
    }

    @Override public Statement createStatement() throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql) throws SQLException { throw unsupported(); }
    @Override public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
    @Override public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
    @Override public void setAutoCommit(boolean autoCommit) throws SQLException { throw unsupported(); }
    @Override public boolean getAutoCommit() throws SQLException { throw unsupported(); }
    @Override public void commit() throws SQLException { throw unsupported(); }
    @Override public void rollback() throws SQLException { throw unsupported(); }
    /**
     * Under the JDBC Connection contract, closing an already closed connection is a no-op. Here
     * close always throws.
     */
    @Override public void close() throws SQLException { throw unsupported(); }
    @Override public boolean isClosed() throws SQLException { throw unsupported(); }
    @Override public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
    @Override public void setReadOnly(boolean readOnly) throws SQLException { throw unsupported(); }
    @Override public boolean isReadOnly() throws SQLException { throw unsupported(); }
    @Override public void setCatalog(String catalog) throws SQLException { throw unsupported(); }
    @Override public String getCatalog() throws SQLException { throw unsupported(); }
    @Override public void setTransactionIsolation(int level) throws SQLException { throw unsupported(); }
    @Override public int getTransactionIsolation() throws SQLException { throw unsupported(); }
    @Override public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    @Override public void clearWarnings() throws SQLException { throw unsupported(); }
    @Override public Statement createStatement(int type, int concurrency) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { throw unsupported(); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw unsupported(); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    @Override public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    @Override public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
    @Override public int getHoldability() throws SQLException { throw unsupported(); }
    @Override public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    @Override public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
    @Override public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
    @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
    @Override public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
    @Override public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    @Override public Clob createClob() throws SQLException { throw unsupported(); }
    @Override public Blob createBlob() throws SQLException { throw unsupported(); }
    @Override public NClob createNClob() throws SQLException { throw unsupported(); }
    @Override public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    /**
     * JDBC's isValid returns true or false and throws only for a negative timeout. This one always
     * throws.
     */
    @Override public boolean isValid(int timeout) throws SQLException { throw unsupported(); }
    @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    @Override public String getClientInfo(String name) throws SQLException { throw unsupported(); }
    @Override public Properties getClientInfo() throws SQLException { throw unsupported(); }
    @Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
    @Override public void setSchema(String schema) throws SQLException { throw unsupported(); }
    @Override public String getSchema() throws SQLException { throw unsupported(); }
    @Override public void abort(Executor executor) throws SQLException { throw unsupported(); }
    @Override public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
    @Override public int getNetworkTimeout() throws SQLException { throw unsupported(); }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw unsupported(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw unsupported(); }
}
