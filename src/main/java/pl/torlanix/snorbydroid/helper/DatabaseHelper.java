/*
 * Keeps a local SQLite store of signatures, signature classes, sensors, classifications, events
 * and per-user favorite events behind one SQLiteOpenHelper. The sync methods upsert: they update
 * the row with the model's key and insert only when no row matched. The add methods insert without
 * checking. Readers use SELECT * or a column list, then build model objects by column position, so
 * the column order in the CREATE statements is part of every reader's contract. Write methods
 * close the database at the end of each call, and the helper reopens it on the next get call.
 * created_at text, stamped by getDateTime on local edits, drives list ordering and the MAX that
 * getLastUpdate returns.
 */
package pl.torlanix.snorbydroid.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.torlanix.snorbydroid.model.ClassModel;
import pl.torlanix.snorbydroid.model.EventModel;
import pl.torlanix.snorbydroid.model.SensorModel;
import pl.torlanix.snorbydroid.model.Sig_classModel;
import pl.torlanix.snorbydroid.model.SignatureModel;

public class DatabaseHelper extends SQLiteOpenHelper {

    // LogCat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 40;

    // Database Name
    private static final String DATABASE_NAME = "localSnorbyDB";

    // Table Names
    private static final String TABLE_SIGNATURE = "signature";
    private static final String TABLE_SIG_CLASS = "sig_class";
    private static final String TABLE_SENSOR = "sensor";
    private static final String TABLE_CLASS = "classifications";
    private static final String TABLE_EVENT = "events";
    private static final String TABLE_FAVORITES = "favorites";

    // Common column names
    private static final String KEY_CREATED_AT = "created_at";

    // SIGNATURE column names
    private static final String KEY_SIGNATURE_SIG_ID = "sig_id";
    private static final String KEY_SIGNATURE_SIG_CLASS_ID = "sig_class_id";
    private static final String KEY_SIGNATURE_SIG_NAME = "sig_name";
    private static final String KEY_SIGNATURE_SIG_PRIORITY = "sig_priority";
    private static final String KEY_SIGNATURE_SIG_REV = "sig_rev";
    private static final String KEY_SIGNATURE_SIG_SID = "sig_sid";
    private static final String KEY_SIGNATURE_SIG_GID = "sig_gid";
    private static final String KEY_SIGNATURE_EVENTS_COUNT = "events_count";

    // TABLE SIG_CLASS column names
    private static final String KEY_SIG_CLASS_ID = "sig_class_id";
    private static final String KEY_SIG_CLASS_NAME = "sig_class_name";

    // TABLE_SENSOR column names
    private static final String KEY_SENSOR_SID = "sid";
    private static final String KEY_SENSOR_NAME = "name";
    private static final String KEY_SENSOR_HOSTNAME = "hostname";
    private static final String KEY_SENSOR_EVENT_COUNT = "event_count";

    // TABLE_CLASS column names
    private static final String KEY_CLASS_ID = "id";
    private static final String KEY_CLASS_NAME = "name";
    private static final String KEY_CLASS_DESCRIPTION = "description";
    private static final String KEY_CLASS_LOCKED = "locked";
    private static final String KEY_CLASS_EVENTS_COUNT = "events_count";

    // TABLE_EVENT columns names
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_EVENT_IP_SRC = "ip_src";
    private static final String KEY_EVENT_IP_DST = "ip_dst";
    private static final String KEY_EVENT_SIGNATURE = "signature";
    private static final String KEY_EVENT_SIGNATURE_NAME = "signature_name";
    private static final String KEY_EVENT_PRIORITY = "priority";
    private static final String KEY_EVENT_CLASSIFICATION_ID = "classification_id";
    private static final String KEY_EVENT_TIMESTAMP = "timestamp";
    private static final String KEY_EVENT_NUMBER_OF = "number_of_events";
    private static final String KEY_EVENT_SID = "event_sid";
    private static final String KEY_EVENT_CID = "event_cid";

    // TABLE FAVORITES
    private static final String KEY_FAVORITES_USER_ID = "user_id";

    // Table Create Statements
    private static final String CREATE_TABLE_EVENT = "CREATE TABLE "
            + TABLE_EVENT
            + "("
            + KEY_EVENT_ID + " INTEGER,"
            + KEY_EVENT_IP_SRC + " TEXT,"
            + KEY_EVENT_IP_DST + " TEXT,"
            + KEY_EVENT_SIGNATURE + " INTEGER,"
            + KEY_EVENT_SIGNATURE_NAME + " TEXT,"
            + KEY_EVENT_PRIORITY + " INTEGER,"
            + KEY_EVENT_CLASSIFICATION_ID + " INTEGER,"
            + KEY_EVENT_TIMESTAMP + " TEXT,"
            + KEY_EVENT_NUMBER_OF + " INTEGER,"
            + KEY_CREATED_AT + " DATETIME,"
            + KEY_EVENT_SID + " INTEGER,"
            + KEY_EVENT_CID + " INTEGER,"
            + "local_id" + " INTEGER PRIMARY KEY" +")";

    /**
     * id is the primary key, so insert fails for a class id already stored. getClassLabels,
     * getClassN and getClassPos read id at index 0 and name at index 1 from SELECT *.
     */
    private static final String CREATE_TABLE_CLASS = "CREATE TABLE "
            + TABLE_CLASS
            + "("
            + KEY_CLASS_ID + " INTEGER PRIMARY KEY,"
            + KEY_CLASS_NAME + " TEXT,"
            + KEY_CLASS_DESCRIPTION + " TEXT,"
            + KEY_CLASS_LOCKED + " INTEGER,"
            + KEY_CLASS_EVENTS_COUNT + " INTEGER,"
            + KEY_CREATED_AT + " DATETIME" + ")";

    /**
     * sid is the primary key. getAllSensors and getSensors read by position: 0 sid, 1 name, 2
     * hostname, 3 event_count, 4 created_at.
     */
    private static final String CREATE_TABLE_SENSOR = "CREATE TABLE "
            + TABLE_SENSOR
            + "("
            + KEY_SENSOR_SID + " INTEGER PRIMARY KEY,"
            + KEY_SENSOR_NAME + " TEXT,"
            + KEY_SENSOR_HOSTNAME + " TEXT,"
            + KEY_SENSOR_EVENT_COUNT + " INTEGER,"
            + KEY_CREATED_AT + " DATETIME" + ")";

    /**
     * sig_id is the primary key. The signature readers use indexes 0 to 8 in exactly this order,
     * ending with created_at at 8.
     */
    private static final String CREATE_TABLE_SIGNATURE = "CREATE TABLE "
            + TABLE_SIGNATURE
            + "("
            + KEY_SIGNATURE_SIG_ID + " INTEGER PRIMARY KEY,"
            + KEY_SIGNATURE_SIG_CLASS_ID + " INTEGER,"
            + KEY_SIGNATURE_SIG_NAME + " TEXT,"
            + KEY_SIGNATURE_SIG_PRIORITY + " INTEGER,"
            + KEY_SIGNATURE_SIG_REV + " INTEGER,"
            + KEY_SIGNATURE_SIG_SID + " INTEGER,"
            + KEY_SIGNATURE_SIG_GID + " INTEGER,"
            + KEY_SIGNATURE_EVENTS_COUNT + " INTEGER,"
            + KEY_CREATED_AT + " DATETIME" + ")";

