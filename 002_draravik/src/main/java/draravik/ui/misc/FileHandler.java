/*
 * Loads and saves the application's batch list as gzip-compressed UTF-8 JSON files, and exports
 * one batch's downloader state, working on the batch list and tree view held by the main UI
 * controller. The openBatch, loadBatchFile, saveBatch and autoSaveOnExit entry points refuse to
 * act while a batch runs; the two load paths also ask before discarding unsaved changes. They then
 * take a path from a file chooser or the last save file, read or write it, and record the path as
 * the last and a recent save file in the controller and app config. Errors are logged and shown in
 * dialogs; a failed read also propagates as a RuntimeException. When the externally set busy flag
 * is true, openBatch, loadBatchFile and saveBatch request garbage collection around the file work.
 */
package draravik.ui.misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javafx.stage.FileChooser;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.exceptions.DownloaderException;
import org.talnovik.wfdownloader.utils.JsonUtils;

import draravik.WFBatchCollection;
import draravik.DraraVik;
import draravik.config.WFAppConfig;
import draravik.DownloadJob;
import draravik.ui.MessageDialogBox;
import draravik.ui.WFMainUIController;

public class FileHandler
{
	private final static Logger LOGGER = Logger.getLogger(FileHandler.class.getName());
	
	private final static String BATCH_XML_EXTENSION = ".wfbxml";
	private final static String BATCH_DB_EXTENSION = ".wfdb";
	private final static String DEFAULT_FILE_NAME = "_wffile" + BATCH_DB_EXTENSION;
	
	private WFMainUIController mainUI;
	/**
	 * Read only by notifyBusyState and changed only through setBusy.
	 */
	private boolean busy;

	public FileHandler(WFMainUIController mainUI)
	{
		this.mainUI = mainUI;
	}	

	private void showAlert(String title, String message)
	{
		mainUI.showMessage(title, message);
	}

	private int showConfirm(String title, String message)
	{
		return mainUI.showConfirm(title, message);
	}

	public FileChooser getFileChooser()
	{
		return mainUI.getFileChooser();
	}

	public void openBatch(boolean loadFromOpenDialog)
	{
		// A true result means a running batch or the user vetoed the load, so nothing is opened.
		if(confirmDiscardChanges())
		{
			return;
		}

		notifyBusyState();

		String lastSaveFileName = mainUI.getLastSaveFile();
		// Created up front so that the chooser's initial directory exists.
		File dir = ensureParentDirectory(lastSaveFileName);

		if (loadFromOpenDialog)
		{
			getFileChooser().setInitialDirectory(dir);
			File openFile = getFileChooser().showOpenDialog(DraraVik.getPrimaryWindow());
			if (openFile != null)
			{
				loadFromPath(openFile.getAbsolutePath());
			}
		}
		else
		{
			loadFromPath(lastSaveFileName);
		}

		notifyBusyState();
	}

	public void loadBatchFile(String filePath)
	{
		if(confirmDiscardChanges())
		{
			return;
		}

		notifyBusyState();

		loadFromPath(filePath);

		notifyBusyState();
	}

	/**
	 * Returns true to abort in two cases: a batch is running (after showing the warning), or there
	 * are unsaved changes and the user answers anything other than Yes. With no unsaved changes,
	 * no dialog appears and it returns false.
	 */
	private boolean confirmDiscardChanges()
	{
		if(mainUI.hasRunningBatches())
		{
			mainUI.showStillRunningWarning();
			return true;
		}

		//first we double check if changes have been made
		if(mainUI.hasUnsavedChanges() && showConfirm("Load Batches Confirmation",
			"It seems you haven't saved yet. Continue without saving?") != MessageDialogBox.YES_OPTION)
		{
			return true;
		}
		return false;
	}
	
	public boolean isBatchFile(String filePath)
	{
		File f = new File(filePath);
		// The extension test is case-sensitive, so "list.WFDB" is rejected; the path must also
		// exist and be a regular file, not a directory.
		return f.exists() && f.isFile() && f.toString().endsWith(BATCH_DB_EXTENSION);
	}

	private File ensureParentDirectory(String lastSaveFileName)
	{
		File f = new File(lastSaveFileName);
		File dir = f.getParentFile();

		//if not exists, make sure parent will exist
		dir.mkdirs();

		return dir;
	}

