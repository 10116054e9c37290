package de.valvoria.hpi.isg.utils.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Console {

	/**
	 * One reader for all prompts; it is never closed, so System.in stays open for later prompts.
	 */
	private static final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

	public static String prompt(String askForLineString) {
		System.out.println(askForLineString);
		try {
			return br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
