package AltaVia;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES key schedule and inverse cipher, run by the JDK's AES: expandKey keeps the key words
 * (the first Nk words of the schedule) and returns the round count; decryptBlock decrypts one block.
 */
final class KeyScheduler
{
   private KeyScheduler()
   {
   }

   static int expandKey(byte[] key, int offset, int length, int[] decKeys, int[] encKeys)
   {
      if (length != 16 && length != 24 && length != 32) throw new IllegalArgumentException("Invalid AES key length: " + length);
      for (int i = 0; i < length / 4; i++)
      {
         int p = offset + i * 4;
         decKeys[i] = encKeys[i] = key[p] << 24 | (key[p + 1] & 255) << 16 | (key[p + 2] & 255) << 8 | key[p + 3] & 255;
      }
      return length / 4 + 6;
   }

   static void decryptBlock(byte[] state, int[] keys, int rounds) throws Exception
   {
      byte[] key = new byte[(rounds - 6) * 4];
      for (int i = 0; i < key.length; i++) key[i] = (byte)(keys[i >> 2] >>> (24 - (i & 3) * 8));
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
      cipher.doFinal(state, 0, 16, state, 0);
   }
}
