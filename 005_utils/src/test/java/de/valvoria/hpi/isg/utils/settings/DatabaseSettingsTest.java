/*
 * Checks that DatabaseSettings.from reads the PostgreSQL database name from three URI forms and
 * passes user and password through unchanged.
 */
package de.valvoria.hpi.isg.utils.settings;

import org.junit.Assert;
import org.junit.Test;

public class DatabaseSettingsTest {

	@Test
	public void testParsePostgresqlUri1() {
		// Local form without a host, handled by the first name pattern.
		String uri = "jdbc:postgresql:financials";
		String userName = "john.doe";
		String password = "test123456";

		DatabaseSettings settings = DatabaseSettings.from(uri, userName, password);

		// The type comes from the jdbc:postgresql: prefix alone.
		Assert.assertEquals("postgresql", settings.dbType);
		Assert.assertEquals("financials", settings.dbName);
		Assert.assertEquals(userName, settings.dbUser);
		Assert.assertEquals(password, settings.dbPassword);
	}

	@Test
	public void testParsePostgresqlUri2() {
		// Host form: the first pattern fails here, so the second one supplies the name.
		String uri = "jdbc:postgresql://localhost/financials";
		String userName = "john.doe";
		String password = "test123456";

		DatabaseSettings settings = DatabaseSettings.from(uri, userName, password);

		Assert.assertEquals("postgresql", settings.dbType);
		Assert.assertEquals("financials", settings.dbName);
		Assert.assertEquals(userName, settings.dbUser);
		Assert.assertEquals(password, settings.dbPassword);

	}

    /**
     * IPv6 URI
     */
    @Test
    public void testParsePostgresqlUri3() {
        // The bracketed host and the port are absorbed by the lazy host part of the second
        // pattern.
        String uri = "jdbc:postgresql://[::1]:5740/financials";
        String userName = "john.doe";
        String password = "test123456";

        DatabaseSettings settings = DatabaseSettings.from(uri, userName, password);

        Assert.assertEquals("postgresql", settings.dbType);
        Assert.assertEquals("financials", settings.dbName);
        Assert.assertEquals(userName, settings.dbUser);
        Assert.assertEquals(password, settings.dbPassword);
    }
}
