package com.obvalor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads back objects stored as text: Java serialization, each byte written as two letters,
 * 'a' plus its high four bits, then 'a' plus its low four bits.
 */
public class ObjectSerializer {

    /**
     * Returns the object the text encodes, or null for null or empty text.
     */
    public static Object deserialize(String str) throws IOException, ClassNotFoundException {
        if (str == null || str.length() == 0)
            return null;
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (((str.charAt(2 * i) - 'a') << 4) + (str.charAt(2 * i + 1) - 'a'));
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
