package com.torvetia.app.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to handle scheduling of tasks
 */
class Notifier extends Timer {
	
	/**
	 * Class for creating task to schedule
	 */
	abstract class  CompletionListener extends TimerTask {
		/**
		 * Constructor
		 * 
		 * @param name 		Name of the task to be scheduled
		 * @param delay 	Delay before executing task
		 */
		public CompletionListener(String name, long delay) {
			// With only a delay, the task repeats at that same interval, for example a delay of
			// 5000 runs it every 5000 ms.
			register (name, delay, delay);
		}
		
		/**
		 * Constructor
		 * 
		 * @param name 		Name of the task to be scheduled
		 * @param delay 	Delay before executing task
		 * @param period 	Interval for repeating the execution of the task
		 */
		public CompletionListener(String name, long delay, long period) {
			register (name,  delay,  period);
		}
		
		/**
		 * Validates the name, period and delay and registers the task
		 * 
		 * @param name 		Name of the task to be scheduled
		 * @param delay		Delay before executing task
		 * @param period 	Interval for repeating the execution of the task
		 */
		private void register(String name,  long delay,  long period) {
			// Timer.schedule throws IllegalStateException once this timer has been cancelled. That
			// exception is logged here rather than escaping the constructor.
			try {
				if (name != null && !name.isEmpty()) {
					// Timer.schedule takes only a positive period, so a period of 0 is invalid.
					if (delay >= 0 && period > 0) {
						// Registering a name again cancels and replaces the earlier task with that
						// name.
						removeTask(name);
						tasks.put(name, this);
						// Runs in the constructor, so the timer can fire before a subclass has
						// finished initializing.
						schedule(this, delay, period);
					}
					else {
						logger.log('E', "Cannot add task (%s). Period/Delay invalid. Period = %d Delay = %d", 
								name, period, delay);
					}
				}
				else {
					logger.log('E', "Cannot add task. Invalid name");
				}
			} catch (Exception e) {
				logger.logException(e, 'E', "Exception while initializing scheduler name(%s)", name);
			}
		}
		
		/**
		 * A new task starts inactive. The timer fires on schedule, but execute is not called until
		 * activateTask sets this flag.
		 */
		private boolean active = false;
		
		/**
		 * Guards active and keeps execute from running on two threads at once, whether the timer
		 * or notifyComplete calls it.
		 */
		private Object lock = new Object();
		
		/**
		 * The task's work, run on each tick while active
		 * @return False to deactivate the task
		 */
		public abstract boolean execute();
		
		/**
		 * Runs the task now, on the caller's thread, as the timer would.
		 */
		public void notifyComplete() {
			// Takes the same lock as a timer tick, so it waits for a run in progress. It does
			// nothing while the task is inactive.
			run();
		}

		@Override
		public void run() {
			synchronized (lock) {
				// Once active, the task stays active until execute returns false; inactive runs do
				// nothing in this class.
				if (active && execute() != true)
					active = false;
			}
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param logger 		AppApi instance
	 */
	public Notifier(AppApi logger) {
		// The timer thread is a daemon, so pending tasks do not keep the JVM from exiting.
		super(true);
		this.logger = logger;
		tasks = new HashMap<String, CompletionListener>();
	}
	
	private Map<String, CompletionListener> tasks = null;
	private AppApi logger = null;
	
	/**
	 * Sets the named task active so that each later run calls execute. An unknown name gives
	 * false.
	 */
	public boolean activateTask(String name) {
		CompletionListener task = tasks.get(name);
		
		if (task != null) {
			// Returns true for any known task, whether it was already active or not. The task
			// lock keeps the activation from being lost to a run in progress.
			synchronized (task.lock) {
				if (task.active != true)
					task.active = true;
			}
			
			return true;
		}
			
		return false;
	}
	
	/**
	 * Remove a task based off its name
	 * @param name 		The name of the task to be removed
	 * @return 			True if it was found and removed
	 */
	public boolean removeTask(String name) {
		CompletionListener task = tasks.get(name);
		
		if (task != null) {
			// The task lock keeps the deactivation from overlapping a run in progress.
			synchronized(task.lock) {
				task.active = false;
				// Because cancel runs under the lock, it waits for any execute already running. A
				// run that starts afterwards sees active as false and skips execute.
				task.cancel();
			}
			
			tasks.remove(name);
			// purge removes cancelled tasks from the timer queue so they are not kept in memory.
			super.purge();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get a task based off its name
	 * @param name 		The name of the task
	 * @return 			The scheduled task
	 */
	public CompletionListener getTask(String name) {
		return tasks.get(name);
	}
}
