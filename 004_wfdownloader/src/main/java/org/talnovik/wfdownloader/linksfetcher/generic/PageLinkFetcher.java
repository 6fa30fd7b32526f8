/*
 * Gathers a page's links: every URL in single-source mode, otherwise anchor and image URLs. When a
 * UrlFilter is set, it checks them in parallel through ParallelExecutor with a LinkCheckTask,
 * returns what that run yields and records the links whose check threw. Without a checker the
 * collected set is returned unchecked. failedLinks is cleared at the start of each fetch, so
 * hasFailedLinks and getFailedLinks describe only the latest call and are read after it.
 */
package org.talnovik.wfdownloader.linksfetcher.generic;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.AbstractLinkFetcher;
import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.UrlFilter;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.utils.HtmlFetcher;
import org.talnovik.wfdownloader.utils.ParallelExecutor;
import org.talnovik.wfdownloader.utils.WorkerTask;

public class PageLinkFetcher extends AbstractLinkFetcher {
	
	private final static Logger LOGGER = Logger.getLogger(PageLinkFetcher.class.getName());

	private int threadCount = 10;
	private boolean singleSourceMode = false;
	private UrlFilter linkChecker;
	/**
	 * Links whose check threw in the last fetch. It is null after a fetch without a checker, or
	 * one that threw before checking.
	 */
	private Set<WebLink> failedLinks;

	public PageLinkFetcher() {	}

	public PageLinkFetcher(UrlFilter linkChecker) {
		this.linkChecker = linkChecker;
	}

	@Override
	public Collection<WebLink> fetch(String url, AbortHandle h) throws LinkFetchException {
		try {
			// Reset first so failures from an earlier call never appear in this call's report.
			failedLinks = null;

			Set<WebLink> links = collectLinks(url);
			WebLink.toggleHotLinkTag(links, true);

			Set<WebLink> matchedLinks = new HashSet<WebLink>();

			if( getLinkChecker()!= null)	 {
				// The task starts with the empty set as its result store. matchedLinks is then
				// replaced by whatever ParallelExecutor.execute returns, using threadCount
				// workers.
				LinkCheckTask task = new LinkCheckTask(getLinkChecker(), matchedLinks);
				matchedLinks = ParallelExecutor.execute(links, task, getThreadCount());
				// Failures are taken from the task once execute has returned.
				failedLinks = task.getFailures();
			} else {
				matchedLinks = links;
			}

			return matchedLinks;
		} catch(IOException | InterruptedException e) {
			throw new LinkFetchException(e);
		}
	}

	protected Set<WebLink> collectLinks(String url) {
		// A HashSet keeps a link once even when both URL sources report it.
		Set<WebLink> links = new HashSet<WebLink>();

		if(isSingleSourceMode()) {
			links.addAll(WebLink.toWebLinks(HtmlFetcher.getAllUrls(url)));
		} else {
			links.addAll(WebLink.toWebLinks(HtmlFetcher.getLinkUrls(url)));
			links.addAll(WebLink.toWebLinks(HtmlFetcher.getImageUrls(url)));
		}

		return links;
	}

	public boolean hasFailedLinks() {
		return failedLinks != null && !failedLinks.isEmpty();
	}

	public Collection<WebLink> getFailedLinks() {
		return failedLinks;
	}

	public UrlFilter getLinkChecker() {
		return linkChecker;
	}

	public void setLinkChecker(UrlFilter linkChecker) {
		this.linkChecker = linkChecker;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public boolean isSingleSourceMode() {
		return singleSourceMode;
	}

	public void setSingleSourceMode(boolean singleSourceMode) {
		this.singleSourceMode = singleSourceMode;
	}

	/**
	 * Adapts a UrlFilter to ParallelExecutor's WorkerTask. createTask turns each link into a
	 * Runnable that keeps accepted links in foundLinks and puts links whose check threw into
	 * failedLinks.
	 */
	private static class LinkCheckTask
										implements WorkerTask {

		private final UrlFilter linkChecker;
		private Set<WebLink> foundLinks;
		private final Set<WebLink> failedLinks;

		private LinkCheckTask(UrlFilter linkChecker, Set<WebLink> foundLinks) {
			this.linkChecker = linkChecker;
			this.foundLinks = foundLinks;
			this.failedLinks = new HashSet<WebLink>();
		}

		public void setFoundLinks(Set<WebLink> foundLinks) {
			this.foundLinks = foundLinks;
		}

		public Runnable createCheckTask(final WebLink webLink) {
			return new Runnable() {

				public void run() {
					try {
						if( linkChecker.accepts(webLink) ) {
							foundLinks.add(webLink);
						}
					} catch(Exception e) {
						LOGGER.log(Level.SEVERE, null, e);
						synchronized(LinkCheckTask.this) { failedLinks.add(webLink); }
					}
				}
			};
		}

		public Set<WebLink> getFoundLinks() {
			return foundLinks;
		}
		
		public Set<WebLink> getFailures() {
			return getFailedLinks();
		}

		public Set<WebLink> getFailedLinks() {
			return failedLinks;
		}

		@Override
		public Collection getFailedResults() {
			return getFailedLinks();
		}

		@Override
		public Collection getResults() {
			return getFoundLinks();
		}

		@Override
		public Runnable createTask(Object obj) {
			// Each work item must be a WebLink; any other object throws ClassCastException.
			return createCheckTask((WebLink) obj);
		}

		@Override
		public void setResults(Collection f) {
			setFoundLinks((Set<WebLink>)f);
		}
	}

}
