/*
 * Computes a 16-byte Poly1305 tag over a byte stream, treating the message as a polynomial modulo
 * 2^130 - 5. setKey splits a 32-byte key into the clamped multiplier r and the final addend s;
 * update feeds whole 16-byte blocks into the accumulator h and keeps any tail in buffer; finish
 * pads that tail, reduces h fully, adds s and stores the tag. Calls must run setKey, then update
 * any number of times, then finish; clear and reset wipe the key too, so setKey is needed again
 * afterwards.
 */
package AltaVia;

public class Poly1305Mac {
   private int[] r = new int[4];
   private int[] s = new int[4];
   /**
    * Accumulator as five little-endian 32-bit limbs; h[4] holds only the few bits at and above
    * 2^128.
    */
   private int[] h = new int[5];
   /**
    * Pending bytes in buffer, from 0 to 15 between calls.
    */
   private int bufferLength = 0;
   private byte[] buffer = new byte[16];
   /**
    * Stays empty until finish runs, so getTag before finish returns a zero-length array.
    */
   private byte[] tag = new byte[0];

   public Poly1305Mac() {
      this.clear();
   }

   public void clear() {
      this.bufferLength = 0;

      int index;
      for(index = 0; index < 16; ++index) {
         this.buffer[index] = 0;
      }

      for(index = 0; index < 4; ++index) {
         this.s[index] = 0;
         this.r[index] = 0;
      }

      for(index = 0; index < 5; ++index) {
         this.h[index] = 0;
      }

      this.tag = new byte[0];
   }

   public void reset() {
      this.clear();
   }

   /**
    * Reads key bytes 0 to 15 into r and 16 to 31 into s, so a key shorter than 32 bytes makes
    * array access throw; the result is always 0.
    */
   public int setKey(byte[] key) {
      this.loadWords(key, 0, 16, this.r);
      this.loadWords(key, 16, 16, this.s);
      this.clampKey();
      return 0;
   }

   public void update(byte[] data, int offset, int length) {
      this.absorb(data, offset, length, this);
   }

   public void finish() {
      this.tag = this.finishTag(this);
   }

   public byte[] getTag() {
      return this.tag;
   }

   private void absorb(byte[] data, int offset, int length, Poly1305Mac state) {
      if (data == null) {
         throw new ArgumentNullException("data");
      } else if (length != 0) {
         // A pending partial block is completed first; if the new bytes still fall short of 16
         // they are only stored. For example, 10 pending bytes plus 20 new ones use 6 to finish a
         // block, and the other 14 become the new tail.
         if (state.bufferLength > 0) {
            int missing = 16 - state.bufferLength;
            if (length < missing) {
               System.arraycopy(data, offset, state.buffer, state.bufferLength, length);
               state.bufferLength += length;
               return;
            }

            System.arraycopy(data, offset, state.buffer, state.bufferLength, missing);
            this.processBlocks(state.buffer, 16, 0, 1, state);
            offset += missing;
            length -= missing;
         }

         // Whole blocks go straight to processBlocks with the 2^128 bit set; 40 bytes with nothing
         // pending process 32 and leave 8 in buffer.
         int remainder = length % 16;
         int blockBytes = length - remainder;
         if (blockBytes >= 16) {
            this.processBlocks(data, blockBytes, offset, 1, state);
            offset += blockBytes;
         }

         if (remainder > 0) {
            System.arraycopy(data, offset, state.buffer, 0, remainder);
         }

         state.bufferLength = remainder;
      }
   }

