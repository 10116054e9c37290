package de.valvoria.hpi.isg.utils.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Console {

	public static String prompt(String askForLineString) {
		System.out.println(askForLineString);
		// Closing the reader also closes System.in, so a second prompt in the same process reads
		// nothing.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
			return br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
