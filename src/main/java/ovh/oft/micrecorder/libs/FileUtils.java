/*
 * Helpers over java.io.File. listFiles scans one directory and returns a string map per matching
 * entry, with sizes from formatSize and dates in the default locale. The delete and rename methods
 * wrap single File operations.
 */
package ovh.oft.micrecorder.libs;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FileUtils {
    /**
     * Picks the largest unit whose value exceeds 1 and shows one decimal with French unit
     * abbreviations. For example, 1572864 bytes is 1536 Ko and 1.5 Mo, so it prints 1.5 Mo, with
     * the separator set by the default locale. Exactly 1024 bytes gives 1.0 Ko, which is not above
     * 1, so it prints 1024.0 o.
     */
    private String formatSize(long size) {
        double kiloByte = size / 1024d;
        double megaByte = kiloByte / 1024d;
        double gigaByte = megaByte / 1024d;
        double teraByte = gigaByte / 1024d;

        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        if (teraByte > 1) {
            return decimalFormat.format(teraByte).concat(" To");
        }
        if (gigaByte > 1) {
            return decimalFormat.format(gigaByte).concat(" Go");
        }
        if (megaByte > 1) {
            return decimalFormat.format(megaByte).concat(" Mo");
        }
        if (kiloByte > 1) {
            return decimalFormat.format(kiloByte).concat(" Ko");
        }

        return decimalFormat.format(size).concat(" o");
    }

    /**
     * A missing file counts as success and returns true.
     */
    public boolean deleteFile(String file) {
        File f = new File(file);
        if (f.exists()) {
            return f.delete();
        }

        return true;
    }

    public void deleteFiles(String[] files) {
        for (String file : files) {
            deleteFile(file);
        }
    }

    /**
     * Returns an empty list when path is not a readable directory, since File.listFiles then
     * yields null. Entries are sorted by pathname and must pass the type flags, then have an
     * extension equal to one in knownExtentions; an empty extension list keeps nothing, and
     * folders are filtered the same way.
     */
    public ArrayList<HashMap<String, String>> listFiles(String path, boolean withFolder, boolean withFiles, List<String> knownExtentions) {
        ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
        File[] contents = new File(path).listFiles();

        if (contents != null) {
            Arrays.sort(contents);
            for (File f : contents) {
                if ((f.isDirectory() && withFolder) || (f.isFile() && withFiles)) {
                    String fileExtension = "";
                    if (f.getName().contains(".")) {
                        // Text after the last dot, so rec.01.wav gives wav; a name without a dot
                        // gets an empty extension.
                        fileExtension = f.getName().substring(f.getName().lastIndexOf(".")).replace(".", "");
                    }
                    // Check if we have to filter then files
                    boolean canAdd = false;
                    for (String knownExtension : knownExtentions) {
                        if (fileExtension.equals(knownExtension)) {
                            canAdd = true;
                        }
                    }

                    if (knownExtentions.size() > 0 && canAdd) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", f.isDirectory() ? "folder" : "file");
                        map.put("name", f.getName());
                        // Drops the dot and the extension: rec.wav has length 7, minus 1, minus 3,
                        // which keeps rec.
                        map.put("name_no_extension", f.getName().substring(0, f.getName().length() - 1 - fileExtension.length()));
                        map.put("extension", fileExtension);
                        map.put("path", f.getPath());
                        map.put("size", new FileUtils().formatSize(f.length()));
                        map.put("size_long", String.valueOf(f.length()));
                        Date date = new Date(f.lastModified());
                        map.put("last_modified_long", String.valueOf(f.lastModified()));
                        DateFormat dateFormat = DateFormat.getDateInstance();
                        map.put("last_modified", dateFormat.format(date));
                        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                        map.put("last_modified_datetime", dateFormat.format(date) + " " + timeFormat.format(date));

                        map.put("selected", "false");

                        files.add(map);
                    }
                }
            }
        }

        return files;
    }

    public boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}