    /**
     * Only id, name and created_at. getSig_class_name is the only reader and selects the first two
     * by name.
     */
    private static final String CREATE_TABLE_SIG_CLASS = "CREATE TABLE "
            + TABLE_SIG_CLASS
            + "("
            + KEY_SIG_CLASS_ID + " INTEGER PRIMARY KEY,"
            + KEY_SIG_CLASS_NAME + " TEXT,"
            + KEY_CREATED_AT + " DATETIME" + ")";

    /**
     * The first twelve columns repeat the events layout in the same order, so the favorites
     * readers use the same indexes 0 to 11. user_id, at 12, and local_id, at 13, are not copied
     * into the EventModel.
     */
    private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE "
            + TABLE_FAVORITES
            + "("
            + KEY_EVENT_ID + " INTEGER,"
            + KEY_EVENT_IP_SRC + " TEXT,"
            + KEY_EVENT_IP_DST + " TEXT,"
            + KEY_EVENT_SIGNATURE + " INTEGER,"
            + KEY_EVENT_SIGNATURE_NAME + " TEXT,"
            + KEY_EVENT_PRIORITY + " INTEGER,"
            + KEY_EVENT_CLASSIFICATION_ID + " INTEGER,"
            + KEY_EVENT_TIMESTAMP + " TEXT,"
            + KEY_EVENT_NUMBER_OF + " INTEGER,"
            + KEY_CREATED_AT + " DATETIME,"
            + KEY_EVENT_SID + " INTEGER,"
            + KEY_EVENT_CID + " INTEGER,"
            + KEY_FAVORITES_USER_ID + " INTEGER,"
            + "local_id" + " INTEGER PRIMARY KEY" +")";

    /**
     * Nothing is opened here. The file is created or upgraded on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG, "Database creating...");
        // Runs when the database file doesn't exist yet, and again at the end of onUpgrade. No
        // table refers to another through a foreign key, so the order of these statements has no
        // effect on SQLite.
        db.execSQL(CREATE_TABLE_SIG_CLASS);
        db.execSQL(CREATE_TABLE_CLASS);
        db.execSQL(CREATE_TABLE_SENSOR);
        db.execSQL(CREATE_TABLE_SIGNATURE);
        db.execSQL(CREATE_TABLE_FAVORITES);
        db.execSQL(CREATE_TABLE_EVENT);
        Log.d(LOG, "Database created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d(LOG, "Database updating... (from: " + oldVersion + "  to: "
                + newVersion);
        // Drops all six tables whatever the two version numbers are. IF EXISTS keeps a drop from
        // failing for a table the older file never had. onCreate then rebuilds the tables empty,
        // so data comes back only through later add or sync calls.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SIG_CLASS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLASS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SENSOR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SIGNATURE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
        Log.d(LOG, "All data deleted...");
        onCreate(db);
    }

    // ------------------------ SIGNATURE table methods ----------------

    public void addSignature(SignatureModel sig) {
        // Plain insert. If the sig_id is already stored, the primary key stops the insert,
        // SQLiteDatabase.insert returns -1 and the old row stays. syncSignature is the method that
        // overwrites existing rows.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SIGNATURE_SIG_ID, sig.getSig_id());
        values.put(KEY_SIGNATURE_SIG_CLASS_ID, sig.getSig_class_id());
        values.put(KEY_SIGNATURE_SIG_NAME, sig.getSig_name());
        values.put(KEY_SIGNATURE_SIG_PRIORITY, sig.getSig_priority());
        values.put(KEY_SIGNATURE_SIG_REV, sig.getSig_rev());
        values.put(KEY_SIGNATURE_SIG_SID, sig.getSig_sid());
        values.put(KEY_SIGNATURE_SIG_GID, sig.getSig_gid());
        values.put(KEY_SIGNATURE_EVENTS_COUNT, sig.getEvents_count());
        values.put(KEY_CREATED_AT, sig.getCreated_at());

        // Inserting Row
        assert db != null;
        db.insert(TABLE_SIGNATURE, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Upsert keyed on sig_id. Example: if sig 42 is stored, the update returns 1 and nothing is
     * inserted. If sig 43 is new, the update returns 0 and the same ContentValues are inserted.
     * The values are built before the database is opened and are reused for both steps.
     */
    public void syncSignature(SignatureModel sig) {
        ContentValues values = new ContentValues();
        values.put(KEY_SIGNATURE_SIG_ID, sig.getSig_id());
        values.put(KEY_SIGNATURE_SIG_CLASS_ID, sig.getSig_class_id());
        values.put(KEY_SIGNATURE_SIG_NAME, sig.getSig_name());
        values.put(KEY_SIGNATURE_SIG_PRIORITY, sig.getSig_priority());
        values.put(KEY_SIGNATURE_SIG_REV, sig.getSig_rev());
        values.put(KEY_SIGNATURE_SIG_SID, sig.getSig_sid());
        values.put(KEY_SIGNATURE_SIG_GID, sig.getSig_gid());
        values.put(KEY_SIGNATURE_EVENTS_COUNT, sig.getEvents_count());
        values.put(KEY_CREATED_AT, sig.getCreated_at());

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;

        int nRowsEffected = db.update( TABLE_SIGNATURE, values, KEY_SIGNATURE_SIG_ID + "=?", new String[]{String.valueOf(sig.getSig_id())});
        if (nRowsEffected == 0) {
            db.insert(TABLE_SIGNATURE, null, values);
        }
        db.close();
    }
    /*
     * get single signature
     */
    public SignatureModel getSignature(int id) {
        // The row must exist. With no match, moveToFirst leaves the cursor before the first row
        // and the first getString throws. Numbers are read as text and parsed, so each numeric
        // column must be non-NULL, or parseInt throws. Only the cursor is closed; the database
        // stays open.
        SQLiteDatabase db = this.getReadableDatabase();

        assert db != null;
        Cursor cursor = db.query(TABLE_SIGNATURE, new String[] {
                        KEY_SIGNATURE_SIG_ID, KEY_SIGNATURE_SIG_CLASS_ID,
                        KEY_SIGNATURE_SIG_NAME, KEY_SIGNATURE_SIG_PRIORITY,
                        KEY_SIGNATURE_SIG_REV, KEY_SIGNATURE_SIG_SID,
                        KEY_SIGNATURE_SIG_GID, KEY_SIGNATURE_EVENTS_COUNT,
                        KEY_CREATED_AT }, KEY_SIGNATURE_SIG_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        assert cursor != null;
        // Constructor arguments follow the column list of the query above, index 0 through 8.
        SignatureModel tmp = new SignatureModel(Integer.parseInt(cursor.getString(0)),
                Integer.parseInt(cursor.getString(1)), cursor.getString(2),
                Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor
                .getString(4)), Integer.parseInt(cursor.getString(5)),
                Integer.parseInt(cursor.getString(6)), Integer.parseInt(cursor
                .getString(7)), cursor.getString(8));
        cursor.close();
        return tmp;
    }

