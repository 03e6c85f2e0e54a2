package AltaVia;

import java.util.Arrays;

/**
 * The PPMd variant I (rev. 1) model and range decoder of ZIP method 98, after the public-domain
 * PPMd var.I of Dmitry Shkarin and Igor Pavlov's Ppmd8. Contexts, states and free blocks live in
 * one byte array, addressed by offsets (0 is none), in 12-byte units as in the original:
 * a state is symbol, freq, successor (6 bytes); a context is numStats, flags, summFreq or a single
 * state's symbol and freq, stats or the single state's successor, suffix.
 */
class PpmdModel
{
  /**
   * A state whose freq passes this is rescaled, which halves the frequencies of its context.
   */
  private static final int MAX_FREQ = 124;
  private static final int UNIT_SIZE = 12;
  private static final int INT_BITS = 7;
  private static final int PERIOD_BITS = 7;
  /**
   * Binary contexts hold their probability out of 2^14 = 16384, which decodeSymbol multiplies by
   * range >>> 14.
   */
  private static final int BIN_SCALE = 1 << (INT_BITS + PERIOD_BITS);
  private static final int NUM_INDEXES = 38;
  /**
   * rcNormalize shifts a byte in while low and low + range share their top 8 bits, or while range
   * is under BOT.
   */
  private static final int TOP = 1 << 24;
  private static final int BOT = 1 << 15;
  /**
   * First word of every block on a free list; glueFreeBlocks and expandTextArea recognise free
   * blocks in memory by it.
   */
  private static final int EMPTY_NODE = 0xFFFFFFFF;
  /**
   * Extra SEE slot for the 256-state root; its shift of PERIOD_BITS keeps the countdown in
   * decodeSymbol from ever running for it.
   */
  private static final int DUMMY_SEE = 24 * 32;
  private static final int[] EXP_ESCAPE = { 25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2 };
  private static final int[] INIT_BIN_ESC = { 0x3CDD, 0x1F3F, 0x59BF, 0x48F3, 0x64A1, 0x5ABC, 0x6632, 0x6051 };

  private final int maxOrder;
  private int restoreMethod;
  private final int memorySize;
  /**
   * Units per size index go 1 to 4, then in steps of 2, 3 and 4 up to 128; units2Indx maps a unit
   * count to the smallest index that holds it.
   */
  private final int[] indx2Units = new int[NUM_INDEXES];
  private final int[] units2Indx = new int[128];
  /**
   * The column offset a binary context takes from its suffix's numStats: 0, 2, 4 or 6.
   */
  private final int[] ns2BSIndx = new int[256];
  /**
   * Groups counts into rows: 0 to 4 map to themselves, then each value m covers m - 4 counts, so 5
   * gives 5 and both 6 and 7 give 6.
   */
  private final int[] ns2Indx = new int[260];
  /**
   * Heads of the free lists per size index, linked through offset 4 of each block; stamps counts
   * each list's blocks for usedMemory.
   */
  private final int[] freeList = new int[NUM_INDEXES];
  private final int[] stamps = new int[NUM_INDEXES];
  /**
   * Binary-context probabilities: the row follows the state's freq, the column adds prevSuccess,
   * the run sign, the suffix size and the context flags, which stay below 64.
   */
  private final int[][] binSumm = new int[25][64];
  /**
   * Escape estimates, 32 slots per row; seeShift sets how fast a slot adapts and seeCount counts
   * down to its next step.
   */
  private final int[] seeSumm = new int[DUMMY_SEE + 1];
  private final int[] seeShift = new int[DUMMY_SEE + 1];
  private final int[] seeCount = new int[DUMMY_SEE + 1];
  private final int[] charMask = new int[256];

  private byte[] mem;
  private int size;
  private int alignOffset;
  /**
   * minContext is where the next symbol is looked up, maxContext the longest context of this step;
   * they part after escapes. foundState is the state just decoded.
   */
  private int minContext, maxContext, foundState;
  /**
   * nextContext and updateModel step straight into a successor context only when orderFall is 0.
   * runLength starts at initRL, rises with binary hits and first-state hits that held half the
   * total, and goes back to initRL when a symbol is found after an escape.
   */
  private int orderFall, initEsc, prevSuccess, runLength, initRL;
  /**
   * loUnit to hiUnit is the unused gap: loUnit rises with state arrays, hiUnit falls with new
   * contexts; text is the top of the text area below unitsStart.
   */
  private int glueCount, loUnit, hiUnit, text, unitsStart;
  /**
   * Range decoder state, all handled as unsigned 32-bit values; code is kept as an offset above
   * low.
   */
  private int range, code, low;
  private int escapeFreq;
  private BitInput input;
  private boolean started;
  private boolean finished;
  private long remaining;

  /**
   * @param order      the model order, 2 to 16
   * @param allocSize  the model memory in MB
   */
  public PpmdModel(int order, int allocSize)
  {
    maxOrder = order;
    // 16 MB gives 16 << 20 = 16777216 bytes.
    memorySize = allocSize << 20;
    for (int i = 0, k = 0; i < NUM_INDEXES; i++) {
      // Example: index 4 takes counts 5 and 6, so units2Indx maps both to 4 and indx2Units[4] is
      // 6.
      int step = i >= 12 ? 4 : (i >> 2) + 1;
      do {
        units2Indx[k++] = i;
      } while (--step != 0);
      indx2Units[i] = k;
    }
    ns2BSIndx[1] = 2;
    Arrays.fill(ns2BSIndx, 2, 11, 4);
    Arrays.fill(ns2BSIndx, 11, 256, 6);
    int i = 0;
    for (; i < 5; i++) {
      ns2Indx[i] = i;
    }
    for (int m = i, k = 1; i < 260; i++) {
      ns2Indx[i] = m;
      if (--k == 0) {
        k = ++m - 4;
      }
    }
  }

  /**
   * Allocates the model memory; restart starts the model in it.
   *
   * @param unpackSize  the size of the decoded data, so decoding stops there; 0 or less when
   *                    unknown (the end mark ends it)
   * @return false when the memory cannot be had
   */
  public boolean allocate(long unpackSize)
  {
    // 0 or less leaves the count unbounded, so only the end mark stops decoding.
    remaining = unpackSize > 0 ? unpackSize : Long.MAX_VALUE;
    size = memorySize;
    // Pads mem so alignOffset + size is a multiple of 4; for whole megabytes it is 0.
    alignOffset = (4 - size) & 3;
    try {
      mem = new byte[alignOffset + size];
    }
    catch (OutOfMemoryError e) {
      return false;
    }
    return true;
  }

