/*
 * Loads resources from the jar by absolute path. read gives a resource's raw bytes and loadImage
 * gives a MIDP Image; each prints a message and returns null when loading fails. get hands out one
 * shared instance, created on first use.
 */
package bradalor.audio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private static ResourceLoader instance;

    private ResourceLoader() {
    }

    public static ResourceLoader get() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /** The bytes of the jar resource /name, or null when it can't be read. */
    public byte[] read(final String name) {
        try {
            // getResourceAsStream gives null for a resource that is absent, so the first read
            // below throws NullPointerException and the catch returns null.
            final InputStream in = getClass().getResourceAsStream("/" + name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("Resource not found: " + name);
            return null;
        }
    }

    public static Image loadImage(final String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("Image not found: " + name);
            return null;
        }
    }
}
