/*
 * Records one play session as a timestamp plus counts of hits and faults, set once in the
 * constructor and only read afterwards.
 */
package model;

import java.time.LocalDateTime;

/**
 * This class is a play session of a user: when it was played and its hits and faults.
 *
 */
public class Session {
	private LocalDateTime timeStamp;
	private int hits;
	private int faults;

	/**
	 * Constructor of a session
	 * @param timeStamp date and time of the session
	 * @param hits number of hits
	 * @param faults number of faults
	 */
	public Session(LocalDateTime timeStamp, int hits, int faults) {
		// No checks are made: a null timestamp or negative counts are stored as they come, and
		// toString in User prints them that way.
		this.timeStamp = timeStamp;
		this.hits = hits;
		this.faults = faults;
	}

	/**
	 * @return date and time of the session
	 */
	public LocalDateTime getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @return number of hits
	 */
	public int getHits() {
		return hits;
	}

	/**
	 * @return number of faults
	 */
	public int getFaults() {
		return faults;
	}
}
