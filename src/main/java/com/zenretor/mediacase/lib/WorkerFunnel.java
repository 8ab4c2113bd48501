/*
 * Runs Worker jobs on minimum-priority threads, at most maxCount at once, and queues the rest in
 * arrival order. The queue object is the lock for all shared state. count tracks running jobs, and
 * each finishing thread decrements it and starts the head of the queue. Keyed jobs are tracked in
 * mapKeys so a newer job with the same key replaces a queued one. The callback runs on the
 * finished job's thread, after the next job has been started.
 */
package com.zenretor.mediacase.lib;

import java.util.HashMap;
import java.util.Vector;

public class WorkerFunnel 
{
	/**
	 * Jobs started and not yet finished; read and changed only under the queue lock.
	 */
	private int count = 0;
	private int maxCount = 0;
	final private Vector<Worker> queue = new Vector<Worker>();
	private final HashMap<String, Worker>mapKeys = new HashMap<String, Worker>();
	
	public WorkerFunnel(int maxCount)
	{
		super();
		this.maxCount = maxCount;
	}
	
	/**
	 * Drops only the queued jobs and key mappings; running threads carry on and still decrement
	 * count when they finish.
	 */
	public void clearWorkers()
	{
		synchronized (queue)
		{
			queue.clear();
			mapKeys.clear();
			queue.notify();
		}
	}
	
	/**
	 * count rises before the thread starts, so an addWorker call made in between already sees the
	 * slot as taken.
	 */
	private void runWorker (final Worker worker)
	{
		synchronized (queue)
		{
			count++;
		}
		Runnable runnable = new Runnable() 
		{
				@Override
				public void run() 
				{
					Object obj = null;
					try
					{
						// Exceptions from doWork are swallowed, and the callback then receives
						// null.
						obj = worker.getThreadFunction().doWork();
					}
					catch(final RuntimeException runex)
					{
						runex.toString();
					}
					catch(final Exception ex1)
					{

					}
					finally
					{
						synchronized (queue)
						{
							// A newer worker of the same key keeps its mapping
							if (worker.getKey() != null && mapKeys.get(worker.getKey()) == worker)
							{
								mapKeys.remove(worker.getKey());
							}
						}
						
						// Start the next queued worker once a slot is free
						synchronized (queue)
						{
							count--;
							if (queue.size() > 0 && count < maxCount)
							{
								Worker w = queue.firstElement();
								queue.removeElementAt(0);
								runWorker(w);
							}
						}
						
						if (worker.getCallBack() != null)
						{
							try
							{
								worker.getCallBack().onWorkDone(obj);
							}catch(final Exception e) { }
						}
					}
				}
		};
		Thread th = new Thread(runnable);
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}
	
	/**
	 * Example with maxCount 2 and two jobs running: a third job with key K is queued. Adding
	 * another K job removes the first from the queue, maps K to the new one and appends it at the
	 * end.
	 */
	public void addWorker(Worker worker)
	{
		synchronized (queue) 
		{
			if (worker.getKey()==null)
			{
				if (this.count < this.maxCount)
				{
					runWorker(worker);
				}
				else
				{
					queue.addElement(worker);
				}
			}
			else
			{
				//if not null and is on the queue remove it and add it to the end
				if (mapKeys.containsKey(worker.getKey()))
				{
					Worker w = mapKeys.get(worker.getKey());
					queue.remove(w);
					mapKeys.remove(worker.getKey());
				}
				
				mapKeys.put(worker.getKey(), worker);
				
				if (this.count < this.maxCount)
				{
					runWorker(worker);
				}
				else
				{
					queue.addElement(worker);
				}
			}
		}
	}
	
	/**
	 * Follows the same rules as addWorker, but a job that must wait goes to the front, so the
	 * latest priority job is the next to start.
	 */
	public void addPriorityWorker(Worker worker)
	{
		synchronized (queue) 
		{
			if(worker.getKey()==null)
			{
				if (this.count < this.maxCount)
				{
					runWorker(worker);
				}
				else
				{
					queue.add(0, worker);
				}
			}
			else
			{
				if (mapKeys.containsKey(worker.getKey()))
				{
					Worker w = mapKeys.get(worker.getKey());
					
					queue.remove(w);
					
					mapKeys.remove(worker.getKey());
				}
				
				mapKeys.put(worker.getKey(), worker);
				
				if (this.count < this.maxCount)
				{
					runWorker(worker);
				}
				else
				{
					queue.add(0, worker);
				}
			}
		}
	}
}
