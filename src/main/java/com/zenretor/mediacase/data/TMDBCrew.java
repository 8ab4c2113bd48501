/*
 * Converts a crew member between its fields and its text form: the String constructor parses, and
 * toStringBuffer writes through inverse encode and decode helpers, so a round trip keeps nulls and
 * empty strings apart.
 */
package com.zenretor.mediacase.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

// A crew member: name and picture path. Stored as text "<name>;<picture>", each part empty for null
// or "=" + its URL-encoded value, so the text holds no "|" (actors are joined with "|").
public class TMDBCrew {
    private String name;
    private String picUrl;

    public TMDBCrew() {
    }

    public TMDBCrew(String text) {
        // The -1 limit keeps trailing empty parts, so ";" yields two null fields and "=Ann;"
        // yields the name Ann with no picture.
        String[] parts = text.split(";", -1);
        if (parts.length != 2) throw new IllegalArgumentException("not a crew member: " + text);
        name = decode(parts[0]);
        picUrl = decode(parts[1]);
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPicUrl() { return picUrl; }

    public void setPicUrl(String picUrl) { this.picUrl = picUrl; }

    public StringBuffer toStringBuffer() {
        return new StringBuffer(encode(name)).append(';').append(encode(picUrl));
    }

    private static String encode(String s) {
        try {
            // The "=" prefix separates an empty string, written "=", from null, written as
            // nothing, and URL-encoding turns ";" and "|" into escapes.
            return s == null ? "" : "=" + URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        if (s.isEmpty()) return null;
        if (!s.startsWith("=")) throw new IllegalArgumentException("not a crew field: " + s);
        try {
            return URLDecoder.decode(s.substring(1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
