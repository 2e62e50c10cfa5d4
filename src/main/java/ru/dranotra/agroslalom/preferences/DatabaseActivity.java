package ru.dranotra.agroslalom.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import ru.dranotra.agroslalom.R;

import unnamed.AgroslalomActivity;
import unnamed.FieldDatabase;
import unnamed.FieldSummary;
import unnamed.DatabaseAdapter;
import unnamed.InputDialog;
import unnamed.ExportPaths;
import unnamed.FileCopier;
import unnamed.FileChooser;
import unnamed.ExportClickListener;
import unnamed.ItemLongClickListener;
import unnamed.ItemClickListener;
import unnamed.NewDatabaseCallback;
import unnamed.DeleteConfirmListener;
import unnamed.DeleteCancelListener;
import unnamed.ImportCallback;

/**
 * Активити со списком баз данных, позволяет просматривать,
 * выбирать, создавать новые, удалять, экспортировать
 * и импортировать базы данных.
 * 
 */
public class DatabaseActivity extends AgroslalomActivity {

	/** Имя базы данных. */
	public String databaseName;
	
	/** Ссылки на эту активити как на контекст и как на активити. */
	public Context appContext = null;
	Activity activity = null;

	/** Список баз. */
	public ListView listView;
	
	public DatabaseAdapter adapter;
	
	View selectButton;
	View deleteButton;
	View exportButton;
	View importButton;
	
	public DatabaseActivity( ) {
		super();
		
		appContext = this;
		activity = this;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.activity_databases);
    	
		selectButton = findViewById(R.id.select_button);
		deleteButton = findViewById(R.id.delete_button);
		exportButton = findViewById(R.id.export_button);
		importButton = findViewById(R.id.import_button);
		
    	exportButton.setOnClickListener(new ExportClickListener(this));
    	
    	listView = ((ListView) findViewById(R.id.list_databases));
    	// No adapter is set yet, so nothing is checked and only the import button can be enabled.
    	updateButtons();
    	
    	listView.setLongClickable(true);
    	listView.setOnItemLongClickListener(new ItemLongClickListener(this));
    	listView.setOnItemClickListener(new ItemClickListener(this));
    }
	
    @Override
	protected void onResume() {
		super.onResume();
		updateButtons();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	    super.onServiceConnected(name, service);
	    
	    // The list is built only after the service connects, because refreshList asks it for the
	    // open field. Until then adapter stays null, which the button handlers check.
	    refreshList();
	}

    public void refreshList() {
    	ArrayList<FieldSummary> values = FieldDatabase.listFieldSummaries(appContext);
    	
    	adapter = new DatabaseAdapter(this, appContext, values);
    	if (hasTracker()) {
    		// Marks the field the tracker currently has open.
    		adapter.select(getTracker().getFieldName());
    	}
        listView.setAdapter(adapter);
        // Clears checked state left over from the previous adapter, whose positions may not match
        // the new list.
        listView.clearChoices();

        updateButtons();
    }
    
	/**
	 * Обработчик события добавления базы.
	 * 
	 * @param unused Ссылка на кнопку.
	 */
	public void onNewDatabase(View unused) {
		InputDialog dialog = new InputDialog(appContext, new NewDatabaseCallback(this));
		dialog.show(null, true);
	}

	/**
	 * Удалить выбранную базу после подтверждения.
	 * 
	 * @param view Кнопка удаления.
	 */
	public void onDeleteDatabase(View view) {
		if (adapter != null) {
			// getCheckedItemPosition returns ListView.INVALID_POSITION when nothing is checked.
			// This relies on updateButtons disabling the button in that case.
			int position = listView.getCheckedItemPosition();
			final FieldSummary item = adapter.getItem(position);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(appContext.getString(R.string.delete_field_confirm_title));
			builder.setMessage(appContext.getString(R.string.delete_field_confirm_message));
			builder.setPositiveButton(appContext.getString(R.string.ok_button),
					new DeleteConfirmListener(this, item));
			builder.setNegativeButton(appContext.getString(R.string.cancel_button),
					new DeleteCancelListener(this));
			builder.show();
		}
	}

	/**
	 * Сделать выбранную базу используемой.
	 * 
	 * @param view Кнопка выбора.
	 */
	public void onSelectDatabase(View view) {
		if (adapter == null) {
			// Кнопка отключена и не должна возникать.
			activity.finish();
			return;
		}
		
		// Получаем выделенную базу; она должна быть только одна
		int position = listView.getCheckedItemPosition();
		FieldSummary item = adapter.getItem(position);
		
		// In this file the adapter is created only in refreshList, which runs from
		// onServiceConnected, so getService is available here.
		getService().openDatabase(item.name);
	    
		// Возвращаемся в главную активити; она использует активную базу для
		// отображения объектов
		activity.finish();
	}

	/**
	 * Обработчик события нажатия кнопки экспорта базы.
	 */
	public void onExportDatabase(View unused) {
		if (adapter == null) {
			// Кнопка отключена и не должна возникать.
			return;
		}
		
		// Получаем выделенную базу; она должна быть только одна
		int position = listView.getCheckedItemPosition();
		FieldSummary item = adapter.getItem(position);
		
		// A database file is its name plus ".asldb"; import filters by the same extension.
		File databaseFile = appContext.getDatabasePath(item.name + ".asldb");
		File exportDir = ExportPaths.getExportFile(appContext, "databases");
		// The result of mkdirs is ignored; if the directory cannot be created, copyFile fails and
		// reports the error.
		exportDir.mkdirs();
		if (!FileCopier.copyFile(databaseFile, exportDir)) {
			FileCopier.showLastError(appContext);
		} else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
	        builder.setTitle(appContext.getString(R.string.export_info_title));
	        builder.setMessage(String.format(appContext.getString(R.string.export_info), item.name, exportDir));
	        builder.setPositiveButton(appContext.getString(R.string.ok_button), null);
	        builder.show();
		}
	}

	public void onImportDatabase(View view) {
		if (adapter == null) {
			// Кнопка отключена и не должна возникать.
			return;
		}

		File exportDir = ExportPaths.getExportFile(appContext, "databases");
		// The same existence check decides whether updateButtons enables the import button.
		if (!exportDir.exists()) {
			// В каталоге нет баз для импорта (кнопка должна быть отключена
			// и не должна возникать).
			return;
		}
		
		new FileChooser(appContext, new ImportCallback(this))
			.start(appContext.getString(R.string.select_database_to_import),
					exportDir, "asldb");
	}
	
	/**
	 * Обработчик события нажатия кнопки возврата из активити.
	 * 
	 * @param view Ссылка на кнопку.
	 */
	public void onBack(View view) {
		activity.finish();
	}

	/**
	 * Включить кнопки выбора, удаления и экспорта, если в списке есть
	 * выделенная база, и кнопку импорта, если есть каталог для импорта.
	 */
	public void updateButtons() {
		// This is recomputed on resume as well, because the export directory may have appeared
		// while the activity was in the background.
		boolean isChecked = listView.getCheckedItemCount() > 0;
		
		boolean isImportable = ExportPaths.getExportFile(appContext, "databases").exists();
		
		selectButton.setEnabled(isChecked);
		deleteButton.setEnabled(isChecked);
		exportButton.setEnabled(isChecked);
		importButton.setEnabled(isImportable);
	}

}
