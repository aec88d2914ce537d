/*
 * Stores speed-test results in SQLite, in the single table "tests" of "speedtest.db" at schema
 * version 1. A caller runs open() before any query or write and close() afterwards. insertData,
 * updateData and deleteData report failure when the database is missing, closed or read-only. Each
 * row holds its measurements as text columns and packs eleven further fields into the ip column,
 * joined by ';'. getEntryByPosition splits that column back apart, fills in defaults for absent
 * fields and builds a ScoresListItem. The *_KEY constants name the columns, and the *_COLUMN
 * constants give their cursor positions.
 */
package testinternet.speedtest.internetspeed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DbAdapter {
    public static final String ID_KEY = "id";
    /**
     * Each *_COLUMN is the previous one plus 1, and the chain must match the order of the cols
     * array in getAllEntries, because getEntryByPosition reads by position.
     */
    public static final int ID_COLUMN = 0;
    public static final String ID_OPTIONS = "INTEGER PRIMARY KEY AUTOINCREMENT";

    public static final String ID_SERVER_KEY = "id_server";
    public static final int ID_SERVER_COLUMN = ID_COLUMN + 1;
    public static final String ID_SERVER_OPTIONS = "INTEGER DEFAULT 0";

    public static final String DOWNLOAD_KEY = "download";
    public static final int DOWNLOAD_COLUMN = ID_SERVER_COLUMN + 1;
    /**
     * SQLite's affinity rules give the declared type "STRING" NUMERIC affinity. Text such as
     * "12.5" is therefore stored as a number, which is what lets getDouble and getInt read it
     * back.
     */
    public static final String DOWNLOAD_OPTIONS = "STRING NOT NULL";

    public static final String UPLOAD_KEY = "upload";
    public static final int UPLOAD_COLUMN = DOWNLOAD_COLUMN + 1;
    public static final String UPLOAD_OPTIONS = "STRING NOT NULL";

    public static final String LATENCY_KEY = "latency";
    public static final int LATENCY_COLUMN = UPLOAD_COLUMN + 1;
    public static final String LATENCY_OPTIONS = "STRING NOT NULL";

    public static final String DT_KEY = "dt";
    public static final int DT_COLUMN = LATENCY_COLUMN + 1;
    public static final String DT_OPTIONS = "STRING NOT NULL";

    public static final String DC_KEY = "dc";
    public static final int DC_COLUMN = DT_COLUMN + 1;
    public static final String DC_OPTIONS = "STRING NOT NULL";

    public static final String UT_KEY = "ut";
    public static final int UT_COLUMN = DC_COLUMN + 1;
    public static final String UT_OPTIONS = "STRING NOT NULL";

    public static final String UC_KEY = "uc";
    public static final int UC_COLUMN = UT_COLUMN + 1;
    public static final String UC_OPTIONS = "STRING NOT NULL";

    public static final String LT_KEY = "lt";
    public static final int LT_COLUMN = UC_COLUMN + 1;
    public static final String LT_OPTIONS = "STRING NOT NULL";

    public static final String TIME_KEY = "time";
    public static final int TIME_COLUMN = LT_COLUMN + 1;
    public static final String TIME_OPTIONS = "STRING NOT NULL";

    public static final String TYPE_KEY = "type";
    public static final int TYPE_COLUMN = TIME_COLUMN + 1;
    public static final String TYPE_OPTIONS = "STRING NOT NULL";

    public static final String NETWORK_KEY = "network";
    public static final int NETWORK_COLUMN = TYPE_COLUMN + 1;
    public static final String NETWORK_OPTIONS = "STRING NOT NULL";

    public static final String IP_KEY = "ip";
    public static final int IP_COLUMN = NETWORK_COLUMN + 1;
    public static final String IP_OPTIONS = "STRING NOT NULL";

    public static final String HASH_KEY = "hash";
    public static final int HASH_COLUMN = IP_COLUMN + 1;
    public static final String HASH_OPTIONS = "STRING NOT NULL";

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context;

    public DbAdapter(Context context) {
        this.context = context;
    }

    public DbAdapter open() {
        // A new helper is made on every call, and an already open database is closed first so
        // reopening does not leave it open. If a writable database cannot be had, the readable
        // fallback makes every write below return failure.
        dbHelper = new DatabaseHelper(context, "speedtest.db", null, 1);
        if (database != null && database.isOpen())
            database.close();
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
            database = dbHelper.getReadableDatabase();
        }
        return this;
    }

    public void close() {
        if (dbHelper != null)
            dbHelper.close();
        if (database != null && database.isOpen())
            database.close();
    }

    public int count() {
        // Count(*) always yields exactly one row, so moveToFirst lands on the count, which is 0
        // for an empty table. The database must already be open.
        Cursor cur = database.rawQuery("SELECT Count(*) FROM tests", null);
        int count = 0;
        if (cur != null && !cur.isClosed()) {
            cur.moveToFirst();
            count = cur.getInt(0);
            cur.close();
        }
        return count;
    }

    /**
     * The id is left to AUTOINCREMENT, and hash is always stored as an empty string.
     */
    public long insertData(String id_server, String download, String upload, String latency, String dt, String dc, String ut, String uc, String lt, String time, String type, String network, String ip, String isp, String org, double lat, double lon, boolean socket, boolean interfaceMeasurement, String serverString, long dataReceived, long dataSent, String id_server_pl) {
        ContentValues values = new ContentValues();
        values.put(ID_SERVER_KEY, id_server);
        values.put(DOWNLOAD_KEY, download);
        values.put(UPLOAD_KEY, upload);
        values.put(LATENCY_KEY, latency);
        values.put(DT_KEY, dt);
        values.put(DC_KEY, dc);
        values.put(UT_KEY, ut);
        values.put(UC_KEY, uc);
        values.put(LT_KEY, lt);
        values.put(TIME_KEY, time);
        values.put(TYPE_KEY, type);
        values.put(NETWORK_KEY, network);
        values.put(IP_KEY, ip + ";" + lat + ";" + lon + ";" + field(isp) + ";" + field(org) + ";" + (socket ? "0" : "1") + ";" + (interfaceMeasurement ? "1" : "0") + ";" + field(serverString) + ";" + dataReceived + ";" + dataSent + ";" + id_server_pl);
        values.put(HASH_KEY, "");

        // Returns -1, the same value SQLiteDatabase.insert gives on failure, so callers test one
        // value for both cases.
        if (database == null || !database.isOpen() || database.isReadOnly()) {
            return -1;
        }

        return database.insert("tests", null, values);
    }

    /** The ip column joins its fields with ';', so a ';' inside a text field becomes ','. */
    private static String field(String text) {
        // String.valueOf turns a null argument into the text "null", so a null field is stored as
        // that word rather than failing.
        return String.valueOf(text).replace(';', ',');
    }

    public boolean updateData(long id, String id_server, String download, String upload, String latency, String dt, String dc, String ut, String uc, String lt, String time, String type, String network, String ip, String isp, String org, double lat, double lon, boolean socket, boolean interfaceMeasurement, String serverString, long dataReceived, long dataSent, String id_server_pl) {
        // The id is a long, so the concatenated clause holds only digits and needs no bound
        // arguments.
        String where = ID_KEY + "=" + id;

        ContentValues values = new ContentValues();
        values.put(ID_SERVER_KEY, id_server);
        values.put(DOWNLOAD_KEY, download);
        values.put(UPLOAD_KEY, upload);
        values.put(LATENCY_KEY, latency);
        values.put(DT_KEY, dt);
        values.put(DC_KEY, dc);
        values.put(UT_KEY, ut);
        values.put(UC_KEY, uc);
        values.put(LT_KEY, lt);
        values.put(TIME_KEY, time);
        values.put(TYPE_KEY, type);
        values.put(NETWORK_KEY, network);
        values.put(IP_KEY, ip + ";" + lat + ";" + lon + ";" + field(isp) + ";" + field(org) + ";" + (socket ? "0" : "1") + ";" + (interfaceMeasurement ? "1" : "0") + ";" + field(serverString) + ";" + dataReceived + ";" + dataSent + ";" + id_server_pl);
        values.put(HASH_KEY, "");

        if (database == null || !database.isOpen() || database.isReadOnly()) {
            return false;
        }

        // Returns false when no row has the id, as well as when the database cannot be written.
        return (database.update("tests", values, where, null)) > 0;
    }

    public boolean deleteData(long id) {
        String where = ID_KEY + "=" + id;

        if (database == null || !database.isOpen() || database.isReadOnly()) {
            return false;
        }

        // Returns true only when a row with the id existed and was removed.
        return database.delete("tests", where, null) > 0;
    }

    public Cursor getAllEntries(String order, String sort) {
        String[] cols = {ID_KEY, ID_SERVER_KEY, DOWNLOAD_KEY, UPLOAD_KEY, LATENCY_KEY, DT_KEY, DC_KEY, UT_KEY, UC_KEY, LT_KEY, TIME_KEY, TYPE_KEY, NETWORK_KEY, IP_KEY, HASH_KEY};
        // Both parts are pasted into ORDER BY unchanged: "time" and "DESC" give "time DESC".
        // Callers must therefore pass a column name and ASC or DESC.
        String orderBy = order + " " + sort;
        return database.query("tests", cols, null, null, null, null, orderBy, null);
    }

    public ScoresListItem getEntryByPosition(Cursor result, int position) {
        // moveToFirst followed by move(position) lands on the 0-based row position; position 3
        // reaches the fourth row. An empty cursor or a position past the end makes a call return
        // false, and the method then returns null.
        if (result != null && !result.isClosed() && result.moveToFirst() && result.move(position)) {
            int index = result.getInt(ID_COLUMN);
            int id_server = result.getInt(ID_SERVER_COLUMN);
            double download = result.getDouble(DOWNLOAD_COLUMN);
            double upload = result.getDouble(UPLOAD_COLUMN);
            long latency = result.getLong(LATENCY_COLUMN);
            int dt = result.getInt(DT_COLUMN);
            int dc = result.getInt(DC_COLUMN);
            int ut = result.getInt(UT_COLUMN);
            int uc = result.getInt(UC_COLUMN);
            int lt = result.getInt(LT_COLUMN);
            int type = result.getInt(TYPE_COLUMN);
            String time = result.getString(TIME_COLUMN);
            String network = result.getString(NETWORK_COLUMN);
            String ip_full = result.getString(IP_COLUMN);
            String hash = result.getString(HASH_COLUMN);

            String ip = "";
            String ip_lat = "";
            String ip_lon = "";
            String ip_isp = "";
            String ip_org = "";
            String ip_wifi = "";
            String ip_fallback_master = "";
            String socket_type = "";
            String calculated_upload = "";
            String threads_upload = "";
            String id_server_pl = "";
            // Java's split drops trailing empty strings, so empty fields at the end count as
            // missing and keep the defaults set above. An ip column with no ';' leaves every field
            // after the first at its default.
            String ip_parts[] = ip_full.split(";");
            if (ip_parts.length > 0)
                ip = ip_parts[0];
            if (ip_parts.length > 1)
                ip_lat = ip_parts[1];
            if (ip_parts.length > 2)
                ip_lon = ip_parts[2];
            if (ip_parts.length > 3)
                ip_isp = ip_parts[3];
            if (ip_parts.length > 4)
                ip_org = ip_parts[4];
            if (ip_parts.length > 5)
                ip_wifi = ip_parts[5];
            if (ip_parts.length > 6)
                ip_fallback_master = ip_parts[6];
            if (ip_parts.length > 7)
                socket_type = ip_parts[7];
            if (ip_parts.length > 8)
                calculated_upload = ip_parts[8];
            if (ip_parts.length > 9)
                threads_upload = ip_parts[9];
            if (ip_parts.length > 10)
                id_server_pl = ip_parts[10];

            // 91 and 181 lie outside valid latitude and longitude, so they stand for an absent
            // coordinate. Any other non-numeric text makes parseDouble throw.
            double ip_lat_db = !TextUtils.isEmpty(ip_lat) ? Double.parseDouble(ip_lat) : 91;
            double ip_lon_db = !TextUtils.isEmpty(ip_lon) ? Double.parseDouble(ip_lon) : 181;
            // wifi comes out true when the sixth field is "0", which is what insertData writes
            // when socket is true.
            boolean wifi = !TextUtils.isEmpty(ip_wifi) ? ip_wifi.equals("0") : false;
            boolean fallback_master = !TextUtils.isEmpty(ip_fallback_master) ? ip_fallback_master.equals("1") : false;
            // Missing fields become -1, and non-numeric text makes parseLong throw. Only
            // id_server_pl is checked with isNumeric first, falling back to 0.
            long calculated_upload_long = !TextUtils.isEmpty(calculated_upload) ? Long.parseLong(calculated_upload) : -1;
            long threads_upload_long = !TextUtils.isEmpty(threads_upload) ? Long.parseLong(threads_upload) : -1;
            int id_server_pl_int = !TextUtils.isEmpty(id_server_pl) && SpeedtestApi.isNumeric(id_server_pl) ? Integer.parseInt(id_server_pl) : 0;

            return new ScoresListItem(index, id_server, download, upload, latency, dt, dc, ut, uc, lt, time, type, network, ip, ip_isp, ip_org, hash, ip_lat_db, ip_lon_db, wifi, fallback_master, socket_type, calculated_upload_long, threads_upload_long, id_server_pl_int);
        }

        return null;
    }

    /**
     * SQLiteOpenHelper calls onCreate when the file is first created, and calls onUpgrade when the
     * stored version is lower than the one passed in open().
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (db == null || !db.isOpen())
                return;

            String newTableQueryString = "CREATE TABLE tests" + "( "
                    + ID_KEY + " " + ID_OPTIONS + ", "
                    + ID_SERVER_KEY + " " + ID_SERVER_OPTIONS + ", "
                    + DOWNLOAD_KEY + " " + DOWNLOAD_OPTIONS + ", "
                    + UPLOAD_KEY + " " + UPLOAD_OPTIONS + ", "
                    + LATENCY_KEY + " " + LATENCY_OPTIONS + ", "
                    + DT_KEY + " " + DT_OPTIONS + ", "
                    + DC_KEY + " " + DC_OPTIONS + ", "
                    + UT_KEY + " " + UT_OPTIONS + ", "
                    + UC_KEY + " " + UC_OPTIONS + ", "
                    + LT_KEY + " " + LT_OPTIONS + ", "
                    + TIME_KEY + " " + TIME_OPTIONS + ", "
                    + TYPE_KEY + " " + TYPE_OPTIONS + ", "
                    + NETWORK_KEY + " " + NETWORK_OPTIONS + ", "
                    + IP_KEY + " " + IP_OPTIONS + ", "
                    + HASH_KEY + " " + HASH_OPTIONS + ");";

            db.execSQL(newTableQueryString);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            if (db == null || !db.isOpen())
                return;
            // Upgrading drops every stored result and then recreates the empty table.
            db.execSQL("DROP TABLE IF EXISTS tests");

            onCreate(db);
        }
    }
}
