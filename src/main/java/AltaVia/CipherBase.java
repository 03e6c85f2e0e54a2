package AltaVia;

import java.util.Arrays;

/**
 * The mode and padding loop around a block decryptor: the subclass's transform() decrypts the
 * block held in state in place; ECB or CBC chaining, PKCS#7 or no padding.
 */
abstract class CipherBase
{
   static final int PADDING_NONE = 1, PADDING_PKCS7 = 2;
   protected byte[] state;
   protected boolean keyed;
   protected boolean ready;
   private final byte[] iv;
   private final int mode;
   private final int padding;

   CipherBase(byte[] iv, int blockSize, int keySize, int mode, int padding, int counterSize)
   {
      this.state = new byte[blockSize];
      this.iv = Arrays.copyOf(iv == null ? new byte[0] : iv, blockSize);
      this.mode = mode;
      this.padding = padding;
   }

   protected abstract void transform() throws Exception;

   /**
    * Decrypts whole blocks and strips the padding.
    */
   public byte[] decrypt(byte[] data, int offset, int length) throws Exception
   {
      int n = state.length;
      if (!keyed || !ready) throw new CryptoException("The cipher has no key.");
      if (length % n != 0) throw new CryptoException("The data is not a whole number of blocks.");
      byte[] out = new byte[length];
      byte[] chain = iv.clone();
      for (int pos = 0; pos < length; pos += n)
      {
         System.arraycopy(data, offset + pos, state, 0, n);
         transform();
         for (int i = 0; i < n; i++)
         {
            out[pos + i] = (byte)(mode == SymmetricAlgorithm.CBC ? state[i] ^ chain[i] : state[i]);
            chain[i] = data[offset + pos + i];
         }
      }
      if (padding != PADDING_PKCS7) return out;
      int pad = length == 0 ? 0 : out[length - 1] & 255;
      for (int i = 1; i <= pad && pad <= n; i++)
         if ((out[length - i] & 255) != pad) pad = 0;
      if (pad == 0 || pad > n) throw new CryptoException("Invalid padding.");
      return Arrays.copyOf(out, length - pad);
   }
}
