/*
 * Edits one DownloadSettings object through the inherited form: loadData copies its values into
 * the fields and combos, and saveData writes the clamped and converted values back. The
 * folder-save and conflict choices are converted both ways between enum constants and display
 * entries, and the auto-refresh threshold between a byte count and a whole number plus a unit.
 * Accept runs the inherited trySave, which calls validate before saveData. validate stops at the
 * first failing check and may ask the user to confirm a threshold above 5 MB.
 */
package draravik.ui;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;

import org.talnovik.wfdownloader.FileExistsAction;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.ResumableBatchDownloader.FolderSaveOptions;
import org.talnovik.wfdownloader.utils.SizeFormatter;

import draravik.objects.DownloadSettings;

public class BatchItemPropertiesEditBox extends BatchItemPropertiesEditBoxBase
{
	private static final Logger LOGGER = Logger.getLogger(BatchItemPropertiesEditBox.class.getName());
	
	/**
	 * Each index matches one FileExistsAction in selectFileExistsAction and
	 * selectedFileExistsAction, so reordering or inserting a label here must be repeated in both
	 * methods.
	 */
	private final String [] fileExistsLabels = new String[]
	{
		"Ask what to do",
		"Create numbered file if it already exists",
		"Automatically overwrite existing file",
		"Append to existing file",
		"Fail"
	};
	
	/**
	 * Units are matched elsewhere by their first letter only (B, K, M), so a new unit needs a
	 * first letter not used by any other.
	 */
	private final String [] sizeUnits = new String[]
	{
		"Bytes",
		"KB",
		"MB"
	};
	
	/**
	 * Used both to turn a stored byte count into field text and to show an approximate size in the
	 * high-threshold warning.
	 */
	private final SizeFormatter sizeFormatter = new SizeFormatter();
	
	public BatchItemPropertiesEditBox() 
	{
		this.setTooltips();
		this.folderSaveCombo.getItems().addAll(buildFolderSaveOptions());
		this.conflictCombo.getItems().addAll(fileExistsLabels);
		this.thresholdUnitCombo.getItems().addAll(this.sizeUnits);
		this.thresholdUnitCombo.getSelectionModel().selectFirst();
		// The threshold field and unit combo can only be edited while the auto-refresh box is
		// ticked.
		this.thresholdBox.disableProperty().bind(autoRefreshCheckBox.selectedProperty().not());
		// Runs after the combos are filled, because it selects entries in them.
		this.populateCombos();
	}
	
	private void setTooltips()
	{
		this.simultaneousLabel.setTooltip(new Tooltip("How many download items in this batch should be running at the same time."));
		this.saveLocationLabel.setTooltip(new Tooltip("How the items in the batch are saved, whether all in same folder or separate sub-folders. ONLY AFFECTS NEW ITEMS."));
		this.retryLabel.setTooltip(new Tooltip("How many times should the batch be retried if after completion, some download items failed. Useful for poor internet conection."));
		this.conflictLabel.setTooltip(new Tooltip("What to do if for example, a file with same name already exists in download directory."));
		this.autoRefreshCheckBox.setTooltip(new Tooltip("Set this if some downloads indicate completed when they clearly aren't. E.g., a HD movie says completed with size 10KB.\r\n"
				+ "For this movie case, set a higher value e.g. 12KB"));
	}

	@Override
	protected void prepareShow()
	{
		super.prepareShow();
		// These defaults are overwritten when a show method calls loadData after prepareShow.
		this.simultaneousField.setText("0");
		this.retryField.setText("0");
		this.thresholdField.setText("");
		this.folderSaveCombo.getSelectionModel().selectFirst();
		this.thresholdUnitCombo.getSelectionModel().selectFirst();
		this.autoRefreshCheckBox.setSelected(false);
	}

	@Override
	protected void btnAcceptPressed(ActionEvent actionEvent) 
	{
		this.trySave();
	}

	@Override
	protected void btnCancelPressed(ActionEvent actionEvent) 
	{
		this.cancelEdit();
	}

	@Override
	protected boolean validate() 
	{
		try
		{
			// Each require call shows its own message and throws on failure, so only the first bad
			// field is reported.
			this.requireNumber(this.simultaneousField, this.simultaneousLabel);
			this.requireNumber(this.retryField, this.retryLabel);
			if(this.autoRefreshCheckBox.isSelected())
			{
				// The threshold is checked only when auto-refresh is on; otherwise its text is
				// ignored and saved as 0 bytes.
				this.requireNumber(this.thresholdField, "Only whole numbers are allowed here.");
				this.confirmHighThreshold();
			}
		}
		catch(InvalidInputException ex)
		{
			return false;
		}
		
		return true;
	}