    /*
     * get all signatures
     */
    public List<SignatureModel> getAllSignatures() {
        // Returns every row in SQLite's own order, since there is no ORDER BY. An empty table
        // gives an empty list because moveToFirst is false and the loop never runs.
        List<SignatureModel> sigList = new ArrayList<SignatureModel>();
        String selectQuery = "SELECT  * FROM " + TABLE_SIGNATURE;

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                SignatureModel tmp = new SignatureModel();
                // Indexes follow CREATE_TABLE_SIGNATURE because the query is SELECT *. Adding or
                // moving a column there shifts every index here and in the three readers below.
                tmp.setSig_id(Integer.parseInt(cursor.getString(0)));
                tmp.setSig_class_id(Integer.parseInt(cursor.getString(1)));
                tmp.setSig_name(cursor.getString(2));
                tmp.setSig_priority(Integer.parseInt(cursor.getString(3)));
                tmp.setSig_rev(Integer.parseInt(cursor.getString(4)));
                tmp.setSig_sid(Integer.parseInt(cursor.getString(5)));
                tmp.setSig_gid(Integer.parseInt(cursor.getString(6)));
                tmp.setEvents_count(Integer.parseInt(cursor.getString(7)));
                tmp.setCreated_at(cursor.getString(8));
                sigList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sigList;
    }