  /**
   * Starts the model afresh, as it starts a stream.
   *
   * @param restoreMethod  what to do when the memory runs out: 0 start afresh, 1 cut the model down
   */
  public void restart(int restoreMethod)
  {
    this.restoreMethod = restoreMethod;
    restartModel();
  }

  /**
   * Decodes symbols from the input to the output until the end of the data.
   *
   * @return 1 at the end of the compressed data
   * @throws ProtocolException 130 when the input runs out, 101 on bad data
   */
  public int decodeBlock(BitInput input, OutputSink output)
  {
    this.input = input;
    byte[] buf = new byte[4096];
    int n = 0;
    try {
      if (!started) {
        // range starts at 0xFFFFFFFF and code takes the first four bytes, most significant first;
        // four 0xFF bytes are refused.
        range = -1;
        for (int i = 0; i < 4; i++) {
          code = (code << 8) | readByte();
        }
        started = true;
        if (code == -1) {
          throw new ProtocolException(101, "Bad PPMd data.");
        }
      }
      while (!finished) {
        // With a known size, decoding stops after that many bytes even without an end mark.
        if (remaining == 0) {
          finished = true;
          break;
        }
        int sym = decodeSymbol();
        // -1 is the end mark, an escape past the root; any other negative value is bad data.
        if (sym < 0) {
          if (sym != -1) {
            throw new ProtocolException(101, "Bad PPMd data.");
          }
          finished = true;
          break;
        }
        remaining--;
        buf[n++] = (byte) sym;
        if (n == buf.length) {
          output.write(buf, 0, n);
          n = 0;
        }
      }
    }
    finally {
      // Bytes already decoded are written out here even when an exception ends the loop.
      if (n > 0) {
        output.write(buf, 0, n);
      }
    }
    return 1;
  }

  // ---------- range decoder ----------

  private int readByte()
  {
    int b = input.readBits(8);
    if (b < 0) {
      throw new ProtocolException(130, "Out of input.");
    }
    return b;
  }

  private int threshold(int total)
  {
    // Unsigned since range may have its top bit set; the result is code's place on a scale of
    // total. Example: range 0xFFFFFFFF over total 257 leaves range 16711935.
    range = Integer.divideUnsigned(range, total);
    return Integer.divideUnsigned(code, range);
  }

  private void rcDecode(int start, int size)
  {
    // Narrows to the interval [start, start + size) on the scale threshold set up: low moves up by
    // start * range and code keeps its offset from low.
    start *= range;
    low += start;
    code -= start;
    range *= size;
  }

  private void rcNormalize()
  {
    while (true) {
      if (Integer.compareUnsigned(low ^ (low + range), TOP) >= 0) {
        if (Integer.compareUnsigned(range, BOT) >= 0) {
          return;
        }
        // range is first cut to -low mod BOT so the interval stops at the next multiple of BOT
        // before bytes are shifted in.
        range = -low & (BOT - 1);
      }
      code = (code << 8) | readByte();
      range <<= 8;
      low <<= 8;
    }
  }

