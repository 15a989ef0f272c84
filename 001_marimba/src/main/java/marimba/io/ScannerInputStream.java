package marimba.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a simple token scanner.  It recognizes integers,
 * identifiers, quoted strings and single characters; '#' starts
 * a comment that runs to the end of the line.
 */
public class ScannerInputStream extends FastInputStream {

  /**
   * Token for end-of-file.
   */
  public static final int EOF        = -1;

  /**
   * Token for integer values.
   */
  public static final int INTEGER    = -2;

  /**
   * Token for identifiers aka name expressions.
   */
  public static final int IDENTIFIER = -3;

  /**
   * Token for string values.
   */
  public static final int STRING     = -4;

  /**
   * Holds the current token: a character code for single characters or one of the negative
   * constants above.
   */
  public int             tok;
  public int             ln;
  public long            intValue;
  public String          strValue;

  /**
   * One character of lookahead; each scan starts from it and leaves the character after the token
   * here.
   */
  int                    ch;
  /**
   * Grows by doubling when a string or identifier fills it, and is reused for every token.
   */
  private char[]         buf = new char[32];


  /**
   * Creates a new stream to read from the specified file.
   *
   * @param file the file to read from
   */
  public ScannerInputStream(String file) throws IOException {
    super(file);
    ln = 1;
    ch = read();
    // The first token is already scanned when construction ends, so callers test tok before
    // calling scan.
    scan();
  }

  /**
   * Creates a new stream to read from the specified file.
   *
   * @param file  the file to read from
   */
  public ScannerInputStream(File file) throws IOException {
    super(file);
    ln = 1;
    ch = read();
    scan();
  }

  /**
   * Creates a new input stream reading from the specified
   * underlying input stream.
   *
   * @param in  the underlying input stream.
   */
  public ScannerInputStream(InputStream in) {
    super(in);
    ln = 1;
    ch = read();
    scan();
  }

