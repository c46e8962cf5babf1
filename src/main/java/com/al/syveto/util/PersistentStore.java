package com.al.syveto.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A key/value repository on top of an RMS record store.
 * <pre>
 * Each record holds one key and its data. On startup the keys
 * are loaded into memory along with their record IDs, and kept
 * in a hashtable so as to cut down on lookup time.
 * 
 * Writes are queued: queueBytes(), putString(), putUtf8() and
 * putInt() only add to the queue, and flush() writes all
 * queued records to the store.
 * </pre>
 */
public final class PersistentStore
{
	/**
	 * A utility record entry class that holds a record.
	 */
	private static final class RecordEntry
	{
		// the ID of the record
		private int recordId = Integer.MIN_VALUE;
		
		// the key of the record
		private String recordKey = null;
		
		// the data of the record
		private byte[] recordData = null;
		
		/**
		 * Constructor requiring arguments. Only accessible within
		 * this class
		 * 
		 * @param id	the record ID
		 * @param key	the record key
		 * @param data	the data content
		 */
		RecordEntry(int id, String key, byte[] data)
		{
			recordId = id;
			recordKey = key;
			recordData = data;
		}
		
		/**
		 * Returns the record ID.
		 * 
		 * @return	the ID
		 */
		public final int getId()
		{
			return recordId;
		}
		
		/**
		 * Returns the record key.
		 * 
		 * @return	the key
		 */
		public final String getKey()
		{
			return recordKey;
		}
		
		/**
		 * Returns the record data content.
		 * 
		 * @return	the data
		 */
		public final byte[] getData()
		{
			// just in case the record is null
			if (recordData == null)
				return new byte[0];
			else
				return recordData;
		}
		
		/**
		 * Returns the record data length.
		 * 
		 * @return	the length
		 */
		public final int getLength()
		{
			// convenience method
			return getData().length;
		}
		
		/**
		 * Clears the key and data elements.
		 */
		public final void clear()
		{
			recordKey = null;
			recordData = null;
		}
	}
	
	// the singleton instance
	private static PersistentStore instance = null;
	
	/**
	 * Returns the singleton instance of the store, creating one if
	 * necessary.
	 * 
	 * @return	the instance
	 */
	public final static PersistentStore getInstance()
	{
		// instantiate if store is null
		if (instance == null)
			instance = new PersistentStore();
		
		// return instance
		return instance;
	}
	
	// the hashtable for record keys
	private Hashtable keyIndex = new Hashtable();

	// the record storage manager
	private RecordStore store;
	
	// pending records
	private Vector pending = new Vector();
	
	/**
	 * Constructs a record shop, loading in all available records.
	 */
	private PersistentStore()
	{
		// basic startup
		loadAll();
	}
	
	/**
	 * Loads the keys and record IDs of all records into the hashtable.
	 */
	public final void loadAll()
	{
		RecordEnumeration recordEnum = null;
		try
		{
			// open store
			openStore();
			
			// local vars
			int numRecords = 0;
			
			// get all records
			recordEnum = store.enumerateRecords(null,null,false);
			
			// check enumeration (for restarts where store might not exist)
			if (recordEnum != null)
			{
				// get number of records
				numRecords = recordEnum.numRecords();
	
				// loop through each record
				for (int index = 0; index < numRecords; index++)
				{
					// get entry
					RecordEntry entry = null;
					// Only the key is parsed here, so record data is never held in memory during
					// startup.
					entry = readRecord(recordEnum.nextRecordId(),false);
					// With a null comparator the enumeration order is undefined. If two records
					// share a key, whichever comes last wins the index slot.
					if (entry != null)
					{
						// place into hashtable
						keyIndex.put(entry.getKey(),
							new Integer(entry.getId()));
						entry.clear();
						entry = null;
					} // null check
				} // for each record
			} // enumeration null check
		} // try
		catch (Exception exception)
		{
			// catch Exception - do nothing, no records probably
		} // catch Exception
		finally
		{
			// close enumeration and store
			try
			{
				if (recordEnum != null) recordEnum.destroy();
				closeStore();
			}
			catch (Exception exception)
			{
				// catch-all
			} // catch Exception for closeStore()
		} // finally
	} // loadAll()
	
	/**
	 * Opens given record store.
	 * 
	 * @throws Exception
	 */
	private void openStore()
	throws
		Exception
	{
		// The store is opened and closed around each public operation, so store is null between
		// calls.
		store = RecordStore.openRecordStore("RMS",true);
	} // openStore()
	
