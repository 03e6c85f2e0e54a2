package AltaVia;

/**
 * Argon2 settings for protecting secret keys: passes, lanes and memory as a power of two in KiB.
 */
public class Argon2Params
{
  int iterations;
  int parallelism;
  int memorySizeExp;

  /** The second recommended choice of RFC 9106: 3 passes, 4 lanes, 64 MiB. */
  public void reset()
  {
    this.iterations = 3;
    this.parallelism = 4;
    this.memorySizeExp = 16;
  }
}
