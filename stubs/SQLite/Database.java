/*
 * Stand-in for SQLite.Database of the old SQLite Java wrapper (javasqlite), which no registry
 * serves. It hands on to the SQLite JDBC driver (org.xerial:sqlite-jdbc), so every database the
 * program opens is a real SQLite file: open(path, mode), exec(sql, callback) with several
 * statements in one string, exec(sql, callback, args) with the wrapper's %q/%Q/%s arguments,
 * close(), version() and dbversion(); encrypt_password(text) in SQL hands on to the program's
 * PasswordCipher.
 */
package SQLite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Database
{
	private Connection connection;

	/**
	 * Opens (or creates) the database file. Without the owner write bit (0200) in mode the file
	 * is opened read-only.
	 */
	public void open(String filename, int mode) throws SQLite.Exception
	{
		if (connection != null)
			close();
		try
		{
			Class.forName("org.sqlite.JDBC");
			Properties props = new Properties();
			if ((mode & 0200) == 0)
				props.setProperty("open_mode", "1");
			connection = DriverManager.getConnection("jdbc:sqlite:" + filename, props);
			registerEncrypt(connection);
		}
		catch (ClassNotFoundException e)
		{
			throw new SQLite.Exception("SQLite JDBC driver not found");
		}
		catch (SQLException e)
		{
			throw toException(e);
		}
	}

	/**
	 * The SQL function encrypt_password(text) that the program's migration SQL calls to encrypt
	 * stored passwords (see GlobalPrefsSql): it hands on to the program's own PasswordCipher.
	 */
	private static void registerEncrypt(Connection connection) throws SQLException
	{
		org.sqlite.Function.create(connection, "encrypt_password", new org.sqlite.Function()
		{
			@Override
			protected void xFunc() throws SQLException
			{
				String text = value_text(0);
				try
				{
					result(text == null || text.length() == 0 ? text : (String) Class.forName("com.evdevel.util.PasswordCipher")
						.getMethod("encrypt", String.class).invoke(null, text));
				}
				catch (java.lang.Exception e)
				{
					throw new SQLException("cannot encrypt: " + e);
				}
			}
		});
	}

	public void close() throws SQLite.Exception
	{
		if (connection == null)
			return;
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			throw toException(e);
		}
		finally
		{
			connection = null;
		}
	}

	/**
	 * Runs one or more statements; the rows of each query go to cb (which may be null).
	 */
	public void exec(String sql, Callback cb) throws SQLite.Exception
	{
		if (connection == null)
			throw new SQLite.Exception("database not open");
		try
		{
			if (cb == null)
			{
				Statement st = connection.createStatement();
				try
				{
					// sqlite3_exec: every statement of the string runs in turn
					st.executeUpdate(sql);
				}
				finally
				{
					st.close();
				}
				return;
			}
			List statements = split(sql);
			for (int s = 0; s < statements.size(); s++)
			{
				Statement st = connection.createStatement();
				try
				{
					if (!st.execute((String) statements.get(s)))
						continue;
					if (emit(st.getResultSet(), cb))
						return;
				}
				finally
				{
					st.close();
				}
			}
		}
		catch (SQLException e)
		{
			throw toException(e);
		}
	}

	/**
	 * As exec(sql, cb) for one statement, with the wrapper's printf-style arguments, bound as
	 * real statement parameters: '%q' and %Q become a parameter (%Q binds NULL for null), %s is
	 * put in as it is (names of tables and columns), %% is a percent.
	 */
	public void exec(String sql, Callback cb, String[] args) throws SQLite.Exception
	{
		if (connection == null)
			throw new SQLite.Exception("database not open");
		StringBuffer out = new StringBuffer();
		List params = new ArrayList();
		int arg = 0;
		for (int i = 0; i < sql.length(); i++)
		{
			char c = sql.charAt(i);
			boolean quoted = c == '\'' && sql.startsWith("%q'", i + 1);
			if (quoted)
				i++;
			if ((c != '%' && !quoted) || i + 1 >= sql.length())
			{
				out.append(c);
				continue;
			}
			char f = sql.charAt(++i);
			String value = (f != '%' && args != null && arg < args.length) ? args[arg] : null;
			switch (f)
			{
			case '%':
				out.append('%');
				break;
			case 'q':
			case 'Q':
				arg++;
				out.append('?');
				params.add(value == null && f == 'q' ? "" : value);
				if (quoted)
					i++;
				break;
			case 's':
				arg++;
				out.append(value == null ? "" : value);
				break;
			default:
				out.append('%').append(f);
			}
		}
		try
		{
			java.sql.PreparedStatement st = connection.prepareStatement(out.toString());
			try
			{
				for (int p = 0; p < params.size(); p++)
					st.setString(p + 1, (String) params.get(p));
				if (st.execute() && cb != null)
					emit(st.getResultSet(), cb);
			}
			finally
			{
				st.close();
			}
		}
		catch (SQLException e)
		{
			throw toException(e);
		}
	}

	/** Hands the rows of rs to cb; true when cb asked to stop. */
	private static boolean emit(java.sql.ResultSet rs, Callback cb) throws SQLException
	{
		try
		{
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			boolean first = true;
			while (rs.next())
			{
				if (first)
				{
					String[] names = new String[n];
					String[] types = new String[n];
					for (int i = 0; i < n; i++)
					{
						names[i] = md.getColumnName(i + 1);
						types[i] = md.getColumnTypeName(i + 1);
					}
					cb.columns(names);
					cb.types(types);
					first = false;
				}
				String[] row = new String[n];
				for (int i = 0; i < n; i++)
					row[i] = rs.getString(i + 1);
				if (cb.newrow(row))
					return true;
			}
			return false;
		}
		finally
		{
			rs.close();
		}
	}

	public static String version()
	{
		try
		{
			Class.forName("org.sqlite.JDBC");
			Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
			try
			{
				return c.getMetaData().getDatabaseProductVersion();
			}
			finally
			{
				c.close();
			}
		}
		catch (java.lang.Exception e)
		{
			return "unknown";
		}
	}

	public String dbversion()
	{
		try
		{
			return connection != null ? connection.getMetaData().getDatabaseProductVersion() : "unknown";
		}
		catch (SQLException e)
		{
			return "unknown";
		}
	}

	/**
	 * Splits a script into statements at the semicolons outside quotes and comments; a CREATE
	 * TRIGGER runs on to its END.
	 */
	private static List split(String sql)
	{
		List result = new ArrayList();
		StringBuffer current = new StringBuffer();
		int n = sql.length();
		for (int i = 0; i < n; i++)
		{
			char c = sql.charAt(i);
			if (c == '\'' || c == '"' || c == '`' || c == '[')
			{
				char end = c == '[' ? ']' : c;
				int j = i + 1;
				while (j < n && sql.charAt(j) != end)
					j++;
				current.append(sql, i, Math.min(j + 1, n));
				i = j;
				continue;
			}
			if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-')
			{
				while (i < n && sql.charAt(i) != '\n')
					i++;
				continue;
			}
			if (c == ';')
			{
				String stmt = current.toString().trim();
				String upper = stmt.toUpperCase();
				if (upper.matches("(?s)CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER\\b.*") && !upper.matches("(?s).*\\bEND"))
				{
					current.append(c);
					continue;
				}
				if (stmt.length() > 0)
					result.add(stmt);
				current.setLength(0);
				continue;
			}
			current.append(c);
		}
		String last = current.toString().trim();
		if (last.length() > 0)
			result.add(last);
		return result;
	}

	private static SQLite.Exception toException(SQLException e)
	{
		String message = e.getMessage();
		if (e.getErrorCode() == 26)
			// SQLITE_NOTADB, as the wrapper's library worded it
			message = "file is encrypted or is not a database";
		else if (message != null && message.startsWith("[") && message.endsWith(")") && message.indexOf('(') > 0)
			// "[SQLITE_ERROR] SQL error or missing database (no such table: x)" -> the SQLite text
			message = message.substring(message.indexOf('(') + 1, message.length() - 1);
		SQLite.Exception result = new SQLite.Exception(message);
		result.initCause(e);
		return result;
	}
}
