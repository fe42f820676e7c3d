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

/**
 * Writes geometries as well-known text and reads them back. Each write hook emits text in place of
 * the binary encoding the base class drives, and the nested stream turns text back into the same
 * label and count calls.
 */
public class DmWkt extends DmWkBasis implements DmWKAdapter {
   protected static final int WKB_CIRCULARSTRING = 8;
   protected static final int WKB_COMPOUNDCURVE = 9;
   protected static final int WKB_CURVEPOLYGON = 10;
   protected static final int WKB_MULTICURVE = 11;
   protected static final int WKB_MULTISURFACE = 12;

   /**
    * Text has no byte-order marker, so this writes nothing. The matching reader returns a fixed
    * order without consuming input.
    */
   @Override
   protected void writeByteOrder(DataOutputStream dataOutputStream) throws GeometryExceptionWithContext {
   }

   /**
    * writeBytes keeps only the low byte of each char. Every string written here is ASCII keywords,
    * punctuation or numbers.
    */
   protected void write(DataOutputStream dataOutputStream, String source) throws GeometryExceptionWithContext {
      try {
         dataOutputStream.writeBytes(source);
      } catch (IOException exception) {
         throw new GeometryExceptionWithContext((String)null, "IOException: " + exception.toString(), (Throwable)null);
      }
   }

