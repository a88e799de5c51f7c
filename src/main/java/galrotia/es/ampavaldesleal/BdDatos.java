/*
 * Keeps every received news item in a local SQLite table of auto-numbered rows with a title and a
 * message. Each public method opens the database through the helper, runs one insert, query or
 * delete, and closes it again, so no connection is held between calls.
 */
package galrotia.es.ampavaldesleal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

// base de datos local con todas las noticias recibidas
public class BdDatos extends SQLiteOpenHelper {
    private static final String NOMBRE_BD = "noticias.db";
    private static final String TABLA = "noticias";

    public BdDatos(Context context) {
        super(context, NOMBRE_BD, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, titulo TEXT, mensaje TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // guarda una noticia nueva
    public void insertarDatos(String titulo, String mensaje) {
        ContentValues valores = new ContentValues();
        valores.put("titulo", titulo);
        valores.put("mensaje", mensaje);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLA, null, valores);
        db.close();
    }

    // devuelve todas las noticias de la mas antigua a la mas nueva
    public ArrayList<Noticia> recuperarDatos() {
        ArrayList<Noticia> lista = new ArrayList<Noticia>();
        SQLiteDatabase db = getReadableDatabase();
        // Ascending _id gives insertion order, and the fixed column list lets the loop read id,
        // title and message at positions 0, 1 and 2; an empty table yields an empty list.
        Cursor c = db.query(TABLA, new String[]{"_id", "titulo", "mensaje"}, null, null, null, null, "_id");
        while (c.moveToNext()) {
            lista.add(new Noticia(c.getInt(0), c.getString(1), c.getString(2)));
        }
        c.close();
        db.close();
        return lista;
    }

    // borra todas las noticias
    public void borrarDatos() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause removes every row; with AUTOINCREMENT, ids inserted later do not
        // restart at 1.
        db.delete(TABLA, null, null);
        db.close();
    }
}
