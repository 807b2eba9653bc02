/*
 * Decodes JSON bytes into LuaXmlTable children of a caller's table and encodes Lua tables back
 * into JSON text. Decoding is recursive descent over buf from pos to end. value, array, string and
 * literal advance pos and throw ShortRead both when the bytes run out and when they are not JSON.
 * The public decode methods turn that into a count of bytes consumed. decodeJsonArray's partial
 * mode lets a caller take a long array piece by piece, keeping only the items a comma has already
 * confirmed. Encoding walks tables recursively through encode and quote.
 */
package SelbeBex.common;

import java.nio.charset.StandardCharsets;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * JSON (UTF-8) to and from LuaXmlTable trees. Objects and arrays become LuaXmlTables:
 * an object's strings, numbers and booleans are its attributes, its objects and arrays
 * child elements named by their keys; an array's items are its children in order.
 */
public class LuaJsonTable
{
    // The bytes end before a value is complete, or hold no JSON there.
    private static class ShortRead extends Exception
    {
        ShortRead()
        {
            // With no message, no cause, and both suppression and stack-trace capture disabled,
            // the frequent short reads stay cheap to throw.
            super( null, null, false, false );
        }
    }

    private final byte[] buf;
    private final int end;
    private int pos;

    private LuaJsonTable( byte[] buf, int from, int to )
    {
        this.buf = buf;
        this.pos = from;
        this.end = to;
    }

    /**
     * Decodes the first JSON value in buf[off, off+len) into a child of parent named name.
     *
     * @return bytes consumed, trailing white space included; 0 for no complete value
     */
    public static int decodeJsonValue( LuaTable parent, String name, byte[] buf, int off, int len )
    {
        // The parser's end is exclusive: off + len.
        LuaJsonTable p = new LuaJsonTable( buf, off, off + len );
        try
        {
            p.value( parent, name );
            p.skipSpace();
            return p.pos - off;
        }
        catch( ShortRead e )
        {
            // Children appended before the short read remain in parent even though 0 is returned.
            return 0;
        }
    }

    /**
     * Decodes a JSON object; what it decoded stays in parent even when the bytes end early.
     *
     * @return how far it got
     */
    public static int decodeJsonObject( LuaTable parent, String name, byte[] buf, int off, int len )
    {
        LuaJsonTable p = new LuaJsonTable( buf, off, off + len );
        try
        {
            p.skipSpace();
            // Only an object is decoded. Any other first character returns just the count of
            // leading white space, and all-space input returns its length.
            if( p.peek() == '{' )
            {
                p.value( parent, name );
                p.skipSpace();
            }
        }
        catch( ShortRead e )
        {
            // the caller sees the short read in the count
        }
        // A positive count does not mean the object was complete, because pos stays where the
        // short read stopped.
        return p.pos - off;
    }

    /**
     * Decodes the array starting with '[' at buf[from]. With partial set, the array may be cut
     * short before to: the whole items that a comma follows are decoded.
     *
     * @return bytes from '[' through the array's end, or with partial through the last whole
     *         item and its comma; 0 for an incomplete array without partial
     */
    public static int decodeJsonArray( LuaTable parent, String name, byte[] buf, int from, int to, boolean partial )
    {
        LuaJsonTable p = new LuaJsonTable( buf, from, to );
        try
        {
            p.array( parent, name, partial );
            return p.pos - from;
        }
        catch( ShortRead e )
        {
            return 0;
        }
    }

    /**
     * Writes a LuaXmlTable, or a plain Lua table (keys 1..n make an array), as compact JSON.
     */
    public static String encodeJsonValue( LuaTable table, int level )
    {
        StringBuilder sb = new StringBuilder();
        encode( sb, table, level );
        return sb.toString();
    }

