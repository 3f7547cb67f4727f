/*
 * Sets up a named in-memory database, creates BOOK with a RECID primary key and a unique index
 * over AUTHOR and TITLE, and inserts three rows. Only then is the driver built on the same
 * connection. The table, index and rows must exist first, because each driver call names the table
 * and reads rows already in it. The three responses are printed in call order. They are found from
 * a RECID, from the indexed values, and from a positioned query cursor.
 */
package org.h2.embedded;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbc.JdbcConnection;

/**
 * Reads rows of a LOCAL TEMPORARY table through each of the driver's three calls, and prints
 * each response's generated key and row.
 */
public class DirectAccessExample {
	
	public static void main(String[] args) throws SQLException {
		try(Connection connection = DriverManager.getConnection("jdbc:h2:mem:example;MV_STORE=FALSE")) {
			try(Statement stat = connection.createStatement()) {
				stat.execute("CREATE LOCAL TEMPORARY TABLE BOOK(RECID BIGINT PRIMARY KEY, "
						+ "AUTHOR VARCHAR, TITLE VARCHAR, PAGES INT)");
				stat.execute("CREATE UNIQUE INDEX BOOK_AUTHOR_TITLE ON BOOK(AUTHOR, TITLE)");
			}
			try(PreparedStatement insert = connection.prepareStatement("INSERT INTO BOOK VALUES(?, ?, ?, ?)")) {
				Object[][] rows = {
					{1L, "Austen", "Emma", 474},
					{2L, "Austen", "Persuasion", 249},
					{3L, "Melville", "Moby-Dick", 635}
				};
				for(Object[] row : rows) {
					// JDBC parameters count from 1, so row[0], such as 1L, fills the first
					// placeholder and row[3], such as 474, fills the fourth.
					for(int i = 0; i < row.length; i++) insert.setObject(i + 1, row[i]);
					insert.executeUpdate();
				}
			}
			
			DirectAccessDriver driver = new FWDDirectAccessDriver((JdbcConnection) connection);
			print("getRow(BOOK, 2)", driver.getRow("book", 2));
			// The names are given as title then author, the reverse of the index's column order.
			print("getUniqueRow(BOOK, [title, author], [Moby-Dick, Melville])",
					driver.getUniqueRow("book", new String[]{"title", "author"}, new Object[]{"Moby-Dick", "Melville"}));
			try(Statement stat = connection.createStatement();
				ResultSet rs = stat.executeQuery("SELECT * FROM BOOK ORDER BY RECID")) {
				// Moves onto the first row, RECID 1, because the driver refuses a cursor that is
				// still before its first row.
				rs.next();
				print("extractCurrentRow(BOOK, first row of SELECT *, 1)", driver.extractCurrentRow("book", rs, 1));
			}
		}
	}
	
	private static void print(String call, DirectAccessResponse response) throws SQLException {
		System.out.println(call + ": generated key " + response.getGeneratedKeys());
		ResultSet rs = response.getResultSet();
		ResultSetMetaData meta = rs.getMetaData();
		while(rs.next()) {
			StringBuilder row = new StringBuilder("  ");
			for(int i = 1; i <= meta.getColumnCount(); i++) {
				row.append(meta.getColumnLabel(i)).append('=').append(rs.getObject(i)).append(' ');
			}
			System.out.println(row);
		}
	}
}
