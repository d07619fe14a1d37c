package com.eg;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EgCrypt
{
    // The stored sql.password is the password's UTF-8 bytes in Base64.
    public static String decrypt(String stored)
    {
        // Invalid Base64 throws IllegalArgumentException, and null throws NullPointerException.
        return new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8);
    }
}
