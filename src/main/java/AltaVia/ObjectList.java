package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values that subclasses read as a given type.
 */
class ObjectList {

    protected List<Object> items = new ArrayList<Object>();

    public int count() {
        return items.size();
    }
}
