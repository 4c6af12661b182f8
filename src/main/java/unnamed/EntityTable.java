/*
 * Describes one database table of stored entities. Subclasses supply the name, version, size and
 * count limits, expiry, entity creation and bulk insert, while the base class fixes the schema
 * shared by every table.
 */
package unnamed;

import android.provider.BaseColumns;

import java.util.ArrayList;

public abstract class EntityTable<T extends DataEntity<?>> {
	public abstract String getTableName();
	public abstract int getVersion();
	public abstract long getMaxSize();
	public abstract int getLimitCount();
	public abstract long getExpireTime();
	public abstract boolean isIndexed();
	/**
	 * data_id is UNIQUE, so inserting an existing id raises a constraint conflict instead of
	 * adding a second row.
	 */
	public final String getCreateTableSql() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
			   BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			   "data_id TEXT UNIQUE, " +
			   "data BLOB, " +
			   "priority INTEGER DEFAULT 0, " +
			   "upload_retry_count INTEGER DEFAULT 0, " +
			   "create_time INTEGER);";
	}
	public abstract DataStore.QueryBuilder getQueryBuilder();

	public abstract long getCurrentTime();
	public abstract T createEntity(String dataId, byte[] data, int priority, int currentRetryCount);
	public abstract void insertAll(ArrayList<T> entities, DataStore.InsertCallback<T> onConflictCallback);
	public abstract int getCount();
}