	private void loadFromPath(String filePath)
	{
		// Unlike saving, loading uses the path exactly as given and appends no extension.
		File selFile = new File(filePath);
		List<DownloadJob> batches;
		try
		{
			batches = readBatchList(filePath);
		}
		catch (IOException | JAXBException | XMLStreamException ioe)
		{
			LOGGER.log(Level.SEVERE, null, ioe);
			showAlert("Load Failed.", "Loading from '" + filePath + "' failed. Reason: "
				+ ioe.getMessage());
			// The alert has already been shown; throwing also ends the method here, so the tree is
			// left unchanged and its root is not expanded.
			throw new RuntimeException("Loading from '" + filePath + "' failed. Reason: "
				+ ioe.getMessage());
		}

		// A file with no batches leaves the current batches and the unsaved-changes flag untouched
		// and only warns the user.
		if(batches.size() > 0)
		{
			List<DownloadJob> existingBatches = mainUI.getBatches();
			// Clearing the controller's list and the tree root makes the loaded batches replace
			// the current ones rather than join them.
			existingBatches.clear();
			mainUI.getBatchTreeView().getRoot().getChildren().clear();

			for(DownloadJob batch : batches)
			{
				mainUI.addBatchSilently(batch);
			}

			// This checks the controller's list after the adds, so it refreshes only if
			// addBatchSilently put the loaded batches into that same list.
			if(!existingBatches.isEmpty()) mainUI.refreshView(existingBatches.get(0));

			rememberSaveFile(selFile);
			mainUI.setUnsavedChanges(false);
			mainUI.showStatusMessage("Loading from '" + filePath + "' was successful");
		}
		else
		{
			showAlert("Load Failed.", "Loading from '" + filePath + "' failed. This is "
				+ "because you have no saved batches there.");
		}
		
		mainUI.getBatchTreeView().getRoot().setExpanded(true);
	}

	/**
	 * Records the file only if it already exists as a regular file; any exception is logged and
	 * swallowed, so saving still counts as done.
	 */
	public void rememberSaveFile(File selectedFile)
	{
		try
		{
			if (selectedFile != null && selectedFile.isFile())
			{
				WFAppConfig config = DraraVik.getAppConfig();
				File defaultFile = new File(DraraVik.batchesFilePath);
				String selFilePath = selectedFile.getAbsolutePath();
				
				//if the selected file and the default file are representing the same file on disk
				//then use the default path instead
				try
				{
					String canonFileDefault = defaultFile.getCanonicalPath();
					String canonFileSel = selectedFile.getCanonicalPath();
					// Canonical paths resolve relative parts, ".." and symbolic links, so two
					// spellings of one file compare equal here.
					if(canonFileDefault.equals(canonFileSel))
					{
						selFilePath = DraraVik.batchesFilePath;
					}
				} catch(IOException ioe)
				{
					LOGGER.log(Level.SEVERE, null, ioe);
					//selFilePath will be based on selectedFile
				}
				
				mainUI.setLastSaveFile(selFilePath);
				config.setLastSaveFile(selFilePath);

				//now we remember the path
				mainUI.addRecentSaveFile(selFilePath, config, mainUI.getMaxRecentLocations());
			}
		}
		catch (Exception ioe)
		{
			LOGGER.log(Level.SEVERE, null, ioe);
		}
	}

	public void saveBatch(boolean saveFileDialog)
	{
		if(mainUI.hasRunningBatches())
		{
			mainUI.showStillRunningWarning();
			return;
		}

		notifyBusyState();
		
		String lastSaveFileName = mainUI.getLastSaveFile();
		File dir = ensureParentDirectory(lastSaveFileName);

		if(saveFileDialog)
		{
			getFileChooser().setInitialDirectory(dir);
			File saveTo = getFileChooser().showSaveDialog(DraraVik.getPrimaryWindow());

			if(saveTo != null)
			{
				saveToPath(saveTo.getAbsolutePath());
			}
		}
		else
		{
			saveToPath(lastSaveFileName);
		}
		
		notifyBusyState();
	}

	private void saveToPath(String filePath)
	{
		String title = null;
		String message = null;

		List<DownloadJob> savedBatches = mainUI.getBatches();

		// An empty batch list writes nothing and reports that instead.
		if (!savedBatches.isEmpty())
		{
			boolean hasError = false;
			try
			{
				// The returned file carries any appended extension, so the path remembered is the
				// one actually written; for example, "saves/list" becomes "saves/list.wfdb".
				File systemFile = writeBatchDb(mainUI.getBatches(), filePath);

				rememberSaveFile(systemFile);

				mainUI.setUnsavedChanges(false);
			}
			catch (DownloaderException | IOException | JAXBException ioe)
			{
				LOGGER.log(Level.SEVERE, null, ioe);
				hasError = true;
			}

			if (!hasError)
			{
				title = "Save Successful";
				message = "Save to '" + filePath + "' was successful";
				mainUI.showStatusMessage(message);
			}
			else
			{
				title = "Save Error";
				message = "An error occurred saving to '" + filePath + "'";
			}
		}
		else
		{
			title = "Save Not Done";
			message = "There is nothing to be saved!";
		}

		if (title != null)
		{
			showAlert(title, message);
		}
	}