  private int decodeSymbol()
  {
    int mc = minContext;
    if (numStats(mc) != 0) {
      int s = stats(mc);
      int summFreq = summFreq(mc);
      // Capping summFreq at range leaves range at least 1 after threshold divides it.
      if (Integer.compareUnsigned(summFreq, range) > 0) {
        summFreq = range;
      }
      int count = threshold(summFreq);
      int hiCnt = count;
      // The first state is tested alone because update1First also rates it. Example: freqs 5, 3, 2
      // and summFreq 12: count 0-4 picks the first, 5-7 the second with start 5, 8-9 the third
      // with start 8, 10-11 the escape with start 10 and size 2.
      if ((count -= freq(s)) < 0) {
        rcDecode(0, freq(s));
        rcNormalize();
        foundState = s;
        int sym = symbol(s);
        update1First();
        return sym;
      }
      prevSuccess = 0;
      int i = numStats(mc);
      do {
        s += 6;
        if ((count -= freq(s)) < 0) {
          // count is now hiCnt minus the sum through s, so hiCnt - count - freq(s) is the sum
          // before s.
          rcDecode(hiCnt - count - freq(s), freq(s));
          rcNormalize();
          foundState = s;
          int sym = symbol(s);
          update1();
          return sym;
        }
      } while (--i != 0);
      if (Integer.compareUnsigned(hiCnt, summFreq) >= 0) {
        return -2;
      }
      // hiCnt becomes the sum of all freqs, where the escape interval starts.
      hiCnt -= count;
      rcDecode(hiCnt, summFreq - hiCnt);
      // s is the last state here, so every symbol of this context is masked for the suffixes tried
      // next.
      Arrays.fill(charMask, 0xFF);
      for (int k = stats(mc); k <= s; k += 6) {
        charMask[symbol(k)] = 0;
      }
    }
    else {
      // numStats 0 marks a binary context, whose single state sits inside it at c + 2.
      int s = mc + 2;
      int[] row = binSumm[ns2Indx[freq(s) - 1]];
      // (runLength >> 26) & 0x20 is 0x20 exactly when runLength is negative.
      int col = prevSuccess + ((runLength >> 26) & 0x20) + ns2BSIndx[numStats(suffix(mc))] + flags(mc);
      int pr = row[col];
      // size0 is pr / 16384 of range; pr then decays by (pr + 32) >> 7.
      int size0 = (range >>> 14) * pr;
      pr -= (pr + (1 << (PERIOD_BITS - 2))) >> PERIOD_BITS;
      if (Integer.compareUnsigned(code, size0) < 0) {
        // A hit adds 128 back to pr, and the state's freq grows until 196.
        row[col] = (pr + (1 << INT_BITS)) & 0xFFFF;
        range = size0;
        rcNormalize();
        int freq = freq(s);
        int c = successor(s);
        int sym = symbol(s);
        foundState = s;
        prevSuccess = 1;
        runLength++;
        setFreq(s, freq + (freq < 196 ? 1 : 0));
        // A successor at or above unitsStart is a context; one below it points into the text area.
        if (orderFall == 0 && c >= unitsStart) {
          maxContext = minContext = c;
        }
        else {
          updateModel();
        }
        return sym;
      }
      row[col] = pr & 0xFFFF;
      // pr is below 16384, so pr >>> 10 stays within EXP_ESCAPE's 16 entries; initEsc seeds the
      // summFreq of contexts updateModel widens from binary.
      initEsc = EXP_ESCAPE[pr >>> 10];
      low += size0;
      code -= size0;
      // The escape gets range rounded down to a multiple of 16384, minus size0.
      range = (range & ~(BIN_SCALE - 1)) - size0;
      Arrays.fill(charMask, 0xFF);
      charMask[symbol(s)] = 0;
      prevSuccess = 0;
    }
    while (true) {
      rcNormalize();
      int mc2 = minContext;
      int numMasked = numStats(mc2);
      // Each suffix with as many states as the context just left is passed over, raising
      // orderFall; running past the root gives the end mark -1.
      do {
        orderFall++;
        if (suffix(mc2) == 0) {
          return -1;
        }
        mc2 = suffix(mc2);
      } while (numStats(mc2) == numMasked);
      int hiCnt = 0;
      // numStats holds the state count minus one, hence k <= numStats; freq & charMask leaves
      // masked symbols out of the sum.
      for (int k = 0, s = stats(mc2); k <= numStats(mc2); k++, s += 6) {
        hiCnt += freq(s) & charMask[symbol(s)];
      }
      minContext = mc2;
      int see = makeEscFreq(numMasked);
      int freqSum = escapeFreq + hiCnt;
      // escapeFreq comes from the SEE slot, and the total is capped at range as in the first
      // lookup.
      int freqSum2 = Integer.compareUnsigned(freqSum, range) > 0 ? range : freqSum;
      int count = threshold(freqSum2);
      if (Integer.compareUnsigned(count, hiCnt) < 0) {
        int s = stats(minContext);
        hiCnt = count;
        while (true) {
          count -= freq(s) & charMask[symbol(s)];
          s += 6;
          if (count < 0) {
            break;
          }
        }
        s -= 6;
        rcDecode(hiCnt - count - freq(s), freq(s));
        rcNormalize();
        // On a hit the slot counts down; at zero its estimate doubles, its shift rises by one and
        // the next countdown is 3 << shift, until shift reaches PERIOD_BITS.
        if (seeShift[see] < PERIOD_BITS && --seeCount[see] == 0) {
          seeSumm[see] = (seeSumm[see] << 1) & 0xFFFF;
          seeCount[see] = 3 << seeShift[see]++;
        }
        foundState = s;
        int sym = symbol(s);
        update2();
        return sym;
      }
      if (Integer.compareUnsigned(count, freqSum2) >= 0) {
        return -2;
      }
      rcDecode(hiCnt, freqSum2 - hiCnt);
      // Another escape: the slot learns the total, this context's symbols join the mask, and the
      // loop goes on to the next suffix.
      seeSumm[see] = (seeSumm[see] + freqSum) & 0xFFFF;
      for (int k = 0, s = stats(minContext); k <= numStats(minContext); k++, s += 6) {
        charMask[symbol(s)] = 0;
      }
    }
  }

  // ---------- memory ----------

  private int u8(int a)
  {
    return mem[a] & 0xFF;
  }

  /**
   * Multi-byte fields in mem are little-endian.
   */
  private int u16(int a)
  {
    return (mem[a] & 0xFF) | (mem[a + 1] & 0xFF) << 8;
  }

  private int u32(int a)
  {
    return (mem[a] & 0xFF) | (mem[a + 1] & 0xFF) << 8 | (mem[a + 2] & 0xFF) << 16 | mem[a + 3] << 24;
  }

  private void put8(int a, int v)
  {
    mem[a] = (byte) v;
  }

  private void put16(int a, int v)
  {
    mem[a] = (byte) v;
    mem[a + 1] = (byte) (v >> 8);
  }

  private void put32(int a, int v)
  {
    mem[a] = (byte) v;
    mem[a + 1] = (byte) (v >> 8);
    mem[a + 2] = (byte) (v >> 16);
    mem[a + 3] = (byte) (v >> 24);
  }

  private int symbol(int s)
  {
    return u8(s);
  }

  private int freq(int s)
  {
    return u8(s + 1);
  }

  private void setFreq(int s, int v)
  {
    put8(s + 1, v);
  }

  private int successor(int s)
  {
    return u32(s + 2);
  }

  private void setSuccessor(int s, int v)
  {
    put32(s + 2, v);
  }

  private int numStats(int c)
  {
    return u8(c);
  }

  private int flags(int c)
  {
    return u8(c + 1);
  }

  private int summFreq(int c)
  {
    return u16(c + 2);
  }

  private int stats(int c)
  {
    return u32(c + 4);
  }

  private int suffix(int c)
  {
    return u32(c + 8);
  }

  /** The state of sym in context c, which holds it. */
  private int stateOf(int c, int sym)
  {
    int s = stats(c);
    while (symbol(s) != sym) {
      s += 6;
    }
    return s;
  }

  private void swapStates(int a, int b)
  {
    for (int i = 0; i < 6; i++) {
      byte t = mem[a + i];
      mem[a + i] = mem[b + i];
      mem[b + i] = t;
    }
  }

  private int i2u(int indx)
  {
    return indx2Units[indx];
  }

  private int u2i(int nu)
  {
    return units2Indx[nu - 1];
  }

  /**
   * A free block holds EMPTY_NODE at +0, the next free block at +4 and its size in units at +8;
   * stamps[indx] counts it.
   */
  private void insertNode(int node, int indx)
  {
    put32(node, EMPTY_NODE);
    put32(node + 4, freeList[indx]);
    put32(node + 8, i2u(indx));
    freeList[indx] = node;
    stamps[indx]++;
  }

  /**
   * Callers check that the list is not empty first.
   */
  private int removeNode(int indx)
  {
    int node = freeList[indx];
    freeList[indx] = u32(node + 4);
    stamps[indx]--;
    return node;
  }

