/*
 * Tries to recover a download that failed with HTTP 403 or 404 by finding a new address for the
 * expired link. The downloader's error callback runs the recovery on a new worker thread and parks
 * the calling thread until the worker reports completion or the caller is interrupted. The worker
 * walks the link's referral history from the newest entry backward and asks a link finder for
 * fresh links from referrers it supports. When a candidate's content length equals the remote file
 * size, the link's address is rewritten in place. If no size is known and nothing has been
 * downloaded yet, the first candidate is used instead.
 */
package draravik;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.FileDownloader;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.linksfetcher.LinkInfo;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.finder.LinkFinder;
import org.talnovik.wfdownloader.linksfetcher.finder.LinkFinderListener;
import org.talnovik.wfdownloader.linksfetcher.LinkFinderException;

import draravik.util.AppHelper;

public class ExpiredLinkHandler implements ResumableBatchDownloader.HttpErrorHandler{
	
	private static final Logger LOGGER = Logger.getLogger(ExpiredLinkHandler.class.getName());

	/**
	 * Rule string handed to the link finder in place of the default lfd; only
	 * handleHttpErrorByHistory passes it.
	 */
	private final String fetchRules = "goto [absolute 1:<div id=\"streams\">"
		+ " -> all:<div class=\"vmargin\">] fetch first 1 iframe_src indirectly"
		+ " remove any matching #/yucache.net/#"
		+ " {\n goto [absolute 3:<script>] fetch all textlinks only links matching #/gateway.play#\n}"
		+ " keepLinksReferralHistory ;";

	/**
	 * The download item is ignored. A true result means the link's address was rewritten and the
	 * download can be retried.
	 */
	@Override
	public boolean handleHttpError(int errorCode, ResumableBatchDownloader.DownloadItem downloadItem, FileDownloader fileDownloader) {
		return handleHttpErrorAsync(errorCode, fileDownloader);
	}
	
	/**
	 * Blocks the caller while a separate worker thread does the recovery. The two atomic flags
	 * carry the worker's outcome back to the parked caller.
	 */
	private boolean handleHttpErrorAsync(final int errorCode, FileDownloader fileDownloader){
		final AtomicBoolean isFinished = new AtomicBoolean(false);
		final AtomicBoolean retryResult = new AtomicBoolean();
		
		// Captured so that the worker can unpark exactly this thread when it finishes.
		final Thread mainThread = Thread.currentThread();
		
		final Runnable retryAction = new Runnable(){

			@Override
			public void run() {
				try{
					retryResult.set(handleHttpErrorWithRetries(errorCode, fileDownloader));
				}finally{
					isFinished.set(true);
					LockSupport.unpark(mainThread);
				}
			}
			
		};
		
		Thread workerThread = new Thread(retryAction);
		workerThread.start();
		
		// wait until the worker finishes or this thread is interrupted
		while(!isFinished.get() && !Thread.interrupted()){
			LockSupport.park();
		}

		return retryResult.get();
	}
	
