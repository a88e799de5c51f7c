/*
 * Immutable value for one row of the news table, built by BdDatos.recuperarDatos from the id,
 * title and message columns.
 */
package galrotia.es.ampavaldesleal;

// una noticia guardada en la base de datos local
public class Noticia {
    private int id;
    private String titulo;
    private String mensaje;

    public Noticia(int id, String titulo, String mensaje) {
        this.id = id;
        this.titulo = titulo;
        this.mensaje = mensaje;
    }

    public int getId() { return id; }

    public String getTitulo() { return titulo; }

    public String getMensaje() { return mensaje; }
}