	/**
	 * Closes given record store.
	 * 
	 * @throws Exception
	 */
	private void closeStore()
	throws
		Exception
	{
		store.closeRecordStore();
		store = null;
	} // closeStore()
	
	/**
	 * Each record is a UTF key, then an int length, then that many data bytes, matching
	 * writeRecord(). Parse errors give a null entry, while getRecord() failures propagate to the
	 * caller.
	 */
	private RecordEntry readRecord(int recordId, boolean getData)
	throws
		Exception
	{
		// read data
		byte[] buffer = store.getRecord(recordId);
		
		// input streams
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		// data members
		String key = null;
		int dataSize = 0;
		byte[] data = null;
		RecordEntry entry = null;
		
		try
		{
			// read from byte array
			bais = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(bais);
			
			// read fields
			key = dis.readUTF();
			if (getData)
			{
				// read data
				dataSize = dis.readInt();
				// A negative stored size throws here and is caught, which makes the entry null.
				data = new byte[dataSize];
				dis.readFully(data);
				
				// create entry
				entry = new RecordEntry(recordId,key,data);
			} // get data
			else
			{
				// no data, just the key
				entry = new RecordEntry(recordId,key,null);
			} // don't get data
		} // try
		catch (Exception exception)
		{
			// catch-all
		} // catch Exception
		finally
		{
			// close memory streams
			try
			{
				// dis or bais can still be null if setup failed; the resulting exception is
				// swallowed.
				dis.close();
				dis = null;
			} // try
			catch (Exception exception)
			{
				// catch-all, do nothing if closing memory streams fails
			} // catch Exception
			try
			{
				bais.close();
				bais = null;
			} // try
			catch (Exception exception)
			{
				// catch-all, do nothing if closing memory streams fails
			} // catch Exception
		} // finally
		
		return entry;
	} // readRecord()
	
	/**
	 * Gets bytes from the store.
	 * 
	 * @param key	the key to get
	 * 
	 * @return		the value, or null if nonexistent
	 */
	public final byte[] getBytes(String key)
	{
		// local var
		byte[] data = null;
		
		// check for record
		try
		{
			// open store
			openStore();
			
			// get record
			try
			{
				// A key that is not indexed makes get() return null; unboxing it throws
				// NullPointerException, which ends as a null result.
				int index = ((Integer) keyIndex.get(key)).intValue();
				
				// load data if value is found
				if (index >= 0)
				{
					// If the record cannot be parsed, entry is null and the NullPointerException
					// below is caught the same way.
					RecordEntry entry = readRecord(index,true);
					// A record stored with no data yields an empty array, not null.
					data = entry.getData();
					entry = null;
				} // record check
			} // try
			catch (NullPointerException exception)
			{
				// do nothing, key might not exist
			} // catch NullPointerException
		} // try
		catch (Exception exception)
		{
			// return null if there's an error
		} // catch Exception
		finally
		{
			try
			{
				closeStore();
			}
			catch (Exception exception)
			{
				// catch-all
			} // catch Exception for closeStore()
		} // finally
		
		// return array
		return data;
	}
	
	/**
	 * Gets a String value from the store using UTF-8 encoding.
	 * 
	 * @param key	the key to get
	 * 
	 * @return		the value, or null if nonexistent
	 */
	public final String getString(String key)
	{
		// local var
		String value = null;
		
		// check for bytes
		try
		{
			// A missing key gives null bytes; the String constructor then throws
			// NullPointerException and null is returned.
			value = new String(getBytes(key),"UTF-8");
		} // try
		catch (NullPointerException exception)
		{
			// do nothing, key might not exist
		} // catch NullPointerException
		catch (UnsupportedEncodingException exception)
		{
			// dump stack trace
			exception.printStackTrace();
		} // catch UnsupportedEncodingException
		
		// return string
		return value;
	}
	
	/**
	 * Gets an int value from the store.
	 * 
	 * @param key	the key to get
	 * 
	 * @return		the value, or Integer.MIN_VALUE if nonexistent
	 */
	public final int getInt(String key)
	{
		// A missing or non-numeric value reads as Integer.MIN_VALUE, so a stored MIN_VALUE cannot
		// be told apart from a missing one.
		int value = Integer.MIN_VALUE;
		try
		{
			// a conversion
			value = Integer.parseInt(getString(key));
		} // try
		catch (NumberFormatException exception)
		{
			// do nothing
		} // catch NumberFormatException
		
		// return int value
		return value;
	}
	
	/**
	 * Queues bytes for writing. Bytes are not immediately
	 * written to storage; they are written by flush().
	 * 
	 * @param key	the key to put
	 * @param data	the data content of the record
	 */
	public final void queueBytes(String key, byte[] data)
	{
		// add to vector
		pending.addElement(new RecordEntry(-1,key,data));
	}
	
