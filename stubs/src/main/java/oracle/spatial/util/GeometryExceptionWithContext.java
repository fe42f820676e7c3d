/*
 * Stand-in for Oracle Spatial's oracle.spatial.util.GeometryExceptionWithContext (not served by a
 * public registry), written from this project's callers only.
 */
package oracle.spatial.util;

public class GeometryExceptionWithContext extends Exception {

    private final String specifics;

    public GeometryExceptionWithContext(String context, String specifics, Throwable cause) {
        super(context == null ? specifics : context + ": " + specifics, cause);
        this.specifics = specifics;
    }

    public String getSpecifics() {
        return specifics;
    }
}