	/**
	 * attempts to fix an expired link by 
	 * replacing it with a similar link gotten from
	 * the same online source whose link produced the expired link.
	 * Do note that this method blocks while doing the link-fixing
	 * @param errorCode the http error code
	 * @param downloader the downloader whose link expired
	 * @return true if link was fixed successfully, false otherwise
	 */
	@SuppressWarnings("empty-statement")
	private boolean handleHttpErrorByHistory(int errorCode, FileDownloader downloader){
		// one way to fix the error is by using the referral
		// history of the download link and getting links
		// from it that produces expected file size
		
		boolean retryResult = false;
		
		// Only 403 and 404 are treated as expired links; every other code fails at once.
		if(errorCode != 403 && errorCode != 404){
			System.out.println("unable to handle http error "+errorCode);
			return false;
		}
		
		WebLink webLink = downloader.getDownloadLink();
		System.out.println("about to handle http error "+errorCode+" for "+webLink);
		List<String> refHistory = webLink.getReferralHistory();
		
		if(!refHistory.isEmpty()){
			Collection<WebLink> newLinks;
			
			int hisLen = refHistory.size();
			
			String fstUrl = refHistory.get(0);
			
			// Applies only when the oldest referrer contains "anime" and there are at least two
			// entries. The second-to-last referrer is fetched, so for the history [a, b, c] it
			// uses b.
			if(fstUrl.contains("anime") && hisLen >= 2){
				try{
					newLinks = fetchLinks(refHistory.get(hisLen-2), new LinkFinder()
							, fetchRules);
					
					System.out.println("gotten "+newLinks+" new links for "+webLink
							+"\nNow about to get reference file size from server");
					
					long fSize = downloader.fetchRemoteFileSize();
					
					System.out.println("reference file size from server for "+webLink+": "+fSize+"\nNow about to get link infos");
					
					List<LinkInfo> lInfos = LinkInfo.fromLinks(newLinks);
					String linfString = lInfos.size()+" link infos gotten\n";
					
					for(LinkInfo lInfo : lInfos){
						linfString+= lInfo+"\n";
					}
					
					System.out.println(linfString);
					
					// A known remote size, or bytes already downloaded, means candidates are
					// matched by size. Otherwise the first fetched link is taken on trust.
					if(fSize >= 0 || downloader.getDownloadedBytes() > 0){
						
						for(LinkInfo lInfo : lInfos){
							// The first available candidate whose length exactly equals fSize
							// wins, and the loop stops there.
							if(lInfo.isAvailable() && lInfo.getContentLength() == fSize){
								System.out.println("about to replace expired link '"
										+webLink.getAddress()+"' with '"+lInfo.getWebLink().getAddress()+"'");
								
								webLink.setAddress(lInfo.getWebLink().getAddress());
								
								retryResult = true;
								break;
							}else{
								System.out.println("expired link: "+webLink.getAddress()+" fSize: "+fSize
										+"\ncurr link: "+lInfo.getWebLink().getAddress()+
										" fSize: "+lInfo.getContentLength());
							}
						}
						
					}else if(!newLinks.isEmpty()){
						WebLink newLink = newLinks.iterator().next();
						System.out.println("about to replace expired link '"
								+webLink+"' with '"+newLink.getAddress()+"'");
						
						webLink.setAddress(newLink.getAddress());
						
						retryResult = true;
					}
					
					// Returns from inside the try. A LinkFinderException or InterruptedException
					// is logged and falls through to the false result below.
					return retryResult;
				}catch(LinkFinderException | InterruptedException ex){
					LOGGER.log(Level.SEVERE, null, ex);
				};
			}
		}
		
		System.out.println("unable to handle http error "+errorCode+" for "+webLink);
		
		return false;
	}

	/**
	 * gets links to replace the download link with an expired link. Do note that this method blocks
	 * while doing the link-fixing.
	 * @param errorCode the http error code
	 * @param downloader the downloader whose link expired
	 * @return true if link was fixed successfully, false otherwise
	 */
	private boolean handleHttpErrorWithRetries(final int errorCode, FileDownloader downloader){
		boolean retryResult = false;
		
		if((errorCode == 403 || errorCode == 404)){
			WebLink webLink = downloader.getDownloadLink();
			System.out.println("about to handle http error "+errorCode+" for "+webLink);
			List<String> refHistory = webLink.getReferralHistory();
			
			if(!refHistory.isEmpty()){
				List<String> refHistClone = new ArrayList<String>(refHistory);
				
				int histLn = refHistClone.size();
				
				// the number of most recent referrers to look through
				int maxRefs = 6;
				
				// the maximum number of supported referrers to retry from
				int maxRetries = 2;
				
				int refExamCount = 0;
				
				// Lowest index to examine. With 10 entries and maxRefs 6 it is 4, so indices 9
				// down to 4 are scanned; with 3 entries it is 0, so the whole history is scanned.
				int minRefAddress = histLn - (maxRefs > histLn ? histLn : maxRefs);
				
				LinkFinder fetcher;
				fetcher = AppHelper.createFetcher();
				
				fetcher.setLimit(5);
				
				for (int i = histLn-1; i >= minRefAddress; i--){
					String refUrl = refHistClone.get(i);
					if(fetcher.supports(refUrl)){
						// Only supported referrers count toward the limit. With maxRetries 2,
						// reaching a third supported referrer stops the scan.
						++refExamCount;
						
						if(refExamCount > maxRetries){
							break;
						}
						
		      	try {
							// The first referrer that yields a replacement ends the search. A
							// failing referrer is logged, and the loop moves on to the next one.
							retryResult = retryFromReferral(refUrl, downloader, fetcher);
							if(retryResult){
								break;
							}
		      	}catch(LinkFinderException | InterruptedException ex){
							LOGGER.log(Level.SEVERE, null, ex);
						};
					}
				}
			}
		}
		
		if(!retryResult){
			System.out.println("unable to handle http error "+errorCode+" for "+downloader.getDownloadDescription());
		}
		
		return retryResult;
	}
	
