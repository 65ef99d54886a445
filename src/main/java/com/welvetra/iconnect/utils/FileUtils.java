/*
 * Appends text to a file, creating the parent directories first, and only prints errors.
 */
package com.welvetra.iconnect.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class FileUtils {

    /** 把文字追加写入 dirPath + fileName，缺少的目录会先建好 */
    public static void writeTxtToFile(String content, String dirPath, String fileName) {
        // The two parts are joined directly, so dirPath must end with a path separator.
        File file = new File(dirPath + fileName);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