   private byte[] finishTag(Poly1305Mac state) {
      int[] reducedWords = new int[5];
      int index;
      if (state.bufferLength > 0) {
         // The tail gets a 1 byte after its last byte and zeros up to 16, then is processed with
         // highBit 0, since that byte already marks its length.
         state.buffer[state.bufferLength++] = 1;

         for(index = state.bufferLength; index < 16; ++index) {
            state.buffer[index] = 0;
         }

         this.processBlocks(state.buffer, 16, 0, 0, state);
      }

      // Adds 5 across the limbs to test whether h is at least 2^130 - 5.
      long carry = 0L + ((long)state.h[0] & 4294967295L);
      carry += 5L;
      reducedWords[0] = (int)carry;
      carry >>= 32;
      carry += (long)state.h[1] & 4294967295L;
      reducedWords[1] = (int)carry;
      carry >>= 32;
      carry += (long)state.h[2] & 4294967295L;
      reducedWords[2] = (int)carry;
      carry >>= 32;
      carry += (long)state.h[3] & 4294967295L;
      reducedWords[3] = (int)carry;
      carry >>= 32;
      reducedWords[4] = state.h[4] + (int)carry;
      // all ones when h + 5 reaches bit 130, so that value replaces h
      int mask = 0 - (reducedWords[4] >> 2);

      for(index = 0; index < 4; ++index) {
         reducedWords[index] &= mask;
      }

      // Keeps h when it is below the modulus, otherwise takes the low 128 bits of h + 5, which
      // equals h minus the modulus; h = 2^130 - 3 becomes 2.
      int inverseMask = ~mask;

      for(index = 0; index < 4; ++index) {
         state.h[index] &= inverseMask;
         state.h[index] |= reducedWords[index];
      }

      // Adds s modulo 2^128: the carry out of h[3] and all of h[4] are dropped, and the four low
      // limbs become the tag, least significant byte first.
      carry = 0L + ((long)state.h[0] & 4294967295L);
      carry += (long)state.s[0] & 4294967295L;
      state.h[0] = (int)carry;
      carry >>= 32;
      carry += (long)state.h[1] & 4294967295L;
      carry += (long)state.s[1] & 4294967295L;
      state.h[1] = (int)carry;
      carry >>= 32;
      carry += (long)state.h[2] & 4294967295L;
      carry += (long)state.s[2] & 4294967295L;
      state.h[2] = (int)carry;
      carry >>= 32;
      carry += (long)state.h[3] & 4294967295L;
      carry += (long)state.s[3] & 4294967295L;
      state.h[3] = (int)carry;
      state.tag = this.toBytes(state.h);
      return state.tag;
   }

   private byte[] toBytes(int[] words) {
      byte[] bytes = new byte[16];
      int wordIndex = 0;
      int byteIndex = 0;

      while(byteIndex < 16) {
         bytes[byteIndex++] = (byte)(words[wordIndex] & 255);
         bytes[byteIndex++] = (byte)(words[wordIndex] >> 8 & 255);
         bytes[byteIndex++] = (byte)(words[wordIndex] >> 16 & 255);
         bytes[byteIndex++] = (byte)(words[wordIndex] >> 24 & 255);
         ++wordIndex;
      }

      return bytes;
   }

   private void loadWords(byte[] data, int offset, int length, int[] words) {
      int end = length + offset;
      int wordIndex = 0;

      for(int position = offset; position < end; ++wordIndex) {
         words[wordIndex] = data[position++] & 255 | (data[position++] & 255) << 8 & '\uff00' | (data[position++] & 255) << 16 & 16711680 | (data[position++] & 255) << 24 & -16777216;
      }

   }

   /**
    * Clears the top four bits of each word and the low two bits of words 1 to 3; those zero low
    * bits make r >>> 2 exact in processBlocks.
    */
   private void clampKey() {
      this.r[0] &= 268435455;
      this.r[1] &= 268435452;
      this.r[2] &= 268435452;
      this.r[3] &= 268435452;
   }

