package com.norrolix.geotools.util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

import com.norrolix.geotools.util.dm.Point4d;

/**
 * JtsBinaryParser converts geometries between the serialized (gserialized)
 * form and WKB/EWKB.
 * 
 */
public class JtsBinaryParser {

	// Serialized geometry type id.
	public static final int POINT_TYPE = 1;
	public static final int LINE_TYPE = 2;
	public static final int POLYGON_TYPE = 3;
	public static final int MULTIPOINT_TYPE = 4;
	public static final int MULTILINE_TYPE = 5;
	public static final int MULTIPOLYGON_TYPE = 6;
	public static final int COLLECTION_TYPE = 7;

	public static final int CIRCSTRING_TYPE = 8;
	public static final int COMPOUND_TYPE = 9;
	public static final int CURVEPOLY_TYPE = 10;
	public static final int MULTICURVE_TYPE = 11;
	public static final int MULTISURFACE_TYPE = 12;
	public static final int POLYHEDRALSURFACE_TYPE = 13;
	public static final int TRIANGLE_TYPE = 14;
	public static final int TIN_TYPE = 15;

	// WKB type id.
	public static final int WKB_POINT_TYPE = 1;
	public static final int WKB_LINE_TYPE = 2;
	public static final int WKB_POLYGON_TYPE = 3;
	public static final int WKB_MULTIPOINT_TYPE = 4;
	public static final int WKB_MULTILINE_TYPE = 5;
	public static final int WKB_MULTIPOLYGON_TYPE = 6;
	public static final int WKB_COLLECTION_TYPE = 7;
	// Non iso
	public static final int WKB_CIRCSTRING_TYPE = 8;
	public static final int WKB_COMPOUND_TYPE = 9;
	public static final int WKB_CURVEPOLY_TYPE = 10;
	public static final int WKB_MULTICURVE_TYPE = 11;
	public static final int WKB_MULTISURFACE_TYPE = 12;
	public static final int WKB_POLYHEDRALSURFACE_TYPE = 15;
	public static final int WKB_TIN_TYPE = 16;
	public static final int WKB_TRIANGLE_TYPE = 17;

	// Geometry byte length definitions
	private static final int WKB_BYTE_SIZE = 1;
	private static final int WKB_INT_SIZE = 4;
	private static final int WKB_DOUBLE_SIZE = 8;

	// PostGIS geometry serialized declare.

	private static final int EWKBZOFFSET = 0x80000000; // 1000 0000
														// 0000 0000
														// 0000 0000
														// 0000 0000
	private static final int EWKBMOFFSET = 0x40000000; // 0100 0000
														// 0000 0000
														// 0000 0000
														// 0000 0000
	private static final int EWKBSRIDFLAG = 0x20000000; // 0010 0000
														// 0000 0000
														// 0000 0000
														// 0000 0000

	private static final double EPSILON_SQLMM = 1e-8;
	private static final double FLT_MAX = Float.MAX_VALUE;
	private static final double M_PI = Math.PI;
	// 4326
	private static final int GEOGRAPHY_SRID_DEFAULT = 4326;
	
    private static final double FP_TOLERANCE = 1.0e-12;
	
	private static final byte[] NAN = {0, 0, 0, 0, 0, 0, -8, 127};

	/**
	 * Rejects negative counts and counts whose bytes exceed what is left in the reader. The
	 * product is taken as a long so it cannot wrap: 0x10000000 points of 32 bytes would overflow
	 * an int and pass the check.
	 */
	private void checkCount(ByteReader reader, int count, int itemSize) {
		if (count < 0 || (long) count * itemSize > reader.available()) {
			throw new IllegalArgumentException("Invalid geometry element count!");
		}
	}

	/**
	 * Copies points*dimension ordinates as 8-byte units, after a bounds check. Example: 3 XYZ
	 * points copy 9 units, 72 bytes.
	 */
	private void ptarrayToWriter(ByteReader reader, ByteWriter writer,
			int dimension, int points) {
		checkCount(reader, points, dimension * WKB_DOUBLE_SIZE);
		for (int i = 0; i < points * dimension; i++) {
			byte[] buf = reader.readPart(WKB_DOUBLE_SIZE);
			writer.writePart(buf);
		}
	}

	/**
	 * Maps a gserialized type id to a WKB id. In EWKB, Z, M and SRID are high flag bits, so an
	 * SRID-carrying ZM point is 0xE0000001. In ISO WKB, Z adds 1000 and M adds 2000, so a ZM point
	 * is 3001. Any other variant gets the bare id.
	 */
	private int geometryWkbType(int type, boolean hasZ, boolean hasM,
			boolean hasS, String variant) throws IOException {
		int wkbType = 0;
		switch (type) {
		case POINT_TYPE:
			wkbType = WKB_POINT_TYPE;
			break;
		case LINE_TYPE:
			wkbType = WKB_LINE_TYPE;
			break;
		case POLYGON_TYPE:
			wkbType = WKB_POLYGON_TYPE;
			break;
		case MULTIPOINT_TYPE:
			wkbType = WKB_MULTIPOINT_TYPE;
			break;
		case MULTILINE_TYPE:
			wkbType = WKB_MULTILINE_TYPE;
			break;
		case MULTIPOLYGON_TYPE:
			wkbType = WKB_MULTIPOLYGON_TYPE;
			break;
		case COLLECTION_TYPE:
			wkbType = WKB_COLLECTION_TYPE;
			break;
		case CIRCSTRING_TYPE:
			wkbType = WKB_CIRCSTRING_TYPE;
			break;
		case COMPOUND_TYPE:
			wkbType = WKB_COMPOUND_TYPE;
			break;
		case CURVEPOLY_TYPE:
			wkbType = WKB_CURVEPOLY_TYPE;
			break;
		case MULTICURVE_TYPE:
			wkbType = WKB_MULTICURVE_TYPE;
			break;
		case MULTISURFACE_TYPE:
			wkbType = WKB_MULTISURFACE_TYPE;
			break;
		case POLYHEDRALSURFACE_TYPE:
			wkbType = WKB_POLYHEDRALSURFACE_TYPE;
			break;
		case TRIANGLE_TYPE:
			wkbType = WKB_TRIANGLE_TYPE;
			break;
		case TIN_TYPE:
			wkbType = WKB_TIN_TYPE;
			break;
		default:
			// Unknown ids throw before any flag bits are applied.
			throw new IOException("Unsupported geometry type");
		}

		if (variant.equalsIgnoreCase("EWKB")) {
			if (hasZ)
				wkbType |= EWKBZOFFSET;
			if (hasM)
				wkbType |= EWKBMOFFSET;
			if (hasS)
				wkbType |= EWKBSRIDFLAG;
		}

		if (variant.equalsIgnoreCase("WKB")) {
			if (hasZ)
				wkbType += 1000;
			if (hasM)
				wkbType += 2000;
		}
		return wkbType;
	}

	/**
	 * Skips the 4-byte size header; the SRID follows directly.
	 */
	public int sridFromGserialized(byte[] gserialized) throws IOException {
		if (gserialized == null) {
			throw new IOException("Gserialized is null!");
		}
		ByteReader gserReader = new ByteReader(gserialized);
		gserReader.skip(WKB_INT_SIZE);
		int srid = gserReader.readSrid();
		return srid;
	}

	/**
	 * Converts gserialized to WKB or EWKB. An empty endian string means big endian (XDR). The
	 * endian check runs before the null check, so a bad endian throws even for null input.
	 */
	protected byte[] gserToWKb(byte[] gserialized, String endian,
			String variant) throws IOException {
		// NDR means little endian
		// XDR means big endian
		if (!endian.isEmpty() && !endian.equalsIgnoreCase("NDR")
				&& !endian.equalsIgnoreCase("XDR")) {
			throw new IllegalArgumentException("Unknown Geometry Endian!");
		}
		if (gserialized == null) {
			return null;
		}
		ByteReader gserReader = new ByteReader(gserialized);
		ByteWriter wkbWriter = new ByteWriter();
		if (endian.equalsIgnoreCase("NDR")) {
			// 1 marks little endian. The same value is the first WKB byte, and it sets the byte
			// order of values the reader hands back.
			wkbWriter.setByteOrder(1);
			wkbWriter.write(1);
			gserReader.setOutByteOrder(1);
		} else {
			wkbWriter.setByteOrder(0);
			wkbWriter.write(0);
			gserReader.setOutByteOrder(0);
		}
		gserReader.skip(WKB_INT_SIZE);
		// Read srid.
		int srid = gserReader.readSrid();

		// An SRID goes out only in EWKB and only when it is non-zero. Zero means no SRID.
		boolean hasS = true;
		if (variant.equalsIgnoreCase("WKB")) {
			hasS = false;
		}
		// Don't use SRID=SRID_UNKNOWN
		if (srid == 0) {
			hasS = false;
		}

		// Read flags.
		int flag = gserReader.read();
		// Low flag bits: 0x01 Z, 0x02 M, 0x04 box present, 0x08 geodetic, 0x10 extended flags.
		boolean hasZ = (flag & 0x01) != 0;
		boolean hasM = (flag & 0x02) != 0;
		boolean hasB = (flag & 0x04) != 0;
		boolean hasG = (flag & 0x08) != 0;
		boolean hasE = (flag & 0x10) != 0;

		int dimension = 2;
		dimension += hasZ ? 1 : 0;
		dimension += hasM ? 1 : 0;

		// Extended flags take one 8-byte slot, which is skipped.
		if (hasE) {
			gserReader.skip(WKB_DOUBLE_SIZE);
		}
		// A geodetic box always holds three float pairs, 24 bytes. A cartesian box holds one float
		// pair per dimension, so XYM needs 3*8 = 24 bytes and XYZM needs 32.
		if (hasB) {
			if (hasG) {
				gserReader.skip(3 * WKB_DOUBLE_SIZE);
			} else {
				gserReader.skip(dimension * WKB_DOUBLE_SIZE);
			}
		}

		// Read geometry type.
		int type = gserReader.readInt();
		// wkb_type includes the Z M (and SRID) flags of the variant
		wkbWriter.writeInt(geometryWkbType(type, hasZ, hasM, hasS, variant));
		if (hasS) {
			wkbWriter.writeInt(srid);
		}

		boolean isEmpty = false;

		// The emptiness check reads ahead. The reset makes the parsers below see the counts again.
		gserReader.mark();
		isEmpty = gserIsEmpty(gserReader, type, dimension);
		gserReader.reset();

		// if output is NOT EWKB and geom is spatially empty, morph it
		if (isEmpty && variant.equalsIgnoreCase("WKB")) {

			// for points the only encoding for EMPTY is full of NaNs
			if (type == POINT_TYPE) {
				// write Nan values into wkbWriter
				for (int i = 0; i < dimension; i++) {
					// One NAN unit is written per ordinate, so an empty XYZ point takes 24 bytes.
					wkbWriter.writePart(NAN, 1);
				}
			} else {
				// for every other geometry type, a collection of zero size will suffice
				wkbWriter.writeInt(0);
			}
			byte[] wkbByte = wkbWriter.toByteArray();
			return wkbByte;
		}
		switch (type) {
		case POINT_TYPE:
			parsePointWkb(gserReader, wkbWriter, dimension, isEmpty);
			break;
		case LINE_TYPE:
			// Read and write points to byte.
		case CIRCSTRING_TYPE:
			parseLineStringWkb(gserReader, wkbWriter, dimension, isEmpty);
			break;
		case POLYGON_TYPE:
			// Read and write number of rings.
			parsePolygonWkb(gserReader, wkbWriter, dimension, isEmpty);
			break;
		case MULTIPOINT_TYPE:
			// Read and write number of points.
		case MULTILINE_TYPE:
			// Read write number of lines.
		case MULTIPOLYGON_TYPE:
			// Read and write number of polygons.
		case COLLECTION_TYPE:
			// Pattern is identical: numitems.
		case POLYHEDRALSURFACE_TYPE:
			// Pattern is identical: triangle_number.
		case TIN_TYPE:
			// Pattern same as Polyhedral Surface:
			// npatches:npatches*patch_rec\numrings:pts per ring:8 bit
			// type:ordinate array.
		case COMPOUND_TYPE:
			// Pattern is identical: numitems.
		case CURVEPOLY_TYPE:
			// Pattern is identical: numrings.
		case MULTICURVE_TYPE:
			// Pattern is identical: numitems.
		case MULTISURFACE_TYPE:
			parseCollectionWkb(gserReader, wkbWriter, hasZ,
					hasM, dimension, variant);
			break;
		case TRIANGLE_TYPE:
			parseTriangleWkb(gserReader, wkbWriter, dimension, isEmpty);
			break;
		default:
			throw new IllegalArgumentException("Unknown Geometry Type!");
		}
		byte[] wkbByte = wkbWriter.toByteArray();
		return wkbByte;
	}

