package br.com.ixrinia.prp.mobile.prp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.ixrinia.prp.mobile.data.NetFarmaDatabaseHelper;
import br.com.ixrinia.prp.mobile.data.SearchHistory;

import java.util.List;

/**
 * Estado do app: o histórico de pesquisas, as configurações do usuário, a conexão e se a tela
 * principal está em primeiro plano.
 */
public class AppUtil {

    private static final String PREFS_APP = "client_app_preferences";
    private static final String PREFS_PUSH_NOTIFICATION_ID = "client_push_notification_id";
    private static final String PREFS_PHOTO_GALLERY = "client_save_photo_gallery";

    /**
     * Set only by forceInit and read only under the class lock.
     */
    private static AppUtil instance;

    private final Context context;
    private final NetFarmaDatabaseHelper db;
    private final SharedPreferences settings;
    /**
     * volatile, so a write is seen on any thread without taking the lock.
     */
    private volatile boolean mainActivityRunning = false;

    private AppUtil(Context context) {
        this.context = context;
        this.db = new NetFarmaDatabaseHelper(context);
        this.settings = context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the instance with one bound to the given context's application.
     */
    public static synchronized AppUtil forceInit(Context context) {
        // Binding to the application context keeps the singleton from holding an activity. Each
        // call opens a new database helper, and a reference taken earlier still points to the old
        // instance.
        instance = new AppUtil(context.getApplicationContext());
        return instance;
    }

    /**
     * Throws until forceInit has run.
     */
    public static synchronized AppUtil instance() {
        if (instance == null) {
            throw new IllegalStateException("AppUtil not initialized");
        }
        return instance;
    }

    public SearchHistory getHistory(String operationId) {
        return db.getHistoryByOperationId(operationId);
    }

    /**
     * Newest first.
     */
    public List<SearchHistory> getAllHistories() {
        return db.getAllHistory();
    }

    /**
     * An entry never stored (id -1) is added; a stored one is updated by its id.
     */
    public void updateHistory(SearchHistory history) {
        if (history.getId() == -1) {
            db.addHistory(history);
        } else {
            db.updateHistory(history);
        }
    }

    /**
     * The push registration id, or "" while the device has none.
     */
    public String getPushNotificationId() {
        return settings.getString(PREFS_PUSH_NOTIFICATION_ID, "");
    }

    public void mainActivityRunning(boolean running) {
        mainActivityRunning = running;
    }

    public boolean isUIApplicationRunning() {
        return mainActivityRunning;
    }

    public boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may give null, and that counts as offline, the same as having no active
        // network.
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        // A connection still being set up already counts as online.
        return ni != null && ni.isConnectedOrConnecting();
    }

    public void saveConfigPhoto(boolean onGallery) {
        // commit writes synchronously, so the setting is stored when this returns.
        settings.edit().putBoolean(PREFS_PHOTO_GALLERY, onGallery).commit();
    }

    /**
     * On until the user turns it off.
     */
    public boolean getConfigPhoto() {
        // Defaults to true, so a fresh install saves photos to the gallery.
        return settings.getBoolean(PREFS_PHOTO_GALLERY, true);
    }
}
