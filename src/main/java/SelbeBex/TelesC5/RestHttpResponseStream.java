/*
 * Buffers the bytes of an HTTP response body and turns them into queued response buffers built
 * from the transaction's response template. Each write appends to the inherited byte array. Once a
 * nonzero chunk size is reached, it either streams a base64 string value, named by a tag, out to a
 * file, or decodes the complete part of a leading JSON array; it then compacts the buffer so later
 * writes continue the same document. flush decodes what is left as one JSON value, or passes it on
 * as UTF-8 text when that fails. Each buffer carries the headers gathered by writeHeader up to
 * that moment, and propogateRuntimeError enqueues an error buffer instead.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.logging.HttpLog;

import java.io.FileOutputStream;

import org.luaj.vm2.LuaValue;

/**
 * The decode steps below read and rewrite the inherited buf and count fields directly, moving
 * unconsumed bytes down instead of copying the stream.
 */
public class RestHttpResponseStream extends java.io.ByteArrayOutputStream {
    private static final String CLASSNAME= RestHttpResponseStream.class.getSimpleName();
    private static final String LUALIB= "teles_c5";
    private static final String FLUSH_FUNC= CLASSNAME+"::flush(): ";
    /**
     * Every RestResponseBuffer is built from trans.getResponseTemplate(), and none is enqueued
     * while that template is null.
     */
    private Transaction trans;
    private org.luaj.vm2.LuaTable assoc;
    /**
     * Passed on to HttpErrorBuffer when a runtime error is propagated.
     */
    private String method;
    /**
     * A non-null data_filename makes write extract the base64 string value of the key data_tag
     * into that file instead of decoding JSON arrays.
     */
    private String data_tag, data_filename;
    /**
     * Total decoded bytes written to the file so far; while it is zero the file is opened for
     * truncation, and the buffer is not compacted.
     */
    private int data_filesize;
    /**
     * Minimum buffered size before writes trigger incremental processing; zero, the default,
     * leaves all decoding to flush.
     */
    private int chunk_size;
    /**
     * CRLF-terminated header lines, null until the first writeHeader call.
     */
    private String headers;
    
    /**
     * ASCII delimiters compared with raw buffer bytes; they never occur inside a multibyte UTF-8
     * sequence.
     */
    private static final byte UTF8_JSON_ARRAY_START= '[';
    private static final byte UTF8_JSON_ARRAY_END= ']';
    private static final byte UTF8_JSON_OBJECT_START= '{';
    private static final byte UTF8_JSON_OBJECT_END= '}';
    private static final byte UTF8_COMMA= ',';

	/**
	 * Sets the threshold to the tag length plus its two quotes and colon, e.g. tag file gives 7,
	 * the length of "file":. data_tag must not be null.
	 */
	@SuppressWarnings("all")
    public RestHttpResponseStream(
        final org.luaj.vm2.LuaTable assoc,
        final Transaction trans,
        final String method, 
        final String data_filename, 
        final String data_tag
    ){
        super();
        this.assoc= assoc;
        this.trans= trans;
        this.method= method;
        this.data_filename= data_filename;
        this.data_tag= data_tag;
        this.chunk_size= (data_tag.length() + 3);
    }
    
    /**
     * Leaves chunk_size at zero, so writes only buffer and all decoding waits for flush.
     */
    public RestHttpResponseStream(final org.luaj.vm2.LuaTable assoc, final Transaction trans, final String method) {
        super();
        this.assoc= assoc;
        this.trans= trans;
        this.method= method;
    }

    /**
     * Leaves data_filename null, so reaching chunk_size_n triggers partial JSON array decoding.
     */
    public RestHttpResponseStream(final org.luaj.vm2.LuaTable assoc, final Transaction trans, final String method, final int chunk_size_n) {
        super();
        this.chunk_size= chunk_size_n;
        this.assoc= assoc;
        this.trans= trans;
        this.method= method;
    }
    
    /**
     * The transaction holds the request's socket, so that cancelling it closes the connection.
     */
    public void setSocket(final java.net.Socket socket) {
        trans.setConnection(socket);
    }

