/*
 * Converts spatial geometries in both directions between JGeometry objects and a well-known
 * geometry encoding. A JGeometry carries a gtype, ELEM_INFO triples of (1-based ordinate start,
 * etype, interpretation) and an ordinate array; the encoding's individual tokens are written and
 * read by subclass hooks. Writing starts at the public fromJGeometry, which picks a GTYPE_ method
 * from the gtype. Each GTYPE_ method walks ELEM_INFO from a given index, calls ETYPE_ writers for
 * points, curves, rings, circles, rectangles and compound curves, and returns the index of the
 * next unconsumed record, so callers can step through collections. Reading starts at toJGeometry,
 * which reads a byte order and a label, recurses through nested members and appends to growable
 * gtype, point, ELEM_INFO and ordinate vectors before building one JGeometry. The numGeometries
 * field is shared state: each public fromJGeometry call may overwrite it, and the collection and
 * multicurve writers use it as their member count.
 */
package com.norrolix.geotools.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ByteOrder;
import oracle.spatial.util.GeometryExceptionWithContext;
import oracle.sql.STRUCT;

/**
 * Subclasses supply the token-level output (labels, list brackets, separators, doubles, byte-order
 * marks) and the input stream. This class fixes the order in which those tokens appear for each
 * geometry kind.
 */
public abstract class DmWkBasis implements DmWKAdapter
{

    /**********************************************************************************/
    /*                                                                                */
    /* CONSTANTS                                                                      */
    /*                                                                                */
    /**********************************************************************************/

    protected static final int WKB_CIRCULARSTRING   =  8;
    protected static final int WKB_COMPOUNDCURVE    =  9;
    protected static final int WKB_CURVEPOLYGON     = 10;
    protected static final int WKB_MULTICURVE       = 11;
    protected static final int WKB_MULTISURFACE     = 12;
    protected static final int WKB_POLYHEDRALSURFACETYPE = 15;

    /**
     * These gtype codes match the last digit that JGeometry.getType() returns, which fromJGeometry
     * switches on. When reading, the full gtype is built as dims*1000 plus one of these codes, so
     * a 2D polygon is stored as 2003.
     */
    protected static final int GTYPE_POINT          = 1;
    protected static final int GTYPE_CURVE          = 2;
    protected static final int GTYPE_POLYGON        = 3;
    protected static final int GTYPE_COLLECTION     = 4;
    protected static final int GTYPE_MULTIPOINT     = 5;
    protected static final int GTYPE_MULTICURVE     = 6;
    protected static final int GTYPE_MULTIPOLYGON   = 7;

    /**
     * Etype codes from the middle slot of each ELEM_INFO triple. For ring etypes the thousands
     * digit separates outer (1) from inner (2). The polygon writer tests etype / 1000 == 2 to
     * choose the inner-ring vertex order, so 2003 and 2005 count as inner and 1003 and 1005 as
     * outer.
     */
    protected static final int ETYPE_POINT                  = 1;
    protected static final int ETYPE_CURVE                  = 2;
    protected static final int ETYPE_OUT_RING               = 1003;
    protected static final int ETYPE_INNER_RING             = 2003;

    /**
     * A record with one of these etypes is a header followed by subelement records. Its
     * interpretation slot holds the subelement count, and writers skip 3 ints per subelement, so a
     * compound curve with two segments spans 9 ints of ELEM_INFO.
     */
    protected static final int ETYPE_COMPOUNDCURVE          = 4;
    protected static final int ETYPE_OUT_CURVEPOLYGONRING   = 1005;
    protected static final int ETYPE_INNER_CURVEPOLYGONRING = 2005;

    /**
     * Etype 1006 heads a polyhedral surface. The polygon writer hands such a record to
     * fromJGeometry_GTYPE_POLYHEDRALSURFACETYPE, and the reader stores it as a header record whose
     * third slot is the polygon count.
     */
    protected static final int ETYPE_OUT_SURFACE            = 1006;
    protected static final int ETYPE_INNER_SURFACE          = 2006;
           
    /**
     * Type codes passed through caculateType before writeLabel. The reader matches them after
     * labels read by a DmWkb instance have had their 2000 and 1000 offsets removed.
     */
    protected static final int  LABEL_WKB_POINT            =  1;
    protected static final int  LABEL_WKB_LINESTRING       =  2;
    protected static final int  LABEL_WKB_POLYGON          =  3;
    protected static final int  LABEL_WKB_MULTIPOINT       =  4;
    protected static final int  LABEL_WKB_MULTILINESTRING  =  5;
    protected static final int  LABEL_WKB_MULTIPOLYGON     =  6;
    protected static final int  LABEL_WKB_GEOMETRYCOLLECTION = 7;

    /**
     * In this class's writers these codes appear only as endOfListLabel context values, or are
     * mapped to the WKB_ codes before labelling; fromJGeometry_ETYPE_2 turns
     * LABEL_WKB_CIRCULARSTRING into WKB_CIRCULARSTRING. The reader's switch accepts either form
     * for each curve type.
     */
    protected static final int  LABEL_WKB_CIRCULARSTRING = 1000001;
    protected static final int  LABEL_WKB_COMPOUNDCURVE = 1000002;
    protected static final int  LABEL_WKB_CURVEPOLYGON = 1000003;
    protected static final int  LABEL_WKB_MULTICURVE = 1000004;
    protected static final int  LABEL_WKB_MULTISURFACE = 1000005;

    /**
     * fromJGeometry_ETYPE_2 has no case for this label. The compound-curve reader maps it to
     * interpretation 3 and reads no points for it.
     */
    protected static final int  LABEL_WKB_NURBSCURVE = 21;

    protected static final int LABEL_WKT_DEGREE           = 91;
    protected static final int LABEL_WKT_CONTROLPOINTS    = 92;
    protected static final int LABEL_WKT_NURBSPOINT       = 93;
    protected static final int LABEL_WKT_WEIGHTEDPOINT    = 94;
    protected static final int LABEL_WKT_WEIGHT           = 95;
    protected static final int LABEL_WKT_KNOTS            = 96;
    protected static final int LABEL_WKT_KNOT             = 97;
    protected static final int LABEL_WKT_VALUE            = 98;
    protected static final int LABEL_WKT_MULTIPLICITY     = 99;


    /**********************************************************************************/
    /*                                                                                */
    /* MEMBERS                                                                        */
    /*                                                                                */
    /**********************************************************************************/

    final protected ByteOrder m_defaultByteOrder;
    /**
     * Member count written at the head of collection and multicurve lists. It starts at 1 or at
     * the constructor argument, and the public fromJGeometry replaces it on each call unless
     * getType() is 8. That makes the value depend on the last geometry converted by this instance.
     */
    protected int numGeometries = 1;

    /**
     * The byte order given here is passed to every label, count and double written by the public
     * fromJGeometry.
     */
    public DmWkBasis(ByteOrder defaultByteOrder) 
    {
        m_defaultByteOrder = defaultByteOrder;
    } 

    /**
     * The count given here lasts only until the next public fromJGeometry call, which overwrites
     * it unless the geometry's type is 8.
     */
    public DmWkBasis(ByteOrder defaultByteOrder, int numGeoms)
    {
        m_defaultByteOrder = defaultByteOrder;
        numGeometries = numGeoms;
    }

    /**
     * With no arguments, output uses little-endian byte order.
     */
    public DmWkBasis() 
    {
        this(ByteOrder.LITTLE_ENDIAN);
    }
                   
    /**
     * Adds the dimension offset to a base type code: 1000 for 3D and 3000 for 4D, leaving any
     * other dimension unchanged. Example: LABEL_WKB_POLYGON (3) becomes 1003 in 3D and 3003 in 4D,
     * which getInputDimension maps back to 3 and 4.
     */
    protected int caculateType(int base, int dim)
    {
        if ( dim == 3 )
            base += 1000;

        if ( dim == 4 )
            base += 3000;
        
        return base;
    }
    
    /**
     * Returns null for null input. Otherwise it writes the whole geometry into a fresh byte
     * buffer, starting at ELEM_INFO index 0 and using the byte order fixed at construction.
     */
    @Override
    public byte[] fromJGeometry( JGeometry geom ) throws GeometryExceptionWithContext
    {
        if ( geom == null )
            return null;
                    
        // The element count from JGeometry.getElements() becomes the list count for collections
        // and multicurves further down.
        if ( geom.getType() != 8 )
            numGeometries = geom.getElements().length;
        
        ByteArrayOutputStream wkbbo = new ByteArrayOutputStream();
        
        fromJGeometry( geom, 
            0, 
            new DataOutputStream(wkbbo), 
            m_defaultByteOrder );

        return wkbbo.toByteArray( );
    }
    
    /**
     * Top-level dispatch. An endOfListLabel of -1 marks geometries that are not nested, and
     * passing false to the multipoint writer lets consecutive point records merge into one
     * multipoint.
     */
    protected void fromJGeometry( 
        JGeometry geom, 
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder ) throws GeometryExceptionWithContext
    {
        int numProcessed;

        switch ( geom.getType() )
        {
        case GTYPE_POINT:
            numProcessed = fromJGeometry_GTYPE_POINT( geom, offset, dos, byteOrder, -1 );
            break;
        case GTYPE_CURVE:
            numProcessed = fromJGeometry_GTYPE_CURVE( geom, offset, dos, byteOrder, -1 );
            break;
        case GTYPE_POLYGON:
            numProcessed = fromJGeometry_GTYPE_POLYGON( geom, offset, dos, 
                        byteOrder, -1 );
            break;
        case GTYPE_COLLECTION:
            numProcessed = fromJGeometry_GTYPE_COLLECTION( geom, offset, dos, byteOrder );
            break;
        case GTYPE_MULTIPOINT:
            numProcessed = fromJGeometry_GTYPE_MULTIPOINT( geom, offset, dos, byteOrder, false );
            break;
        case GTYPE_MULTICURVE:
            numProcessed = fromJGeometry_GTYPE_MULTICURVE( geom, offset, dos, byteOrder );
            break;
        case GTYPE_MULTIPOLYGON:
            numProcessed = fromJGeometry_GTYPE_MULTIPOLYGON( geom, offset, dos, byteOrder );
            break;
        default:
            // Any gtype outside 1 to 7 is rejected here, before anything has been written.
            throw new GeometryExceptionWithContext( null, "Invalid gType (or not 2-dimensional or 3-dimensional): "+geom.getType(), null);
        }

        // A point consumes exactly one record, so the returned index must equal the ELEM_INFO
        // length. Example: ELEM_INFO [1,1,1] returns 3 and passes, while six ints throw, even
        // though the point has already been written to the stream.
        if ( ( geom.getType() == GTYPE_POINT ) && ( geom.getElemInfo() != null ) &&
             ( numProcessed != geom.getElemInfo().length) )
            throw new GeometryExceptionWithContext( null, "For a GTYPE_POINT, no further records should follow in the elemInfoArray.", null);

    }

