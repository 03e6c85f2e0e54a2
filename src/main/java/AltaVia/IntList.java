/*
 * List of boxed integers with a typed getter; getValue and contains, a linear scan, expect every
 * stored item to be an Integer.
 */
package AltaVia;

class IntList extends ObjectList {

    public int getValue(int index) {
        return ((Integer) (items.get(index))).intValue();
    }

    public boolean contains(int v) {

        for (int i = 0; i < count(); i++) {
            int t = getValue(i);
            if (t == v)
                return true;
        }
        return false;
    }

}
