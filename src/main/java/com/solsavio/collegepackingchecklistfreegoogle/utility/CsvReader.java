/*
 * Subclasses opencsv's CSVReader, adding only a constructor that passes the Reader through.
 */
package com.solsavio.collegepackingchecklistfreegoogle.utility;

import com.opencsv.CSVReader;
import java.io.Reader;

public class CsvReader extends CSVReader {

	public CsvReader(Reader reader) {
		super(reader);
	}
}