   @Override
   protected void writeBeginningOfList(ByteOrder byteOrder, DataOutputStream dataOutputStream, int source) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, "(");
   }

   @Override
   protected void writeBeginningOfList(DataOutputStream dataOutputStream) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, "(");
   }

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

   @Override
   protected void writeByte(DataOutputStream dataOutputStream, int source) throws GeometryExceptionWithContext {
      this.write(dataOutputStream, "" + source);
   }

   @Override
   protected void writeDouble(ByteOrder byteOrder, DataOutputStream dataOutputStream, double source) throws GeometryExceptionWithContext {
      // Double's string form may use an exponent, such as "1.0E10". readDouble rebuilds that from
      // the split tokens, so the output reads back.
      this.write(dataOutputStream, "" + source);
   }

   /**
    * The reference is the enclosing collection's label. Members whose type the container already
    * fixes are written untagged. Points in a MULTIPOINT (4) get no tag. Linestrings in a
    * MULTILINESTRING, CURVEPOLYGON or MULTICURVE get none. Polygons in a MULTIPOLYGON or
    * MULTISURFACE get none. readLabel relies on these same omissions.
    */
   @Override
   protected void writeLabel(DataOutputStream dataOutputStream, int label, int reference, ByteOrder byteOrder) throws GeometryExceptionWithContext {
      switch(label) {
      case 1:
      case 1001:
         // Only the plain multipoint code 4 is checked here, not 1004.
         if (reference != 4) {
            this.write(dataOutputStream, "POINT ");
         }
         break;
      case 2:
      case 1002:
         if (reference == 5 || reference == 1000003 || reference == 1000004) {
            return;
         }

         this.write(dataOutputStream, "LINESTRING ");
         break;
      case 3:
      case 1003:
         if (reference == 6 || reference == 1000005) {
            return;
         }

         this.write(dataOutputStream, "POLYGON ");
         break;
      case 4:
      case 1004:
         this.write(dataOutputStream, "MULTIPOINT ");
         break;
      case 5:
      case 1005:
         this.write(dataOutputStream, "MULTILINESTRING ");
         break;
      case 6:
      case 1006:
         this.write(dataOutputStream, "MULTIPOLYGON ");
         break;
      case 7:
      case 1007:
         this.write(dataOutputStream, "GEOMETRYCOLLECTION ");
         break;
      case 8:
      case 1000001:
         this.write(dataOutputStream, "CIRCULARSTRING ");
         break;
      case 9:
      case 1000002:
         this.write(dataOutputStream, "COMPOUNDCURVE ");
         break;
      case 10:
      case 1000003:
         this.write(dataOutputStream, "CURVEPOLYGON ");
         break;
      case 11:
      case 1000004:
         this.write(dataOutputStream, "MULTICURVE ");
         break;
      case 12:
      case 1000005:
         this.write(dataOutputStream, "MULTISURFACE ");
         break;
      case 21:
         this.write(dataOutputStream, "NURBSCURVE ");
         break;
      // Labels outside this table are rejected rather than written as text that readLabel could
      // not parse back.
      default:
         throw new RuntimeException("Unknown tag ID for WKT: " + label);
      }

   }

   @Override
   protected void writeInnerLabel(DataOutputStream dataOutputStream, int label, int reference) throws GeometryExceptionWithContext {
      switch(label) {
      case 91:
         this.write(dataOutputStream, "DEGREE ");
         break;
      case 92:
         this.write(dataOutputStream, "CONTROLPOINTS ");
         break;
      case 93:
         this.write(dataOutputStream, "NURBSPOINT ");
         break;
      case 94:
         this.write(dataOutputStream, "WEIGHTEDPOINT ");
         break;
      case 95:
         this.write(dataOutputStream, "WEIGHT ");
         break;
      case 96:
         this.write(dataOutputStream, "KNOTS ");
         break;
      case 97:
         this.write(dataOutputStream, "KNOT ");
         break;
      case 98:
         this.write(dataOutputStream, "VALUE ");
         break;
      case 99:
         this.write(dataOutputStream, "MULTIPLICITY ");
         break;
      default:
         throw new RuntimeException("Unknown WKT label " + label);
      }

   }

   protected DmWkInputStream getWKInputStream(byte[] buf) {
      return new DWKTInputStream(buf);
   }

   protected class DWKTInputStream implements DmWkInputStream {
      protected final StreamTokenizer m_tokenizer;
      /**
       * One FIFO queue of element counts per nesting depth, filled by the pre-scan. Each
       * readStartList takes the next count from its depth's queue. m_currentParanLevel must go up
       * on every "(" and down on every ")", or the counts are taken from the wrong depth.
       */
      protected final Vector[] m_listLengths;
      protected int m_currentParanLevel;
      /**
       * A one-element array so readListLengths can set the dimension through a parameter.
       */
      protected int[] dimension = new int[1];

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
       * The tokenizer's number parsing stops before an exponent. For "1.5e3" it yields 1.5 and
       * then the word "e3", which are joined and parsed again to give 1500.0.
       */
      public double readDouble(ByteOrder byteOrder) {
         try {
            if (this.m_tokenizer.nextToken() != -2) {
               throw new RuntimeException("Token type " + this.m_tokenizer.ttype + ": " + this.m_tokenizer.sval);
            }

            double value = this.m_tokenizer.nval;
            // The token after the number is put back unless it is a word, so a following "," or
            // ")" is left for the caller.
            if (this.m_tokenizer.nextToken() != -3) {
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
       * The label argument is the enclosing collection. For MULTIPOINT, MULTILINESTRING and
       * MULTIPOLYGON the member type is implied and no token is consumed. Only the curve
       * containers and the default case read a tag.
       */
      public int readLabel(ByteOrder byteOrder, int label) {
         switch(label) {
         case 4:
            return 1;
         case 5:
            return 2;
         case 6:
            return 3;
         case 21:
            return 21;
         case 1000002:
         case 1000003:
         case 1000004:
         case 1000005:
            try {
               // Curve containers may hold untagged members. A "(" is pushed back and read as a
               // linestring, or as a polygon inside a MULTISURFACE. Otherwise the word names the
               // member type.
               switch(this.m_tokenizer.nextToken()) {
               case 40:
                  this.m_tokenizer.pushBack();
                  if (label == 1000005) {
                     return 3;
                  }

                  return 2;
               default:
                  String nextLabel = this.m_tokenizer.sval;
                  if (nextLabel.equalsIgnoreCase("LINESTRING")) {
                     return 2;
                  }

                  if (nextLabel.equalsIgnoreCase("CIRCULARSTRING")) {
                     return 1000001;
                  }

                  if (nextLabel.equalsIgnoreCase("COMPOUNDCURVE")) {
                     return 1000002;
                  }

                  if (nextLabel.equalsIgnoreCase("CURVEPOLYGON")) {
                     return 1000003;
                  }

                  if (nextLabel.equalsIgnoreCase("NURBSCURVE")) {
                     return 21;
                  }

                  throw new RuntimeException("Unknown WKT tag " + nextLabel);
               }
            } catch (Exception exception) {
               throw new RuntimeException(this.m_tokenizer.ttype + " ");
            }
         default:
            try {
               if (this.m_tokenizer.nextToken() != -3) {
                  throw new RuntimeException("Unexpected WKT token.");
               }
            } catch (Exception exception) {
               throw new RuntimeException(this.m_tokenizer.ttype + " ");
            }

            String nextLabel = this.m_tokenizer.sval;
            if (nextLabel.equalsIgnoreCase("POINT")) {
               return 1;
            } else if (nextLabel.equalsIgnoreCase("LINESTRING")) {
               return 2;
            } else if (nextLabel.equalsIgnoreCase("CIRCULARSTRING")) {
               return 1000001;
            } else if (nextLabel.equalsIgnoreCase("COMPOUNDCURVE")) {
               return 1000002;
            } else if (nextLabel.equalsIgnoreCase("POLYGON")) {
               return 3;
            } else if (nextLabel.equalsIgnoreCase("CURVEPOLYGON")) {
               return 1000003;
            } else if (nextLabel.equalsIgnoreCase("MULTIPOINT")) {
               return 4;
            } else if (nextLabel.equalsIgnoreCase("MULTICURVE")) {
               return 1000004;
            } else if (nextLabel.equalsIgnoreCase("MULTILINESTRING")) {
               return 5;
            } else if (nextLabel.equalsIgnoreCase("MULTISURFACE")) {
               return 1000005;
            } else if (nextLabel.equalsIgnoreCase("MULTIPOLYGON")) {
               return 6;
            } else if (nextLabel.equalsIgnoreCase("GEOMETRYCOLLECTION")) {
               return 7;
            } else if (nextLabel.equalsIgnoreCase("NURBSCURVE")) {
               return 21;
            } else {
               throw new RuntimeException("Expected WKT tag, such as POINT, LINESTRING, etc. Found \"" + nextLabel + "\", instead.");
            }
         }
      }

      /**
       * Returns a NURBS keyword code in 91..99, or the raw character code for "," (44) or ")"
       * (41). Reading ")" here also leaves one nesting level, keeping m_currentParanLevel in step.
       */
      public int readInnerLabel() {
         int label;
         try {
            label = this.m_tokenizer.nextToken();
            if (label != 44 && label != 41 && label != -3) {
               throw new RuntimeException("Unexpected WKT token");
            }
         } catch (Exception exception) {
            throw new RuntimeException(this.m_tokenizer.ttype + " ");
         }

         if (label == -3) {
            String strVal = this.m_tokenizer.sval;
            if (strVal.equalsIgnoreCase("DEGREE")) {
               return 91;
            }

            if (strVal.equalsIgnoreCase("CONTROLPOINTS")) {
               return 92;
            }

            if (strVal.equalsIgnoreCase("NURBSPOINT")) {
               return 93;
            }

            if (strVal.equalsIgnoreCase("WEIGHTEDPOINT")) {
               return 94;
            }

            if (strVal.equalsIgnoreCase("WEIGHT")) {
               return 95;
            }

            if (strVal.equalsIgnoreCase("KNOTS")) {
               return 96;
            }

            if (strVal.equalsIgnoreCase("KNOT")) {
               return 97;
            }

            if (strVal.equalsIgnoreCase("VALUE")) {
               return 98;
            }

            if (strVal.equalsIgnoreCase("MULTIPLICITY")) {
               return 99;
            }

            throw new RuntimeException("Unexpected WKT token: " + strVal + ", instead of DEGREE, CONTROLPOINTS, etc.");
         } else {
            if (label == 41) {
               --this.m_currentParanLevel;
            }

            return label;
         }
      }

      public void readStartList() {
         try {
            if (this.m_tokenizer.nextToken() != 40) {
               throw new RuntimeException(this.m_tokenizer.ttype + "");
            }

            // Removes this depth's next count without using it, so later lists at the same depth
            // still get their own counts.
            this.m_listLengths[this.m_currentParanLevel++].remove(0);
         } catch (IOException exception) {
            exception.printStackTrace();
            throw new RuntimeException(exception);
         }
      }

      /**
       * Returns the number of comma-separated items in the list just opened, as counted by the
       * pre-scan.
       */
      public int readStartList(ByteOrder byteOrder) throws RuntimeException {
         int start = -1;
         StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter(stringWriter);

         try {
            if (this.m_tokenizer.nextToken() != 40) {
               throw new RuntimeException("Opening parentheses missing " + this.m_tokenizer.ttype);
            }
            start = (Integer)this.m_listLengths[this.m_currentParanLevel++].remove(0);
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

         return start;
      }

      /**
       * Pre-scans the first geometry to count items per list, by nesting depth, in the order the
       * lists close. The first nextToken skips the tag word. For "LINESTRING (1 2, 3 4)" level 0
       * gets [2] and the dimension becomes 2. Only 10 depths are allocated, so deeper nesting
       * overruns the arrays. Scanning ends once the depth returns to zero, so any text after the
       * first geometry is not counted.
       */
      protected Vector[] readListLengths(StreamTokenizer streamTokenizer, int[] dimension) {
         Vector[] newVector = new Vector[10];

         for(int i = 0; i < 10; ++i) {
            newVector[i] = new Vector();
         }

         try {
            int[] geoNumber = new int[10];
            int offset = 0;
            int coordNumber = 0;
            boolean geoEnd = false;
            streamTokenizer.nextToken();

            int nextToken;
            do {
               nextToken = streamTokenizer.nextToken();
               // End of input while a list is still open means the parentheses do not balance.
               if (nextToken == -1 && offset != 0) {
                  throw new RuntimeException("Missing opening or closing parenthesis");
               }

               switch(nextToken) {
               case -2:
                  ++coordNumber;
                  break;
               case 40:
                  // A list holds at least one item, and each comma at this depth adds one.
                  geoNumber[offset] = 1;
                  ++offset;
                  break;
               case 41:
                  --offset;
                  // Counts are queued when a list closes, so an inner list's count is queued
                  // before its parent's count.
                  newVector[offset].add(new Integer(geoNumber[offset]));
                  if (!geoEnd) {
                     // The dimension is taken from the numbers seen before the first separator or
                     // close. In "POINT (1 2 3)" it is 3.
                     dimension[0] = coordNumber;
                     geoEnd = true;
                  }
                  break;
               case 44:
                  ++geoNumber[offset - 1];
                  if (!geoEnd) {
                     // A comma after a single number does not end a coordinate, so the count
                     // restarts at the next comma.
                     if (coordNumber > 1) {
                        dimension[0] = coordNumber;
                        geoEnd = true;
                        break;
                     }

                     coordNumber = 0;
                  }
               }
            } while(offset > 0);
         } catch (IOException exception) {
            exception.printStackTrace();
            throw new RuntimeException(exception);
         }

         return newVector;
      }

      public void readEndList() {
         // The level drops before the token is checked, so the level stays lowered even if the ")"
         // is missing and an exception is thrown.
         --this.m_currentParanLevel;

         try {
            if (this.m_tokenizer.nextToken() != 41) {
               throw new RuntimeException("Unexpected WKT token, instead of end of list.");
            }
         } catch (Exception exception) {
            throw new RuntimeException(this.m_tokenizer.ttype + "");
         }
      }

      public void readEndListOrSeparator() {
         try {
            int label = this.m_tokenizer.nextToken();
            if (label != 41 && label != 44) {
               throw new RuntimeException("Unexpected WKT token, instead of end of list or separator.");
            }

            if (label == 41) {
               --this.m_currentParanLevel;
            }
         } catch (Exception exception) {
            throw new RuntimeException(this.m_tokenizer.ttype + "");
         }
      }

      public void readSeparator() {
         try {
            if (this.m_tokenizer.nextToken() != 44) {
               throw new RuntimeException("Unexpected WKT token, instead of separator.");
            }
         } catch (Exception exception) {
            throw new RuntimeException(this.m_tokenizer.ttype + "");
         }
      }

      /**
       * Text has no byte tokens, so this always returns -1 and consumes nothing.
       */
      public int readByte() throws GeometryExceptionWithContext {
         return -1;
      }

      public ByteOrder readByteOrder() throws GeometryExceptionWithContext {
         return ByteOrder.BIG_ENDIAN;
      }

      protected StreamTokenizer tokenizeWKT(String source) {
         StringReader stringReader = new StringReader(source);
         StreamTokenizer streamTokenizer = new StreamTokenizer(stringReader);
         streamTokenizer.eolIsSignificant(false);
         // Lower-case mode is harmless for tags because every keyword comparison ignores case.
         streamTokenizer.lowerCaseMode(true);
         // Digits, ".", and "-" form numbers, while "(", "," and ")" come back as single character
         // tokens (40, 44, 41). The parsing code tests for these codes.
         streamTokenizer.parseNumbers();
         streamTokenizer.slashSlashComments(false);
         streamTokenizer.slashStarComments(false);
         return streamTokenizer;
      }
   }
}
