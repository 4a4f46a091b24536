package com.evdevel.awrserver;

/**
 * The error codes the server answers with. An error answer is the text "Error <code>: <message>",
 * so the client reads the code back from the answer and the message stays readable in its log.
 */
public final class ErrorMessages
{
	public static final int UNKNOWN_COMMAND = 1;
	public static final int NOT_LOGGED_IN = 2;
	public static final int NO_PROJECT = 3;
	public static final int LOCK_FAILED = 4;
	public static final int SQL_FAILED = 5;
	public static final int FILE_FAILED = 6;
	public static final int REFUSED = 13;
	public static final int OPEN_FAILED = 19;
	public static final int NOT_UPDATING = 30;
	public static final int INVALID_LOGIN = 39;
	public static final int INVALID_VERSION = 40;
	public static final int USER_DISABLED = 41;
	public static final int NOT_BACKUP_RESTORING = 61;
	public static final int NEEDS_MIGRATION = 73;
	public static final int MIGRATION_FAILED = 74;
	public static final int CORRUPT_DATABASE = 75;

	private static final String PREFIX = "Error ";

	private ErrorMessages()
	{
	}

	public static String getMessage(int code)
	{
		switch (code)
		{
			case UNKNOWN_COMMAND: return "Unknown request.";
			case NOT_LOGGED_IN: return "The client is not logged in.";
			case NO_PROJECT: return "No project is open.";
			case LOCK_FAILED: return "The lock could not be acquired.";
			case SQL_FAILED: return "The SQL statement failed.";
			case FILE_FAILED: return "The file operation failed.";
			case REFUSED: return "The server refused the request.";
			case OPEN_FAILED: return "The project could not be opened.";
			case NOT_UPDATING: return "The project is not being updated.";
			case INVALID_LOGIN: return "Invalid user name or password.";
			case INVALID_VERSION: return "The client version does not match the server version.";
			case USER_DISABLED: return "The user has no access to the server.";
			case NOT_BACKUP_RESTORING: return "The project is not being backed up or restored.";
			case NEEDS_MIGRATION: return "The project must be migrated.";
			case MIGRATION_FAILED: return "The project could not be migrated.";
			case CORRUPT_DATABASE: return "The project database is damaged.";
			default: return "Server error.";
		}
	}

	/**
	 * The answer text for an error: "Error <code>: <message>", with detail appended when given.
	 */
	public static String format(int code, String detail)
	{
		return PREFIX + code + ": " + getMessage(code) + (detail != null ? " " + detail : "");
	}

	/**
	 * The code of an error answer, or -1 when the answer is no error.
	 */
	public static int parseCode(Object answer)
	{
		if (!(answer instanceof String) || !((String) answer).startsWith(PREFIX))
			return -1;
		String text = (String) answer;
		int end = text.indexOf(':', PREFIX.length());
		try
		{
			return Integer.parseInt(text.substring(PREFIX.length(), end < 0 ? text.length() : end).trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
