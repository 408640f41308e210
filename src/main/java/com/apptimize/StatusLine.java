/*
 * Parses a status line into a three-digit status code and an optional reason phrase, and prints it
 * back as code and reason. parse picks where the code starts from which of two version prefixes
 * begins the line, reads exactly three characters as the code, and takes everything after a single
 * following space as the reason. Any deviation raises ProtocolException with a message from
 * STRINGS.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine
{

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Parses and returns a status line.
     * 
     * @return the status line, or null if null was parsed.
     * @throws ProtocolException
     *             if the status line is malformed.
     * 
     */
    public static StatusLine parse(final String statusLine) throws ProtocolException
    {
        if (statusLine == null)
            return null;

        final int codeStart;
        // The first prefix form requires a space at index 8 and puts the code at index 9; the
        // second form puts it at index 4.
        if (statusLine.startsWith(STRINGS[2]))
        {
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ')
                throw new ProtocolException(STRINGS[3] + statusLine);

            codeStart = 9;
        }
        else if (statusLine.startsWith(STRINGS[1]))
            codeStart = 4;
        else
            throw new ProtocolException(STRINGS[6] + statusLine);

        // Index just past the code: codeStart 9 gives 12, so the code is substring(9, 12).
        final int lengthAfterVersion = codeStart + 3;

        if (statusLine.length() < lengthAfterVersion)
        {
            throw new ProtocolException(STRINGS[5] + statusLine);
        }

        int statusCode;
        String reason = "";

        try
        {
            statusCode = Integer.parseInt(statusLine.substring(lengthAfterVersion - 3, lengthAfterVersion));
        }

        catch (NumberFormatException e)
        {
            throw new ProtocolException(STRINGS[0] + statusLine);
        }

        // A line that ends right after the code keeps the empty reason; otherwise the next
        // character must be a space and the rest, possibly empty, becomes the reason.
        if (statusLine.length() > lengthAfterVersion)
        {
            if (statusLine.charAt(lengthAfterVersion) != ' ')
            {
                throw new ProtocolException(STRINGS[4] + statusLine);
            }

            reason = statusLine.substring(lengthAfterVersion + 1);
        }

        return new StatusLine(statusCode, reason);
    }

    public final String reason;

    public final int statusCode;

    public StatusLine(final int statusCode, final String reason)
    {
        this.statusCode = statusCode;

        this.reason = reason;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();

        sb.append(this.statusCode);

        // parse never yields a null reason, but the public constructor accepts one, so it is
        // checked here.
        if (this.reason != null)
            sb.append(' ').append(this.reason);

        return sb.toString();
    }

    // Decodes an encoded string constant
    private static String decode(final String encoded)
    {
        // Each character is XORed with one of five keys chosen by its index mod 5, cycling through
        // them; applying the same pass twice restores the input.
        final char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
