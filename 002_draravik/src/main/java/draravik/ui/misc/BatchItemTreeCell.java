/*
 * Renders one download job in a tree as its toString text, next to a 16x16 icon. The icon is the
 * running icon while the job runs and the idle icon otherwise. The tree reuses cells for different
 * items, so every update detaches the cell's single listener from the job it held and attaches it
 * to the new one. That listener swaps the icon when the job starts or finishes.
 */
package draravik.ui.misc;

import java.util.List;

import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import draravik.objects.WFDownloadItem;
import draravik.DownloadJob;

public class BatchItemTreeCell extends TreeCell<DownloadJob>
{
	private final static boolean DEBUG_ENABLED = false;

	/**
	 * Loaded once, synchronously, and shared by every cell.
	 */
	private final static Image runningIcon = new Image("/app_icons/boxes-green-16x16.png", false);
	private final static Image idleIcon = new Image("/app_icons/boxes-16x16.png", false);

	private ImageView iconView = new ImageView();
	private DownloadJob.Listener listener;

	public BatchItemTreeCell()
	{
		iconView.setFitWidth(16);
		iconView.setFitHeight(16);

		setGraphic(iconView);

		createListener();
	}

	public void refreshItem(DownloadJob item, boolean empty)
	{
		// Must run before super.updateItem, because it finds the previous job through getItem().
		// In the other order, the old job would keep notifying a cell that now shows a different
		// item.
		unregisterListener();
		registerListener(item, empty);
		super.updateItem(item, empty);

		if (empty || item == null)
		{
			setText(null);
		}
		else
		{
			setText(item.toString());
		}
	}

	private void createListener()
	{
		this.listener = new DownloadJob.Listener()
		{
			@Override
			public void onItemsAdded(DownloadJob downloadJob, List<WFDownloadItem> itemsAdded)
			{
				
			}
			
			@Override
			public void onItemsRemoved(DownloadJob downloadJob, List<WFDownloadItem> itemsRemoved)
			{
				
			}
			
			@Override
			public void onStarted(DownloadJob downloadJob, int totalItems)
			{
				updateIcon(downloadJob);
			}

			@Override
			public void onProgress(DownloadJob downloadJob, int state, int index, int totalItems)
			{
			}

			@Override
			public void onFinished(DownloadJob downloadJob, int state, int itemsCompleted, int totalItems)
			{
				updateIcon(downloadJob);
			}
		};
	}

	private void unregisterListener()
	{
		DownloadJob batch = getItem();
		if(!WFUIUtils.isNull(batch))
		{
			batch.removeListener(this.listener);
		}
	}

	private void registerListener(DownloadJob item, boolean empty)
	{
		//register this listener
		if(!empty && !WFUIUtils.isNull(item))
		{
			// The IfAbsent call stops repeated updates with the same job from registering this
			// listener twice.
			item.addListenerIfAbsent(this.listener);
		}
		updateIcon(item);
	}

	private void updateIcon(DownloadJob item)
	{
		if(WFUIUtils.isNull(item))
		{
			iconView.setImage(null);
		}
		else
		{
			if(item.isRunning())
			{
				iconView.setImage(runningIcon);
			}
			else
			{
				iconView.setImage(idleIcon);
			}
		}
	}

	@Override
	public void updateItem(DownloadJob item, boolean empty)
	{
		refreshItem(item, empty);
	}
}
