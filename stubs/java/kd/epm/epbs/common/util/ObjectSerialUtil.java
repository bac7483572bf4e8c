// Stand-in for the base-services module's object serialisation (Java serialisation as Base64; typed JSON).
package kd.epm.epbs.common.util;

import com.fasterxml.jackson.databind.JavaType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class ObjectSerialUtil {

    public static String toByteSerialized(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializedBytes(String s) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Reads JSON as a generic type, e.g. (List.class, {Item.class}) for List&lt;Item&gt;. */
    public static <T> T parseObject4Nested(String json, Class<?> cls, Class<?>[] params) {
        try {
            return JSONUtils.MAPPER.readValue(json, type(cls, params));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toJson4Nested(Object o, Class<?> cls, Class<?>[] params) {
        try {
            return JSONUtils.MAPPER.writerFor(type(cls, params)).writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JavaType type(Class<?> cls, Class<?>[] params) {
        return JSONUtils.MAPPER.getTypeFactory().constructParametricType(cls, params);
    }
}
