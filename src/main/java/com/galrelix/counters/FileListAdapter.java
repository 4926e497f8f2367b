package com.galrelix.counters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Shows each File from the picker's list as a row with its name and a file or folder icon.
 */
class FileListAdapter extends ArrayAdapter {
    /** Объект выбора файла. */
	final FilePickerActivity activity;
	
    /** Заполняемый список. */
    private List files;
	
	/** 
	 * Создает объект адаптера.
	 * @param context Контекст, из которого вызывается
    * @param objects Список объектов, который следует отобразить
	 */
	public FileListAdapter(
			FilePickerActivity activity,
			Context context,
			List objects
	) {
		super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
		this.activity = activity;
		this.files = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused and only re-bound; a new one is inflated without attaching,
		// since the list adds the returned view itself.
		if (view == null) {
			// Создаем новый слой, если он не был создан
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE
			);
			view = vi.inflate(R.layout.file_picker_list_item, parent, false);
		}
		// Reads from the same list given to the constructor, so position indexes it directly.
		File o = (File) files.get(position);
		ImageView imageView = (ImageView) view.findViewById(R.id.file_picker_image);
		TextView textView = (TextView) view.findViewById(R.id.file_picker_text);
		textView.setSingleLine(true);
		textView.setText(o.getName());
		// Anything that is not a plain file, including a directory or a missing path, gets the
		// folder icon.
		if (o.isFile()) {
			imageView.setImageResource(R.drawable.file);
		} else {
			imageView.setImageResource(R.drawable.folder);
		}
		return view;
	}
}
