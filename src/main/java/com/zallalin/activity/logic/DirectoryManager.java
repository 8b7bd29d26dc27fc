/*
 * Filters an array of files, keeping only directories when onlyDirectories is set and dropping
 * hidden entries unless showHiddenDirectories is set. It then returns a new list sorted by File's
 * natural pathname order.
 */
package com.zallalin.activity.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryManager {

    public ArrayList<File> filterFileAndHiddenFile(File[] fileList,boolean onlyDirectories,
                                                   boolean showHiddenDirectories){
        ArrayList<File> fileAndDirectoryList = new ArrayList<File>();

        // fileList must not be null; an empty array gives an empty list.
        for (File file : fileList){
            if (onlyDirectories && !file.isDirectory()){
                continue;
            }

            if (!showHiddenDirectories && file.isHidden()){
                continue;
            }

            fileAndDirectoryList.add(file);
        }
        Collections.sort(fileAndDirectoryList);
        return fileAndDirectoryList;
    }
}
