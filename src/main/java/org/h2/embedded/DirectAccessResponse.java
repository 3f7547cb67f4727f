package org.h2.embedded;

import java.sql.ResultSet;
import java.util.function.Supplier;

/**
 * The response of a {@link DirectAccessDriver} request: the generated key of the row read, and
 * the result-set holding that row, which is only built on first request.
 */
public class DirectAccessResponse {
	/**
	 * The RECID of the row read, or null when no row was found.
	 */
	private final Long generatedKeys;
	
	/**
	 * Builds the result-set. Invoked at most once.
	 */
	private final Supplier<ResultSet> resultSetSupp;
	
	/**
	 * Stays null until getResultSet first runs; after that it holds the cached result-set.
	 */
	private ResultSet resultSet = null;
	
	
	public DirectAccessResponse(Long generatedKeys, Supplier<ResultSet> resultSetSupp) {
		this.generatedKeys = generatedKeys;
		this.resultSetSupp = resultSetSupp;
	}
	
	/**
	 * @return The RECID of the row read, or null when no row was found.
	 */
	public Long getGeneratedKeys() {
		return generatedKeys;
	}
	
	/**
	 * @return The result-set holding the row read, built on the first call and the same one
	 * afterwards.
	 */
	public ResultSet getResultSet() {
		// Every caller gets this same object, so one caller's cursor moves show up for the others.
		if(resultSet == null) resultSet = resultSetSupp.get();
		return resultSet;
	}
}
