import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PropertyFile {
    private Hashtable entries = new Hashtable();

    /**
     *  Reads a property resource and parses its entries; a missing resource adds none.
     *
     *@param  source  resource path
     */
    public void load(String source) throws IOException  {
	InputStream is = null;
        StringBuffer strsource = new StringBuffer();
	is = getClass().getResourceAsStream(source);
	if (is == null)
	    return;

        int c = 0;
        // Each byte becomes one char, so only single-byte text reads as written. Other characters
        // need backslash-u escapes.
        while ((c = is.read()) != -1) {
            strsource.append((char) c);
        }
	parse(new String(strsource));
    }


    /**
     *  Returns the value stored for the key, or an empty string.
     */
    public String getValue(String key) {
        if (entries.containsKey(key))
  	   return (String) entries.get(key);
	else
           return "";
    }

    /**
     *  Returns the value as an int, 0 when it is missing or empty.
     */
    public int getInt(String key) {
	String value = this.getValue(key);
	int i = 0;
	// A missing or empty value reads as 0, and non-numeric text throws NumberFormatException.
	if(value.length() == 0)
		i = 0;
	else
		i = Integer.parseInt(value);
	return i;
    }

    /**
     *  Decodes backslash-u escapes with four hex digits.
     */
    private static String unescape(String value) {
        int idx = 0;
        int found;
        StringBuffer buf = new StringBuffer();
        // Every backslash-u needs four hex digits after it, or this throws.
        while ((found = indexOfString(value, "\\u", idx)) >= idx) {
          buf.append(value.substring(idx, found));
          buf.append(
            (char) (Integer.parseInt(value.substring(found + 2, found + 6), 16)));
          idx = found + 6;
        }
        if (idx > 0) {
          buf.append(value.substring(idx, value.length()));
          return buf.toString();
        }
        return value;
    }


    /**
     *  Index of the first c at or after startp, or -1.
     */
    private static int indexOfChar(String buffer, char c, int startp) {
        int rc = -1;
        for (int t = startp; t < buffer.length(); t++) {
            if (buffer.charAt(t) == c) {
                rc = t;
                break;
            }
        }
        return rc;
    }


    /**
     *  Index of the first occurrence of lookingfor at or after startp, or -1.
     */
    private static int indexOfString(String buffer, String lookingfor, int startp) {
        int rc = -1;
        int wordlen = lookingfor.length();
        int max = buffer.length() - wordlen;
        for (int m = startp; m <= max; m++) {
            int n = 0;
            while (n < wordlen && buffer.charAt(m + n) == lookingfor.charAt(n)) {
                // rc is set only after the last character matches.
                if (n == wordlen - 1) {
                    rc = m;
                }
                n++;
            }
            if (rc >= 0) {
                break;
            }
        }
        return rc;
    }


    /**
     *  Parses key=value lines; lines starting with # are skipped.
     */
    public void parse(String buffer) {
        // The added newline makes sure the final line gets parsed.
        if (!buffer.endsWith("\n"))
            buffer = buffer + "\n";
        int start = 0;
        int end = 0;
        while ((end = indexOfChar(buffer, '\n', start)) >= start) {
            // Only a # in the first column skips a line. A later duplicate key replaces the
            // earlier value.
            if (buffer.charAt(start) != '#') {
              // The first = splits the line, so a=b=c stores key a with value b=c. Keys and values
              // are trimmed, and values unescaped.
              int eq = indexOfString(buffer, "=", start);
              // A line without = becomes an untrimmed key with an empty value, so a blank line
              // stores the empty key.
              if( eq > start && eq < end)  {
                entries.put(buffer.substring(start, eq).trim(),
                            unescape(buffer.substring(eq + 1, end).trim()));
              }  else
                  entries.put(buffer.substring(start, end), "");
            }
            start = end + 1;
        }
    }
}
