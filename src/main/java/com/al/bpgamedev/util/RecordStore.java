/*
 * Reads a text resource whole, splits it into lines and keeps each key=value pair in a table that
 * getString reads; open must run first, and close drops the table.
 */
package com.al.bpgamedev.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A table of texts shipped as the resource "/" + name + ".txt": UTF-8, one key=value a line.
 */
public final class RecordStore {

    private Hashtable texts;

    public final void open(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".txt").toString());
        if (in == null) {
            throw new IOException(new StringBuffer().append("no texts for ").append(name).toString());
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            // Decoding waits until every byte is read, so a UTF-8 character split between two
            // 512-byte reads stays whole.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }

            String text = new String(out.toByteArray(), "UTF-8");
            texts = new Hashtable();
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }

                // Trim drops a line's trailing carriage return; the first '=' splits, so "a=b=c"
                // maps "a" to "b=c", a repeated key keeps its last value, and lines without a key
                // are skipped.
                String line = text.substring(start, end).trim();
                int split = line.indexOf('=');
                if (split > 0) {
                    texts.put(line.substring(0, split), line.substring(split + 1));
                }
                start = end + 1;
            }
        } finally {
            in.close();
        }
    }

    public final String getString(String key) {
        return (String) texts.get(key);
    }

    public final void close() {
        texts = null;
    }
}
