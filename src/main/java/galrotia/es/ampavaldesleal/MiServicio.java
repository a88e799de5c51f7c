/*
 * Background service that raises a notification whenever the TituloP marker in Firebase changes.
 * onCreate attaches a value listener. Each snapshot passes through comprobar, which compares it
 * with the last marker saved in the "datos" preferences, saves the new one and calls Notificar.
 * onDestroy detaches the listener.
 */
package galrotia.es.ampavaldesleal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

public class MiServicio extends Service {

    private String FIREBASE_URL="https://news-db.example/";
    private String FIREBASE_CHILD1="TituloP";
    Firebase firebase1;
    ValueEventListener escucha;

    public String tituloP;
    public String textoTitulo;
    private static final String TAG = "log";
    public String Titulo;
    // metodo obligatorio del servicio
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
// metodo on create del servicio
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Servicio creado");
        // Exceptions from setting up the listener are swallowed, so a failure leaves the service
        // running with no listener and escucha null.
        try {
            ComprobarBd();
        }catch (Exception e){

        }
    }
// metodo on destroy del servicio
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check is needed because onCreate may have failed before escucha was set.
        if (escucha != null) firebase1.removeEventListener(escucha);
        Log.d("EJEMPLOONBOOT", "Servicio destruido");

    }
// metodo para comprobrar bd firebase
    public void ComprobarBd(){
        Firebase.setAndroidContext(this);
        firebase1 = new Firebase(FIREBASE_URL).child(FIREBASE_CHILD1);

        //////////// se ejectuta inmediatamente y se ejecuta cuando un dato se cambia //////////
        escucha = firebase1.addValueEventListener(new ValueEventListener() {
            // este metodo se ejecuta cuando se necesita el dato
          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {
          // lo recibido lo guardo en una variable para pasarlo al metodo comprobar que lo comparara
              if (dataSnapshot.getValue() == null) return;
              // Firebase fires this once with the current value right after attaching, and again
              // on every change.
              textoTitulo = dataSnapshot.getValue().toString();
              try {
                  comprobar(textoTitulo);
              }catch (Exception e){

              }
          }

          @Override
          public void onCancelled(FirebaseError firebaseError) {
          }
      });

    }
// metodo para leer el dato del sharedpreferences titulop y conmire si ha cambiado
    public void comprobar(String texto){
        textoTitulo=texto;
        // With no saved marker, the default "vacio" almost always differs from the received value,
        // so the first snapshot after install produces a notification.
        tituloP=getSharedPreferences("datos", Context.MODE_PRIVATE ).getString("tituloP", "vacio").toString();
// si es diferente lo archiva como tituloP y lanza un el texto a notificar

        if(!tituloP.equalsIgnoreCase(textoTitulo)){
            SharedPreferences.Editor editor = getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
            editor.putString("tituloP", textoTitulo.toString());
            // The marker is saved before notifying, so the same value is not reported twice, even
            // after the service restarts.
            editor.commit();
            Notificar(textoTitulo);
        }
    }
// metodo para notificar
private void Notificar(String Titulo){
    this.Titulo=Titulo;

    NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

    int icono=R.drawable.icon;

    // Tapping the notification opens the news list.
    Intent i=new Intent(MiServicio.this,NoticiasActivity.class);
    // Request code 0 and flags 0 make every notification reuse the same PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getActivity(this,0,i,0);

    // setAutoCancel removes the notification when it is tapped. The fixed id 1 passed to notify
    // below replaces any earlier news notification instead of stacking a new one.
    NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(getApplicationContext())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(icono)
                    .setContentTitle("Nuevas noticias AMPA : ")
                    .setContentText(" "+Titulo.toString())
                    .setVibrate(new long[] {100, 250, 100, 500})
                    .setAutoCancel(true);

    // llamamos al gestor de notificaciones y lanzamos la notificación
    mNotifyMgr.notify(1, mBuilder.build());

}

}
