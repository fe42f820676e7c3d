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
		// In WKT the byte is written as its decimal text.
		write(os, theByte+"");
	}

	protected void writeDouble(ByteOrder byteOrder, DataOutputStream os,
		double theDouble)
			throws GeometryExceptionWithContext
	{
		// Double's string form may use exponent notation such as "1.0E10", which readDouble
		// rebuilds from two tokens.
		write(os, theDouble+"");
	}

	protected void writeLabel(DataOutputStream os, int typeField, int coordDim,
		ByteOrder byteOrder)
			throws GeometryExceptionWithContext
	{
		// The simple tags are left out when the enclosing type already implies them
		switch (typeField)
		{
			case 1   :
			case 1001   :
				if ( coordDim != 4 )
					write(os, "POINT ");
				break;
			case 2   :
			case 1002   :
				if ( coordDim != 5
					&&  coordDim != 1000003
					&&  coordDim != 1000004 )
					write(os, "LINESTRING ");
				break;
			case 3   :
			case 1003   :
				if ( coordDim != 6
					&&  coordDim != 1000005 )
					write(os, "POLYGON ");
				break;
			case 4   :
			case 1004   :
				write(os, "MULTIPOINT ");
				break;
			case 5   :
			case 1005   :
				write(os, "MULTILINESTRING ");
				break;
			case 6   :
			case 1006   :
				write(os, "MULTIPOLYGON ");
				break;
			case 7   :
			case 1007   :
				write(os, "GEOMETRYCOLLECTION ");
				break;
			case WKB_CIRCULARSTRING   :
			case 1000001   :
				write(os, "CIRCULARSTRING ");
				break;
			case WKB_COMPOUNDCURVE   :
			case 1000002   :
				write(os, "COMPOUNDCURVE ");
				break;
			case WKB_CURVEPOLYGON   :
			case 1000003   :
				write(os, "CURVEPOLYGON ");
				break;
			case WKB_MULTICURVE   :
			case 1000004   :
				write(os, "MULTICURVE ");
				break;
			case WKB_MULTISURFACE   :
			case 1000005   :
				write(os, "MULTISURFACE ");
				break;
			case 21:
				write(os, "NURBSCURVE ");
				break;
			default       :
			{
				// Unknown label
				throw new RuntimeException(
						"Unknown tag ID for WKT: "+typeField);
			}
		}
	}

	protected void writeInnerLabel(DataOutputStream os, int typeField,
		int coordDim)
			throws GeometryExceptionWithContext
	{
		// Inner labels of a NURBS curve
		switch (typeField)
		{
			case 91 :
				write(os, "DEGREE ");
				break;
			case 92 :
				write(os, "CONTROLPOINTS ");
				break;
			case 93 :
				write(os, "NURBSPOINT ");
				break;
			case 94 :
				write(os, "WEIGHTEDPOINT ");
				break;
			case 95 :
				write(os, "WEIGHT ");
				break;
			case 96 :
				write(os, "KNOTS ");
				break;
			case 97 :
				write(os, "KNOT ");
				break;
			case 98 :
				write(os, "VALUE ");
				break;
			case 99 :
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

	protected DmWkInputStream getWKInputStream(byte[] ba)
	{
		return new DWKTInputStream(ba);
	}

	protected class DWKTInputStream implements DmWkInputStream {

		protected final StreamTokenizer m_tokenizer;
		protected final Vector[] m_listLengths;
		protected int m_currentParanLevel;
		protected int[] dimension = new int[1];

		public DWKTInputStream(byte[] data) {
			m_tokenizer = tokenizeWKT(new String(data));
			// A second tokenizer over the same text pre-scans the whole input, so list lengths are
			// known before m_tokenizer reaches them.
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
			// Returned only if the tokenizer throws before assigning; that path rethrows, so this
			// value is never returned.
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
				if (token != StreamTokenizer.TT_WORD)
				{
					//OK
					m_tokenizer.pushBack();
				}
				else if(m_tokenizer.sval.toUpperCase().startsWith("E"))
				{
					// The tokenizer's lower-case mode yields "e3", which toUpperCase accepts;
					// result + sval forms text such as "1.5e3".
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

		public int readLabel(ByteOrder byteOrder, int theDim)
		{
			// theDim is the type of the enclosing geometry; for members that carry no tag, no
			// token is read and the member type is implied.
			switch (theDim) {
				// Types whose members carry no tag of their own
				case 4 :
					return 1;
				case 5 :
					return 2;
				case 6 :
					return 3;
				case 21 :
					return 21;
				// Curve collections: members may be untagged or tagged
				case 1000002 :
				case 1000003 :
				case 1000004 :
				case 1000005 :
				{
					try {
						String typecheck;
						switch (m_tokenizer.nextToken())
						{
							// An untagged member starts straight with '(' and is pushed back for
							// readStartList; a multisurface implies polygons, the other curve
							// types imply linestrings.
							case '(':
								m_tokenizer.pushBack();
								if ( theDim == 1000005 )
									return 3;
								return 2;

							default:
							{
								typecheck = m_tokenizer.sval;
								if (typecheck.equalsIgnoreCase("LINESTRING"))
									return 2;
								if (typecheck.equalsIgnoreCase("CIRCULARSTRING"))
									return 1000001;
								if (typecheck.equalsIgnoreCase("COMPOUNDCURVE"))
									return 1000002;
								if (typecheck.equalsIgnoreCase("CURVEPOLYGON"))
									return 1000003;
								if (typecheck.equalsIgnoreCase("NURBSCURVE"))
									return 21;
								throw new RuntimeException("Unknown WKT tag " + typecheck);
							}
						}
					}
					catch(Exception e)
					{
						// Every failure, including an unknown tag, is rethrown with only the token
						// type as message.
						throw new RuntimeException(m_tokenizer.ttype+" ");
					}
				}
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
						return 1;
					if (typecheck.equalsIgnoreCase("LINESTRING"))
						return 2;
					if (typecheck.equalsIgnoreCase("CIRCULARSTRING"))
						return 1000001;
					if (typecheck.equalsIgnoreCase("COMPOUNDCURVE"))
						return 1000002;
					if (typecheck.equalsIgnoreCase("POLYGON"))
						return 3;
					if (typecheck.equalsIgnoreCase("CURVEPOLYGON"))
						return 1000003;
					if (typecheck.equalsIgnoreCase("MULTIPOINT"))
						return 4;
					if (typecheck.equalsIgnoreCase("MULTICURVE"))
						return 1000004;
					if (typecheck.equalsIgnoreCase("MULTILINESTRING"))
						return 5;
					if (typecheck.equalsIgnoreCase("MULTISURFACE"))
						return 1000005;
					if (typecheck.equalsIgnoreCase("MULTIPOLYGON"))
						return 6;
					if (typecheck.equalsIgnoreCase("GEOMETRYCOLLECTION"))
						return 7;
					if (typecheck.equalsIgnoreCase("NURBSCURVE"))
						return 21;
					throw new RuntimeException("Expected WKT tag, such as POINT, LINESTRING, etc. Found \""
							+ typecheck + "\", instead.");
				}
			}
		}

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
			// ',' and ')' are returned as their character codes, so the NURBS codes 91 to 99 must
			// stay clear of 41 and 44.
			if (token != StreamTokenizer.TT_WORD)
			{
				if (token == ')')
					m_currentParanLevel--;
				return token;
			}
			String typecheck = m_tokenizer.sval;
			if (typecheck.equalsIgnoreCase("DEGREE"))
				token = 91;
			else if (typecheck.equalsIgnoreCase("CONTROLPOINTS"))
				token = 92;
			else if (typecheck.equalsIgnoreCase("NURBSPOINT"))
				token = 93;
			else if (typecheck.equalsIgnoreCase("WEIGHTEDPOINT"))
				token = 94;
			else if (typecheck.equalsIgnoreCase("WEIGHT"))
				token = 95;
			else if (typecheck.equalsIgnoreCase("KNOTS"))
				token = 96;
			else if (typecheck.equalsIgnoreCase("KNOT"))
				token = 97;
			else if (typecheck.equalsIgnoreCase("VALUE"))
				token = 98;
			else if (typecheck.equalsIgnoreCase("MULTIPLICITY"))
				token = 99;
			else throw new RuntimeException("Unexpected WKT token: "+typecheck
					+ ", instead of DEGREE, CONTROLPOINTS, etc.");
			return token;
		}

		public void readStartList()
		{
			try
			{
				int token = m_tokenizer.nextToken();
				if (token != '(')
					throw new RuntimeException(m_tokenizer.ttype+"");
				// Consumes this depth's next recorded length so the queue stays aligned with the
				// list being entered; readEndList and the ')' branches undo the depth.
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
			int k = -1;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			try
			{
				int  token = m_tokenizer.nextToken();
				if (token != '(')
					throw new RuntimeException("Opening parentheses missing "+m_tokenizer.ttype);
				// Returns the element count found by the pre-scan for this list, letting callers
				// loop without checking for ')'.
				k = ((Integer) m_listLengths[m_currentParanLevel++].remove(0)).intValue();
			}
			catch (Exception ex)
			{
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
			return k;
		}

		protected Vector[] readListLengths(StreamTokenizer m_tokenzier,int[] dimension)
		{
			// Nesting is capped at ten levels; deeper input makes temp or counters overflow with
			// an ArrayIndexOutOfBoundsException.
			Vector[] counters = new Vector[10];
			for (int i = 0; i < 10; i++)
			{
				counters[i] = new Vector();
			}
			try {
				int[] temp = new int[10];
				int level = 0;
				int j = 0;
				boolean isSet = false;
				// The first token, the outermost type tag, is skipped; the loop then runs until
				// the outermost list closes again.
				m_tokenzier.nextToken();
				do {
					int token = m_tokenzier.nextToken();
					if ((token == StreamTokenizer.TT_EOF) &&
						(level != 0))
					{
						throw new RuntimeException("Missing opening or closing parenthesis");
					}
					switch (token) {
						// Parenthesis open
						case '(' :
							// Each open list starts with one element; every comma at that level
							// adds one, so "(1 2, 3 4, 5 6)" records 3.
							temp[level++] = 1;
							break;
						// Parenthesis close
						case ')' :
							// Pop
							level--;
							// Lengths are queued per depth in closing order, and readStartList
							// removes them in opening order at that depth; siblings keep the same
							// order either way.
							counters[level].add(new Integer(temp[level]));
							if (!isSet)
							{
								// The first list to close without an earlier comma count fixes the
								// dimension, e.g. "POINT (1 2 3)" gives 3.
								dimension[0] = j;
								isSet = true;
							}
							break;
						// Separator
						case ',' :
							// A comma at level 0 would index -1; input such as "POINT 1, 2" fails
							// here.
							temp[level - 1]++;
							// At the first comma after two or more numbers, that count becomes the
							// dimension; later counts are ignored once isSet holds.
							if (!isSet && j > 1)
							{
								dimension[0] = j;
								isSet = true;
							}
							else
								j = 0;
							break;
						// Number
						case StreamTokenizer.TT_NUMBER :
							j++;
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
			// The depth is lowered before the token is checked, so a failed check still leaves the
			// level decremented.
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
			// Text input holds no byte fields; -1 is returned in their place.
			return -1;
		}

		public ByteOrder readByteOrder() throws GeometryExceptionWithContext
		{
			// The order is fixed; WKT numbers are read as text and never use it.
			return ByteOrder.BIG_ENDIAN;
		}

		protected StreamTokenizer tokenizeWKT(String wkt) {
			StringReader sr = new StringReader(wkt);
			StreamTokenizer tokenizer =
			new StreamTokenizer(sr);
			tokenizer.eolIsSignificant(false);
			// Tags and exponent words are lower-cased, so label matching is case-insensitive and
			// "E" checks work through toUpperCase.
			tokenizer.lowerCaseMode(true);
			// Numbers are parsed by the tokenizer; '-' and '.' begin numbers, not words.
			tokenizer.parseNumbers();
			tokenizer.slashSlashComments(false);
			tokenizer.slashStarComments(false);
			return tokenizer;
		}
	}
}
