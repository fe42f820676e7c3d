/*
 * Stand-in for the database vendor's JDBC driver class dm.jdbc.driver.DmdbBlob (the driver is not
 * used here), written from this project's callers only: a local Blob holding the given bytes.
 */
package dm.jdbc.driver;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

public class DmdbBlob extends SerialBlob {

    private DmdbBlob(byte[] bytes) throws SQLException {
        super(bytes);
    }

    public static DmdbBlob newInstanceOfLocal(byte[] bytes, DmdbConnection connection) throws SQLException {
        return new DmdbBlob(bytes);
    }
}
