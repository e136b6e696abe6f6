package app.engine;

import com.calnedex.fresher.ChooseTrackActivity;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter of the folder list: folders, and files whose names end in one of the adapter's
 * placeholders; hidden entries are left out.
 */
public class VisibleFileFilter implements FileFilter {
	public final ChooseTrackActivity.FileAdapter adapter;

	public VisibleFileFilter(ChooseTrackActivity.FileAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean accept(File file) {
		// Checked before the folder test, so hidden folders are left out too.
		if (file.isHidden()) return false;
		if (file.isDirectory()) return true;
		// Names are lowercased before matching, so only lowercase placeholders can match.
		String name = file.getName().toLowerCase();
		for (String ending : adapter.placeholders) {
			if (name.endsWith(ending)) return true;
		}
		return false;
	}
}
