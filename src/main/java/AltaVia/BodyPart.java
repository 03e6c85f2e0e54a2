package AltaVia;

import java.util.Arrays;

/**
 * A value kept as its content octets, whatever its type: the mac of an AuthEnvelopedData, and the
 * parts and contents carried whole.
 */
class BodyPart extends AbstractValue {

    byte[] value = new byte[0];

    @Override
    protected int decodeFrom(byte[] bytes, int offset) {
        int start = offset;
        if (indefinite) {
            while (true) {
                if (offset + 2 > bytes.length) return start;
                if (bytes[offset] == 0 && bytes[offset + 1] == 0) break;
                BodyPart inner = new BodyPart();
                offset = inner.decode(bytes, offset);
                if (!inner.complete) return start;
            }
        }
        else {
            if (bytes.length < start + length) return start;
            offset += length;
        }
        value = Arrays.copyOfRange(bytes, start, offset);
        return decodeRemainder(bytes, offset);
    }

    @Override
    public void encode(Encoder encoder) {
        Encoder valueEncoder = new Encoder();
        valueEncoder.write(value);
        valueEncoder.writeTag(tag);
        encoder.write(valueEncoder.toByteArray());
    }
}
