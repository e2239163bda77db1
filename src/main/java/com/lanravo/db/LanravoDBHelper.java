package com.lanravo.db;

import android.content.Context;

import com.lanravo.model.Match;
import com.lanravo.model.Player;

import io.vokal.soong.Model;
import io.vokal.soong.SoongDatabase;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The SDK's local database, file "lanravo.db": one table per registered model class (Lanravo
 * registers Match and Player). Query with {@code query(Match.class).where("category = ?", c)}.
 */
public class LanravoDBHelper extends SoongDatabase {

    public static final String DATABASE_NAME = "lanravo.db";
    private static final int DATABASE_VERSION = 1;

    private static final Set<Class<? extends Model>> sModels = new LinkedHashSet<>();
    private static LanravoDBHelper sInstance;

    private final Context mContext;

    private LanravoDBHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Registers the model classes kept in the database. Classes registered after the database is
     * open are added to it as well.
     */
    public static synchronized void register(Class<?>... models) {
        for (Class<?> model : models) {
            if (!Model.class.isAssignableFrom(model)) {
                throw new IllegalArgumentException(model.getName() + " is not a model");
            }
            Class<? extends Model> modelClass = model.asSubclass(Model.class);
            sModels.add(modelClass);
            if (sInstance != null) {
                sInstance.addModel(modelClass);
            }
        }
    }

    public static synchronized LanravoDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LanravoDBHelper(context.getApplicationContext());
            for (Class<? extends Model> model : sModels) {
                sInstance.addModel(model);
            }
        }
        return sInstance;
    }

    /**
     * Deletes the match with this server id and its players.
     */
    public synchronized void deleteMatch(String matchId) {
        delete(Player.class, "matchRemoteId = ?", matchId);
        delete(Match.class, "id = ?", matchId);
    }

    /**
     * Deletes every stored model.
     */
    public void clearDB() {
        clear();
    }

    /**
     * Clears the database only if its file exists, so that a missing database is not created.
     */
    public void clearDBOnExists() {
        if (mContext.getDatabasePath(DATABASE_NAME).exists()) {
            clearDB();
        }
    }
}
