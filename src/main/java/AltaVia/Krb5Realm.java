package AltaVia;

import java.util.Vector;

/**
 * One realm of a krb5.conf [realms] section: its KDCs, admin server and default domain.
 */
class Krb5Realm {
    public String         name          = "";
    public String         defaultDomain = "";
    public String         adminServer   = "";
    public Vector<String> kdcs          = new Vector<String>();
}
