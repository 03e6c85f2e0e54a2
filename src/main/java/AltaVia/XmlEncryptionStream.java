/*
 * Keeps the input and settings for an XML encryption step. Data arrives as a byte array, as
 * byte-buffer writes or as text. String properties are read or set through handleProperty, and
 * reset returns the buffers, mode and offsets to a fresh state. The constructor sets defaults and
 * then calls reset, which also closes a held input stream when closing is enabled. Errors go to a
 * ProgressListener when the listener object passed in is one.
 */
package AltaVia;

import java.io.IOException;
import java.io.InputStream;

public class XmlEncryptionStream extends FipsConfig {
   private ProgressListener progressListener;
   private ColumnCache columnCache;
   private FormatState keyFormat;
   private FormatState keyFormatOrder;
   private TextBuffer bufferedBytes;
   private TextBuffer bufferedHeader;
   private int mode;
   private boolean flagged;
   private RevocationRequest revocationRequest;
   private RevocationRequest backupRevocationRequest;
   protected InputStream input;
   protected TextBuffer textBuffer;
   protected ByteBuffer byteBuffer;
   private long readOffset;
   private long writeOffset;
   private boolean closeRequested;
   private int keySize;
   private int hashSignatureFormat;
   private boolean closeInputStreamAfterProcessing;

   public XmlEncryptionStream(Object listener, Object config) {
      super(config);
      this.progressListener = null;
      this.keyFormat = new FormatState();
      this.keyFormatOrder = new FormatState();
      this.bufferedBytes = new TextBuffer();
      this.bufferedHeader = new TextBuffer();
      this.revocationRequest = null;
      this.backupRevocationRequest = null;
      this.input = null;
      this.textBuffer = new TextBuffer();
      this.byteBuffer = new ByteBuffer();
      this.closeRequested = false;
      if (listener instanceof ProgressListener) {
         this.progressListener = (ProgressListener)listener;
      }

      this.keySize = 1024;
      this.hashSignatureFormat = 0;
      this.closeInputStreamAfterProcessing = true;
      this.columnCache = new ColumnCache();
      // Runs last because reset uses columnCache, keyFormat, keyFormatOrder and all four buffers
      // created above.
      this.reset();
   }

   public void setInputBytes(byte[] data) {
      this.input = null;
      this.byteBuffer.reset();
      this.textBuffer.clear();
      // Appends without clearing bufferedHeader first, so repeated calls accumulate bytes.
      this.bufferedHeader.append(data);
   }

   public void appendBytes(byte[] data) {
      this.bufferedBytes.append(data);
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public void writeBytes(byte[] data) {
      // writeBytes and setTextInput both discard whatever setInputBytes left in bufferedHeader.
      this.bufferedHeader.clear();
      this.byteBuffer.write(data);
   }

   public void setTextInput(String text) {
      this.bufferedHeader.clear();
      this.textBuffer.append(text);
   }

   public void setFlagged(boolean flagged) {
      this.flagged = flagged;
   }

   @Override
   protected String handleProperty(PropertyRequest item) throws ProtocolException {
      if (item.is("ExchangeAlgorithm")) {
         if (item.isQuery()) {
            return "";
         }
      } else if (item.is("KeySize")) {
         if (item.isQuery()) {
            return "" + this.keySize;
         }

         this.keySize = item.getInt();
      } else if (item.is("SignatureAlgorithm")) {
         if (item.isQuery()) {
            return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
         }
      } else if (item.is("CloseInputStreamAfterProcessing")) {
         if (item.isQuery()) {
            return "" + this.closeInputStreamAfterProcessing;
         }

         this.closeInputStreamAfterProcessing = item.getBoolean();
      } else if (item.is("KeyFormat")) {
         if (item.isQuery()) {
            return "" + this.keyFormat.getValue();
         }

         // The same integer is stored in both keyFormat and keyFormatOrder.
         this.keyFormat.setValue(item.getInt());
         this.keyFormatOrder.setValue(item.getInt());
      } else if (item.is("UseFIPSCompliantAPI")) {
         if (item.isQuery()) {
            return super.handleProperty(item);
         }

         // Only a real change reaches the base class, and in that case a new column cache replaces
         // the old one.
         if (this.fipsEnabled != item.getBoolean()) {
            super.handleProperty(item);
            this.columnCache = new ColumnCache();
         }
      } else {
         if (!item.is("HashSignatureFormat")) {
            return super.handleProperty(item);
         }

         if (item.isQuery()) {
            return "" + this.hashSignatureFormat;
         }

         this.hashSignatureFormat = item.getInt();
      }

      return "";
   }

   /**
    * keySize, hashSignatureFormat and closeInputStreamAfterProcessing keep their values; mode
    * returns to 2 and both offsets return to 0.
    */
   protected void reset() throws ProtocolException {
      this.columnCache.reset();
      this.keyFormat.reset();
      this.keyFormatOrder.reset();
      this.bufferedHeader.clear();
      this.bufferedBytes.clear();
      this.byteBuffer.reset();
      this.textBuffer.clear();
      this.closeInput();
      this.mode = 2;
      this.readOffset = 0L;
      this.writeOffset = 0L;
      this.flagged = false;
   }

   private void closeInput() {
      try {
         // With closing disabled, the stream is neither closed nor dropped, so input keeps its
         // reference.
         if (this.closeInputStreamAfterProcessing && this.input != null) {
            this.input.close();
            this.input = null;
         }
      } catch (IOException e) {
         throw new ProtocolException(304, "Error writing data.");
      }
   }

   @Override
   public void onError(int code, String message) {
      // Without a ProgressListener the error is dropped.
      if (this.progressListener != null) {
         this.progressListener.report(code, message);
      }

   }
}