    /**
     * Writes one collection member starting at ELEM_INFO index offset and stores the index just
     * past it in nextPos[0], which drives the collection loop. Points pass true so that only this
     * record's points form the member.
     */
    protected void fromJGeometry_CollectionElement( 
        JGeometry geom, 
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder,
        int endOfListLabel,
        int nextPos[] ) throws GeometryExceptionWithContext
    {
        // Dispatches on the member's etype. Inner rings never reach this switch through the
        // collection loop, because the polygon writer started at their outer ring returns an index
        // past them. Any other etype throws.
        switch ( geom.getElemInfo()[offset+1] )
        {
        case ETYPE_POINT:
            nextPos[0] = 
            fromJGeometry_GTYPE_MULTIPOINT( geom, offset, dos, byteOrder, true );
            break;
        case ETYPE_CURVE:
        case ETYPE_COMPOUNDCURVE:
            nextPos[0] = 
            fromJGeometry_GTYPE_CURVE( geom, offset, dos, byteOrder, endOfListLabel );
            break;
        case ETYPE_OUT_RING:
        case ETYPE_OUT_CURVEPOLYGONRING:
            nextPos[0] =
            fromJGeometry_GTYPE_POLYGON( geom, offset, dos, byteOrder, endOfListLabel );
            break;
        default:
            throw new GeometryExceptionWithContext( null, "Unsupported collection element: elemInfo type " +
                                   geom.getElemInfo()[offset+1], null );
        }
    }


   /**
    * Decodes the bytes into a JGeometry, then uses JGeometry.store with the caller's connection to
    * build the database STRUCT.
    */
   @Override
   public  final STRUCT toSTRUCT( byte[] wkb, Connection conn ) throws SQLException, GeometryExceptionWithContext 
   {
       return JGeometry.store(toJGeometry( wkb ), conn);
   }


   /**
    * Loads the STRUCT into a JGeometry and encodes it, so this shares the numGeometries side
    * effect of the public fromJGeometry.
    */
   @Override
   public  final byte[] fromSTRUCT( STRUCT struct ) throws SQLException, GeometryExceptionWithContext 
   {
       return fromJGeometry( JGeometry.load( struct ) );
   }
   
   /**
    * Same as toSTRUCT, but uses JGeometry.storeJS to return a java.sql.Struct.
    */
   public  final Struct toStruct( byte[] wkb, Connection conn ) throws SQLException, GeometryExceptionWithContext 
   {
       return JGeometry.storeJS(toJGeometry( wkb ), conn);
   }

   /**
    * Same as fromSTRUCT, but takes a java.sql.Struct through JGeometry.loadJS.
    */
   public  final byte[] fromStruct( Struct struct ) throws SQLException, GeometryExceptionWithContext 
   {
       return fromJGeometry( JGeometry.loadJS( struct ) );
   }

    /**********************************************************************************/
    /*                                                                                */
    /* conversions for etypes                                                         */
    /*                                                                                */
    /**********************************************************************************/

    protected void fromJGeometry_ETYPE_1_1(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder ) throws GeometryExceptionWithContext
    {
        // Writes one point as byte order, point label, then a bracketed coordinate tuple. The
        // label gets -1 as context, so a point written here is labelled as a standalone geometry
        // even inside a collection.
        writeByteOrder(dos);
        writeLabel( dos, caculateType(LABEL_WKB_POINT, geom.getDimensions()), -1, byteOrder );

        // The SDO_POINT is checked first, so a geometry that has both an SDO_POINT and ELEM_INFO
        // takes its coordinates from the SDO_POINT.
        if ( geom.getPoint() != null )
        {
            // Special case: if there is an SDO_POINT, just use that data
            writeBeginningOfList(dos);
            writeDouble(byteOrder, dos, geom.getPoint()[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, geom.getPoint()[1]);
            // Writes the ordinates after X and Y: none in 2D, Z in 3D, and two more in 4D.
            for ( int i=0; i < geom.getDimensions()-2; i++ )
            {
                writeXYSeparator(dos);
                writeDouble(byteOrder, dos, geom.getPoint()[2+i]);
            }
            writeEndOfList(dos);
        }
        else
        {   // Use data from the ELEM_INFO and ORDINATES
            // ELEM_INFO offsets are 1-based. Example: a start of 7 in 2D reads ordinates[6] and
            // ordinates[7].
            int startPos = geom.getElemInfo()[offset] - 1;
            double ordinates[] = geom.getOrdinatesArray();
            writeBeginningOfList(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos+1]);
            for ( int i=0; i < geom.getDimensions()-2; i++ )
            {
                writeXYSeparator(dos);
                writeDouble(byteOrder, dos, ordinates[startPos+2+i]);
            }
            writeEndOfList(dos);        
        }
    }
    
    /**
     * Here offset is a 0-based ordinate index, not an ELEM_INFO index. Point i starts at offset +
     * dim*i; for dim 3, offset 0 and i 2 that is ordinates 6, 7 and 8. Each member gets its own
     * byte order and a point label with LABEL_WKB_MULTIPOINT as context.
     */
    protected void  fromJGeometry_ETYPE_1_n_internal( 
        JGeometry geom,
        int offset, 
        int numPoints, 
        DataOutputStream dos,
        ByteOrder byteOrder  ) throws GeometryExceptionWithContext 
    {
        int dim = geom.getDimensions();
        for ( int i=0; i < numPoints; i++ )
        {
            if ( i > 0 )
                writeGeometrySeparator(dos);
            
            writeByteOrder(dos);
            writeLabel( dos, caculateType(LABEL_WKB_POINT, dim), LABEL_WKB_MULTIPOINT, byteOrder );
            writeBeginningOfList(dos);
            writeDouble(byteOrder, dos, geom.getOrdinatesArray()[offset + dim*i]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, geom.getOrdinatesArray()[offset + dim*i+1]);
            for ( int j=0; j < dim-2; j++ )
            {   
                writeXYSeparator(dos);
                writeDouble(byteOrder, dos, geom.getOrdinatesArray()[offset + dim*i + 2 + j]);
            }
            writeEndOfList(dos);        
        }
    }
        
    /**
     * Returns the ELEM_INFO index just past the point records it consumed. When the count is
     * exactly 1 it writes a plain point instead of a multipoint.
     */
    protected int fromJGeometry_ETYPE_1_n(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder,
        final boolean skipETypeInterpretationCheck ) throws GeometryExceptionWithContext
    {
        int startPos = geom.getElemInfo()[offset+0] - 1;
        int numPoints = 0;

        // Sum the point counts of the consecutive point records
        // and find the position after them
        int pos;
        // Sums the counts of consecutive etype-1 records starting at offset; the ternary stops the
        // loop at the end of ELEM_INFO before it reads past it. Example: [1,1,1, 3,1,2, 7,2,1]
        // from 0 gives 3 points and pos 6. All of them are written as one contiguous run from the
        // first record's start.
        if ( ! skipETypeInterpretationCheck )
        {
            for ( pos = offset;
                  ( pos < geom.getElemInfo().length ) ?
                  ( geom.getElemInfo()[pos + 1] == ETYPE_POINT ) :
                  false;
                  pos += 3 )
            {
                numPoints += geom.getElemInfo()[pos + 2];
            }
        }
        else
        {
            // Collection members take only their own record, so the next member starts 3 ints
            // later.
            numPoints = geom.getElemInfo()[offset + 2];
            pos = offset + 3;
        }
        // A merged count of 1 goes through fromJGeometry_ETYPE_1_1, which also prefers an
        // SDO_POINT. A count of 0 produces a multipoint with an empty list.
        if ( numPoints == 1 )
        {
            fromJGeometry_ETYPE_1_1( geom, offset, dos, byteOrder );
        }
        else
        {
            writeByteOrder(dos);
            writeLabel( dos, caculateType(LABEL_WKB_MULTIPOINT, geom.getDimensions()), -1, byteOrder );
            writeBeginningOfList(byteOrder, dos, numPoints);
            fromJGeometry_ETYPE_1_n_internal( geom, startPos, numPoints, dos, byteOrder);
            writeEndOfList(dos);
        }

        return pos;
    }
        
    /**
     * Writes one line string or circular string from the record at offset. Any other geomType,
     * such as LABEL_WKB_NURBSCURVE from fromJGeometry_ETYPE_2_3, matches no case and writes
     * nothing.
     */
    protected void fromJGeometry_ETYPE_2(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        int geomType,
        ByteOrder byteOrder,
        int endOfListLabel) throws GeometryExceptionWithContext
    {
        int dim = geom.getDimensions();
        switch ( geomType )
        {
        case LABEL_WKB_LINESTRING:
        case LABEL_WKB_CIRCULARSTRING:
            {
            writeByteOrder(dos);
            // The alternate circular-string code is swapped for WKB_CIRCULARSTRING, so that is the
            // code the label carries.
            if (geomType == LABEL_WKB_CIRCULARSTRING)
                geomType = WKB_CIRCULARSTRING;
            writeLabel( dos, caculateType(geomType, dim), endOfListLabel, byteOrder );
            // The ordinate range is half-open, [start, end). Example: start 1, next record at 9,
            // dim 2 covers indices 0 to 7, which gives a list count of 4 points.
            int startPos = getStartPosInOrdinateArray( geom, offset );
            int endPos = getEndPosInOrdinateArray( geom, offset );
            writeBeginningOfList(byteOrder, dos, (endPos - startPos)/dim);
            double ordinates[] = geom.getOrdinatesArray();
            for ( int i=startPos; i < endPos; i+=dim )
            {
                if ( i > startPos ) 
                    writeCoordPairSeparator(dos);
                writeDouble(byteOrder, dos, ordinates[i]);
                writeXYSeparator(dos);
                writeDouble(byteOrder, dos, ordinates[i+1]);
                for ( int j=0; j < dim-2; j++ )
                {
                    writeXYSeparator(dos);
                    writeDouble(byteOrder, dos, ordinates[i+2+j]);
                }
            }
            writeEndOfList(dos);
            }
            break;
        }
    }
        
    protected void fromJGeometry_ETYPE_2_2(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder  byteOrder,
        int endOfListLabel) throws GeometryExceptionWithContext
    {
        fromJGeometry_ETYPE_2( geom, offset, dos, LABEL_WKB_CIRCULARSTRING, byteOrder, endOfListLabel );
    }      
        
    /**
     * Writes a curve polygon ring (etype x005) as a compound curve. The header at offset holds the
     * subelement count, and subelement i sits at offset + 3*(i+1). No byte order is written before
     * the outer label; fromJGeometry_GTYPE_POLYGON writes one first when the polygon has arcs.
     */
    protected void fromJGeometry_ETYPE_x005(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        int numArcs = geom.getElemInfo()[offset+2];
        writeLabel( dos, caculateType(WKB_COMPOUNDCURVE, geom.getDimensions()), LABEL_WKB_CURVEPOLYGON, byteOrder );
        writeBeginningOfList(byteOrder, dos, numArcs);
        for ( int i=0; i < numArcs; i++ )
        {
            writeByteOrder(dos);
            int startPos = getStartPosInOrdinateArray( geom, offset + 3 * (i+1) );
            int endPos = getEndPosInOrdinateArray( geom, offset + 3 * (i+1) );
            
            // Every subelement but the last is stretched by one vertex, so it ends on the shared
            // first vertex of the next segment.
            if ( i < numArcs - 1 )
                endPos += geom.getDimensions();
             
            if ( i > 0 )
                   writeGeometrySeparator(dos);
            // Interpretation 2 marks a circular arc subelement, otherwise a line string
            if (geom.getElemInfo()[offset + 3*(i+1) + 2] == 2)
                writeLabel( dos, caculateType(WKB_CIRCULARSTRING, geom.getDimensions()), LABEL_WKB_CURVEPOLYGON, byteOrder );
            else
                writeLabel( dos, caculateType(LABEL_WKB_LINESTRING, geom.getDimensions()), LABEL_WKB_MULTILINESTRING, byteOrder );
            
            // With the extra vertex, integer division still gives the written count. Example:
            // start 0, end 4 + 2 = 6, dim 2 gives 7/2 = 3, and the loop writes j = 0, 2 and 4.
            writeBeginningOfList(byteOrder, dos, (endPos - startPos + 1)/geom.getDimensions());
            double ordinates[] = geom.getOrdinatesArray();
            for ( int j=startPos; j < endPos; j+=geom.getDimensions() )
            {
                if ( j > startPos ) 
                    writeCoordPairSeparator(dos);
                writeDouble(byteOrder, dos, ordinates[j]);
                writeXYSeparator(dos);
                writeDouble(byteOrder, dos, ordinates[j+1]);
                for ( int k=0; k < geom.getDimensions()-2; k++ )
                {
                    writeXYSeparator(dos);
                    writeDouble(byteOrder, dos, ordinates[j+2+k]);
                }
            }

            writeEndOfList(dos);
        }
        writeEndOfList(dos);
    }

