/*
 * Stores users, their play sessions and quiz problems in an SQLite file, and rebuilds model
 * objects from it. Every public method opens its own connection through SqliteConnection on
 * dbFilePath, runs prepared statements and closes the connection before returning, so no
 * connection or transaction is shared between calls. createDatabaseTablesIfNoExist must run before
 * the other methods on a fresh file, because they expect the user, session and problem tables to
 * exist. Writes turn model values into text or PNG bytes, and the private build helpers parse them
 * back, so both sides must keep the same formats. SQL and IO failures reach callers as
 * NavegacionDAOException, except for file writing in toTextFile.
 */
package DBAccess;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import model.Answer;
import model.Problem;
import model.Session;
import model.User;

/**
 * This class gives access to the SQLite database.
 * It have a link to the wrapper SqliteConnection that connects to the SQLite database.
 * 
 * User avatar is stored in the database as a blob with a png format.
 * Two exceptions are catch: 
 * 	<p>The SQLite access error SQLException</p>
 * 	<p>The IO error IOException for the input and output streams
 * 
 *
 */
public class NavegacionDAO { 
	/**
	 * A relative path, so the file is resolved against the process working directory; no method
	 * changes it.
	 */
	private String dbFilePath = "database.db";

	/**
	 * Constructor using the default database file path.
	 * @throws NavegacionDAOException declared for the callers, not thrown here
	 */
	public NavegacionDAO( ) throws NavegacionDAOException {
	}
	
	
	/* ***************************************
	 *  1. Auxiliary methods for the database initialisation: create tables
	 ************************************/

	/**
	 * create the user, session and problem tables
	 * @throws NavegacionDAOException SQLException is catch
	 */
	public void createDatabaseTablesIfNoExist( ) throws NavegacionDAOException {

		// Tables are created in this order so that user exists before session, whose foreign key
		// points at it; each helper opens its own connection, and an SQLException in one skips the
		// later ones.
		try {
			createUserTable( );
			createSessionTable( );
			createProblemTable( );
		} catch (SQLException ex) {
			throw new NavegacionDAOException("Navegacion. DAO: error connecting database with path:  " + this.dbFilePath + "\n" + ex.getMessage());
		}
	}
	
	/**
	 * Create the user table if not exists
	 * @throws SQLException
	 */
	private void createUserTable() throws SQLException {
		Connection connection = SqliteConnection.connectSqlite(this.dbFilePath);
		// WITHOUT ROWID tables need a PRIMARY KEY, here nickName, so inserting a second user with
		// the same nickname fails with an SQLException.
		String sql = "CREATE TABLE IF NOT EXISTS user (" + 
				"nickName	TEXT," + 
				"password	TEXT," + 
				"email         TEXT," + 
				"birthDate	TEXT," + 
				"avatar	BLOB," + 
				"PRIMARY KEY(nickName)" + 
		        ") WITHOUT ROWID;";
		// try (connection) uses the already opened variable as its resource, so it is closed even
		// when prepare or execute throws; after the explicit close inside, the implicit one has no
		// effect, since closing a closed JDBC connection does nothing.
		try (connection) {
			PreparedStatement pstmt = connection.prepareStatement(sql);
			pstmt.executeUpdate();
			connection.close();
		}
	}
	
	/**
	 * Create the session table if not exists with a foraign key to the user table  
	 * @throws SQLException
	 */
	private void createSessionTable() throws SQLException {
		Connection connection = SqliteConnection.connectSqlite(this.dbFilePath);
		// Sessions have no key of their own; each row is tied to a user only by userNickName, and
		// the cascade clauses let nickname updates or deletes follow into this table when the
		// connection enforces foreign keys.
		String sql= "CREATE TABLE IF NOT EXISTS session (" +
          "userNickName	TEXT," +
		  "timeStamp TEXT," +
          "hits	     INTEGER," +
          "faults    INTEGER," +
          "FOREIGN KEY(userNickName)REFERENCES user (nickName )" +
	     "	  ON UPDATE CASCADE" + 
		 "	  ON DELETE CASCADE" + 
		 ") ;";
		try (connection) {
			PreparedStatement pstmt = connection.prepareStatement(sql);
			pstmt.executeUpdate();
			connection.close();
		}
	}

