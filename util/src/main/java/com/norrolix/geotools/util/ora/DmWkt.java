/*
 * Translates geometries to and from WKT text by supplying the text-specific pieces of a shared
 * writer and reader. The write hooks emit keywords, parentheses, separators and decimal numbers in
 * place of binary fields, and DWKTInputStream reads the same tokens back through a
 * StreamTokenizer. Reading needs list sizes up front, so the reader first scans the whole text
 * once. That scan queues element counts per nesting depth and infers the coordinate dimension, and
 * each '(' consumed later takes the next count. The reader's level counter stays in step with
 * those queues only while every '(' goes through readStartList and every ')' through a method that
 * lowers the level.
 */
package com.norrolix.geotools.util.ora;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import oracle.spatial.util.ByteOrder;
import oracle.spatial.util.GeometryExceptionWithContext;

public class DmWkt extends DmWkBasis implements DmWKAdapter {
   /**
    * Extra type codes that writeLabel accepts beside the inherited LABEL_WKB_ constants; each
    * prints the same keyword as the constant it shares a case with, and since a switch rejects
    * duplicate case values they differ from those constants.
    */
   protected static final int WKB_CIRCULARSTRING = 8;
   protected static final int WKB_COMPOUNDCURVE = 9;
   protected static final int WKB_CURVEPOLYGON = 10;
   protected static final int WKB_MULTICURVE = 11;
   protected static final int WKB_MULTISURFACE = 12;

   /**
    * WKT text has no byte-order marker, so nothing is written.
    */
   @Override
   protected void writeByteOrder(DataOutputStream dataOutputStream) throws GeometryExceptionWithContext {
   }

   /**
    * Every write hook goes through here. writeBytes keeps only the low eight bits of each char,
    * which holds the ASCII keywords, punctuation and Double.toString output emitted here. An
    * IOException becomes a GeometryExceptionWithContext carrying the exception text.
    */
   protected void write(DataOutputStream dataOutputStream, String source) throws GeometryExceptionWithContext {
      try {
         dataOutputStream.writeBytes(source);
      } catch (IOException exception) {
         throw new GeometryExceptionWithContext(null, "IOException: " + exception.toString(), null);
      }
   }