	/**
	 * A gserialized point stores a count of 0 or 1, while a WKB point has no count. The count is
	 * always skipped here.
	 */
	private void parsePointWkb(ByteReader gserReader, ByteWriter wkbWriter,
			int dimension, boolean isEmpty) {
		if (isEmpty) {
			// write Nan values into wkbWriter
			for (int i = 0; i < dimension; i++) {
				wkbWriter.writePart(NAN, 1);
			}
			gserReader.skip(WKB_INT_SIZE);
			return;
		}
		// read number of points.
		gserReader.skip(WKB_INT_SIZE);
		ptarrayToWriter(gserReader, wkbWriter, dimension, 1);
	}

	/**
	 * Lines and circular strings share one layout: a point count, then the ordinates.
	 */
	private void parseLineStringWkb(ByteReader gserReader, ByteWriter wkbWriter,
			int dimension, boolean isEmpty) {
		if (isEmpty) {
			// That means there is 0 geometries
			wkbWriter.writeInt(0);
			gserReader.skip(WKB_INT_SIZE);
			return;
		}
		// Read number of points.
		int pointNumber = gserReader.readInt();
		// Write number of points.
		wkbWriter.writeInt(pointNumber);
		ptarrayToWriter(gserReader, wkbWriter, dimension, pointNumber);
	}

	/**
	 * Gserialized polygons list every ring's point count first. An odd ring count gets one padding
	 * int so that the ordinates start on an 8-byte boundary. Example: 3 rings give 3 counts plus 1
	 * pad, 16 bytes.
	 */
	private void parsePolygonWkb(ByteReader gserReader, ByteWriter wkbWriter,
			int dimension, boolean isEmpty) {
		if (isEmpty) {
			// That means there is 0 geometries
			wkbWriter.writeInt(0);
			gserReader.skip(WKB_INT_SIZE);
			return;
		}

		int ringNumber = gserReader.readInt();
		wkbWriter.writeInt(ringNumber);
		checkCount(gserReader, ringNumber, WKB_INT_SIZE);
		int[] pointNumber = new int[ringNumber];
		for (int i = 0; i < ringNumber; i++) {
			pointNumber[i] = gserReader.readInt();
		}
		// Alignment. (One int space in gserialized is to align)
		if (ringNumber % 2 != 0) {
			gserReader.skip(WKB_INT_SIZE);
		}

		// Number of points of every ringNumber.
		for (int i = 0; i < ringNumber; i++) {
			wkbWriter.writeInt(pointNumber[i]);
			ptarrayToWriter(gserReader, wkbWriter, dimension, pointNumber[i]);
		}
	}

