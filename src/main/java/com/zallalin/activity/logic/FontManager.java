/*
 * Scans the fixed font directories named in GlobalConstants for .ttf, .otf and .ttc files and
 * returns a map from each file's absolute path to its display name. Nothing is cached, so each
 * call reads the file system again.
 */
package com.zallalin.activity.logic;

import com.zallalin.activity.utils.GlobalConstants;

import java.io.File;
import java.util.HashMap;

public class FontManager {

    private static final String[] FONT_DIRECTORIES = new String[] { GlobalConstants.SYSTEM_FONT,
            GlobalConstants.SYSTEM_FONTS, GlobalConstants.DATA_FONTS };
    private static final String[] FONT_EXTENSIONS = new String[] { ".ttf", ".otf", ".ttc" };

    /**
     * 枚举设备字体: maps each font file's path to its name, the file name without its extension.
     * Folders that don't exist give nothing.
     */
    public HashMap<String, String> enumerateFonts() {
        HashMap<String, String> fontMap = new HashMap<String, String>();
        for (String directoryPath : FONT_DIRECTORIES) {
            File[] fileList = new File(directoryPath).listFiles();
            // listFiles returns null when the path is missing, is not a directory or cannot be
            // read.
            if (fileList == null) {
                continue;
            }
            for (File file : fileList) {
                String fileName = file.getName();
                for (String extension : FONT_EXTENSIONS) {
                    // The extension test ignores case, but the cut keeps the original case, so
                    // Roboto.TTF maps to Roboto.
                    if (file.isFile() && fileName.toLowerCase().endsWith(extension)) {
                        fontMap.put(file.getAbsolutePath(),
                                fileName.substring(0, fileName.length() - extension.length()));
                    }
                }
            }
        }
        return fontMap;
    }
}
