/*
 * Login screen that opens AdministradorActivity when the typed user and key match the expected
 * values. The expected user comes from the "admin" preferences. The expected key comes first from
 * those preferences and then from the Firebase "key" node, whose listener overwrites it on every
 * change. On a successful login, the pair is written back to the preferences.
 */
package galrotia.es.ampavaldesleal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

public class PasoActivity extends AppCompatActivity {
    private String FIREBASE_URL="https://news-db.example/";
    private String FIREBASE_CHILD="key";
    public EditText etUsuario;
    public EditText etClave;
    Firebase firebase;
    ValueEventListener escucha;
    String claveTexto;
    /**
     * Expected key used by comparar. It is written by the preference reads in onCreate, by the
     * Firebase listener and by onCancelled, so the last writer wins.
     */
    String ClaveGuardada;
    String textoClaveFire;
    String usuarioTexto;
    String UsuarioGuardado;
    String Key;
 String User;

 // creamos un menu con dos campos para el usuario y la clave para poder acceder al panel de
    // administración de la aplicación
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paso);

        // definimos las entradas de texto del usuario y la contraseña para acceder y las devolvemos
        // tambien leemos la preferecia clave por si queremos que se quede guardado al iniciar el menu
        etUsuario=findViewById(R.id.etUsuario);
        etClave=findViewById(R.id.etClave);
        // leeDato reads with empty defaults, and those values fill the text boxes. With nothing
        // stored, the boxes therefore start blank.
        leeDato();
        etUsuario.setText(UsuarioGuardado);
        etClave.setText(ClaveGuardada);
        SharedPreferences preferencias = getSharedPreferences("admin", Context.MODE_PRIVATE );
        // The preferences are read again, this time with non-empty fallback defaults, so comparar
        // always has a value to match even on first run.
        ClaveGuardada = preferencias.getString("clave", "1234").toString();
        UsuarioGuardado = preferencias.getString("usuario", "usuario-demo").toString();

        // definimos el acceso a la bd a traves del hijo clave
        Firebase.setAndroidContext(this);

        // The Firebase value arrives asynchronously and replaces ClaveGuardada. A login attempted
        // before it arrives is checked against the preference value.
        firebase=new Firebase(FIREBASE_URL).child(FIREBASE_CHILD);

        // creamos un eventolistener para la clave al cambiarla en la bd la cambie tambien aqui
        escucha = firebase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) return;
                textoClaveFire=dataSnapshot.getValue().toString();
                // Only the key is taken from Firebase. The expected user always comes from the
                // preferences.
                ClaveGuardada=textoClaveFire;
                Log.e(getLocalClassName(),"clave recibida");

            }
            // en caso de error ponemos la clave/urs que devolvemos de las preferencias
            @Override
            public void onCancelled(FirebaseError firebaseError) {
                SharedPreferences preferencias = getSharedPreferences("admin", Context.MODE_PRIVATE );
                // On a cancelled read, the key falls back to the stored one, with the same default
                // as in onCreate.
                ClaveGuardada = preferencias.getString("clave", "1234").toString();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // escucha is always set in onCreate, so it is removed here without a null check.
        firebase.removeEventListener(escucha);
    }
    // leemos las preferencias y extraemos los datos usuario-clave, vacios si no existen
    public void leeDato(){
        SharedPreferences preferencias=getSharedPreferences("admin", Context.MODE_PRIVATE);
        ClaveGuardada =preferencias.getString("clave", "").toString();
        UsuarioGuardado=preferencias.getString("usuario", "").toString();

    }
    // guardamos la clave y el usuario en el sharedpreferences con su key
    public void grabaDato(String User, String Key){

        // Both values are overwritten together, so the user and key stored locally always come
        // from the same successful login.
        SharedPreferences preferencias=getSharedPreferences("admin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferencias.edit();
        editor.putString("clave", Key);
        editor.putString("usuario", User);
        editor.commit();

    }
       // metodo para comparar el usuario y la clave que el usuario acaba de introducir con lo
         // el usuario y su clave devuelta
    public void comparar(View v){
        // Empty input in either field ends the method silently, with no message.
        usuarioTexto=etUsuario.getText().toString(); // capturo el texto del los dos campos
        claveTexto=etClave.getText().toString();
        //comprobamos que se a escrito bien
     if(usuarioTexto.length()>0 && claveTexto.length()>0){
           // si emparejan me enviara hasta administrador actividad al pulsar boton
            if(UsuarioGuardado.equalsIgnoreCase(usuarioTexto)&&ClaveGuardada.equalsIgnoreCase(claveTexto)){
                // Saving here lets leeDato prefill both boxes on the next visit.
                grabaDato(usuarioTexto,claveTexto);
                Intent i= new Intent(PasoActivity.this, AdministradorActivity.class);
                startActivity(i);
                // Finishing removes the login screen from the back stack, so Back from the admin
                // screen does not return to it.
                finish();
                // si no coinciden se deniega el acceso
            }else{Toast.makeText(this, "Acceso no permitido", Toast.LENGTH_SHORT).show();}

        }

    }

    // metodo para que al pulsar boton de atras al detener la aplicación te vuelva al menu principal
    @Override
    public void onBackPressed() {
        // Back always goes to MainActivity and finishes this screen.
        Intent i= new Intent(PasoActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }
    // boton atras para en vez de detener la aplicación volver a mostrar el principal
    public void atras(View v){onBackPressed();}
}