    /*
     *  get signatures with names like
     */
    public List<SignatureModel> getSignatures(String name) {
        // The text gets % on both sides, so it matches anywhere in sig_name, and SQLite's LIKE
        // ignores ASCII case. Example: "scan" matches "Port SCAN detected". An empty name becomes
        // "%%" and matches every non-NULL name. A % or _ inside name acts as a wildcard.
        List<SignatureModel> sigList = new ArrayList<SignatureModel>();
        String selectQuery = "SELECT  * FROM " + TABLE_SIGNATURE
                + " WHERE " + KEY_SIGNATURE_SIG_NAME
                + " LIKE ?";

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + name + "%"});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                SignatureModel tmp = new SignatureModel();
                tmp.setSig_id(Integer.parseInt(cursor.getString(0)));
                tmp.setSig_class_id(Integer.parseInt(cursor.getString(1)));
                tmp.setSig_name(cursor.getString(2));
                tmp.setSig_priority(Integer.parseInt(cursor.getString(3)));
                tmp.setSig_rev(Integer.parseInt(cursor.getString(4)));
                tmp.setSig_sid(Integer.parseInt(cursor.getString(5)));
                tmp.setSig_gid(Integer.parseInt(cursor.getString(6)));
                tmp.setEvents_count(Integer.parseInt(cursor.getString(7)));
                tmp.setCreated_at(cursor.getString(8));
                sigList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sigList;
    }
    /*
     *  return only used signatures
     */
    public List<SignatureModel> getAllUSignatures() {
        // Keeps signatures whose events_count is above zero. A NULL count makes the comparison
        // unknown, so those rows are left out too.
        List<SignatureModel> sigList = new ArrayList<SignatureModel>();
        String selectQuery = "SELECT  * FROM " + TABLE_SIGNATURE
                + " WHERE " + KEY_SIGNATURE_EVENTS_COUNT + "> 0";

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                SignatureModel tmp = new SignatureModel();
                tmp.setSig_id(Integer.parseInt(cursor.getString(0)));
                tmp.setSig_class_id(Integer.parseInt(cursor.getString(1)));
                tmp.setSig_name(cursor.getString(2));
                tmp.setSig_priority(Integer.parseInt(cursor.getString(3)));
                tmp.setSig_rev(Integer.parseInt(cursor.getString(4)));
                tmp.setSig_sid(Integer.parseInt(cursor.getString(5)));
                tmp.setSig_gid(Integer.parseInt(cursor.getString(6)));
                tmp.setEvents_count(Integer.parseInt(cursor.getString(7)));
                tmp.setCreated_at(cursor.getString(8));
                sigList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sigList;
    }
    /*
     *  get only used signatures with names like
     */
    public List<SignatureModel> getUSignatures(String name) {
        // Both filters must hold. Example: "scan" returns a matching signature whose count is 3
        // but not one whose count is 0.
        List<SignatureModel> sigList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_SIGNATURE
                + " WHERE " + KEY_SIGNATURE_EVENTS_COUNT + "> 0 "
                + "AND " + KEY_SIGNATURE_SIG_NAME
                + " LIKE ?";

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + name + "%"});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                SignatureModel tmp = new SignatureModel();
                tmp.setSig_id(Integer.parseInt(cursor.getString(0)));
                tmp.setSig_class_id(Integer.parseInt(cursor.getString(1)));
                tmp.setSig_name(cursor.getString(2));
                tmp.setSig_priority(Integer.parseInt(cursor.getString(3)));
                tmp.setSig_rev(Integer.parseInt(cursor.getString(4)));
                tmp.setSig_sid(Integer.parseInt(cursor.getString(5)));
                tmp.setSig_gid(Integer.parseInt(cursor.getString(6)));
                tmp.setEvents_count(Integer.parseInt(cursor.getString(7)));
                tmp.setCreated_at(cursor.getString(8));
                sigList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sigList;
    }

    // ------------------------ SIG_CLASS table methods ----------------

    public void addSig_class(Sig_classModel sig) {
        // Plain insert. A sig_class_id already stored makes insert return -1 and keeps the old
        // row.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SIG_CLASS_ID, sig.getSig_class_id());
        values.put(KEY_SIG_CLASS_NAME, sig.getSig_class_name());
        values.put(KEY_CREATED_AT, sig.getCreated_at());

        // Inserting Row
        assert db != null;
        db.insert(TABLE_SIG_CLASS, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Same update-then-insert upsert as syncSignature, keyed on sig_class_id.
     */
    public void syncSig_class(Sig_classModel sig) {
        ContentValues values = new ContentValues();
        values.put(KEY_SIG_CLASS_ID, sig.getSig_class_id());
        values.put(KEY_SIG_CLASS_NAME, sig.getSig_class_name());
        values.put(KEY_CREATED_AT, sig.getCreated_at());

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        int nRowsEffected = db.update( TABLE_SIG_CLASS, values, KEY_SIG_CLASS_ID + "=?", new String[]{String.valueOf(sig.getSig_class_id())});
        if (nRowsEffected == 0) {
            db.insert(TABLE_SIG_CLASS, null, values);
        }
        db.close();
    }

    /*
     * get class name
     */
    public String getSig_class_name(int id) {
        // 0 is answered without a query. For any other id, a missing row gives the same fallback.
        if (id == 0) {
            return "NOT DEFINED";
        }
        else {
            SQLiteDatabase db = this.getReadableDatabase();

            assert db != null;
            Cursor cursor = db
                    .query(TABLE_SIG_CLASS, new String[]{KEY_SIG_CLASS_ID,
                                    KEY_SIG_CLASS_NAME}, KEY_SIG_CLASS_ID + "=?",
                            new String[]{String.valueOf(id)}, null, null, null,
                            null);

            String name = "NOT DEFINED";
            if (cursor != null) {
                if (cursor.moveToFirst())
                    name = cursor.getString(1);
                cursor.close();
            }
            return name;
        }
    }

    // ------------------------ TABLE SENSOR methods ----------------

    public void addSensor(SensorModel tmp) {
        // Plain insert. A sid already stored makes insert return -1 and leaves the stored sensor
        // unchanged.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SENSOR_SID, tmp.getSid());
        values.put(KEY_SENSOR_NAME, tmp.getName());
        values.put(KEY_SENSOR_HOSTNAME, tmp.getHostname());
        values.put(KEY_SENSOR_EVENT_COUNT, tmp.getEvents_count());
        values.put(KEY_CREATED_AT, tmp.getCreated_at());

        // Inserting Row
        assert db != null;
        db.insert(TABLE_SENSOR, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Upsert keyed on sid. The update count is logged before the insert decision, so the log shows
     * 0 for a new sensor and 1 for an existing one.
     */
    public void syncSensor(SensorModel tmp) {
        ContentValues values = new ContentValues();
        values.put(KEY_SENSOR_SID, tmp.getSid());
        values.put(KEY_SENSOR_NAME, tmp.getName());
        values.put(KEY_SENSOR_HOSTNAME, tmp.getHostname());
        values.put(KEY_SENSOR_EVENT_COUNT, tmp.getEvents_count());
        values.put(KEY_CREATED_AT, tmp.getCreated_at());

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        int nRowsEffected = db.update( TABLE_SENSOR, values, KEY_SENSOR_SID + "=?", new String[]{String.valueOf(tmp.getSid())});
        Log.d("Error: ",""+nRowsEffected);
        if (nRowsEffected == 0) {
            db.insert(TABLE_SENSOR, null, values);
        }
        db.close();
    }
    /*
     * get single sensor
     */
    public SensorModel getSensor(int id) {
        // The sid must exist, for the same reason as in getSignature. event_count must be non-NULL
        // for parseInt.
        SQLiteDatabase db = this.getReadableDatabase();

        assert db != null;
        Cursor cursor = db.query(TABLE_SENSOR, new String[] {
                        KEY_SENSOR_SID, KEY_SENSOR_NAME, KEY_SENSOR_HOSTNAME,
                        KEY_SENSOR_EVENT_COUNT, KEY_CREATED_AT }, KEY_SENSOR_SID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        assert cursor != null;
        // Arguments follow the projection order: sid, name, hostname, event_count, created_at.
        SensorModel tmp = new SensorModel(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getString(2), Integer.parseInt(cursor
                .getString(3)), cursor.getString(4));
        cursor.close();
        return tmp;

    }

    /*
     * get all sensors
     */
    public List<SensorModel> getAllSensors() {
        // Returns all sensors in storage order. An empty table gives an empty list.
        List<SensorModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_SENSOR;

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                SensorModel tmp = new SensorModel();
                tmp.setSid(Integer.parseInt(cursor.getString(0)));
                tmp.setName(cursor.getString(1));
                tmp.setHostname(cursor.getString(2));
                tmp.setEvents_count(Integer.parseInt(cursor.getString(3)));
                tmp.setCreated_at(cursor.getString(4));
                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }

    /*
     * get all sensors with names like
     */
    public List<SensorModel> getSensors(String name) {
        // The same %name% pattern is bound to both placeholders, so a sensor matches if either
        // field contains the text. Example: "db" matches name "db-1" or hostname "core-db.local".
        List<SensorModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_SENSOR
                + " WHERE (" + KEY_SENSOR_NAME
                + " LIKE ?) OR (" + KEY_SENSOR_HOSTNAME
                + " LIKE ?)";
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + name + "%", "%" + name + "%"});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                SensorModel tmp = new SensorModel();
                tmp.setSid(Integer.parseInt(cursor.getString(0)));
                tmp.setName(cursor.getString(1));
                tmp.setHostname(cursor.getString(2));
                tmp.setEvents_count(Integer.parseInt(cursor.getString(3)));
                tmp.setCreated_at(cursor.getString(4));
                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }

    /*
     * updating sensor
     */
    public Boolean updateSensor(String id, String name) {
        // Renames one sensor and stamps created_at with the current local time, which raises
        // MAX(created_at) for the sensor table. id is bound as text, and the INTEGER affinity of
        // sid makes numeric text compare as a number. The method returns false only when a
        // constraint exception is raised. An id that matches no row still returns true, because
        // execSQL reports no row count.
        SQLiteDatabase db = this.getWritableDatabase();
        String sqlQuery;
        try {
            assert db != null;
            sqlQuery = "UPDATE " + TABLE_SENSOR + " SET " + KEY_SENSOR_NAME + "=?"
                    + " , " + KEY_CREATED_AT + " = ?"
                    + " WHERE " + KEY_SENSOR_SID + "=?";
            db.execSQL(sqlQuery, new Object[]{name, getDateTime(), id});
            db.close();
        }catch (SQLiteConstraintException e){
            Log.d("DATABASE", "failure with update,", e);
            return false;
        }
        return true;
    }

    // ------------------------ TABLE CLASSIFICATIONS methods ----------------

    public void addClass(ClassModel tmp) {
        // Plain insert. An id already stored makes insert return -1 and keeps the existing
        // classification.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CLASS_ID, tmp.getId());
        values.put(KEY_CLASS_NAME, tmp.getName());
        values.put(KEY_CLASS_DESCRIPTION, tmp.getDescription());
        values.put(KEY_CLASS_LOCKED, tmp.getLocked());
        values.put(KEY_CLASS_EVENTS_COUNT, tmp.getEvents_count());
        values.put(KEY_CREATED_AT, tmp.getCreated_at());

        // Inserting Row
        assert db != null;
        db.insert(TABLE_CLASS, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Upsert keyed on the classification id. The update count is logged before the insert
     * decision.
     */
    public void syncClass(ClassModel tmp) {
        ContentValues values = new ContentValues();
        values.put(KEY_CLASS_ID, tmp.getId());
        values.put(KEY_CLASS_NAME, tmp.getName());
        values.put(KEY_CLASS_DESCRIPTION, tmp.getDescription());
        values.put(KEY_CLASS_LOCKED, tmp.getLocked());
        values.put(KEY_CLASS_EVENTS_COUNT, tmp.getEvents_count());
        values.put(KEY_CREATED_AT, tmp.getCreated_at());

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        int nRowsEffected = db.update( TABLE_CLASS, values, KEY_CLASS_ID + "=?", new String[]{String.valueOf(tmp.getId())});
        Log.d("Error: ",""+nRowsEffected);
        if (nRowsEffected == 0) {
            db.insert(TABLE_CLASS, null, values);
        }
        db.close();
    }
    /*
     * get single class
     */
    public ClassModel getClass(int id) {
        // The id must exist, and locked and events_count must be non-NULL, or the read throws.
        SQLiteDatabase db = this.getReadableDatabase();

        assert db != null;
        Cursor cursor = db.query(TABLE_CLASS, new String[] {KEY_CLASS_ID, KEY_CLASS_NAME,
                KEY_CLASS_DESCRIPTION, KEY_CLASS_LOCKED,
                KEY_CLASS_EVENTS_COUNT, KEY_CREATED_AT }, KEY_CLASS_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        assert cursor != null;
        // Arguments follow the projection: id, name, description, locked, events_count,
        // created_at.
        ClassModel tmp = new ClassModel(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getString(2), Integer.parseInt(cursor
                .getString(3)), Integer.parseInt(cursor.getString(4)), cursor.getString(5));
        cursor.close();
        return tmp;

    }

    /*
     * get all classes
     */
    public List<ClassModel> getAllClass() {
        // All classifications in storage order. An empty table gives an empty list.
        List<ClassModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_CLASS;

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ClassModel tmp = new ClassModel();
                tmp.setId(Integer.parseInt(cursor.getString(0)));
                tmp.setName(cursor.getString(1));
                tmp.setDescription(cursor.getString(2));
                tmp.setLocked(Integer.parseInt(cursor.getString(3)));
                tmp.setEvents_count(Integer.parseInt(cursor.getString(4)));
                tmp.setCreated_at(cursor.getString(5));
                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }
    /*
     * get all classes with names like
     */
    public List<ClassModel> getClass(String name) {
        // Overload of getClass(int). Only the name is searched, anywhere in the text. The
        // description is not searched.
        List<ClassModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_CLASS
                + " WHERE (" + KEY_CLASS_NAME
                + " LIKE ?)";
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + name + "%"});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ClassModel tmp = new ClassModel();
                tmp.setId(Integer.parseInt(cursor.getString(0)));
                tmp.setName(cursor.getString(1));
                tmp.setDescription(cursor.getString(2));
                tmp.setLocked(Integer.parseInt(cursor.getString(3)));
                tmp.setEvents_count(Integer.parseInt(cursor.getString(4)));
                tmp.setCreated_at(cursor.getString(5));
                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }
    /*
     * updating classification
     */
    public Boolean updateClass(String id, String name, String desc) {
        // Changes name and description, keeps the id, and sets created_at to now. The return value
        // means the same as in updateSensor: true unless a constraint exception occurred.
        SQLiteDatabase db = this.getWritableDatabase();
        String sqlQuery;
        try {
            assert db != null;
            sqlQuery = "UPDATE " + TABLE_CLASS + " SET " + KEY_CLASS_NAME + "=?"
                    + " , "+ KEY_CLASS_DESCRIPTION+"=? , " + KEY_CREATED_AT + " = ?"
                    + " WHERE " + KEY_CLASS_ID + "=?";
            db.execSQL(sqlQuery, new Object[]{name, desc, getDateTime(), id});
            db.close();
        }catch (SQLiteConstraintException e){
            Log.d("DATABASE", "failure with update,", e);
            return false;
        }
        return true;
    }
    /*
     * deleting classification
     */
    public Boolean deleteClass(String id) {
        // Removes only the classification row. Events keep their classification_id, so afterwards
        // getClassN returns "NOT SET" for that id and getClassPos returns 0.
        SQLiteDatabase db = this.getWritableDatabase();
        String sqlQuery;
        try {
            assert db != null;
            sqlQuery = "DELETE FROM " + TABLE_CLASS + " WHERE " + KEY_CLASS_ID + "=?";
            db.execSQL(sqlQuery, new Object[]{id});
            db.close();
        }catch (SQLiteConstraintException e){
            Log.d("DATABASE", "failure with delete,", e);
            return false;
        }
        return true;
    }

    /*
     * getting classifications list
     */

    public List<String> getClassLabels(){
        // Index 0 is a placeholder, so the name from the nth row, counting from 1, lands at index
        // n. Example: rows with ids 3, 7 and 9 give [placeholder, name3, name7, name9].
        // getClassPos counts over the same unordered SELECT * to return that index.
        List<String> labels = new ArrayList<>();
        labels.add("Select from list");
        String selectQuery = "SELECT  * FROM " + TABLE_CLASS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Index 1 is the name column in CREATE_TABLE_CLASS.
                labels.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        cursor.close();
        // Unlike most readers here, this one also closes the database.
        db.close();

        return labels;
    }
    /*
     * getting class name
     */
    public String getClassN(int id){
        // Looks up the name by scanning every row and comparing the id column, not with a WHERE
        // clause. The first row whose id matches wins.
        String selectQuery = "SELECT  * FROM " + TABLE_CLASS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows
        if(id==0){
            cursor.close();
            db.close();
            return "NOT SET";
        }
        else {
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(0) == id) {
                        String name = cursor.getString(1);
                        cursor.close();
                        db.close();
                        return name;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

            return "NOT SET";
        }
    }

    /**
     * Returns the index of the class in the getClassLabels list. In the example there,
     * getClassPos(7) walks ids 3 then 7 and returns 2. A missing id returns 0, the placeholder's
     * index.
     */
    public int getClassPos(int id){
        String selectQuery = "SELECT  * FROM " + TABLE_CLASS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows
        int counter=1;
        if (cursor.moveToFirst()) {
            do {
                if(cursor.getInt(0) == id){
                    cursor.close();
                    db.close();
                    return counter;
                }
                counter++;
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return 0;

    }

    // ------------------------ EVENTS table methods ----------------

    public void addEvent(EventModel tmp) {
        // event_id is not unique in this table, so adding the same event twice stores two rows
        // with different local_id values.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, tmp.getEvent_id());
        values.put(KEY_EVENT_IP_SRC, tmp.getIp_src());
        values.put(KEY_EVENT_IP_DST, tmp.getIp_dst());
        values.put(KEY_EVENT_SIGNATURE, tmp.getSignature());
        values.put(KEY_EVENT_SIGNATURE_NAME, tmp.getSignature_name());
        values.put(KEY_EVENT_PRIORITY, tmp.getPriority());
        values.put(KEY_EVENT_CLASSIFICATION_ID, tmp.getClassification_id());
        values.put(KEY_EVENT_TIMESTAMP, tmp.getTimestamp());
        values.put(KEY_EVENT_NUMBER_OF, tmp.getNumber_of_events());
        values.put(KEY_CREATED_AT, tmp.getCreated_at());
        values.put(KEY_EVENT_SID, tmp.getEvent_sid());
        values.put(KEY_EVENT_CID, tmp.getEvent_cid());

        // Inserting Row
        assert db != null;
        db.insert(TABLE_EVENT, null, values);
        db.close(); // Closing database connection
    }

    /**
     * The update touches every row with this event_id, so all copies from repeated addEvent calls
     * get the new values. An insert happens only when no row matched.
     */
    public void syncEvent(EventModel tmp) {
        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, tmp.getEvent_id());
        values.put(KEY_EVENT_IP_SRC, tmp.getIp_src());
        values.put(KEY_EVENT_IP_DST, tmp.getIp_dst());
        values.put(KEY_EVENT_SIGNATURE, tmp.getSignature());
        values.put(KEY_EVENT_SIGNATURE_NAME, tmp.getSignature_name());
        values.put(KEY_EVENT_PRIORITY, tmp.getPriority());
        values.put(KEY_EVENT_CLASSIFICATION_ID, tmp.getClassification_id());
        values.put(KEY_EVENT_TIMESTAMP, tmp.getTimestamp());
        values.put(KEY_EVENT_NUMBER_OF, tmp.getNumber_of_events());
        values.put(KEY_CREATED_AT, tmp.getCreated_at());
        values.put(KEY_EVENT_SID, tmp.getEvent_sid());
        values.put(KEY_EVENT_CID, tmp.getEvent_cid());

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        int nRowsEffected = db.update( TABLE_EVENT, values, KEY_EVENT_ID + "=?", new String[]{String.valueOf(tmp.getEvent_id())});
        Log.d("Error: ",""+nRowsEffected);
        if (nRowsEffected == 0) {
            db.insert(TABLE_EVENT, null, values);
        }
        db.close();
    }
    /*
     * get one event
     */
    public EventModel getEvent(int id) {
        // The event must exist. If several rows share the event_id, the first row SQLite returns
        // is used. Each numeric column must be non-NULL for parseInt.
        SQLiteDatabase db = this.getReadableDatabase();

        assert db != null;
        Cursor cursor = db.query(TABLE_EVENT, new String[] {KEY_EVENT_ID, KEY_EVENT_IP_SRC,
                KEY_EVENT_IP_DST, KEY_EVENT_SIGNATURE,
                KEY_EVENT_SIGNATURE_NAME, KEY_EVENT_PRIORITY,
                KEY_EVENT_CLASSIFICATION_ID, KEY_EVENT_TIMESTAMP,
                KEY_EVENT_NUMBER_OF, KEY_CREATED_AT, KEY_EVENT_SID, KEY_EVENT_CID },
                KEY_EVENT_ID + "=?",
                new String[] { String.valueOf(id)}, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        assert cursor != null;
        EventModel tmp = new EventModel(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getString(2), Integer.parseInt(cursor
                .getString(3)), cursor.getString(4), Integer.parseInt(cursor
                .getString(5)), Integer.parseInt(cursor
                .getString(6)), cursor.getString(7), Integer.parseInt(cursor
                .getString(8)), cursor.getString(9), Integer.parseInt(cursor
                .getString(10)), Integer.parseInt(cursor
                .getString(11)));
        cursor.close();
        return tmp;
    }

    /*
     * get all events with classification
     */

    public List<EventModel> getAllEvents() {
        // Lists classified events, newest created_at first. The INTEGER affinity of
        // classification_id turns the text '0' into 0 for the comparison. A row whose
        // classification_id is NULL appears neither here nor in getAllEventsC, because any
        // comparison with NULL is not true.
        List<EventModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_EVENT
                + " WHERE "+ KEY_EVENT_CLASSIFICATION_ID + " !='0' "
                + "ORDER BY "+ KEY_CREATED_AT+ " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                EventModel tmp = new EventModel();
                // Indexes follow CREATE_TABLE_EVENT through SELECT *. local_id, at 12, is not
                // read.
                tmp.setEvent_id(Integer.parseInt(cursor.getString(0)));
                tmp.setIp_src(cursor.getString(1));
                tmp.setIp_dst(cursor.getString(2));
                tmp.setSignature(Integer.parseInt(cursor.getString(3)));
                tmp.setSignature_name(cursor.getString(4));
                tmp.setPriority(Integer.parseInt(cursor.getString(5)));

                tmp.setClassification_id(Integer.parseInt(cursor.getString(6)));
                tmp.setTimestamp(cursor.getString(7));
                tmp.setNumber_of_events(Integer.parseInt(cursor.getString(8)));
                tmp.setCreated_at(cursor.getString(9));

                tmp.setEvent_sid(Integer.parseInt(cursor.getString(10)));
                tmp.setEvent_cid(Integer.parseInt(cursor.getString(11)));

                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }

    /*
     * get all events with no classification
     */

    public List<EventModel> getAllEventsC() {
        // Lists events still at classification 0, newest first. Together with getAllEvents it
        // covers every row whose classification_id is not NULL.
        List<EventModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_EVENT
                + " WHERE "+ KEY_EVENT_CLASSIFICATION_ID + " ='0' "
                + "ORDER BY "+ KEY_CREATED_AT+ " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                EventModel tmp = new EventModel();
                tmp.setEvent_id(Integer.parseInt(cursor.getString(0)));
                tmp.setIp_src(cursor.getString(1));
                tmp.setIp_dst(cursor.getString(2));
                tmp.setSignature(Integer.parseInt(cursor.getString(3)));
                tmp.setSignature_name(cursor.getString(4));
                tmp.setPriority(Integer.parseInt(cursor.getString(5)));

                tmp.setClassification_id(Integer.parseInt(cursor.getString(6)));
                tmp.setTimestamp(cursor.getString(7));
                tmp.setNumber_of_events(Integer.parseInt(cursor.getString(8)));
                tmp.setCreated_at(cursor.getString(9));

                tmp.setEvent_sid(Integer.parseInt(cursor.getString(10)));
                tmp.setEvent_cid(Integer.parseInt(cursor.getString(11)));

                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }

    /*
     * get all events like
     */
    public List<EventModel> getEvents(String name) {
        List<EventModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_EVENT
                + " WHERE "+ KEY_EVENT_CLASSIFICATION_ID + " !='0' and"
                + " (" + KEY_EVENT_TIMESTAMP+ " LIKE ?"
                + " OR " + KEY_EVENT_IP_SRC + " LIKE ?"
                + " OR " + KEY_EVENT_IP_DST + " LIKE ?"
                + " OR " + KEY_EVENT_SIGNATURE_NAME+ " LIKE ?) "
                + "ORDER BY "+ KEY_CREATED_AT+ " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        // The four patterns line up with the placeholders in query order: timestamp, ip_src,
        // ip_dst, signature_name.
        Cursor cursor = db.rawQuery(selectQuery,
                new String[]{"%" + name + "%", name + "%", name + "%", "%" + name + "%"});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                EventModel tmp = new EventModel();
                tmp.setEvent_id(Integer.parseInt(cursor.getString(0)));
                tmp.setIp_src(cursor.getString(1));
                tmp.setIp_dst(cursor.getString(2));
                tmp.setSignature(Integer.parseInt(cursor.getString(3)));
                tmp.setSignature_name(cursor.getString(4));
                tmp.setPriority(Integer.parseInt(cursor.getString(5)));

                tmp.setClassification_id(Integer.parseInt(cursor.getString(6)));
                tmp.setTimestamp(cursor.getString(7));
                tmp.setNumber_of_events(Integer.parseInt(cursor.getString(8)));
                tmp.setCreated_at(cursor.getString(9));

                tmp.setEvent_sid(Integer.parseInt(cursor.getString(10)));
                tmp.setEvent_cid(Integer.parseInt(cursor.getString(11)));

                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }

    /*
     * get all events like with no classification
     */
    public List<EventModel> getEventsC(String name) {
        // Same search as getEvents but limited to events still at classification 0, newest first.
        List<EventModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_EVENT
                + " WHERE "+ KEY_EVENT_CLASSIFICATION_ID + " ='0' and"
                + " ("+ KEY_EVENT_TIMESTAMP+ " LIKE ?"
                + " OR " + KEY_EVENT_IP_SRC + " LIKE ?"
                + " OR " + KEY_EVENT_IP_DST + " LIKE ?"
                + " OR " + KEY_EVENT_SIGNATURE_NAME+ " LIKE ?) "
                + "ORDER BY "+ KEY_CREATED_AT+ " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery,
                new String[]{"%" + name + "%", name + "%", name + "%", "%" + name + "%"});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                EventModel tmp = new EventModel();
                tmp.setEvent_id(Integer.parseInt(cursor.getString(0)));
                tmp.setIp_src(cursor.getString(1));
                tmp.setIp_dst(cursor.getString(2));
                tmp.setSignature(Integer.parseInt(cursor.getString(3)));
                tmp.setSignature_name(cursor.getString(4));
                tmp.setPriority(Integer.parseInt(cursor.getString(5)));

                tmp.setClassification_id(Integer.parseInt(cursor.getString(6)));
                tmp.setTimestamp(cursor.getString(7));
                tmp.setNumber_of_events(Integer.parseInt(cursor.getString(8)));
                tmp.setCreated_at(cursor.getString(9));

                tmp.setEvent_sid(Integer.parseInt(cursor.getString(10)));
                tmp.setEvent_cid(Integer.parseInt(cursor.getString(11)));

                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }

    /*
     * classify similar events
     */
    public Boolean classEventAll(String ip_src, String ip_dst, String sig,
                                 String class_id, String old_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sqlQuery;
        try {
            assert db != null;
            sqlQuery = "UPDATE " + TABLE_EVENT + " SET " + KEY_EVENT_CLASSIFICATION_ID + "=?"
                    + " , " + KEY_CREATED_AT+ " = ?"
                    + " WHERE " + KEY_EVENT_IP_SRC + "= ? AND "
                    + KEY_EVENT_IP_DST + "=? AND " + KEY_EVENT_SIGNATURE + "=?"
                    +" AND "+ KEY_EVENT_CLASSIFICATION_ID +" = ?";

            // Bound values must line up with the six placeholders: the new class, the timestamp,
            // then the four WHERE values.
            db.execSQL(sqlQuery, new Object[]{class_id, getDateTime(), ip_src, ip_dst, sig, old_id});
            db.close();
        }catch (SQLiteConstraintException e){
            Log.d("DATABASE", "failure with update,", e);
            return false;
        }
        return true;
    }

    // ------------------------ FAVORITES table methods ----------------

    /*
     * creating new favorite event
     */
    public void addFavEvent(EventModel tmp, String user_id) {
        // Copies all twelve event fields and adds user_id. Nothing checks for an existing favorite
        // here; checkFavEvent answers that. Repeated calls store duplicate rows with distinct
        // local_id values. user_id arrives as text and is stored in an INTEGER column, where
        // numeric text becomes a number.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, tmp.getEvent_id());
        values.put(KEY_EVENT_IP_SRC, tmp.getIp_src());
        values.put(KEY_EVENT_IP_DST, tmp.getIp_dst());
        values.put(KEY_EVENT_SIGNATURE, tmp.getSignature());
        values.put(KEY_EVENT_SIGNATURE_NAME, tmp.getSignature_name());
        values.put(KEY_EVENT_PRIORITY, tmp.getPriority());
        values.put(KEY_EVENT_CLASSIFICATION_ID, tmp.getClassification_id());
        values.put(KEY_EVENT_TIMESTAMP, tmp.getTimestamp());
        values.put(KEY_EVENT_NUMBER_OF, tmp.getNumber_of_events());
        values.put(KEY_CREATED_AT, tmp.getCreated_at());
        values.put(KEY_EVENT_SID, tmp.getEvent_sid());
        values.put(KEY_EVENT_CID, tmp.getEvent_cid());
        values.put(KEY_FAVORITES_USER_ID, user_id);

        // Inserting Row
        assert db != null;
        db.insert(TABLE_FAVORITES, null, values);
        db.close();
    }

    /*
     * get favorite event by id
     */
    public EventModel getFavEvent(String id, String user_id) {
        // Finds the favorite by event_id and user, while checkFavEvent and deleteFavEvent use
        // event_sid, event_cid and user. The row must exist, or the first getString throws. The
        // thirteenth column, user_id, is selected but not used.
        SQLiteDatabase db = this.getReadableDatabase();

        assert db != null;
        Cursor cursor = db.query(TABLE_FAVORITES, new String[] {KEY_EVENT_ID, KEY_EVENT_IP_SRC,
                        KEY_EVENT_IP_DST, KEY_EVENT_SIGNATURE,
                        KEY_EVENT_SIGNATURE_NAME, KEY_EVENT_PRIORITY,
                        KEY_EVENT_CLASSIFICATION_ID, KEY_EVENT_TIMESTAMP,
                        KEY_EVENT_NUMBER_OF, KEY_CREATED_AT, KEY_EVENT_SID, KEY_EVENT_CID, KEY_FAVORITES_USER_ID},
                KEY_EVENT_ID + "=? and "+ KEY_FAVORITES_USER_ID + "=? ",
                new String[] { id, user_id}, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        assert cursor != null;
        EventModel tmp = new EventModel(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getString(2), Integer.parseInt(cursor
                .getString(3)), cursor.getString(4), Integer.parseInt(cursor
                .getString(5)), Integer.parseInt(cursor
                .getString(6)), cursor.getString(7), Integer.parseInt(cursor
                .getString(8)), cursor.getString(9), Integer.parseInt(cursor
                .getString(10)), Integer.parseInt(cursor
                .getString(11)));
        cursor.close();
        return tmp;
    }

    /*
     * deleting favorite
     */
    public Boolean deleteFavEvent(String sid, String cid, String user_id) {
        // Deletes every favorites row for this sid, cid and user, duplicates included. Returns
        // true even when nothing matched, because execSQL gives no row count.
        SQLiteDatabase db = this.getWritableDatabase();
        String sqlQuery;
        try {
            assert db != null;
            sqlQuery = "DELETE FROM " + TABLE_FAVORITES + " WHERE "+
                    KEY_EVENT_SID + "=? AND "+
                    KEY_EVENT_CID + "=? AND "+
                    KEY_FAVORITES_USER_ID + "=?";
            db.execSQL(sqlQuery, new Object[]{sid, cid, user_id});
            db.close();
        }catch (SQLiteConstraintException e){
            Log.d("DATABASE", "failure with delete,", e);
            return false;
        }
        return true;
    }
    /*
     * get all favorites
     */

    public List<EventModel> getFavEvents(String user_id) {
        // One user's favorites, newest created_at first.
        List<EventModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_FAVORITES
                + " WHERE " + KEY_FAVORITES_USER_ID + " = ?"
                + " ORDER BY " + KEY_CREATED_AT + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        // user_id is already a String. String.valueOf gives back its text, or the text "null" when
        // it is null.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(user_id)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                EventModel tmp = new EventModel();
                // Favorites share the event column order for indexes 0 to 11, so this mapping
                // matches the event readers.
                tmp.setEvent_id(Integer.parseInt(cursor.getString(0)));
                tmp.setIp_src(cursor.getString(1));
                tmp.setIp_dst(cursor.getString(2));
                tmp.setSignature(Integer.parseInt(cursor.getString(3)));
                tmp.setSignature_name(cursor.getString(4));
                tmp.setPriority(Integer.parseInt(cursor.getString(5)));

                tmp.setClassification_id(Integer.parseInt(cursor.getString(6)));
                tmp.setTimestamp(cursor.getString(7));
                tmp.setNumber_of_events(Integer.parseInt(cursor.getString(8)));
                tmp.setCreated_at(cursor.getString(9));

                tmp.setEvent_sid(Integer.parseInt(cursor.getString(10)));
                tmp.setEvent_cid(Integer.parseInt(cursor.getString(11)));

                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }

    /*
     * get all favorites events like
     */
    public List<EventModel> getFavEvents(String name, String user_id) {
        // The parentheses apply the user filter to all four LIKE alternatives. Matching is the
        // same as in getEvents: anywhere in timestamp and signature name, IP prefix only. ORDER BY
        // has no DESC, so this list runs oldest first, unlike getFavEvents(user_id).
        List<EventModel> tmpList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_FAVORITES
                + " WHERE ("+ KEY_EVENT_TIMESTAMP+ " LIKE ?"
                + " OR " + KEY_EVENT_IP_SRC + " LIKE ?"
                + " OR " + KEY_EVENT_IP_DST + " LIKE ?"
                + " OR " + KEY_EVENT_SIGNATURE_NAME+ " LIKE ?)"
                + " AND (" + KEY_FAVORITES_USER_ID + " = ?) "
                + "ORDER BY "+ KEY_CREATED_AT;

        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        Cursor cursor = db.rawQuery(selectQuery,
                new String[]{"%" + name + "%", name + "%", name + "%", "%" + name + "%", String.valueOf(user_id)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                EventModel tmp = new EventModel();
                tmp.setEvent_id(Integer.parseInt(cursor.getString(0)));
                tmp.setIp_src(cursor.getString(1));
                tmp.setIp_dst(cursor.getString(2));
                tmp.setSignature(Integer.parseInt(cursor.getString(3)));
                tmp.setSignature_name(cursor.getString(4));
                tmp.setPriority(Integer.parseInt(cursor.getString(5)));

                tmp.setClassification_id(Integer.parseInt(cursor.getString(6)));
                tmp.setTimestamp(cursor.getString(7));
                tmp.setNumber_of_events(Integer.parseInt(cursor.getString(8)));
                tmp.setCreated_at(cursor.getString(9));

                tmp.setEvent_sid(Integer.parseInt(cursor.getString(10)));
                tmp.setEvent_cid(Integer.parseInt(cursor.getString(11)));

                tmpList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tmpList;
    }
    /*
     * checking if favorite event exists
     */
    public Boolean checkFavEvent(String sid, String cid, String user_id) {
        // True when at least one row matches, so duplicates still count as one yes. Only the
        // cursor is closed.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_FAVORITES, new String[] {KEY_EVENT_SID, KEY_EVENT_CID, KEY_FAVORITES_USER_ID },
                KEY_EVENT_SID + "=? and "+ KEY_EVENT_CID + "=? and "+ KEY_FAVORITES_USER_ID +"=? ",
                new String[] { sid,cid,user_id}, null, null, null, null);

        int cnt = cursor.getCount();
        cursor.close();
        return cnt != 0;
    }
    // closing database
    public void closeDB() {
        // getReadableDatabase opens the database if it is closed, so this call may open it only to
        // close it again.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
    /**
     * get datetime
     * */
    private String getDateTime() {
        // Zero-padded fields with the largest unit first make string order equal time order. ORDER
        // BY and MAX over the text created_at columns depend on that, and on ASCII digits in any locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * name goes into the SQL as a table name, because a bound parameter can't stand for a table
     * name. Pass one of the table names above. The count comes from loading every row into the
     * cursor, which gives the same number as COUNT(*).
     */
    public int getCount(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        assert db != null;
        Cursor c = db.rawQuery("SELECT * FROM "+ name, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    public String getLastUpdate(String name) {
        // This default is kept when the cursor is null, has no first row, or the table is empty
        // (MAX over no rows gives NULL).
        String last_mod="2000-01-01 12:00:00";
        SQLiteDatabase db = this.getReadableDatabase();
        assert db != null;
        // MAX compares created_at as text, which gives the latest time only while every stored
        // value uses the layout that getDateTime writes. Values copied in from models by add and
        // sync need the same format. As in getCount, name is placed into the SQL text.
        Cursor c = db.rawQuery("SELECT MAX(created_at) AS LAST_UP FROM "+ name, null);
        if (c != null ) {
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    last_mod = c.getString(0);
                }
            }
            finally{
                c.close();
            }
        }
        Log.d("SYNC_TASK",name +" <-> "+ last_mod);
        return last_mod;
    }
     /*
     * delete all data
     */
    public void deleteAll(String name) {
        // Removes every row but keeps the table, so later inserts work at once. Once a table is
        // emptied, getLastUpdate returns its default again and getCount returns 0.
        SQLiteDatabase db = this.getWritableDatabase();
        assert db != null;
        db.execSQL("DELETE FROM "+ name +";");
        db.close();
    }
}