	@Override
	protected void loadData(DownloadSettings data)
	{
		// Keeps the object so the inherited trySave later passes this same instance to saveData.
		this.data = data;
		this.simultaneousField.setText(String.valueOf(this.data.getMaxConcurrentDownloads()));
		this.retryField.setText(String.valueOf(this.data.getMaxRetries()));
		this.selectFolderSaveOption(this.data.getFolderSaveOption());
		this.selectFileExistsAction(this.data.getFileExistsAction());
		this.setThresholdFromBytes(this.data.getRefreshSizeLimit());
	}
	
	@Override
	protected void saveData(DownloadSettings data)
	{
		// Example: "25" is saved as 10 and "0" as 1; retries are only kept at 0 or above.
		data.setMaxConcurrentDownloads(this.clampedInt(this.simultaneousField, 1, 10));
		data.setMaxRetries(clampedInt(this.retryField, 0, Integer.MAX_VALUE));
		data.setFolderSaveOption(this.selectedFolderSaveOption());
		data.setFileExistsAction(this.selectedFileExistsAction());
		data.setRefreshSizeLimit(this.getThresholdBytes());
	}

	private int clampedInt(TextInputControl tf, int min, int max)
	{
		// Text that does not parse becomes 0 before clamping, so it ends up as min.
		int val = this.parseIntOrZero(tf.getText());
		
		if(val > max)
		{
			val = max;
		}
		else if(val < min)
		{
			val = min;
		}
		
		return val;
	}

	private void selectFolderSaveOption(ResumableBatchDownloader.FolderSaveOptions option)
	{
		List<FSOPair> opts = this.folderSaveCombo.getItems();
		SingleSelectionModel<FSOPair> selector = this.folderSaveCombo.getSelectionModel();
		// A null option never matches, so it falls back to the first entry without a warning.
		Optional<FSOPair> match = opts.stream()
			.filter(p -> p.getFolderSaveOption().equals(option))
			.findFirst();
		
		if(match.isPresent())
		{
			selector.select(match.get());
		}
		else
		{
			selector.selectFirst();
			if(option != null)
			{
				LOGGER.log(Level.WARNING, "FileSaveOption {0} not supported in batch props edit.", option);
			}
		}
	}
	
	private ResumableBatchDownloader.FolderSaveOptions selectedFolderSaveOption()
	{
		// The combo is raw-typed, so the selected item is cast back to FSOPair.
		FSOPair p = (FSOPair) this.folderSaveCombo
				.getSelectionModel()
				.getSelectedItem();
		
		if(p == null)
		{
			return ResumableBatchDownloader.FolderSaveOptions.DEFAULT;
		}
		
		return p.getFolderSaveOption();
	}
	
	private List<FSOPair> buildFolderSaveOptions()
	{
		return Arrays.asList(
				new FSOPair(FolderSaveOptions.DEFAULT, "Default"),
				new FSOPair(FolderSaveOptions.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER, "All download items in same folder"),
				new FSOPair(FolderSaveOptions.GROUP_ITEMS_BY_URL_DIRECTORY_SHORT, "Group items by last directory in url"),
				new FSOPair(FolderSaveOptions.GROUP_ITEMS_BY_URL_DIRECTORY_LONG, "Group items by combining all directories in url")
		);
	}

	private void selectFileExistsAction(FileExistsAction act)
	{
		String select;
		
		if(FileExistsAction.ASK_WHAT_TO_DO.equals(act))
		{
			select = this.fileExistsLabels[0];
		}
		else if(FileExistsAction.CREATE_NUMBERED_FILENAME.equals(act))
		{
			select = this.fileExistsLabels[1];
		}
		else if(FileExistsAction.OVERWRITE_EXISTING_FILE.equals(act))
		{
			select = this.fileExistsLabels[2];
		}
		else if(FileExistsAction.APPEND_TO_EXISTING_FILE.equals(act))
		{
			select = this.fileExistsLabels[3];
		}
		else if(FileExistsAction.FAIL.equals(act))
		{
			select = this.fileExistsLabels[4];
		}
		else
		{
			//assume ask what to do
			select = this.fileExistsLabels[0];
			if(act != null)
			{
				LOGGER.log(Level.WARNING, "FileExistsAction {0} not supported in batch props edit.", act);
			}
		}
		
		this.conflictCombo.getSelectionModel().select(select);
	}

	private FileExistsAction selectedFileExistsAction()
	{
		// A null or unknown label falls through every branch to ASK_WHAT_TO_DO.
		String label = (String) this.conflictCombo.getSelectionModel().getSelectedItem();
		
		if(this.fileExistsLabels[0].equals(label))
		{
			return FileExistsAction.ASK_WHAT_TO_DO;
		}
		else if(this.fileExistsLabels[1].equals(label))
		{
			return FileExistsAction.CREATE_NUMBERED_FILENAME;
		}
		else if(this.fileExistsLabels[2].equals(label))
		{
			return FileExistsAction.OVERWRITE_EXISTING_FILE;
		}
		else if(this.fileExistsLabels[3].equals(label))
		{
			return FileExistsAction.APPEND_TO_EXISTING_FILE;
		}
		else if(this.fileExistsLabels[4].equals(label))
		{
			return FileExistsAction.FAIL;
		}
		else
		{
			//assume ask what to do
			return FileExistsAction.ASK_WHAT_TO_DO;
		}
	}

