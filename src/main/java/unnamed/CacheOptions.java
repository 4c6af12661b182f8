/*
 * Holds the settings and state for one cache entry: timeouts, retries, priority, flags, extras,
 * and two CacheSource objects. The sources supply the remote key, file name, count, size, validity
 * and ratio. hasAlternate chooses between them, so each source-backed getter reads the secondary
 * when mode is 1 and it has a non-empty remote key, and the primary otherwise. Custom writeObject
 * and readObject carry the transient JSON extras as text.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheOptions implements Serializable {
	public int length;
	public int version = 1;
	public String label;
	/**
	 * getExtra and putExtra guard this map with this object's monitor; the field is public, so
	 * direct access skips that lock.
	 */
	public final HashMap<String, Object> extras = new HashMap<>();

	private boolean cacheable;
	private boolean valid;
	private boolean encrypted;
	private boolean readOnly;
	private boolean skipCache;
	private int bufferSize = 200 * 1024;
	private int useAlternate = 0;
	private int delay = 0;
	/**
	 * -1 means unset, and getRatio then falls back to the chosen source's ratio.
	 */
	protected float ratio = -1;
	private int threads = 0;
	private int mode = 0;
	private int limit;
	private int retries;
	private int connectTimeout = 10000;
	private int writeTimeout = 10000;
	private int readTimeout = 10000;
	private int priority;
	private int flags = 0;
	/**
	 * Set only in the constructor, and getLimit returns it; the separate limit field, written by
	 * setState, is a different value.
	 */
	private final int maxSize;
	private long timestamp;
	private CacheSource primary;
	private CacheSource secondary;
	private String tag;
	private String key;
	private String fileDir;
	/**
	 * JSONObject is not Serializable, so writeObject and readObject carry it as its JSON text.
	 */
	private transient JSONObject extraJson = new JSONObject();

	public CacheOptions(String fileDir, CacheSource primary, CacheSource secondary, int threads, int mode, int maxSize)
	{
		this.fileDir = fileDir;
		this.primary = primary;
		this.secondary = secondary;
		this.threads = threads;
		this.mode = mode;
		this.maxSize = maxSize;
	}

	public int getLimit()
	{
		return maxSize;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public int getCacheSize()
	{
		// Reads "pitaya_cache_size" from the JSON extras and gives 0 when the key is absent or its
		// value cannot be read as an int.
		return extraJson.optInt("pitaya_cache_size", 0);
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public CacheSource getSecondary()
	{
		return secondary;
	}

	/**
	 * Each source-backed getter follows the same order: the alternate source when hasAlternate is
	 * true, else the primary, else a fallback value.
	 */
	public @Nullable String getRemoteKey()
	{
		if (hasAlternate()) {
			return secondary.getRemoteKey();
		}

		if (primary != null) {
			return primary.getRemoteKey();
		}

		return null;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public int getRetries()
	{
		return retries;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isValid()
	{
		return valid;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public long getTimestamp()
	{
		return this.timestamp;
	}

	public int getPriority()
	{
		return this.priority;
	}

	public int getPrimaryCount()
	{
		if (hasAlternate()) {
			return secondary.getCount();
		}

		if (primary != null) {
			return primary.getCount();
		}

		return 0;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	synchronized public Object getExtra(String key)
	{
		return extras.get(key);
	}

	public String getFileDir()
	{
		return fileDir;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public long getPrimarySize()
	{
		if (hasAlternate()) {
			return secondary.getSize();
		}

		if (primary != null) {
			return primary.getSize();
		}
		return 0;
	}

	public boolean isSkipCache()
	{
		return skipCache;
	}

	public int getMaxThreads()
	{
		return threads;
	}

	public boolean isPrimaryValid()
	{
		if (hasAlternate()) {
			return secondary.isValid();
		}

		if (primary != null) {
			return primary.isValid();
		}

		// With no source at all the entry counts as valid, unlike the other getters, whose
		// fallbacks are null, 0 or -1.
		return true;
	}

	public JSONObject getExtraJson()
	{
		return extraJson;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public float getRatio()
	{
		// An explicitly set ratio wins over either source. For example, 0.5 is returned as is,
		// while -1 falls through to the source's value.
		if (ratio != -1) {
			return ratio;
		}

		if (hasAlternate()) {
			return secondary.getRatio();
		}

		if (primary != null) {
			return primary.getRatio();
		}

		return -1;
	}

	public int getWriteTimeout()
	{
		return writeTimeout;
	}

	public CacheSource getPrimary()
	{
		return primary;
	}

	public File getFile()
	{
		// Null when either the directory or the chosen source's file name is missing, so callers
		// must check before using the File.
		String u = getFileName();

		if (fileDir != null && u != null) {
			return new File(fileDir, u);
		}

		return null;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setWriteTimeout(int writeTimeout)
	{
		this.writeTimeout = writeTimeout;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public @Nullable String getFileName()
	{
		if (hasAlternate()) {
			return secondary.getFileName();
		}

		if (primary != null) {
			return primary.getFileName();
		}

		return null;
	}

	public int getFlags()
	{
		return flags;
	}

	public boolean hasAlternate()
	{
		// With mode 1 and a secondary whose remote key is null or empty, the primary is still
		// used; any mode other than 1 always uses the primary.
		return mode == 1 && secondary != null && !TextUtils.isEmpty(secondary.getRemoteKey());
	}

	/**
	 * Writes limit, which isReady and isFinished read. 1 counts as ready only, 2 as both ready and
	 * finished, and any other value as neither.
	 */
	public void setState(int limit)
	{
		this.limit = limit;
	}

	public void setTimestamp(long ts)
	{
		this.timestamp = ts;
	}

	public void setFileDir(String fileDir)
	{
		this.fileDir = fileDir;
	}

	synchronized public void putExtra(String key, Object value)
	{
		extras.put(key, value);
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public boolean isReady()
	{
		return limit == 1 || limit == 2;
	}

	public void setRetries(int retries)
	{
		this.retries = retries;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setSkipCache(boolean skipCache)
	{
		this.skipCache = skipCache;
	}

	public boolean isFinished()
	{
		return limit == 2;
	}

	/**
	 * Default serialization skips the transient extraJson, so its JSON text is written right after
	 * the other fields; readObject reads it back in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(extraJson.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		try {
			extraJson = new JSONObject((String) in.readObject());
		} catch (JSONException e) {
			// Malformed JSON text surfaces as InvalidObjectException, the standard signal for a
			// failed deserialization.
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
