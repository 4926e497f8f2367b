/*
 * Orders files for the picker list: directories before files, then by name ignoring case.
 */
package com.galrelix.counters;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator {
    /** Объект выбора файла. */
	final FilePickerActivity activity;

	FileComparator(FilePickerActivity activity) {
		this.activity = activity;
	}

	public int compareFiles(File f1, File f2) {
        int r = 0;
        // The same reference compares equal; otherwise a directory against a file gives -1, so
        // "zeta/" sorts before "alpha.txt".
        if (f1 == f2) {
            r = 0;
        } else if (f1.isDirectory() && f2.isFile()) {
            r = -1;
        } else if (f1.isFile() && f2.isDirectory()) {
            r = 1;
        } else {
            r = f1.getName().compareToIgnoreCase(f2.getName());
        }
        return r;
    }
    @Override
    public int compare(Object o1, Object o2) {
        // Arguments that are not File objects throw ClassCastException.
        return compareFiles((File) o1, (File) o2);
    }
}
