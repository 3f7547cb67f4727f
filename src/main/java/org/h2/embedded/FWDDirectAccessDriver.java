/*
 * Reads single rows of session-local temporary tables straight from H2 indexes, or from the
 * current position of an open H2 result-set, and wraps each row in a DirectAccessResponse. The
 * response carries the RECID key and a supplier that builds a JDBC result-set. getRow and
 * getUniqueRow choose an index and a search row, and retrieve runs the index lookup.
 * extractCurrentRow takes the row the result-set is positioned on. All three paths end in
 * retrieveResponse, whose supplier wraps the values in a LazySingleResult behind a forward-only,
 * read-only statement on the shared connection.
 */
package org.h2.embedded;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.h2.engine.Session;
import org.h2.index.Cursor;
import org.h2.index.Index;
import org.h2.jdbc.JdbcConnection;
import org.h2.jdbc.JdbcDirectAccess;
import org.h2.jdbc.JdbcResultSet;
import org.h2.jdbc.JdbcStatement;
import org.h2.result.EmptyResult;
import org.h2.result.LazySingleResult;
import org.h2.result.ResultInterface;
import org.h2.result.Row;
import org.h2.result.SimpleRow;
import org.h2.table.Column;
import org.h2.table.Table;
import org.h2.value.DataType;
import org.h2.value.Value;
import org.h2.value.ValueLong;

/**
 * The default driver for H2Database.
*/
public class FWDDirectAccessDriver implements DirectAccessDriver{
	/**
	 * The connection used by this driver.
	 */
	private JdbcConnection connection;
	
	
	/**
	 * An empty result-set that avoid returning any row data.
	 */
	private static final ResultInterface EMPTY_RESULT = new EmptyResult();
	
	
	public FWDDirectAccessDriver(JdbcConnection connection) {
		this.connection = connection;
	}
	
	@Override
	public DirectAccessResponse getRow(String tableName, long pk) throws SQLException {
		Session sess = (Session)connection.getSession();
		// The table name is upper-cased before the lookup, and the table's unique index is treated
		// as its primary key.
		Index pkIdx = sess.findLocalTempTable(tableName.toUpperCase()).getUniqueIndex();
		
		Column[] columns = pkIdx.getColumns();
		// The index must consist of RECID alone, so the one-value search row built from pk lines
		// up with it.
		if(columns.length != 1 || !columns[0].getName().equals("RECID"))
			throw new SQLException("Invalid primary key for direct access of " + tableName);
		
		return retrieve(sess, pkIdx, new SimpleRow(new Value[]{ValueLong.get(pk)}));
	}

	@Override
	public DirectAccessResponse getUniqueRow(final String tableName, final String[] properties, final Object[] values) throws SQLException {
		if(properties.length != values.length)
			throw new SQLException("Invalid input. Properties and values have different sizes");
		
		//dynamic searching an index.
		Map<String, Integer> valueIndexes = new HashMap<String, Integer>();
		for(int i = 0; i < properties.length; i++) {
			valueIndexes.put(properties[i].toUpperCase(), i);
		}
		
		Session sess = (Session)connection.getSession();
		Table target = sess.findLocalTempTable(tableName.toUpperCase());
		Column columns[] = target.getColumns();
		ArrayList<Index> indexes = target.getIndexes();
		
		Value[] selectedValues;
		boolean incompatible;
		Index idx = null;
		// Indexes are tried in table order; the first one whose column count equals the property
		// count and whose every column is named in properties is used.
		for(int i = 0; i < indexes.size(); i++) {
			idx = indexes.get(i);
			Column[] idxColumns = idx.getColumns();
			incompatible = false;
			if(idxColumns.length != properties.length) continue;
			
			// The search row is sized to all table columns and filled by column id, because index
			// lookups read values at column positions; unset slots stay null.
			selectedValues = new Value[columns.length];
			for(int k = 0; k < idxColumns.length; k++) {
				String colName = idxColumns[k].getName();
				if(!valueIndexes.containsKey(colName)) {
					incompatible = true;
					break;
				}
				int valueIdx = valueIndexes.get(colName);
				// Values are converted with an unknown target type, so no coercion to the column's
				// declared type happens here.
				selectedValues[idxColumns[k].getColumnId()] = DataType.convertToValue(sess, values[valueIdx], Value.UNKNOWN);
			}
			
			if(!incompatible) return retrieve(sess, idx, new SimpleRow(selectedValues));
		}
		
		// Also reached when the table has no indexes at all.
		throw new SQLException("Can't find a suitable index to retrieve the row");
	}
	
