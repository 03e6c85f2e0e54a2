package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * A SET OF or SEQUENCE OF value: its elements, made by createElement as they are decoded.
 */
abstract class TaggedValue extends AbstractValue {

    final List<AbstractValue> elements = new ArrayList<>();
    /** How many content bytes the buffer holds; a definite-length content is decoded once it is all there. */
    int contentLength;

    @Override
    protected int decodeFrom(byte[] bytes, int offset) {
        if (!indefinite && contentLength < length) return offset;
        while (true) {
            AbstractValue last = elements.isEmpty() ? null : elements.get(elements.size() - 1);
            if (last != null && !last.complete) {
                offset = last.decode(bytes, offset);
                if (!last.complete) return offset;
            }
            if (indefinite) {
                if (offset + 2 > bytes.length) return offset;
                if (bytes[offset] == 0 && bytes[offset + 1] == 0) break;
            }
            else if (offset >= end) {
                break;
            }
            elements.add(createElement());
        }
        return decodeRemainder(bytes, offset);
    }

    protected abstract AbstractValue createElement();
}