   /**
    * The element count and byte order are ignored: WKT marks a list only with an opening
    * parenthesis, and the reader recovers counts by its own scan.
    */
   @Override
   protected void writeBeginningOfList(ByteOrder byteOrder, DataOutputStream dataOutputStream, int num) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, "(");
   }

   @Override
   protected void writeBeginningOfList(DataOutputStream dataOutputStream) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, "(");
   }

   /**
    * Geometries and coordinate tuples are both separated by a comma and space, while values inside
    * one tuple get a single space from writeXYSeparator, giving text such as (1.0 2.0, 3.0 4.0).
    */
   @Override
   protected void writeGeometrySeparator(DataOutputStream dataOutputStream) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, ", ");
   }

   @Override
   protected void writeCoordPairSeparator(DataOutputStream dataOutputStream) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, ", ");
   }

   @Override
   protected void writeXYSeparator(DataOutputStream dataOutputStream) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, " ");
   }

   @Override
   protected void writeEndOfList(DataOutputStream dataOutputStream) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, ")");
   }

   /**
    * Writes the value as decimal digits rather than as a raw byte.
    */
   @Override
   protected void writeByte(DataOutputStream dataOutputStream, int value) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, "" + value);
   }

   /**
    * Double.toString keeps a fraction on whole values ("3.0") and uses exponent form for
    * magnitudes of 10^7 and above or below 10^-3, such as "1.2345678E7", which readDouble rejoins
    * when reading.
    */
   @Override
   protected void writeDouble(ByteOrder byteOrder, DataOutputStream dataOutputStream, double value) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, "" + value);
   }

   /**
    * reference is the enclosing geometry's label. Members whose type the container implies get no
    * keyword: points in a MULTIPOINT, linestrings in a MULTILINESTRING, CURVEPOLYGON or
    * MULTICURVE, and polygons in a MULTIPOLYGON or MULTISURFACE, matching readLabel, which infers
    * those types. Codes 1001 to 1007 print the keyword of the label they share a case with. An
    * unlisted label throws a RuntimeException.
    */
   @Override
   protected void writeLabel(DataOutputStream dataOutputStream, int label, int reference, ByteOrder byteOrder) throws GeometryExceptionWithContext {
      switch(label) {
      case LABEL_WKB_POINT:
      case 1001:
         if (reference != LABEL_WKB_MULTIPOINT) {
            this.write(dataOutputStream, "POINT ");
         }
         break;
      case LABEL_WKB_LINESTRING:
      case 1002:
         if (reference == LABEL_WKB_MULTILINESTRING || reference == LABEL_WKB_CURVEPOLYGON || reference == LABEL_WKB_MULTICURVE) {
            return;
         }

         this.write(dataOutputStream, "LINESTRING ");
         break;
      case LABEL_WKB_POLYGON:
      case 1003:
         if (reference == LABEL_WKB_MULTIPOLYGON || reference == LABEL_WKB_MULTISURFACE) {
            return;
         }

         this.write(dataOutputStream, "POLYGON ");
         break;
      case LABEL_WKB_MULTIPOINT:
      case 1004:
         this.write(dataOutputStream, "MULTIPOINT ");
         break;
      case LABEL_WKB_MULTILINESTRING:
      case 1005:
         this.write(dataOutputStream, "MULTILINESTRING ");
         break;
      case LABEL_WKB_MULTIPOLYGON:
      case 1006:
         this.write(dataOutputStream, "MULTIPOLYGON ");
         break;
      case LABEL_WKB_GEOMETRYCOLLECTION:
      case 1007:
         this.write(dataOutputStream, "GEOMETRYCOLLECTION ");
         break;
      case WKB_CIRCULARSTRING:
      case LABEL_WKB_CIRCULARSTRING:
         this.write(dataOutputStream, "CIRCULARSTRING ");
         break;
      case WKB_COMPOUNDCURVE:
      case LABEL_WKB_COMPOUNDCURVE:
         this.write(dataOutputStream, "COMPOUNDCURVE ");
         break;
      case WKB_CURVEPOLYGON:
      case LABEL_WKB_CURVEPOLYGON:
         this.write(dataOutputStream, "CURVEPOLYGON ");
         break;
      case WKB_MULTICURVE:
      case LABEL_WKB_MULTICURVE:
         this.write(dataOutputStream, "MULTICURVE ");
         break;
      case WKB_MULTISURFACE:
      case LABEL_WKB_MULTISURFACE:
         this.write(dataOutputStream, "MULTISURFACE ");
         break;
      case LABEL_WKB_NURBSCURVE:
         this.write(dataOutputStream, "NURBSCURVE ");
         break;
      default:
         throw new RuntimeException("Unknown tag ID for WKT: " + label);
      }

   }

   /**
    * Emits the inner keywords that readInnerLabel maps back to the same codes; reference is not
    * used.
    */
   @Override
   protected void writeInnerLabel(DataOutputStream dataOutputStream, int label, int reference) throws GeometryExceptionWithContext {
      switch(label) {
      case LABEL_WKT_DEGREE:
         this.write(dataOutputStream, "DEGREE ");
         break;
      case LABEL_WKT_CONTROLPOINTS:
         this.write(dataOutputStream, "CONTROLPOINTS ");
         break;
      case LABEL_WKT_NURBSPOINT:
         this.write(dataOutputStream, "NURBSPOINT ");
         break;
      case LABEL_WKT_WEIGHTEDPOINT:
         this.write(dataOutputStream, "WEIGHTEDPOINT ");
         break;
      case LABEL_WKT_WEIGHT:
         this.write(dataOutputStream, "WEIGHT ");
         break;
      case LABEL_WKT_KNOTS:
         this.write(dataOutputStream, "KNOTS ");
         break;
      case LABEL_WKT_KNOT:
         this.write(dataOutputStream, "KNOT ");
         break;
      case LABEL_WKT_VALUE:
         this.write(dataOutputStream, "VALUE ");
         break;
      case LABEL_WKT_MULTIPLICITY:
         this.write(dataOutputStream, "MULTIPLICITY ");
         break;
      default:
         throw new RuntimeException("Unknown WKT label " + label);
      }

   }

   /**
    * Both tokenizers are built and the whole text is scanned when the stream is created, so
    * unbalanced parentheses throw here before any geometry is read.
    */
   protected DmWkInputStream getWKInputStream(byte[] buf) {
      return new DWKTInputStream(buf);
   }

   /**
    * All reads share one tokenizer, so each method consumes tokens in sequence and the caller must
    * invoke them in the order the text's grammar puts its tokens.
    */
   protected class DWKTInputStream implements DmWkInputStream {
      protected final StreamTokenizer m_tokenizer;
      /**
       * One queue per nesting depth, holding the element counts of the lists at that depth in the
       * order they close, which at a single depth is also the order they open.
       */
      protected final Vector[] m_listLengths;
      /**
       * Depth of the list being read; it indexes m_listLengths, rises in readStartList and falls
       * whenever a ')' is consumed.
       */
      protected int m_currentParanLevel;
      /**
       * One-element array so readListLengths can store the inferred dimension through its
       * parameter; setDimensions may overwrite it.
       */
      protected int[] dimension = new int[1];

      /**
       * new String(buf) decodes the bytes with the platform default charset.
       */
      public DWKTInputStream(byte[] buf) {
         this.m_tokenizer = this.tokenizeWKT(new String(buf));
         // a second tokenizer pre-scans the text to count list lengths per nesting level
         this.m_listLengths = this.readListLengths(this.tokenizeWKT(new String(buf)), this.dimension);
         this.m_currentParanLevel = 0;
      }

      @Override
      public int getDimensions() {
         return this.dimension[0];
      }

      @Override
      public void setDimensions(int dimensions) {
         this.dimension[0] = dimensions;
      }

      /**
       * Reads one number, then peeks at the next token. StreamTokenizer ends a number at a letter,
       * so "1.5E7" arrives as the number 1.5 and the lowercased word "e7". The two are rejoined as
       * "1.5e7" and parsed to 15000000.0. A non-word lookahead is pushed back for the next read,
       * and a word not starting with E throws.
       */
      public double readDouble(ByteOrder byteOrder) {
         try {
            if (this.m_tokenizer.nextToken() != StreamTokenizer.TT_NUMBER) {
               throw new RuntimeException("Token type " + this.m_tokenizer.ttype + ": " + this.m_tokenizer.sval);
            }

            double value = this.m_tokenizer.nval;
            if (this.m_tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
               this.m_tokenizer.pushBack();
            } else {
               // the tokenizer splits an exponent such as "1e5" into a number and a word
               if (!this.m_tokenizer.sval.toUpperCase().startsWith("E")) {
                  throw new RuntimeException("Token(s) " + value + this.m_tokenizer.sval + " unexpected.");
               }

               value = Double.parseDouble(value + this.m_tokenizer.sval);
            }

            return value;
         } catch (IOException exception) {
            exception.printStackTrace();
            throw new RuntimeException(exception);
         }
      }

      /**
       * The reference argument is the enclosing collection. For MULTIPOINT, MULTILINESTRING and
       * MULTIPOLYGON the member type is implied and no token is consumed. Only the curve
       * containers and the default case read a tag.
       */
      public int readLabel(ByteOrder byteOrder, int reference) {
         // A NURBSCURVE reference returns NURBSCURVE itself without consuming a token.
         switch(reference) {
         case LABEL_WKB_MULTIPOINT:
            return LABEL_WKB_POINT;
         case LABEL_WKB_MULTILINESTRING:
            return LABEL_WKB_LINESTRING;
         case LABEL_WKB_MULTIPOLYGON:
            return LABEL_WKB_POLYGON;
         case LABEL_WKB_NURBSCURVE:
            return LABEL_WKB_NURBSCURVE;
         case LABEL_WKB_COMPOUNDCURVE:
         case LABEL_WKB_CURVEPOLYGON:
         case LABEL_WKB_MULTICURVE:
         case LABEL_WKB_MULTISURFACE:
            try {
               // A '(' means an untagged member. It is pushed back for readStartList and taken as
               // a polygon inside MULTISURFACE and as a linestring inside the other curve
               // containers; otherwise the token must be one of the listed curve keywords.
               switch(this.m_tokenizer.nextToken()) {
               case '(':
                  this.m_tokenizer.pushBack();
                  if (reference == LABEL_WKB_MULTISURFACE) {
                     return LABEL_WKB_POLYGON;
                  }

                  return LABEL_WKB_LINESTRING;
               default:
                  String nextLabel = this.m_tokenizer.sval;
                  if (nextLabel.equalsIgnoreCase("LINESTRING")) {
                     return LABEL_WKB_LINESTRING;
                  }

                  if (nextLabel.equalsIgnoreCase("CIRCULARSTRING")) {
                     return LABEL_WKB_CIRCULARSTRING;
                  }

                  if (nextLabel.equalsIgnoreCase("COMPOUNDCURVE")) {
                     return LABEL_WKB_COMPOUNDCURVE;
                  }

                  if (nextLabel.equalsIgnoreCase("CURVEPOLYGON")) {
                     return LABEL_WKB_CURVEPOLYGON;
                  }

                  if (nextLabel.equalsIgnoreCase("NURBSCURVE")) {
                     return LABEL_WKB_NURBSCURVE;
                  }

                  throw new RuntimeException("Unknown WKT tag " + nextLabel);
               }
            } catch (Exception exception) {
               throw new RuntimeException(this.m_tokenizer.ttype + " ");
            }
         default:
            try {
               if (this.m_tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
                  throw new RuntimeException("Unexpected WKT token.");
               }
            } catch (Exception exception) {
               throw new RuntimeException(this.m_tokenizer.ttype + " ");
            }

            // The tokenizer lowercases words, so keywords arrive in lower case and
            // equalsIgnoreCase matches them against the uppercase names.
            String nextLabel = this.m_tokenizer.sval;
            if (nextLabel.equalsIgnoreCase("POINT")) {
               return LABEL_WKB_POINT;
            } else if (nextLabel.equalsIgnoreCase("LINESTRING")) {
               return LABEL_WKB_LINESTRING;
            } else if (nextLabel.equalsIgnoreCase("CIRCULARSTRING")) {
               return LABEL_WKB_CIRCULARSTRING;
            } else if (nextLabel.equalsIgnoreCase("COMPOUNDCURVE")) {
               return LABEL_WKB_COMPOUNDCURVE;
            } else if (nextLabel.equalsIgnoreCase("POLYGON")) {
               return LABEL_WKB_POLYGON;
            } else if (nextLabel.equalsIgnoreCase("CURVEPOLYGON")) {
               return LABEL_WKB_CURVEPOLYGON;
            } else if (nextLabel.equalsIgnoreCase("MULTIPOINT")) {
               return LABEL_WKB_MULTIPOINT;
            } else if (nextLabel.equalsIgnoreCase("MULTICURVE")) {
               return LABEL_WKB_MULTICURVE;
            } else if (nextLabel.equalsIgnoreCase("MULTILINESTRING")) {
               return LABEL_WKB_MULTILINESTRING;
            } else if (nextLabel.equalsIgnoreCase("MULTISURFACE")) {
               return LABEL_WKB_MULTISURFACE;
            } else if (nextLabel.equalsIgnoreCase("MULTIPOLYGON")) {
               return LABEL_WKB_MULTIPOLYGON;
            } else if (nextLabel.equalsIgnoreCase("GEOMETRYCOLLECTION")) {
               return LABEL_WKB_GEOMETRYCOLLECTION;
            } else if (nextLabel.equalsIgnoreCase("NURBSCURVE")) {
               return LABEL_WKB_NURBSCURVE;
            } else {
               throw new RuntimeException("Expected WKT tag, such as POINT, LINESTRING, etc. Found \"" + nextLabel + "\", instead.");
            }
         }
      }

      /**
       * Returns a LABEL_WKT_ code for a word, or the character code of ',' or ')' itself so the
       * caller can tell a further item from the end of the list. Consuming ')' lowers the level
       * just as readEndList does.
       */
      public int readInnerLabel() {
         int token;
         try {
            token = this.m_tokenizer.nextToken();
            if (token != ',' && token != ')' && token != StreamTokenizer.TT_WORD) {
               throw new RuntimeException("Unexpected WKT token");
            }
         } catch (Exception exception) {
            throw new RuntimeException(this.m_tokenizer.ttype + " ");
         }

         if (token == StreamTokenizer.TT_WORD) {
            String strVal = this.m_tokenizer.sval;
            if (strVal.equalsIgnoreCase("DEGREE")) {
               return LABEL_WKT_DEGREE;
            }

            if (strVal.equalsIgnoreCase("CONTROLPOINTS")) {
               return LABEL_WKT_CONTROLPOINTS;
            }

            if (strVal.equalsIgnoreCase("NURBSPOINT")) {
               return LABEL_WKT_NURBSPOINT;
            }

            if (strVal.equalsIgnoreCase("WEIGHTEDPOINT")) {
               return LABEL_WKT_WEIGHTEDPOINT;
            }

            if (strVal.equalsIgnoreCase("WEIGHT")) {
               return LABEL_WKT_WEIGHT;
            }

            if (strVal.equalsIgnoreCase("KNOTS")) {
               return LABEL_WKT_KNOTS;
            }

            if (strVal.equalsIgnoreCase("KNOT")) {
               return LABEL_WKT_KNOT;
            }

            if (strVal.equalsIgnoreCase("VALUE")) {
               return LABEL_WKT_VALUE;
            }

            if (strVal.equalsIgnoreCase("MULTIPLICITY")) {
               return LABEL_WKT_MULTIPLICITY;
            }

            throw new RuntimeException("Unexpected WKT token: " + strVal + ", instead of DEGREE, CONTROLPOINTS, etc.");
         } else {
            if (token == ')') {
               --this.m_currentParanLevel;
            }

            return token;
         }
      }

      /**
       * Consumes '(' and drops that list's queued count, keeping the queue for this depth in step
       * with the scan even when the caller has no use for the count.
       */
      public void readStartList() {
         try {
            if (this.m_tokenizer.nextToken() != '(') {
               throw new RuntimeException(this.m_tokenizer.ttype + "");
            }

            this.m_listLengths[this.m_currentParanLevel++].remove(0);
         } catch (IOException exception) {
            exception.printStackTrace();
            throw new RuntimeException(exception);
         }
      }

      /**
       * Same as readStartList() but returns the queued count, e.g. 3 for "(1 2, 3 4, 5 6)". Any
       * failure, including an empty queue, is rethrown with the full stack trace text as its
       * message.
       */
      public int readStartList(ByteOrder byteOrder) throws RuntimeException {
         int count = -1;
         StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter(stringWriter);

         try {
            if (this.m_tokenizer.nextToken() != '(') {
               throw new RuntimeException("Opening parentheses missing " + this.m_tokenizer.ttype);
            }
            count = (Integer)this.m_listLengths[this.m_currentParanLevel++].remove(0);
         } catch (Exception exception) {
            exception.printStackTrace(printWriter);
            String message = stringWriter.toString();
            throw new RuntimeException(message);
         } finally {
            try {
               if (printWriter != null) {
                  printWriter.close();
                  printWriter = null;
               }

               if (stringWriter != null) {
                  stringWriter.close();
                  stringWriter = null;
               }
            } catch (IOException exception) {
               exception.printStackTrace();
               throw new RuntimeException(exception.getMessage());
            }

         }

         return count;
      }

      /**
       * Scans a whole geometry with its own tokenizer. geoNumber[d] counts the items of the open
       * list at depth d: it starts at 1 on '(', rises on each ',' at that depth, and on ')' the
       * total is queued in listLengths[d]. For "MULTIPOINT ((1 2), (3 4))" the result is [2] at
       * depth 0, [1, 1] at depth 1 and dimension 2. Only ten levels exist; a deeper '(' indexes
       * past both arrays.
       */
      protected Vector[] readListLengths(StreamTokenizer streamTokenizer, int[] dimension) {
         Vector[] listLengths = new Vector[10];

         for(int i = 0; i < 10; ++i) {
            listLengths[i] = new Vector();
         }

         try {
            int[] geoNumber = new int[10];
            int level = 0;
            int coordNumber = 0;
            boolean geoEnd = false;
            // Skips the first token, the geometry keyword, so scanning starts at the outer '('.
            streamTokenizer.nextToken();

            int nextToken;
            // The loop ends once the outer list closes and depth is back to 0, so later text is
            // never scanned; reaching EOF with a list still open throws.
            do {
               nextToken = streamTokenizer.nextToken();
               if (nextToken == StreamTokenizer.TT_EOF && level != 0) {
                  throw new RuntimeException("Missing opening or closing parenthesis");
               }

               switch(nextToken) {
               case StreamTokenizer.TT_NUMBER:
                  ++coordNumber;
                  break;
               case '(':
                  // An empty list "()" still records a count of 1, since counting starts at 1
                  // here.
                  geoNumber[level] = 1;
                  ++level;
                  break;
               // Unless a comma already fixed it, the first list to close sets the dimension to
               // the numbers seen since the last reset, e.g. 3 for "POINT (1 2 3)".
               case ')':
                  --level;
                  listLengths[level].add(new Integer(geoNumber[level]));
                  if (!geoEnd) {
                     dimension[0] = coordNumber;
                     geoEnd = true;
                  }
                  break;
               // A comma after two or more numbers fixes the dimension, e.g. 2 for "(1 2, 3 4)".
               // After zero or one number the count restarts instead, so a lone value before a
               // comma is not taken as a tuple.
               case ',':
                  ++geoNumber[level - 1];
                  if (!geoEnd) {
                     if (coordNumber > 1) {
                        dimension[0] = coordNumber;
                        geoEnd = true;
                        break;
                     }

                     coordNumber = 0;
                  }
               }
            } while(level > 0);
         } catch (IOException exception) {
            exception.printStackTrace();
            throw new RuntimeException(exception);
         }

         return listLengths;
      }

      /**
       * The level drops before the token is checked, so it is already lowered when the token turns
       * out not to be ')'.
       */
      public void readEndList() {
         --this.m_currentParanLevel;

         try {
            if (this.m_tokenizer.nextToken() != ')') {
               throw new RuntimeException("Unexpected WKT token, instead of end of list.");
            }
         } catch (Exception exception) {
            throw new RuntimeException(this.m_tokenizer.ttype + "");
         }
      }

      /**
       * Only ')' lowers the level; a ',' leaves the reader inside the same list for its next item.
       */
      public void readEndListOrSeparator() {
         try {
            int token = this.m_tokenizer.nextToken();
            if (token != ')' && token != ',') {
               throw new RuntimeException("Unexpected WKT token, instead of end of list or separator.");
            }

            if (token == ')') {
               --this.m_currentParanLevel;
            }
         } catch (Exception exception) {
            throw new RuntimeException(this.m_tokenizer.ttype + "");
         }
      }

      /**
       * Consumes only a ','; the level is unchanged.
       */
      public void readSeparator() {
         try {
            if (this.m_tokenizer.nextToken() != ',') {
               throw new RuntimeException("Unexpected WKT token, instead of separator.");
            }
         } catch (Exception exception) {
            throw new RuntimeException(this.m_tokenizer.ttype + "");
         }
      }

      /**
       * WKT has no byte fields, so nothing is consumed and -1 is returned every time.
       */
      public int readByte() throws GeometryExceptionWithContext {
         return -1;
      }

      /**
       * Likewise consumes nothing and returns BIG_ENDIAN every time, since text values carry no
       * byte order.
       */
      public ByteOrder readByteOrder() throws GeometryExceptionWithContext {
         return ByteOrder.BIG_ENDIAN;
      }

      protected StreamTokenizer tokenizeWKT(String source) {
         StringReader stringReader = new StringReader(source);
         StreamTokenizer streamTokenizer = new StreamTokenizer(stringReader);
         streamTokenizer.eolIsSignificant(false);
         streamTokenizer.lowerCaseMode(true);
         streamTokenizer.parseNumbers();
         streamTokenizer.slashSlashComments(false);
         streamTokenizer.slashStarComments(false);
         return streamTokenizer;
      }
   }
}