  /**
   * Frees the units past newIndx's size. The rest may match no size: 28 units cut to 6 leave 22,
   * freed as 21 units at index 10 and 1 unit at index 0 after them; index nu - k - 1 fits since
   * neighbouring sizes differ by at most 4 and index j holds j + 1 units for j up to 3.
   */
  private void splitBlock(int ptr, int oldIndx, int newIndx)
  {
    int nu = i2u(oldIndx) - i2u(newIndx);
    ptr += i2u(newIndx) * UNIT_SIZE;
    int i = u2i(nu);
    if (i2u(i) != nu) {
      int k = i2u(--i);
      insertNode(ptr + k * UNIT_SIZE, nu - k - 1);
    }
    insertNode(ptr, i);
  }

  private void glueFreeBlocks()
  {
    // glueCount allows 8192 takes from the text gap in allocUnitsRare before the next glue.
    glueCount = 1 << 13;
    Arrays.fill(stamps, 0);
    if (loUnit != hiUnit) {
      // A zero at loUnit ends any merge at the start of the unused gap.
      put32(loUnit, 0);
    }
    // chain every free block into one list, merging each with the free blocks that follow it
    int head = 0;
    int prev = -1;
    for (int i = 0; i < NUM_INDEXES; i++) {
      int next = freeList[i];
      freeList[i] = 0;
      while (next != 0) {
        int node = next;
        int nu = u32(node + 8);
        if (prev < 0) {
          head = next;
        }
        else {
          // prev only moves past blocks that keep a size, so blocks zeroed by an earlier merge are
          // unlinked here.
          put32(prev, next);
        }
        next = u32(node + 4);
        if (nu != 0) {
          prev = node + 4;
          int node2;
          // Absorbed neighbours get size 0, and the second pass drops them.
          while (u32(node2 = node + nu * UNIT_SIZE) == EMPTY_NODE) {
            nu += u32(node2 + 8);
            put32(node2 + 8, 0);
            put32(node + 8, nu);
          }
        }
      }
    }
    if (prev < 0) {
      head = 0;
    }
    else {
      put32(prev, 0);
    }
    while (head != 0) {
      int node = head;
      int nu = u32(node + 8);
      head = u32(node + 4);
      if (nu == 0) {
        continue;
      }
      // Blocks over 128 units go back as 128-unit pieces at the top index, and the rest is fitted
      // to the sizes as splitBlock does.
      for (; nu > 128; nu -= 128, node += 128 * UNIT_SIZE) {
        insertNode(node, NUM_INDEXES - 1);
      }
      int i = u2i(nu);
      if (i2u(i) != nu) {
        int k = i2u(--i);
        insertNode(node + k * UNIT_SIZE, nu - k - 1);
      }
      insertNode(node, i);
    }
  }

  /**
   * Glues the free lists when glueCount has run out and retries the exact size, then splits the
   * smallest larger free block, else moves unitsStart down into the text gap; returns 0 when that
   * gap is not larger than the request.
   */
  private int allocUnitsRare(int indx)
  {
    if (glueCount == 0) {
      glueFreeBlocks();
      if (freeList[indx] != 0) {
        return removeNode(indx);
      }
    }
    int i = indx;
    do {
      if (++i == NUM_INDEXES) {
        int numBytes = i2u(indx) * UNIT_SIZE;
        glueCount--;
        return unitsStart - text > numBytes ? (unitsStart -= numBytes) : 0;
      }
    } while (freeList[i] == 0);
    int block = removeNode(i);
    splitBlock(block, i, indx);
    return block;
  }

  private int allocUnits(int indx)
  {
    if (freeList[indx] != 0) {
      return removeNode(indx);
    }
    int numBytes = i2u(indx) * UNIT_SIZE;
    // Takes from the bottom of the unused gap; createSuccessors takes contexts from its top.
    if (hiUnit - loUnit >= numBytes) {
      loUnit += numBytes;
      return loUnit - numBytes;
    }
    return allocUnitsRare(indx);
  }

  private int shrinkUnits(int oldPtr, int oldNU, int newNU)
  {
    int i0 = u2i(oldNU);
    int i1 = u2i(newNU);
    if (i0 == i1) {
      return oldPtr;
    }
    // With a free block of the smaller size the states move there and the old block is freed
    // whole; otherwise its tail is freed in place.
    if (freeList[i1] != 0) {
      int ptr = removeNode(i1);
      System.arraycopy(mem, oldPtr, mem, ptr, newNU * UNIT_SIZE);
      insertNode(oldPtr, i0);
      return ptr;
    }
    splitBlock(oldPtr, i0, i1);
    return oldPtr;
  }

  // ---------- model ----------

  private void restartModel()
  {
    Arrays.fill(freeList, 0);
    Arrays.fill(stamps, 0);
    text = alignOffset;
    hiUnit = text + size;
    // The units area takes 7/8 of memory in whole units: 16 MB puts unitsStart 16777216 - 14680008
    // = 2097208 above alignOffset.
    loUnit = unitsStart = hiUnit - size / 8 / UNIT_SIZE * 7 * UNIT_SIZE;
    glueCount = 0;
    orderFall = maxOrder;
    // Order 6 gives initRL = -7; orders above 12 count as 12.
    runLength = initRL = -(maxOrder < 12 ? maxOrder : 12) - 1;
    prevSuccess = 0;

    // The root takes the top unit and its 256 states the first 128 units at loUnit; each starts at
    // freq 1, and summFreq 257 leaves 1 for the escape.
    hiUnit -= UNIT_SIZE;
    int mc = hiUnit;
    int s = loUnit;
    loUnit += 128 * UNIT_SIZE;
    maxContext = minContext = mc;
    foundState = s;
    put8(mc, 255);
    put8(mc + 1, 0);
    put16(mc + 2, 257);
    put32(mc + 4, s);
    put32(mc + 8, 0);
    for (int i = 0; i < 256; i++, s += 6) {
      put8(s, i);
      put8(s + 1, 1);
      put32(s + 2, 0);
    }

    for (int i = 0, m = 0; m < 25; m++) {
      while (ns2Indx[i] == m) {
        i++;
      }
      for (int k = 0; k < 8; k++) {
        // i is one past the last count ns2Indx puts in row m, and all eight groups of eight
        // columns get the same values.
        int val = BIN_SCALE - INIT_BIN_ESC[k] / (i + 1);
        for (int r = 0; r < 64; r += 8) {
          binSumm[m][k + r] = val;
        }
      }
    }
    for (int i = 0, m = 0; m < 24; m++) {
      while (ns2Indx[i + 3] == m + 3) {
        i++;
      }
      for (int k = 0; k < 32; k++) {
        // Each SEE slot starts at (2i + 5) << 3 with shift 3 and a countdown of 7.
        seeSumm[m * 32 + k] = (2 * i + 5) << (PERIOD_BITS - 4);
        seeShift[m * 32 + k] = PERIOD_BITS - 4;
        seeCount[m * 32 + k] = 7;
      }
    }
    seeSumm[DUMMY_SEE] = 0;
    seeShift[DUMMY_SEE] = PERIOD_BITS;
    seeCount[DUMMY_SEE] = 64;
  }

