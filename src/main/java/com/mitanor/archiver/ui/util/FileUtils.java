package com.mitanor.archiver.ui.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small text files under the app's files dir, named by a path such as "/x.t".
 */
public class FileUtils {
    public static String readFile(Context context, String path) throws IOException {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), path).toPath()), StandardCharsets.UTF_8).trim();
    }

    public static void writeFile(Context context, String path, String text) throws IOException {
        Files.write(new File(context.getFilesDir(), path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