   private void processBlocks(byte[] data, int length, int offset, int highBit, Poly1305Mac state) {
      // key words scaled by 5/4 for the reduction modulo 2^130 - 5
      int scaled1 = state.r[1] + (state.r[1] >>> 2);
      int scaled2 = state.r[2] + (state.r[2] >>> 2);
      int scaled3 = state.r[3] + (state.r[3] >>> 2);

      // Per block: add the block plus highBit times 2^128 to h, multiply h by r, then partly
      // reduce.
      for(; length >= 16; length -= 16) {
         int word0 = data[offset++] & 255 | (data[offset++] & 255) << 8 & '\uff00' | (data[offset++] & 255) << 16 & 16711680 | (data[offset++] & 255) << 24 & -16777216;
         long sum0;
         state.h[0] = (int)(sum0 = ((long)state.h[0] & 4294967295L) + ((long)word0 & 4294967295L));
         int word1 = data[offset++] & 255 | (data[offset++] & 255) << 8 & '\uff00' | (data[offset++] & 255) << 16 & 16711680 | (data[offset++] & 255) << 24 & -16777216;
         long sum1;
         state.h[1] = (int)(sum1 = ((long)state.h[1] & 4294967295L) + (sum0 >>> 32) + ((long)word1 & 4294967295L));
         int word2 = data[offset++] & 255 | (data[offset++] & 255) << 8 & '\uff00' | (data[offset++] & 255) << 16 & 16711680 | (data[offset++] & 255) << 24 & -16777216;
         long sum2;
         state.h[2] = (int)(sum2 = ((long)state.h[2] & 4294967295L) + (sum1 >>> 32) + ((long)word2 & 4294967295L));
         int word3 = data[offset++] & 255 | (data[offset++] & 255) << 8 & '\uff00' | (data[offset++] & 255) << 16 & 16711680 | (data[offset++] & 255) << 24 & -16777216;
         long sum3;
         state.h[3] = (int)(sum3 = ((long)state.h[3] & 4294967295L) + (sum2 >>> 32) + ((long)word3 & 4294967295L));
         state.h[4] += (int)(sum3 >>> 32) + highBit;
         // Limb products that would land at 2^128 or above use the scaled words, since 2^130 is
         // congruent to 5.
         long product0 = ((long)state.h[0] & 4294967295L) * (long)state.r[0] + ((long)state.h[1] & 4294967295L) * (long)scaled3
               + ((long)state.h[2] & 4294967295L) * (long)scaled2 + ((long)state.h[3] & 4294967295L) * (long)scaled1;
         long product1 = ((long)state.h[0] & 4294967295L) * (long)state.r[1] + ((long)state.h[1] & 4294967295L) * (long)state.r[0]
               + ((long)state.h[2] & 4294967295L) * (long)scaled3 + ((long)state.h[3] & 4294967295L) * (long)scaled2 + (long)state.h[4] * (long)scaled1;
         long product2 = ((long)state.h[0] & 4294967295L) * (long)state.r[2] + ((long)state.h[1] & 4294967295L) * (long)state.r[1]
               + ((long)state.h[2] & 4294967295L) * (long)state.r[0] + ((long)state.h[3] & 4294967295L) * (long)scaled3 + (long)state.h[4] * (long)scaled2;
         long product3 = ((long)state.h[0] & 4294967295L) * (long)state.r[3] + ((long)state.h[1] & 4294967295L) * (long)state.r[2]
               + ((long)state.h[2] & 4294967295L) * (long)state.r[1] + ((long)state.h[3] & 4294967295L) * (long)state.r[0]
               + (long)state.h[4] * (long)scaled3;
         state.h[4] *= state.r[0];
         state.h[0] = (int)product0;
         long carry1 = product1 + (product0 >>> 32);
         state.h[1] = (int)carry1;
         long carry2 = product2 + (carry1 >>> 32);
         state.h[2] = (int)carry2;
         long carry3 = product3 + (carry2 >>> 32);
         state.h[3] = (int)carry3;
         state.h[4] += (int)(carry3 >>> 32);
         // Folds bits at and above 2^130 back in as five times their value: h[4] = 9 gives 2 + 8 =
         // 10 added to h[0] and leaves h[4] = 1.
         int reduced = (state.h[4] >>> 2) + (state.h[4] & -4);
         state.h[4] &= 3;
         state.h[0] += reduced;
         // Yields 1 exactly when the addition to h[0] wrapped, found without a branch by testing
         // whether the new value is unsigned-less than the added amount; the same pattern carries
         // into h[2] through h[4].
         int carryBit0 = (state.h[0] ^ (state.h[0] ^ reduced | state.h[0] - reduced ^ reduced)) >>> 31;
         state.h[1] += carryBit0;
         int carryBit1 = (state.h[1] ^ (state.h[1] ^ carryBit0 | state.h[1] - carryBit0 ^ carryBit0)) >>> 31;
         state.h[2] += carryBit1;
         int carryBit2 = (state.h[2] ^ (state.h[2] ^ carryBit1 | state.h[2] - carryBit1 ^ carryBit1)) >>> 31;
         state.h[3] += carryBit2;
         int carryBit3 = (state.h[3] ^ (state.h[3] ^ carryBit2 | state.h[3] - carryBit2 ^ carryBit2)) >>> 31;
         state.h[4] += carryBit3;
      }
   }
}
