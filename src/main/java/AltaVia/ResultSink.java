/*
 * Callback interface through which results are pushed piece by piece: types and type names, flag
 * arrays, key-value pairs, triples, ranges, blobs, text, counts and indexed data chunks.
 */
package AltaVia;

public interface ResultSink {
   void writeType(int type);

   void writeTypeName(int type, String name);

   void writeFlags(int index, int count, boolean[] flags);

   void writePair(String key, String value);

   void writeTriple(int index, String first, String second);

   void writeRange(int index, long start, long end, int kind);

   void writeBlob(byte[] data, String first, String second, String third, boolean[] flags);

   void writeText(String text);

   void writeCount(int count);

   void writeData(int index, long offset, int length, byte[] data);
}
