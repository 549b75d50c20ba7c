/*
 * Lists the issue folders found under DataStore's documents folder and opens or deletes them.
 * loadFolders fills folders and the displayed titles in the same order, so a row position indexes
 * straight into folders; both listeners depend on that. A tap passes the folder's absolute path to
 * SceneManager. A long press asks for confirmation, deletes the folder and reloads the list.
 */
package com.welvovel.tpexplorer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.tabletplanet.xml.TPWidgetParser;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.core.SceneManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

/**
 * The explorer: lists the issue folders (each with a main.xml) of the documents folder; a row
 * opens the reader on it, a long press offers to delete it.
 */
public class TPExplorerActivity extends Activity {

	private ListView list = null;
	private ArrayList<File> folders = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any folder is opened, so the rest of the app knows it was reached from the
		// explorer.
		DataStore.shared().setNavigationType(DataStore.Navigation.EXPLORER);

		list = new ListView(this);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SceneManager.shared().goToWidgetWithPath(TPExplorerActivity.this, folders.get(position).getAbsolutePath());
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				askToDelete(folders.get(position));
				// Returning true consumes the long press, so the plain click does not fire as
				// well.
				return true;
			}
		});
		setContentView(list);
		loadFolders();
	}

	private void loadFolders() {
		folders.clear();
		ArrayList<String> titles = new ArrayList<String>();
		// listFiles gives null when the documents folder is missing or unreadable; the list is
		// then empty.
		File[] dirs = new File(DataStore.shared().getDocDir()).listFiles();
		if (dirs != null) {
			// File sorts by path, so rows come in name order whatever order the file system
			// returns.
			Arrays.sort(dirs);
			for (File dir : dirs) {
				File main = new File(dir, "main.xml");
				// A folder counts as an issue only when main.xml is a regular file inside it.
				if (main.isFile()) {
					folders.add(dir);
					titles.add(titleOf(main, dir.getName()));
				}
			}
		}
		list.setAdapter(new ArrayAdapter<String>(this, RCustomGetter.getRowLayoutForTPExplorer(), titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				row.setBackgroundResource(RCustomGetter.getRowSelectorForTPExplorer());
				return row;
			}
		});
	}

	private String titleOf(File main, String folderName) {
		try {
			TPWidgetParser parser = new TPWidgetParser();
			// A parse error, or a parser that yields no widget, is caught below, and the folder
			// name is used as the title.
			SAXParserFactory.newInstance().newSAXParser().parse(main, parser);
			String title = parser.getWidget().getWidgetTitle();
			return title != null ? title : folderName;
		} catch (Exception e) {
			return folderName;
		}
	}

	private void askToDelete(final File folder) {
		new AlertDialog.Builder(this)
			.setMessage(RCustomGetter.getDeleteMessage())
			.setPositiveButton(RCustomGetter.getButtonOKTitle(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						DataStore.shared().deleteDirectory(folder);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// deleteDirectory does not report partial failure, so a folder that still
					// exists is the only sign that the deletion failed.
					if (folder.exists()) {
						new AlertDialog.Builder(TPExplorerActivity.this)
							.setMessage(DataStore.shared().getStringResource("kCantDeleteWidget"))
							.setPositiveButton(RCustomGetter.getButtonOKTitle(), null)
							.show();
					}
					// The list is reloaded either way; a folder whose main.xml is gone drops out
					// even if the folder itself remains.
					loadFolders();
				}
			})
			.setNegativeButton(RCustomGetter.getButtonCancelTitle(), null)
			.show();
	}
}
