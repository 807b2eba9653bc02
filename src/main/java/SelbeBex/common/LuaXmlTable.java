package SelbeBex.common;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * One element of a tree read from an XML-like config or decoded from JSON.
 * The name stands at key 0, where no attribute or JSON key can collide with it;
 * attributes are string-keyed values; child elements and text stand in order in
 * the array part.
 */
public class LuaXmlTable extends LuaTable
{
    private static final LuaValue NAME_KEY = LuaValue.valueOf( 0 );

    // true for a decoded JSON array, so that an empty one encodes as [] again
    boolean isArray;

    public LuaXmlTable() {}

    public LuaValue getName()
    {
        return rawget( NAME_KEY );
    }

    /**
     * The element's text: its string items joined.
     */
    public LuaValue getText()
    {
        StringBuilder sb = new StringBuilder();
        for( int i = 1; i <= rawlen(); i++ )
        {
            LuaValue item = rawget( i );
            if( item.type() == TSTRING )
            {
                sb.append( item.tojstring() );
            }
        }
        return LuaValue.valueOf( sb.toString() );
    }

    public String tojstring()
    {
        return getText().tojstring();
    }

    public LuaValue getFirstChild()
    {
        return getFirstChild( this );
    }

    /**
     * The attribute of that name, else the first child element so named, else null.
     */
    public static LuaValue getChild( LuaTable t, String name )
    {
        LuaValue v = t.rawget( name );
        if( !v.isnil() )
        {
            return v;
        }
        for( int i = 1; i <= t.rawlen(); i++ )
        {
            LuaValue item = t.rawget( i );
            if( item.istable() && name.equals( getNameString( item.checktable() ) ) )
            {
                return item;
            }
        }
        return null;
    }

    public static LuaValue getFirstChild( LuaTable t )
    {
        return t.rawlen() > 0 ? t.rawget( 1 ) : null;
    }

    /**
     * The item after child in the array part, null past the end.
     */
    public static LuaValue getNextChild( LuaTable t, LuaValue child )
    {
        int n = t.rawlen();
        for( int i = 1; i < n; i++ )
        {
            if( t.rawget( i ) == child )
            {
                return t.rawget( i + 1 );
            }
        }
        return null;
    }

    public static String getNameString( LuaTable t )
    {
        LuaValue name = t.rawget( NAME_KEY );
        return name.isnil() ? null : name.tojstring();
    }

    public static void setName( LuaTable t, String name )
    {
        t.rawset( NAME_KEY, name == null ? NIL : LuaValue.valueOf( name ) );
    }

    /**
     * Puts child in place of the parent's child element of the same name.
     */
    public static void replaceChild( LuaTable parent, LuaTable child )
    {
        String name = getNameString( child );
        for( int i = 1; i <= parent.rawlen(); i++ )
        {
            LuaValue item = parent.rawget( i );
            if( item.istable() && name != null && name.equals( getNameString( item.checktable() ) ) )
            {
                parent.rawset( i, child );
                return;
            }
        }
    }
}
