package br.com.ixrinia.prp.mobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Classe gerenciadora do banco de dados Sqlite responsável pela persistência e manipulação
 * do histórico de resultados de pesquisas realizadas no app (histórico).
 */
public class NetFarmaDatabaseHelper extends SQLiteOpenHelper {


	/**
	 * Increasing this version runs onUpgrade, which drops the table and loses all stored history.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "PharmacySearchMobileDB";
	private static final String TABLE_SEARCH_HISTORY = "searchHistory";

	// Colunas da tabela searchHistory.
	private static final String KEY_ID = "id";
	private static final String KEY_OPERATION_ID = "operationId";
	private static final String KEY_STATUS = "status";
	private static final String KEY_PHOTO_URI = "photoUri";
	private static final String KEY_RESULT_TEXT = "resultText";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DATE = "date";

	/**
	 * The order of these columns fixes the cursor indexes read in getResultHistoryFromModelCursor;
	 * reordering here requires changing those indexes too.
	 */
	private static final String[] COLUMNS = {KEY_ID, KEY_OPERATION_ID, KEY_STATUS, 
		KEY_PHOTO_URI, KEY_RESULT_TEXT, KEY_TYPE, KEY_DATE};
	
	
	public NetFarmaDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Método chamado quando a base de dados é criada.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String CREATE_RESULT_TABLE = "CREATE TABLE " 
				+ TABLE_SEARCH_HISTORY + " ( "
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_OPERATION_ID + " TEXT, "
				+ KEY_STATUS + " TEXT, "
				+ KEY_PHOTO_URI + " TEXT, "
				+ KEY_RESULT_TEXT + " TEXT, "
				+ KEY_TYPE + " TEXT, "
				+ KEY_DATE + " TEXT )";
		
		db.execSQL(CREATE_RESULT_TABLE);
	}

	/**
	 * Método para upgrade que apenas dropa a tabela e chama o evento onCreate para recriá-la.
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// No data is migrated: the table is dropped and then created again from scratch.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY);
		this.onCreate(db);
	}
	
	/**
	 * Método responsável por adicionar um histórico de pesquisa nas tabelas do banco.
	 * @param resultHistory
	 */
	public synchronized void addHistory(SearchHistory resultHistory) {
		
		// Each call opens and closes its own connection. The methods are synchronized, so one call
		// cannot close a connection another call is still using.
		SQLiteDatabase db = this.getWritableDatabase();
		
		try {
			
			ContentValues values = getContentValuesFromModel(resultHistory );
			// The id is not put in the values, so AUTOINCREMENT assigns it; the model object keeps
			// its id of -1.
			db.insert(TABLE_SEARCH_HISTORY, null, values);
			
		} finally {
			
			db.close();
		}
	}
	
	/**
	 * Método responsável por deletar uma entrada de histórico de pesquisa.
	 * @param resultHistory
	 */
	public synchronized void deleteHistory(SearchHistory resultHistory) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		try {

			// Deletion is by the row id, so an object that was never read back from the table (id
			// -1) matches no row.
			db.delete(TABLE_SEARCH_HISTORY, KEY_ID + " = ?",
					new String[] { String.valueOf(resultHistory.getId()) }); 
			
		} finally {
			
			db.close();
		}
	}
	
	/**
	 * Método responsável por atualizar uma entrada de histórico de pesquisa.
	 * @param resultHistory
	 * @return
	 */
	public synchronized int updateHistory(SearchHistory resultHistory) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		try {
			
			ContentValues values = getContentValuesFromModel(resultHistory);

			// Returns the number of rows changed; it is 0 when the id matches no row.
			return db.update(TABLE_SEARCH_HISTORY, values, KEY_ID + " = ?", 
					new String[] { String.valueOf(resultHistory.getId()) });
			
		} finally {
			
			db.close();
		}
	}
	
	/**
	 * Método responsável por obter todas as entradas de histórico de pesquisa da tabela. 
	 * @return
	 */
	public synchronized List<SearchHistory> getAllHistory() {
		
		List<SearchHistory> resultsHistory = new LinkedList<SearchHistory>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		
		try {
		
			String orderBy = KEY_ID + " DESC";
			cursor = db.query(TABLE_SEARCH_HISTORY, COLUMNS, null, null, null, null, orderBy);
			
			// Verifica e itera no cursor de resultados.
			if (cursor.moveToFirst()) {
				
				do {
					SearchHistory history = getResultHistoryFromModelCursor(cursor);
					resultsHistory.add(history);
					
				} while (cursor.moveToNext());
			} 

		} finally {
			
			if(cursor != null && !cursor.isClosed()) {
				
				cursor.close();
			}
			
			db.close();
		}
		
		return resultsHistory;
	}
	
	/**
	 * Método responsável por obter o histórico de pesquisa a partir do id da operação.
	 * @param operationId
	 * @return
	 */
	public synchronized SearchHistory getHistoryByOperationId(String operationId) {
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		SearchHistory history = null;
		
		try {
			
			// The operation id is not unique in the schema; if it repeats, only the first row
			// returned is used.
			cursor = db.query(TABLE_SEARCH_HISTORY, // a. tabela
					COLUMNS, // b. colunas.
					KEY_OPERATION_ID + " = ?", // c. where operationId = ?.
					new String[] { String.valueOf(operationId) }, // d. Valores do where.
					null, // e. Group by
					null, // f. Having
					null, // g. Order by
					null); // h. Limit
			
			// Se encontrou o registro no banco cria o objeto.
			if (cursor != null && cursor.moveToFirst())  {
				
				history = getResultHistoryFromModelCursor(cursor);
			}
			
		} finally {
			
			if(cursor != null && !cursor.isClosed()) {
				
				cursor.close();
			}
			
			db.close();
		}
		
		return history;
	}
	
	/**
	 * Método responsável por criar e popular um objeto do tipo SearchHistory
	 * com o campos recebidos via cursor do banco de dados.
	 * @param cursor
	 * @return
	 */
	private SearchHistory getResultHistoryFromModelCursor(Cursor cursor) {

		SearchHistory history = new SearchHistory();

		// Depends on the COLUMNS order. Status and type go through valueOf and date through
		// parseLong, so an unexpected or null stored value throws here.
		history.setId(Integer.parseInt(cursor.getString(0)));
		history.setOperationId(cursor.getString(1));
		history.setStatus(SearchStatus.valueOf(cursor.getString(2)));
		history.setPhotoUri(cursor.getString(3));
		history.setResultText(cursor.getString(4));
		history.setType(SearchType.valueOf(cursor.getString(5)));
		history.setDate(Long.parseLong(cursor.getString(6)));
		
		return history;
	}
	
	/**
	 * Método responsável por criar um objeto ContentValues com os campos 
	 * recebidos no objeto SearchHistory para ser persistido no banco de dados.
	 * @param history
	 * @return
	 */
	private ContentValues getContentValuesFromModel(SearchHistory history) {
		
		ContentValues values = new ContentValues();
		// The date, type and status are written with toString and must be non-null; for example,
		// date 1700000000000 is stored as the text "1700000000000".
		values.put(KEY_DATE, history.getDate().toString());
		values.put(KEY_TYPE, history.getType().toString());
		values.put(KEY_RESULT_TEXT, history.getResultText());
		values.put(KEY_OPERATION_ID, history.getOperationId());
		values.put(KEY_STATUS, history.getStatus().toString());
		values.put(KEY_PHOTO_URI, history.getPhotoUri());
		
		return values;
	}
}
