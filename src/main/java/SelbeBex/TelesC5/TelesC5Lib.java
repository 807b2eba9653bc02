package SelbeBex.TelesC5;

import SelbeBex.common.CancelFunction;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * The Lua library teles_c5 (submit, cancel), loaded as luaj's own: globals.load( new TelesC5Lib() ).
 */
public class TelesC5Lib extends TwoArgFunction
{
    public LuaValue call( LuaValue modname, LuaValue env )
    {
        LuaTable lib = new LuaTable();
        lib.set( "submit", new SubmitFunction() );
        lib.set( "cancel", new CancelFunction() );
        env.set( "teles_c5", lib );
        return lib;
    }
}
