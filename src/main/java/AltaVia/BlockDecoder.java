/*
 * Decrypts blocks: the constructor expands the key once into workBuffer, and each transform call
 * decrypts the inherited state with that schedule.
 */
package AltaVia;

class BlockDecoder extends CipherBase
{
   private int[] workBuffer = new int[64];
   private int rounds = 10;

   BlockDecoder(byte[] key, byte[] iv, int mode, int padding, int counterSize)
   {
      super(iv, 16, 16, mode, padding, counterSize);
      // The round count returned by key expansion replaces the default of 10.
      rounds = KeyScheduler.expandKey(key, 0, key.length, workBuffer, new int[64]);
      this.keyed = true;
      this.ready = true;
   }

   @Override
   protected void transform() throws Exception
   {
      KeyScheduler.decryptBlock(state, workBuffer, rounds);
   }
}