  private static int hiBitsFlag3(int sym)
  {
    // 8 when sym is 0x40 or more, since sym + 0xC0 then reaches 0x100; hiBitsFlag4 gives 16 on the
    // same test.
    return ((sym + 0xC0) >> 5) & 8;
  }

  private static int hiBitsFlag4(int sym)
  {
    return ((sym + 0xC0) >> 4) & 16;
  }

  /**
   * Climbs the suffixes of c while each one's state for the found symbol still points at upBranch,
   * the text after it, collecting them in ps with foundState first unless skip; s1 stands in for
   * the first lookup. Another successor ends the climb at that context. One binary context per
   * collected state is then built from there downward, each state pointing at its new context;
   * returns the last one built, the context found when none was collected, or 0 when memory runs
   * out.
   */
  private int createSuccessors(boolean skip, int s1, int c)
  {
    int upBranch = successor(foundState);
    int[] ps = new int[17];
    int numPs = 0;
    if (!skip) {
      ps[numPs++] = foundState;
    }
    while (suffix(c) != 0) {
      int s;
      c = suffix(c);
      if (s1 != 0) {
        s = s1;
        s1 = 0;
      }
      else if (numStats(c) != 0) {
        s = stateOf(c, symbol(foundState));
        if (freq(s) < MAX_FREQ - 9) {
          setFreq(s, freq(s) + 1);
          put16(c + 2, summFreq(c) + 1);
        }
      }
      else {
        s = c + 2;
        setFreq(s, freq(s) + (numStats(suffix(c)) == 0 && freq(s) < 24 ? 1 : 0));
      }
      int successor = successor(s);
      if (successor != upBranch) {
        c = successor;
        if (numPs == 0) {
          return c;
        }
        break;
      }
      ps[numPs++] = s;
    }
    int newSym = u8(upBranch);
    upBranch++;
    int flags = hiBitsFlag4(symbol(foundState)) + hiBitsFlag3(newSym);
    int newFreq;
    // A binary parent lends its own freq.
    if (numStats(c) == 0) {
      newFreq = freq(c + 2);
    }
    else {
      int s = stateOf(c, newSym);
      int cf = freq(s) - 1;
      int s0 = summFreq(c) - numStats(c) - cf;
      // Example: cf 3 with summFreq 20 and numStats 3 gives s0 = 14; 6 <= 14 and 15 > 14, so
      // newFreq is 2. With cf 10 and s0 8 it is 1 + (10 + 16 - 3) / 8 = 3.
      newFreq = 1 + (2 * cf <= s0 ? (5 * cf > s0 ? 1 : 0) : (cf + 2 * s0 - 3) / s0);
    }
    do {
      int c1;
      // A new context takes the top of the unused gap, then the one-unit free list, then
      // allocUnitsRare.
      if (hiUnit != loUnit) {
        c1 = hiUnit -= UNIT_SIZE;
      }
      else if (freeList[0] != 0) {
        c1 = removeNode(0);
      }
      else {
        c1 = allocUnitsRare(0);
        if (c1 == 0) {
          return 0;
        }
      }
      put8(c1, 0);
      put8(c1 + 1, flags);
      put8(c1 + 2, newSym);
      put8(c1 + 3, newFreq);
      put32(c1 + 4, upBranch);
      put32(c1 + 8, c);
      setSuccessor(ps[--numPs], c1);
      c = c1;
    } while (numPs != 0);
    return c;
  }

  /**
   * Runs when foundState has no successor: points it, and each suffix state also lacking one, at
   * the text just written, raising orderFall per level. The first state with a successor ends the
   * climb; if that is still a text position, contexts are built for it with foundState switched to
   * it. After a fall of one level from maxContext, foundState takes the successor directly and the
   * symbol comes back off the text.
   */
  private int reduceOrder(int s1, int c)
  {
    int s;
    int c1 = c;
    int upBranch = text;
    setSuccessor(foundState, upBranch);
    orderFall++;
    while (true) {
      if (s1 != 0) {
        c = suffix(c);
        s = s1;
        s1 = 0;
      }
      else {
        if (suffix(c) == 0) {
          return c;
        }
        c = suffix(c);
        if (numStats(c) != 0) {
          s = stateOf(c, symbol(foundState));
          if (freq(s) < MAX_FREQ - 9) {
            setFreq(s, freq(s) + 2);
            put16(c + 2, summFreq(c) + 2);
          }
        }
        else {
          s = c + 2;
          setFreq(s, freq(s) + (freq(s) < 32 ? 1 : 0));
        }
      }
      if (successor(s) != 0) {
        break;
      }
      setSuccessor(s, upBranch);
      orderFall++;
    }
    if (successor(s) <= upBranch) {
      int s2 = foundState;
      foundState = s;
      setSuccessor(s, createSuccessors(false, 0, c));
      foundState = s2;
    }
    int successor = successor(s);
    if (orderFall == 1 && c1 == maxContext) {
      setSuccessor(foundState, successor);
      text--;
    }
    return successor;
  }

