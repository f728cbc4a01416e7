// Stand-in for uCrop's util.FileUtils: copies one file to another path (a file copied onto itself stays as it is).
package com.yalantis.ucrop.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void copyFile(String from, String to) throws IOException {
        if (new File(from).getCanonicalPath().equals(new File(to).getCanonicalPath()))
            return;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