    /**
     * With a null key, value is taken as a whole header line; otherwise it becomes "key: value".
     * Each line ends with CRLF, so headers holds a block without its closing blank line.
     */
    public void writeHeader(String key, String value) {
        if (key!=null) {
            value= key + ": " + value;
        }
        HttpLog.getInstance().info("writeHeader: "+value);
        if (this.headers==null) {
            this.headers= value + "\r\n";
        } else {
            this.headers+= value + "\r\n";
        }
    }
    
    public void write(final byte[] b) {
        // super.write calls the inherited method directly, so the overriding three-argument write
        // does not process the same bytes twice.
        super.write(b, 0, b.length);
        
        // Checked after every write; a processing step lowers count only when it consumes bytes,
        // so a stalled buffer is retried on each later write.
        if ((chunk_size > 0) && (size() >= chunk_size)) {
            if (data_filename != null) {
                try_extract_datafile();
            } else {
                try_partial_decode();
            }
        }
    }
    public void write(byte[] b, int off, int len) {
        super.write(b, off, len);
        
        if ((chunk_size > 0) && (size() >= chunk_size)) {
            if (data_filename != null) {
                try_extract_datafile();
            } else {
                try_partial_decode();
            }
        }
    }

    /**
     * Decodes the buffer as one JSON value from offset 0. If bytes are decoded and a template
     * exists, the tree is enqueued and the bytes after the value are kept: count 100 with 80
     * decoded moves 20 bytes to the front and sets count to 20. Otherwise the whole buffer goes
     * out as UTF-8 text and is cleared.
     */
    public void flush() {
        HttpLog log= HttpLog.getInstance();
        int json_bytes_decoded= -1;
        
        String msg= "received " + count + " bytes:";
        log.info(FLUSH_FUNC+msg, this);
        if (count > 0) {
            LuaXmlTable xml= null; 
            try {
                xml= new LuaXmlTable();
                json_bytes_decoded= LuaJsonTable.decodeJsonValue(xml, "result", buf, 0, count);
            }
            catch (Exception e) {
                log.err(FLUSH_FUNC, e);
                json_bytes_decoded= -1;
            }
            if ((json_bytes_decoded > 0) && trans.getResponseTemplate()!=null) {
                log.info(FLUSH_FUNC+"decoded "+json_bytes_decoded+" of "+count+" bytes");
                RestResponseBuffer template= (RestResponseBuffer) trans.getResponseTemplate();
                RestResponseBuffer buffer= new RestResponseBuffer(template, xml, true);
                buffer.setHeader(headers);
                buffer.setContent(null);
                buffer.enqueue();
                
                int number_of_bytes_unprocessed= count - json_bytes_decoded;
                if (number_of_bytes_unprocessed > 0) {
                    log.deb(FLUSH_FUNC+"remaining "+number_of_bytes_unprocessed);
                    System.arraycopy(buf, json_bytes_decoded, buf, 0, number_of_bytes_unprocessed);
                    count= number_of_bytes_unprocessed;
                } else {
                    reset();
                }
                return;
            }
            else {
                log.err(FLUSH_FUNC+"decoded "+json_bytes_decoded+" of "+count+" bytes");
            }
        }
        
        // Reached when the buffer is empty or the JSON decode failed; count already equals size()
        // here.
        count= size();
        String str= "";
        if (count > 0) {
            try {
                str= toString("UTF-8");
            }
            catch (Exception e) {
                log.err(FLUSH_FUNC+"UTF-8 decoding exception: " + e.toString());
                str= "";
            }
        }
        log.warn(FLUSH_FUNC+"undecoded response length "+count);
        // str is never null at this point, so with a template a buffer is enqueued even for an
        // empty body.
        if ((str!=null) && trans.getResponseTemplate()!=null) {
            RestResponseBuffer template= (RestResponseBuffer) trans.getResponseTemplate();
            RestResponseBuffer buffer= new RestResponseBuffer(template);
            buffer.setHeader(headers);
            buffer.setContent(str);
            buffer.enqueue();
        }
        reset();
    }
    
