/*
 * Writes geometries as WKT text and parses WKT back, by filling in the token-level hooks of
 * DmWkBasis. The write methods send tags, parentheses, separators and numbers as text to a
 * DataOutputStream, and the byte-order hook writes nothing. For reading, getWKInputStream wraps
 * the bytes in DWKTInputStream. That stream first scans the whole text once to record the item
 * count of every parenthesized list at each nesting level, along with the coordinate dimension. It
 * then walks a second tokenizer over the same text. Each readStartList pops the next recorded
 * count for the current level, and each consumed ')' steps the level back, so callers must issue
 * read calls in exactly the text's nesting order.
 */
package com.norrolix.geotools.util;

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
	

	/** WKB type codes of the curve geometries.
	 */
	protected static final int WKB_CIRCULARSTRING   = 8;
	protected static final int WKB_COMPOUNDCURVE    = 9;
	protected static final int WKB_CURVEPOLYGON     = 10;
	protected static final int WKB_MULTICURVE       = 11;
	protected static final int WKB_MULTISURFACE     = 12;
	
	
	// WKT has no byte order, so nothing is written
	protected void writeByteOrder(DataOutputStream os)
			throws GeometryExceptionWithContext
	{
	}

	/**
	 * writeBytes keeps only the low byte of each char, so the output is single-byte text; an
	 * IOException is rethrown as a GeometryExceptionWithContext that carries only a message.
	 */
	protected void write(DataOutputStream os, String msg)
			throws GeometryExceptionWithContext
	{
		try
		{
			os.writeBytes(msg);
		}
		catch (java.io.IOException ex)
		{
			throw new GeometryExceptionWithContext(null, "IOException: "+ex.toString(), null);
		}
	}

	/**
	 * The count is ignored because WKT lists have no length prefix; the reader recovers counts by
	 * scanning the text first.
	 */
	protected void writeBeginningOfList(ByteOrder byteOrder, DataOutputStream os,
			int number)
			throws GeometryExceptionWithContext
	{
		write(os, "(");
	}

	protected void writeBeginningOfList(DataOutputStream os)
			throws GeometryExceptionWithContext
	{
		write(os, "(");
	}

	protected void writeGeometrySeparator(DataOutputStream os)
			throws GeometryExceptionWithContext
	{
		write(os, ", ");
	}

	protected void writeCoordPairSeparator(DataOutputStream os)
			throws GeometryExceptionWithContext
	{
		write(os, ", ");
	}

	protected void writeXYSeparator(DataOutputStream os)
			throws GeometryExceptionWithContext
	{
		write(os, " ");
	}

	protected void writeEndOfList(DataOutputStream os)
			throws GeometryExceptionWithContext
	{
		write(os, ")");
	}

	protected void writeByte(DataOutputStream os, int theByte)
			throws GeometryExceptionWithContext
	{
		// The value is written as decimal text, not as a raw byte.
		write(os, theByte+"");
	}

	protected void writeDouble(ByteOrder byteOrder, DataOutputStream os,
		double theDouble)
			throws GeometryExceptionWithContext
	{
		// Double.toString can give exponent form such as 1.0E10; readDouble joins the number token
		// and the word token back together.
		write(os, theDouble+"");
	}

	/**
	 * endOfListLabel is the type of the enclosing geometry, and it decides whether a member's tag
	 * is written.
	 */
	protected void writeLabel(DataOutputStream os, int typeField, int endOfListLabel,
		ByteOrder byteOrder)
			throws GeometryExceptionWithContext
	{
		// The simple tags are left out when the enclosing type already implies them
		switch (typeField)
		{
			case LABEL_WKB_POINT   :
			// The literals 1001 to 1007 share the tag and omission rule of the label in the case
			// above each of them.
			case 1001   :
				if ( endOfListLabel != LABEL_WKB_MULTIPOINT )
					write(os, "POINT ");
				break;
			case LABEL_WKB_LINESTRING   :
			case 1002   :
				// Linestrings go untagged only inside the enclosing types for which readLabel maps
				// a bare '(' to LINESTRING; inside COMPOUNDCURVE the tag is still written, and
				// readLabel accepts that too.
				if ( endOfListLabel != LABEL_WKB_MULTILINESTRING
					&&  endOfListLabel != LABEL_WKB_CURVEPOLYGON
					&&  endOfListLabel != LABEL_WKB_MULTICURVE )
					write(os, "LINESTRING ");
				break;
			case LABEL_WKB_POLYGON   :
			case 1003   :
				if ( endOfListLabel != LABEL_WKB_MULTIPOLYGON
					&&  endOfListLabel != LABEL_WKB_MULTISURFACE )
					write(os, "POLYGON ");
				break;
			case LABEL_WKB_MULTIPOINT   :
			case 1004   :
				write(os, "MULTIPOINT ");
				break;
			case LABEL_WKB_MULTILINESTRING   :
			case 1005   :
				write(os, "MULTILINESTRING ");
				break;
			case LABEL_WKB_MULTIPOLYGON   :
			case 1006   :
				write(os, "MULTIPOLYGON ");
				break;
			case LABEL_WKB_GEOMETRYCOLLECTION   :
			case 1007   :
				write(os, "GEOMETRYCOLLECTION ");
				break;
			// Both the raw codes declared above and the LABEL_ constants produce the same curve
			// tags.
			case WKB_CIRCULARSTRING   :
			case LABEL_WKB_CIRCULARSTRING   :
				write(os, "CIRCULARSTRING ");
				break;
			case WKB_COMPOUNDCURVE   :
			case LABEL_WKB_COMPOUNDCURVE   :
				write(os, "COMPOUNDCURVE ");
				break;
			case WKB_CURVEPOLYGON   :
			case LABEL_WKB_CURVEPOLYGON   :
				write(os, "CURVEPOLYGON ");
				break;
			case WKB_MULTICURVE   :
			case LABEL_WKB_MULTICURVE   :
				write(os, "MULTICURVE ");
				break;
			case WKB_MULTISURFACE   :
			case LABEL_WKB_MULTISURFACE   :
				write(os, "MULTISURFACE ");
				break;
			case LABEL_WKB_NURBSCURVE:
				write(os, "NURBSCURVE ");
				break;
			// Any unlisted code fails with an unchecked exception rather than a
			// GeometryExceptionWithContext.
			default       :
			{
				// Unknown label
				throw new RuntimeException(
						"Unknown tag ID for WKT: "+typeField);
			}
		}
	}

	/**
	 * endOfListLabel is not used here; the keyword depends only on typeField.
	 */
	protected void writeInnerLabel(DataOutputStream os, int typeField,
		int endOfListLabel)
			throws GeometryExceptionWithContext
	{
		// Inner labels of a NURBS curve
		switch (typeField)
		{
			case LABEL_WKT_DEGREE :
				write(os, "DEGREE ");
				break;
			case LABEL_WKT_CONTROLPOINTS :
				write(os, "CONTROLPOINTS ");
				break;
			case LABEL_WKT_NURBSPOINT :
				write(os, "NURBSPOINT ");
				break;
			case LABEL_WKT_WEIGHTEDPOINT :
				write(os, "WEIGHTEDPOINT ");
				break;
			case LABEL_WKT_WEIGHT :
				write(os, "WEIGHT ");
				break;
			case LABEL_WKT_KNOTS :
				write(os, "KNOTS ");
				break;
			case LABEL_WKT_KNOT :
				write(os, "KNOT ");
				break;
			case LABEL_WKT_VALUE :
				write(os, "VALUE ");
				break;
			case LABEL_WKT_MULTIPLICITY :
				write(os, "MULTIPLICITY ");
				break;
			default       :
			{
				// Unknown label
				throw new RuntimeException(
						"Unknown WKT label " + typeField);
			}
		}
	}

	/**
	 * Each call builds a new stream, which tokenizes the text twice.
	 */
	protected DmWkInputStream getWKInputStream(byte[] ba)
	{
		return new DWKTInputStream(ba);
	}

	/**
	 * Reads WKT one token at a time; its state is the tokenizer position plus m_currentParanLevel,
	 * which indexes the per-level length queues.
	 */
	protected class DWKTInputStream implements DmWkInputStream {

		protected final StreamTokenizer m_tokenizer;
		/**
		 * One queue of list lengths for each nesting depth, in text order; readStartList removes
		 * from the front of the queue.
		 */
		protected final Vector[] m_listLengths;
		/**
		 * Raised by readStartList and lowered on each consumed ')'; it must equal the depth of the
		 * next list to open.
		 */
		protected int m_currentParanLevel;
		/**
		 * A single-element array, so that readListLengths can store the dimension it detects.
		 */
		protected int[] dimension = new int[1];

		public DWKTInputStream(byte[] data) {
			// Two tokenizers read the same text: the one passed to readListLengths is used up by
			// the scan, which leaves m_tokenizer at the start; new String decodes with the
			// platform default charset.
			m_tokenizer = tokenizeWKT(new String(data));
			m_listLengths = readListLengths(tokenizeWKT(new String(data)), dimension);
			m_currentParanLevel = 0;
		}

		public int getDimensions()
		{
			return dimension[0];
		}

		public void setDimensions(int dimension)
		{
			this.dimension[0] = dimension;
		}

		public double readDouble(ByteOrder byteOrder)
		{
			double result = -0.00;
			try
			{
				int token = m_tokenizer.nextToken();
				if (token != StreamTokenizer.TT_NUMBER)
				{

					throw new RuntimeException("Token type " +
						m_tokenizer.ttype + ": " + m_tokenizer.sval);
				}
				result = m_tokenizer.nval;
				token = m_tokenizer.nextToken();
				// parseNumbers does not read exponents, so the token after a number is checked for
				// an exponent word; any other non-word token is pushed back for the next read.
				if (token != StreamTokenizer.TT_WORD)
				{
					//OK
					m_tokenizer.pushBack();
				}
				else if(m_tokenizer.sval.toUpperCase().startsWith("E"))
				{
					// Example: "1.5E10" arrives as number 1.5 and word "e10" (lowercased by the
					// tokenizer), and parseDouble("1.5e10") returns 1.5E10.
					result = Double.parseDouble(result + m_tokenizer.sval);
				}
				else
				{
					throw new RuntimeException("Token(s) " + result +
						m_tokenizer.sval + " unexpected.");
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
			return result;
		}

		public int readLabel(ByteOrder byteOrder, int defaultLabel)
		{
			// defaultLabel is the type of the enclosing geometry; for members that carry no tag, no
			// token is read and the member type is implied.
			switch (defaultLabel) {
				// Types whose members carry no tag of their own
				case LABEL_WKB_MULTIPOINT :
					// For these types no token is consumed, so the next read starts at the
					// member's '('.
					return LABEL_WKB_POINT;
				case LABEL_WKB_MULTILINESTRING :
					return LABEL_WKB_LINESTRING;
				case LABEL_WKB_MULTIPOLYGON :
					return LABEL_WKB_POLYGON;
				case LABEL_WKB_NURBSCURVE :
					return LABEL_WKB_NURBSCURVE;
				// Curve collections: members may be untagged or tagged
				case LABEL_WKB_COMPOUNDCURVE :
				case LABEL_WKB_CURVEPOLYGON :
				case LABEL_WKB_MULTICURVE :
				case LABEL_WKB_MULTISURFACE :
				{
					try {
						String typecheck;
						switch (m_tokenizer.nextToken())
						{
							case '(':
								// The '(' is pushed back so that readStartList can still consume
								// it; an untagged member of MULTISURFACE is a polygon, and of the
								// other three a linestring.
								m_tokenizer.pushBack();
								if ( defaultLabel == LABEL_WKB_MULTISURFACE )
									return LABEL_WKB_POLYGON;
								return LABEL_WKB_LINESTRING;

							default:
							{
								typecheck = m_tokenizer.sval;
								if (typecheck.equalsIgnoreCase("LINESTRING"))
									return LABEL_WKB_LINESTRING;
								if (typecheck.equalsIgnoreCase("CIRCULARSTRING"))
									return LABEL_WKB_CIRCULARSTRING;
								if (typecheck.equalsIgnoreCase("COMPOUNDCURVE"))
									return LABEL_WKB_COMPOUNDCURVE;
								if (typecheck.equalsIgnoreCase("CURVEPOLYGON"))
									return LABEL_WKB_CURVEPOLYGON;
								if (typecheck.equalsIgnoreCase("NURBSCURVE"))
									return LABEL_WKB_NURBSCURVE;
								throw new RuntimeException("Unknown WKT tag " + typecheck);
							}
						}
					}
					catch(Exception e)
					{
						// Any failure in this block, including the unknown-tag exception and a
						// null sval when the token is neither '(' nor a word, is replaced by an
						// exception whose message is only the tokenizer's ttype.
						throw new RuntimeException(m_tokenizer.ttype+" ");
					}
				}
				// This branch serves any enclosing type not listed above, such as
				// GEOMETRYCOLLECTION or a top-level read, and requires a tag word.
				default :
				{
					try {
						if (m_tokenizer.nextToken() != StreamTokenizer.TT_WORD)
							throw new RuntimeException("Unexpected WKT token.");
					}
					catch(Exception e)
					{
						throw new RuntimeException(m_tokenizer.ttype+" ");
					}
					String typecheck = m_tokenizer.sval;
					if (typecheck.equalsIgnoreCase("POINT"))
						return LABEL_WKB_POINT;
					if (typecheck.equalsIgnoreCase("LINESTRING"))
						return LABEL_WKB_LINESTRING;
					if (typecheck.equalsIgnoreCase("CIRCULARSTRING"))
						return LABEL_WKB_CIRCULARSTRING;
					if (typecheck.equalsIgnoreCase("COMPOUNDCURVE"))
						return LABEL_WKB_COMPOUNDCURVE;
					if (typecheck.equalsIgnoreCase("POLYGON"))
						return LABEL_WKB_POLYGON;
					if (typecheck.equalsIgnoreCase("CURVEPOLYGON"))
						return LABEL_WKB_CURVEPOLYGON;
					if (typecheck.equalsIgnoreCase("MULTIPOINT"))
						return LABEL_WKB_MULTIPOINT;
					if (typecheck.equalsIgnoreCase("MULTICURVE"))
						return LABEL_WKB_MULTICURVE;
					if (typecheck.equalsIgnoreCase("MULTILINESTRING"))
						return LABEL_WKB_MULTILINESTRING;
					if (typecheck.equalsIgnoreCase("MULTISURFACE"))
						return LABEL_WKB_MULTISURFACE;
					if (typecheck.equalsIgnoreCase("MULTIPOLYGON"))
						return LABEL_WKB_MULTIPOLYGON;
					if (typecheck.equalsIgnoreCase("GEOMETRYCOLLECTION"))
						return LABEL_WKB_GEOMETRYCOLLECTION;
					if (typecheck.equalsIgnoreCase("NURBSCURVE"))
						return LABEL_WKB_NURBSCURVE;
					// sval has been lowercased by the tokenizer, so the reported word is in lower
					// case.
					throw new RuntimeException("Expected WKT tag, such as POINT, LINESTRING, etc. Found \""
							+ typecheck + "\", instead.");
				}
			}
		}

		/**
		 * Returns either the raw char code of ',' or ')' or one of the LABEL_WKT_ constants for a
		 * keyword, so callers compare the result against both kinds.
		 */
		public int readInnerLabel()
		{
			int token;
			try
			{
				token = m_tokenizer.nextToken();
				if (!(token == ',' ||
						token == ')' ||
						token == StreamTokenizer.TT_WORD))
				throw new RuntimeException("Unexpected WKT token");
			}
			catch (Exception e)
			{
				throw new RuntimeException(m_tokenizer.ttype+" ");
			}
			if (token != StreamTokenizer.TT_WORD)
			{
				// A ')' closes a list, so the level drops here just as readEndList would lower it.
				if (token == ')')
					m_currentParanLevel--;
				return token;
			}
			String typecheck = m_tokenizer.sval;
			if (typecheck.equalsIgnoreCase("DEGREE"))
				token = LABEL_WKT_DEGREE;
			else if (typecheck.equalsIgnoreCase("CONTROLPOINTS"))
				token = LABEL_WKT_CONTROLPOINTS;
			else if (typecheck.equalsIgnoreCase("NURBSPOINT"))
				token = LABEL_WKT_NURBSPOINT;
			else if (typecheck.equalsIgnoreCase("WEIGHTEDPOINT"))
				token = LABEL_WKT_WEIGHTEDPOINT;
			else if (typecheck.equalsIgnoreCase("WEIGHT"))
				token = LABEL_WKT_WEIGHT;
			else if (typecheck.equalsIgnoreCase("KNOTS"))
				token = LABEL_WKT_KNOTS;
			else if (typecheck.equalsIgnoreCase("KNOT"))
				token = LABEL_WKT_KNOT;
			else if (typecheck.equalsIgnoreCase("VALUE"))
				token = LABEL_WKT_VALUE;
			else if (typecheck.equalsIgnoreCase("MULTIPLICITY"))
				token = LABEL_WKT_MULTIPLICITY;
			else throw new RuntimeException("Unexpected WKT token: "+typecheck
					+ ", instead of DEGREE, CONTROLPOINTS, etc.");
			return token;
		}

		/**
		 * For callers that don't need the count; it still removes the recorded length so that
		 * later pops at this level stay aligned.
		 */
		public void readStartList()
		{
			try
			{
				int token = m_tokenizer.nextToken();
				if (token != '(')
					throw new RuntimeException(m_tokenizer.ttype+"");
				m_listLengths[m_currentParanLevel++].remove(0);
			}
			catch (IOException ex)
			{

				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}

		public int readStartList(ByteOrder byteOrder)
			throws RuntimeException
		{
			int listLength = -1;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			try
			{
				int  token = m_tokenizer.nextToken();
				if (token != '(')
					throw new RuntimeException("Opening parentheses missing "+m_tokenizer.ttype);
				// Example: for LINESTRING (1 2, 3 4) the scan stored 2 at level 0, so this returns
				// 2 and the level becomes 1.
				listLength = ((Integer) m_listLengths[m_currentParanLevel++].remove(0)).intValue();
			}
			catch (Exception ex)
			{
				// The stack trace is folded into the message of the unchecked exception that is
				// thrown.
				ex.printStackTrace(pw);
				String msg = sw.toString();
				throw new RuntimeException(msg);
			}
			finally
			{
				try
				{
					if(pw!= null)
					{
						pw.close();
						pw= null;
					}
					if(sw!= null)
					{
						sw.close();
						sw = null;
					}
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					throw new RuntimeException(ex.getMessage());
				}
			}
			return listLength;
		}

		/**
		 * Scans the text once to queue each list's item count under its depth and to write the
		 * coordinate dimension into dimension[0].
		 */
		protected Vector[] readListLengths(StreamTokenizer tokenizer,int[] dimension)
		{
			// Nesting is capped at ten levels; deeper input makes itemCounts or counters overflow with
			// an ArrayIndexOutOfBoundsException.
			Vector[] counters = new Vector[10];
			for (int i = 0; i < 10; i++)
			{
				counters[i] = new Vector();
			}
			try {
				int[] itemCounts = new int[10];
				int level = 0;
				int numberCount = 0;
				boolean isSet = false;
				// The first token, the outer tag, is skipped; if the next token is not '(' the
				// loop ends after one pass with level 0 and every queue empty, as for POINT EMPTY.
				tokenizer.nextToken();
				do {
					int token = tokenizer.nextToken();
					if ((token == StreamTokenizer.TT_EOF) &&
						(level != 0))
					{
						throw new RuntimeException("Missing opening or closing parenthesis");
					}
					switch (token) {
						// Parenthesis open
						case '(' :
							// Each list starts at 1, so an empty "()" is counted as one item.
							itemCounts[level++] = 1;
							break;
						// Parenthesis close
						case ')' :
							// Pop
							level--;
							// Counts are queued when a list closes; lists at one depth never nest,
							// so closing order equals opening order and readStartList pops them in
							// the right order. POLYGON ((0 0, 1 0, 1 1, 0 0)) queues 4 at level 1,
							// then 1 at level 0.
							counters[level].add(new Integer(itemCounts[level]));
							if (!isSet)
							{
								// If no comma set it first, the number count of the first closed
								// list becomes the dimension: POINT (1 2 3) gives 3.
								dimension[0] = numberCount;
								isSet = true;
							}
							break;
						// Separator
						case ',' :
							itemCounts[level - 1]++;
							// The dimension comes from the first comma preceded by at least two
							// numbers, so LINESTRING (1 2, 3 4) gives 2; a single number before a
							// comma only resets the count.
							if (!isSet && numberCount > 1)
							{
								dimension[0] = numberCount;
								isSet = true;
							}
							else
								numberCount = 0;
							break;
						// Number
						case StreamTokenizer.TT_NUMBER :
							numberCount++;
							break;

						default :
							break;
					}
				} while (level > 0);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				throw new RuntimeException(ioe);
			}
			return counters;
		}

		public void readEndList()
		{
			// The level is lowered before the token is checked, so it stays lowered even when the
			// token is not ')'.
			m_currentParanLevel--;
			try {
				int token = m_tokenizer.nextToken();
				if (token != ')')
					throw new RuntimeException("Unexpected WKT token, instead of end of list.");
			}
			catch (Exception e)
			{
				throw new RuntimeException(m_tokenizer.ttype+"");
			}
		}

		public void readEndListOrSeparator()
		{
			try {
				int token = m_tokenizer.nextToken();
				// Only a ')' lowers the level; a ',' leaves it unchanged.
				if (token != ')' && token != ',')
					throw new RuntimeException("Unexpected WKT token, instead of end of list or separator.");
				else if (token == ')')
					m_currentParanLevel--;
			}
			catch (Exception e)
			{
				throw new RuntimeException(m_tokenizer.ttype+"");
			}
		}

		public void readSeparator()
		{
			try {
				int token = m_tokenizer.nextToken();
				if (token != ',')
					throw new RuntimeException("Unexpected WKT token, instead of separator.");
			}
			catch (Exception e)
			{
				throw new RuntimeException(m_tokenizer.ttype+"");
			}
		}

		public int readByte() throws GeometryExceptionWithContext
		{
			// WKT has no byte-valued fields, so a fixed -1 is returned.
			return -1;
		}

		public ByteOrder readByteOrder() throws GeometryExceptionWithContext
		{
			// Text has no byte order, so a fixed value is returned; readDouble ignores the
			// byteOrder argument.
			return ByteOrder.BIG_ENDIAN;
		}

		/**
		 * Words are lowercased, which is why keyword checks use equalsIgnoreCase or toUpperCase;
		 * parseNumbers makes digits, '.' and '-' form number tokens, and line ends count as
		 * whitespace.
		 */
		protected StreamTokenizer tokenizeWKT(String wkt) {
			StringReader sr = new StringReader(wkt);
			StreamTokenizer tokenizer =
			new StreamTokenizer(sr);
			tokenizer.eolIsSignificant(false);
			tokenizer.lowerCaseMode(true);
			tokenizer.parseNumbers();
			tokenizer.slashSlashComments(false);
			tokenizer.slashStarComments(false);
			return tokenizer;
		}
	}
}
