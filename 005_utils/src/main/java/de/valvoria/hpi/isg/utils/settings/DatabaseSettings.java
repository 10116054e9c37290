/*
 * Builds connection settings from a JDBC URI plus credentials. The URI prefix decides the database
 * type, and the type then selects which patterns extract the name. Any other prefix, or a
 * PostgreSQL URI whose name cannot be extracted, raises a RuntimeException.
 */
package de.valvoria.hpi.isg.utils.settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseSettings extends AbstractSettings {

    @Property(value="user")
	public String dbUser;

    @Property(value="password")
    public String dbPassword;

    @Property(value="db.type")
    public String dbType;

    @Property(value="db.name")
    public String dbName;

	public static DatabaseSettings from(String dbUri, String userName, String password) {
		DatabaseSettings settings = new DatabaseSettings();
		// The type must be resolved first, because name parsing switches on it.
		settings.dbType = resolveDatabaseType(dbUri);
		settings.dbName = resolveDatabaseName(dbUri, settings.dbType);
		settings.dbUser = userName;
		settings.dbPassword = password;
		return settings;
	}

	private static String resolveDatabaseType(String dbUri) {
		if (dbUri.startsWith("jdbc:postgresql:")) {
			return "postgresql";
		} else {
			throw new RuntimeException("Cannot map the URI " + dbUri + " to a known database type.");
		}
	}

	private static String resolveDatabaseName(String dbUri, String dbType) {
		switch (dbType) {
			case "postgresql": {
				// Local form with no host: the name is letters, digits or underscores, with an
				// optional trailing slash, e.g. jdbc:postgresql:financials gives financials.
				Pattern pattern = Pattern.compile("jdbc:postgresql:([A-Za-z0-9_]+)/?");
				Matcher matcher = pattern.matcher(dbUri);
				if (matcher.matches()) return matcher.group(1);

				// Host form: the lazy host part may hold a port or a bracketed address, but
				// matches() needs the name to end the URI, so a URI with parameters after the name
				// is rejected.
				pattern = Pattern.compile("jdbc:postgresql://.*?/([A-Za-z0-9_]+)");
				matcher = pattern.matcher(dbUri);
				if (matcher.matches()) return matcher.group(1);
			} break;
		}

		throw new RuntimeException("Cannot extract the database name from " + dbUri);
	}
}
