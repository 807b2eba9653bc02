package SelbeBex;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.luaj.vm2.LuaTable;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;

public class LuaJsonTableTest {
    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void decodedJsonEncodesAsEqualJson() {
        String json = "{\"name\":\"A \\\"q\\\" \u00e9\\n\",\"list\":[1,-2.5,\"x\",true,{\"id\":7},[]],\"empty\":{}}";
        LuaXmlTable root = new LuaXmlTable();
        assertEquals(utf8(json).length + 3, LuaJsonTable.decodeJsonValue(root, "result", utf8(json + " \r\n"), 0, utf8(json).length + 3));
        LuaTable result = LuaXmlTable.getChild(root, "result").checktable();
        assertEquals(json.replace("\\n", "\\u000a"), LuaJsonTable.encodeJsonValue(result, 0));
        assertEquals(7, LuaXmlTable.getChild(LuaXmlTable.getChild(result, "list").get(5).checktable(), "id").toint());
    }

    @Test
    public void shortReads() {
        byte[] cut = utf8("{\"a\":{\"b\":[1,2");
        assertEquals(0, LuaJsonTable.decodeJsonValue(new LuaXmlTable(), "result", cut, 0, cut.length));
        // decodeJsonObject tells how far it got and keeps what it decoded
        LuaXmlTable root = new LuaXmlTable();
        assertEquals(cut.length, LuaJsonTable.decodeJsonObject(root, "result", cut, 0, cut.length));
        assertEquals(2, LuaXmlTable.getChild(LuaXmlTable.getChild(LuaXmlTable.getChild(root, "result").checktable(), "a").checktable(), "b").length());
        // a cut array: the whole items that a comma follows
        byte[] array = utf8("[{\"a\":1}, {\"b\":2},{\"c\"");
        root = new LuaXmlTable();
        assertEquals(18, LuaJsonTable.decodeJsonArray(root, "result", array, 0, array.length, true));
        assertEquals(2, LuaXmlTable.getChild(root, "result").length());
        assertEquals(1, LuaJsonTable.decodeJsonArray(new LuaXmlTable(), "result", array, 0, 2, true));
        assertEquals(0, LuaJsonTable.decodeJsonArray(new LuaXmlTable(), "result", array, 0, array.length, false));
    }
}
