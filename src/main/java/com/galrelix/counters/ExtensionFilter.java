package com.galrelix.counters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Создает фильтр для файлов с заданным расширением.
 *
 */
class ExtensionFilter implements FilenameFilter {
    /** Объект выбора файла. */
	final FilePickerActivity activity;
    
    /** Список принимаемых расширений. */
    private String[] extensions;
 
    /**
     * Создает фильтр имен файлов по указанному расширению.
     * @param extensions Массив расширений, которые следует использовать
     */
    public ExtensionFilter(
    		FilePickerActivity activity,
    		String[] extensions
    ) {
    	this.activity = activity;
        this.extensions = extensions;
    }
     
    @Override
	public boolean accept(File dir, String name) {
    	boolean r = false;
        // Directories are always accepted so the picker can navigate into them.
        if (new File(dir, name).isDirectory()) {
            r = true;
        }
        else if (extensions != null && extensions.length > 0) {
            // Ищем, имеет ли файл хоть 1 из разрешенных расширений
            for (int i = 0; i < extensions.length; i++) {
                // Plain suffix match, case-sensitive and with no dot required, so "xml" accepts
                // "fooxml" but not "FOO.XML".
                if (name.endsWith(extensions[i])) {
                	r = true;
                	break;
                }
            }
        } else {
        	// A null or empty extension list accepts every file.
        	r = true;
        }
        return r;
    }
}
