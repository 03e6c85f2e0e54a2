package AltaVia;

/**
 * Walks the steps of a delimited text, such as a path or a list of values, one after another.
 */
class PathStep {
  private String source = "";
  private String delimiter = "/";
  private boolean split;
  private boolean ignoreEmpty;
  private String[] steps;
  private int index;

  public PathStep() {
  }

  /** Walks the path, cut at each separator. */
  public PathStep(String path, String separator) {
    setSource(path, separator);
    setSplit(true);
  }

  /** The text to walk, and the delimiter between its steps. */
  public void setSource(String source, String delimiter) {
    this.source = source == null ? "" : source;
    this.delimiter = delimiter;
    steps = null;
    index = 0;
  }

  /** Whether the text is cut at each delimiter (true) or taken as a single step. */
  public void setSplit(boolean split) {
    this.split = split;
    steps = null;
  }

  /** Whether empty steps (as between "//") are skipped. */
  public void setIgnoreEmpty(boolean ignoreEmpty) {
    this.ignoreEmpty = ignoreEmpty;
    steps = null;
  }

  public int count() {
    return steps().length;
  }

  public boolean hasNext() {
    return index < steps().length;
  }

  public String next() {
    return steps()[index++];
  }

  /** The current step. */
  public String getName() {
    return steps()[index];
  }

  /** Moves to the next step; false when there is none. */
  public boolean moveNext() {
    return ++index < steps().length;
  }

  private String[] steps() {
    if (steps == null) {
      steps = split ? StringUtils.split(source, delimiter, false, ignoreEmpty) : new String[] { source };
    }
    return steps;
  }
}