  /**
   * Memory ran out while ctxError was being added to: take back the symbol just added to the
   * contexts above it, then start afresh (method 0) or cut the model down (method 1).
   */
  private void restoreModel(int ctxError)
  {
    text = alignOffset;
    int c;
    // From maxContext along the suffixes to ctxError the new state was already added, so each
    // drops its last state; one left with a single state turns binary with freq (f + 11) >> 3,
    // e.g. 21 becomes 4.
    for (c = maxContext; c != ctxError; c = suffix(c)) {
      put8(c, numStats(c) - 1);
      if (numStats(c) == 0) {
        int s = stats(c);
        put8(c + 1, (flags(c) & 0x10) + hiBitsFlag3(symbol(s)));
        put8(c + 2, symbol(s));
        put8(c + 3, (freq(s) + 11) >> 3);
        put32(c + 4, successor(s));
        specialFreeUnit(s);
      }
      else {
        // (numStats + 3) >> 1 is the unit count before the drop.
        refresh(c, (numStats(c) + 3) >> 1, 0);
      }
    }
    // The rest down to minContext got no state: binary freqs halve rounding up, others gain 4 in
    // summFreq and are halved once it passes 128 + 4 * numStats.
    for (; c != minContext; c = suffix(c)) {
      if (numStats(c) == 0) {
        put8(c + 3, (freq(c + 2) + 1) >> 1);
      }
      else {
        put16(c + 2, summFreq(c) + 4);
        if (summFreq(c) > 128 + 4 * numStats(c)) {
          refresh(c, (numStats(c) + 2) >> 1, 1);
        }
      }
    }
    // Method 0, or use under half the memory, restarts; otherwise the model is cut from the root
    // until at most 3/4 is used, 12 MB of 16.
    if (restoreMethod == 0 || usedMemory() < size >>> 1) {
      restartModel();
    }
    else {
      while (suffix(maxContext) != 0) {
        maxContext = suffix(maxContext);
      }
      do {
        cutOff(maxContext, 0);
        expandTextArea();
      } while (usedMemory() > 3 * (size >>> 2));
      // glueCount 0 makes the next rare allocation glue the free lists first.
      glueCount = 0;
      orderFall = maxOrder;
    }
    minContext = maxContext;
  }

  /**
   * Used memory is size less the unused gap, the space between text and unitsStart and the blocks
   * counted on the free lists.
   */
  private int usedMemory()
  {
    int v = 0;
    for (int i = 0; i < NUM_INDEXES; i++) {
      v += stamps[i] * i2u(i);
    }
    return size - (hiUnit - loUnit) - (unitsStart - text) - v * UNIT_SIZE;
  }

  private void specialFreeUnit(int ptr)
  {
    // A unit right at unitsStart goes to the text area by raising unitsStart; any other goes on
    // the one-unit list.
    if (ptr != unitsStart) {
      insertNode(ptr, 0);
    }
    else {
      unitsStart += UNIT_SIZE;
    }
  }

  /** After symbols left ctx: shrink its stats to fit and scale their frequencies down. */
  private void refresh(int ctx, int oldNU, int scale)
  {
    int i = numStats(ctx);
    int s = shrinkUnits(stats(ctx), oldNU, (i + 2) >> 1);
    put32(ctx + 4, s);
    // Scaling is forced once summFreq reaches 2^15; with scale 1 each freq becomes (f + 1) >> 1,
    // so none falls to 0.
    scale |= summFreq(ctx) >= 1 << 15 ? 1 : 0;
    int flags = symbol(s) + 0xC0;
    int freq = freq(s);
    // escFreq is the part of summFreq no state holds, scaled along so the escape keeps its share.
    int escFreq = summFreq(ctx) - freq;
    freq = (freq + scale) >> scale;
    int sumFreq = freq;
    setFreq(s, freq);
    do {
      s += 6;
      freq = freq(s);
      escFreq -= freq;
      freq = (freq + scale) >> scale;
      sumFreq += freq;
      setFreq(s, freq);
      flags |= symbol(s) + 0xC0;
    } while (--i != 0);
    put16(ctx + 2, sumFreq + ((escFreq + scale) >> scale));
    // Bit 0x10 is kept, bit 4 only when scaling, and bit 8 is set again if any symbol is 0x40 or
    // more.
    put8(ctx + 1, (flags(ctx) & (0x10 + 4 * scale)) + ((flags >> 5) & 8));
  }

  /**
   * Drops the successors past the model order and those that point into the text, and the
   * contexts left without any; returns ctx, or 0 when it was dropped.
   */
  private int cutOff(int ctx, int order)
  {
    int ns = numStats(ctx);
    if (ns == 0) {
      int s = ctx + 2;
      int successor = successor(s);
      // A binary context whose successor is in the text is dropped; one whose successor is a
      // context is kept if that survives, and at order 9 or less even when it does not, with the
      // successor then 0.
      if (successor >= unitsStart) {
        successor = order < maxOrder ? cutOff(successor, order + 1) : 0;
        setSuccessor(s, successor);
        if (successor != 0 || order <= 9) {
          return ctx;
        }
      }
      specialFreeUnit(ctx);
      return 0;
    }
    int nu = (ns + 2) >> 1;
    int indx = u2i(nu);
    int stats = stats(ctx);
    // Stats within 16384 bytes above unitsStart move to a free block of their size higher up, so
    // expandTextArea can reclaim the bottom.
    if (Integer.compareUnsigned(stats - unitsStart, 1 << 14) <= 0 && stats <= freeList[indx]) {
      int ptr = removeNode(indx);
      put32(ctx + 4, ptr);
      System.arraycopy(mem, stats, mem, ptr, nu * UNIT_SIZE);
      if (stats != unitsStart) {
        insertNode(stats, indx);
      }
      else {
        unitsStart += i2u(indx) * UNIT_SIZE;
      }
      stats = ptr;
    }
    for (int s = stats + ns * 6; s >= stats; s -= 6) {
      int successor = successor(s);
      // A removed state is overwritten by the last live one; the root keeps all its states,
      // swapping such ones to the end with successor 0.
      if (successor < unitsStart) {
        int s2 = stats + ns-- * 6;
        if (order != 0) {
          if (s != s2) {
            System.arraycopy(mem, s2, mem, s, 6);
          }
        }
        else {
          swapStates(s, s2);
          setSuccessor(s2, 0);
        }
      }
      else {
        setSuccessor(s, order < maxOrder ? cutOff(successor, order + 1) : 0);
      }
    }
    if (ns != numStats(ctx) && order != 0) {
      // ns is -1 when no state was kept, so stats and context are both freed.
      if (ns < 0) {
        insertNode(stats, u2i(nu));
        specialFreeUnit(ctx);
        return 0;
      }
      put8(ctx, ns);
      if (ns == 0) {
        int sym = symbol(stats);
        put8(ctx + 1, (flags(ctx) & 0x10) + hiBitsFlag3(sym));
        put8(ctx + 2, sym);
        put8(ctx + 3, (freq(stats) + 11) >> 3);
        put32(ctx + 4, successor(stats));
        insertNode(stats, u2i(nu));
      }
      else {
        refresh(ctx, nu, summFreq(ctx) > 16 * ns ? 1 : 0);
      }
    }
    return ctx;
  }

