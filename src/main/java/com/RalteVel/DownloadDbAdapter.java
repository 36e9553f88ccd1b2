/*
 * Stores download records in one SQLite table keyed by a text id, opened lazily through an
 * SQLiteOpenHelper. Callers must open the adapter before any insert, update, delete or query,
 * since each of them goes through mDb, and close it when done. An insert first probes for an
 * existing row through the single-item fetch. Both fetch methods return a cursor already moved to
 * its first row, or null when nothing matched, so callers never receive an empty cursor.
 */
package com.RalteVel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbAdapter {

	private static String TAG = "RalteVelDbAdapter";	
    private static final String DATABASE_NAME = "RalteVel";
    /**
     * Raising this version sends existing databases through onUpgrade instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;    
    private static final String DOWNLOADED_DB_TABLE = "downloaded";
    
    /**
     * _id is the text primary key, so ids must be unique; createDownloadedItem checks for an
     * existing row before it inserts.
     */
    public static final String KEY_DOWNLOAD_ID = "_id";
    public static final String KEY_DOWNLOAD_TITLE = "download_title";
    public static final String KEY_DOWNLOAD_DESC = "download_desc";
    public static final String KEY_DOWNLOAD_TOTAL_SIZE = "download_total_size";
    public static final String KEY_DOWNLOAD_DOWNLOADED_SIZE = "download_downloaded_size";
    public static final String KEY_DOWNLOAD_URL = "download_url";
    public static final String KEY_DOWNLOAD_SIVE_PATH = "download_path";
    /**
     * Stored as a date that defaults to CURRENT_DATE, which SQLite applies only when an insert
     * leaves the column out; createDownloadedItem always supplies it.
     */
    public static final String KEY_DOWNLOAD_DOWNLOAD_TIME = "download_time";
    public static final String KEY_DOWNLOAD_IS_TORRENT = "download_is_torrent";
    public static final String KEY_DOWNLOAD_STATE = "download_state";
    public static final String KEY_DOWNLOAD_EXTRA = "download_extra";

    /**
     * Database creation sql statement
     */
    private static final String DOWNLOADED_DB_CREATE = "create table "
    			+ DOWNLOADED_DB_TABLE + " ("
    			+ KEY_DOWNLOAD_ID + " text primary key, "
    			+ KEY_DOWNLOAD_TITLE + " text default '', "
    			+ KEY_DOWNLOAD_DESC + " text default '', "
    			+ KEY_DOWNLOAD_TOTAL_SIZE + " bigint default 0, "
    			+ KEY_DOWNLOAD_DOWNLOADED_SIZE + " bigint default 0, "
    			+ KEY_DOWNLOAD_URL + " text default '', "
    			+ KEY_DOWNLOAD_SIVE_PATH + " text default '', "
    			+ KEY_DOWNLOAD_DOWNLOAD_TIME + " date default CURRENT_DATE, "
    			+ KEY_DOWNLOAD_IS_TORRENT + " int default 0, "
    			+ KEY_DOWNLOAD_STATE + " int default 0, "
    			+ KEY_DOWNLOAD_EXTRA + " text default '' "				
    			+ ");";
    
    
    /**
     * Column positions in a cursor from either fetch method. They follow the column order of the
     * create statement and of the projection in fetchDownloaded(), so reordering either one means
     * renumbering these.
     */
    public static final int KEY_DOWNLOAD_ID_NUM = 0;
    public static final int KEY_DOWNLOAD_TITLE_NUM = 1;
    public static final int KEY_DOWNLOAD_DESC_NUM = 2;
    public static final int KEY_DOWNLOAD_TOTAL_SIZE_NUM = 3;
    public static final int KEY_DOWNLOAD_DOWNLOADED_SIZE_NUM = 4;
    public static final int KEY_DOWNLOAD_URL_NUM = 5;
    public static final int KEY_DOWNLOAD_SIVE_PATH_NUM = 6;
    public static final int KEY_DOWNLOAD_DOWNLOAD_TIME_NUM = 7;
    public static final int KEY_DOWNLOAD_IS_TORRENT_NUM = 8;
    public static final int KEY_DOWNLOAD_STATE_NUM = 9;
    public static final int KEY_DOWNLOAD_EXTRA_NUM = 10;


	
    private final Context context; 
    
    /**
     * A null helper means closed. open(boolean) builds a helper and a database handle only in that
     * state, so repeated opens reuse the first handle.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);        	
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet.
            db.execSQL(DOWNLOADED_DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }    

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param _context the Context within which to work
     */
    public DownloadDbAdapter(Context _context) {
        context = _context;
        mDbHelper = null;
        mDb = null;
    }

    
	/**
	 * Catches the exceptions thrown by open(false) and reports success as a boolean. On any
	 * failure it drops the helper, so the next call starts from scratch.
	 */
	public boolean open() {
		boolean ret = true;
		
		try {
			open(false);
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			ret = false;
		}
		catch (SQLException e) {
			e.printStackTrace();
			ret = false;
		}
		// A handle that was never set also counts as failure, and releasing the helper here lets
		// the next open build a new one.
		if (mDb == null) {
			if (mDbHelper != null)
				mDbHelper.close();
			mDbHelper = null;
			ret = false;
		}
		return ret;
	}

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DownloadDbAdapter open(boolean readOnly) throws SQLException {
    	// The readOnly flag matters only on the first open; when a helper already exists, the
    	// current mDb is kept.
    	if (mDbHelper == null) {
	        mDbHelper = new DatabaseHelper(context);
			if( readOnly) 
				mDb = mDbHelper.getReadableDatabase();
			else
				mDb = mDbHelper.getWritableDatabase();			
    	}
        return this;
    }

    /**
     * Nulling the helper lets a later open() create a fresh helper and database handle.
     */
    public void close() {
    	if(mDbHelper != null) {
    		mDbHelper.close();
    		mDbHelper = null;
    	}
    }
	
    /**
     * Returns 0 when a row with this id already exists; otherwise it returns the result of insert,
     * which is the new row id, or -1 if the insert fails.
     */
    public long createDownloadedItem( String download_id, String download_title, String download_desc, long download_total_size, long download_downloaded_size, String download_url, String download_path, String download_time, int download_is_torrent, int download_state, String download_extra) {
    	long ret = 0;
    	
    	// The probe only needs to know whether a row matched, so its cursor is closed at once.
    	Cursor c = fetchDownloaded(download_id);
    	if (c == null) {
	        ContentValues initialValues = new ContentValues();
	        
	        initialValues.put(KEY_DOWNLOAD_ID, download_id );
	        initialValues.put(KEY_DOWNLOAD_TITLE, download_title );
	        initialValues.put(KEY_DOWNLOAD_DESC, download_desc );
	        initialValues.put(KEY_DOWNLOAD_TOTAL_SIZE, download_total_size );
	        initialValues.put(KEY_DOWNLOAD_DOWNLOADED_SIZE, download_downloaded_size );
	        initialValues.put(KEY_DOWNLOAD_URL, download_url );
	        initialValues.put(KEY_DOWNLOAD_SIVE_PATH, download_path );
	        initialValues.put(KEY_DOWNLOAD_DOWNLOAD_TIME, download_time);
	        initialValues.put(KEY_DOWNLOAD_IS_TORRENT, download_is_torrent);
	        initialValues.put(KEY_DOWNLOAD_STATE, download_state);
	        initialValues.put(KEY_DOWNLOAD_EXTRA, download_extra);

	        ret = mDb.insert(DOWNLOADED_DB_TABLE, null, initialValues); 
    	}
    	else {
    		c.close();
    	}
        
		return ret;
    }
    
    /**
     * Overwrites every column except the id. Returns true only if at least one row changed, so an
     * unknown id gives false; a logged SQLite error also gives false.
     */
    public boolean updateDownloadedItem( String download_id, String download_title, String download_desc, long download_total_size, long download_downloaded_size, String download_url, String download_path, String download_time, int download_is_torrent, int download_state, String download_extra) {
    	boolean bRet = false;
        ContentValues args = new ContentValues();
        
        args.put(KEY_DOWNLOAD_TITLE, download_title );
        args.put(KEY_DOWNLOAD_DESC, download_desc );
        args.put(KEY_DOWNLOAD_TOTAL_SIZE, download_total_size );
        args.put(KEY_DOWNLOAD_DOWNLOADED_SIZE, download_downloaded_size );
        args.put(KEY_DOWNLOAD_URL, download_url );
        args.put(KEY_DOWNLOAD_SIVE_PATH, download_path );
        args.put(KEY_DOWNLOAD_DOWNLOAD_TIME, download_time);
        args.put(KEY_DOWNLOAD_IS_TORRENT, download_is_torrent);
        args.put(KEY_DOWNLOAD_STATE, download_state);
        args.put(KEY_DOWNLOAD_EXTRA, download_extra);

        try {
	        if (mDb.update(DOWNLOADED_DB_TABLE, args, KEY_DOWNLOAD_ID + "=?", new String[] { String.valueOf(download_id) }) > 0) {
	        	bRet = true;
	        }
	        else { 
	        	bRet = false;
	        }
        }
        catch (SQLiteException e) {
        	e.printStackTrace();
        }
        return bRet;
    }
    

    /**
     * Writes only the two size columns and leaves the rest of the row unchanged. For example,
     * total 1000 and downloaded 250 for a known id returns true.
     */
    public boolean updateDownloadedItemProgress( String download_id, long download_total_size, long download_downloaded_size) {
    	boolean bRet = false;
        ContentValues args = new ContentValues();
        
        args.put(KEY_DOWNLOAD_TOTAL_SIZE, download_total_size );
        args.put(KEY_DOWNLOAD_DOWNLOADED_SIZE, download_downloaded_size );

        bRet = mDb.update(DOWNLOADED_DB_TABLE, args, KEY_DOWNLOAD_ID + "=?", new String[] { String.valueOf(download_id) }) > 0;
        return bRet;
    }
    
    
    /**
     * Returns true when a row with this id was removed; a missing id or a logged SQLite error
     * returns false.
     */
    public boolean deleteDownloadedItem(String download_id) {
    	boolean bRet = false;
    	
        try {
        	if (mDb.delete(DOWNLOADED_DB_TABLE, KEY_DOWNLOAD_ID + "=?", new String[] { String.valueOf(download_id) }) > 0) {
	        	bRet = true;
	        }
	        else { 
	        	bRet = false;
	        }
	}
	catch (SQLiteException e) {
		e.printStackTrace();
	}
        return bRet; 
    }

    /**
     * A null where clause deletes every row; the result is false when the table was already empty.
     */
    public boolean deleteAllDownloadedItem() {
        return mDb.delete(DOWNLOADED_DB_TABLE, null, null) > 0;
    }
    
    /**
     * Return a Cursor over all downloaded items in the database
     * 
     * @return Cursor positioned on the first item, or null if there are none
     */
    public Cursor fetchDownloaded() 
    							throws SQLException {
    	Cursor mCursor = null;
    	
    	boolean bRet = false;
        // The column order here fixes the meaning of the *_NUM index constants.
        String projection[] = {KEY_DOWNLOAD_ID, KEY_DOWNLOAD_TITLE, KEY_DOWNLOAD_DESC, KEY_DOWNLOAD_TOTAL_SIZE, KEY_DOWNLOAD_DOWNLOADED_SIZE, KEY_DOWNLOAD_URL, KEY_DOWNLOAD_SIVE_PATH, KEY_DOWNLOAD_DOWNLOAD_TIME, KEY_DOWNLOAD_IS_TORRENT, KEY_DOWNLOAD_STATE, KEY_DOWNLOAD_EXTRA };
        
        mCursor = mDb.query(DOWNLOADED_DB_TABLE, projection, null,
                null, null, null, null);
        if (mCursor != null) {
        	// moveToFirst is false for an empty result, which becomes a null return after the
        	// cursor is closed.
        	bRet = mCursor.moveToFirst();
        }
        if (bRet == false) {
        	if( mCursor != null )
        		mCursor.close();
        	mCursor = null;
        }
        return mCursor;

    }
    

    /**
     * Uses a null projection, so all columns come back in table order, which matches the *_NUM
     * constants. Returns the matching row already positioned, or null; the caller must close any
     * non-null cursor.
     */
    public Cursor fetchDownloaded( String download_id ) throws SQLException {
        Cursor mCursor = null;
        
        boolean bRet = false;
        
        mCursor =
                mDb.query(DOWNLOADED_DB_TABLE, null,
                		KEY_DOWNLOAD_ID + "=?", new String[] { String.valueOf(download_id) },
                        null, null, null, null);
        if (mCursor != null) {
        	bRet = mCursor.moveToFirst();
        }
        if (bRet == false) {
        	if( mCursor != null )
        		mCursor.close();
        	mCursor = null;
        }
        return mCursor;

    }
}