    /**
     * Writes one polygon ring. A label is written only for an arc ring (interpretation 2) or when
     * endOfListLabel says the ring sits in a curve polygon. Rings of a plain polygon get only a
     * point count and their points. The polygon writer passes its geomType as endOfListLabel.
     */
    protected void fromJGeometry_ETYPE_x003(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        int endOfListLabel,
        ByteOrder  byteOrder) throws GeometryExceptionWithContext
    {
        int startPos = getStartPosInOrdinateArray(geom, offset);
        int endPos = getEndPosInOrdinateArray(geom, offset);
        int dim = geom.getDimensions();

        if ( geom.getElemInfo()[offset + 2] == 2 )
            writeLabel( dos, caculateType(WKB_CIRCULARSTRING, dim), LABEL_WKB_CURVEPOLYGON, byteOrder );
        else if (endOfListLabel == LABEL_WKB_CURVEPOLYGON || endOfListLabel == WKB_CURVEPOLYGON)
            writeLabel( dos, caculateType(LABEL_WKB_LINESTRING, dim), LABEL_WKB_CURVEPOLYGON, byteOrder );  
        
        writeBeginningOfList(byteOrder, dos, (endPos - startPos)/dim);
        double ordinates[] = geom.getOrdinatesArray();
        for ( int i=startPos; i < endPos; i+=dim )
        {
            if ( i > startPos ) 
                writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[i]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[i+1]);
            for ( int j=0; j < dim-2; j++ )
            {
                writeXYSeparator(dos);
                writeDouble(byteOrder, dos, ordinates[i+2+j]);
            }
        }
        writeEndOfList(dos);
    }
        
    /**
     * Turns an optimized circle, stored as three points on its edge, into a five-point circular
     * string: four quarter points, then the first point again. Outer rings run bottom, right, top,
     * left; inner rings run bottom, left, top, right, giving opposite orientation.
     */
    protected void fromJGeometry_ETYPE_x003_optimized_circle(
        JGeometry geom,
        int offset, 
        DataOutputStream dos,
        ByteOrder byteOrder,
        boolean isInner ) throws GeometryExceptionWithContext
    {
        int startPos = getStartPosInOrdinateArray(geom, offset);
        int endPos = getEndPosInOrdinateArray(geom, offset );
        // Accepts 6 or 9 ordinates. Only the first six, as three XY pairs, feed the center
        // calculation, and points are written only when dim is 2.
        if ( ( endPos-startPos != 6) && ( endPos-startPos != 9 ) )
            throw new GeometryExceptionWithContext( null,
                "In an optimized circle, the number of ordinates is expected to be 6, not "+(endPos-startPos)+".", null );

        writeByteOrder(dos);
        writeLabel( dos, caculateType(WKB_CIRCULARSTRING, geom.getDimensions()), LABEL_WKB_CURVEPOLYGON, byteOrder );
        writeBeginningOfList(byteOrder, dos, 5);
        int dim = geom.getDimensions();
        double ordinates[] = geom.getOrdinatesArray();
        double centerXA[] = new double[1];
        double centerYA[] = new double[1];
        double radiusA[] = new double[1];
        // Example: edge points (1,0), (0,1), (-1,0) give center (0,0) and radius 1, so an outer
        // ring writes (0,-1), (1,0), (0,1), (-1,0), (0,-1).
        if ( dim == 2 )
            determineCenterAndRadiusForArc( ordinates[startPos], ordinates[startPos+1],
                             ordinates[startPos+2], ordinates[startPos+3],
                             ordinates[startPos+4], ordinates[startPos+5],
                             centerXA, centerYA, radiusA );
        if ( ( dim == 2 ) && isInner )
        {
            writeDouble(byteOrder, dos, centerXA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]-radiusA[0]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, centerXA[0]-radiusA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, centerXA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]+radiusA[0]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, centerXA[0]+radiusA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, centerXA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]-radiusA[0]);
        }
        else if ( ( dim == 2 ) && !isInner )
        {
            writeDouble(byteOrder, dos, centerXA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]-radiusA[0]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, centerXA[0]+radiusA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, centerXA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]+radiusA[0]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, centerXA[0]-radiusA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, centerXA[0]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, centerYA[0]-radiusA[0]);
        }
        writeEndOfList(dos);

    }

    /**
     * Expands an optimized rectangle, given as two opposite corners, into a closed five-point
     * ring. Inner rings reverse the vertex order of outer ones. Example in 2D: corners (0,0) and
     * (4,3) give outer (0,0), (4,0), (4,3), (0,3), (0,0) and inner (0,0), (0,3), (4,3), (4,0),
     * (0,0).
     */
    protected void fromJGeometry_ETYPE_x003_optimized_rectangle(
        JGeometry geom,
        int offset, 
        DataOutputStream dos,
        int endOfListLabel,
        ByteOrder  byteOrder,
        boolean isInner ) throws GeometryExceptionWithContext
    {
        int startPos = getStartPosInOrdinateArray(geom, offset);
        int endPos = getEndPosInOrdinateArray(geom, offset );
        int dim = geom.getDimensions();
        // A 2D rectangle needs exactly two XY corners and a 3D one two XYZ corners; any other
        // count throws before output.
        if ( ( dim == 2) && ( endPos-startPos != 4 ) )
            throw new GeometryExceptionWithContext( null,
                "In a 2D optimized rectangle, the number of ordinates is expected to be 4, not "+(endPos-startPos)+".", null );
        if ( ( dim == 3 ) && ( endPos-startPos != 6 ) )
            throw new GeometryExceptionWithContext( null,
                "In a 3D optimized rectangle, the number of ordinates is expected to be 6, not "+(endPos-startPos)+".", null );

        // An optimized rectangle holds two opposite corners; it is written
        // out as a closed ring of five points.
        if ( endOfListLabel == LABEL_WKB_CURVEPOLYGON || endOfListLabel == WKB_CURVEPOLYGON )
            writeLabel( dos, caculateType(LABEL_WKB_LINESTRING, dim), LABEL_WKB_CURVEPOLYGON, byteOrder );
        writeBeginningOfList(byteOrder, dos, 5);

        double ordinates[] = geom.getOrdinatesArray();
        if ( ( dim == 2 ) && isInner )
        { 
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
        }
        else if ( ( dim == 2 ) && !isInner )
        { 
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
        }
        else if ( ( dim == 3 ) && ( ordinates[startPos] == ordinates[startPos+3]) && isInner )
        {
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 5]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 4]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 5]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 4]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
        }
        else if ( ( dim == 3 ) && ( ordinates[startPos] == ordinates[startPos+3]) && !isInner )
        {
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 4]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 4]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 5]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 5]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
        }
        else if ( ( dim == 3 ) && ( !isInner && ( ordinates[startPos + 1] == ordinates[startPos + 4] ) ) || ( dim == 3) && isInner )
        {
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 4]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 5]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 4]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 5]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
        }
        else if ( ( dim == 3 ) && ( isInner && ( ordinates[startPos + 1] == ordinates[startPos + 4] ) ) || ( dim == 3) && !isInner )
        {
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 3]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 4]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 5]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 4]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 5]);
            writeCoordPairSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 1]);
            writeXYSeparator(dos);
            writeDouble(byteOrder, dos, ordinates[startPos + 2]);
        }
        writeEndOfList(dos);
    }

    /**
     * Thin entry point for compound curves with n subelements; it delegates unchanged.
     */
    protected void fromJGeometry_ETYPE_4_n(
        JGeometry geom,
        int offset, 
        DataOutputStream dos,
        ByteOrder byteOrder,
        int endOfListLabel ) throws GeometryExceptionWithContext
    {
        fromJGeometry_ETYPE_4(geom, offset, dos, byteOrder, endOfListLabel);
    }

    /**
     * Writes a compound curve: the outer label uses the caller's context, then each subelement
     * gets its own byte order and label. Interpretation 1 is labelled as a line string and 2 as a
     * circular string; any other value throws RuntimeException before that segment's points are
     * written.
     */
    protected void fromJGeometry_ETYPE_4(
        JGeometry geom,
        int offset, 
        DataOutputStream dos,
        ByteOrder byteOrder,
        int endOfListLabel ) throws GeometryExceptionWithContext
    {
        writeByteOrder(dos);
        writeLabel( dos, caculateType(WKB_COMPOUNDCURVE, geom.getDimensions()), endOfListLabel, byteOrder );
        int numSubArcs = geom.getElemInfo()[offset+2];
        writeBeginningOfList(byteOrder, dos, numSubArcs);
        for ( int i=0; i < numSubArcs; i++ )
        {
            switch ( geom.getElemInfo()[offset+3*(i+1)+2] )
            {
            case 1:
                writeByteOrder(dos);
                writeLabel( dos, caculateType( LABEL_WKB_LINESTRING, geom.getDimensions() ), 
                            LABEL_WKB_MULTILINESTRING, byteOrder );
                break;
            case 2:
                writeByteOrder(dos);
                writeLabel( dos, caculateType( WKB_CIRCULARSTRING, geom.getDimensions() ), 
                            LABEL_WKB_COMPOUNDCURVE, byteOrder );
                break;
            default:
                throw new RuntimeException();
            }

            switch ( geom.getElemInfo()[offset+3*(i+1)+2] )
            {
            case 1:
            case 2:
                int startPos = getStartPosInOrdinateArray( geom, offset + 3 * (i+1) );
                int endPos = getEndPosInOrdinateArray( geom, offset + 3 * (i+1) );
            
                // Unless this is the last subelement or the next one has
                // interpretation 3, include the shared end point.
                if ( ( i < numSubArcs - 1 ) &&
                     geom.getElemInfo()[offset+3*(i+2)+2] != 3 )
                    endPos += geom.getDimensions();
                 
                writeBeginningOfList(byteOrder, dos, (endPos - startPos)/geom.getDimensions());
                double ordinates[] = geom.getOrdinatesArray();
                for ( int j=startPos; j < endPos; j+=geom.getDimensions() )
                {
                    if ( j > startPos ) 
                        writeCoordPairSeparator(dos);
                    writeDouble(byteOrder, dos, ordinates[j]);
                    writeXYSeparator(dos);
                    writeDouble(byteOrder, dos, ordinates[j+1]);
                    for ( int k=0; k < geom.getDimensions()-2; k++ )
                    {
                        writeXYSeparator(dos);
                        writeDouble(byteOrder, dos, ordinates[j+2+k]);
                    }
                }
                writeEndOfList(dos);
                break;
            }

            // The separator comes after each segment except the last, so the next segment's byte
            // order follows it.
            if ( i < numSubArcs-1 )
                   writeGeometrySeparator(dos);
        }
        writeEndOfList(dos);
    }
        
    /**
     * Line-string form of fromJGeometry_ETYPE_2.
     */
    protected void fromJGeometry_ETYPE_2_1(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder  byteOrder,
        int endOfListLabel) throws GeometryExceptionWithContext
    {
        fromJGeometry_ETYPE_2( geom, offset, dos, LABEL_WKB_LINESTRING, byteOrder, endOfListLabel );
    }

    /**
     * Passes the NURBS label, which fromJGeometry_ETYPE_2 does not write.
     */
    protected void fromJGeometry_ETYPE_2_3(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder  byteOrder,
        int endOfListLabel) throws GeometryExceptionWithContext
    {
        fromJGeometry_ETYPE_2( geom, offset, dos, LABEL_WKB_NURBSCURVE, byteOrder, endOfListLabel );
    }

    /**********************************************************************************/
    /*                                                                                */
    /* conversions for gypes                                                          */
    /*                                                                                */
    /**********************************************************************************/

    protected int fromJGeometry_GTYPE_COLLECTION(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        // The list count comes from numGeometries, which the public fromJGeometry sets, not from
        // counting here. Each member reports through nextPos where the next one begins, and the
        // loop ends when that index reaches the end of ELEM_INFO.
        writeByteOrder(dos);
        writeLabel( dos, caculateType(LABEL_WKB_GEOMETRYCOLLECTION, geom.getDimensions()), -1, byteOrder);        
        // A one-element array serves as an out parameter, because fromJGeometry_CollectionElement
        // returns void but must report where the next member begins.
        int nextPos[] = new int[1];
        nextPos[0] = offset;
        writeBeginningOfList(byteOrder, dos, numGeometries);
        int pos;
        for ( pos = offset;
              pos < geom.getElemInfo().length;
              pos = nextPos[0] )
        {
            // The separator goes before every member except the first, judged by position rather
            // than by a counter.
            if ( pos > offset )
                writeGeometrySeparator(dos);

            fromJGeometry_CollectionElement( geom, pos, dos, byteOrder, LABEL_WKB_GEOMETRYCOLLECTION, nextPos );
        }
        writeEndOfList(dos);
        return pos;
    }
        
    /**
     * Writes one curve from the record at offset and returns the index of the next unconsumed
     * record. That is offset + 3 for a simple curve and offset + 3 × (1 + subelements) for a
     * compound curve. Arcs are rejected in 3 or more dimensions. A NURBS curve (interpretation 3)
     * writes nothing and returns offset + 3.
     */
    protected int fromJGeometry_GTYPE_CURVE(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder,
        int endOfListLabel ) throws GeometryExceptionWithContext
    {
        // Returns the ELEM_INFO index after the curve, which the multicurve writer ignores in
        // favour of its own stepping.
        int dim = geom.getDimensions();
        
        // A gtype of -1 makes hasType ignore the geometry's gtype, so this test works for
        // collection and multicurve members as well as standalone curves.
        if ( hasType( geom, offset, -1, ETYPE_CURVE, 1 ) )
        {
            fromJGeometry_ETYPE_2_1( geom, offset, dos, byteOrder, endOfListLabel );
            offset += 3;
        }
        else if ( hasType( geom, offset, -1, ETYPE_CURVE, 2 ) )
        {
            if ( dim >= 3 )
                throw new GeometryExceptionWithContext( null, "3D Geometry cannot have Arcs", null );
            fromJGeometry_ETYPE_2_2( geom, offset, dos, byteOrder, endOfListLabel );
            offset += 3;
        }
        else if ( hasType( geom, offset, -1, ETYPE_CURVE, 3 ) )
        {
            // NURBS curves are not written
            offset += 3;
        }
        else if ( hasType( geom, offset, -1, ETYPE_COMPOUNDCURVE, -1 ) )
        {
            if ( dim >= 3 )
                throw new GeometryExceptionWithContext( null, "3D Geometry cannot have Arcs", null );
            fromJGeometry_ETYPE_4_n( geom, offset, dos, byteOrder, endOfListLabel );
            // Example: a compound header at offset 0 with 2 subelements returns (1 + 2) * 3 = 9.
            offset = offset + ( 1 + geom.getElemInfo()[offset+2] ) * 3;
        }
        else
        {
            throw new GeometryExceptionWithContext( null, "For GTYPE_CURVE, the eType must be 2 and interpretation either 1, 2 or 3.", null );
        }
        return offset;
    }

    /**
     * Writes a multicurve and returns the ELEM_INFO index where its loop ended. The scan below
     * throws for any etype-2 record with interpretation above 3 before anything but the byte order
     * is written.
     */
    protected int fromJGeometry_GTYPE_MULTICURVE(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        writeByteOrder(dos);
        boolean allStrings = true;
        // Scans every record, subelements included. The plain multilinestring label is used only
        // when every record is a line string (etype 2, interpretation 1).
        for ( int i=0; i < geom.getElemInfo().length; i+=3 )
        {
            if ( geom.getElemInfo()[i + 1] == ETYPE_CURVE && geom.getElemInfo()[i + 2] > 3 )
                throw new GeometryExceptionWithContext( null, "For GTYPE_CURVE, the interpretation must be either 1, 2 or 3", null );
            else
                if ( geom.getElemInfo()[i + 1] != ETYPE_CURVE || geom.getElemInfo()[i + 2] != 1 )
                    allStrings = false;
        }

        int endOfListLabel;
        if ( allStrings )
        {
            endOfListLabel = LABEL_WKB_MULTILINESTRING;
            writeLabel( dos, caculateType(LABEL_WKB_MULTILINESTRING, geom.getDimensions()), -1, byteOrder );
        }
        else
        {
            endOfListLabel = LABEL_WKB_MULTICURVE;
            writeLabel( dos, caculateType(WKB_MULTICURVE, geom.getDimensions()), -1, byteOrder );
        }

        // The list count is numGeometries, taken from the element count at the public entry point,
        // not from the records walked below.
        writeBeginningOfList(byteOrder, dos, numGeometries);
        int pos;
        for ( pos = offset;
              pos < geom.getElemInfo().length;
              pos += 3 )
        {
            if ( pos > offset )
                writeGeometrySeparator(dos);

            fromJGeometry_GTYPE_CURVE( geom, pos, dos, byteOrder, endOfListLabel );
            // The loop adds 3 per member, and a compound header also skips its subelements.
            // Example: [1,4,2, 1,2,1, 5,2,2, 9,2,1] goes from pos 0 to 9, so the last line string
            // is the second member.
            if ( geom.getElemInfo()[pos+1] == ETYPE_COMPOUNDCURVE )
                pos += 3 * geom.getElemInfo()[pos+2];
        }
        writeEndOfList(dos);
        return pos;
    }

    /**
     * Thin wrapper; skipETypeInterpretationCheck true limits the multipoint to the record at
     * offset.
     */
    protected int fromJGeometry_GTYPE_MULTIPOINT( 
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder,
        final boolean skipETypeInterpretationCheck ) throws GeometryExceptionWithContext
    {

        return fromJGeometry_ETYPE_1_n( geom, offset, dos, byteOrder, skipETypeInterpretationCheck );
    }

    /**
     * Decides between the multipolygon and multisurface labels. It returns false for 3 dimensions
     * or a missing array, and otherwise scans each triple using etype % 10. Arcs are found for
     * interpretation 2 on any non-point etype, interpretation 4 on a ring (so 2003 % 10 = 3), or
     * an etype digit above 3, which covers 4, 1005 and 1006.
     */
    protected boolean geometryHasArcs( JGeometry geom, int numDimensions )
    {
        boolean hasArcs = false;
        int i = 0;

        int[] elems = geom.getElemInfo();

        if ( numDimensions == 3)
            return hasArcs;

        if ( geom.getElemInfo() == null || geom.getOrdinatesArray() == null )
            return hasArcs;
        else
        {
            int numElems = geom.getElemInfo().length / 3;

            for (i=0; i < numElems && !hasArcs; i++)
            {
                if ( elems[ 3*i + 2 ] == 2 && ((elems[ 3*i + 1 ]%10) > 1) )
                {
                    // contains arcs ...
                    hasArcs = true;
                }
                else if ( (elems[ 3*i + 1 ]%10) == 3 && (elems[ 3*i + 2 ]) == 4)
                {
                    // contains arcs ...
                    hasArcs = true;
                }
                else if ((elems[ 3*i + 1 ]%10) > 3)
                {
                    // contains arcs ...
                    hasArcs = true;
                }
            }
            return hasArcs;
        }
    }
    
    /**
     * Writes a multipolygon or multisurface. It returns the index from the last polygon writer, or
     * offset if there were no outer rings.
     */
    protected int fromJGeometry_GTYPE_MULTIPOLYGON(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        writeByteOrder(dos);
        // Use a plain multipolygon when there are no arcs
        boolean hasCurves = geometryHasArcs(geom, geom.getDimensions());
        int endOfListLabel;
        if (hasCurves)
        {
            endOfListLabel = LABEL_WKB_MULTISURFACE;
            writeLabel( dos, caculateType(WKB_MULTISURFACE, geom.getDimensions()), -1, byteOrder );
        }
        else
        {
            endOfListLabel = LABEL_WKB_MULTIPOLYGON;
            writeLabel( dos, caculateType(LABEL_WKB_MULTIPOLYGON, geom.getDimensions()), -1, byteOrder );
        }

        int[] elemInfoArray = geom.getElemInfo();
        int numPolygons = 0;
        int pos;
        for ( pos = offset;
              pos < elemInfoArray.length;
              pos += 3 )
        {
            // First pass: counts the polygons as the outer-ring records, 1003 or 1005. Inner rings
            // and curve-ring subelements carry other etypes and are not counted.
            if ( ( elemInfoArray[pos+1] == ETYPE_OUT_RING ) ||
                 ( elemInfoArray[pos+1] == ETYPE_OUT_CURVEPOLYGONRING ) )
                numPolygons++;
        }

        writeBeginningOfList(byteOrder, dos, numPolygons);
        pos = offset;
        // Second pass: each outer ring starts a polygon writer, which consumes that ring's inner
        // rings and subelements. The loop still visits those records, but skips them because of
        // their etype.
        for ( int elem = offset;
              elem < geom.getElemInfo().length;
              elem += 3 )
        {
            if ( ( geom.getElemInfo()[elem+1] == ETYPE_OUT_RING ) ||
                 ( elemInfoArray[elem+1] == ETYPE_OUT_CURVEPOLYGONRING ) )
            {
                if ( elem > offset )
                    writeGeometrySeparator(dos);
                pos = fromJGeometry_GTYPE_POLYGON( geom, elem, dos, byteOrder, endOfListLabel );
            }
        }
        writeEndOfList(dos);
        return pos;
    }

    /**
     * Called by the polygon writer for an etype 1006 record. It counts the 1003 records from
     * offset as faces and writes each one as a polygon under the polyhedral label.
     */
    protected int fromJGeometry_GTYPE_POLYHEDRALSURFACETYPE(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        writeByteOrder(dos);
        int endOfListLabel = WKB_POLYHEDRALSURFACETYPE;
        writeLabel( dos, caculateType(WKB_POLYHEDRALSURFACETYPE, geom.getDimensions()), -1, byteOrder );

        int[] elemInfoArray = geom.getElemInfo();
        int numPolygons = 0;
        int pos;
        for ( pos = offset;
              pos < elemInfoArray.length;
              pos += 3 )
        {
            if ( elemInfoArray[pos+1] == ETYPE_OUT_RING )
                numPolygons++;
        }

        writeBeginningOfList(byteOrder, dos, numPolygons);
        pos = offset;
        for ( int elem = offset;
              elem < geom.getElemInfo().length;
              elem += 3 )
        {
            // Polygons are started only at outer rings; inner rings are consumed by the face
            // before them.
            if ( geom.getElemInfo()[elem+1] == ETYPE_OUT_RING )
            {
                if ( elem > offset )
                    writeGeometrySeparator(dos);
                pos = fromJGeometry_GTYPE_POLYGON( geom, elem, dos, byteOrder, endOfListLabel );
            }
        }
        writeEndOfList(dos);
        return pos;
    }

    /**
     * A standalone point uses exactly one record, so the next record is 3 ints on. fromJGeometry
     * checks that no record follows.
     */
    protected int fromJGeometry_GTYPE_POINT(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder  byteOrder,
        int endOfListLabel ) throws GeometryExceptionWithContext
    {
        fromJGeometry_ETYPE_1_1( geom, offset, dos, byteOrder );
        return offset + 3;
    }

    /**
     * Finds the circle through three points and returns it through one-element arrays. The middle
     * point is moved to the origin to simplify the terms. Example: (1,0), (0,1), (-1,0) give
     * doubled center values (0,-2), halved to (0,-1), radius 1, then shifted back by (0,1) to
     * center (0,0). Near-collinear points throw RuntimeException.
     */
    protected void determineCenterAndRadiusForArc(
            double x1, double y1,
            double x2, double y2,
            double x3, double y3,
            double centerXA[], double centerYA[], double radiusA[] )
    {
        // make (x2,y2) the origin.
        double ax = x1 - x2;
        double ay = y1 - y2;
        double bx = 0.0;
        double by = 0.0;
        double cx = x3 - x2;
        double cy = y3 - y2;

        double abDiffX = ax - bx;
        double bcDiffX = bx - cx;
        double abDiffY = ay - by;
        double bcDiffY = by - cy;
        double abSumX = ax + bx;
        double bcSumX = bx + cx;
        double abSumY = ay + by;
        double bcSumY = by + cy;
        double aa = ax * ax + ay * ay;
        double bb = bx * bx + by * by;
        double cc = cx * cx + cy * cy;

        // Collinear points have no unique circle; the cross-product terms are compared with a
        // 1e-12 tolerance.
        if ( MDCGEQ( bcDiffX * abDiffY, abDiffX * bcDiffY, 1e-12 ) )
        {
            throw new RuntimeException("3 points forming a circle are on a common line");
        }

        centerXA[0] = ( bcDiffY * aa - ( abDiffY + bcDiffY ) * bb + abDiffY * cc ) /
                      ( abDiffX * bcDiffY - bcDiffX * abDiffY );
        // When y2 equals y3, bcDiffY is zero, so the Y term is taken from the first pair to avoid
        // dividing by it.
        if ( MDCGEQ( y2, y3, 1e-16 ) )
            centerYA[0] = abSumY + ( abSumX - centerXA[0] ) * abDiffX / abDiffY;
        else
            centerYA[0] = bcSumY + ( bcSumX - centerXA[0] ) * bcDiffX / bcDiffY;

        // Both values above are twice the center coordinates
        centerXA[0] /= 2;
        centerYA[0] /= 2;

        // The center is still relative to (x2,y2), so its distance from the origin is the radius.
        radiusA[0] = Math.sqrt( centerXA[0]*centerXA[0] + centerYA[0]*centerYA[0] );

        centerXA[0] += x2;
        centerYA[0] += y2;
    }
   
    /**
     * True when the two values differ by less than eps, with eps raised to at least 1e-16.
     * Example: eps 1e-20 is treated as 1e-16.
     */
    protected boolean MDCGEQ( double num1, double num2, double eps )
    {
         double tolerance;
        
          if ( eps < 1e-16 )
              tolerance = 1e-16;
          else
              tolerance = eps;
            
          return ( Math.abs(num1-num2) < tolerance ) ? true : false;
    }

    /**
     * Writes one polygon from its first ring record and returns the index just past its last
     * consumed record. An etype 1006 record is handed to the polyhedral writer, and offset is
     * returned.
     */
    protected int fromJGeometry_GTYPE_POLYGON(
        JGeometry geom,
        int offset,
        DataOutputStream dos,
        ByteOrder byteOrder,
        int endOfListLabel ) throws GeometryExceptionWithContext
    {
        if ( hasType( geom, offset, -1, ETYPE_OUT_SURFACE, -1 ) )
        {
            fromJGeometry_GTYPE_POLYHEDRALSURFACETYPE( geom, offset, dos, byteOrder );
            return offset;
        }
       
        writeByteOrder(dos);

        int geomType = LABEL_WKB_POLYGON;
        // true if any ring of the polygon contains arcs
        boolean includeArc = false;
        // A first ring with interpretation 2 marks the polygon as having arcs even before the ring
        // scan.
        if ( geom.getElemInfo()[offset+2] == 2 )
            includeArc = true;

        // First, figure out the total number of rings
        int numRings = 0;

        // Counts rings: the first record plus each following inner-ring record, stopping at the
        // first other etype or at the end. Example: [1,1005,2, 1,2,1, 5,2,2, 9,2003,1] from 0
        // skips two subelements and gives 2 rings.
        for ( int i=0;
              ( offset+3*i < geom.getElemInfo().length ) ?
              ( i == 0 || isInnerRing( geom.getElemInfo()[offset+3*i+1] ) )
              : false;
              i++ )
        {
            if ( hasType( geom, offset+3*i, -1, ETYPE_OUT_RING, 2 ) ||
                 hasType( geom, offset+3*i, -1, ETYPE_INNER_RING, 2 ) ||
                 hasType( geom, offset+3*i, -1, 3, 2 ) )
            {
                // Ring made of arcs
                includeArc = true;
            }
            else if ( hasType( geom, offset+3*i, -1, ETYPE_OUT_RING, 4 ) ||
                      hasType( geom, offset+3*i, -1, ETYPE_INNER_RING, 4 ) ||
                      hasType( geom, offset+3*i, -1, 3, 4 ) )
            {
                // Optimized circle
                includeArc = true;
            }
            else if ( hasType( geom, offset+3*i, -1, ETYPE_OUT_CURVEPOLYGONRING, -1 ) ||
                      hasType( geom, offset+3*i, -1, ETYPE_INNER_CURVEPOLYGONRING, -1 ) ||
                      hasType( geom, offset+3*i, -1, 5, -1 ) )
            {
                // Curve polygon ring: skip its subelements
                i += geom.getElemInfo()[offset+3*i+2];
                includeArc = true;
            }

            numRings++;
        }

        // Arcs need a 2D geometry; they turn the label into a curve polygon, and each ring then
        // becomes a nested geometry with its own byte order.
        if ( includeArc )
        {
            // Must be a curve polygon
            if ( geom.getDimensions() >= 3 )
                throw new GeometryExceptionWithContext( null, "3D Geometry cannot have Arcs", null );
            geomType = WKB_CURVEPOLYGON;
        }

        writeLabel( dos, caculateType(geomType, geom.getDimensions()), endOfListLabel, byteOrder );
        writeBeginningOfList(byteOrder, dos, numRings);
        
        // elemNum counts records consumed and differs from the ring index i, because a curve ring
        // uses 1 + count records. In the example above, elemNum ends at 4 and the method returns
        // offset + 12.
        int elemNum = 0;
        for ( int i=0; i < numRings; i++ )
        {
            if ( i > 0 )
                writeGeometrySeparator(dos);

            if ( hasType( geom, offset+3*elemNum, -1, ETYPE_OUT_RING, 3 ) ||
                 hasType( geom, offset+3*elemNum, -1, ETYPE_INNER_RING, 3 ) ||
                 hasType( geom, offset+3*elemNum, -1, 3, 3 ) )
            {
                // Optimized rectangle
                if ( includeArc )
                    writeByteOrder(dos);
                // geomType goes in as endOfListLabel, so the rectangle gets a line-string label
                // only inside a curve polygon.
                fromJGeometry_ETYPE_x003_optimized_rectangle( 
                    geom, offset+3*elemNum, dos, geomType, byteOrder,
                    ( (geom.getElemInfo()[ offset + 3 * elemNum + 1] / 1000) == 2 ) );
            }
            else if ( hasType( geom, offset+3*elemNum, -1, ETYPE_OUT_RING, 4 ) ||
                      hasType( geom, offset+3*elemNum, -1, ETYPE_INNER_RING, 4 ) ||
                      hasType( geom, offset+3*elemNum, -1, 3, 4 ) )
            {
                // Optimized circle
                fromJGeometry_ETYPE_x003_optimized_circle( geom, offset + 3*elemNum, dos,
                                         byteOrder, ( (geom.getElemInfo()[ offset + 3 * elemNum + 1] / 1000)==2 ) );
            }
            else if ( hasType( geom, offset+3*elemNum, -1, ETYPE_OUT_RING, 1 ) ||
                      hasType( geom, offset+3*elemNum, -1, ETYPE_INNER_RING, 1 ) ||
                      hasType( geom, offset+3*elemNum, -1, 3, 1 ) ||
                      hasType( geom, offset+3*elemNum, -1, ETYPE_OUT_RING, 2 ) ||
                      hasType( geom, offset+3*elemNum, -1, ETYPE_INNER_RING, 2 ) ||
                      hasType( geom, offset+3*elemNum, -1, 3, 2 ) )
            {
                if ( includeArc )
                    writeByteOrder(dos);
                fromJGeometry_ETYPE_x003( geom, offset+3*elemNum, dos, geomType, byteOrder );
            }
            else if ( hasType( geom, offset+3*elemNum, -1, ETYPE_OUT_CURVEPOLYGONRING, -1 ) ||
                      hasType( geom, offset+3*elemNum, -1, ETYPE_INNER_CURVEPOLYGONRING, -1 ) ||
                      hasType( geom, offset+3*elemNum, -1, 5, -1 ) )
            {
                // Curve polygon
                if ( includeArc )
                    writeByteOrder(dos);
                fromJGeometry_ETYPE_x005( geom, offset+3*elemNum, dos, byteOrder);
                elemNum+=geom.getElemInfo()[offset+3*elemNum+2];
            }
            else
                throw new RuntimeException();

            elemNum++;
        }

        writeEndOfList(dos);
        return offset + 3 * elemNum;
    }

    /**
     * Only 2003 and 2005 count as inner rings. Every other etype, including unknown ones, is
     * treated as not inner, which ends the polygon writer's ring scan.
     */
    protected boolean isInnerRing( int etype )
    {
        switch ( etype )
        {
        case ETYPE_CURVE:
        case ETYPE_OUT_RING:
        case ETYPE_OUT_CURVEPOLYGONRING:
            return false;
        case ETYPE_INNER_RING:
        case ETYPE_INNER_CURVEPOLYGONRING:
            return true;
        default:
            return false;
        }
    }

    /**********************************************************************************/
    /*                                                                                */
    /* other helpers                                                                  */
    /*                                                                                */
    /**********************************************************************************/

    protected boolean hasType( 
        JGeometry geom, 
        int offset, 
        int gtype, 
        int etype, 
        int interpretation )
    {
        // Each of gtype, etype and interpretation can be -1 to match anything. A null ELEM_INFO
        // gives false before any index is read.
        if ( geom.getElemInfo() == null )
            return false;
        else
            if ( ( gtype != -1 ) &&
                 ( gtype != geom.getType() ) )
                return false;
        else
            if ( ( etype != -1 ) && 
                 ( etype != geom.getElemInfo()[offset+1]) )
                return false;
        else
            if ( ( interpretation != -1 ) &&
                 ( interpretation != geom.getElemInfo()[offset+2] ))
                return false;
        else
            return true;
    }

    /**
     * Turns the record's 1-based start into a 0-based ordinate index.
     */
    protected int getStartPosInOrdinateArray( JGeometry geom, int offset ) 
    {
        return geom.getElemInfo()[offset] - 1;
    }

    /**
     * Exclusive end: the next record's start minus 1, or the ordinate array length for the last
     * record. Example: [1,2,1, 7,2,1] with 12 ordinates gives 6 for the first record and 12 for
     * the second.
     */
    protected int getEndPosInOrdinateArray( JGeometry geom, int offset ) 
    {
        return ( ( offset + 3 ) < geom.getElemInfo().length ) ?
            geom.getElemInfo()[offset+3] - 1 :
            geom.getOrdinatesArray().length;
    }
    
    /**
     * Reads the byte order and first label from a separate stream over the same bytes. Labels
     * above 3000 mean 4D and above 1000 mean 3D; anything else means 2D. Example: 1003 gives 3 and
     * 3001 gives 4.
     */
    protected int getInputDimension(byte wkb[]) throws GeometryExceptionWithContext
    {
        DmWkInputStream wkis = getWKInputStream(wkb);
        ByteOrder bo = readByteOrder(wkis);
        int wkbType= readLabel( wkis, bo, -1 );
        if (wkbType > 3000) return 4;
        if (wkbType > 1000) return 3;
        return 2;
    }

    /**********************************************************************************/
    /*                                                                                */
    /* conversions from WKB to JGEOMETRY                                              */
    /*                                                                                */
    /**********************************************************************************/

    @Override
    public JGeometry toJGeometry( byte wkb[] ) throws GeometryExceptionWithContext
    {
        // Returns null for null input. Only a DmWkb instance takes the dimension from the first
        // label; other subclasses use the dimension their stream already holds.
        if ( wkb == null )
            return null;
        
        DmWkInputStream wkis = getWKInputStream(wkb);
        if (this instanceof DmWkb)
           wkis.setDimensions(getInputDimension(wkb));  
        int dims = wkis.getDimensions();
        VectorOfInt gtypeA = new VectorOfInt();
        VectorOfInt elemInfoA = new VectorOfInt();
        VectorOfDouble pointA = new VectorOfDouble();
        VectorOfDouble ordinatesA = new VectorOfDouble();
                
        toJGeometry( wkis,
                     gtypeA, pointA, elemInfoA, ordinatesA, false, -1 );
        
        JGeometry retval;
        
        // A filled point vector means a standalone point; the result is an SDO_POINT geometry with
        // SRID 0, and anything other than 2 dims uses three values. Otherwise the first gtype
        // entry is used, which throws RuntimeException if the vector is empty.
        if ( pointA.size() > 0 )
        {
            if(dims == 2)
               retval = new JGeometry( pointA.get(0), pointA.get(1), 0 );
            else
               retval = new JGeometry( pointA.get(0), pointA.get(1), pointA.get(2), 0 );
        }
        else
            retval = new JGeometry( gtypeA.get(0),
                                    0,
                                    elemInfoA.getArray(),
                                    ordinatesA.getArray()
                );
        
        return retval;
    }
                
    /**
     * Recursive reader for one geometry at the stream's position. endOfListLabel tells the nested
     * readers which container they are in, and results are appended to the shared vectors.
     */
    protected void toJGeometry( DmWkInputStream wkis, 
                             VectorOfInt gtypeA,
                             VectorOfDouble pointA,
                             VectorOfInt elemInfoA,
                             VectorOfDouble ordinatesA,
                             boolean inCollection,
                             final int endOfListLabel) throws GeometryExceptionWithContext
    {
        int dims = wkis.getDimensions();
        ByteOrder byteOrder = readByteOrder( wkis );
        
        int wkbType;
        
        wkbType= readLabel( wkis, byteOrder, endOfListLabel );
                
        // For DmWkb, dimension offsets are removed before the switch. Example: 3003 minus 2000
        // gives 1003, then minus 1000 gives 3, a polygon.
        if (this instanceof DmWkb)
        {
          if (wkbType > 2000 ) wkbType -= 2000; 
          if (wkbType > 1000 ) wkbType -= 1000;
        }
        switch ( wkbType )
        {
        case LABEL_WKB_POINT:
            toJGeometry_WKB_POINT( wkis, gtypeA, pointA, 
                            elemInfoA, ordinatesA, 
                            inCollection, byteOrder, endOfListLabel );
            break;
        case LABEL_WKB_LINESTRING:
            toJGeometry_WKB_LINESTRING( wkis, gtypeA, pointA, 
                                elemInfoA, ordinatesA, 
                                byteOrder );
            break;
        case LABEL_WKB_POLYGON:
            toJGeometry_WKB_POLYGON( wkis, gtypeA, pointA,
                             elemInfoA, ordinatesA,
                             byteOrder );
            break;
        case LABEL_WKB_MULTIPOINT:
            toJGeometry_WKB_MULTIPOINT( wkis, gtypeA, pointA,
                                elemInfoA, ordinatesA,
                                byteOrder );
            break;
        case LABEL_WKB_MULTILINESTRING:
            toJGeometry_WKB_MULTILINESTRING( wkis, gtypeA, pointA,
                                     elemInfoA, ordinatesA,
                                     byteOrder );
            break;
        case LABEL_WKB_MULTIPOLYGON:
            toJGeometry_WKB_MULTIPOLYGON( wkis, gtypeA, pointA,
                                  elemInfoA, ordinatesA,
                                  byteOrder );
            break;
        case LABEL_WKB_GEOMETRYCOLLECTION:
            toJGeometry_WKB_COLLECTION( wkis, gtypeA, pointA,
                                elemInfoA, ordinatesA,
                                byteOrder );
            break;
            
        case LABEL_WKB_CIRCULARSTRING:
        case WKB_CIRCULARSTRING:
            // Circular strings are rejected in 3 or more dimensions, matching the writer's rule.
            if ( dims >= 3 )
                throw new GeometryExceptionWithContext( null, "3D Geometry cannot have Arcs", null );
            toJGeometry_WKB_CIRCULARSTRING( wkis, gtypeA, pointA,
                                    elemInfoA, ordinatesA,
                                    byteOrder );
            break;
                    
        case LABEL_WKB_COMPOUNDCURVE:
        case WKB_COMPOUNDCURVE:
            toJGeometry_WKB_COMPOUNDCURVE( wkis, gtypeA, pointA,
                                   elemInfoA, ordinatesA,
                                   byteOrder, endOfListLabel, 0 );
            break;
                    
        case LABEL_WKB_CURVEPOLYGON:
        case WKB_CURVEPOLYGON:
            toJGeometry_WKB_CURVEPOLYGON( wkis, gtypeA, pointA,
                                  elemInfoA, ordinatesA,
                                  byteOrder );
      
            break;
     
        case LABEL_WKB_MULTICURVE:
        case WKB_MULTICURVE:
            toJGeometry_WKB_MULTICURVE( wkis, gtypeA, pointA,
                                elemInfoA, ordinatesA,
                                byteOrder );
            break;
        case LABEL_WKB_MULTISURFACE:
        case WKB_MULTISURFACE:
            toJGeometry_WKB_MULTISURFACE( wkis, gtypeA, pointA,
                                  elemInfoA, ordinatesA,
                                  byteOrder );
            break;
        case WKB_POLYHEDRALSURFACETYPE:
            toJGeometry_WKB_POLYHEDRALSURFACETYPE( wkis, gtypeA, pointA,
                                  elemInfoA, ordinatesA,
                                  byteOrder );
            break;

        default:
            throw new GeometryExceptionWithContext( null, "Unknown WKB label: "+wkbType+".", null );
        }
    }

   
    /**
     * Appends a point gtype even inside a container. Multipoint readers keep their own gtype
     * first, and other containers clear the vector afterwards.
     */
    protected void toJGeometry_WKB_POINT( 
        DmWkInputStream wkis,
        VectorOfInt gtypeA,
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        boolean inCollection,
        ByteOrder byteOrder,
        int endOfListLabel) throws GeometryExceptionWithContext
    {
        int dims = wkis.getDimensions();
        
        gtypeA.add( dims*1000 + GTYPE_POINT );
        
        if ( !inCollection && ( dims != 4 ) ) 
        {
            // Outside a collection, a non-4D point is stored as SDO_POINT
            readStartList( wkis );
            for ( int i=0; i < dims; i++ )
                pointA.add( readDouble( byteOrder, wkis ) ); 
            readEndList( wkis );
        }
        else
        {
            // Otherwise write an ELEM_INFO/ORDINATES form of the point;
            // members of a multipoint share the multipoint's ELEM_INFO record
            if ( endOfListLabel != LABEL_WKB_MULTIPOINT )
            {
                // The record's start is the 1-based index of the next ordinate. Example: with 4
                // ordinates already stored it is 5.
                elemInfoA.add( ordinatesA.size() + 1 );
                elemInfoA.add( ETYPE_POINT );
                elemInfoA.add( 1 );
            }

            readStartList( wkis );
            
            for ( int i=0; i < dims; i++ )
                ordinatesA.add( readDouble( byteOrder, wkis ) );
            
            readEndList( wkis );
        }
    }
    
    protected void toJGeometry_WKB_LINESTRING( 
        DmWkInputStream wkis, 
        VectorOfInt gtypeA,
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder    byteOrder) throws GeometryExceptionWithContext
    {
        // Interpretation 1 marks straight segments.
        toJGeometry_WKB_XXXSTRING( 
            wkis, gtypeA, pointA, elemInfoA, ordinatesA, 1, byteOrder );

    }
        
    /**
     * Adds one curve gtype and one ELEM_INFO triple, then all points. Example: three 2D points
     * into empty vectors give [1,2,interp] and 6 ordinates.
     */
    protected void toJGeometry_WKB_XXXSTRING( 
        DmWkInputStream wkis, 
        VectorOfInt gtypeA,
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        int interpretation,
        ByteOrder    byteOrder) throws GeometryExceptionWithContext
    {
        int dims = wkis.getDimensions();
        
        gtypeA.add( dims*1000 + GTYPE_CURVE );
        elemInfoA.add( ordinatesA.size() + 1 );
        elemInfoA.add(ETYPE_CURVE);
        elemInfoA.add(interpretation);

        int numPoints = readStartList( byteOrder, wkis );
        for ( int i=0; i < numPoints; i++ )
        {
            if ( i > 0 )
                   readSeparator( wkis );
            for ( int j=0; j < dims; j++ )
            ordinatesA.add( readDouble( byteOrder, wkis ) );
        }
        readEndList( wkis );

    }
    
    protected void toJGeometry_WKB_MULTIPOINT( 
        DmWkInputStream wkis, 
        VectorOfInt gtypeA,
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder) throws GeometryExceptionWithContext
    {
        // One record covers every member point, with the point count in the third slot. Members
        // are read with LABEL_WKB_MULTIPOINT context so they add no records of their own.
        int numPoints = readStartList( byteOrder, wkis );
        int pos = ordinatesA.size();
        int dims = wkis.getDimensions();
        
        // This gtype is added before the members' point gtypes and is not cleared, so
        // gtypeA.get(0) in the public toJGeometry picks it up.
        gtypeA.add( dims*1000 + GTYPE_MULTIPOINT );
        elemInfoA.add( pos + 1 );
        elemInfoA.add( ETYPE_POINT );
        elemInfoA.add( numPoints );

        for ( int i = 0; i < numPoints; i++ )
        {
            if ( i > 0 )
                readSeparator( wkis );

            toJGeometry( wkis, gtypeA, pointA,
                                   elemInfoA, ordinatesA, true, LABEL_WKB_MULTIPOINT );
        }
        
        readEndList( wkis );

    }
        
    protected void toJGeometry_WKB_MULTILINESTRING( 
        DmWkInputStream wkis,
        VectorOfInt gtypeA, 
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder ) throws GeometryExceptionWithContext
    {
        // Both multilinestring and multicurve input end as gtype 6; only the context label passed
        // to members differs.
        toJGeometry_WKB_MULTIXXXSTRING( 
            wkis, gtypeA, pointA, elemInfoA, ordinatesA, byteOrder, LABEL_WKB_MULTILINESTRING );
    }
        
    protected void toJGeometry_WKB_MULTICURVE( 
        DmWkInputStream wkis,
        VectorOfInt gtypeA, 
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder ) throws GeometryExceptionWithContext
    {
        toJGeometry_WKB_MULTIXXXSTRING( 
            wkis, gtypeA, pointA, elemInfoA, ordinatesA, byteOrder, LABEL_WKB_MULTICURVE );
    }
        
    /**
     * Members add their own curve records and gtypes. The vector is then cleared so that the
     * multicurve gtype is the only entry.
     */
    protected void toJGeometry_WKB_MULTIXXXSTRING( 
        DmWkInputStream wkis,
        VectorOfInt gtypeA, 
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder,
        int endOfListLabel ) throws GeometryExceptionWithContext
    {
        int numLines = readStartList( byteOrder, wkis );
        
        for ( int i=0; i < numLines; i++ )
        {
            if ( i > 0 )
                readSeparator( wkis );
            toJGeometry( wkis, gtypeA, pointA,
                              elemInfoA, ordinatesA, true, endOfListLabel );
            
        }
        
        readEndList( wkis );
        
        gtypeA.clear();
        int dims = wkis.getDimensions();
        gtypeA.add( dims*1000 + GTYPE_MULTICURVE );
    }
   
    protected void toJGeometry_WKB_MULTIPOLYGON( 
        DmWkInputStream wkis,
        VectorOfInt gtypeA, 
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder
              ) throws GeometryExceptionWithContext
    {
        toJGeometry_WKB_MULTIXXXPOLYGON( wkis, gtypeA, pointA,
                                elemInfoA, ordinatesA,
                                byteOrder, LABEL_WKB_MULTIPOLYGON );
    }
     
    protected void toJGeometry_WKB_MULTISURFACE( 
        DmWkInputStream wkis,
        VectorOfInt gtypeA, 
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder
              ) throws GeometryExceptionWithContext
    {
        toJGeometry_WKB_MULTIXXXPOLYGON( wkis, gtypeA, pointA,
                                elemInfoA, ordinatesA,
                                byteOrder, LABEL_WKB_MULTISURFACE );
    }
     
    protected void toJGeometry_WKB_POLYHEDRALSURFACETYPE( 
        DmWkInputStream wkis,
        VectorOfInt gtypeA, 
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder
        ) throws GeometryExceptionWithContext
    {
        int numPoly = readStartList( byteOrder, wkis );
           // Writes the header record for the surface: etype 1006 with the polygon count. Each
           // face then adds its ring records, and the final gtype is a polygon.
           elemInfoA.add( ordinatesA.size() + 1 );
           elemInfoA.add( ETYPE_OUT_SURFACE );
           elemInfoA.add( numPoly );
        for ( int i=0; i < numPoly; i++ )
        {
            if ( i > 0 )
                readSeparator( wkis );
            toJGeometry( wkis, gtypeA, pointA,
                              elemInfoA, ordinatesA, true, WKB_POLYHEDRALSURFACETYPE );
        }
        readEndList( wkis );
        gtypeA.clear();
        int dims = wkis.getDimensions();
        gtypeA.add( dims*1000 + GTYPE_POLYGON );
    }
    
    protected void toJGeometry_WKB_MULTIXXXPOLYGON( 
        DmWkInputStream wkis,
        VectorOfInt gtypeA, 
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder,
        int endOfListLabel
              ) throws GeometryExceptionWithContext
    {
        // Members may be polygons or curve polygons. Afterwards the gtype list is reset to a
        // single multipolygon entry.
        int numPoly = readStartList( byteOrder, wkis );
           
        for ( int i=0; i < numPoly; i++ )
        {
            if ( i > 0 )
                readSeparator( wkis );
            toJGeometry( wkis, gtypeA, pointA,
                              elemInfoA, ordinatesA, true, endOfListLabel );
        }
        
        readEndList( wkis );

        gtypeA.clear();

        int dims = wkis.getDimensions();
        gtypeA.add( dims*1000 + GTYPE_MULTIPOLYGON );
    }
    
    protected void toJGeometry_WKB_COLLECTION( 
        DmWkInputStream wkis, 
        VectorOfInt gtypeA,
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder
        ) throws GeometryExceptionWithContext
    {

        int numGeom = readStartList( byteOrder, wkis );
        
        // The gtype is set after all members have been read.
        for ( int i = 0; i < numGeom; i++ )
        {
            if ( i > 0 )
                readSeparator( wkis );
            // Points inside the collection go to the ordinate form because inCollection is true,
            // so pointA stays empty and the collection gtype is used.
            toJGeometry( wkis, gtypeA, pointA,
                                   elemInfoA, ordinatesA, true, LABEL_WKB_GEOMETRYCOLLECTION );
        }
        
        readEndList( wkis );
        
        gtypeA.clear();
        int dims = wkis.getDimensions();
        gtypeA.add( dims*1000 + GTYPE_COLLECTION );
    }
    
    protected void toJGeometry_WKB_POLYGON( 
                DmWkInputStream wkis, 
                VectorOfInt gtypeA,
                VectorOfDouble pointA,
                VectorOfInt elemInfoA,
                VectorOfDouble ordinatesA,
      ByteOrder byteOrder
        ) throws GeometryExceptionWithContext
    {
        int dims = wkis.getDimensions();
        gtypeA.add( dims*1000 + GTYPE_POLYGON );
        
        int numPoints;
        
        // Reads rings in order. The first becomes an outer ring (1003) and later ones inner rings
        // (2003), all with interpretation 1.
        int numRings = readStartList( byteOrder, wkis );
        for ( int i=0; i < numRings; i++ )
        {
            if ( i > 0 )
                readSeparator( wkis );
            
            
            try {
                numPoints = readStartList( byteOrder, wkis );
            } catch ( GeometryExceptionWithContext e )
            {
                throw e;
            }

            elemInfoA.add( ordinatesA.size() + 1 );
            elemInfoA.add( (i==0) ? 
                           ETYPE_OUT_RING :
                           ETYPE_INNER_RING );
            elemInfoA.add( 1 );
                    
            for ( int j = 0; j < numPoints; j++ )
            {
                if ( j > 0 )
                    readSeparator( wkis );
                                
                for ( int k = 0; k < dims; k++ )
                ordinatesA.add( readDouble( byteOrder, wkis ) );
            }                
            
            readEndList( wkis );
        }            
      
        readEndList( wkis );

    }
    
    /**
     * Reads a compound curve. Inside a curve polygon, ring index outerRingNum chooses 1005 or 2005
     * for the header; otherwise the etype is 4. Each segment becomes an etype-2 record with
     * interpretation 1 or 2. Other segment labels throw RuntimeException.
     */
    protected void toJGeometry_WKB_COMPOUNDCURVE(
        DmWkInputStream wkis, 
        VectorOfInt gtypeA,
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder,
        int endOfListLabel,
        int outerRingNum
        ) throws GeometryExceptionWithContext
    {
        int dims = wkis.getDimensions();
        gtypeA.add( dims*1000 + GTYPE_CURVE );
        
        int numArcs = readStartList( byteOrder, wkis ); 
        
        // set once a segment has been read: the next segment repeats its last point
        boolean followsSegment = false;
        elemInfoA.add( ordinatesA.size() + 1 );
        if (endOfListLabel == LABEL_WKB_CURVEPOLYGON)
        {
           elemInfoA.add( (outerRingNum == 0)?ETYPE_OUT_CURVEPOLYGONRING:ETYPE_INNER_CURVEPOLYGONRING );
        }
        else
        {
          elemInfoA.add( ETYPE_COMPOUNDCURVE );
        }
        elemInfoA.add( numArcs );
        for ( int i=0; i < numArcs; i++ )
        {
            byteOrder = readByteOrder( wkis );
            
            if (i > 0)
            {
                readSeparator( wkis );
            }
            
            // The segment label is read with the compound curve as context and stripped of
            // dimension offsets in the same way as top-level labels.
            int wkbType = readLabel( wkis, byteOrder, LABEL_WKB_COMPOUNDCURVE );
            if (this instanceof DmWkb)
            {
              if (wkbType > 2000 ) wkbType -= 2000; 
              if (wkbType > 1000 ) wkbType -= 1000;
            }
            
            int new_interp;
            switch ( wkbType )
            {
            case LABEL_WKB_LINESTRING:
                new_interp = 1;
                break;
            case WKB_CIRCULARSTRING:
            case LABEL_WKB_CIRCULARSTRING:
                if ( dims >= 3 )
                    throw new GeometryExceptionWithContext( null, "3D Geometry cannot have Arcs", null );
                new_interp = 2;
                break;
            case LABEL_WKB_NURBSCURVE:
                new_interp = 3;
                followsSegment = false;
                break;
            default:
                throw new RuntimeException();
            }

            // NURBS curve segments are not read
            if ( new_interp != 3 )
            {
                int numPoints = readStartList( byteOrder, wkis );

                // A following segment starts at the last point of the previous one
                if ( followsSegment && i > 0 )
                {
                    elemInfoA.add( ordinatesA.size() - ( dims-1 ) );
                }
                else
                {
                    elemInfoA.add( ordinatesA.size() + 1 );
                }
                elemInfoA.add( ETYPE_CURVE );
                elemInfoA.add( new_interp );
                           
                for ( int j = 0; j < numPoints; j++ )
                {
                    if ( j > 0 )
                        readSeparator( wkis );
      
                    // skip the repeated first vertex of a following segment
                    if ( followsSegment && j == 0 )
                    {
                        for ( int k = 0; k < dims; k++ )
                        {
                            readDouble( byteOrder, wkis );
                        }
                    }
                    else
                    {
                        for ( int k = 0; k < dims; k++ )
                        {
                            ordinatesA.add( readDouble( byteOrder, wkis ) );
                        } 
                    }
                } 
      
                readEndList( wkis );
                followsSegment = true;
            }
        }
     
        readEndList( wkis );
    }
    
    /**
     * Reads a curve polygon. Each ring has its own byte order and label: a line string becomes
     * interpretation 1, a circular string interpretation 2, and a compound curve is handed to the
     * compound reader with ring index j so it picks 1005 or 2005.
     */
    protected void toJGeometry_WKB_CURVEPOLYGON(
        DmWkInputStream wkis, 
        VectorOfInt gtypeA,
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder
        ) throws GeometryExceptionWithContext
    {
       
        int dims = wkis.getDimensions();
        gtypeA.add( dims*1000 + GTYPE_POLYGON );
        
        int numRings = readStartList( byteOrder, wkis ); 
        
        int numPoints;
        int interp;
       
        for ( int j=0; j<numRings; j++ )
        {
            byteOrder = readByteOrder( wkis );
             
            if (j > 0)
            {
                readSeparator( wkis );
            }
            
            int wkbType;
             
            wkbType= readLabel( wkis, byteOrder, LABEL_WKB_CURVEPOLYGON );
            if (this instanceof DmWkb)
            {
              if (wkbType > 2000 ) wkbType -= 2000; 
              if (wkbType > 1000 ) wkbType -= 1000;
            }
            numPoints = 0;
                
            switch ( wkbType )
            {
            case LABEL_WKB_LINESTRING:
                interp = 1;
                break;
            case WKB_CIRCULARSTRING:
            case LABEL_WKB_CIRCULARSTRING:
                if ( dims >= 3 )
                    throw new GeometryExceptionWithContext( null, "3D Geometry cannot have Arcs", null );
                interp = 2;
                break;
            
            // this is a compound curve ring
            case WKB_COMPOUNDCURVE:
            case LABEL_WKB_COMPOUNDCURVE:
                if ( dims >= 3 )
                    throw new GeometryExceptionWithContext( null, "3D Geometry cannot have Arcs", null );
                toJGeometry_WKB_COMPOUNDCURVE( wkis, gtypeA, pointA, elemInfoA,
                                       ordinatesA, byteOrder, LABEL_WKB_CURVEPOLYGON, j);
                // A compound ring has already added its records, so the record and point reading
                // below is skipped for it.
                continue;
            default:
                if ( wkbType != 5 )
                    throw new RuntimeException();
                numPoints = wkbType;
                interp = 2;
                break;
            }

            if (numPoints == 0)
                numPoints = readStartList( byteOrder, wkis );
                        
            // Simple rings follow the polygon rule: 1003 for the first ring, 2003 for later ones.
            elemInfoA.add( ordinatesA.size() + 1 );
            elemInfoA.add( (j==0) ? 
                           ETYPE_OUT_RING :
                           ETYPE_INNER_RING );
            elemInfoA.add( interp );
                    
            for ( int k = 0; k < numPoints; k++ )
            {
                if ( k > 0 )
                    readSeparator( wkis );
                                
                for ( int i = 0; i < dims; i++ )
                {
                    ordinatesA.add( readDouble( byteOrder, wkis ));
                }
            }                
            
            readEndList( wkis );
        }

        readEndList( wkis ); 
    }

    protected void toJGeometry_WKB_CIRCULARSTRING( 
        DmWkInputStream wkis, 
        VectorOfInt gtypeA,
        VectorOfDouble pointA,
        VectorOfInt elemInfoA,
        VectorOfDouble ordinatesA,
        ByteOrder byteOrder ) throws GeometryExceptionWithContext
    {
        toJGeometry_WKB_XXXSTRING( 
            wkis, gtypeA, pointA, elemInfoA, ordinatesA, 2, byteOrder );

    }

    /**********************************************************************************/
    /*                                                                                */
    /* READING FROM STREAM                                                            */
    /*                                                                                */
    /**********************************************************************************/

    protected void readSeparator(DmWkInputStream wkis) 
    {
        wkis.readSeparator( );
    }

    protected void readEndList(DmWkInputStream wkis) 
    {
        wkis.readEndList( );
    }
    
    protected void readEndListOrSeparator(DmWkInputStream wkis) 
    {
        wkis.readEndListOrSeparator( );
    }

   protected double readDouble(ByteOrder byteOrder, DmWkInputStream wkis) 
    {
        return wkis.readDouble( byteOrder );
    }

    protected void readStartList(DmWkInputStream wkis) throws GeometryExceptionWithContext
    {
        wkis.readStartList();
    }

    /**
     * Rewraps RuntimeExceptions from the stream as GeometryExceptionWithContext with the same
     * message, so a bad count surfaces as a checked geometry error.
     */
    protected int readStartList(ByteOrder byteOrder, DmWkInputStream wkis) throws GeometryExceptionWithContext
    {
      try {
        return wkis.readStartList( byteOrder );
      } catch(RuntimeException ex) {
        throw new GeometryExceptionWithContext(null, ex.getMessage(), null);
      }
    }
    
    /**
     * Applies the same RuntimeException rewrapping to single bytes.
     */
    protected int readByte(DmWkInputStream wkis) throws GeometryExceptionWithContext
    {
      try {
        return wkis.readByte();
      } catch(RuntimeException ex) {
        throw new GeometryExceptionWithContext(null, ex.getMessage(), null);
      }
    }

    protected int readLabel( DmWkInputStream wkis, ByteOrder byteOrder, int defaultLabel) 
    {
            return wkis.readLabel( byteOrder, defaultLabel );
    }

    protected int readInnerLabel(DmWkInputStream wkis) 
    {
            return wkis.readInnerLabel( );
    }

    protected ByteOrder readByteOrder(DmWkInputStream wkis) throws GeometryExceptionWithContext
    {
        return wkis.readByteOrder();
    }
        

    /**
     * Growable int list for gtype and ELEM_INFO values. It starts with room for 1024 entries and
     * doubles when full, so the 1025th add grows it to 2048.
     */
    protected class VectorOfInt
    {
        protected int m_values[] = new int[1024];
        protected int m_size = 0;

        public VectorOfInt( ) 
        {
        }

        public void add( int value )
        {
            if ( m_size == m_values.length )
                extend( );
            m_values[ m_size++] = value;
        }

        /**
         * Reads beyond the logical size throw, even when the backing array has room.
         */
        public int get( int pos )
        {
            if ( pos < m_size )
                return m_values[ pos ];
            else
                throw new RuntimeException();
        }

        public int size( )
        {
            return m_size;
        }

        /**
         * Clears by resetting the size only; the capacity and old values stay in place.
         */
        public void clear( )
        {
            m_size = 0;
        }

        protected void extend( )
        {
            int newValue[] = new int[m_values.length * 2];
            for ( int i=0; i < m_values.length; i++ )
                newValue[i] =  m_values[i];
            m_values = newValue;
        }

        /**
         * Returns a copy trimmed to the logical size, ready for the JGeometry constructor.
         */
        public int[] getArray( )
        {
            int[] value = new int[m_size];
            for ( int i=0; i < m_size; i++ )
            value[i] = m_values[i];
            return value;
        }
    }

    /**
     * Growable double list for ordinates and SDO_POINT values, with a size check before each add
     * against an ordinate limit.
     */
    protected class VectorOfDouble
    {
        protected double m_values[] = new double[1024];
        protected int m_size = 0;
        /**
         * Starting limit on stored ordinates. When it is passed, the limit is read from the
         * database.
         */
        protected int m_limit = 1048576;

        public VectorOfDouble( ) 
        {
        }

        public void add( double value ) throws GeometryExceptionWithContext
        {
            checkSize( );
            if ( m_size == m_values.length )
                extend( );
            m_values[ m_size++ ] = value;
        }

        /**
         * Inserts at pos by shifting later entries one place right.
         */
        public void add( int pos, double value ) throws GeometryExceptionWithContext
        {
            checkSize( );
            if ( m_size == m_values.length )
                extend( );
            for ( int i=m_size++; i > pos; i-- )
            {
                m_values[ i ] = m_values[ i-1 ];
            }
            m_values[ pos ] = value;
        }

        public double get( int pos )
        {
            if ( pos < m_size )
                return m_values[ pos ];
            else
                throw new RuntimeException();
        }

        public int size( )
        {
            return m_size;
        }

        public void clear( )
        {
            m_size = 0;
        }

        /**
         * The check runs before each add, so the query fires once the size is above the limit.
         * With 1048576 the vector reaches 1048577 entries first. The query uses the server-side
         * default JDBC connection, and the returned limit then replaces m_limit. A failed query or
         * a size still above it throws.
         */
        protected void checkSize( ) throws GeometryExceptionWithContext
        {
            if ( m_size > m_limit )
            {
                try ( Connection conn = DriverManager.getConnection("jdbc:default:connection:");
                      CallableStatement stmt = conn.prepareCall( "{ ? = call mdsys.sdo_util.getOrdsLimit }" ) ) {
                    stmt.registerOutParameter( 1, Types.INTEGER );
                    stmt.execute( );
                    m_limit = stmt.getInt( 1 );
                } catch ( Exception e )
                {
                    throw new GeometryExceptionWithContext( null, "Ordinate array limit query failed", null );
                }
            
                if ( m_size > m_limit )
                    throw new GeometryExceptionWithContext( null, "Ordinate array creation failed, too many ordinates", null );
            }

        }

        /**
         * Doubles the capacity and copies every existing slot.
         */
        protected void extend( )
        {
            double newValue[] = new double[m_values.length * 2];
            for ( int i=0; i < m_values.length; i++ )
                newValue[i] =  m_values[i];
            m_values = newValue;
        }

        /**
         * Returns a copy holding only the first m_size values.
         */
        public double[] getArray( )
        {
            double[] newValue = new double[m_size];
            for ( int i = 0; i < m_size; i++ )
                newValue[i] = m_values[i];
            return newValue;
        }
    }

    /**********************************************************************************/
    /*                                                                                */
    /* SUBCLASSES RESPONSABILITIES                                                    */
    /*                                                                                */
    /**********************************************************************************/

    // Label/Dim writing
    protected abstract void writeLabel( 
        DataOutputStream dos, 
        int wkbType, 
        int endOfListLabel,
        ByteOrder byteOrder ) throws GeometryExceptionWithContext;
    
    /**
     * Writes the label of a nested geometry with its container as context.
     */
    protected abstract void writeInnerLabel(
        DataOutputStream dos, 
        int wkbType, 
        int endOfListLabel ) throws GeometryExceptionWithContext;
    
    /**
     * Opens a list whose entry count is written with the given byte order, as for points of a line
     * or rings of a polygon.
     */
    protected abstract void writeBeginningOfList(
        ByteOrder byteOrder,
        DataOutputStream dos,
        int numEntries ) throws GeometryExceptionWithContext;
    
    /**
     * In this class, this count-free opening is used only around a single point's coordinate
     * tuple.
     */
    protected abstract void writeBeginningOfList(
        DataOutputStream dos) throws GeometryExceptionWithContext;
    /**
     * Writes one ordinate in the given byte order.
     */
    protected abstract void writeDouble(
        ByteOrder byteOrder,
        DataOutputStream dos,
        double d ) throws GeometryExceptionWithContext;
    /**
     * Separates ordinates within one point, between X and Y and before each further ordinate.
     */
    protected abstract void writeXYSeparator(
        DataOutputStream dos) throws GeometryExceptionWithContext;
    /**
     * Closes the most recently opened list, whether it is a coordinate tuple or a member list.
     */
    protected abstract void writeEndOfList(DataOutputStream dos) throws GeometryExceptionWithContext;
    
    /**
     * Separates nested geometries in a list, while writeCoordPairSeparator separates points within
     * a coordinate list.
     */
    protected abstract void writeGeometrySeparator(DataOutputStream dos) throws GeometryExceptionWithContext;
    protected abstract void writeCoordPairSeparator( DataOutputStream dos ) throws GeometryExceptionWithContext;

    // Input setup
    protected abstract DmWkInputStream getWKInputStream( byte[] wkb );
    /**
     * Writes a single byte value.
     */
    protected abstract void writeByte( DataOutputStream dos, int i ) throws GeometryExceptionWithContext ;
    /**
     * Writes a byte-order marker. Writers call it before a geometry's label, including before each
     * nested member's label.
     */
    protected abstract void writeByteOrder( DataOutputStream dos ) throws GeometryExceptionWithContext;

}
