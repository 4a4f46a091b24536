/*
 * Holds one note attached to a day, which is stored as a Julian day number, together with a
 * message, a level that picks its display colour, a kind and a global flag. A note with id -1 has
 * not been stored yet. getState combines the kind and the id to tell the code that saves a note
 * whether to delete, insert or update it. setId is package-private, so only code in this package
 * can give a note its stored id.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.Application;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.Color;
import java.util.Date;

public class DateNote {
	/**
	 * Looked up once, when the class is loaded, under the key notes.default.message.
	 */
	public static final String defaultMessage = Message.Arg(Application.ds(), "notes.default.message");

	/**
	 * Values for kind; the short constructor uses TYPE_NONE.
	 */
	public static final int TYPE_NONE = -1;
	public static final int TYPE_INFO = 0;
	public static final int TYPE_WARNING = 1;
	public static final int TYPE_ERROR = 2;

	public static final int LEVEL_NEUTRAL = 0;
	public static final int LEVEL_NEGATIVE = -1;
	public static final int LEVEL_POSITIVE = 1;

	/** Kind of a note that is deleted when the notes dialog saves its list. */
	public static final int DELETE_NOTE = Integer.MIN_VALUE;

	/** The levels of the notes dialog: to do (blue), normal (black) and important (red). */
	public static final int TODO_LEVEL = LEVEL_POSITIVE;
	public static final int NORMAL_LEVEL = LEVEL_NEUTRAL;
	public static final int IMPORTANT_LEVEL = LEVEL_NEGATIVE;

	public static final Color NEUTRAL_COLOR = Color.BLACK;
	public static final Color NEGATIVE_COLOR = Color.RED;
	public static final Color POSITIVE_COLOR = Color.BLUE;

	private int id;
	private int julianDay;
	private String message;
	private int kind;
	private int level;

	private boolean global = false;

	public DateNote(int julianDay, String message, boolean global) {
		// An id of -1 makes getState report the note as an insert. The level starts neutral
		// (black) and the kind starts as TYPE_NONE.
		this(-1, julianDay, message, LEVEL_NEUTRAL, TYPE_NONE, global);
	}

	public DateNote(int id, int julianDay, String message, int level, int kind, boolean global) {
		this.id = id;
		this.julianDay = julianDay;
		this.message = message;
		this.level = level;
		this.kind = kind;
		this.global = global;
	}

	public int getId() {
		return id;
	}
	
	public int getJulianDay() {
		return (this.julianDay);
	}

	public Date getDate() {
		// A new Date is built from the stored day number on each call, so later changes through
		// setJulianDay show up here.
		return (new JulianDay(this.julianDay).GetGregorianDate());
	}
	
	public void setJulianDay(int julianDay) {
		this.julianDay = julianDay;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getLevel() {
		return level;
	}
	
	public Color getLevelColor() {
		// Any level other than -1 or 1, not only 0, falls back to black.
		switch (level) {
		case LEVEL_NEGATIVE : return NEGATIVE_COLOR;
		case LEVEL_POSITIVE : return POSITIVE_COLOR;
		default : return NEUTRAL_COLOR;
		}
	}
	
	public String getMessage() {
		return (this.message);
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getKind() {
		return (this.kind);
	}
	
	public void setKind(int kind) {
		this.kind = kind;
	}
	
	@Override
	public int hashCode() {
		// Every note hashes to 0, so in hash-based collections only equals tells notes apart, and
		// the hash stays valid whatever fields the setters change.
		return (0);
	}

	public boolean isGlobal() {
		return global;
	}

	@Override
	public boolean equals(Object note) {
		if (!(note instanceof DateNote)) return (false);
		DateNote n = (DateNote)note;
		// Kind is not compared, so a note and its copyWithTypeError copy are equal. The argument's
		// message is dereferenced, so it must not be null.
		return (n.julianDay == this.julianDay) && (n.message.equals(this.message)) && (n.level == this.level) && (n.id == this.id) && (n.global == this.global);
	}
	
	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append("Date : ").append(getDate()).append(" Message : [").append(message).append("] Global : [").append(global).append("]");
		return (buf.toString());
	}

	public DateNote copyWithTypeError() {
		// The copy keeps the id, so saving it is an update for a stored note and an insert for one
		// whose id is -1.
		return (new DateNote(this.id, this.julianDay, this.message, this.level, DateNote.TYPE_ERROR, this.global));
	}
	
	void setId(int id) {
		this.id = id;
	}

	/** What saving the note does: -1 deletes it (DELETE_NOTE), 1 inserts a new one, 0 updates it. */
	public int getState() {
		// Deletion is checked before the id, so a never-stored note marked DELETE_NOTE reports -1,
		// not 1.
		if (this.kind == DELETE_NOTE)
			return -1;
		return this.id == -1 ? 1 : 0;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}
	

	// The Notes table stores the level as the priority.
	public int getPriority() {
		return getLevel();
	}
}