    /**
     * Emits the completed elements of a JSON array near the start of the buffer as a separate
     * response. It keeps the prefix up to the '[' so the next call sees the same array opening
     * again.
     */
    private void try_partial_decode() {
        int i= 0;
        int braces_level= 0;
        // Looks for the '[' only within the first 40 bytes and counts each '{' before it as one
        // nesting level; closing braces are not counted.
        while ((i < count) && (i < 40)) {
            if (buf[i] == UTF8_JSON_OBJECT_START) {
                ++braces_level;
            }
            if (buf[i] == UTF8_JSON_ARRAY_START) {
                break;
            }
            ++i;
        }
        // From the end, i moves back to the last '{' after the '['. Decoding stops there so a
        // trailing object that may be incomplete stays buffered; with no such '{', i ends at from.
        if ((i < count) && (buf[i] == UTF8_JSON_ARRAY_START)) {
            int from= i;
            i= count;
            while ((i > from) && (buf[--i] != UTF8_JSON_OBJECT_START))
                ;
            
            LuaXmlTable xml= new LuaXmlTable();
            int json_bytes_decoded= LuaJsonTable.decodeJsonArray(xml, "result", buf, from, i, true);
            if ((json_bytes_decoded > 1) && trans.getResponseTemplate()!=null) {
                RestResponseBuffer template= (RestResponseBuffer) trans.getResponseTemplate();
                i= from;
                
                // The enclosing keys are rebuilt around the decoded array only when the array is
                // not at offset 0 and sits inside at least one object.
                if ((i > 0) && (braces_level > 0)) {
                    xml= embedInSurroundingObject(buf, i, json_bytes_decoded, braces_level, xml.getFirstChild());
                }
                RestResponseBuffer buffer= new RestResponseBuffer(template, xml, false);
                buffer.setHeader(headers);
                buffer.setContent(null);
                buffer.enqueue();
                
                // Example: prefix {"a": puts '[' at 5, count 50 and 30 bytes decoded give next 35
                // and 15 unprocessed bytes. These move to offset 6 and count becomes 21, leaving
                // {"a":[ followed by the rest.
                int next= i + json_bytes_decoded;
                int number_of_bytes_unprocessed= count - json_bytes_decoded - i;
                System.arraycopy(buf, next, buf, i+1, number_of_bytes_unprocessed);
                count= i + 1 + number_of_bytes_unprocessed;
            }
        }
    }
    
    /**
     * Decodes the prefix closed as an empty array and one brace, e.g. {"a": becomes {"a":[]}. It
     * must consume the whole buffer, or null is returned and the caller falls back.
     */
    private static LuaXmlTable embedInSurroundingLuaObject(final byte[] head, int headlen, int braces_level, final org.luaj.vm2.LuaTable child) {
        HttpLog log= HttpLog.getInstance();
        log.deb("embedInSurroundingLuaObject: headlen "+headlen+", "+braces_level+" braces");
        byte[] buf= new byte[headlen+3];
        System.arraycopy(head, 0, buf, 0, headlen);
        buf[headlen+0]= UTF8_JSON_ARRAY_START;
        buf[headlen+1]= UTF8_JSON_ARRAY_END;
        buf[headlen+2]= UTF8_JSON_OBJECT_END;
        
        LuaXmlTable xml= new LuaXmlTable();
        int bytes= LuaJsonTable.decodeJsonObject(xml, "result", buf, 0, buf.length);
        if (bytes < buf.length) {
            log.err("embedInSurroundingObject: decode error "+bytes);
            try {
                log.err("decode: "+new String(buf, "utf-8"));
            }
            catch (Exception ee) {}
            return null;
        }
        
        // walk down the first children to the array's enclosing level
        org.luaj.vm2.LuaTable parent= xml;
        // Descends braces_level+1 first-child steps. At the last step the decoded array takes the
        // name of the empty placeholder found there and replaces it in its parent.
        for (int lvl= 0; lvl<=braces_level; ++lvl) {
            String parent_name= LuaXmlTable.getNameString(parent);
            LuaValue first= LuaXmlTable.getFirstChild(parent);
            if ((first==null) || !first.istable()) {
                log.err("parent(level "+lvl+"): "+(parent_name==null?"anonymous":parent_name)+": child is not a table");
                break;
            }
            org.luaj.vm2.LuaTable first_child= first.checktable();
            String child_name= LuaXmlTable.getNameString(first_child);
            log.deb("parent(level "+lvl+"): "+(parent_name==null?"anonymous":parent_name)+", child: "+(child_name==null?"anonymous":child_name));
            if (lvl == braces_level && child_name!=null) {
                log.deb("embedInSurroundingLuaObject: replace child "+child_name+" in "+(parent_name==null?"anonymous":parent_name));
                LuaXmlTable.setName(child, child_name);
                LuaXmlTable.replaceChild(parent, child);
                return xml;
            } else {
                parent= first_child;
            }
        }
        log.err("embedInSurroundingLuaObject: not enough levels");
        return null;
    }

