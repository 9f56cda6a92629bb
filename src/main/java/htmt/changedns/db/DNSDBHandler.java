/*
 * Stores DNS server pairs in one SQLite table and offers add, read, list, update, delete and count
 * operations on it. Callers must call opendb first, because most methods work through the shared
 * _db handle that it sets. Writes go through isDNS, which requires both addresses to be IPv4, and
 * addDNS also refuses entries that DNSExist reports as matching. The read and write methods catch
 * SQLiteException and return the value they had reached instead of throwing.
 */
package htmt.changedns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.apache.commons.validator.routines.InetAddressValidator;

public class DNSDBHandler extends SQLiteOpenHelper 
{
	/**
	 * Shared validator that isDNS uses to check address syntax.
	 */
	private InetAddressValidator inetAddressValidator = new InetAddressValidator();
	
	/**
	 * Null until opendb runs, so DNSExist, addDNS, getDNS, getAllDNS, deleteDNS and getDNSCount
	 * throw NullPointerException if called first.
	 */
	private SQLiteDatabase _db;
	/**
	 * Raising this makes onUpgrade run, which drops every stored entry.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_DNS = "dns";
	private static final String DNS_ID = "id";
	private static final String DNS_NAME = "name";
	private static final String DNS_DNS1 = "dns1";
	private static final String DNS_DNS2 = "dns2";
	private static final String DNS_COMMENT = "comment";
	
	//constructor
	public DNSDBHandler(Context context, String dbname)
	{
		super(context, dbname, null, DATABASE_VERSION);
	}

	public void opendb() throws SQLException 
	{
		_db = this.getWritableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// getAllDNS reads SELECT * results by index, so it depends on this column order: id, name,
		// dns1, dns2, comment.
		String CREATE_DNS_TABLE = "CREATE TABLE " + TABLE_DNS + "(" 
				+ DNS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ DNS_NAME + " TEXT," 
				+ DNS_DNS1 + " TEXT," 
				+ DNS_DNS2 + " TEXT,"
				+ DNS_COMMENT + " TEXT"
				+ ")";
		db.execSQL(CREATE_DNS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Drop older DNS table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DNS);
    
		// Create tables again
		onCreate(db);
	}
	
	/*
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */
	
	// Check if the DNS is already registered
	private boolean DNSExist(String _dnsname, String _dns1, String _dns2)
	{
		// A row matches if its name contains the given name, or if its dns1 and dns2 both contain
		// the given addresses. For example, the name Home matches a stored Home 2, since the
		// pattern becomes %Home%.
		String countQuery = "SELECT " + DNS_ID + " FROM " + TABLE_DNS + " where (" + DNS_NAME + " LIKE ?) OR ((" + DNS_DNS1 + " LIKE ?) AND (" + DNS_DNS2 + " LIKE ?))";
		Cursor cursor = _db.rawQuery(countQuery, new String[] { "%" + _dnsname + "%", "%" + _dns1 + "%", "%" + _dns2 + "%" });
		boolean bExist  = (cursor.getCount() > 0);
		cursor.close();
		return bExist;
	}
	
	// Check if DNS valid
	public boolean isDNS(DNSItem dns)
	{
		boolean bDNSValid = false;
		String dns1 = dns.getDns1();
		String dns2 = dns.getDns2();
		boolean dns1Valid = inetAddressValidator.isValidInet4Address(dns1);
		boolean dns2Valid = inetAddressValidator.isValidInet4Address(dns2);
		if(dns1Valid && dns2Valid)
			bDNSValid = true;
		return bDNSValid;
	}
	
	// Adding new DNS
	public long addDNS(DNSItem dns) 
	{
		// Stays -1 when validation fails, when a matching row exists, or when a SQLiteException is
		// thrown. Otherwise it takes the new row id returned by insert.
		long id = -1;
		if(isDNS(dns))
		{
			try
			{
				if(!DNSExist(dns.getDnsname(), dns.getDns1(), dns.getDns2()))
				{
					ContentValues values = new ContentValues();
					values.put(DNS_NAME, dns.getDnsname()); // DNS name
					values.put(DNS_DNS1, dns.getDns1()); // DNS 1
					values.put(DNS_DNS2, dns.getDns2()); // DNS 2
					values.put(DNS_COMMENT, dns.getDnscomment()); // DNS Comment
					id = _db.insert(TABLE_DNS,  null,  values); // Inserting Row
				}
			}
			catch(SQLiteException se)
			{
				
			}
		}
		return id;
	}
	
	// Getting single DNS
	public DNSItem getDNS(long id) 
	{
		DNSItem dns = null;
		try
		{
			// Reads by primary key, so at most one row comes back. The returned item's id stays 0
			// because the constructor does not take it.
			Cursor cursor = _db.query(TABLE_DNS, new String[] { DNS_NAME, DNS_DNS1, DNS_DNS2, DNS_COMMENT },
				            DNS_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
					dns = new DNSItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
				cursor.close();
			}
		}
		catch(SQLiteException se)
		{
			
		}
		return dns;
	}
	
	// Getting All DNS
	public int getAllDNS(List<String> dnsname, List<String> dns1, List<String> dns2, List<Long> dnsid) 
	{
		int nItem = 0;
		// Newest first, since ids grow with each insert. The four lists are appended to, not
		// cleared, and stay parallel: index i in each list belongs to the same row.
		String selectQuery = "SELECT  * FROM " + TABLE_DNS + " ORDER BY " + DNS_ID + " DESC";
		try
		{
			Cursor cursor = _db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) 
			{
				do 
				{
					//prepare data
					dnsname.add(cursor.getString(1));
					dns1.add(cursor.getString(2));
					dns2.add(cursor.getString(3));
					dnsid.add(Long.parseLong(cursor.getString(0)));
					++nItem;
				} 
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch(SQLiteException se)
		{
			
		}
		return nItem;
	}
	
	// Updating single DNS
	public int updateDNS(DNSItem dns) 
	{
		int ret = -1;
		if(isDNS(dns))
		{
			try 
			{
				// Opens its own writable handle, so this method does not depend on opendb.
				SQLiteDatabase db = this.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put(DNS_NAME, dns.getDnsname()); // DNS name
				values.put(DNS_DNS1, dns.getDns1()); // DNS 1
				values.put(DNS_DNS2, dns.getDns2()); // DNS 2
				values.put(DNS_COMMENT, dns.getDnscomment()); // DNS Comment
	    
				// Gives the number of rows changed, which is 0 if no row has that id, for example
				// when the item's id was never set.
				ret = db.update(TABLE_DNS, values, DNS_ID + " = ?", new String[] { String.valueOf(dns.getId()) });
			}
			catch(SQLiteException se)
			{
				
			}
		}
		return ret;
	}
	
	// Deleting single DNS
	public boolean deleteDNS(DNSItem DNS) 
	{
		boolean bRet = false;
		try
		{
			// bRet becomes true even when no row had that id, because the deleted-row count
			// returned by delete is ignored.
			_db.delete(TABLE_DNS, DNS_ID + " = ?", new String[] { String.valueOf(DNS.getId()) });
			bRet= true;
		}
		catch(SQLiteException se)
		{
			
		}
		return bRet;
	}


	// Getting dns count
	public int getDNSCount() 
	{
		int cnt = 0;
		try
		{
			// Counts by fetching every row and asking the cursor for its size.
			String countQuery = "SELECT  * FROM " + TABLE_DNS;
			Cursor cursor = _db.rawQuery(countQuery, null);
			cnt = cursor.getCount();
			cursor.close();
		}
		catch(SQLiteException se)
		{
			
		}
		return cnt;
	}
}
