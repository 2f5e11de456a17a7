/*
 * Each test deletes database.db, makes a new DAO and creates the tables, so every test starts from
 * empty tables. Helpers build a JavaFX image of a given size and a sample user "ana" with one
 * session. Most tests write through the DAO and read back through it, while the problem test
 * inserts a row straight over SqliteConnection, since the DAO shown has no method that inserts
 * problems. The last test checks that both a duplicate insert and a read after the file is deleted
 * fail with NavegacionDAOException.
 */
package DBAccess;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import model.Answer;
import model.Problem;
import model.Session;
import model.User;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests of NavegacionDAO on a fresh database.db in the working folder (target/).
 */
public class NavegacionDAOTest {
	/**
	 * Replaced before every test, so no state carries over between tests.
	 */
	private NavegacionDAO dao;

	/**
	 * Converts a blank ARGB image of the given size; only its width and height are checked after a
	 * round trip.
	 */
	private static Image image(int width, int height) {
		return SwingFXUtils.toFXImage(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), null);
	}

	/**
	 * Returns a new object on every call, so tests can insert "ana" twice with distinct objects.
	 */
	private static User ana() {
		User user = new User("ana", "ana@example.com", "secret", image(8, 4), LocalDate.of(2000, 5, 17));
		user.addSession(new Session(LocalDateTime.of(2024, 1, 2, 10, 30), 7, 3));
		return user;
	}

	@BeforeEach
	void freshDatabase() throws Exception {
		// The result of delete is ignored, so a missing file on the first run is fine.
		new File("database.db").delete();
		dao = new NavegacionDAO();
		dao.createDatabaseTablesIfNoExist();
	}

	@Test
	void createTablesTwiceKeepsData() throws Exception {
		dao.insertUser(ana());
		// A second create must leave existing rows in place, so creation has to skip tables that
		// already exist.
		dao.createDatabaseTablesIfNoExist();
		assertTrue(dao.existsUserDB("ana"));
		assertTrue(dao.getProblemsDB().isEmpty());
	}

	@Test
	void insertUserStoresEveryFieldAndSessions() throws Exception {
		assertTrue(dao.insertUser(ana()));
		User user = dao.getUserDB("ana");
		assertEquals("ana@example.com", user.getEmail());
		assertEquals("secret", user.getPassword());
		assertEquals(LocalDate.of(2000, 5, 17), user.getBirthdate());
		// Width 8 and height 4 differ, so an avatar stored with swapped dimensions would fail
		// here.
		assertEquals(8, user.getAvatar().getWidth());
		assertEquals(4, user.getAvatar().getHeight());
		assertEquals(1, user.getSessions().size());
		Session session = user.getSessions().get(0);
		assertEquals(LocalDateTime.of(2024, 1, 2, 10, 30), session.getTimeStamp());
		assertEquals(7, session.getHits());
		assertEquals(3, session.getFaults());
	}

	@Test
	void insertUserSessionAddsToUser() throws Exception {
		User user = ana();
		dao.insertUser(user);
		assertTrue(dao.insertUserSession(new Session(LocalDateTime.of(2024, 2, 1, 9, 0), 5, 5), user));
		// Index 1 because ana() already holds a session at index 0; insertion order and time order
		// both put the new one second.
		assertEquals(LocalDateTime.of(2024, 2, 1, 9, 0), dao.getUserDB("ana").getSessions().get(1).getTimeStamp());
	}

	@Test
	void updatesChangeTheirFieldOnlyForStoredUser() throws Exception {
		dao.insertUser(ana());
		User changed = new User("ana", "ana@mail.org", "other", image(2, 6), LocalDate.of(1999, 1, 1));
		assertTrue(dao.updatePasswordUser(changed));
		assertTrue(dao.updateEmailPlayer(changed));
		assertTrue(dao.updateBirthDatePlayer(changed));
		assertTrue(dao.updateAvatarPlayer(changed));
		User user = dao.getUserDB("ana");
		assertEquals("other", user.getPassword());
		assertEquals("ana@mail.org", user.getEmail());
		assertEquals(LocalDate.of(1999, 1, 1), user.getBirthdate());
		assertEquals(2, user.getAvatar().getWidth());
		// Clearing the avatar with null is accepted and still returns true.
		assertTrue(dao.updateAvatarPlayer(new User("ana", "ana@mail.org", "other", null, LocalDate.of(1999, 1, 1))));

		User nobody = new User("nobody", "n@example.com", "x", image(1, 1), LocalDate.of(1990, 1, 1));
		// An unknown nickname makes each update return false rather than throw.
		assertFalse(dao.updatePasswordUser(nobody));
		assertFalse(dao.updateEmailPlayer(nobody));
		assertFalse(dao.updateBirthDatePlayer(nobody));
		assertFalse(dao.updateAvatarPlayer(nobody));
	}

	@Test
	void getUsersDBKeysUsersWithTheirOwnSessions() throws Exception {
		dao.insertUser(ana());
		User bob = new User("bob", "bob@example.com", "pw", null, LocalDate.of(1998, 11, 3));
		bob.addSession(new Session(LocalDateTime.of(2024, 3, 4, 12, 0), 1, 9));
		dao.insertUser(bob);
		HashMap<String, User> users = dao.getUsersDB();
		assertEquals(2, users.size());
		assertEquals(7, users.get("ana").getSessions().get(0).getHits());
		assertEquals(1, users.get("bob").getSessions().get(0).getHits());
		// Bob's single session shows sessions are grouped by their own user, not shared across the
		// map.
		assertEquals(1, users.get("bob").getSessions().size());
	}

	@Test
	void unknownNickname() throws Exception {
		dao.insertUser(ana());
		assertNull(dao.getUserDB("nobody"));
		assertTrue(dao.existsUserDB("ana"));
		assertFalse(dao.existsUserDB("nobody"));
	}

	@Test
	void getProblemsDBReadsTextAndFourAnswers() throws Exception {
		Connection connection = SqliteConnection.connectSqlite("database.db");
		// Nine columns: the problem text, then four pairs of answer text and validity, with
		// validity written as the strings "true" or "false".
		PreparedStatement pstmt = connection.prepareStatement("INSERT INTO problem VALUES(?,?,?,?,?,?,?,?,?)");
		Object[] row = {"2 + 2?", "3", "false", "4", "true", "5", "false", "22", "false"};
		for (int i = 0; i < row.length; i++) pstmt.setObject(i + 1, row[i]);
		pstmt.executeUpdate();
		connection.close();

		Problem problem = dao.getProblemsDB().get(0);
		assertEquals("2 + 2?", problem.getText());
		assertEquals(4, problem.getAnswers().size());
		// The second pair ("4", "true") becomes the answer at index 1, so answers keep column
		// order.
		Answer right = problem.getAnswers().get(1);
		assertEquals("4", right.getText());
		assertTrue(right.getValidity());
		assertEquals("22", problem.getAnswers().get(3).getText());
		assertFalse(problem.getAnswers().get(3).getValidity());
	}

	@Test
	void removeAllUserDataLeavesNoUserNorSession() throws Exception {
		dao.insertUser(ana());
		dao.removeAllUserData();
		assertTrue(dao.getUsersDB().isEmpty());
		// Re-inserting the same nickname after removal succeeds and brings back none of the old
		// sessions.
		dao.insertUser(new User("ana", "ana@example.com", "secret", null, LocalDate.of(2000, 5, 17)));
		assertTrue(dao.getUserDB("ana").getSessions().isEmpty());
	}

	@Test
	void toTextFileNamesEachUser() throws Exception {
		dao.insertUser(ana());
		dao.insertUser(new User("bob", "bob@example.com", "pw", null, LocalDate.of(1998, 11, 3)));
		dao.toTextFile("users.txt");
		String text = Files.readString(Path.of("users.txt"));
		// Each line matches the User.toString format, with the ISO birth date.
		assertTrue(text.contains("ana, ana@example.com, 2000-05-17"));
		assertTrue(text.contains("bob, bob@example.com, 1998-11-03"));
	}

	@Test
	void errorsAreNavegacionDAOException() throws Exception {
		dao.insertUser(ana());
		// A second insert of the same nickname fails, so the nickname must be unique in storage.
		assertThrows(NavegacionDAOException.class, () -> dao.insertUser(ana()));
		new File("database.db").delete();
		// With the file deleted under the DAO, a later read also fails with the same exception
		// type.
		assertThrows(NavegacionDAOException.class, () -> dao.getUsersDB());
	}
}
