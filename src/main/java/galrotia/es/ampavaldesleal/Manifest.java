/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package galrotia.es.ampavaldesleal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "galrotia.es.ampavaldesleal.permission.C2D_MESSAGE";
    }
}
