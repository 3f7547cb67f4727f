/*
 * Each test opens its own unnamed in-memory database, so setUp rebuilds BOOK, ITEM and their rows,
 * and tearDown discards them when it closes the connection. BOOK carries a unique index over
 * AUTHOR and TITLE for getUniqueRow. ITEM has an INVISIBLE NOTE column that the expected rows
 * leave out. Successful calls are checked by key and by the single row rendered through
 * readOnlyRow. Refused calls are checked to throw SQLException.
 */
package org.h2.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbc.JdbcConnection;
import org.h2.tools.SimpleResultSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FWDDirectAccessDriverTest {
	private Connection connection;
	private DirectAccessDriver driver;
	
	@Before
	public void setUp() throws SQLException {
		connection = DriverManager.getConnection("jdbc:h2:mem:;MV_STORE=FALSE");
		execute("CREATE LOCAL TEMPORARY TABLE BOOK(RECID BIGINT PRIMARY KEY, AUTHOR VARCHAR, TITLE VARCHAR)");
		execute("CREATE UNIQUE INDEX BOOK_AUTHOR_TITLE ON BOOK(AUTHOR, TITLE)");
		// NOTE is INVISIBLE, so SELECT * skips it, and every expected ITEM row reads RECID=7
		// CODE=A7 QTY=3 without it.
		execute("CREATE LOCAL TEMPORARY TABLE ITEM(RECID BIGINT PRIMARY KEY, CODE VARCHAR, NOTE VARCHAR INVISIBLE, QTY INT)");
		insert("INSERT INTO BOOK VALUES(?, ?, ?)", 1L, "Austen", "Emma");
		insert("INSERT INTO BOOK VALUES(?, ?, ?)", 2L, "Melville", "Moby-Dick");
		// NOTE gets a value here, so its absence from the results comes from its being invisible,
		// not from its being empty.
		insert("INSERT INTO ITEM(RECID, CODE, NOTE, QTY) VALUES(?, ?, ?, ?)", 7L, "A7", "hidden", 3);
		driver = new FWDDirectAccessDriver((JdbcConnection) connection);
	}
	
	@After
	public void tearDown() throws SQLException {
		connection.close();
	}
	
	@Test
	public void getRowReadsRowByRecidWithoutInvisibleColumns() throws SQLException {
		DirectAccessResponse response = driver.getRow("item", 7);
		assertEquals(Long.valueOf(7), response.getGeneratedKeys());
		assertEquals("RECID=7 CODE=A7 QTY=3", readOnlyRow(response.getResultSet()));
	}
	
	@Test
	public void getRowOfMissingRecidHasNoKeyAndNoRow() throws SQLException {
		// RECID 99 is absent, so the key is null, yet getResultSet still gives a result set, just
		// one with no rows.
		DirectAccessResponse response = driver.getRow("book", 99);
		assertNull(response.getGeneratedKeys());
		assertFalse(response.getResultSet().next());
	}
	
	@Test
	public void getRowRefusesPrimaryKeyNotNamedRecid() throws SQLException {
		// OTHER's primary key is ID, not RECID, and that is enough for getRow to throw.
		execute("CREATE LOCAL TEMPORARY TABLE OTHER(ID BIGINT PRIMARY KEY, NAME VARCHAR)");
		assertThrows(SQLException.class, () -> driver.getRow("other", 1));
	}
	
	@Test
	public void getUniqueRowFindsRowThroughIndexInAnyOrderAndCase() throws SQLException {
		// "Title" differs in case from the column name and comes before author, the reverse of the
		// index order, yet the row with RECID 2 is still found.
		DirectAccessResponse response = driver.getUniqueRow("book",
				new String[]{"Title", "author"}, new Object[]{"Moby-Dick", "Melville"});
		assertEquals(Long.valueOf(2), response.getGeneratedKeys());
		assertEquals("RECID=2 AUTHOR=Melville TITLE=Moby-Dick", readOnlyRow(response.getResultSet()));
	}
	
	@Test
	public void getUniqueRowRefusesPropertiesWithoutExactIndex() {
		// AUTHOR alone covers only part of the two-column index, and the second call pairs two
		// names with one value, so both calls throw.
		assertThrows(SQLException.class, () ->
				driver.getUniqueRow("book", new String[]{"author"}, new Object[]{"Austen"}));
		assertThrows(SQLException.class, () ->
				driver.getUniqueRow("book", new String[]{"author", "title"}, new Object[]{"Austen"}));
	}
	
	@Test
	public void extractCurrentRowWrapsCurrentRowOfQuery() throws SQLException {
		try(Statement stat = connection.createStatement();
			ResultSet books = stat.executeQuery("SELECT * FROM BOOK ORDER BY RECID");
			Statement itemStat = connection.createStatement();
			ResultSet items = itemStat.executeQuery("SELECT * FROM ITEM")) {
			// Two next() calls put the cursor on the second row in RECID order, so the expected
			// key is 2.
			assertTrue(books.next() && books.next());
			DirectAccessResponse response = driver.extractCurrentRow("book", books, 1);
			assertEquals(Long.valueOf(2), response.getGeneratedKeys());
			assertEquals("RECID=2 AUTHOR=Melville TITLE=Moby-Dick", readOnlyRow(response.getResultSet()));
			
			// The ITEM cursor stays open beside the BOOK one, and its row comes back as RECID 7
			// without NOTE.
			assertTrue(items.next());
			response = driver.extractCurrentRow("item", items, 1);
			assertEquals(Long.valueOf(7), response.getGeneratedKeys());
			assertEquals("RECID=7 CODE=A7 QTY=3", readOnlyRow(response.getResultSet()));
		}
	}
	
	@Test
	public void extractCurrentRowRefusesForeignOrUnpositionedResultSet() throws SQLException {
		// A SimpleResultSet is not a JdbcResultSet, and the call throws.
		assertThrows(SQLException.class, () -> driver.extractCurrentRow("book", new SimpleResultSet(), 1));
		try(Statement stat = connection.createStatement();
			ResultSet books = stat.executeQuery("SELECT * FROM BOOK")) {
			// No next() was called, so the cursor is still before the first row.
			assertThrows(SQLException.class, () -> driver.extractCurrentRow("book", books, 1));
		}
	}
	
	/**
	 * Reads the single row of a response's result-set as "LABEL=value" pairs, checking that
	 * next() stays false after it.
	 */
	private static String readOnlyRow(ResultSet rs) throws SQLException {
		assertTrue(rs.next());
		ResultSetMetaData meta = rs.getMetaData();
		StringBuilder row = new StringBuilder();
		for(int i = 1; i <= meta.getColumnCount(); i++) {
			if(i > 1) row.append(' ');
			row.append(meta.getColumnLabel(i)).append('=').append(rs.getObject(meta.getColumnLabel(i)));
		}
		assertFalse(rs.next());
		// The second next() checks that the result does not start over once it is exhausted.
		assertFalse(rs.next());
		return row.toString();
	}
	
	private void execute(String sql) throws SQLException {
		try(Statement stat = connection.createStatement()) {
			stat.execute(sql);
		}
	}
	
	private void insert(String sql, Object... values) throws SQLException {
		try(PreparedStatement insert = connection.prepareStatement(sql)) {
			for(int i = 0; i < values.length; i++) insert.setObject(i + 1, values[i]);
			insert.executeUpdate();
		}
	}
}
