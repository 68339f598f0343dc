/*
 * Stores flow records in one SQLite table and converts rows to and from FlowModel objects. Each
 * operation opens the database, runs one insert, query, update or delete, and closes it in a
 * finally block, so no connection is held between calls. The non-private methods are synchronized
 * on the helper, which keeps one call's close from cutting off another call still using the
 * connection. Reads go through getFlowFromModelCursor, which depends on the column order in
 * COLUMNS. Writes go through getContentValuesFromModel, which never sets the id, so SQLite assigns
 * it on insert.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

class PrpDatabaseHelper extends SQLiteOpenHelper 
{
    // Database Name
    private static final String DATABASE_NAME = "PrpDB";
    // Database version (IMPORTANT: increase it every time the database structure is modified)
    private static final int DATABASE_VERSION = 4;
    
    // Prp Flows Table name
    private static final String TABLE_PRP_FLOW = "prpflow";
    
    // Prp Flow Table Column names
    private static final String KEY_ID = "id";
    private static final String KEY_FLOW_ID = "flowId";
    private static final String KEY_FLOW_REQUEST_ID = "flowRequestId";
    private static final String KEY_THUMBNAIL = "thumbnailPath";
    private static final String KEY_IDENTIFIED_WORD = "identifidedWord";
    private static final String KEY_DATE = "date";
    private static final String KEY_ORIGINAL_PHOTO = "originalPhotoPath";
    private static final String KEY_STEP = "step";
    private static final String KEY_STATUS = "status";
    /**
     * The schema gives this column a default of 1, but every insert and update here puts the
     * model's type explicitly.
     */
    private static final String TYPE = "type";
    private static final String KEY_STATUS_MESSAGE = "statusMessage";
    private static final String KEY_JSON_RESPONSE = "jsonResponse";
    /**
     * Created by onCreate but never written by getContentValuesFromModel nor read through COLUMNS,
     * so it stays null in every row inserted here.
     */
    private static final String DUMMY_COLUMN_1 = "dummyColumnOne";
    private static final String DUMMY_COLUMN_2 = "dummyColumnTwo";
    
    //Column Names for Each Flow Field
    private static final String[] COLUMNS = { KEY_ID, KEY_FLOW_ID, KEY_FLOW_REQUEST_ID, KEY_THUMBNAIL, KEY_IDENTIFIED_WORD,
    										  KEY_DATE, TYPE, KEY_ORIGINAL_PHOTO, KEY_STEP, KEY_STATUS, KEY_STATUS_MESSAGE,
    										  KEY_JSON_RESPONSE};

    PrpDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Automatically called when no database exists in disk.
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        // The physical column order differs from COLUMNS, because the two dummy columns sit
        // between date and type. Reads still line up because every query names its columns through
        // COLUMNS and does not rely on table order.
        String CREATE_FLOW_TABLE = "CREATE TABLE " + TABLE_PRP_FLOW + " ( " +
        							KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        							KEY_FLOW_ID + " TEXT, " +
        							KEY_FLOW_REQUEST_ID + " TEXT, " +
        							KEY_THUMBNAIL + " TEXT, " +
        							KEY_IDENTIFIED_WORD + " TEXT, " +
        							KEY_DATE + " TEXT," + 
        							DUMMY_COLUMN_1 + " TEXT," + 
        							DUMMY_COLUMN_2 + " TEXT," + 
        							TYPE + " INTEGER not null DEFAULT 1," +
        							KEY_ORIGINAL_PHOTO + " TEXT," +
        							KEY_STEP + " INTEGER," +
        							KEY_STATUS + " TEXT," +
        							KEY_STATUS_MESSAGE + " TEXT, " +
        							KEY_JSON_RESPONSE + " )";
        
        db.execSQL(CREATE_FLOW_TABLE);
    }

    // Automatically called when the database structure is modified by increasing the database version.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Any version change discards every stored flow and recreates an empty table. SQLite
        // matches table names case-insensitively, so this statement drops the prpflow table.
        db.execSQL("DROP TABLE IF EXISTS prpFlow");
        this.onCreate(db);
    }	
    
    /**
     * Inserts a new row whose id comes from AUTOINCREMENT, since the ContentValues carry no id.
     * The insert result is not returned, so callers cannot get the new id from here.
     */
    protected synchronized void addFlow(FlowModel Model)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        
        try
        {
        	ContentValues values = getContentValuesFromModel(Model);
            db.insert(TABLE_PRP_FLOW, null, values);
        }
        finally 
        {
        	db.close();
		}
    }
    
    /**
     * Queries the flowRequestId column, the same column that getFlowByFlowRequestId uses.
     */
    protected synchronized FlowModel getFlowByRequestId(String requestId)
    {        
    	return getFlowByStringColumnId(KEY_FLOW_REQUEST_ID, requestId);
    }
    
    protected synchronized FlowModel getFlowByFlowId(String flowId)
    {        
    	return getFlowByStringColumnId(KEY_FLOW_ID, flowId);
    }
    protected synchronized FlowModel getFlowByFlowRequestId(String requestId)
    {        
    	return getFlowByStringColumnId(KEY_FLOW_REQUEST_ID, requestId);
    }
    
    /**
     * Returns the first row whose given column equals the value, or null when no row matches. The
     * column name is concatenated into the where clause, so it must be one of the column
     * constants; only the value is bound as an argument. With several matches, which row comes
     * first is not fixed, because no order by is given.
     */
    private FlowModel getFlowByStringColumnId(String DBcolumnName, String columnId)
    {        
        SQLiteDatabase db = this.getReadableDatabase();
        FlowModel flowModel= null;
        Cursor cursor = null; 
        
        try 
        {
			cursor = db.query(TABLE_PRP_FLOW, // Table name
					COLUMNS, // Columns
					DBcolumnName + " = ?", // Selection (where)
					new String[] { String.valueOf(columnId) }, // Selection Arguments
					null, // Group By
					null, // Having
					null, // Order By
					null); // Limit
			
			// Building Flow based on Database response. Only the first match is used.
			if(cursor != null && cursor.moveToFirst())
			{
				flowModel = getFlowFromModelCursor(cursor);
			}
        } 
        finally
        {
            if (cursor != null && !cursor.isClosed()) 
			{
				cursor.close();
			}
            db.close();
        }
        
        return flowModel;
    }
     
    /**
     * Looks up by primary key, so at most one row can match; an id with no row gives null.
     */
    protected synchronized FlowModel getFlow(int id) 
    {
        SQLiteDatabase db = this.getReadableDatabase();
        FlowModel flowModel = null;
        Cursor cursor = null; 
        try 
        {
			cursor = db.query(TABLE_PRP_FLOW, // Table name
					COLUMNS, // Columns
					" id = ?", // Selection (where)
					new String[] { String.valueOf(id) }, // Selection Arguments
					null, // Group By
					null, // Having
					null, // Order By
					null); // Limit
			
			// Building Flow based on Database response. Only one flow will be returned.
			if(cursor != null && cursor.moveToFirst())
			{
				flowModel = getFlowFromModelCursor(cursor);
			}
        } 
        finally
        {
            if (cursor != null && !cursor.isClosed()) 
			{
				cursor.close();
			}
        	db.close();
        }
        
        return flowModel;
    }
	
	protected synchronized List<FlowModel> getAllFlows()
	{
		List<FlowModel> flowList = new LinkedList<FlowModel>();
	        
        // Query used to build the Listing
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        
        try
        {
        	// Newest first, since AUTOINCREMENT ids grow with each insert.
        	String orderBy = KEY_ID + " DESC";
        	cursor = db.query(TABLE_PRP_FLOW, COLUMNS, null, null, null, null, orderBy);
        	            
            // Parsing all flows based on the query return
            if (cursor.moveToFirst()) 
            {
                // moveToFirst is false on an empty table, so the method then returns an empty list
                // and never null.
                do 
                {
                	FlowModel flowModel = getFlowFromModelCursor(cursor);
                	flowList.add(flowModel);
                } while (cursor.moveToNext());
            }
        }
        finally
        {
        	if (cursor != null && !cursor.isClosed()) 
			{
				cursor.close();
			}
            db.close();
        }
                 
        return flowList;
	}
	
	protected synchronized List<FlowModel> getLastXFlows(int X)
	{
		List<FlowModel> flowList = new LinkedList<FlowModel>();
	        
        // Query used to build the Listing
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        
        try
        {
        	String orderBy = KEY_ID + " DESC";
        	// The limit is passed as text. X = 5 yields the five highest ids, X = 0 yields an
        	// empty list, and a negative X gives SQLite no upper bound.
        	cursor = db.query(TABLE_PRP_FLOW, COLUMNS, null, null, null, null, orderBy, String.valueOf(X));
        	            
            // Parsing all flows based on the query return
            if (cursor.moveToFirst()) 
            {
                do 
                {
                	FlowModel flowModel = getFlowFromModelCursor(cursor);
                	flowList.add(flowModel);
                } while (cursor.moveToNext());
            }
        }
        finally
        {
        	if (cursor != null && !cursor.isClosed()) 
			{
				cursor.close();
			}
        	db.close();
        }
                 
        return flowList;
	}
	
	// Transforms the current Cursor position into a Flow object and returns it
	private FlowModel getFlowFromModelCursor(Cursor cursor) 
	{
		FlowModel flowModel = new FlowModel();
		
		// Indices follow the COLUMNS array: 0 id, 1 flowId, 2 flowRequestId, 3 thumbnail, 4 word,
		// 5 date, 6 type, 7 original photo, 8 step, 9 status, 10 status message, 11 JSON.
		// Reordering COLUMNS requires changing every index here.
		flowModel.setId(Integer.parseInt(cursor.getString(0)));
		flowModel.setFlowId(cursor.getString(1));
		flowModel.setFlowRequestId(cursor.getString(2));
		flowModel.setThumbnailPath(cursor.getString(3));
		flowModel.setIdentifedWord(cursor.getString(4));
		// The date is stored as the text of a long: a date of 1500 is written as "1500" and parses
		// back to 1500. A null date cell would make parseLong throw.
		flowModel.setDate( Long.parseLong(cursor.getString(5)));
		flowModel.setType(cursor.getInt(6));
		flowModel.setOriginalPhotoPath(cursor.getString(7));
		flowModel.setStep(cursor.getInt(8));
		flowModel.setStatus(cursor.getString(9));
		flowModel.setStatusMessage(cursor.getString(10));
		flowModel.setJsonResponse(cursor.getString(11));
		
		return flowModel;
	}

	/**
	 * Returns the number of rows changed: 1 when a row has the model's id, 0 otherwise. The model
	 * must therefore carry the id of its stored row.
	 */
	protected synchronized int updateFlow(FlowModel model)
	{
        SQLiteDatabase db = this.getWritableDatabase();
        int i;
        
        try
        {
        	ContentValues values = getContentValuesFromModel(model);
            i = db.update(TABLE_PRP_FLOW,
                    values,
                    KEY_ID + " = ?",
                    new String[] { String.valueOf(model.getId()) });
        }
        finally 
        {
        	db.close();
		}
        return i;
	}

	// Generates ContentValues based on Flow data.
	private ContentValues getContentValuesFromModel(FlowModel Model) 
	{
		ContentValues values = new ContentValues();
		
		// The id is left out, so an update never changes a row's primary key.
		values.put(KEY_FLOW_ID, Model.getFlowId());
		values.put(KEY_FLOW_REQUEST_ID, Model.getFlowRequestId());
		values.put(KEY_THUMBNAIL, Model.getThumbnailPath());
		values.put(KEY_IDENTIFIED_WORD, Model.getIdentifedWord());
		// getDate must not be null here, or toString throws before anything is written.
		values.put(KEY_DATE, Model.getDate().toString());
		values.put(TYPE, Model.getType());
		values.put(KEY_ORIGINAL_PHOTO, Model.getOriginalPhotoPath());
		values.put(KEY_STEP, Model.getStep());
		values.put(KEY_STATUS, Model.getStatus());
		values.put(KEY_STATUS_MESSAGE, Model.getStatusMessage());
		values.put(KEY_JSON_RESPONSE, Model.getJsonResponse());
		
		return values;
	}
	
	/**
	 * Deletes by primary key only; a model whose id matches no row deletes nothing.
	 */
	protected synchronized void deleteFlow(FlowModel Model)
	{
        SQLiteDatabase db = this.getWritableDatabase();
        
        try
        {
            db.delete(TABLE_PRP_FLOW,
                    KEY_ID + " = ?",
                    new String[] { String.valueOf(Model.getId()) });
        }
        finally 
        {
        	db.close();
		}
	}
}
