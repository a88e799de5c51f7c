/*
 * Drives the app's screens and service under Robolectric against a local websocket database server
 * that is started once for the whole class and never reset. Each test opens activities from the
 * intents the app itself starts, clicks views found by their visible text, and uses await to poll
 * while running the main looper, until values set on the server show up in the app's fields or
 * preferences, or values typed in the app show up on the server. The started and click helpers
 * consume or search shared state, so the order of their calls inside a test matters.
 */
package galrotia.es.ampavaldesleal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import newsdb.NewsDbServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Each job from the launcher, against the stand-in database server of stubs/. The app's client keeps
// one connection and its values for the whole run, so every test writes values of its own.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static NewsDbServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startDatabase() throws Exception {
        // startAndWait throws if the port cannot be bound within ten seconds, which fails every
        // test of the class.
        server = new NewsDbServer(443);
        server.startAndWait();
    }

    @Test
    public void launcherStartsServiceAndLeadsToNewsAndLogin() throws Exception {
        MainActivity main = launch();
        assertEquals(MiServicio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(main, "Noticias");
        assertEquals(NoticiasActivity.class.getName(), started().getComponent().getClassName());
        // The first MainActivity finished itself when Noticias was clicked, so a fresh launch is
        // needed for the second button.
        click(launch(), "Administrar");
        assertEquals(PasoActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void newsListStoresANewPairAndListsNewestFirst() throws Exception {
        new BdDatos(app).insertarDatos("Antigua", "vieja");
        // The nanoTime suffix gives a title that no earlier test can have left in the server's
        // tree.
        String titulo = "Reunion " + System.nanoTime();
        // an empty database first
        server.set("Titulo", null);
        server.set("Noticia", null);
        click(launch(), "Noticias");
        Intent noticias = started();
        // This instance is created while the server holds no title, and is destroyed further down
        // to check that it stops receiving changes.
        ActivityController<NoticiasActivity> cerrada = Robolectric.buildActivity(NoticiasActivity.class, noticias).setup();
        server.set("Titulo", titulo);
        server.set("Noticia", "A las 5");
        // A second instance, opened after the pair was set, is expected to store it in the datos
        // preferences.
        open(noticias);
        SharedPreferences datos = app.getSharedPreferences("datos", Context.MODE_PRIVATE);
        await(() -> titulo.equals(datos.getString("titulo", null)) && "A las 5".equals(datos.getString("noticia", null)));

        NoticiasActivity reopened = open(noticias);
        ListAdapter list = reopened.getListView().getAdapter();
        // The test expects newest first: position 0 holds the pair just stored and the last
        // position holds the older Antigua row; columns 1 and 2 are read as title and message.
        assertEquals(titulo, ((Cursor) list.getItem(0)).getString(1));
        assertEquals("A las 5", ((Cursor) list.getItem(0)).getString(2));
        assertEquals("Antigua", ((Cursor) list.getItem(list.getCount() - 1)).getString(1));
        // the pair it already keeps is not stored again
        await(() -> "A las 5".equals(reopened.noticia));
        // Once this instance has received the pair, the list count must still equal the number of
        // rows, so the pair was not inserted a second time.
        assertEquals(list.getCount(), new BdDatos(app).recuperarDatos().size());
        // a closed list takes no more news
        cerrada.pause().stop().destroy();
        String otro = "Otra " + System.nanoTime();
        server.set("Titulo", otro);
        await(() -> otro.equals(reopened.titulo));
        // The destroyed list still holds the earlier title, while the open one received the new
        // one.
        assertEquals(titulo, cerrada.get().titulo);
    }

    @Test
    public void deleteEmptiesTheNewsAndGoesBack() throws Exception {
        new BdDatos(app).insertarDatos("Borrar", "esto");
        click(launch(), "Noticias");
        click(open(started()), "Borrar");
        assertTrue(new BdDatos(app).recuperarDatos().isEmpty());
        assertEquals("datos borrados", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void tappedNewsIsSharedThroughTheChooser() throws Exception {
        new BdDatos(app).insertarDatos("Excursion", "Al museo");
        click(launch(), "Noticias");
        ListView list = ((NoticiasActivity) open(started())).getListView();
        // Position 0 is expected to be the Excursion row, the newest one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Seleccionado: Excursion Al museo", ShadowToast.getTextOfLatestToast());
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Excursion", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Noticia AMPA: Al museo", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loginTakesOnlyTheKeptUserAndKey() throws Exception {
        PasoActivity paso = paso();
        String key = (String) server.get("key");
        paso.etUsuario.setText("usuario-demo");
        // With an empty key the click is expected to show no toast at all.
        paso.etClave.setText("");
        click(paso, "Entrar");
        assertNull(ShadowToast.getTextOfLatestToast());
        paso.etClave.setText(key + "x");
        click(paso, "Entrar");
        assertEquals("Acceso no permitido", ShadowToast.getTextOfLatestToast());
        // started returns null when the app queued no activity, so the wrong key opened nothing.
        assertNull(started());
        paso.etClave.setText(key);
        click(paso, "Entrar");
        assertEquals(AdministradorActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(key, app.getSharedPreferences("admin", Context.MODE_PRIVATE).getString("clave", null));

        // The login screen's back button is expected to reopen the launcher screen.
        click(paso(), "Atrás");
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void publishWritesTheNewsToTheDatabase() throws Exception {
        AdministradorActivity admin = admin();
        click(admin, "Enviar");
        // Empty fields are expected to be rejected silently.
        assertNull(ShadowToast.getTextOfLatestToast());
        String titulo = "Fiesta " + System.nanoTime();
        admin.titulo.setText(titulo);
        admin.noticia.setText("El viernes");
        click(admin, "Enviar");
        assertEquals("Noticia Enviada", ShadowToast.getTextOfLatestToast());
        await(() -> titulo.equals(server.get("Titulo")) && "El viernes".equals(server.get("Noticia"))
                && String.valueOf(server.get("TituloP")).matches(titulo + "\\d+"));
    }

    @Test
    public void changedKeyIsTheOneTheNextLoginTakes() throws Exception {
        AdministradorActivity admin = admin();
        click(admin, "Cambiar");
        assertNull(ShadowToast.getTextOfLatestToast());
        String nueva = "clave" + System.nanoTime();
        admin.etCambioClave.setText(nueva);
        click(admin, "Cambiar");
        await(() -> nueva.equals(server.get("key")));
        assertEquals(nueva, app.getSharedPreferences("admin", Context.MODE_PRIVATE).getString("clave", null));
        // Logging in again with the server's current key shows that the changed key is accepted.
        admin();
        // a key changed in the database itself, after its node was gone for a while
        PasoActivity paso = paso();
        // Removing the child first and then setting a new value checks that the login screen keeps
        // listening after the value was gone.
        server.set("key", null);
        server.set("key", "otra" + System.nanoTime());
        await(() -> server.get("key").equals(paso.ClaveGuardada));
        admin();
    }

    @Test
    public void serviceNotifiesANewTituloPOnce() throws Exception {
        launch();
        Intent servicio = shadowOf(app).getNextStartedService();
        String tituloP = "Aviso" + System.nanoTime();
        // TituloP is set before the service exists, so it is the value the service gets when it
        // first listens.
        server.set("TituloP", tituloP);
        Robolectric.buildService(MiServicio.class, servicio).create();
        SharedPreferences datos = app.getSharedPreferences("datos", Context.MODE_PRIVATE);
        await(() -> tituloP.equals(datos.getString("tituloP", null)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification aviso = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nuevas noticias AMPA : ", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(" " + tituloP, aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, aviso.getSmallIcon().getResId());
        aviso.contentIntent.send();
        assertEquals(NoticiasActivity.class.getName(), started().getComponent().getClassName());

        manager.cancelAll();
        MiServicio again = Robolectric.buildService(MiServicio.class, servicio).create().get();
        await(() -> tituloP.equals(again.textoTitulo));
        // A second service instance sees the same TituloP already kept in preferences and is
        // expected to post nothing, so the count stays at 0 after cancelAll.
        assertEquals(0, shadowOf(manager).size());
        // the service goes on after TituloP was emptied
        server.set("TituloP", null);
        String siguiente = "Aviso" + System.nanoTime();
        server.set("TituloP", siguiente);
        await(() -> siguiente.equals(again.textoTitulo));
    }

    private MainActivity launch() throws Exception {
        // The package manager's launcher intent makes the test open whatever activity the manifest
        // marks as launcher.
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The login screen, once it has the key the database holds. */
    private PasoActivity paso() throws Exception {
        click(launch(), "Administrar");
        PasoActivity paso = open(started());
        // Waits until the screen's ClaveGuardada field holds the key the server keeps, so a later
        // login check compares against the current value.
        await(() -> server.get("key").equals(paso.ClaveGuardada));
        return paso;
    }

    private AdministradorActivity admin() throws Exception {
        PasoActivity paso = paso();
        paso.etUsuario.setText("usuario-demo");
        paso.etClave.setText((String) server.get("key"));
        click(paso, "Entrar");
        return open(started());
    }

    /** Creates the activity that an intent of the app names. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The unchecked cast means a type mismatch only shows as a ClassCastException where the
        // caller assigns the result.
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and making it visible.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private Intent started() {
        // Each call removes the oldest queued intent, so it must be called once per expected
        // start, in order.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches any view whose text contains the given string, ignoring case,
        // and the first match is clicked; no match throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; each round first runs the tasks posted
        // to the main looper so listener callbacks reach the activities.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
