/*
 * Shows the locally stored news history and stores new items as they arrive from Firebase.
 * onCreate loads every row from BdDatos into a MatrixCursor, newest first, and binds it to the
 * list. The listeners attached in firebase() keep the latest Titulo and Noticia in fields. Each
 * Noticia event runs comprobar, which compares the pair with the "datos" preferences. When the
 * pair differs, guardar inserts it into BdDatos and archiva records it as the latest pair. Tapping
 * a row shares it through an ACTION_SEND chooser.
 */
package galrotia.es.ampavaldesleal;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

public class NoticiasActivity extends ListActivity {

    private String FIREBASE_URL="https://news-db.example/";
    private String FIREBASE_CHILD1="Titulo";
    private String FIREBASE_CHILD2="Noticia";
    Firebase firebase1;
    Firebase firebase2;
    Firebase firebase;
    ValueEventListener escuchaTitulo;
    ValueEventListener escuchaNoticia;
    TextView Ctitulo;
    TextView Cmensaje;
    public String titulo;
    public String tituloCambiado;
    public String noticiaCambiada;
    public String noticia;
    public String textoTitulo;
    public String textoNoticia;
    public String textoBdTitulo;
    public String textoBdNoticia;
    /**
     * These start empty but are overwritten in comprobar with the saved pair, or with "vacio" when
     * nothing has been saved.
     */
    public String tituloGuardado="";
    public String noticiaGuardada="";
    public String nuevaNoticia;
    public int i;
    private int posicion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticias);


        // This must run before any Firebase reference is created.
        Firebase.setAndroidContext(this);
