package AltaVia;

/**
 * Builds BER output: write adds encoded values, writeTag makes all written so far the content of
 * one value with the given tag (in definite length).
 */
class Encoder extends ByteBuffer {

    public void writeTag(int tag) {
        byte[] content = toByteArray();
        reset();
        DerValue value = new DerValue() {
            @Override
            byte[] content() {
                return content;
            }
        };
        value.tag = tag;
        write(value.getEncoded());
    }
}