	/**
	 * Makes up to 8 attempts, since --i runs i from 7 down to 0. It stops at the first non-empty
	 * result, passes lfdRules when given, and otherwise uses the finder's default lfd. The last
	 * result is returned, which may be null or empty.
	 */
	private Collection<WebLink> fetchLinks(String refUrl, LinkFinder fetcher, String lfdRules) {
		Collection<WebLink> newLinks = null;

		// The listener stores the exception reported when a run finishes. That exception lets an
		// interrupted run be told apart from an ordinary empty result.
		ExceptionListener exLis = new ExceptionListener();
		fetcher.setListener(exLis);
		
		// retry if something went wrong, like server not responding
		int tryCount = 8;
		Exception ex = null;
		for(int i = tryCount; --i >= 0;){
			if(lfdRules == null){
				// get from default lfd
				newLinks = fetcher.findLinks(refUrl);
			}else {
				newLinks = fetcher.findLinksWithRules(refUrl, lfdRules);
			}
			
			if(newLinks == null || newLinks.isEmpty()){
				ex = exLis.getException();
				
				if(ex != null && ex instanceof InterruptedException){
					System.out.println("InExIsinterruptsillthere?: "+Thread.currentThread().isInterrupted());
					// Restores the interrupt status so that callers further up can still see the
					// interruption, and skips the remaining attempts.
					Thread.currentThread().interrupt();
					break;
				}
			}else{
				break;
			}
		}
		
		System.out.println("isinterruptsillthere?: "+Thread.currentThread().isInterrupted());
		
		return newLinks;
	}
	
	/**
	 * Fetches candidates from one referrer and rewrites the download link's address when one fits.
	 * An empty candidate list gets past the null check but matches nothing, so the result is
	 * false.
	 */
	private boolean retryFromReferral(String refUrl, FileDownloader downloader, LinkFinder fetcher)
			throws LinkFinderException, InterruptedException {
		boolean retryResult = false;
		
		if(fetcher.supports(refUrl)){
    	Collection<WebLink> newLinks = null;
    	WebLink webLink = downloader.getDownloadLink();
			
			newLinks = fetchLinks(refUrl, fetcher, null);
			if(newLinks == null){
				return false;
			}
			
			System.out.println("gotten "+newLinks+" new links for "+webLink
					+"\nNow about to get reference file size from server");
			
			// The remote size of the expired link is the reference that every candidate's content
			// length is compared against.
			long fSize = downloader.fetchRemoteFileSize();
			
			System.out.println("reference file size from server for "+webLink+": "+fSize+"\nNow about to get link infos");
			
			List<LinkInfo> lInfos = LinkInfo.fromLinks(newLinks);
			String linfString = lInfos.size()+" link infos gotten\n";
			
			for(LinkInfo lInfo : lInfos){
				linfString+= lInfo+"\n";
			}
			
			System.out.println(linfString);
			
			// Same choice as the history-based handler: match by size when a size or partial
			// download exists, otherwise fall back to the first link.
			if(fSize >= 0 || downloader.getDownloadedBytes() > 0){
				
				for(LinkInfo lInfo : lInfos){
					if(lInfo.isAvailable() && lInfo.getContentLength() == fSize){
						System.out.println("about to replace expired link '"
								+webLink.getAddress()+"' with '"+lInfo.getWebLink().getAddress()+"'");
						
						webLink.setAddress(lInfo.getWebLink().getAddress());
						
						retryResult = true;
						break;
					}else{
						System.out.println("expired link: "+webLink.getAddress()+" fSize: "+fSize+"\ncurr link: "+lInfo.getWebLink().getAddress()+" fSize: "+lInfo.getContentLength());
					}
				}
				
			}else if(!newLinks.isEmpty()){
				WebLink newLink = newLinks.iterator().next();
				System.out.println("about to replace expired link '"
						+webLink+"' with '"+newLink.getAddress()+"'");
				
				webLink.setAddress(newLink.getAddress());
				
				retryResult = true;
			}
    }
		
		return retryResult;
	}
	
	/**
	 * Keeps the exception from the last finished link search. onStarted clears it, so getException
	 * reflects only the most recent run.
	 */
	private static class ExceptionListener implements LinkFinderListener{
		private Exception exception;
		
		@Override
		public void onStarted(String mainUrl){
			exception = null;
		}
		
		@Override
		public void onLinkFound(WebLink linkFound) {
		}

		@Override
		public void onFinished(String mainUrl, boolean done,
				Exception exception) {
			System.out.println("link finding ended completed "+done+" ex: "+exception);
			this.exception = exception;
		}
		
		/**
		 * gets the exception reported when link finding last ended
		 * @return the exception, or null if none
		 */
		public Exception getException(){
			return exception;
		}
		
	}
}