  /**
   * Scans out the next token from the stream.
   *
   * @return  the next token.
   */
  public int scan() {
    int j;
    int c = ch;
    char identBuf[];

    while (true) {
      switch (c) {
      case -1:
        tok = EOF;
        ch = -1;
        return EOF;

      case ' ':
      case '\t':
        c = read();
        continue;

      case '\n':
        ln++;
        c = read();
        continue;

      case '\r':
        ln++;
        // A CR LF pair counts as one line.
        if ((c = read()) == '\n') {
          c = read();
        }
        continue;

      case '"':
        // quoted string with escape processing
        j = 0;
        c = read();
        while (c != -1) {
          if (c == '"') {
            c = read();
            break;
          }
          if (j == buf.length) {
            char[] t = new char[2*j];
            System.arraycopy(buf, 0, t, 0, j);
            buf = t;
          }
          // Only the low eight bits of each byte are kept; escape handling below may overwrite
          // this slot.
          buf[j ++] = (char)(c & 0xff);
          switch (c) {
          case '\n' :
            ln ++;
            c = read();
            continue;
          case '\r' :
            ln ++;
            // A raw CR inside a string is stored as LF, and a following LF is consumed with it.
            buf[j-1] = '\n';
            if ((c = read()) == '\n') {
              c = read();
            }
            continue;
          case '\\' : // handle escape processing
            switch (read()) {
            case 'n':
              buf[j-1] = '\n';
              break;
            case 'r':
              buf[j-1] = '\r';
              break;
            case 't':
              buf[j-1] = '\t';
              break;
            case 'f':
              buf[j-1] = '\f';
              break;
            case '\\':
              buf[j-1] = '\\';
              break;
            case '"':
              buf[j-1] = '"';
              break;
            case '\'':
              buf[j-1] = '\'';
              break;
            // An unknown escape keeps the backslash and drops the character after it.
            default :
              break;
            }
            break;
          default:
            break;
          }
          c = read();
        }
        // An unterminated string still returns STRING with whatever was read before end of file.
        strValue = new String(buf, 0, j);
        ch = c;
        return tok = STRING;

      case '#':
        do { c = read(); } while (c != '\n' && c != '\r' && c != -1);
        continue;

      case '-':
        c = read();
        // A minus not followed by a digit is a token of its own, so "-x" gives '-' and then an
        // identifier.
        if (c < '0' || c > '9') {
          ch = c;
          return tok = '-';
        }
        intValue = (c - '0');
        // Digits accumulate without overflow checks, so very long numbers wrap silently.
        while ((c = read()) >= '0' && c <= '9') {
          intValue = intValue * 10 + (c - '0');
        }
        intValue = -intValue;
        ch = c;
        return tok = INTEGER;

      default:
        if (c >= '0' && c <= '9') {
          intValue = (c - '0');
          while ((c = read()) >= '0' && c <= '9') {
            intValue = intValue * 10 + (c - '0');
          }
          ch = c;
          return tok = INTEGER;
        }
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_') {
          j = 0;
          buf[j ++] = (char)(c);
          c = read();
          while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                 (c >= '0' && c <= '9') || c == '_') {
            if (j == buf.length) {
              identBuf = new char[j*2];
              System.arraycopy(buf, 0, identBuf, 0, j);
              buf = identBuf;
            }
            buf[j++] = (char)(c);
            c = read();
          }
          strValue = new String(buf, 0, j);
          ch = c;
          return tok = IDENTIFIER;
        }
        // Any other character, e.g. '{', is returned as its own code.
        ch = read();
        tok = c;
        return tok;
      }
    }
  }

  /**
   * Scan out a hexadecimal byte value.
   */
  public int scanHexByte() throws SyntaxError {
    int hi;
    int value;
    int lo;

    // Starts from the lookahead, so scanning of tok is bypassed; this must run right after the
    // previous token.
    hi = ch;

    while (hi == ' ' || hi == '\t' || hi == '\n' || hi == '\r') {
      hi = read();
    }

    if (hi >= '0' && hi <= '9') {
      hi = ((hi - '0') << 4);
    } else if (hi >= 'a' && hi <= 'f') {
      hi = ((hi - 'a' + 10) << 4);
    } else if (hi >= 'A' && hi <= 'F') {
      hi = ((hi - 'A' + 10) << 4);
    } else {
      // A missing first digit returns -1 with no exception, and the character found is left as the
      // lookahead.
      ch = hi;
      return -1;
    }

    lo = read();

    if (lo >= '0' && lo <= '9') {
      value = hi | (lo - '0');
    } else if (lo >= 'a' && lo <= 'f') {
      value = hi | (lo - 'a' + 10);
    } else if (lo >= 'A' && lo <= 'F') {
      value = hi | (lo - 'A' + 10);
    } else {
      throw new SyntaxError("hex digit expected");
    }

    // The next character is stored in both tok and ch, so tok holds a raw character, not a scanned
    // token.
    tok = ch = read();
    return value;
  }

  /**
   * Generate a syntax error.
   *
   * @param msg  the error message.
   */
  public  void error(String msg) throws SyntaxError {
    System.out.print('"');
    System.out.print((char)ch);
    // Prints the current character plus the next 20 read for context, and these reads are consumed
    // from the stream.
    for (int i = 0 ; i < 20 ; i++) {
      System.out.print((char)read());
    }
    System.out.println('"');
    throw new SyntaxError(msg);
  }

  /**
   * Ensures that the stream contains the specified token.
   *
   * @param expected the expected token.
   */
  public void expect(int expected) throws SyntaxError {
    if (tok != expected) {
      // Non-negative tokens are characters and are shown as such; negative ones are shown as their
      // constant number.
      if (expected >= 0)
        error("expected: " + (char)expected);
      else
        error("expected: " + expected);
    }
    scan();
  }

  /**
   * Checks for the specified token in the stream.
   *
   * @param expected  the expected token.
   * @return         true if the expected token is found.
   */
  public boolean next(int expected) {
    // Consumes the token only on a match, so callers may try several options in turn.
    if (tok == expected) {
      scan();
      return true;
    }
    return false;
  }

  public static void main(String args[]) {
    ScannerInputStream p = new ScannerInputStream(
      new FastInputStream(System.in));
    int c = p.tok;
    int tokenCount = 0;

    long startTime = System.currentTimeMillis();
    while (c != EOF) {
      tokenCount++;
      c = p.scan();
    }
    long delta = System.currentTimeMillis() - startTime;
    System.out.println("done in " + delta + "ms");
    System.out.println("buf=" + p.buf.length);
    System.out.println("tokens=" + tokenCount);
    // ln starts at 1, so the count of line breaks is ln minus one.
    System.out.println("lines=" + (p.ln - 1));
  }
}
