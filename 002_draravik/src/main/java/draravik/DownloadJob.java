/*
 * Wraps one ResumableBatchDownloader for the UI: it keeps a WFDownloadItem wrapper for each of the
 * downloader's items and mirrors batch progress into JavaFX properties. The downloader reports
 * batch events to a DownloadCallback. That callback updates the properties and the wrapper list,
 * then hands each event to a ListenerList, which passes it on to every registered Listener. Only
 * the constructor that takes a downloader builds this whole chain.
 */
package draravik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.ResumableBatchDownloader.DownloadItem;

import draravik.objects.WFDownloadItem;

public class DownloadJob {

	/**
	 * Counts arrive in the order total, completed, failed, as DownloadCallback passes them from
	 * the downloader.
	 */
	public interface Listener {
		void onItemsAdded(DownloadJob job, List<WFDownloadItem> items);
		void onItemsRemoved(DownloadJob job, List<WFDownloadItem> items);
		void onStarted(DownloadJob job, int total);
		void onProgress(DownloadJob job, int total, int completed, int failed);
		void onFinished(DownloadJob job, int total, int completed, int failed);
	}
	
	private BooleanProperty downloading;
	private BooleanProperty finished;
	private String id;
	private StringProperty name;
	private StringProperty fileName;
	private IntegerProperty completed;
	private IntegerProperty failed;
	private IntegerProperty total;
	private ResumableBatchDownloader downloader;
	private DownloadCallback callback;
	private List<WFDownloadItem> items;
	private ListenerList listeners;
	private long refreshSizeLimit;

	/**
	 * Creates only the name property. The downloader, the other properties and the listener list
	 * stay null, so most other methods need the downloader constructor.
	 */
	public DownloadJob() {
		name = new SimpleStringProperty();
	}

	public DownloadJob(ResumableBatchDownloader downloader) {
		this.downloader = downloader;
		// The item filter is set before the item snapshot below is read.
		this.downloader.setItemFilter(new RefreshHandler());
		// Initial snapshot only; later additions and removals reach the items list through
		// DownloadCallback.
		List<DownloadItem> $items = this.downloader.getAllItems();
		items = new ArrayList<>();
		for (DownloadItem item : $items) {
			items.add(new WFDownloadItem(item));
		}
		name = new SimpleStringProperty();
		fileName = new SimpleStringProperty();
		completed = new SimpleIntegerProperty();
		failed = new SimpleIntegerProperty();
		total = new SimpleIntegerProperty();
		downloading = new SimpleBooleanProperty();
		finished = new SimpleBooleanProperty();
		// The callback writes the properties above, so they are created before it is registered
		// with the downloader.
		callback = new DownloadCallback(this);
		this.downloader.setBatchListener(callback);
		listeners = new ListenerList();
	}

	/**
	 * 
	 * @param exit whether active items should be cancelled
	 * @return number of items that were not cancelled or stopped properly.
	 */
	public int stopDownloads(boolean exit) {
		// Stops the downloader first, then counts items that are still active. Example: 3 active
		// items with exit true, where one stays active after cancel(), returns 1. With exit false,
		// all 3 are counted.
		int count = 0;
		getDownloader().stop();
		List<DownloadItem> downloadItems = getDownloader().getAllItems();
		for (DownloadItem item : downloadItems) {
			if (item.isActive()) {
				if (exit) {
					item.cancel();
					if (item.isActive()) {
						count++;
					}
				} else {
					count++;
				}
			}
		}
		return count;
	}

	public List<WFDownloadItem> getItems() {
		// Read-only view of the live list, so later changes made by the callback show through it.
		return Collections.unmodifiableList(items);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name.get();
	}
	
	public void setName(String name) {
		this.name.setValue(name);
		// The name is pushed to the downloader only when one exists, as with the no-arg
		// constructor it does not.
		if (downloader != null) {
			downloader.setName(name);
		}
	}
	
	public StringProperty nameProperty() {
		return name;
	}

	public String getFileName() {
		return fileName.get();
	}
	
	public void setFileName(String fileName) {
		this.fileName.set(fileName);
	}

	public StringProperty fileNameProperty() {
		return fileName;
	}
	
	public boolean isRunning() {
		return getDownloader().isRunning();
	}
	
	public int getThreadCount() {
		return getDownloader().getNumConcurrentDownloads();
	}
	
	@Override
	public String toString() {
		return name.get();
	}

	public ResumableBatchDownloader getDownloader() {
		return downloader;
	}

	private ListenerList getListeners() {
		return listeners;
	}

	/**
	 * Registration methods lock on the job. Dispatch does not take this lock and iterates the
	 * copy-on-write list instead.
	 */
	public synchronized void addListener(Listener listener) {
		getListeners().addListener(listener);
	}

	/**
	 * The check and the add run under one lock, so two concurrent calls cannot both add the same
	 * listener.
	 */
	public synchronized void addListenerIfAbsent(Listener listener) {
		ListenerList listeners = getListeners();
		if (!listeners.hasListener(listener)) {
			listeners.addListener(listener);
		}
	}

	public synchronized void removeListener(Listener listener) {
		getListeners().removeListener(listener);
	}
	
	public synchronized void removeListeners() {
		getListeners().removeListeners();
	}