  /** Gives the free blocks at the bottom of the units area back to the text. */
  private void expandTextArea()
  {
    int[] count = new int[NUM_INDEXES];
    // The walk climbs from unitsStart over adjacent free blocks, clearing their first word and
    // counting them per size, and stops at the zero put at loUnit. The second loop unlinks exactly
    // those cleared blocks, found by first word 0.
    if (loUnit != hiUnit) {
      put32(loUnit, 0);
    }
    int node = unitsStart;
    while (u32(node) == EMPTY_NODE) {
      int nu = u32(node + 8);
      put32(node, 0);
      count[u2i(nu)]++;
      node += nu * UNIT_SIZE;
    }
    unitsStart = node;
    for (int i = 0; i < NUM_INDEXES; i++) {
      int cnt = count[i];
      if (cnt == 0) {
        continue;
      }
      int prev = -1;
      int n = freeList[i];
      stamps[i] -= cnt;
      while (true) {
        node = n;
        n = u32(node + 4);
        if (u32(node) != 0) {
          prev = node + 4;
          continue;
        }
        if (prev < 0) {
          freeList[i] = n;
        }
        else {
          put32(prev, n);
        }
        if (--cnt == 0) {
          break;
        }
      }
    }
  }

  private void updateModel()
  {
    int minSuccessor = successor(foundState);
    int fFreq = freq(foundState);
    int fSymbol = symbol(foundState);
    int s = 0;
    // A found symbol with freq under 31 also gains in the suffix: +1 up to 32 in a binary one,
    // else +2, moving ahead of a neighbour it now equals; that state goes on as s1.
    if (fFreq < MAX_FREQ / 4 && suffix(minContext) != 0) {
      int c = suffix(minContext);
      if (numStats(c) == 0) {
        s = c + 2;
        if (freq(s) < 32) {
          setFreq(s, freq(s) + 1);
        }
      }
      else {
        s = stateOf(c, fSymbol);
        if (s != stats(c) && freq(s) >= freq(s - 6)) {
          swapStates(s, s - 6);
          s -= 6;
        }
        if (freq(s) < MAX_FREQ - 9) {
          setFreq(s, freq(s) + 2);
          put16(c + 2, summFreq(c) + 2);
        }
      }
    }
    int c = maxContext;
    // At full order with a successor already set, only the missing contexts are built and the
    // model moves into them; on failure the successor is cleared before restoring.
    if (orderFall == 0 && minSuccessor != 0) {
      int cs = createSuccessors(true, s, minContext);
      if (cs == 0) {
        setSuccessor(foundState, 0);
        restoreModel(c);
        return;
      }
      setSuccessor(foundState, cs);
      minContext = maxContext = cs;
      return;
    }
    // Text reaching unitsStart means the text area is full.
    put8(text++, fSymbol);
    if (text >= unitsStart) {
      restoreModel(c);
      return;
    }
    int maxSuccessor = text;
    // No successor: reduceOrder makes one; a successor into the text: contexts are built from it.
    if (minSuccessor == 0) {
      int cs = reduceOrder(s, minContext);
      if (cs == 0) {
        restoreModel(c);
        return;
      }
      minSuccessor = cs;
    }
    else if (minSuccessor < unitsStart) {
      int cs = createSuccessors(false, s, minContext);
      if (cs == 0) {
        restoreModel(c);
        return;
      }
      minSuccessor = cs;
    }
    // Back at full order the new states point at minSuccessor itself, and the symbol written to
    // text is taken back when maxContext and minContext differ.
    if (--orderFall == 0) {
      maxSuccessor = minSuccessor;
      text -= maxContext != minContext ? 1 : 0;
    }

    int flag = hiBitsFlag3(fSymbol);
    int ns = numStats(minContext);
    int s0 = summFreq(minContext) - ns - fFreq;
    // Each context from maxContext down to, not including, minContext gains a state for the
    // symbol.
    for (; c != minContext; c = suffix(c)) {
      int ns1 = numStats(c);
      int sum;
      if (ns1 != 0) {
        // An odd numStats means the states fill whole units, so one more needs a bigger block
        // unless its size index has room: 10 states use 5 units of a 6-unit block.
        if ((ns1 & 1) != 0) {
          int oldNU = (ns1 + 1) >> 1;
          int i = u2i(oldNU);
          if (i != u2i(oldNU + 1)) {
            int ptr = allocUnits(i + 1);
            if (ptr == 0) {
              restoreModel(c);
              return;
            }
            int oldPtr = stats(c);
            System.arraycopy(mem, oldPtr, mem, ptr, oldNU * UNIT_SIZE);
            insertNode(oldPtr, i);
            put32(c + 4, ptr);
          }
        }
        sum = summFreq(c) + (3 * ns1 + 1 < ns ? 1 : 0);
      }
      else {
        // A binary context turns two-state: its state moves into a new unit with freq doubled
        // below 30, else 120.
        int st = allocUnits(0);
        if (st == 0) {
          restoreModel(c);
          return;
        }
        int freq = freq(c + 2);
        put8(st, symbol(c + 2));
        setSuccessor(st, successor(c + 2));
        put32(c + 4, st);
        freq = freq < MAX_FREQ / 4 - 1 ? freq << 1 : MAX_FREQ - 4;
        setFreq(st, freq);
        // Plus 1 when minContext has more than three states.
        sum = freq + initEsc + (ns > 2 ? 1 : 0);
      }
      int st = stats(c) + (ns1 + 1) * 6;
      // Rates the symbol's weight in minContext against this context's total. Example: summFreq
      // 30, ns 2, fFreq 10 give s0 18; with sum 20, cf = 520 and sf = 38, 520 >= 6 * 38, so cf = 4
      // + 1 + 1 = 6 and summFreq 26.
      int cf = 2 * (sum + 6) * fFreq;
      int sf = s0 + sum;
      put8(st, fSymbol);
      put8(c, ns1 + 1);
      setSuccessor(st, maxSuccessor);
      put8(c + 1, flags(c) | flag);
      if (cf < 6 * sf) {
        cf = 1 + (cf > sf ? 1 : 0) + (cf >= 4 * sf ? 1 : 0);
        sum += 4;
      }
      else {
        cf = 4 + (cf > 9 * sf ? 1 : 0) + (cf > 12 * sf ? 1 : 0) + (cf > 15 * sf ? 1 : 0);
        sum += cf;
      }
      put16(c + 2, sum);
      setFreq(st, cf);
    }
    maxContext = minContext = minSuccessor;
  }

