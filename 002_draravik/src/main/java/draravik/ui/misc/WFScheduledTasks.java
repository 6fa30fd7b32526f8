/*
 * Runs the controller's update check from a dedicated, named Timer thread rather than the JavaFX
 * thread, and only once start has been called.
 */
package draravik.ui.misc;

import java.util.Timer;
import java.util.TimerTask;

import draravik.ui.WFMainUIController;

public class WFScheduledTasks
{
	private final WFMainUIController controller;
	private final Timer timer;
	private final TimerTask task;
	
	public WFScheduledTasks(WFMainUIController controller)
	{
		this.controller = controller;
		this.timer = new Timer("wf scheduled tasks timer");
		
		this.task = createTask();
	}
	
	private TimerTask createTask() 
	{
		return new TimerTask()
		{
			@Override
			public void run() 
			{
				controller.getUpdateChecker().checkForUpdates();
			}
			
		};
	}
	
	// first run after 30 seconds, then every 12 hours
	public void start()
	{
		// A TimerTask cannot be scheduled twice, so calling start a second time throws
		// IllegalStateException.
		this.timer.scheduleAtFixedRate(this.task, 1000L * 30, 1000L * 60 * 60 * 12);
	}
}
