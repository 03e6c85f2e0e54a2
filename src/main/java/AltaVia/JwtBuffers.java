package AltaVia;

class JwtBuffers {

  public JweHeader header;
  public TextBuffer firstPart;
  public TextBuffer secondPart;
  public TextBuffer thirdPart;
  public TextBuffer fourthPart;

  public JwtBuffers() {
    header = new JweHeader();
    firstPart = new TextBuffer();
    secondPart = new TextBuffer();
    thirdPart = new TextBuffer();
    fourthPart = new TextBuffer();
  }

  public void reset() {
    header.reset();
    firstPart.clear();
    secondPart.clear();
    thirdPart.clear();
    fourthPart.clear();
  }

 }
