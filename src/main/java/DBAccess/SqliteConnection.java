/*
 * Opens JDBC connections to an SQLite file for NavegacionDAO, which calls connectSqlite once per
 * operation and closes each connection it receives. One org.sqlite driver instance is created
 * statically and registered with DriverManager on every call, before the connection is requested.
 * Failures are printed to standard output and rethrown unchanged to the caller.
 */
package DBAccess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.sqlite.JDBC;

/**
 * This class is a wrapper to connect with the Sqlite database file.
 * The path of the file with the name inclusive has to be provided and passed to the class in order to can access to the file.
 * This class uses the driver connection org.sqlite.JDBC. It is necessary its .jar file in the way class.  
 *
 */
public class SqliteConnection {
	/**
	 * Shared by all calls, so the same driver object is registered each time.
	 */
	private static final JDBC DRIVER = new JDBC();

	/**
	 * Creates a Connection object to the database and then return it.
	 * A throws clause to allow an uncaught SQL exception in this class, it will 
	 * be caught by the caller.
	 * @throws SQLException 
	 */
	public static Connection connectSqlite( String database_file_path ) throws SQLException {
      Connection connection = null;
      try {
		DriverManager.registerDriver(DRIVER);
        // create a database connection
    	String url = "jdbc:sqlite:" + database_file_path;
    	// The path is appended to jdbc:sqlite: as given, so a relative path is resolved against
    	// the working directory.
    	connection = DriverManager.getConnection(url);
        // A closed connection is only reported here; it is still returned to the caller.
        if (connection.isClosed()) System.out.println("Connection to SQLite doesn`t been established, it is closed.");

      } catch (SQLException ex) {
        System.out.println("Navegacion. Error connecting database.");
        System.out.println(ex.getMessage());
        throw ex;
      }
      catch (Exception ex) {
          System.out.println("NAVEGACION. Error connecting database.");
          System.out.println(ex.getMessage());
          throw ex;
      }
		return connection;
	}	
}