    /**
     * First tries to graft the decoded array into the parsed prefix. Failing that, it re-decodes
     * the prefix plus the consumed array bytes, closed with ']' and one '}' per level.
     */
    private static LuaXmlTable embedInSurroundingObject(final byte[] head, int headlen, int bytec, final int braces_level, final LuaValue child) {
        int to= headlen+bytec;
        HttpLog log= HttpLog.getInstance();
        log.deb("try_partial_decode(with surrounding object): headlen "+headlen+", "+braces_level+" braces");
        if ((child!=null) && child.istable()) {
            LuaXmlTable lua= embedInSurroundingLuaObject(head, headlen, braces_level, child.checktable());
            if (lua != null) {
                return lua;
            }
        }
        // to+1+braces_level bytes suffice because trimming only shortens the copy. Example:
        // {"a":[1,2, with headlen 5 and 5 bytes consumed becomes {"a":[1,2]}.
        byte[] buf= new byte[to+1+braces_level];
        System.arraycopy(head, 0, buf, 0, to);
        // drop trailing whitespace and commas before closing the array
        while (to > 0) {
            byte b= buf[to-1];
            // Negative bytes belong to multibyte UTF-8 characters and count as content, so
            // trimming stops there.
            if (((b < 0) || (b > ' ')) && (b != UTF8_COMMA)) {
                break;
            }
            --to;
        }
        buf[to++]= UTF8_JSON_ARRAY_END;
        for (int i= 0; i<braces_level; ++i) {
            buf[to+i]= UTF8_JSON_OBJECT_END;
        }
        to+= braces_level;
        try {
            String str= new String(buf, 0, to, "utf-8");
            log.deb("decode: "+str);
        }
        catch (Exception ee) {}
        LuaXmlTable xml= new LuaXmlTable();
        int bytes= LuaJsonTable.decodeJsonObject(xml, "result", buf, 0, to);
        if (bytes < bytec) {
            log.err("embedInSurroundingObject: decode error "+bytes);
        }
        return xml;
    }