	/**
	 * Queues a String value using the default encoding.
	 * 
	 * @param key		the key to put
	 * @param value		the value
	 */
	public final void putString(String key, String value)
	{
		// convert to bytes, then queue bytes
		queueBytes(key,value.getBytes());
	}
	
	/**
	 * Queues a String value using UTF-8 encoding.
	 * 
	 * @param key		the key to put
	 * @param value		the value
	 */
	public final void putUtf8(String key, String value)
	{
		// convert to UTF-8, then queue bytes
		try
		{
			// If encoding fails, nothing is queued and the caller is not told.
			queueBytes(key,value.getBytes("UTF-8"));
		} // try
		catch (Exception exception)
		{
			// do nothing
		} // catch Exception
	}
	
	/**
	 * Queues an int value.
	 * 
	 * @param key		the key to put
	 * @param value		the value
	 */
	public final void putInt(String key, int value)
	{
		// The value is stored as decimal text, and getInt() parses it back through getString().
		putString(key,String.valueOf(value));
	}
	
	/**
	 * Writes a single entry to disk.
	 * @param entry	the record entry to write 
	 */
	private void writeRecord(RecordEntry entry)
	{
		// output streams
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		
		try
		{
			// storage objects
			int recordId = 0;
			byte[] buffer = null;
			
			// write with correct encoding
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			// write fields
			dos.writeUTF(entry.getKey());
			// The length is written ahead of the data so readRecord() can size its buffer.
			dos.writeInt(entry.getLength());
			dos.write(entry.getData(),0,entry.getLength());
			
			// write to record store
			buffer = baos.toByteArray();
			// The new record is added before the old one is deleted, so a failed add leaves the
			// previous value in place. The index changes only after both steps.
			recordId = store.addRecord(buffer,0,buffer.length);
			
			// delete the old record once the new one is written
			deleteRecord(entry.getKey());
			
			// store record in hashtable
			keyIndex.put(entry.getKey(),new Integer(recordId));
			
			// clear entry
			entry.clear();
			entry = null;
		}
		catch (IOException exception)
		{
			// catch-all
		} // catch IOException
		catch (Exception exception)
		{
			// record store failure, do nothing
		} // catch Exception
		finally
		{
			// close memory streams
			try
			{
				if (dos != null) dos.close();
			} // try
			catch (IOException exception)
			{
				// catch-all, do nothing if closing memory streams fails
			} // catch IOException
			try
			{
				if (baos != null) baos.close();
			} // try
			catch (IOException exception)
			{
				// catch-all, do nothing if closing memory streams fails
			} // catch IOException
		} // finally
	} // writeRecord()
	
	/**
	 * Deletes the record by key.
	 * @param key	the key of the record to delete
	 */
	private void deleteRecord(String key)
	throws
		Exception
	{
		// check for existence
		try
		{
			// An unindexed key throws NullPointerException here, which is caught, so nothing is
			// deleted.
			int recordId = ((Integer) keyIndex.get(key)).intValue();
			if (recordId != Integer.MIN_VALUE)
			{
				// delete record on disk
				keyIndex.remove(key);
				store.deleteRecord(recordId);
			} // record null test
		} // try
		catch (Exception exception)
		{
			// catch-all, do nothing on failure
		} // catch Exception
	} // deleteRecord()
	
	/**
	 * Flushes all pending writes to disk.
	 */
	public final void flush()
	{
		RecordEntry[] entries = new RecordEntry[pending.size()];
		// Entries are copied out so the queue can be emptied while they are written.
		pending.copyInto(entries);
		
		// write all
		try
		{
			// open store
			openStore();
			
			// written from here on; they stay queued if the store cannot be opened
			pending.removeAllElements();
			
			// write each element
			for (int index = 0; index < entries.length; index++)
			{
				// writeRecord() swallows its own failures, so a failed entry is dropped rather
				// than requeued. If a key is queued twice, the later entry wins because each write
				// replaces the earlier record.
				if (entries[index] != null)
				{
					// write to store
					writeRecord(entries[index]);
					
					// delete
					entries[index].clear();
					entries[index] = null;
				} // null test
			} // for each entries
		} // try
		catch (Exception exception)
		{
			// do nothing, catch Exception
		} // catch Exception
		finally
		{
			// close store
			try
			{
				closeStore();
			}
			catch (Exception exception)
			{
				// catch-all
			} // catch Exception for closeStore()
		} // finally
	} // flush()
} // PersistentStore