    private static void encode( StringBuilder sb, LuaValue v, int level )
    {
        if( v.istable() )
        {
            LuaTable t = v.checktable();
            int n = t.rawlen();
            // A LuaXmlTable follows its isArray flag. A plain table is an array only when rawlen
            // is above 0, so an empty plain table encodes as {}.
            if( t instanceof LuaXmlTable ? ((LuaXmlTable)t).isArray : n > 0 )
            {
                sb.append( '[' );
                for( int i = 1; i <= n; i++ )
                {
                    sb.append( i > 1 ? "," : "" );
                    encode( sb, t.rawget( i ), level + 1 );
                }
                sb.append( ']' );
                return;
            }
            // String keys come first, in the order next() yields them. Array-part items that are
            // named tables then become members keyed by their names; unnamed and non-table items
            // are skipped.
            String sep = "{";
            for( LuaValue k = t.next( NIL ).arg1(); !k.isnil(); k = t.next( k ).arg1() )
            {
                if( k.type() == LuaValue.TSTRING )
                {
                    sb.append( sep );
                    quote( sb, k.tojstring() );
                    sb.append( ':' );
                    encode( sb, t.rawget( k ), level + 1 );
                    sep = ",";
                }
            }
            for( int i = 1; i <= n; i++ )
            {
                LuaValue item = t.rawget( i );
                String name = item.istable() ? LuaXmlTable.getNameString( item.checktable() ) : null;
                if( name != null )
                {
                    sb.append( sep );
                    quote( sb, name );
                    sb.append( ':' );
                    encode( sb, item, level + 1 );
                    sep = ",";
                }
            }
            // sep still being "{" means no member was written.
            sb.append( "{".equals( sep ) ? "{}" : "}" );
        }
        else if( v.isboolean() )
        {
            sb.append( v.toboolean() );
        }
        else if( v.type() == LuaValue.TNUMBER )
        {
            double d = v.todouble();
            // Whole numbers below 1e15 print without a fraction, so 3.0 gives "3" while 2.5 gives
            // "2.5".
            sb.append( d == Math.rint( d ) && Math.abs( d ) < 1e15 ? Long.toString( (long)d ) : Double.toString( d ) );
        }
        else
        {
            // Any other value is quoted as its tojstring text.
            quote( sb, v.tojstring() );
        }
    }

    private static final LuaValue NIL = LuaValue.NIL;