// para conectar con el hijo 1 y 2 de la bd de firebase
        firebase1=new Firebase(FIREBASE_URL).child(FIREBASE_CHILD1);
        firebase2=new Firebase(FIREBASE_URL).child(FIREBASE_CHILD2);


        // The listeners are attached before the list is built, but the list is filled only from
        // BdDatos. Items stored later do not appear until the activity is created again.
        try {
            // metodo para conectar con la bd cambio
            firebase();
        }catch (Exception e){

        }
        try {
       ////////////////// creación de un listview y conectar con la bd ////////////////////////////
            // se crea una instancia de la base de datos

            BdDatos MDB=new BdDatos(getApplicationContext());
           //  3 arrays para los 3 campos de la bd
            int[] ids =new int[MDB.recuperarDatos().size()];
            // recuperarDatos is called again for every size check and element read, not cached, so
            // the database is queried once per access.
            String[] tit =new String[MDB.recuperarDatos().size()];
            String[] men =new String[MDB.recuperarDatos().size()];
           // columnas de la bd con su nombre no necesariamente iguales a la bd
            String[] columnasBD= new String[] { "_id", "titulo", "mensaje" };
          // creo un cursor con todos los datos de la bd y su tamaño
            MatrixCursor cursor = new MatrixCursor(columnasBD);

            // The index runs from the last element down. With 3 items, rows 0, 1 and 2 get
            // elements 2, 1 and 0, so the newest is at the top.
            int contador=MDB.recuperarDatos().size()-1;
              // por cada elemento que aya en la bd recupero los datos en cada columna con su contador
            // para mostrar de forma inversa del ultimo al primero y lo envio para añadirlo al cursor
            for(int i=0; i<MDB.recuperarDatos().size();i++){

            ids[i]=(MDB.recuperarDatos().get(contador).getId());
           tit[i]=(MDB.recuperarDatos().get(contador).getTitulo()); // datos de una columna igual que le BD
            men[i]=(MDB.recuperarDatos().get(contador).getMensaje());   // datos de otra columna igual que le BD

            cursor.addRow(new Object[] {ids[i], tit[i],men[i]});
                contador-=1;
            }
     // se establecen variables para la conexión de los datos con el listView
            String[] desdeEstasColumnas = new String[] { "_id", "titulo", "mensaje" };
            // SimpleCursorAdapter needs the "_id" column in the cursor. The id is also shown, in
            // tvId.
            int[] aEstasViews = { R.id.tvId,R.id.tvTitulo, R.id.tvMensaje };
     // creo el adaptador para conseguir la conexión de los datos al listView
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.activity_detalle, cursor, desdeEstasColumnas, aEstasViews, 0);
           // asociamos el contenido con el listadapter creado en la actividad
            ListView listado=getListView();
            listado.setAdapter(adapter);
        }catch (Exception e){
            // Any failure while reading or binding ends here with the "no data" message and leaves
            // the list empty.
            Toast.makeText(getApplicationContext(),R.string.sinDatos,Toast.LENGTH_SHORT).show();}


    }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and finishes this activity, instead of returning to
        // whatever was below it.
        Intent i= new Intent(NoticiasActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            firebase();
        }catch (Exception e){

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // onResume and onPause both call firebase(), but the guard at its start means
            // listeners are attached only once per instance.
            firebase();
        }catch (Exception e){

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listeners capture this activity, so they are removed here so no callbacks arrive
        // after destruction.
        if (escuchaTitulo != null) firebase1.removeEventListener(escuchaTitulo);
        if (escuchaNoticia != null) firebase2.removeEventListener(escuchaNoticia);
    }
    // boton atras para en vez de detener la aplicación volver a mostrar el principal
    public void atras(View v){onBackPressed();}

 // metodo para leer de firebase las noticias y los titulos al iniciar la aplicación
    public void firebase(){
        // Only escuchaNoticia is checked, because both listeners are assigned together in this
        // method.
        if (escuchaNoticia != null) return;

        escuchaTitulo = firebase1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) return;
                String textoTitulo = dataSnapshot.getValue().toString();
                 titulo = textoTitulo.toString();
                // A title event only updates the field; storing is triggered solely by the Noticia
                // listener.
                tituloCambiado = "true";
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });


        escuchaNoticia = firebase2.addValueEventListener(new ValueEventListener() {
            // este metodo se ejecuta cuando se necesita el dato
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) return;
                // pongo textoNoticia el dato a recibir y lo transformo a string para poder manipularlo por el edit text
                String textoNoticia=dataSnapshot.getValue().toString();
                // en noticia guardo la noticia recibida de firabse en string
                noticia=textoNoticia.toString();
                noticiaCambiada="true";
                try {
                    // If the Noticia event arrives before any Titulo event, titulo is still null,
                    // the comparison throws, and the catch drops it. Nothing is stored until a
                    // later Noticia event.
                    comprobar();
                }catch (Exception e){

                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
// metodo para comprobar si el noticia o titulo se a recibido ha cambiado
public void comprobar(){
    SharedPreferences preferencias = getSharedPreferences("datos", Context.MODE_PRIVATE );
    tituloGuardado = preferencias.getString("titulo", "vacio").toString();
    noticiaGuardada = preferencias.getString("noticia", "vacio").toString();
// The check runs when either the body or the title differs, ignoring case, from the saved pair. An
// unchanged pair re-sent by Firebase, such as the initial snapshot on every launch, adds no
// duplicate row.
if(!noticiaGuardada.equalsIgnoreCase(noticia.toString())||(!tituloGuardado.equalsIgnoreCase(titulo.toString()))){
  guardar();
    noticiaCambiada="false";

}
}
// metodo para guardar de firebase la noticia y el titulo si a cambiado
    public void guardar(){

        try {
            // A new BdDatos is created for each insert.
            BdDatos MDB=new BdDatos(getApplicationContext());
            MDB.insertarDatos(titulo.toString(),noticia.toString());
           // The preferences are updated only after the insert succeeded. If insertarDatos throws,
           // archiva is skipped and the same pair is tried again on the next event.
           archiva();
                }catch (Exception e){ }
    }
// metodo para borrar todos los datos de la base de datos mediante el boton borrar datos
    public void borrarDatos(View v){

        try {
            BdDatos MDB=new BdDatos(getApplicationContext());
            MDB.borrarDatos();
            Toast.makeText(this, "datos borrados", Toast.LENGTH_SHORT).show();
            // Returning through onBackPressed leaves this screen so the now-empty list is not left
            // showing stale rows.
            onBackPressed();
        }catch (Exception e){

        }
    }
    // metodo para archivar el titulo y la noticia en las preferencias
    public void archiva(){
        SharedPreferences preferencias=getSharedPreferences("datos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferencias.edit();
        editor.putString("titulo", titulo.toString());
        editor.putString("noticia", noticia.toString());
        editor.commit();

    }

    // metodo para compartir la noticia y titulo por otros medios
    @Override
    public void onListItemClick(ListView lista, View view, int posicion, long id) {
        // The text is read from the tapped row's views, not from the cursor, so it is exactly what
        // the row displays.
        this.posicion=posicion;
        Ctitulo=view.findViewById(R.id.tvTitulo);
        Cmensaje=view.findViewById(R.id.tvMensaje);
        CharSequence texto="Seleccionado: "+ Ctitulo.getText() +" " + Cmensaje.getText();
       Toast toast1 = Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
        toast1.show();
        String tit=Ctitulo.getText().toString();
        String msg=Cmensaje.getText().toString();
        compartir(tit,msg);
    }
    // actividad para compartir el titulo de la noticia y su contenido por otros medios
    public void compartir(String Ctitulo, String Cmensaje){
        String titleShare =Ctitulo;
        String linkShare = "Noticia AMPA: " + Cmensaje;
        // The chooser lets the user pick any app that handles text/plain. The title goes in as the
        // subject and the prefixed body as the text.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, titleShare);
        intent.putExtra(Intent.EXTRA_TEXT,linkShare);
        startActivity(Intent.createChooser(intent, "Compartir"));
    }

}
