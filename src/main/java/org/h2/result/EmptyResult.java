/*
 * Serves as a result that reports zero columns and zero rows. The cursor calls answer as if the
 * result were already exhausted, and currentRow gives null. Each per-column getter throws
 * IndexOutOfBoundsException, because no column index is valid. Closing, resetting and fetch-size
 * calls do nothing, so the object never changes after it is built.
 */
package org.h2.result;

import org.h2.engine.SessionInterface;
import org.h2.value.TypeInfo;
import org.h2.value.Value;

/**
 * A result with no columns and no rows. It holds no state, so one instance can be shared.
 */
public class EmptyResult implements ResultInterface {
	
	/**
	 * Returns the exception rather than throwing it, so each getter can throw it and the message
	 * names the index asked for.
	 */
	private static IndexOutOfBoundsException noColumn(int i) {
		return new IndexOutOfBoundsException("Empty result has no column " + i);
	}

	@Override
	public void reset() {}

	@Override
	public Value[] currentRow() {
		return null;
	}

	@Override
	public boolean next() {
		return false;
	}

	@Override
	public int getRowId() {
		return -1;
	}

	/**
	 * Stays false even after next() has returned false, which differs from a cursor that has moved
	 * past real rows.
	 */
	@Override
	public boolean isAfterLast() {
		return false;
	}

	@Override
	public int getVisibleColumnCount() {
		return 0;
	}

	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public boolean needToClose() {
		return false;
	}

	@Override
	public void close() {}

	@Override
	public String getAlias(int i) {
		throw noColumn(i);
	}

	@Override
	public String getSchemaName(int i) {
		throw noColumn(i);
	}

	@Override
	public String getTableName(int i) {
		throw noColumn(i);
	}

	@Override
	public String getColumnName(int i) {
		throw noColumn(i);
	}

	@Override
	public TypeInfo getColumnType(int i) {
		throw noColumn(i);
	}

	@Override
	public boolean isAutoIncrement(int i) {
		throw noColumn(i);
	}

	@Override
	public int getNullable(int i) {
		throw noColumn(i);
	}

	@Override
	public void setFetchSize(int fetchSize) {}

	@Override
	public int getFetchSize() {
		return 0;
	}

	@Override
	public boolean isLazy() {
		return false;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	/**
	 * Returns itself for any session, since there is nothing to copy.
	 */
	@Override
	public ResultInterface createShallowCopy(SessionInterface targetSession) {
		return this;
	}
}