    private static void quote( StringBuilder sb, String s )
    {
        sb.append( '"' );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if( c == '"' || c == '\\' )
            {
                sb.append( '\\' ).append( c );
            }
            else if( c < 0x20 )
            {
                sb.append( String.format( "\\u%04x", (int)c ) );
            }
            else
            {
                sb.append( c );
            }
        }
        sb.append( '"' );
    }

    private byte peek() throws ShortRead
    {
        if( pos >= end )
        {
            throw new ShortRead();
        }
        return buf[ pos ];
    }

    private byte next() throws ShortRead
    {
        byte b = peek();
        pos++;
        return b;
    }

    private void skipSpace()
    {
        // Bytes 0 to 32 count as white space. The >= 0 test excludes bytes above 127, which Java's
        // signed byte makes negative.
        while( pos < end && buf[ pos ] >= 0 && buf[ pos ] <= ' ' )
        {
            pos++;
        }
    }

    // A new element named name (anonymous for null), appended to parent's children.
    private static LuaXmlTable child( LuaTable parent, String name )
    {
        LuaXmlTable t = new LuaXmlTable();
        LuaXmlTable.setName( t, name );
        // Each child is appended at rawlen + 1, so children keep document order.
        parent.rawset( parent.rawlen() + 1, t );
        return t;
    }

    private void value( LuaTable parent, String name ) throws ShortRead
    {
        skipSpace();
        byte c = peek();
        if( c == '{' )
        {
            pos++;
            // The element is attached before its members are read, so after a short read a partly
            // filled element already sits in parent.
            LuaXmlTable t = child( parent, name );
            skipSpace();
            if( peek() == '}' )
            {
                pos++;
                return;
            }
            do
            {
                skipSpace();
                if( peek() != '"' )
                {
                    throw new ShortRead();
                }
                // Keys must be strings; anything else is treated as a short read.
                String key = string().tojstring();
                skipSpace();
                if( next() != ':' )
                {
                    throw new ShortRead();
                }
                // Inside an object, scalars become fields under their key, while objects and
                // arrays become child elements named by the key.
                value( t, key );
                skipSpace();
                c = next();
            }
            while( c == ',' );
            if( c != '}' )
            {
                throw new ShortRead();
            }
        }
        else if( c == '[' )
        {
            array( parent, name, false );
        }
        else
        {
            // In an array (name null) a scalar is appended. In an object it is set under its name.
            // JSON null gives NIL, and rawset with NIL stores nothing.
            LuaValue v = c == '"' ? string() : literal();
            if( name == null )
            {
                parent.rawset( parent.rawlen() + 1, v );
            }
            else
            {
                parent.rawset( name, v );
            }
        }
    }

    private void array( LuaTable parent, String name, boolean partial ) throws ShortRead
    {
        if( next() != '[' )
        {
            throw new ShortRead();
        }
        LuaXmlTable t = child( parent, name );
        t.isArray = true;
        // done and items record the position just past the last comma and the item count at that
        // point. A partial short read rolls back to them.
        int done = pos;
        int items = 0;
        skipSpace();
        // With partial set, an immediate ']' is not consumed: value then fails on it and the catch
        // resets pos to just after '['. So "[]" returns 1.
        if( !partial && peek() == ']' )
        {
            pos++;
            return;
        }
        try
        {
            while( true )
            {
                value( t, null );
                skipSpace();
                byte c = next();
                // In partial mode ']' ends nothing; it throws, which rolls back to the last comma.
                // For example, "[1,2,3]" keeps 1 and 2 and returns 5, the length of "[1,2,".
                if( c == ']' && !partial )
                {
                    return;
                }
                if( c != ',' )
                {
                    throw new ShortRead();
                }
                done = pos;
                items = t.rawlen();
            }
        }
        catch( ShortRead e )
        {
            if( !partial )
            {
                throw e;
            }
            // keep the whole items that a comma follows
            while( t.rawlen() > items )
            {
                // Items past the last confirmed one are removed from the end, and any nested
                // element a cut item began goes with it.
                t.rawset( t.rawlen(), NIL );
            }
            pos = done;
        }
    }

    private LuaValue string() throws ShortRead
    {
        // This skips the opening quote. run marks the start of an unescaped stretch that is
        // decoded as UTF-8 in one piece, which keeps multibyte characters whole.
        pos++;
        StringBuilder sb = new StringBuilder();
        int run = pos;
        while( true )
        {
            byte b = next();
            if( b == '"' || b == '\\' )
            {
                sb.append( new String( buf, run, pos - 1 - run, StandardCharsets.UTF_8 ) );
            }
            if( b == '"' )
            {
                return LuaValue.valueOf( sb.toString() );
            }
            if( b == '\\' )
            {
                byte e = next();
                switch( e )
                {
                    case 'b': sb.append( '\b' ); break;
                    case 'f': sb.append( '\f' ); break;
                    case 'n': sb.append( '\n' ); break;
                    case 'r': sb.append( '\r' ); break;
                    case 't': sb.append( '\t' ); break;
                    case 'u':
                        if( pos + 4 > end )
                        {
                            throw new ShortRead();
                        }
                        try
                        {
                            sb.append( (char)Integer.parseInt( new String( buf, pos, 4, StandardCharsets.US_ASCII ), 16 ) );
                        }
                        catch( NumberFormatException ex )
                        {
                            throw new ShortRead();
                        }
                        pos += 4;
                        break;
                    // Other escapes, such as \" \\ \/, yield the escaped character itself.
                    default: sb.append( (char)e );
                }
                run = pos;
            }
        }
    }

    private LuaValue literal() throws ShortRead
    {
        int start = pos;
        // The token is a run of letters, digits and the characters + - .
        while( pos < end && ( Character.isLetterOrDigit( buf[ pos ] ) || "+-.".indexOf( buf[ pos ] ) >= 0 ) )
        {
            pos++;
        }
        String token = new String( buf, start, pos - start, StandardCharsets.US_ASCII );
        switch( token )
        {
            case "true": return LuaValue.TRUE;
            case "false": return LuaValue.FALSE;
            case "null": return NIL;
            default:
        }
        try
        {
            if( token.matches( "-?\\d+" ) )
            {
                long l = Long.parseLong( token );
                // Integers that fit an int become Lua integers; larger ones become doubles, so
                // 3000000000 becomes 3.0E9.
                return l == (int)l ? LuaValue.valueOf( (int)l ) : LuaValue.valueOf( (double)l );
            }
            // Fractions and exponents give doubles. Forms such as "+1" or "1." match neither
            // pattern.
            if( token.matches( "-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?" ) )
            {
                return LuaValue.valueOf( Double.parseDouble( token ) );
            }
        }
        catch( NumberFormatException e )
        {
            // too long for a number
        }
        // An empty token, such as a stray character, or any unmatched token is reported as a short
        // read.
        throw new ShortRead();
    }
}
