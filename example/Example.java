/*
 * Creates the tables, stores two users (one with a blank 8x8 avatar and a session, one with no
 * avatar), then gives the second user a session and a new email through the DAO. It then prints
 * whether a nickname exists, every stored user, every problem with its answer count, and writes
 * the users to a text file.
 */
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javafx.embed.swing.SwingFXUtils;

import DBAccess.NavegacionDAO;
import model.Problem;
import model.Session;
import model.User;

/**
 * Example of a caller of the library: it uses database.db in the working folder.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		NavegacionDAO dao = new NavegacionDAO();
		dao.createDatabaseTablesIfNoExist();

		User ana = new User("ana", "ana@example.com", "secret1", SwingFXUtils.toFXImage(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), null), LocalDate.of(2000, 5, 17));
		// The session is added before insertUser, so it is stored together with the user.
		ana.addSession(new Session(LocalDateTime.of(2024, 1, 2, 10, 30), 7, 3));
		User bob = new User("bob", "bob@example.com", "secret2", null, LocalDate.of(1998, 11, 3));
		dao.insertUser(ana);
		dao.insertUser(bob);

		// Bob is already stored, so his session goes in through insertUserSession rather than
		// through addSession.
		dao.insertUserSession(new Session(LocalDateTime.of(2024, 1, 3, 18, 0), 9, 1), bob);
		// A new User with bob's nickname carries the new email; the tests show updates reach the
		// stored user with that nickname.
		dao.updateEmailPlayer(new User("bob", "bob@mail.org", "secret2", null, bob.getBirthdate()));

		System.out.println("ana exists: " + dao.existsUserDB("ana"));
		for (User user: dao.getUsersDB().values()) System.out.println(user);
		for (Problem problem: dao.getProblemsDB()) System.out.println(problem.getText() + " (" + problem.getAnswers().size() + " answers)");
		dao.toTextFile("users.txt");
	}
}
