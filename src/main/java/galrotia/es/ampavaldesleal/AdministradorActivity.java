/*
 * Lets an admin publish a news item and change the admin key in the Firebase database. EnviarDato
 * writes the title, the body and a change marker to three child nodes; MiServicio listens to the
 * marker node and NoticiasActivity listens to the title and body nodes. cambioclave writes the new
 * key both to the "key" node and to the "admin" preferences, which are the two places PasoActivity
 * checks at login.
 */
package galrotia.es.ampavaldesleal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.firebase.client.Firebase;

import java.util.Random;

public class AdministradorActivity extends AppCompatActivity {
    private String FIREBASE_URL="https://news-db.example/";
    private String FIREBASE_CHILD1="Titulo";
    private String FIREBASE_CHILD2="Noticia";
    private String FIREBASE_CHILD3="TituloP";
    private String FIREBASE_CHILD4="key";

    EditText titulo;
    EditText noticia;
    Firebase firebase1;
    Firebase firebase2;
    Firebase firebase3;
    Firebase firebase4;

    private String tituloP;
    EditText etCambioClave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The text fields are looked up once here, and the other methods read them later without
        // checking for null.
        setContentView(R.layout.activity_administrador);
        // definimos las entradas de texto en variables locales
        titulo = findViewById(R.id.etTitulo);
        noticia = findViewById(R.id.etNoticia);
        // definimos la referencia en la bd de fireBase
        Firebase.setAndroidContext(this);
        // para el cambio de clave
        etCambioClave= findViewById(R.id.etCambioClave);

    }
    // metodo para enviar las entradas a la base de datos de fireBase
    public void EnviarDato(View v) {
        // definir los hijos de la bd
        firebase1 = new Firebase(FIREBASE_URL).child(FIREBASE_CHILD1);
        // Each child reference is built again on every send. There is no listener on them, so
        // nothing has to be removed.
        firebase2 = new Firebase(FIREBASE_URL).child(FIREBASE_CHILD2);
        // hijo de fireBase de control de cambios
        firebase3 = new Firebase(FIREBASE_URL).child(FIREBASE_CHILD3);
        // envio los datos a fireBase si hay una longitud de uno ya que si no da error al ser null
        if( titulo.getText().length()>0) {
           // envio las variables de titulo noticia y la nueva variable tituloP a su hijo correspondiente
        firebase1.setValue(titulo.getText().toString());
        // The body is sent even when it is empty. Only the title length decides whether anything
        // is written.
        firebase2.setValue(noticia.getText().toString());
        // The marker is the title plus a random digit, so resending the same title usually still
        // changes the TituloP node, and MiServicio then notifies again.
        String tituloP=generaNumero(titulo.getText().toString());
        firebase3.setValue(tituloP.toString());
        Toast.makeText(this, "Noticia Enviada", Toast.LENGTH_SHORT).show();}
    }
// metodo para generar un random con el titulo para el control de cambios
    public String generaNumero(String titulo) {

        tituloP=titulo;
        Random numazar = new Random();
        // nextInt()%11 lies between -10 and 10, and abs folds it into 0..10. For example, -7 % 11
        // = -7 becomes 7, so "Fiestas" becomes "Fiestas7".
        int miRandom = Math.abs(numazar.nextInt(  )%11);
        String tituloP=titulo+String.valueOf(miRandom);
        return tituloP;
    }
    // metodo para el cambio de clave cambiar el hijo que guarda el valor y en las preferencias
    public void cambioclave(View v){
        firebase4 = new Firebase(FIREBASE_URL).child(FIREBASE_CHILD4);
        // An empty key field skips both the remote and the local write, so the old key stays in
        // use.
        if(etCambioClave.getText().length()>0) {
            firebase4.setValue(etCambioClave.getText().toString());
            SharedPreferences preferencias = getSharedPreferences("admin", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferencias.edit();
            editor.putString("clave", etCambioClave.getText().toString());
            // commit writes synchronously, so PasoActivity sees the new key as soon as it next
            // reads the preferences.
            editor.commit();
            Toast.makeText(this, "Clave cambiada a "+etCambioClave.getText(), Toast.LENGTH_SHORT).show();
        }
    }
    // metodo para establecer el boton de atras por si volvemos sin enviar una noticia
    public void atras(View v){onBackPressed();}

}
