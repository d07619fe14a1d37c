/*
 * Parses a UTF-8 INI-style file into a map from section name to a map of key to value, read back
 * through getValue. Each line is trimmed. A bracketed line starts a new section. A line with '='
 * after its first character adds a key to the latest section. Lines before any section, lines
 * without '=', and lines starting with '=' are dropped. A repeated key keeps its last value.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class IniFile
{
    private HashMap sections = new HashMap();

    @SuppressWarnings("unchecked")
    public IniFile(String fileName)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
            HashMap current = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]"))
                {
                    current = new HashMap();
                    // A repeated header replaces the earlier section's map, so only the last
                    // section of that name survives; "[ A ]" is stored under "A".
                    sections.put(line.substring(1, line.length() - 1).trim(), current);
                }
                else if (current != null && line.indexOf("=") > 0)
                {
                    // The value is everything after the first '=', so a JDBC URL with ";A=B"
                    // parts stays whole.
                    current.put(line.substring(0, line.indexOf("=")).trim(), line.substring(line.indexOf("=") + 1).trim());
                }
            }
            reader.close();
        }
        catch (Exception e)
        {
            // Errors are only printed, so a missing file gives an object whose lookups all return
            // null, and a failed read keeps the sections parsed before it.
            e.printStackTrace();
        }
    }

    public String getValue(String section, String key)
    {
        HashMap values = (HashMap) sections.get(section);
        if (values == null)
        {
            // A missing section and a missing key both give null.
            return null;
        }
        return (String) values.get(key);
    }
}