	/**
	 * Each member gets the parent's byte order byte and a type without the SRID flag. Members
	 * share the parent's dimension, and nested collections recurse.
	 */
	private void parseCollectionWkb(ByteReader gserReader,
			ByteWriter wkbWriter, boolean hasZ,
			boolean hasM, int dimension, String variant) throws IOException {
		// This is the number of geometries
		int innerGeoNumber = gserReader.readInt();
		wkbWriter.writeInt(innerGeoNumber);
		if (innerGeoNumber == 0) {
			return;
		}
		for (int i = 0; i < innerGeoNumber; i++) {
			wkbWriter.write(wkbWriter.getByteOrder());
			int type = gserReader.readInt();
			boolean innerEmpty = false;

			wkbWriter.writeInt(geometryWkbType(type, hasZ, hasM, false, variant));
			gserReader.mark();
			innerEmpty = gserIsEmpty(gserReader, type, dimension);
			gserReader.reset();
			switch (type) {
			case POINT_TYPE:
				parsePointWkb(gserReader, wkbWriter, dimension, innerEmpty);
				break;
			case LINE_TYPE:
				// Read and write points to byte.
			case CIRCSTRING_TYPE:
				parseLineStringWkb(gserReader, wkbWriter, dimension, innerEmpty);
				break;
			case POLYGON_TYPE:
				// Read and write number of rings.
				parsePolygonWkb(gserReader, wkbWriter, dimension, innerEmpty);
				break;
			case MULTIPOINT_TYPE:
				// Read and write number of points.
			case MULTILINE_TYPE:
				// Read write number of lines.
			case MULTIPOLYGON_TYPE:
				// Read and write number of polygons.
			case COLLECTION_TYPE:
				// Pattern is identical: numitems.
			case POLYHEDRALSURFACE_TYPE:
				// Pattern is identical: triangle_number.
			case TIN_TYPE:
				// Pattern same as Polyhedral Surface:
				// npatches:npatches*patch_rec\numrings:pts per ring:8 bit
				// type:ordinate array.
			case COMPOUND_TYPE:
				// Pattern is identical: numitems.
			case CURVEPOLY_TYPE:
				// Pattern is identical: numrings.
			case MULTICURVE_TYPE:
				// Pattern is identical: numitems.
			case MULTISURFACE_TYPE:
				parseCollectionWkb(gserReader, wkbWriter, hasZ,
						hasM, dimension, variant);
				break;
			case TRIANGLE_TYPE:
				// Triangle GSERIALIZED has one ring.
				// eg.Collection GSERIALIZED to wkb type 7 is like polygon
				// GSERIALIZED to wkb type 3.
				parseTriangleWkb(gserReader, wkbWriter, dimension, innerEmpty);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A gserialized triangle is a single point array. WKB needs a ring count of 1 in front of it.
	 */
	private void parseTriangleWkb(ByteReader gserReader, ByteWriter wkbWriter,
			int dimension, boolean isEmpty) {
		if (isEmpty) {
			// That means there is 0 geometries
			wkbWriter.writeInt(0);
			// Read number of points.
			gserReader.skip(WKB_INT_SIZE);
			return;
		}
		// Message "Rings" = 1
		wkbWriter.writeInt(1);

		// Read and write number of points.
		parseLineStringWkb(gserReader, wkbWriter, dimension, isEmpty);
	}

	/**
	 * Decides whether a gserialized box is written. Points, lines of at most two points,
	 * single-point multipoints and single lines of at most two points get none; every other type
	 * does. It consumes counts, and the caller resets afterwards.
	 */
	protected boolean gserIsneedBox(ByteReader wkbReader, int type) {
		if (type == POINT_TYPE) {
			return false;
		} else if (type == LINE_TYPE) {
			// minTolerance = 2
			int pointNumber = wkbReader.readInt();
			if (pointNumber <= 2) {
				return false;
			}
			return true;
		} else if (type == MULTIPOINT_TYPE) {
			int geoNumber = wkbReader.readInt();
			if (geoNumber == 1) {
				return false;
			}
		} else if (type == MULTILINE_TYPE) {
			int geoNumber = wkbReader.readInt();
			int pointNumber = 0;
			for (int i = 0; i < geoNumber; i++) {
				// Skips each member's byte order byte and type int to reach its point count.
				wkbReader.skip(WKB_BYTE_SIZE + WKB_INT_SIZE);
				pointNumber += wkbReader.readInt();
			}
			if (geoNumber == 1 && pointNumber <= 2) {
				return false;
			}
			return true;
		} else {
			return true;
		}
		return true;
	}

	/**
	 * Reads ahead to decide emptiness, so callers wrap it in mark/reset. Type ids 1 to 12 are the
	 * same in both numberings, which lets gserialized constants match WKB ids here. Only 15, 16
	 * and 17 need the WKB names.
	 */
	protected boolean wkbIsEmpty(ByteReader wkbReader, int type, int dimension) {
		switch (type) {
		case POINT_TYPE: {
			// NaN value test
			int nonNanOrdinates = dimension;
			for (int i = 1; i <= dimension; i++) {
				byte[] buf = wkbReader.readPart(WKB_DOUBLE_SIZE, 1);
				if(Arrays.equals(buf, NAN)) {
					nonNanOrdinates--;
				}
			}
			if (nonNanOrdinates == 0) {
				return true;
			}
			break;
		}
		case LINE_TYPE:
		case POLYGON_TYPE:
		case CIRCSTRING_TYPE:
		case WKB_TRIANGLE_TYPE: {
			if (wkbReader.readInt() == 0) {
				return true;
			}
			break;
		}
		case MULTIPOINT_TYPE:
		case MULTILINE_TYPE:
		case MULTIPOLYGON_TYPE:
		case COLLECTION_TYPE:
		case COMPOUND_TYPE:
		case CURVEPOLY_TYPE:
		case MULTICURVE_TYPE:
		case MULTISURFACE_TYPE:
		case WKB_POLYHEDRALSURFACE_TYPE:
		case WKB_TIN_TYPE: {
			int innerGeoNumber = wkbReader.readInt();
			if (innerGeoNumber == 0) {
				return true;
			}
			for (int i = 0; i < innerGeoNumber; i++) {
				wkbReader.skip(WKB_BYTE_SIZE);
				int innerType = 0;
				// Takes the low two bytes of the member type, which come first in little endian
				// and last in big endian. This drops any EWKB flag bits held in the high bytes.
				if (wkbReader.getReaderByteOrder() == 1) {
					innerType = wkbReader.getRepPartValue(2);
					wkbReader.skip(2);
				} else {
					wkbReader.skip(2);
					innerType = wkbReader.getRepPartValue(2);
				}

				// delete the Z M flags.
				if (innerType > 2000) {
					innerType -= 2000;
				}
				if (innerType > 1000) {
					innerType -= 1000;
				}
				// A collection is empty only if every member is empty. The scan stops at the first
				// non-empty member and does not skip its body.
				if (wkbIsEmpty(wkbReader, innerType, dimension) == false) {
					return false;
				}
			}
			return true;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Same rule as wkbIsEmpty, applied to gserialized data. It consumes bytes, so callers mark and
	 * reset around it. Empty leaves hold only their count, which is why the next member's type
	 * follows directly.
	 */
	protected boolean gserIsEmpty(ByteReader gserReader, int type,
			int dimension) {
		switch (type) {
		case POINT_TYPE:
		case LINE_TYPE:
		case POLYGON_TYPE:
		case CIRCSTRING_TYPE:
		case TRIANGLE_TYPE: {
			// Gser LINE_TYPE/CIRCULARSTRING_TYPE(8)/POLYGON_TYPE
			// The layout of number of points or rings are the same.
			if (gserReader.readInt() == 0) {
				return true;
			}
			break;
		}
		case MULTIPOINT_TYPE:
		case MULTILINE_TYPE:
		case MULTIPOLYGON_TYPE:
		case COLLECTION_TYPE:
		case COMPOUND_TYPE:
		case CURVEPOLY_TYPE:
		case MULTICURVE_TYPE:
		case MULTISURFACE_TYPE:
		case POLYHEDRALSURFACE_TYPE:
		case TIN_TYPE: {
			int innerGeoNumber = gserReader.readInt();
			if (innerGeoNumber == 0) {
				return true;
			}
			// Read inner items.
			for (int i = 0; i < innerGeoNumber; i++) {
				int innerType = gserReader.readInt();
				if (gserIsEmpty(gserReader, innerType, dimension) == false) {
					return false;
				}
			}
			return true;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Geodetic boxes are in unit-sphere X/Y/Z, not in degrees. The Z slots hold sphere Z, whether
	 * or not the geometry has Z.
	 */
	protected void calculateBoxGeodetic(ByteReader wkbReader, int type,
			boolean hasZ, boolean hasM, double[] box) {
		switch (type) {
		case POINT_TYPE:
			// Point has a flag alone.
			int pointNumber = 1;
			calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, box);
			break;
		case LINE_TYPE:
			pointNumber = wkbReader.readInt();
			calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, box);
			break;
		case POLYGON_TYPE:
			polygonCalculateGboxGeodetic(wkbReader, hasZ, hasM, box);
			break;
		case MULTIPOINT_TYPE:
		// The type of box is 4.
		case MULTILINE_TYPE:
		// The type of box is 5.
		case MULTIPOLYGON_TYPE:
		// The type of box is 6.
		case COLLECTION_TYPE:
		case TIN_TYPE:
		case WKB_TIN_TYPE:
			collectionCalculateGboxGeodetic(wkbReader, hasZ, hasM, box);
			break;
		case WKB_TRIANGLE_TYPE:
			// The type of box is 17 ,has number 1 on flag.
			wkbReader.skip(WKB_INT_SIZE);
			pointNumber = wkbReader.readInt();
			calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, box);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a geodetic box from pointNumber points. A single point yields its own unit-sphere
	 * coordinates. Otherwise the boxes of all consecutive edges are merged. edgeCalculateGbox
	 * resets newbox for every edge, so each pass starts fresh.
	 */
	protected void calculateGboxGeodetic(ByteReader wkbReader, boolean hasZ,
			boolean hasM, int pointNumber, double[] box) {

		boolean first = true;
		double[] oldbox = new double[8];
		double[] newbox = new double[8]; // minX,maxX,minY,maxY,minZ,maxZ,minM,maxM.

		newbox[6] = FLT_MAX;
		newbox[4] = FLT_MAX;
		newbox[2] = FLT_MAX;
		newbox[0] = FLT_MAX;
		newbox[7] = -FLT_MAX;
		newbox[5] = -FLT_MAX;
		newbox[3] = -FLT_MAX;
		newbox[1] = -FLT_MAX;

		Point4d p = new Point4d();
		Point4d A1 = new Point4d();
		Point4d A2 = new Point4d();
		if (pointNumber == 0) {
			return;
		}
		getPoint4d(wkbReader, hasZ, hasM, p);
		ll2cart(p, A1);
		// Point
		if (pointNumber == 1) {
			box[0] = box[1] = A1.x;
			box[2] = box[3] = A1.y;
			box[4] = box[5] = A1.z;
			return;
		} else {
			// The Box is the box of every point run box edge calculate.
			for (int i = 1; i < pointNumber; i++) {
				// Next point.
				getPoint4d(wkbReader, hasZ, hasM, p);
				ll2cart(p, A2);
				// Update the box of every A1.
				edgeCalculateGbox(A1, A2, newbox);
				if (first) {
					oldbox = Arrays.copyOfRange(newbox, 0, newbox.length);
					first = false;
				} else {
					gbox_merge(newbox, oldbox, true, hasM);
				}
				// The current end point becomes the start of the next edge. A2 is refilled on the
				// next pass, so its fields are copied here instead of sharing the object.
				A1.x = A2.x;
				A1.y = A2.y;
				A1.z = A2.z;
			}
		}
		// All eight slots are copied out, including M, which the geodetic path never fills.
		for (int i = 0; i < 8; i++) {
			box[i] = oldbox[i];
		}
	}

	/**
	 * Turns longitude x and latitude y, in degrees, into a point on the unit sphere; z is not
	 * read. Example: (0,0) gives (1,0,0), (90,0) gives (0,1,0), and latitude 90 gives (0,0,1).
	 */
	protected void ll2cart(Point4d g, Point4d p) {
		double x_rad = M_PI * g.x / 180.0;
		double y_rad = M_PI * g.y / 180.0;
		double cos_y_rad = Math.cos(y_rad);
		p.x = cos_y_rad * Math.cos(x_rad);
		p.y = cos_y_rad * Math.sin(x_rad);
		p.z = Math.sin(y_rad);
	}

	/**
	 * Bounds the minor great-circle arc from A1 to A2 on the unit sphere. The bounds start from
	 * the two end points. Each of the six axis points (+/-X, +/-Y, +/-Z) is then added when it
	 * falls inside the arc.
	 */
	protected void edgeCalculateGbox(Point4d A1, Point4d A2, double[] box) {

		Point4d R1 = new Point4d();
		Point4d R2 = new Point4d();
		Point4d RX = new Point4d();
		Point4d O = new Point4d();
		Point4d AN = new Point4d();
		Point4d A3 = new Point4d();

		// Initialize box for storage results.
		box[0] = box[1] = A1.x;
		box[2] = box[3] = A1.y;
		box[4] = box[5] = A1.z;

		// Always consider the endpoints.
		gboxMergePoint3d(A2, box);

		// If points are antipodal or equal, it doesn't matter what
		// the plane is, there are an infinite number of minimum
		// arcs all with the same maximum and minimum
		if (A1.x == A2.x && A1.y == A2.y && A1.z == A2.z) {
			// The box has been initialized.
			return;
		} else if (A1.x == -1.0 * A2.x && A1.y == -1.0 * A2.y
				&& A1.z == -1.0 * A2.z) {
			// The box has been initialized.
			return;
		}
		// Define the plane AN = A1 x A2, oriented to the N of the great circle
		// defined
		// by A1 and A2.
		unitNormal(A1, A2, AN);
		// Calculates perpendicular to (A1,A3).
		unitNormal(AN, A1, A3);

		// 0,1 or 2 extrema, excluding the end points, if necessary, will be
		// calculated
		//
		// Z[x,y,z] = cross(AN, A3)
		// -Z = {-x, -y, -z}

		// Project (A1, A2) on (X, A3), and put result in R.x, R.y,
		R1.x = 1;
		R1.y = 0;
		R2.x = dotProduct(A2, A1);
		R2.y = dotProduct(A2, A3);

		// Generate the extrema points of x,y,z
		int o_side;
		Point4d[] X = new Point4d[6];
		for (int i = 0; i < 6; i++) {
			X[i] = new Point4d();
		}

		Point4d xPos = X[0];
		Point4d yPos = X[2];
		X[4].z = 1;
		yPos.y = 1;
		xPos.x = 1;

		Point4d xNeg = X[1];
		Point4d yNeg = X[3];
		X[5].z = -1;
		yNeg.y = -1;
		xNeg.x = -1;

		// Is the origin (0,0) contained to the right of the line segment
		// R1,R2?
		O.y = 0;
		O.x = 0;
		// The origin lies on the side of the chord away from the minor arc. An axis point that
		// projects to the other side therefore lies within the arc's span.
		o_side = segmentSide(R1, R2, O);

		for (int i = 0; i < 6; i++) {
			// Project point onto same vector as A2,p_x
			RX.x = dotProduct(X[i], A1);
			// Same thing, with A3
			RX.y = dotProduct(X[i], A3);
			// Normalize to remove any scaling.
			normalize2d(RX);
			// If X is not to the right of the A1, A2 then it can be a globally
			// extreme point.
			if (segmentSide(R1, R2, RX) != o_side) {
				Point4d Xn = new Point4d();
				// Maps the 2D projection back to 3D as RX.x*A1 + RX.y*A3. The result is a point on
				// the great circle.
				Xn.x = RX.x * A1.x + RX.y * A3.x;
				Xn.y = RX.x * A1.y + RX.y * A3.y;
				Xn.z = RX.x * A1.z + RX.y * A3.z;
				mergePoint3d(Xn, box);
			}
		}
	}

	protected void gboxMergePoint3d(Point4d p, double[] box) {
		box[0] = Math.min(box[0], p.x);
		box[1] = Math.max(box[1], p.x);
		box[2] = Math.min(box[2], p.y);
		box[3] = Math.max(box[3], p.y);
		box[4] = Math.min(box[4], p.z);
		box[5] = Math.max(box[5], p.z);
	}

	/**
	 * Writes the unit normal of the plane through P1 and a helper vector built from P2. The helper
	 * is P1+P2 when the points are over 90 degrees apart, P2-P1 when they are very close (cosine
	 * above 0.95), and P2 otherwise. Each choice keeps the cross product from collapsing to a
	 * near-zero vector.
	 */
	void unitNormal(Point4d P1, Point4d P2, Point4d normal) {
		double p_dot= dotProduct(P1, P2);
		Point4d P3 = new Point4d();
		/* If the cosine is big, the points are close, and the */
		/* vector between is a good normal. If the cosine is */
		/* nearly -1.0, then the two points are nearly antipodal, */
		/* and no vector between them is going to be a good pole. */
		/* In fact, with two antipodal points ANY normal is good. */
		/* Pick an arbitrary one that goes through P1 & P2. */
		if (p_dot < 0.0) {
			P3.x = P1.x + P2.x;
			P3.y = P1.y + P2.y;
			P3.z = P1.z + P2.z;
			normalize(P3);
		} else if (p_dot > 0.95) {
			P3.x = P2.x - P1.x;
			P3.y = P2.y - P1.y;
			P3.z = P2.z - P1.z;
			normalize(P3);
		} else {
			P3.x = P2.x;
			P3.y = P2.y;
			P3.z = P2.z;
		}

		normal.x = P1.y * P3.z - P1.z * P3.y;
		normal.y = P1.z * P3.x - P1.x * P3.z;
		normal.z = P1.x * P3.y - P1.y * P3.x;

		normalize(normal);
	}

	protected double dotProduct(Point4d p1, Point4d p2) {
		return p1.x * p2.x + p1.y * p2.y + p1.z * p2.z;
	}

	/**
	 * Vectors shorter than FP_TOLERANCE become the zero vector instead of being divided by a tiny
	 * length.
	 */
	protected void normalize(Point4d P3) {
		double d = Math.sqrt(P3.x * P3.x + P3.y * P3.y + P3.z * P3.z);
		if (Math.abs(d) < FP_TOLERANCE) {
			P3.z = 0.0;
			P3.y = 0.0;
			P3.x = 0.0;
		} else {
			P3.x /= d;
			P3.y /= d;
			P3.z /= d;
		}
	}

	/**
	 * The 2D form follows the same zero-length rule as normalize.
	 */
	protected void normalize2d(Point4d P3) {
		double d = Math.sqrt(P3.x * P3.x + P3.y * P3.y);
		if (Math.abs(d) < FP_TOLERANCE) {
			P3.y = 0.0;
			P3.x = 0.0;
		} else {
			P3.x /= d;
			P3.y /= d;
		}
	}

	protected void mergePoint3d(Point4d p, double[] gbox) {
		gbox[0] = Math.min(gbox[0], p.x);
		gbox[1] = Math.max(gbox[1], p.x);
		gbox[2] = Math.min(gbox[2], p.y);
		gbox[3] = Math.max(gbox[3], p.y);
		gbox[4] = Math.min(gbox[4], p.z);
		gbox[5] = Math.max(gbox[5], p.z);
	}

	/**
	 * Reads a ring count, then merges the geodetic boxes of all rings. The pole check runs after
	 * every ring is merged, because it needs the full extent.
	 */
	protected void polygonCalculateGboxGeodetic(ByteReader wkbReader,
			boolean hasZ, boolean hasM, double[] box) {

		double[] ringbox = new double[8];
		double[] oldbox = new double[8];
		boolean first = true;

		int ringsNumber = wkbReader.readInt();

		// Init ringbox.
		ringbox[6]= FLT_MAX;
		ringbox[4]= FLT_MAX;
		ringbox[2]= FLT_MAX;
		ringbox[0]= FLT_MAX;
		ringbox[7]= -FLT_MAX;
		ringbox[5]= -FLT_MAX;
		ringbox[3]= -FLT_MAX;
		ringbox[1]= -FLT_MAX;

		for (int i = 0; i < ringsNumber; i++) {
			int pointNumber= wkbReader.readInt();
			calculateGboxGeodetic(wkbReader, hasZ, hasM, pointNumber, ringbox);
			if (first) {
				oldbox = Arrays.copyOfRange(ringbox, 0, ringbox.length);
				first = false;
			} else {
				gbox_merge(ringbox, oldbox, true, hasM);
			}
		}
		// Potentially need to add +/- 1 to Z/M axis.
		// Check for wrapping poles and/or dateline.
		// Make this a separate routine so that it can be re-used by the
		// geohash
		// code as well.
		gboxCheckPoles(oldbox);
		for (int i = 0; i < 8; i++) {
			box[i] = oldbox[i];
		}
	}

	/**
	 * When the box straddles zero on two axes, the ring may circle the pole of the third axis.
	 * That axis is then pushed out to +1 or -1 on the side the box already lies on, or to both
	 * when the box spans both sides.
	 */
	protected void gboxCheckPoles(double[] gbox) {

		// X/Y poles
		if (gbox[0] < 0.0 && gbox[1] > 0.0 && gbox[2] < 0.0 && gbox[3] > 0.0) {
			// Northern Z hemisphere
			if (gbox[4] > 0.0 && gbox[5] > 0.0) {
				gbox[5] = 1.0;
			}
			// Southern Z hemisphere
			else if (gbox[4] < 0.0 && gbox[5] < 0.0) {
				gbox[4] = -1.0;
			}
			// Should never get here, would mean that Z stripe
			// from top of NH to bottom of SH did not hit in X or Y
			// at either pole
			else {
				gbox[4] = -1.0;
				gbox[5] = 1.0;
			}
		}

		// X/Z poles
		if (gbox[0] < 0.0 && gbox[1] > 0.0 && gbox[4] < 0.0 && gbox[5] > 0.0) {
			// Northern Y hemisphere
			if (gbox[2] > 0.0 && gbox[3] > 0.0) {
				gbox[3] = 1.0;
			}
			// Southern Y hemisphere
			else if (gbox[2] < 0.0 && gbox[3] < 0.0) {
				gbox[2] = -1.0;
			}
			// Should never get here, would mean that Y stripe
			// from top of NH to bottom of SH did not hit in X or Z
			// at either pole
			else {
				gbox[2] = -1.0;
				gbox[3] = 1.0;
			}
		}

		// Y/Z poles
		if (gbox[2] < 0.0 && gbox[3] > 0.0 && gbox[4] < 0.0 && gbox[5] > 0.0) {
			// Northern X hemisphere
			if (gbox[0] > 0.0 && gbox[1] > 0.0) {
				gbox[1] = 1.0;
			}
			// Southern X hemisphere
			else if (gbox[0] < 0.0 && gbox[1] < 0.0) {
				gbox[0] = -1.0;
			}
			// Should never get here, would mean that Z stripe
			// from top of NH to bottom of SH did not hit in Y or Z
			// at either pole
			else {
				gbox[1] = 1.0;
				gbox[0] = -1.0;
			}
		}
	}

	/**
	 * Each member carries its own byte order byte and type. Only the two type bytes holding the
	 * low 16 bits are read, so EWKB flag bits in the high bytes are never seen.
	 */
	protected void collectionCalculateGboxGeodetic(ByteReader wkbReader,
			boolean hasZ, boolean hasM, double[] box) {

		double[] newbox = new double[8];
		double[] oldbox = new double[8];
		boolean first = true;

		int geomsNumber = wkbReader.readInt();

		// Init newbox.
		newbox[6]= FLT_MAX;
		newbox[4]= FLT_MAX;
		newbox[2]= FLT_MAX;
		newbox[0]= FLT_MAX;
		newbox[7]= -FLT_MAX;
		newbox[5]= -FLT_MAX;
		newbox[3]= -FLT_MAX;
		newbox[1]= -FLT_MAX;

		for (int i = 0; i < geomsNumber; i++) {
			wkbReader.skip(WKB_BYTE_SIZE);
			int type = 0;
			if (wkbReader.getReaderByteOrder() == 1) {
				type = wkbReader.getRepPartValue(WKB_INT_SIZE / 2);
				wkbReader.skip(WKB_INT_SIZE / 2);
			} else {
				wkbReader.skip(WKB_INT_SIZE / 2);
				type = wkbReader.getRepPartValue(WKB_INT_SIZE / 2);
			}

			// delete the Z M flags.
			if (type > 2000) {
				type -= 2000;
			}
			if (type > 1000) {
				type -= 1000;
			}
			calculateBoxGeodetic(wkbReader, type, hasZ, hasM, newbox);
			if (first) {
				oldbox = Arrays.copyOfRange(newbox, 0,
						newbox.length);
				first = false;
			} else {
				gbox_merge(newbox, oldbox, true, hasM);
			}
		}
		for (int i = 0; i < 8; i++) {
			box[i] = oldbox[i];
		}
	}

	/**
	 * Cartesian boxes are in the geometry's own units. A polygon falls through to the triangle
	 * branch, so it reads the ring count, measures the first ring and skips the others.
	 */
	protected void calculateBoxCartesian(ByteReader wkbReader, int type,
			boolean hasZ, boolean hasM, double[] box) {
		switch (type) {
		case POINT_TYPE:
			// Point has a flag alone.
			int pointNumber = 1;
			calculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
			break;
		case CIRCSTRING_TYPE:
			pointNumber = wkbReader.readInt();
			circstringCalculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
			break;
		case LINE_TYPE:
			pointNumber = wkbReader.readInt();
			calculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
			break;
		case POLYGON_TYPE:
			// Only the first ring is measured.
            // The type of box is 17 ,has number 1 on flag.
		case WKB_TRIANGLE_TYPE:
			int ringNumber = wkbReader.readInt();
			if (ringNumber == 0) {
				break;
			}
			pointNumber = wkbReader.readInt();	
			calculateGboxCartesian(wkbReader, hasZ, hasM, pointNumber, box);
			// Inner rings are skipped by size.
			for (int i = 1; i < ringNumber; i++) {
				pointNumber = wkbReader.readInt();
				wkbReader.skip(pointNumber * WKB_DOUBLE_SIZE * (2 + (hasZ ? 1 : 0) + (hasM ? 1 : 0)));
			}
			break;
		case MULTIPOINT_TYPE:
		// The type of box is 4.
		case MULTILINE_TYPE:
		// The type of box is 5.
		case MULTIPOLYGON_TYPE:
		// The type of box is 6.
		case COLLECTION_TYPE:
		// The type of box is 7.
		case COMPOUND_TYPE:
			// The type of box is 9.
		case CURVEPOLY_TYPE:
			// The type of box is 10.
		case MULTICURVE_TYPE:
			// The type of box is 11.
		case MULTISURFACE_TYPE:
			// The type of box is 12.
		case WKB_POLYHEDRALSURFACE_TYPE:
			// The type of box is 15.
		case WKB_TIN_TYPE:
			// The type of box is 16.
			collectionCalculateGboxCartesian(wkbReader, hasZ,
					hasM, box);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads every point, then bounds each arc of three points, stepping two at a time so that arcs
	 * share end points. Example: 5 points give arcs (0,1,2) and (2,3,4). A trailing unpaired point
	 * adds nothing.
	 */
	protected void circstringCalculateGboxCartesian(ByteReader wkbReader,
			boolean hasZ, boolean hasM,
			int pointNumber, double[] box) {
		double[] newBox = new double[8]; // minX,maxX,minY,maxY,minZ,maxZ,minM,maxM.

		int coordinates = 2;
		coordinates += hasZ ? 1 : 0;
		coordinates += hasM ? 1 : 0;
		// The point count is checked against the bytes left before the array is allocated.
		checkCount(wkbReader, pointNumber, coordinates * WKB_DOUBLE_SIZE);
		Point4d[] points = new Point4d[pointNumber];
		// Read points of circstring.
		for (int i = 0; i < pointNumber; i++) {
			points[i] = new Point4d();
			getPoint4d(wkbReader, hasZ, hasM, points[i]);
		}
		Point4d p1,p2,p3;
		/* Minimize two segments at a time */
		for (int i = 1; i + 1 < pointNumber; i += 2) {

			p1 = points[i - 1];
			p2 = points[i];
			p3 = points[i + 1];
			if (arcCalculateGboxCartesian(p1, p2, p3, newBox, hasZ, hasM)!=0) {
				gbox_merge(newBox, box, hasZ, hasM);
			}
		}
	}

	/**
	 * Z and M are read only when flagged. Otherwise the target keeps its previous values.
	 */
	protected void getPoint4d(ByteReader wkbReader, boolean hasZ,
			boolean hasM, Point4d p) {
		p.x = wkbReader.readDouble();
		p.y = wkbReader.readDouble();
		if (hasZ) {
			p.z = wkbReader.readDouble();
		}
		if (hasM) {
			p.m = wkbReader.readDouble();
		}
	}

	/**
	 * Fills gbox with the XY bounds of one arc, and with the Z/M bounds of its end points. It
	 * always returns 1, so the caller always merges the result.
	 */
	protected int arcCalculateGboxCartesian(Point4d p1, Point4d p2, Point4d p3, double[] gbox, boolean hasZ,
			boolean hasM) {

		Point4d xmin = new Point4d();
		Point4d xmax = new Point4d();
		Point4d ymin = new Point4d();
		Point4d ymax = new Point4d();
		Point4d C = new Point4d();
		double radius = arcCenter(p1, p2, p3, C, hasZ, hasM);

		// Z/M dimension, from the end points; slots 4 and 5 hold M when there is no Z.
		gbox[4] = hasZ ? Math.min(p1.z, p3.z) : Math.min(p1.m, p3.m);
		gbox[5] = hasZ ? Math.max(p1.z, p3.z) : Math.max(p1.m, p3.m);
		gbox[6] = Math.min(p1.m, p3.m);
		gbox[7] = Math.max(p1.m, p3.m);

		if (radius < 0.0) {
			gbox[0] = Math.min(p1.x, p3.x);
			gbox[1] = Math.max(p1.x, p3.x);
			gbox[2] = Math.min(p1.y, p3.y);
			gbox[3] = Math.max(p1.y, p3.y);
			// When the three points are collinear.
			return 1;
		}
		
		/* The "arc" is actually a circle (the start point equals the end point, p1 == p3) */
		else if (p1.x == p3.x && p1.y == p3.y) {
			// A full circle covers all four quadrant extremes, so the box is the centre plus or
			// minus the radius on each axis.
			gbox[0] = C.x - radius;
			gbox[1] = C.x + radius;
			gbox[2] = C.y - radius;
			gbox[3] = C.y + radius;
			return 1;
		}

		// Assume XY plane firstly.
		gbox[0] = Math.min(p1.x, p3.x);
		gbox[1] = Math.max(p1.x, p3.x);
		gbox[2] = Math.min(p1.y, p3.y);
		gbox[3] = Math.max(p1.y, p3.y);

		xmin.x = C.x - radius;
		xmin.y = C.y;
		ymin.x = C.x;
		ymin.y = C.y - radius;
		xmax.x = C.x + radius;
		xmax.y = C.y;
		ymax.x = C.x;
		ymax.y = C.y + radius;

		// A quadrant extreme of the circle lies on the arc only if it is on the same side of the
		// chord p1-p3 as the mid point p2. Points on the other side belong to the part of the
		// circle the arc does not cover.
		int p2Side = segmentSide(p1, p3, p2);

		/* Extend to the west */
		if ((p2Side == segmentSide(p1, p3, xmin))) {
			gbox[0] = xmin.x;
        }
        /* Extend to the east */
        if ((p2Side == segmentSide(p1, p3, xmax))) {
			gbox[1] = xmax.x;
        }
        /* Extend to the south */
        if ((p2Side == segmentSide(p1, p3, ymin))) {
			gbox[2] = ymin.y;
        }
        /* Extend to the north */
        if ((p2Side == segmentSide(p1, p3, ymax))) {
			gbox[3] = ymax.y;
		}
		return 1;

	}

	/**
	 * Returns only the sign of the cross product of (p2 - p1) and (q - p1). Callers compare two
	 * results with each other and never read a side from one result alone, so the sign convention
	 * itself does not matter to them.
	 */
	protected int segmentSide(Point4d p1, Point4d p2, Point4d q) {
		double side = (q.x - p1.x) * (p2.y - p1.y)
				- (p2.x - p1.x) * (q.y - p1.y);
		if (side > 0)
			return 1; /* Left */
		if (side < 0)
			return -1; /* Right */
		return 0; /* Collinear */
	}

	/**
	 * Finds the circumcentre of three points in the XY plane and returns its radius. If the points
	 * are collinear it returns -1 and leaves result unset. Example: p1(0,0), p2(1,1), p3(2,0) give
	 * d = 2*(1*0 - 2*1) = -4, cx = 0 + (2*0 - 4*1)/-4 = 1, cy = 0 - (2*2 - 4*1)/-4 = 0, and radius
	 * 1.
	 */
	protected double arcCenter(Point4d p1, Point4d p2, Point4d p3, Point4d result, boolean hasZ,
			boolean hasM) {
		double cx, cy, cr;
		double dx21, dy21, dx31, dy31, h21, h31, d;

		/* Closed circle */
		if ((Math.abs(p1.x - p3.x) < EPSILON_SQLMM) && (Math.abs(p1.y - p3.y) < EPSILON_SQLMM)) {
			/* Center is just between start/mid points */
			cx = p1.x + (p2.x - p1.x) / 2.0;
			cy = p1.y + (p2.y - p1.y) / 2.0;
			result.x = cx;
			result.y = cy;
			/* Radius is just distance from center to start point */
			cr = Math.sqrt(Math.pow(cx - p1.x, 2) + Math.pow(cy - p1.y, 2));
			return cr;

		}

	    /* Co-linear */
        dx21 = p2.x - p1.x;
        dy21 = p2.y - p1.y;
        dx31 = p3.x - p1.x;
        dy31 = p3.y - p1.y;
        h21 = Math.pow(dx21, 2) + Math.pow(dy21, 2);
        h31 = Math.pow(dx31, 2) + Math.pow(dy31, 2);
        d = 2.0 * (dx21 * dy31 - dx31 * dy21);
        // A near-zero d means the points are collinear. The caller then uses the plain chord box.
        if (Math.abs(d) < EPSILON_SQLMM)
            return -1;

        cx = p1.x + (h21 * dy31 - h31 * dy21) / d;
        cy = p1.y - (h21 * dx31 - h31 * dx21) / d;
        result.x = cx;
		result.y = cy;
        cr = Math.sqrt(Math.pow(cx - p1.x, 2) + Math.pow(cy - p1.y, 2));
        return cr;
	}

	/**
	 * Seeds min and max from the first point, then widens them with the remaining points. Only the
	 * axes present are written, so the caller's sentinel values remain in the other slots.
	 */
	protected void calculateGboxCartesian(ByteReader wkbReader, boolean hasZ,
			boolean hasM, int pointNumber, double[] box) {
		// Number of coordinates per point: XY, XYZ/XYM or XYZM.
		int coordinates = 2;
		coordinates += hasZ ? 1 : 0;
		coordinates += hasM ? 1 : 0;
		if (pointNumber == 0) {
			return;
		}

		switch (coordinates) {
		case 2: {
			double xmin = wkbReader.readDouble();
			double xmax = xmin;
			double ymin = wkbReader.readDouble();
			double ymax = ymin;

			for (int i = 1; i < pointNumber; i++) {
				double xtemp = wkbReader.readDouble();
				double ytemp = wkbReader.readDouble();
				xmin = Math.min(xtemp, xmin);
				xmax = Math.max(xtemp, xmax);
				ymin = Math.min(ytemp, ymin);
				ymax = Math.max(ytemp, ymax);
			}
			box[0] = xmin;
			box[1] = xmax;
			box[2] = ymin;
			box[3] = ymax;
			break;
		}
		case 3: {
			double xmin = wkbReader.readDouble();
			double xmax = xmin;
			double ymin = wkbReader.readDouble();
			double ymax = ymin;
			double zmin = wkbReader.readDouble();
			double zmax = zmin;

			for (int i = 1; i < pointNumber; i++) {
				double xtemp = wkbReader.readDouble();
				double ytemp = wkbReader.readDouble();
				double ztemp = wkbReader.readDouble();
				xmin = Math.min(xtemp, xmin);
				xmax = Math.max(xtemp, xmax);
				ymin = Math.min(ytemp, ymin);
				ymax = Math.max(ytemp, ymax);
				zmin = Math.min(ztemp, zmin);
				zmax = Math.max(ztemp, zmax);
			}
			box[0] = xmin;
			box[1] = xmax;
			box[2] = ymin;
			box[3] = ymax;
			box[4] = zmin;
			box[5] = zmax;
			break;
		}
		default: {
			// This is XYZM.
			double xmin = wkbReader.readDouble();
			double xmax = xmin;
			double ymin = wkbReader.readDouble();
			double ymax = ymin;
			double zmin = wkbReader.readDouble();
			double zmax = zmin;
			double mmin = wkbReader.readDouble();
			double mmax = mmin;
			for (int i = 1; i < pointNumber; i++) {
				double xtemp = wkbReader.readDouble();
				double ytemp = wkbReader.readDouble();
				double ztemp = wkbReader.readDouble();
				double mtemp = wkbReader.readDouble();
				xmin = Math.min(xtemp, xmin);
				xmax = Math.max(xtemp, xmax);
				ymin = Math.min(ytemp, ymin);
				ymax = Math.max(ytemp, ymax);
				zmin = Math.min(ztemp, zmin);
				zmax = Math.max(ztemp, zmax);
				mmin = Math.min(mtemp, mmin);
				mmax = Math.max(mtemp, mmax);
			}
			box[0] = xmin;
			box[1] = xmax;
			box[2] = ymin;
			box[3] = ymax;
			box[4] = zmin;
			box[5] = zmax;
			box[6] = mmin;
			box[7] = mmax;
			break;
		}
		}
	}

	/**
	 * Merges member boxes. Members are read the same way as in the geodetic case: skip the byte
	 * order byte, read the low type bytes, and strip the ISO offsets.
	 */
	protected void collectionCalculateGboxCartesian(ByteReader wkbReader,
			boolean hasZ, boolean hasM,
			double[] box) {
		int innerNumber = wkbReader.readInt();
		boolean first = true;
		double[] oldbox = new double[8];
		double[] newbox = new double[8];
		newbox[6]= FLT_MAX;
		newbox[4]= FLT_MAX;
		newbox[2]= FLT_MAX;
		newbox[0]= FLT_MAX;
		newbox[7]= -FLT_MAX;
		newbox[5]= -FLT_MAX;
		newbox[3]= -FLT_MAX;
		newbox[1]= -FLT_MAX;
		for (int i = 0; i < innerNumber; i++) {
			// Skip the byte order of the inner geometry.
			wkbReader.skip(WKB_BYTE_SIZE);
			int type = 0;
			if (wkbReader.getReaderByteOrder() == 1) {
				type = wkbReader.getRepPartValue(WKB_INT_SIZE / 2);
				wkbReader.skip(WKB_INT_SIZE / 2);
			} else {
				wkbReader.skip(WKB_INT_SIZE / 2);
				type = wkbReader.getRepPartValue(WKB_INT_SIZE / 2);
			}

			// delete the Z M flags.
			if (type > 2000) {
				type -= 2000;
			}
			if (type > 1000) {
				type -= 1000;
			}
			calculateBoxCartesian(wkbReader, type, hasZ, hasM, newbox);

			if (first) {
				oldbox = Arrays.copyOfRange(newbox, 0,
						newbox.length);
				first = false;
			} else {
				gbox_merge(newbox, oldbox, hasZ, hasM);
			}
		}
		for (int i = 0; i < 8; i++) {
			box[i] = oldbox[i];
		}
	}

	/**
	 * Widens mergeBox by newBox on X, Y and on Z/M as flagged. NaN bounds become the FLT_MAX
	 * sentinels first, so Math.min and Math.max do not carry NaN into the result. The geodetic
	 * callers pass hasZ true, because sphere Z is always set there.
	 */
	protected void gbox_merge(double[] newBox, double[] mergeBox, boolean hasZ,
			boolean hasM) {
		int dimension = 2;
		dimension += hasZ ? 1 : 0;
		dimension += hasM ? 1 : 0;
		for (int i = 0; i < 2 * dimension; i = i + 2) {
            if (Double.isNaN(newBox[i]))
            	newBox[i] = FLT_MAX;
            if (Double.isNaN(newBox[i+1]))
            	newBox[i+1] = -FLT_MAX;
            if (Double.isNaN(mergeBox[i]))
            	mergeBox[i] = FLT_MAX;
            if (Double.isNaN(mergeBox[i+1]))
            	mergeBox[i+1] = -FLT_MAX;

			mergeBox[i] = Math.min(newBox[i], mergeBox[i]);
			mergeBox[i + 1] = Math.max(newBox[i + 1], mergeBox[i + 1]);
		}
	}

	/**
	 * Little-endian byte order. Example: 0x0B gives {0x0B, 0, 0, 0}.
	 */
	protected static byte[] intToByteArray(int i) {
		byte[] b = new byte[4];
		int position = 0;
		b[position++] = (byte) (i & 0x000000FF);
		b[position++] = (byte) ((i >>> 8) & 0x000000FF);
		b[position++] = (byte) ((i >>> 16) & 0x000000FF);
		b[position] = (byte) ((i >>> 24) & 0x000000FF);
		return b;
	}
	
	/**
	 * Builds a 30-byte header. Bytes 0-3 and 4-7 are fixed ints, 8-19 are fixed bytes, 20-23 hold
	 * gseLen + 11, 24-25 are fixed, and 26-29 hold gseLen. All ints are little endian.
	 */
	protected static byte[] getGeoGseHead(int gseLen) {
		byte[] gseHead = new byte[30];
		byte[] magicBytes = intToByteArray(78111999);
		byte[] tagBytes = intToByteArray(0x0B);
		byte[] sizeBytes = intToByteArray(gseLen + 11);
		byte[] lengthBytes = intToByteArray(gseLen);
		byte[] headerBytes = new byte[] {
				0x77, 0x00, 0x00, 0x01, 0x00, 0x0C, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00 };
		byte[] flagBytes = new byte[] { 0x00, 0x01 };

		for (int i = 0; i < 4; i++) {
			gseHead[i] = magicBytes[i];
		}

		for (int i = 0; i < 4; i++) {
			gseHead[i + 4] = tagBytes[i];
		}

		for (int i = 0; i < headerBytes.length; i++) {
			gseHead[i + 8] = headerBytes[i];
		}

		for (int i = 0; i < 4; i++) {
			gseHead[i + 20] = sizeBytes[i];
		}

		for (int i = 0; i < 2; i++) {
			gseHead[i + 24] = flagBytes[i];
		}

		for (int i = 0; i < 4; i++) {
			gseHead[i + 26] = lengthBytes[i];
		}

		return gseHead;
	}

	/**
	 * Prepends the size header, which stores four times the total byte length in the writer's byte
	 * order. Example: a 36-byte body gives 40 bytes in total and a header value of 160.
	 */
	private byte[] gserAddSize(ByteWriter gserWriter) {
		int gserSize = 4 * (gserWriter.size() + WKB_INT_SIZE);
		int gserByteSize = gserWriter.size() + WKB_INT_SIZE;
		byte[] gserNohead = gserWriter.toByteArray();
		byte[] gserialized = new byte[gserByteSize];

		if (gserWriter.getByteOrder() == 1) {
			gserialized[0] = (byte) (gserSize & 0xFF);
			gserialized[1] = (byte) ((gserSize >> 8) & 0xFF);
			gserialized[2] = (byte) ((gserSize >> 16) & 0xFF);
			gserialized[3] = (byte) ((gserSize >> 24) & 0xFF);
		} else {
			gserialized[0] = (byte) ((gserSize >> 24) & 0xFF);
			gserialized[1] = (byte) ((gserSize >> 16) & 0xFF);
			gserialized[2] = (byte) ((gserSize >> 8) & 0xFF);
			gserialized[3] = (byte) (gserSize & 0xFF);
		}
		for (int i = WKB_INT_SIZE; i < gserByteSize; i++) {
			gserialized[i] = gserNohead[i - WKB_INT_SIZE];
		}
		return gserialized;
	}

	/**
	 * Converts WKB or EWKB to gserialized. The output is always little endian. An SRID of -1 means
	 * none was given: geography then takes GEOGRAPHY_SRID_DEFAULT, and everything else takes 0. An
	 * SRID inside the EWKB overrides the argument.
	 */
	protected byte[] wkbTogser(byte[] wkb, int srid, String variant,
			boolean isGeog)
			throws SQLException, IOException {
		if (wkb == null) {
			return null;
		}

		ByteReader wkbReader = new ByteReader(wkb);
		ByteWriter gserWriter = new ByteWriter(1);
		int byteOrder = wkbReader.read();
		if (byteOrder != 0 && byteOrder != 1) {
			throw new IOException("Unsupported byteorder type");
		}
		wkbReader.setReaderByteOrder(byteOrder);
		wkbReader.setOutByteOrder(1);
		// Read wkb type.
		boolean hasM = false;
		boolean hasZ = false;
		boolean hasS = false;
		boolean hasB = false;
		int dimension = 2;
		// 0x40 is set on every output flag byte; Z, M, box and geodetic bits are added to it.
		int gserFlags = 0x40;
		int type = 0;
		int ewkbtype = 0;
		int wkbType = 0;
		if (variant.equalsIgnoreCase("WKB")) {
			wkbType = wkbReader.readInt();
			// ISO offsets are removed largest first, so 3002 gives M, then Z, then line type 2.
			if (wkbType > 2000) {
				hasM = true;
				gserFlags |= 0x02;
				dimension += 1;
				wkbType -= 2000;
			}
			if (wkbType > 1000) {
				hasZ = true;
				gserFlags |= 0x01;
				dimension += 1;
				wkbType -= 1000;
			}
			if (isGeog) {
				gserFlags |= 0x08;
			}
			type = wkbType;
		} else {
			ewkbtype = wkbReader.readInt();
			if ((ewkbtype & EWKBZOFFSET) != 0) {
				hasZ = true;
				gserFlags |= 0x01;
				dimension++;
				ewkbtype &= (~EWKBZOFFSET);
			}
			if ((ewkbtype & EWKBMOFFSET) != 0) {
				hasM = true;
				gserFlags |= 0x02;
				dimension++;
				ewkbtype &= (~EWKBMOFFSET);
			}
			if ((ewkbtype & EWKBSRIDFLAG) != 0) {
				hasS = true;
				ewkbtype &= (~EWKBSRIDFLAG);
			}
			if (isGeog) {
				gserFlags |= 0x08;
			}
			type = ewkbtype;
		}

		if (hasS) {
			srid = wkbReader.readInt();
		} else if (isGeog && srid == -1) {
			srid = GEOGRAPHY_SRID_DEFAULT;
		} else if (srid == -1) {
			srid = 0;
		}
		// Write srid.
		gserWriter.writeSrid(srid);

		boolean isEmpty = false;
		// Read ahead to compute isEmpty
		wkbReader.mark();
		isEmpty = wkbIsEmpty(wkbReader, type, dimension);
		wkbReader.reset();
		// Read ahead to compute box.
		wkbReader.mark();
		// Flag box.
		if (!isEmpty && gserIsneedBox(wkbReader, type)) {
			hasB = true;
			gserFlags |= 0x04;
		}
		wkbReader.reset();
		gserWriter.write(gserFlags);

		// Calculate Box.
		if (hasB) {
			wkbReader.mark();
			double[] box = new double[8];
			box[6] = FLT_MAX;
			box[4] = FLT_MAX;
			box[2] = FLT_MAX;
			box[0] = FLT_MAX;
			box[7] = -FLT_MAX;
			box[5] = -FLT_MAX;
			box[3] = -FLT_MAX;
			box[1] = -FLT_MAX;
			if (isGeog == false) {
				calculateBoxCartesian(wkbReader, type, hasZ, hasM, box);
				// Boxes are stored as floats rounded outward, so the float box still contains the
				// double box. Example: 0.1 as a float is about 0.100000001, which is above 0.1. A
				// minimum of 0.1 therefore uses the next float down.
				for (int i = 0; i < 2 * dimension; i++) {
					float result = 0;
					double d = box[i];  
	                float f = (float) d;  
	                if (i % 2 == 0) {  
	                    if (f <= d) {  
	                        result = f;  
	                    } else {  
	                        result = Math.nextAfter(f, -FLT_MAX);  
	                    }  
	                } else {  
	                    if (f >= d) {  
	                        result = f;  
	                    } else {  
	                        result = Math.nextAfter(f, FLT_MAX);  
	                    }  
	                }
					int boxValue = Float.floatToIntBits(result);
					gserWriter.writeInt(boxValue);
				}
			} else {
				calculateBoxGeodetic(wkbReader, type, hasZ, hasM, box);
				// The geodetic box always writes six floats, X/Y/Z on the sphere, whatever the
				// dimension. This matches the 3*8 bytes that readers skip.
				for (int i = 0; i < 6; i++) {
					float result = 0;
					double d = box[i];  
	                float f = (float) d;  
	                if (i % 2 == 0) {  
	                    if (f <= d) {  
	                        result = f;  
	                    } else {  
	                        result = Math.nextAfter(f, -FLT_MAX);  
	                    }  
	                } else {  
	                    if (f >= d) {  
	                        result = f;  
	                    } else {  
	                        result = Math.nextAfter(f, FLT_MAX);  
	                    }  
	                }
					int boxValue = Float.floatToIntBits(result);
					gserWriter.writeInt(boxValue);
				}
			}
			wkbReader.reset();
		}

		// Parse type.
		switch (type) {
		// The id maps one to one, apart from polyhedral surface, TIN and triangle, whose numbers
		// differ.
		case WKB_POINT_TYPE:
			type = POINT_TYPE;
			break;
		case WKB_LINE_TYPE:
			type = LINE_TYPE;
			break;
		case WKB_POLYGON_TYPE:
			type = POLYGON_TYPE;
			break;
		case WKB_MULTIPOINT_TYPE:
			type = MULTIPOINT_TYPE;
			break;
		case WKB_MULTILINE_TYPE:
			type = MULTILINE_TYPE;
			break;
		case WKB_MULTIPOLYGON_TYPE:
			type = MULTIPOLYGON_TYPE;
			break;
		case WKB_COLLECTION_TYPE:
			type = COLLECTION_TYPE;
			break;
		case WKB_CIRCSTRING_TYPE:
			type = CIRCSTRING_TYPE;
			break;
		case WKB_COMPOUND_TYPE:
			type = COMPOUND_TYPE;
			break;
		case WKB_CURVEPOLY_TYPE:
			type = CURVEPOLY_TYPE;
			break;
		case WKB_MULTICURVE_TYPE:
			type = MULTICURVE_TYPE;
			break;
		case WKB_MULTISURFACE_TYPE:
			type = MULTISURFACE_TYPE;
			break;
		case WKB_POLYHEDRALSURFACE_TYPE:
			type = POLYHEDRALSURFACE_TYPE;
			break;
		case WKB_TIN_TYPE:
			type = TIN_TYPE;
			break;
		case WKB_TRIANGLE_TYPE:
			type = TRIANGLE_TYPE;
			break;
		default:
			throw new IOException("Unsupported geometry type");
		}
		// Write type.
		gserWriter.writeInt(type);

		switch (type) {
		case POINT_TYPE:
			parsePointGser(wkbReader, gserWriter, dimension, isEmpty);
			break;
		case LINE_TYPE:
			// Read and write points to byte.
		case CIRCSTRING_TYPE:
			parseLineStringGser(wkbReader, gserWriter, dimension, isEmpty);
			break;
		case POLYGON_TYPE:
			// Read and write number of rings.
			parsePolygonGser(wkbReader, gserWriter, dimension, isEmpty);
			break;
		case MULTIPOINT_TYPE:
			// Read and write number of points.
		case MULTILINE_TYPE:
			// Read and write number of lines.
		case MULTIPOLYGON_TYPE:
			// Read and write number of polygons.
		case COLLECTION_TYPE:
			// Pattern is identical: numitems.
		case COMPOUND_TYPE:
			// Pattern is identical: numitems.
		case CURVEPOLY_TYPE:
			// Pattern is identical: numrings.
		case MULTICURVE_TYPE:
			// Pattern is identical: numitems.
		case MULTISURFACE_TYPE:
			// Pattern is identical: numitems.
		case POLYHEDRALSURFACE_TYPE:
		case TIN_TYPE:
			parseCollectionGser(wkbReader, gserWriter, dimension);
			break;
		case TRIANGLE_TYPE:
			parseTriangleGser(wkbReader, gserWriter, dimension, isEmpty);
			break;
		default:
			throw new IllegalArgumentException("Unknown Geometry Type!");

		}

		// Added last, because the size depends on everything written before it.
		byte[] gserialized = gserAddSize(gserWriter);

		return gserialized;
	}

	/**
	 * Returns the 30-byte header followed by the gserialized bytes.
	 */
	public byte[] getGserTotal(byte[] gserialized){
		if (gserialized == null) {
			return null;
		}
		byte[] gserHead = getGeoGseHead(gserialized.length);
		byte[] gserTotal = new byte[gserialized.length + 30];
		for (int i = 0; i < 30; i++) {
			gserTotal[i] = gserHead[i];
		}
		for (int i = 0; i < gserialized.length; i++) {
			gserTotal[i + 30] = gserialized[i];
		}
		return gserTotal;
	}
	
	/**
	 * Writes count 0 or 1. For an empty point it still skips the NAN ordinates, so the reader
	 * stays aligned.
	 */
	private void parsePointGser(ByteReader wkbReader, ByteWriter gserWriter,
			int dimension, boolean isEmpty) {
		if (isEmpty) {
			gserWriter.writeInt(0);
			wkbReader.skip(dimension * WKB_DOUBLE_SIZE);
			return;
		}
		gserWriter.writeInt(1);
		ptarrayToWriter(wkbReader, gserWriter, dimension, 1);
	}

	private void parseLineStringGser(ByteReader wkbReader,
			ByteWriter gserWriter, int dimension, boolean isEmpty) {
		if (isEmpty) {
			gserWriter.writeInt(0);
			wkbReader.skip(WKB_INT_SIZE);
			return;
		}
		// Read number of points.
		int pointNumber = wkbReader.readInt();
		// Write number of points.
		gserWriter.writeInt(pointNumber);
		ptarrayToWriter(wkbReader, gserWriter, dimension, pointNumber);
	}

	/**
	 * Two passes. The first writes every ring's point count, validating each and skipping its
	 * ordinates. After the pad int, the second pass copies the ordinates. mark/reset rewinds
	 * between them.
	 */
	private void parsePolygonGser(ByteReader wkbReader, ByteWriter gserWriter,
			int dimension, boolean isEmpty) {
		if (isEmpty) {
			gserWriter.writeInt(0);
			// Read number of points.
			wkbReader.skip(WKB_INT_SIZE);
			return;
		}

		// Read number of rings.
		int ringNumber = wkbReader.readInt();
		// Write number of rings.
		gserWriter.writeInt(ringNumber);
		checkCount(wkbReader, ringNumber, WKB_INT_SIZE);

		int pointNumber = 0;
		wkbReader.mark();
		for (int i = 0; i < ringNumber; i++) {
			// Read number of points each ring.
			pointNumber = wkbReader.readInt();
			checkCount(wkbReader, pointNumber, dimension * WKB_DOUBLE_SIZE);
			gserWriter.writeInt(pointNumber);
			wkbReader.skip(pointNumber * dimension * WKB_DOUBLE_SIZE);
		}
		wkbReader.reset();

		// Alignment
		if (ringNumber % 2 != 0) {
			gserWriter.writeInt(0);
		}

		for (int i = 0; i < ringNumber; i++) {
			pointNumber = wkbReader.readInt();
			for (int j = 0; j < pointNumber * dimension; j++) {
				byte[] buf = wkbReader.readPart(WKB_DOUBLE_SIZE);
				gserWriter.writePart(buf);
			}
		}
	}

	/**
	 * Assumes one ring: the WKB ring count is skipped, and the ring's points become the
	 * gserialized point array.
	 */
	private void parseTriangleGser(ByteReader wkbReader, ByteWriter gserWriter,
			int dimension, boolean isEmpty) {
		if (isEmpty) {
			gserWriter.writeInt(0);
			// Skip number of rings.
			wkbReader.skip(WKB_INT_SIZE);
			return;
		}
		wkbReader.skip(WKB_INT_SIZE); // Skip another number.
		parseLineStringGser(wkbReader, gserWriter, dimension, isEmpty);
	}

	/**
	 * Writes a gserialized type id for each member, with no byte order byte, and recurses for
	 * nested collections. Unmapped member types throw.
	 */
	private void parseCollectionGser(ByteReader wkbReader,
			ByteWriter gserWriter, int dimension)
			throws IOException {
		// This is the number of geometries
		int innerGeoNumber = wkbReader.readInt();
		gserWriter.writeInt(innerGeoNumber);
		if (innerGeoNumber == 0) {
			return;
		}
		for (int i = 0; i < innerGeoNumber; i++) {
			// Skip the byte order of the inner geometry.
			wkbReader.skip(WKB_BYTE_SIZE);
			int type = 0;
			boolean innerEmpty = false;

			if (wkbReader.getReaderByteOrder() == 1) {
				type = wkbReader.getRepPartValue(WKB_INT_SIZE / 2);
				wkbReader.skip(WKB_INT_SIZE / 2); // skip the type.
			} else {
				wkbReader.skip(WKB_INT_SIZE / 2);
				type = wkbReader.getRepPartValue(WKB_INT_SIZE / 2);
			}

			// delete the Z M flags.
			if (type > 2000) {
				type -= 2000;
			}
			if (type > 1000) {
				type -= 1000;
			}
			wkbReader.mark();
			innerEmpty = wkbIsEmpty(wkbReader, type, dimension);
			wkbReader.reset();
			// Parse inner type.
			switch (type) {
			case WKB_POINT_TYPE:
				type = POINT_TYPE;
				break;
			case WKB_LINE_TYPE:
				type = LINE_TYPE;
				break;
			case WKB_POLYGON_TYPE:
				type = POLYGON_TYPE;
				break;
			case WKB_MULTIPOINT_TYPE:
				type = MULTIPOINT_TYPE;
				break;
			case WKB_MULTILINE_TYPE:
				type = MULTILINE_TYPE;
				break;
			case WKB_MULTIPOLYGON_TYPE:
				type = MULTIPOLYGON_TYPE;
				break;
			case WKB_COLLECTION_TYPE:
				type = COLLECTION_TYPE;
				break;
			case WKB_CIRCSTRING_TYPE:
				type = CIRCSTRING_TYPE;
				break;
			case WKB_COMPOUND_TYPE:
				type = COMPOUND_TYPE;
				break;
			case WKB_CURVEPOLY_TYPE:
				type = CURVEPOLY_TYPE;
				break;
			case WKB_MULTICURVE_TYPE:
				type = MULTICURVE_TYPE;
				break;
			case WKB_MULTISURFACE_TYPE:
				type = MULTISURFACE_TYPE;
				break;
			case WKB_POLYHEDRALSURFACE_TYPE:
				type = POLYHEDRALSURFACE_TYPE;
				break;
			case WKB_TIN_TYPE:
				type = TIN_TYPE;
				break;
			case WKB_TRIANGLE_TYPE:
				type = TRIANGLE_TYPE;
				break;
			default:
				throw new IOException("Unsupported geometry type");
			}
			gserWriter.writeInt(type);

			switch (type) {
			case POINT_TYPE:
				parsePointGser(wkbReader, gserWriter, dimension, innerEmpty);
				break;
			case LINE_TYPE:
				// Read and write points to byte.
			case CIRCSTRING_TYPE:
				parseLineStringGser(wkbReader, gserWriter, dimension,
						innerEmpty);
				break;
			case POLYGON_TYPE:
				// Read and write number of rings.
				parsePolygonGser(wkbReader, gserWriter, dimension, innerEmpty);
				break;
			case MULTIPOINT_TYPE:
				// Read and write number of points.
			case MULTILINE_TYPE:
				// Read write number of lines.
			case MULTIPOLYGON_TYPE:
				// Read and write number of polygons.
			case COLLECTION_TYPE:
				// Pattern is identical: numitems.
			case POLYHEDRALSURFACE_TYPE:
				// Pattern is identical: triangle_number.
			case TIN_TYPE:
				// Pattern same as Polyhedral Surface:
				// npatches:npatches*patch_rec\numrings:pts per ring:8 bit
				// type:ordinate array.
			case COMPOUND_TYPE:
				// Pattern is identical: numitems.
			case CURVEPOLY_TYPE:
				// Pattern is identical: numrings.
			case MULTICURVE_TYPE:
				// Pattern is identical: numitems.
			case MULTISURFACE_TYPE:
				parseCollectionGser(wkbReader, gserWriter,
						dimension);
				break;
			case TRIANGLE_TYPE:
				parseTriangleGser(wkbReader, gserWriter, dimension, innerEmpty);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Copies the size-less header and the box, then rewrites triangle as polygon, polyhedral
	 * surface as multipolygon, and TIN as multipolygon. Other types throw.
	 */
	protected byte[] transformGser(byte[] gserIn) throws IOException {
		if (gserIn == null) {
			return null;
		}

		ByteReader gserInReader = new ByteReader(gserIn);
		ByteWriter gserOutWriter = new ByteWriter();

		gserInReader.skip(WKB_INT_SIZE);
		// Read srid.
		int srid = gserInReader.readSrid();
		gserOutWriter.writeSrid(srid);
		// Read flags.
		int flag = gserInReader.read();
		gserOutWriter.write(flag);

		boolean hasZ = (flag & 0x01) != 0;
		boolean hasM = (flag & 0x02) != 0;
		boolean hasB = (flag & 0x04) != 0;
		boolean hasG = (flag & 0x08) != 0;
		boolean hasE = (flag & 0x10) != 0;

		int dimension = 2;
		dimension += hasZ ? 1 : 0;
		dimension += hasM ? 1 : 0;

		if (hasE) {
			gserOutWriter.writePart(gserInReader.readPart(WKB_DOUBLE_SIZE));
		}
		if (hasB) {
			if (hasG) {
				gserOutWriter.writePart(gserInReader.readPart(3
						* WKB_DOUBLE_SIZE));
			} else {
				gserOutWriter.writePart(gserInReader.readPart(dimension
						* WKB_DOUBLE_SIZE));
			}
		}

		// Read geometry type.
		int type = gserInReader.readInt();

		boolean isEmpty = false;
		gserInReader.mark();
		isEmpty = gserIsEmpty(gserInReader, type, dimension);
		gserInReader.reset();

		switch (type) {
		case TRIANGLE_TYPE:
			transTriToPoly(gserInReader, gserOutWriter, dimension,
					isEmpty);
			break;
		case POLYHEDRALSURFACE_TYPE:
			transPolyhedralToMultiPoly(gserInReader, gserOutWriter, dimension,
					isEmpty);
			break;
		case TIN_TYPE:
			transTinToMultiPoly(gserInReader, gserOutWriter, dimension,
					isEmpty);
			break;
		default:
			throw new IllegalArgumentException("Unknown Geometry Type!");
		}

		byte[] gserOut = gserAddSize(gserOutWriter);

		return gserOut;

	}

	/**
	 * Writes a polygon with 1 ring: the ring count, the point count, a pad int to even out the
	 * single count, then the ordinates.
	 */
	private void transTriToPoly(ByteReader gserInReader,
			ByteWriter gserOutWriter, int dimension,
			boolean isEmpty) {
		gserOutWriter.writeInt(POLYGON_TYPE);// polygon
		if (isEmpty) {
			gserOutWriter.writeInt(0);
			// Read number of points.
			gserInReader.skip(WKB_INT_SIZE);
			return;
		}
		// Write number of rings.
		gserOutWriter.writeInt(1);

		// Read number of points.
		int pointNumber = gserInReader.readInt();
		gserOutWriter.writeInt(pointNumber);
		gserOutWriter.writeInt(0);
		ptarrayToWriter(gserInReader, gserOutWriter, dimension, pointNumber);

	}

	/**
	 * Only the type id changes. The rest of the buffer is copied byte for byte.
	 */
	private void transPolyhedralToMultiPoly(ByteReader gserInReader,
			ByteWriter gserOutWriter, int dimension,
			boolean isEmpty) {
		// multipolygon
		gserOutWriter.writeInt(MULTIPOLYGON_TYPE);
		if (isEmpty) {
			gserOutWriter.writeInt(0);
			// Read number of points.
			gserInReader.skip(WKB_INT_SIZE);
			return;
		}
		// Copy the remaining bytes unchanged.
		int remainSize = gserInReader.available();
		gserOutWriter.writePart(gserInReader.readPart(remainSize));

	}

	/**
	 * Each member triangle becomes a polygon, with its own type id and padding written by
	 * transTriToPoly.
	 */
	private void transTinToMultiPoly(ByteReader gserInReader,
			ByteWriter gserOutWriter, int dimension,
			boolean isEmpty) {
		// multipolygon
		gserOutWriter.writeInt(MULTIPOLYGON_TYPE);
		if (isEmpty) {
			gserOutWriter.writeInt(0);
			// Read number of points.
			gserInReader.skip(WKB_INT_SIZE);
			return;
		}
		// This is the number of triangles.
		int innerGeoNumber = gserInReader.readInt();
		// Write number of polygons.
		gserOutWriter.writeInt(innerGeoNumber);

		if (innerGeoNumber == 0) {
			return;
		}

		for (int i = 0; i < innerGeoNumber; i++) {
			boolean innerEmpty = false;
			int innerType = gserInReader.readInt();
			gserInReader.mark();
			innerEmpty = gserIsEmpty(gserInReader, innerType, dimension);
			gserInReader.reset();
			// Triangle
			transTriToPoly(gserInReader, gserOutWriter, dimension,
					innerEmpty);
		}
	}

	/**
	 * Walks the same header as gserToWKb and returns the gserialized type id, not a WKB id.
	 */
	protected int getGserType(byte[] gserialized) throws IOException {
		if (gserialized == null) {
			throw new IOException("Gserialized is null!");
		}

		ByteReader gserReader = new ByteReader(gserialized);
		gserReader.skip(WKB_INT_SIZE); // jump 4 byte
		gserReader.readSrid();

		int flag = gserReader.read();
		boolean hasZ = (flag & 0x01) != 0;
		boolean hasM = (flag & 0x02) != 0;
		boolean hasB = (flag & 0x04) != 0;
		boolean hasG = (flag & 0x08) != 0;
		boolean hasE = (flag & 0x10) != 0;
		int dimension = 2;
		dimension += hasZ ? 1 : 0;
		dimension += hasM ? 1 : 0;

		if (hasE) {
			gserReader.skip(WKB_DOUBLE_SIZE);
		}

		if (hasB) {
			if (hasG) {
				gserReader.skip(3 * WKB_DOUBLE_SIZE);
			} else {
				gserReader.skip(dimension * WKB_DOUBLE_SIZE);
			}
		}
		int type = gserReader.readInt();
		return type;
	}

	protected boolean gserIsEmpty(byte[] gserialized) throws IOException {
		if (gserialized == null) {
			throw new IOException("Gserialized is null!");
		}

		ByteReader gserReader = new ByteReader(gserialized);
		gserReader.skip(WKB_INT_SIZE); // jump 4 byte
		gserReader.readSrid();

		int flag = gserReader.read();
		boolean hasZ = (flag & 0x01) != 0;
		boolean hasM = (flag & 0x02) != 0;
		boolean hasB = (flag & 0x04) != 0;
		boolean hasG = (flag & 0x08) != 0;
		boolean hasE = (flag & 0x10) != 0;
		int dimension = 2;
		dimension += hasZ ? 1 : 0;
		dimension += hasM ? 1 : 0;

		if (hasE) {
			gserReader.skip(WKB_DOUBLE_SIZE);
		}

		if (hasB) {
			if (hasG) {
				gserReader.skip(3 * WKB_DOUBLE_SIZE);
			} else {
				gserReader.skip(dimension * WKB_DOUBLE_SIZE);
			}
		}
		int type = gserReader.readInt();
		boolean isEmpty = false;
		isEmpty = gserIsEmpty(gserReader, type, dimension);
		return isEmpty;
	}

	/**
	 * Skips an 8-byte flag slot, then reads xmin, xmax, ymin and ymax in that order. Output looks
	 * like BOX(xmin ymin,xmax ymax).
	 */
	protected String box2dToString(byte[] box2d) throws IOException {
		if (box2d == null) {
			return null;
		}
		ByteReader box2dReader = new ByteReader(box2d);

		double xmin = 0.0, xmax = 0.0, ymin = 0.0, ymax = 0.0;
		// Skip flags
		box2dReader.skip(WKB_DOUBLE_SIZE);
		xmin = box2dReader.readDouble();
		xmax = box2dReader.readDouble();
		ymin = box2dReader.readDouble();
		ymax = box2dReader.readDouble();
		String box2dString = new StringBuilder("BOX(").append(xmin).append(" ")
				.append(ymin).append(",").append(xmax).append(" ").append(ymax)
				.append(")").toString();
		return box2dString;
	}

	/**
	 * Layout is xmin, ymin, zmin, xmax, ymax and zmax, with no leading flag slot.
	 */
	protected String box3dToString(byte[] box3d) throws IOException {
		if (box3d == null) {
			return null;
		}
		ByteReader box3dReader = new ByteReader(box3d);

		double xmin = 0.0, ymin = 0.0, zmin = 0.0;
		double xmax = 0.0, ymax = 0.0, zmax = 0.0;

		xmin = box3dReader.readDouble();
		ymin = box3dReader.readDouble();
		zmin = box3dReader.readDouble();
		xmax = box3dReader.readDouble();
		ymax = box3dReader.readDouble();
		zmax = box3dReader.readDouble();
		String box3dString = new StringBuilder("BOX3D(").append(xmin)
				.append(" ").append(ymin).append(" ").append(zmin).append(",")
				.append(xmax).append(" ").append(ymax).append(" ").append(zmax)
				.append(")").toString();
		return box3dString;
	}

	protected byte[] box2dFromString(String box2dString) throws IOException {
		if (box2dString == null) {
			return null;
		}
		ByteWriter box2dWriter = new ByteWriter();
		double xmin = 0.0, xmax = 0.0, ymin = 0.0, ymax = 0.0;
		// Make Box2D parsing case-insensitive
		box2dString = box2dString.toUpperCase();

		if ((box2dString.startsWith("BOX(") && box2dString.endsWith(")"))) {

			box2dString = box2dString.substring(4, box2dString.length() - 1);
			String[] corners = box2dString.split(",");

			// A missing comma reaches corners[1] and throws inside the try. Every parse failure is
			// reported as the same IOException.
			try {
				String[] minCorner = corners[0].trim().split(" +");
				if (minCorner.length != 2) {
					throw new Exception();
				}
				xmin = Double.parseDouble(minCorner[0]);
				ymin = Double.parseDouble(minCorner[1]);

				String[] maxCorner = corners[1].trim().split(" +");
				if (maxCorner.length != 2) {
					throw new Exception();
				}

				xmax = Double.parseDouble(maxCorner[0]);
				ymax = Double.parseDouble(maxCorner[1]);
			} catch (Exception e) {
				throw new IOException(
						"BOX2D parser - couldn't parse.  It should look like: BOX(xmin ymin,xmax ymax)");
			}
			// Reversed corners are swapped, so BOX(3 4,1 2) is stored as xmin 1, xmax 3, ymin 2,
			// ymax 4.
			if (xmin > xmax) {
				double tmp = xmin;
				xmin = xmax;
				xmax = tmp;
			}
			if (ymin > ymax) {
				double tmp = ymin;
				ymin = ymax;
				ymax = tmp;
			}

			// Everything is okay now
			box2dWriter.writeDouble(0);
			box2dWriter.writeDouble(xmin);
			box2dWriter.writeDouble(xmax);
			box2dWriter.writeDouble(ymin);
			box2dWriter.writeDouble(ymax);
			box2dWriter.writeDouble(0);
			box2dWriter.writeDouble(0);
			box2dWriter.writeDouble(0);
			box2dWriter.writeDouble(0);
			return box2dWriter.toByteArray();
		} else {
			throw new IOException(
					"BOX2D parser - doesn't start with BOX( or end with )");
		}
	}

	/**
	 * Z is optional on each corner and defaults to 0, so BOX3D(1 2,3 4) stores zmin and zmax as 0.
	 */
	protected byte[] box3dFromString(String box3dString) throws IOException {
		if (box3dString == null) {
			return null;
		}
		ByteWriter box3dWriter = new ByteWriter();
		double xmin = 0.0, xmax = 0.0, ymin = 0.0, ymax = 0.0, zmin = 0.0, zmax = 0.0;
		// Make Box3D parsing case-insensitive
		box3dString = box3dString.toUpperCase();

		if (box3dString.startsWith("BOX3D(") && box3dString.endsWith(")")) {

			box3dString = box3dString.substring(6, box3dString.length() - 1);
			String[] corners = box3dString.split(",");

			try {
				String[] minCorner = corners[0].trim().split(" +");
				if (!(minCorner.length >= 2 && minCorner.length <= 3)) {
					throw new Exception();
				}
				xmin = Double.parseDouble(minCorner[0]);
				ymin = Double.parseDouble(minCorner[1]);
				if (minCorner.length == 3) {
					zmin = Double.parseDouble(minCorner[2]);
				}

				String[] maxCorner = corners[1].trim().split(" +");
				if (!(maxCorner.length >= 2 && maxCorner.length <= 3)) {
					throw new Exception();
				}

				xmax = Double.parseDouble(maxCorner[0]);
				ymax = Double.parseDouble(maxCorner[1]);
				if (maxCorner.length == 3) {
					zmax = Double.parseDouble(maxCorner[2]);
				}
			} catch (Exception e) {
				throw new IOException(
						"BOX3D parser - couldn't parse.  It should look like: BOX3D(xmin ymin zmin,xmax ymax zmax) or BOX3D(xmin ymin,xmax ymax)");
			}
			if (xmin > xmax) {
				double tmp = xmin;
				xmin = xmax;
				xmax = tmp;
			}
			if (ymin > ymax) {
				double tmp = ymin;
				ymin = ymax;
				ymax = tmp;
			}
			if (zmin > zmax) {
				double tmp = zmin;
				zmin = zmax;
				zmax = tmp;
			}

			// Everything is okay now
			box3dWriter.writeDouble(xmin);
			box3dWriter.writeDouble(ymin);
			box3dWriter.writeDouble(zmin);
			box3dWriter.writeDouble(xmax);
			box3dWriter.writeDouble(ymax);
			box3dWriter.writeDouble(zmax);
			box3dWriter.writeDouble(0);
			return box3dWriter.toByteArray();
		} else {
			throw new IOException(
					"BOX3D parser - doesn't start with BOX3D( or end with )");
		}
	}

}
