/*
 * Holds a user's profile (nickname, email, password, optional avatar, birth date) and a list of
 * sessions that starts empty and only grows. Sessions are added in memory through addSession or
 * through the live list that getSessions returns. A flag records whether the user is stored in the
 * database and changes only through setInsertedDB. toString turns the profile and every session
 * into one line, the format the tests look for in the exported text file.
 */
package model;

import java.time.LocalDate;
import java.util.ArrayList;

import javafx.scene.image.Image;

/**
 * This class is a user of the quiz: nickname, email, password, avatar, birth date
 * and the sessions played by the user.
 *
 */
public class User {
	private String nickName;
	private String email;
	private String password;
	private Image avatar;
	private LocalDate birthdate;
	/**
	 * Initialised here because the constructor takes no sessions, so a new user always has an
	 * empty, non-null list.
	 */
	private ArrayList<Session> sessions = new ArrayList<Session>();
	/**
	 * Starts FALSE for every new user.
	 */
	private Boolean insertedDB = Boolean.FALSE;

	/**
	 * Constructor of a user without sessions
	 * @param nickName nickname of the user
	 * @param email email of the user
	 * @param password password of the user
	 * @param avatar avatar image of the user, or null
	 * @param birthdate birth date of the user
	 */
	public User(String nickName, String email, String password, Image avatar, LocalDate birthdate) {
		this.nickName = nickName;
		this.email = email;
		this.password = password;
		this.avatar = avatar;
		this.birthdate = birthdate;
	}

	/**
	 * @return nickname of the user
	 */
	public String getNickName() {
		return nickName;
	}

	/**
	 * @return email of the user
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return password of the user
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return avatar image of the user
	 */
	public Image getAvatar() {
		return avatar;
	}

	/**
	 * @return birth date of the user
	 */
	public LocalDate getBirthdate() {
		return birthdate;
	}

	/**
	 * @return sessions of the user in the order they were added
	 */
	public ArrayList<Session> getSessions() {
		// Returns the live list itself, so adding to it has the same effect as addSession.
		return sessions;
	}

	/**
	 * Add a session to the user
	 * @param session session to add
	 */
	public void addSession(Session session) {
		sessions.add(session);
	}

	/**
	 * Mark whether the user is stored in the database
	 * @param insertedDB true if the user is stored in the database
	 */
	public void setInsertedDB(Boolean insertedDB) {
		this.insertedDB = insertedDB;
	}

	/**
	 * @return one line with nickname, email, birth date and the sessions of the user
	 */
	@Override
	public String toString() {
		String text = nickName + ", " + email + ", " + birthdate + ", sessions:";
		for (Session session: sessions) {
			// Each session appends one bracket, e.g. " [2024-01-02T10:30 hits 7 faults 3]";
			// LocalDateTime leaves out seconds when they are zero.
			text += " [" + session.getTimeStamp() + " hits " + session.getHits() + " faults " + session.getFaults() + "]";
		}
		return text;
	}
}
