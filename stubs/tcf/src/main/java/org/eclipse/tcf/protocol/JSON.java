/*
 * Stand-in for TCF's org.eclipse.tcf.protocol.JSON, which no registry serves. The JSON text
 * work is handed on to Gson.
 */
package org.eclipse.tcf.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

/**
 * Encodes argument sequences: each value as JSON text followed by a zero byte. Arrays and lists
 * come back as lists, objects as maps, whole numbers as Long, and null stays null.
 */
public final class JSON {

    private static final Gson fgGson = new GsonBuilder().serializeNulls().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private JSON() {
    }

    public static byte[] toJSONSequence(Object[] objects) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (objects != null) {
            for (Object object : objects) {
                try {
                    buffer.write(fgGson.toJson(object).getBytes(StandardCharsets.UTF_8));
                } catch (JsonParseException | UnsupportedOperationException e) {
                    throw new IOException(e);
                }
                buffer.write(0);
            }
        }
        return buffer.toByteArray();
    }

    public static Object[] parseSequence(byte[] data) throws IOException {
        List<Object> objects = new ArrayList<Object>();
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                try {
                    objects.add(fgGson.fromJson(new String(data, start, i - start, StandardCharsets.UTF_8), Object.class));
                } catch (JsonParseException e) {
                    throw new IOException(e);
                }
                start = i + 1;
            }
        }
        if (start != data.length) {
            throw new IOException("Unterminated JSON sequence"); //$NON-NLS-1$
        }
        return objects.toArray();
    }
}
