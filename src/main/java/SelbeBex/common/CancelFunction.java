package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class CancelFunction extends VarArgFunction
{
private ScriptLog log = ScriptLog.getInstance();

public Varargs invoke(Varargs vargs)
{
    // Argument 1 must be a table or Lua raises an error; only arguments 2 and 3 are used below.
    vargs.checktable(1);

    Association association = ((Transaction) vargs.checktable(2)).getAssociation();
    Transaction trans = null;
    // Argument 3 is either a transaction table, whose "ID" field gives the id, or a plain numeric
    // id.
    LuaTable luaTrans = vargs.istable(3) ? vargs.checktable(3) : null;
    long tid = luaTrans != null ? luaTrans.get("ID").checklong() : vargs.checklong(3);
    if (luaTrans instanceof Transaction)
    {
        // A transaction is only used directly if the association accepts it; a plain table, or one
        // the association does not hold, falls back to lookup by id.
        if (association.validateTransaction((Transaction)luaTrans))
        {
            log.deb("CancelFunction: Lua table validated as Transaction");
            trans = (Transaction) luaTrans;
        }
    }
    // get transaction
    log.deb("CancelFunction: cancel transaction " + tid);
    if (trans == null)
        trans = association.getTransactionById(tid);

    // An unknown id enqueues nothing, but the function still returns 0.
    if (trans != null)
    {
        TransactionCancelBuffer tcb = new TransactionCancelBuffer(association, trans);
        tcb.enqueue();
    }

    return LuaValue.valueOf(0);
}
}
