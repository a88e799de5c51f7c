/*
 * Launcher screen: creating it starts MiServicio, and each button handler opens the news list or
 * PasoActivity and then finishes this screen, so Back from there does not return here.
 */
package galrotia.es.ampavaldesleal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity {

    // menu principal: arranca el servicio que avisa de las noticias nuevas
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs on every creation; a service already running is not created again but gets another
        // start request.
        startService(new Intent(MainActivity.this, MiServicio.class));
    }
    // boton para ver las noticias
    public void noticias(View v){
        Intent i= new Intent(MainActivity.this, NoticiasActivity.class);
        startActivity(i);
        finish();
    }
    // boton para acceder al panel de administración
    public void administrar(View v){
        Intent i= new Intent(MainActivity.this, PasoActivity.class);
        startActivity(i);
        finish();
    }
}