	@Override
	public DirectAccessResponse extractCurrentRow(final String tableName, final ResultSet rs, final int generatedKeys) throws SQLException {
		if(!(rs instanceof JdbcResultSet))
			throw new SQLException("Result-set is not a H2 result-set instance.");
		
		Session sess = (Session)connection.getSession();
		Table target = sess.findLocalTempTable(tableName.toUpperCase());
		Column columns[] = target.getColumns();
		ResultInterface rsi = JdbcDirectAccess.getResultInterface((JdbcResultSet)rs);
		if(rsi == null)
			throw new SQLException("ResultInterface can't be retrieved since it's null.");
		
		// currentRow returns null when the result-set is not on a row, for example before the
		// first next or after the last.
		final Value[] vl = rsi.currentRow();
		if(vl == null)
			throw new SQLException("Result-set is out of bounds.");
		
		if(columns.length < 1 || !columns[0].getName().equals("RECID"))
			throw new SQLException("Invalid primary key for wrapping row of table " + target.getName());
		
		// The key is read from the first result value, while table columns are taken from offset
		// generatedKeys - 1; with generatedKeys 1 they start at 0.
		Long genKeys = vl[0].getLong();
		// copy is false, so the result-set's own array is wrapped unless start is non-zero, in
		// which case LazySingleResult copies the slice.
		return retrieveResponse(genKeys, target, vl, generatedKeys - 1, false, false);
	}
	
	private DirectAccessResponse retrieve(Session sess, Index pkIdx, SimpleRow params) throws SQLException {
		// The same row is the lower and upper bound, giving an exact match; only the first hit is
		// read.
		Cursor cursor = pkIdx.find(sess, params, params);
		Table table = pkIdx.getTable();
		Column[] columns = table.getColumns();
		
		Value[] vl = null;
		Long genKeys = null;
		// With no match, vl and genKeys stay null and the response yields an empty result.
		if(cursor.next()) {
			Row row = cursor.get();
			vl = row.getValueList();
	        if (columns.length < 1 || !columns[0].getName().equals("RECID"))
	            throw new SQLException("Invalid primary key for direct access of " + table.getName());

			genKeys = vl[0].getLong();
		}
		
		// Both flags are true so the response ends up with its own array rather than the index
		// row's.
		return retrieveResponse(genKeys, table, vl, 0, true, true);
	}
	
	private DirectAccessResponse retrieveResponse(
			final Long genKeys,
			final Table table,
			final Value[] vl,
			final int start,
			final boolean removeHiddenColumns,
			final boolean copy
	) {
		return new DirectAccessResponse(genKeys, () -> {
	        ResultInterface rs = EMPTY_RESULT;
	        if(vl != null) {
		        Column[] columns = table.getColumns();
		        // Hidden columns are counted out; the result always reports only visible columns.
		        int visibleColumns = (int) Arrays.stream(columns).filter(Column::getVisible).count();
		        boolean hasHiddenColumns = columns.length != visibleColumns;
		        
		        final boolean internalCopy;
		        Column[] copiedColumns = null;
		        Supplier<Column[]> clSupp = null;
		        Value[] copiedRow = null;
		        int copiedStart = start;
		        int copiedAmount = 0;
		        
		        // Values and columns are compacted together, with k tracking i offset by start;
		        // e.g. four columns with the second hidden and start 0 keep values 0, 2 and 3. The
		        // loop stops early if the row is shorter.
		        if(removeHiddenColumns && hasHiddenColumns) {
		        	copiedColumns = new Column[visibleColumns];
					copiedRow = new Value[visibleColumns];
					int k = start, l = 0;
					for(int i = 0; i < columns.length && k < vl.length; i++, k++) {
						if(!columns[i].getVisible()) continue;
	        			copiedColumns[l] = columns[i];
	        			copiedRow[l++] = vl[k];
	        		}
					internalCopy = false;
					copiedAmount = visibleColumns;
					copiedStart = 0;
				} else {
					// Values stay in place; the column list is either the table's array or, with
					// hidden columns, built by clSupp only when metadata is first needed.
					internalCopy = copy;
					copiedAmount = visibleColumns;
					if(!hasHiddenColumns) copiedColumns = columns;
					else clSupp = () -> {
						Column[] visible = new Column[visibleColumns];
						for(int k = 0, c = 0; k < columns.length; k++) {
							if(!columns[k].getVisible()) continue;
							visible[c++] = columns[k];
						}
						return visible;
					};
					copiedStart = start;
					copiedRow = vl;
				}
		        
		        // The copy takes visibleColumns values from copiedStart and resets the start to 0,
		        // so LazySingleResult does not copy again.
		        if(internalCopy) {
		        	copiedRow = new Value[copiedAmount];
		        	
		        	System.arraycopy(
		        			vl,
		        			copiedStart,
		        			copiedRow,
		        			0,
		        			copiedAmount
	        		);
		        	
		        	copiedStart = 0;
		        }
		        
		        // Exactly one of copiedColumns and clSupp is set at this point.
		        if(copiedColumns != null) rs = new LazySingleResult(copiedColumns, copiedAmount, copiedRow, copiedStart);
		        else rs = new LazySingleResult(clSupp, copiedAmount, copiedRow, copiedStart);
	        }
	        
	        // A new statement and result-set are made on every supplier call, all on the driver's
	        // single connection.
	        JdbcStatement stat = JdbcDirectAccess.newStatement(
						        	connection,
						        	-1,
						        	ResultSet.TYPE_FORWARD_ONLY,
						        	ResultSet.CONCUR_READ_ONLY,
						        	false
					        	);
	        		
	        return JdbcDirectAccess.newResultSet(
	        		connection,
	        		stat,
	        		null,
	        		rs,
	        		-1,
	        		false,
	        		false,
	        		false
	        	);
        });
	}
}