	/**
	 * Saves to the last save file without a save dialog, and unlike saveToPath it writes even an
	 * empty list. It returns false while batches run and true after a successful write. On a write
	 * error, the user's Yes or No decides whether exit proceeds.
	 */
	public boolean autoSaveOnExit()
	{
		if(mainUI.hasRunningBatches())
		{
			mainUI.showStillRunningWarning();
			return false;
		}

		String lastSaveFileName = mainUI.getLastSaveFile();
		ensureParentDirectory(lastSaveFileName);

		File systemFile;
		try
		{
			systemFile = writeBatchDb(mainUI.getBatches(), lastSaveFileName);
			rememberSaveFile(systemFile);
			mainUI.setUnsavedChanges(false);
			return true;
		}
		catch (DownloaderException | IOException | JAXBException ie)
		{
			LOGGER.log(Level.SEVERE, null, ie);
			return showConfirm("Save On Exit Failed",
				"An error occurred trying to auto-save on exit. Do you still want to exit?") == MessageDialogBox.YES_OPTION;
		}
	}

	public void exportBatch(String filePath)
	{
		DownloadJob batch = mainUI.getSelectedBatch();
		// A batch loaded from a batch file has no file name yet, so it is exported under its name.
		if (batch.getFileName() == null)
		{
			batch.setFileName(batch.getName());
		}
		writeBatchXml(batch, filePath);
	}

	/**
	 * SneakyThrows rethrows any checked exception from saveState without declaring it, so callers
	 * of exportBatch receive it as unchecked.
	 */
	@SneakyThrows
	private void writeBatchXml(DownloadJob batch, String destPath)
	{
		String batchTitle = batch.getFileName();
		ResumableBatchDownloader downloader = batch.getDownloader();

		String newTitle = batchTitle;
		
		//we add extension here if not yet existing
		if (!newTitle.endsWith(BATCH_XML_EXTENSION))
		{
			newTitle = newTitle + BATCH_XML_EXTENSION;
		}
		
		// destPath is treated as a directory, and the file inside it is named after the batch with
		// ".wfbxml" added; for example, file name "nightly" becomes destPath/nightly.wfbxml.
		downloader.saveState(new File(destPath, newTitle));
		
		// Storing the suffixed name lets a later export reuse it without adding the extension
		// again.
		batch.setFileName(newTitle);
	}

	private File writeBatchDb(List<DownloadJob> batchList, String destPath)
		throws DownloaderException, IOException, JAXBException
	{
		WFBatchCollection collection = new WFBatchCollection(batchList);
		String newTitle = destPath;
		
		//we add extension here if not yet existing
		if (!newTitle.endsWith(BATCH_DB_EXTENSION))
		{
			newTitle = newTitle + BATCH_DB_EXTENSION;
		}

		File file = new File(newTitle);
		// Resources close in reverse order, so the gzip stream writes its trailer before the
		// buffer is flushed and the file closed; in any other order the archive would be
		// incomplete.
		try (FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			GZIPOutputStream gos = new GZIPOutputStream(bos);)
		{
			IOUtils.write(JsonUtils.toJson(collection), gos, "UTF-8");
		}

		return file;
	}

	private List<DownloadJob> readBatchList(String filePath)
		throws IOException, JAXBException, XMLStreamException
	{
		File file = new File(filePath);

		// Opening the gzip stream reads its header, so a file that is not gzip data fails here
		// with an IOException before any JSON is parsed.
		try (FileInputStream fos = new FileInputStream(file);
			BufferedInputStream bos = new BufferedInputStream(fos);
			GZIPInputStream gos = new GZIPInputStream(bos);)
		{
			String json = IOUtils.toString(gos, "UTF-8");
			return JsonUtils.fromJson(json, WFBatchCollection.class).toWFDownloadBatchList();
		}
	}

	public boolean getBusy()
	{
		return busy;
	}

	public void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	private void notifyBusyState()
	{
		if(getBusy()) DraraVik.collectGarbage();
	}
}