  /**
   * Moves foundState to the front and halves every freq, the front one after adding 4; adder 1
   * rounds up so none reaches 0. Insertion keeps the states in falling order, so zeros gather at
   * the tail and are dropped into the escape. With adder 0, freqs 125, 10, 1 become 64, 5, 0 and
   * the last goes.
   */
  private void rescale()
  {
    int mc = minContext;
    int stats = stats(mc);
    int s = foundState;
    if (s != stats) {
      byte[] tmp = Arrays.copyOfRange(mem, s, s + 6);
      System.arraycopy(mem, stats, mem, stats + 6, s - stats);
      System.arraycopy(tmp, 0, mem, stats, 6);
      s = stats;
    }
    int sumFreq = freq(s);
    int escFreq = summFreq(mc) - sumFreq;
    int adder = orderFall != 0 ? 1 : 0;
    sumFreq = (sumFreq + 4 + adder) >> 1;
    int i = numStats(mc);
    setFreq(s, sumFreq);
    do {
      s += 6;
      int freq = freq(s);
      escFreq -= freq;
      freq = (freq + adder) >> 1;
      sumFreq += freq;
      setFreq(s, freq);
      if (freq > freq(s - 6)) {
        byte[] tmp = Arrays.copyOfRange(mem, s, s + 6);
        int s1 = s;
        do {
          System.arraycopy(mem, s1 - 6, mem, s1, 6);
          s1 -= 6;
        } while (s1 != stats && freq > freq(s1 - 6));
        System.arraycopy(tmp, 0, mem, s1, 6);
      }
    } while (--i != 0);
    if (freq(s) == 0) {
      i = 0;
      do {
        i++;
        s -= 6;
      } while (freq(s) == 0);
      escFreq += i;
      int numStats = numStats(mc);
      int numStatsNew = numStats - i;
      put8(mc, numStatsNew);
      int n0 = (numStats + 2) >> 1;
      if (numStatsNew == 0) {
        // One state left: the context turns binary with freq scaled by the escape and capped at
        // 41; freq 5 with escFreq 3 gives (10 + 2) / 3 = 4.
        int freq = (2 * freq(stats) + escFreq - 1) / escFreq;
        if (freq > MAX_FREQ / 3) {
          freq = MAX_FREQ / 3;
        }
        put8(mc + 1, (flags(mc) & 0x10) + hiBitsFlag3(symbol(stats)));
        System.arraycopy(mem, stats, mem, mc + 2, 6);
        setFreq(mc + 2, freq);
        foundState = mc + 2;
        insertNode(stats, u2i(n0));
        return;
      }
      int n1 = (numStatsNew + 2) >> 1;
      if (n0 != n1) {
        put32(mc + 4, shrinkUnits(stats, n0, n1));
      }
    }
    // The escape keeps half rounded up: escFreq 5 adds 3.
    put16(mc + 2, sumFreq + escFreq - (escFreq >> 1));
    put8(mc + 1, flags(mc) | 4);
    foundState = stats(mc);
  }

  /** The SEE context of the escape in minContext; its frequency goes to escapeFreq. */
  private int makeEscFreq(int numMasked)
  {
    int mc = minContext;
    int numStats = numStats(mc);
    // The root has no suffix to escape to, only the end mark, and takes a fixed escapeFreq of 1.
    if (numStats == 0xFF) {
      escapeFreq = 1;
      return DUMMY_SEE;
    }
    // Row from the state count; column +1 when summFreq is large for the count, +2 when this
    // context has few states against its suffix and the masked ones, plus the flags.
    int see = (ns2Indx[numStats + 2] - 3) * 32
        + (summFreq(mc) > 11 * (numStats + 1) ? 1 : 0)
        + 2 * (2 * numStats < numStats(suffix(mc)) + numMasked ? 1 : 0)
        + flags(mc);
    int summ = seeSumm[see] & 0xFFFF;
    int r = summ >>> seeShift[see];
    seeSumm[see] = (summ - r) & 0xFFFF;
    // The estimate is summ >>> shift, taken out of summ so the slot decays: summ 96 with shift 3
    // gives escapeFreq 12 and summ 84.
    escapeFreq = r + (r == 0 ? 1 : 0);
    return see;
  }

  private void nextContext()
  {
    int c = successor(foundState);
    // Steps straight into the successor only at full order and when it is already a context;
    // otherwise updateModel builds or extends the model.
    if (orderFall == 0 && c >= unitsStart) {
      maxContext = minContext = c;
    }
    else {
      updateModel();
    }
  }

  private void update1()
  {
    int s = foundState;
    int freq = freq(s) + 4;
    put16(minContext + 2, summFreq(minContext) + 4);
    setFreq(s, freq);
    // A state that now outweighs the one before it swaps ahead, and only a state that moved is
    // then tested against MAX_FREQ.
    if (freq > freq(s - 6)) {
      swapStates(s, s - 6);
      foundState = s -= 6;
      if (freq > MAX_FREQ) {
        rescale();
      }
    }
    nextContext();
  }

  private void update1First()
  {
    int s = foundState;
    int mc = minContext;
    int freq = freq(s);
    int summFreq = summFreq(mc);
    // prevSuccess is 1 when the state held at least half the total: freq 10 of summFreq 18 gives
    // 20 >= 18.
    prevSuccess = 2 * freq >= summFreq ? 1 : 0;
    runLength += prevSuccess;
    put16(mc + 2, summFreq + 4);
    freq += 4;
    setFreq(s, freq);
    if (freq > MAX_FREQ) {
      rescale();
    }
    nextContext();
  }

  private void update2()
  {
    int s = foundState;
    int freq = freq(s) + 4;
    // A symbol found after an escape resets the run and always runs updateModel, so the contexts
    // it escaped from gain it.
    runLength = initRL;
    put16(minContext + 2, summFreq(minContext) + 4);
    setFreq(s, freq);
    if (freq > MAX_FREQ) {
      rescale();
    }
    updateModel();
  }
}
