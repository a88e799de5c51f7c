/*
 * Holds the Firebase base address and child node names, the same values the activities and the
 * service declare in their own fields.
 */
package galrotia.es.ampavaldesleal;

public class Var {
    // variables de conexión a firebase
    public static final String firebaseUrl="https://news-db.example/";
    public static final String firebaseTitulo="Titulo";
    public static final String firebaseNoticia="Noticia";
    public static final String firebaseCambiado="TituloP";
    public static final String firebaseClave="key";
}
