package org.h2.jdbc;

import org.h2.command.CommandInterface;
import org.h2.result.ResultInterface;

/**
 * Gives the direct access driver the package-private members of H2's JDBC classes that it
 * needs to read a result-set's result and to wrap a result of its own.
 */
public class JdbcDirectAccess {
	
	/**
	 * No instances; the class only offers static bridges.
	 */
	private JdbcDirectAccess() {}
	
	/**
	 * @return The result that the given result-set reads from.
	 */
	public static ResultInterface getResultInterface(JdbcResultSet rs) {
		// This class sits in org.h2.jdbc so that it can reach this package-private field. Moving
		// it to another package breaks compilation.
		return rs.result;
	}
	
	/**
	 * @return A new statement, as {@code JdbcStatement}'s own constructor makes it.
	 */
	public static JdbcStatement newStatement(JdbcConnection conn, int id, int resultSetType,
			int resultSetConcurrency, boolean closeWithResultSet) {
		// Arguments pass through unchanged to the package-private constructor.
		return new JdbcStatement(conn, id, resultSetType, resultSetConcurrency, closeWithResultSet);
	}
	
	/**
	 * @return A new result-set over the given result, as {@code JdbcResultSet}'s own constructor
	 * makes it.
	 */
	public static JdbcResultSet newResultSet(JdbcConnection conn, JdbcStatement stat, CommandInterface command,
			ResultInterface result, int id, boolean closeStatement, boolean scrollable, boolean updatable) {
		// Arguments pass through unchanged to the package-private constructor.
		return new JdbcResultSet(conn, stat, command, result, id, closeStatement, scrollable, updatable);
	}
}