	public long getRefreshSizeLimit() {
		return refreshSizeLimit;
	}

	public void setRefreshSizeLimit(long refreshSizeLimit) {
		this.refreshSizeLimit = refreshSizeLimit;
		// With a limit, downloads up to it are refreshed and retried.
		getDownloader().setItemCallbacks(refreshSizeLimit > 0 ? new RefreshRejectionPolicy(this) : null);
	}

	public boolean isCompleted() {
		return getDownloader().isCompleted();
	}
	
	/**
	 * Composite Listener that passes each event to the registered listeners in the order they were
	 * added.
	 */
	private static class ListenerList implements Listener {
		
		private List<Listener> listeners;
		
		public ListenerList() {
			// Dispatch iterates a snapshot, so a listener may add or remove listeners during a
			// callback without a ConcurrentModificationException.
			this.listeners = new CopyOnWriteArrayList<>();
		}
		
		public void addListener(Listener listener) {
			// Null is ignored. Duplicates are kept, so a listener added twice gets each event
			// twice, and one removeListener call drops only one copy.
			if (listener != null) {
				listeners.add(listener);
			}
		}
		
		public void removeListener(Listener listener) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}
		
		public void removeListeners() {
			listeners.clear();
		}
		
		public boolean hasListener(Listener listener) {
			return listeners.contains(listener);
		}

		@Override
		public void onItemsAdded(DownloadJob job, List<WFDownloadItem> items) {
			if (listeners != null) {
				for (Listener l : listeners) {
					l.onItemsAdded(job, items);
				}
			}
		}
		
		@Override
		public void onItemsRemoved(DownloadJob job, List<WFDownloadItem> items) {
			if (listeners != null) {
				for (Listener l : listeners) {
					l.onItemsRemoved(job, items);
				}
			}
		}

		@Override
		public void onStarted(DownloadJob job, int total) {
			if (listeners != null) {
				for (Listener l : listeners) {
					l.onStarted(job, total);
				}
			}
		}

		@Override
		public void onProgress(DownloadJob job, int completed, int failed, int total) {
			if (listeners != null) {
				for (Listener l : listeners) {
					l.onProgress(job, completed, failed, total);
				}
			}
		}

		@Override
		public void onFinished(DownloadJob job, int completed, int failed, int total) {
			if (listeners != null) {
				for (Listener l : listeners) {
					l.onFinished(job, completed, failed, total);
				}
			}
		}
		
	}

	/**
	 * Adapts the downloader's BatchListener events into updates to the owning job's state plus
	 * Listener calls.
	 */
	private static class DownloadCallback implements ResumableBatchDownloader.BatchListener {
		
		private DownloadJob owner;
		
		private DownloadCallback(DownloadJob owner) {
			this.owner = owner;
		}
		
		private Listener getListener() {
			if (owner == null) return null;
			return owner.getListeners();
		}

		@Override
		public void onQueueSizeChanged(int total) {
			// A new queue size marks the job as downloading and not finished, and is reported to
			// listeners as onStarted.
			owner.downloading.setValue(true);
			owner.finished.setValue(false);
			owner.total.setValue(total);
			Listener listener = getListener();
			if (listener != null) {
				listener.onStarted(owner, total);
			}
		}

		@Override
		public void onProgress(int total, int completed, int failed) {
			owner.completed.setValue(completed);
			owner.failed.setValue(failed);
			owner.total.setValue(total);
			Listener listener = getListener();
			if (listener != null) {
				listener.onProgress(owner, total, completed, failed);
			}
		}

		@Override
		public void onBatchCompleted(int total, int completed, int failed) {
			owner.completed.setValue(completed);
			owner.failed.setValue(failed);
			owner.total.setValue(total);
			// Batch completion sets downloading false and finished true, after the final counts
			// are stored.
			owner.downloading.setValue(false);
			owner.finished.setValue(true);
			Listener listener = getListener();
			if (listener != null) {
				listener.onFinished(owner, total, completed, failed);
			}
		}

		@Override
		public void onItemsAdded(List<DownloadItem> items) {
			List<WFDownloadItem> toAdd = new ArrayList<>();
			for (DownloadItem item : items) {
				// One wrapper per DownloadItem; the same wrapper object goes into both the owner's
				// list and the list sent to listeners.
				WFDownloadItem wfItem = new WFDownloadItem(item);
				toAdd.add(wfItem);
				owner.items.add(wfItem);
			}
			Listener listener = getListener();
			if (listener != null) {
				listener.onItemsAdded(owner, toAdd);
			}
		}

		@Override
		public void onItemsRemoved(List<DownloadItem> items) {
			List<WFDownloadItem> removed = new ArrayList<>();
			List<WFDownloadItem> cur = owner.items;
			// The iterator's remove() drops matches during the scan. Removed wrappers keep the
			// owner's order, and items with no wrapper add nothing, so listeners may receive an
			// empty list.
			for (Iterator<WFDownloadItem> iterator = cur.iterator(); iterator.hasNext();) {
				WFDownloadItem wfItem = iterator.next();
				if (wfItem.among(items)) {
					iterator.remove();
					removed.add(wfItem);
				}
			}
			Listener listener = getListener();
			if (listener != null) {
				listener.onItemsRemoved(owner, removed);
			}
		}
		
	}

}