    /**
     * Writes the tagged base64 value to data_filename in block-sized steps. It then removes the
     * decoded characters from the buffer, keeping everything up to the opening quote plus any
     * undecoded tail.
     */
    private void try_extract_datafile() {
        HttpLog log= HttpLog.getInstance();
        int limit= count, a= -1, b= -1, colon= -1, i, lim;
        int data= 0;
        // locate the opening quote of the value following "data_tag":
        for (i= 0; i<limit; ++i) {
            byte b2= buf[i];
            if (b2 == ':') {
                colon= i;
            } else if (b2 == '"') {
                // A quote opens a value when the last colon lies between it and the previous
                // quote; the key is then the text between quotes a and b, and data points just
                // past the value's opening quote.
                if ((colon > b) && (colon < i)) { 
                    if (is_searched_tag(buf, a+1, b)) {
                        data= i + 1;
                        break;
                    }
                }
                a= b;
                b= i;
            }
        }
        if (data > 0) {
            int next_out= data, next_b64= data;
            lim= limit;
            for (i= data; i<limit; ++i) {
                if (buf[i] == '"') {
                    lim= i;
                    break;
                }
            }
            // Without a closing quote, nothing is done until at least 480 value characters are
            // buffered.
            if (lim == limit) { // unterminated data block, wait for at least one full block
                if ((data + 480) > lim) {
                    log.deb("try_extract_datafile: too few bytes " + (lim - data) + ", expect 480");
                    return;
                }
            }
            FileOutputStream file_out= null;
            try {
                // Appends once data has been written, so the first successful extraction truncates
                // an existing file.
                file_out= new FileOutputStream(data_filename, data_filesize>0);
            }
            catch (Exception ee) {
                log.err("opening file " + data_filename, ee);
            }
            if (file_out == null) {
                log.err("try_extract_datafile: cannot open file \""+data_filename+"\"");
                return;
            }
            try {
                log.deb("try_extract_datafile: decode start "+data+", stop "+lim+" to "+data_filename);
                while (next_b64 < lim) {
                    byte[] decoded= null;
                    // 480 is a multiple of four, so each block ends on a whole base64 group.
                    if ((next_b64 + 480) <= lim) { // full block of encoded data
                        decoded= Base64.decode(buf, next_b64, 480, 0);
                        next_b64+= 480;
                    } else if (limit > lim) {
                        decoded= Base64.decode(buf, next_b64, lim - next_b64, 0);
                        next_b64= lim;
                    } else {
                        log.deb("try_extract_datafile: keeping "+(lim - next_b64)+" bytes");
                        lim= next_b64;
                        break;
                    }
                    if ((decoded != null) && (decoded.length > 0)) {
                        log.deb("try_extract_datafile: writing "+decoded.length+" bytes to \""+data_filename+"\"");
                        file_out.write(decoded);
                        data_filesize+= decoded.length;
                    }
                }
            }
            catch (Exception ee) {
                log.err("try_extract_datafile: decoding", ee);
                // the data from the failed block on stays in the buffer
                lim= next_b64;
            }
            try {
                file_out.close();
            }
            catch (Exception ee) {
                log.err("try_extract_datafile: closing", ee);
            }
            // Example: value starting at 20, count 1000 and no closing quote decode blocks 20-500
            // and 500-980. The 20 remaining characters move to offset 20 and count becomes 40.
            if (data_filesize > 0) {
                if (lim < limit) { // keep remaining buffer
                    int len= limit - lim;
                    System.arraycopy(buf, lim, buf, next_out, len);
                    count= (next_out + len);
                } else {
                    count= next_out;
                }
            }
        } else {
            log.deb("try_extract_datafile: no data tag");
        }
    }
    
    /**
     * Compares bytes a up to b, decoded as UTF-8, with data_tag; a decoding failure counts as no
     * match. With a = -1 from the caller the range starts at 0.
     */
    private boolean is_searched_tag(final byte[] buf, int a, int b) {
        boolean is_searched_tag= false;
        HttpLog log= HttpLog.getInstance();
        try {
            String str= new String(buf, a, b - a, "UTF-8");
            log.deb("is_searched_tag: found \""+str+"\", searching for \""+data_tag+"\"");
            is_searched_tag= str.equals(data_tag);
        }
        catch (Exception ee) {
            log.err("is_searched_tag", ee);
        }
        return is_searched_tag;
    }

    /**
     * Returns the buffer as UTF-8 text, or the class name if both decode attempts throw.
     */
    public String toString() {
        HttpLog log= HttpLog.getInstance();
        String str= null;
        try {
            str= toString("UTF-8");
        }
        catch (Exception ee) {
            log.err(CLASSNAME+"::toString()", ee);
            try {
                str= super.toString("UTF-8");
            }
            catch (Exception eee) {
                log.err("ByteArrayOutputStream::toString()", eee);
                str= CLASSNAME;
            }
        }
        return str;
    }
    
    /**
     * Splits err at the first blank line into a header and a body. Example: "H: v\r\n\r\nbody"
     * gives header "H: v\r\n" and content "body". Without a blank line after offset 0, the whole
     * string becomes the header and no content is set.
     */
    public void propogateRuntimeError(String err) {
        HttpLog log= HttpLog.getInstance();
        log.info("propogateRuntimeError("+err+")");
        HttpErrorBuffer buffer= new HttpErrorBuffer(trans, method);
        int end_of_header= err.indexOf("\r\n\r\n");
        if (end_of_header > 0) {
            end_of_header+= 2;
            buffer.setHeader(err.substring(0, end_of_header));
            String content;
            // Skips further CRLF pairs, so extra blank lines before the body are dropped.
            do {
                end_of_header+= 2;
                content= err.substring(end_of_header);
            } while (content.startsWith("\r\n"));
            buffer.setContent(content);
        } else {
            buffer.setHeader(err);
        }
        buffer.enqueue();
    }
}