	/**
	 * Create the problem table if not exists
	 * @throws SQLException
	 */
	private void createProblemTable() throws SQLException {
		Connection connection = SqliteConnection.connectSqlite(this.dbFilePath);
		// A problem row holds its statement and exactly four answer texts, each with a valN flag
		// marking it correct; buildProblemFromResultSet reads these exact column names.
		String sql = "CREATE TABLE IF NOT EXISTS problem (" +
		      "text	TEXT," +
	          "answer1 TEXT," +
			  "val1	     BOOLEAN," +
			  "answer2 TEXT," +
			  "val2	     BOOLEAN," +
			  "answer3 TEXT," +
			  "val3	     BOOLEAN," +
			  "answer4 TEXT," +
              "val4	     BOOLEAN" +
	         ");";

		try (connection) {
			PreparedStatement pstmt = connection.prepareStatement(sql);
			pstmt.executeUpdate();
			connection.close();
		}
	}

	
	
	/* ***************************************
	 *  2. Insert, querie and update user in database
	 ************************************/
	
	/**
	 * Insert user and, if it has any, the sessions of the user
	 * @param user user to insert
	 * @return true if the user has been inserted if false in another case
	 * @throws NavegacionDAOException SQLException or IOException are catch
	 */
	public boolean insertUser(User user) throws NavegacionDAOException {
		// Connecting to the database.
		Connection connection;
		String sql;
		// Opening is done in its own try so that a connection failure is reported with the file
		// path, apart from failures of the insert itself.
		try {
			connection = SqliteConnection.connectSqlite(this.dbFilePath);
			sql = "INSERT INTO user(nickName, password, email, birthDate, avatar) VALUES(?,?,?,?,?)";
		} catch (SQLException e) {
			throw new NavegacionDAOException( "Navegacion. DAO: error connecting database with path:  " + this.dbFilePath + "\nCheck if the file exists."+ e.getMessage());
		}  

		try (connection) {
			// Insert player user data:
			PreparedStatement pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, user.getNickName());
			pstmt.setString(2, user.getPassword());
			pstmt.setString(3, user.getEmail());
			// LocalDate.toString gives ISO text, which buildUserFromResultSet reads back with
			// LocalDate.parse.
			pstmt.setString(4, user.getBirthdate().toString());		
			
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			// With no avatar the byte stream stays empty and a zero-length blob is stored rather
			// than NULL; otherwise the JavaFX image is converted to a BufferedImage and encoded as
			// PNG.
			if (user.getAvatar()!=null) ImageIO.write(SwingFXUtils.fromFXImage(user.getAvatar(), null), "png", byteOutput);
			pstmt.setBytes(5, byteOutput.toByteArray());
		
			int rowCount = pstmt.executeUpdate();
			// The user is marked as stored only once the row has actually been written.
			if (rowCount > 0 ) user.setInsertedDB(Boolean.TRUE);
			
			// Insert user sessions
			if (user.getSessions().size() > 0) {
				 // Sessions are written on the same connection after the user row, one statement
				 // per session and without a transaction, so a failure partway leaves the user and
				 // earlier sessions stored while the method throws.
				 String sql2 = "INSERT INTO session(userNickName, timeStamp, hits, faults) VALUES(?,?,?,?)";
				 
				 for (Session session: user.getSessions()) {
					 PreparedStatement pstmt2 = connection.prepareStatement(sql2);
					 pstmt2.setString(1, user.getNickName());
					 pstmt2.setString(2, session.getTimeStamp().toString());
					 // Hits and faults are bound as text; SQLite's INTEGER affinity stores numeric
					 // text as integers, and buildSesionFromResultSet reads them with getString
					 // and parseInt either way.
					 pstmt2.setString(3, String.valueOf(session.getHits()));
					 pstmt2.setString(4, String.valueOf(session.getFaults()));
					 pstmt2.executeUpdate();
				 }
			}
			
			connection.close();
			// The result reflects only the user row, not the session inserts; a duplicate nickname
			// never reaches here because it throws instead.
			return rowCount > 0;
					
		} catch (IOException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: insert user " + user.getNickName() + " error \n" + ex.getMessage());
		} catch (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: insert user " + user.getNickName() + " error\n " + ex.getMessage());
		}
	}
	
	/**
	 * Insert a session sesion from user
	 * @param user user session
	 * @param sesion to insert
	 * @return true if the sesion has been inserted, false in another case
	 * @throws NavegacionDAOException SQLException is catch
	 */
	public boolean insertUserSession(Session sesion, User user) throws NavegacionDAOException {
		// Connecting to the database.
		Connection connection;
		String sql;
		try {
			connection = SqliteConnection.connectSqlite(this.dbFilePath);
			sql = "INSERT INTO session(userNickName, timeStamp, hits, faults) VALUES(?,?,?,?)";
		} catch (SQLException e) {
			throw new NavegacionDAOException( "Navegacion. DAO: error connecting database with path:  " + this.dbFilePath + "\nCheck if the file exists."+ e.getMessage());
		}  

		try (connection) {
			// Insert session data:
			PreparedStatement pstmt = connection.prepareStatement(sql);
			// The session is linked by the given user's nickname; whether that user row exists is
			// not checked here.
			pstmt.setString(1, user.getNickName());
			pstmt.setString(2, sesion.getTimeStamp().toString());
			pstmt.setString(3, String.valueOf(sesion.getHits()));
			pstmt.setString(4, String.valueOf(sesion.getFaults()));

			int rowCount = pstmt.executeUpdate();
			connection.close();
			return rowCount > 0;
					
		} catch (SQLException ex) {		
			throw new NavegacionDAOException( "Navegacion. DAO: insert session of user " + user.getNickName() + " error\n " + ex.getMessage());
		}			
	}



	/**
	 * Update the password of a user
	 * @param user user to be update
	 * @return true if the user has been updated, false in another case
	 * @throws NavegacionDAOException SQLException is catch
	 */
	public boolean updatePasswordUser(User user) throws NavegacionDAOException { 
		try (Connection connection = SqliteConnection.connectSqlite(this.dbFilePath)) {
			// Only the password column changes; the row is matched on nickname, which SQLite
			// resolves to nickName because column names are case-insensitive, and false means no
			// user has that nickname.
			String sql = "UPDATE user SET password = ?" +
					"WHERE nickname = ?";
	
		    PreparedStatement pstmt = connection.prepareStatement(sql);
		    pstmt.setString(1, user.getPassword());
		    pstmt.setString(2, user.getNickName());
		    int rowCount = pstmt.executeUpdate();
		    connection.close();
		    return rowCount > 0;
		} catch (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: updatePasswordUser " + user.getNickName() + " error \n" + ex.getMessage());
		}			
	}
	
	/**
	 * Update the email of a user
	 * @param user user to be update
	 * @return true if the user has been updated, false in another case
	 * @throws NavegacionDAOException SQLException is catch
	 */
	public boolean updateEmailPlayer(User user) throws NavegacionDAOException {
		try (Connection connection = SqliteConnection.connectSqlite(this.dbFilePath)) {
			// Same pattern as updatePasswordUser, changing only the email column.
			String sql = "UPDATE user SET email = ?" +
					"WHERE nickname = ?";
	
		    PreparedStatement pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, user.getEmail());
			pstmt.setString(2, user.getNickName());
		    int rowCount = pstmt.executeUpdate();
		    connection.close();
		    return rowCount > 0;
		} catch (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: updateEmailUser " + user.getNickName() + " error \n" + ex.getMessage());
		}		
	}
	
	/**
	 * Update the birthdate of a user
	 * @param user user to be update
	 * @return true if the user has been updated, false in another case
	 * @throws NavegacionDAOException SQLException is catch
	 */
	public boolean updateBirthDatePlayer(User user) throws NavegacionDAOException {
		try (Connection connection = SqliteConnection.connectSqlite(this.dbFilePath)) {
			String sql = "UPDATE user SET birthDate = ?" +
					"WHERE nickname = ?";
	
		    PreparedStatement pstmt = connection.prepareStatement(sql);
			// Written in the same ISO form as insertUser so that buildUserFromResultSet can parse
			// it.
			pstmt.setString(1, user.getBirthdate().toString());
			pstmt.setString(2, user.getNickName());
		    int rowCount = pstmt.executeUpdate();
		    connection.close();
		    return rowCount > 0;
		} catch (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: updateBirthDateUser " + user.getNickName() + " error \n" + ex.getMessage());
		}		
	}
				
	/**
	 * Update the avatar of a user
	 * @param user user to be update
	 * @return true if the user has been updated, false in another case
	 * @throws NavegacionDAOException SQLException is catch
	 */
	public boolean updateAvatarPlayer(User user) throws NavegacionDAOException {
		try (Connection connection = SqliteConnection.connectSqlite(this.dbFilePath)) {
			String sql = "UPDATE user SET avatar = ?" +
					"WHERE nickname = ?";
	
		    PreparedStatement pstmt = connection.prepareStatement(sql);
		    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
	    	// A null avatar overwrites the stored one with an empty blob, as insertUser does.
	    	if (user.getAvatar()!=null) ImageIO.write(SwingFXUtils.fromFXImage(user.getAvatar(), null), "png", byteOutput);			
		    pstmt.setBytes(1, byteOutput.toByteArray());
			pstmt.setString(2, user.getNickName());
		    int rowCount = pstmt.executeUpdate();
		    connection.close();
		    return rowCount > 0;

		} catch (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: updateAvatarUser " + user.getNickName() + " error \n" + ex.getMessage());
		} catch (IOException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: updateAvatarUser " + user.getNickName() + " error \n" + ex.getMessage());
		}				
	}
	
	/**
	 * Build a user from result in the user table
	 * @param resultSet the result set with the user
	 * @return model.user
	 * @throws SQLException
	 */
	private User buildUserFromResultSet( ResultSet resultSet) throws SQLException {
		// The avatar blob is read as a stream and decoded by the JavaFX Image constructor.
		InputStream inputStream = resultSet.getBinaryStream("avatar");
		Image avatar = new Image(inputStream);
		LocalDate birthdate = LocalDate.parse(resultSet.getString("birthDate"));
		
		// The User constructor takes email before password, the reverse of the column order, so
		// each argument is picked by column name.
		User user = new User( resultSet.getString("nickName"),
				resultSet.getString("email"),
				resultSet.getString("password"),
				avatar,
				birthdate);
		
		return user;
	}
	
	/**
	 * Build a session from solution in the session table
	 * @param resultSet the result set with the session
	 * @return model.Session
	 * @throws SQLException
	 */
	private Session buildSesionFromResultSet( ResultSet resultSet) throws SQLException {
		// The text is what LocalDateTime.toString wrote on insert; any other form makes parse
		// throw DateTimeParseException, which the callers' SQLException handlers do not catch.
		LocalDateTime timestamp = LocalDateTime.parse(resultSet.getString("timestamp"));
		// getString gives null for a NULL value, and parseInt then throws NumberFormatException.
		int hits = Integer.parseInt(resultSet.getString("hits"));
		int faults = Integer.parseInt(resultSet.getString("faults"));
		Session session = new Session(timestamp,hits,faults);
		
		return session;
	}

	/**
	 * Build a problem from solution in the problem table
	 * @param resultSet the result set with the problem
	 * @return model.Problem
	 * @throws SQLException
	 */
	private Problem buildProblemFromResultSet( ResultSet resultSet) throws SQLException {
		String text = resultSet.getString("text");
		ArrayList<Answer> ans = new ArrayList<Answer>();
		// i runs from 1 to 4, building the names answer1/val1 through answer4/val4, so the list
		// keeps the answers in column order.
		for(int i = 1; i<5;i++) {
			// Boolean.valueOf returns true only for the text "true" in any letter case; other
			// text, "1" included, and null give false.
			Answer answer = new Answer(resultSet.getString("answer" + Integer.toString(i)),Boolean.valueOf(resultSet.getString("val" + Integer.toString(i))));
			ans.add(answer);
		}		
		Problem question = new Problem(text,ans);
		
		return question;
	}
	
	
	/**
	 * Get problems in the database
	 * @return list with all the problems
	 * @throws NavegacionDAOException
	 */
	public ArrayList<Problem> getProblemsDB() throws NavegacionDAOException {
		// An empty table gives an empty list, not null.
		ArrayList<Problem> problems = new ArrayList<Problem>();
		String sql = "SELECT * FROM problem";
		try (Connection connection = SqliteConnection.connectSqlite(this.dbFilePath)) {
			PreparedStatement pstmt =  connection.prepareStatement(sql);
		
			ResultSet resultSet = pstmt.executeQuery();

			while (resultSet.next()) {
				Problem problem = buildProblemFromResultSet(resultSet);
				problems.add(problem);
			}
			
			connection.close();
			return problems;			
		} catch  (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: getProblemsDB error. No problems retrieve from DB\n" + ex.getMessage());		
		}
	}

	/**
	 * Get all users in the database
	 * @return map of the users with their sessions, keyed by nickname
	 * @throws NavegacionDAOException
	 */
	public HashMap<String, User>  getUsersDB() throws NavegacionDAOException {
		HashMap<String,User> users = new HashMap<String,User>();
		String sql = "SELECT * FROM user";
        String sql2 = "SELECT * FROM session WHERE userNickName=? ";


		try (Connection connection = SqliteConnection.connectSqlite(this.dbFilePath)) {
			PreparedStatement pstmt =  connection.prepareStatement(sql);
		
			ResultSet resultSet = pstmt.executeQuery();

			// For each user row a second query runs on the same connection while the outer result
			// set is still open, loading that user's sessions in the order the table returns them.
			while (resultSet.next()) {
				User user = buildUserFromResultSet(resultSet);
				PreparedStatement pstmt2 =  connection.prepareStatement(sql2);
		        pstmt2.setString(1, user.getNickName());
	            ResultSet resultSet2 = pstmt2.executeQuery();

		        while(resultSet2.next()) {
		        	user.addSession(buildSesionFromResultSet(resultSet2));
		        }
		        
		        // Marked as stored because it came from the database, like users just inserted.
		        user.setInsertedDB(Boolean.TRUE);
		        // Keyed by the stored nickname; nickName is the primary key, so no entry
		        // overwrites another.
		        users.put(resultSet.getString("nickName"), user);				
			}
			
			connection.close();
			return users;			
		} catch  (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: getUsersDB error. No users retrieve from DB\n" + ex.getMessage());		
		}
	}
	
	/**
	 * Get a user from the database given his nickname
	 * @param nickName nickname of the user to search
	 * @return user object
	 * @throws NavegacionDAOException
	 */
	public User  getUserDB(String nickName) throws NavegacionDAOException {
		// Stays null when no row matches, so callers get null for an unknown nickname.
		User user = null;
		String sql = "SELECT * FROM user WHERE nickName=?";
        String sql2 = "SELECT * FROM session WHERE userNickName =? ";

		try (Connection connection = SqliteConnection.connectSqlite(this.dbFilePath)) {
			PreparedStatement pstmt =  connection.prepareStatement(sql);
	        pstmt.setString(1, nickName);
			ResultSet resultSet = pstmt.executeQuery();

			// nickName is the primary key, so this loop runs at most once.
			while (resultSet.next()) {
				user = buildUserFromResultSet(resultSet);
				PreparedStatement pstmt2 =  connection.prepareStatement(sql2);
		        pstmt2.setString(1, nickName);
	            ResultSet resultSet2 = pstmt2.executeQuery();

		        while(resultSet2.next()) {
		        	user.addSession(buildSesionFromResultSet(resultSet2));
		        }
	            user.setInsertedDB(Boolean.TRUE);

			}	
			connection.close();
			return user;			
		} catch  (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: getUserDB error. No user retrieve from DB\n" + ex.getMessage());		
		}
	}	
	
	/**
	 * Verify the existence of a user in the database given his nickname 
	 * @param nickName nickname of the user to search
	 * @return true if the user exists or false in another case
	 * @throws NavegacionDAOException
	 */
	public Boolean existsUserDB(String nickName) throws NavegacionDAOException {
		// count(*) always yields exactly one row, so the loop runs once; a count of 0 leaves
		// exists false.
		String sql = "SELECT count(*) as count FROM user WHERE nickname =?";

		try (Connection connection = SqliteConnection.connectSqlite(this.dbFilePath)) {
			Boolean exists = false;
			PreparedStatement pstmt =  connection.prepareStatement(sql);
	        pstmt.setString(1, nickName);

			ResultSet resultSet = pstmt.executeQuery();

			while (resultSet.next()) {
				exists = resultSet.getInt("count") > 0;
			}	
			connection.close();
			return exists;			
		} catch  (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: existsUserDB error. \n Original exception: " + ex.getMessage());		
		}		
	}	

	
	/**
	 * Remove all data in table user and session.
	 * @throws NavegacionDAOException
	 */
	public void removeAllUserData( ) throws NavegacionDAOException {
		try (Connection connection = SqliteConnection.connectSqlite(this.dbFilePath)) {
			// User rows are deleted before session rows as two separate statements without a
			// transaction; if the first fails, the second is not run.
			PreparedStatement pstmt = connection.prepareStatement("DELETE FROM user");
			pstmt.executeUpdate();		
			pstmt = connection.prepareStatement("DELETE FROM session");
			pstmt.executeUpdate();		
			connection.close();
		} catch (SQLException ex) {
			throw new NavegacionDAOException( "Navegacion. DAO: removeAllUserData error. B\n" + ex.getMessage());
		}
	}

	/**
	 * Write all users in the database to a UTF-8 text file
	 * @param filePath path of the file to write
	 * @throws IOException
	 * @throws NavegacionDAOException
	 */
	public void toTextFile(String filePath) throws IOException, NavegacionDAOException {
		// Users are loaded before the file is opened, so a database error throws before the target
		// file is created or truncated.
		HashMap<String,User> usersDB =  this.getUsersDB();		
		// FileOutputStream replaces any existing content; each user is written through its
		// toString, one per line, in HashMap iteration order, which is not sorted.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8")) {
			writer.write("===================\n");
			writer.write(" USERS IN DB \n");
			writer.write("===================\n");
			for (User user: usersDB.values()) {
				writer.write(user.toString() + "\n");	
			}	
			writer.write("===================\n");
			writer.close();		
		}
	}
	
}