	/**
	 * Selects every enum constant in turn, which logs a warning for any constant with no entry
	 * here; the selection left behind is the one for the last constant.
	 */
	private void populateCombos()
	{
		Arrays.asList(FolderSaveOptions.values())
			.forEach(f -> this.selectFolderSaveOption(f));
		
		Arrays.asList(FileExistsAction.values())
			.forEach(f -> this.selectFileExistsAction(f));
	}
	
	private void setThresholdFromBytes(long bytes)
	{
		// Zero or a negative value means auto-refresh is off.
		if(bytes > 0L)
		{
			try
			{
				this.autoRefreshCheckBox.setSelected(true);
				// Expects the formatted text to be a number, a space, then a unit; for instance
				// "1.5 KB" puts 1 in the field and selects KB. If the text has no second part, the
				// exception is logged and the checkbox stays ticked.
				String temp = this.sizeFormatter.format(bytes);
				String parts[] = temp.split(" ");
				temp = parts[0];
				if(temp.contains("."))
				{
					temp = temp.substring(0, temp.indexOf(".")).trim();
				}
				else
				{
					temp = temp.trim();
				}
				thresholdField.setText(temp);
				
				// Only the unit's first letter is compared, matched against the starts of "Bytes",
				// "KB" and "MB".
				String unitPrefix = parts[1].trim().toUpperCase().substring(0, 1);
				
				Optional<String> match = this.thresholdUnitCombo.getItems()
						.stream()
						.filter(s -> s.startsWith(unitPrefix))
						.findFirst();
				
				if(match.isPresent())
				{
					this.thresholdUnitCombo.getSelectionModel().select(match.get());
				}	
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Error occurred setting refresh and retry val", ex);
			}
		}
		else
		{
			this.autoRefreshCheckBox.setSelected(false);
		}
	}
	
	private long getThresholdBytes()
	{
		long val = 0L;
		
		if(this.autoRefreshCheckBox.isSelected())
		{
			try
			{
				String unit = this.thresholdUnitCombo.getSelectionModel().getSelectedItem();
				// Example: "12" with KB gives 12288 bytes, and with MB gives 12582912 bytes.
				val = draravik.parse.TextUtils.parseIntOrZero(this.thresholdField.getText());
				
				if(unit.startsWith("B"))
				{
					//if unit is bytes, done
				}
				else if(unit.startsWith("K"))
				{
					val = val * 1024L;
				}
				else if(unit.startsWith("M"))
				{
					val = val * 1024L * 1024L;
				}
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Error occurred getting refresh and retry val", ex);
				// Any failure, such as no unit selected, saves the threshold as 0.
				val = 0L;
			}
		}
		
		return val;
	}

	private void confirmHighThreshold() throws InvalidInputException
	{
		// 5242880 bytes: exactly 5 MB is accepted without asking, while 6 MB (6291456) brings up
		// the prompt.
		long limit = 1024L * 1024L * 5L;//5 MB
		long val = this.getThresholdBytes();
		if(val > limit)
		{
			String msg = "The auto-refresh and retry threshold you have set is very high"
					+ " and is likely a mistake. You have set "
					+ this.thresholdField.getText() + " "
					+ this.thresholdUnitCombo.getSelectionModel().getSelectedItem()
					+ " (approx. " + this.sizeFormatter.format(val) + ")."
					+ " The ideal value should not be more than 200 KB"
					+ " assuming the download should be larger than that."
					+ " What you have set may cause you data wastage!"
					+ "\n\nDo you want to accept the current value as it is?";
			// Any answer other than YES_OPTION keeps the dialog open with the threshold selected for
			// editing.
			if(this.getMessageBox().showConfirm("Warning!", msg) != MessageDialogBox.YES_OPTION)
			{
				this.thresholdField.selectAll();
				this.thresholdField.requestFocus();
				throw new InvalidInputException();
			}
		}
	}
	
	/**
	 * Pairs a folder-save option with its display text; the combo shows the text through toString
	 * and the enum is read back through getFolderSaveOption.
	 */
	private static class FSOPair
	{
		private final ResumableBatchDownloader.FolderSaveOptions saveOption;
		private final String description;
		
		public FSOPair(ResumableBatchDownloader.FolderSaveOptions option, String desc)
		{
			this.saveOption = option;
			this.description = desc;
		}
		
		public ResumableBatchDownloader.FolderSaveOptions getFolderSaveOption()
		{
			return this.saveOption;
		}
		
		public String getDescription()
		{
			return this.description;
		}
		
		@Override
		public String toString()
		{
			return this.getDescription();
		}
	}
}
