/*
 * Presents one fixed row as a ResultInterface so JDBC result-set code can step over it. rowId is
 * the cursor: -1 before the row, 0 on it, 1 after it, and reset returns it to -1. Column metadata
 * comes from an array or from a supplier resolved on the first name or type request. A non-zero
 * start position copies visibleColumns values from that offset; with zero, the caller's array is
 * used as given.
 */
package org.h2.result;

import java.util.function.Supplier;

import org.h2.engine.SessionInterface;
import org.h2.table.Column;
import org.h2.value.TypeInfo;
import org.h2.value.Value;

/**
 * A result containing only ONE provided row. This won't be materialized
 * and only exists to match a {@code ResultSet}'s request.
 * As a rule, it neither converts nor allows to add rows to itself.
 */
public class LazySingleResult implements ResultInterface, ResultTarget {
	/**
	 * Only one of columnsSupp and columns is set by the four-argument constructors. The
	 * supplier is used at most once, to fill columns.
	 */
	private final Supplier<Column[]> columnsSupp;
	/**
	 * Filled from columnsSupp on first use when not given.
	 */
	private Column[] columns = null;
	private final int visibleColumns;
	private final Value[] row;
	private int rowId;
	
	
    public LazySingleResult(Supplier<Column[]> columns, int visibleColumns, Value[] value, int startPos) {
    	this(columns, null, visibleColumns, value, startPos);
    }
    
    public LazySingleResult(Column[] columns, int visibleColumns, Value[] value, int startPos) {
    	this(null, columns, visibleColumns, value, startPos);
    }
    
	public LazySingleResult(Supplier<Column[]> columnsSupp, Column[] columns, int visibleColumns, Value value[], int startPos) {
		this.columnsSupp = columnsSupp;
		this.columns = columns;
		this.rowId = -1;
		this.visibleColumns = visibleColumns;
		// The caller's array is kept, not copied, so later changes to it show through.
		if(startPos == 0) this.row = value;
		else {
			// E.g. startPos 2 and visibleColumns 3 take value[2] to value[4]; fewer remaining
			// values make arraycopy throw.
			this.row = new Value[visibleColumns];
			System.arraycopy(
					value,
					startPos,
					this.row,
					0,
					visibleColumns
			);
		}
	}
    
    private Column[] getColumns() {
    	// The supplier result is cached, so later calls reuse it.
    	if(columns == null) columns = columnsSupp.get();
    	return columns;
    }

	@Override
	public void reset() {
		this.rowId = -1;
	}

	@Override
	public Value[] currentRow() {
		// The row is returned only while the cursor sits on it.
		return rowId == 0 ? row : null;
	}

	@Override
	public boolean next() {
		// The first call moves from -1 to 0 and returns true; every later call moves to 1 and
		// returns false.
		rowId = rowId == -1 ? 0 : 1;
		return rowId == 0;
	}

	@Override
	public int getRowId() {
		return rowId;
	}

	@Override
	public boolean isAfterLast() {
		return rowId == 1;
	}

	@Override
	public int getVisibleColumnCount() {
		return visibleColumns;
	}

	@Override
	public int getRowCount() {
		// Reported as 1 whatever the cursor position.
		return 1;
	}

	@Override
	public boolean hasNext() {
		return rowId == -1;
	}

	@Override
	public boolean needToClose() {
		return false;
	}

	@Override
	public void close() {}

	@Override
	public String getAlias(int i) {
		return getColumns()[i].getName();
	}

	@Override
	public String getSchemaName(int i) {
		return "";
	}

	@Override
	public String getTableName(int i) {
		return "";
	}

	@Override
	public String getColumnName(int i) {
		return getColumns()[i].getName();
	}

	@Override
	public TypeInfo getColumnType(int i) {
		return getColumns()[i].getType();
	}

	@Override
	public boolean isAutoIncrement(int i) {
		return false;
	}

	@Override
	public int getNullable(int i) {
		return Column.NULLABLE_UNKNOWN;
	}

	@Override
	public void setFetchSize(int fetchSize) {}

	@Override
	public int getFetchSize() {
		return 1;
	}

	@Override
	public boolean isLazy() {
		return false;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public ResultInterface createShallowCopy(SessionInterface targetSession) {
		// The copy starts before the row; it reuses already-resolved columns or else passes the
		// supplier, and shares the row array with start 0 since it is already aligned.
		if(columns == null) return new LazySingleResult(columnsSupp, visibleColumns, row, 0);
		return new LazySingleResult(columns, visibleColumns, row, 0);
	}

	@Override
	public void limitsWereApplied() {}

	@Override
	public void addRow(Value... values) {
		// Adding rows always fails; the single row is fixed at construction.
		throw new IllegalStateException("Can't add new row in lazy single result!");
	}
}
