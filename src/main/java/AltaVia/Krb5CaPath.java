package AltaVia;

import java.util.Vector;

/**
 * One client realm of a krb5.conf [capaths] section: for each server realm, the intermediate realm
 * on the way to it (the two vectors run in step).
 */
class Krb5CaPath {
    public String         name               = "";
    public Vector<String> serverRealms       = new Vector<String>();
    public Vector<String> intermediateRealms = new Vector<String>();
}
