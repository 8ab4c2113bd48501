/*
 * Caps how many parametrized workers run at once, starting each admitted worker on its own new
 * thread and queueing the rest. When a worker's function returns or throws, its thread frees the
 * slot under the queue lock, starts the next queued worker if room remains, then passes the result
 * to the worker's callback. The count and the queue share one lock, the queue object.
 */
package com.zenretor.mediacase.lib;

import java.util.Vector;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class WorkerParametrizedFunnel  {

	// Workers started whose slot is not yet freed; read and changed only under the queue lock.
	private int count = 0;
	private int maxCount = 0;
	
	// Workers waiting for a slot; index 0 starts next.
	private final Vector<WorkerParametrized> queue = new Vector<WorkerParametrized>();
	
	public WorkerParametrizedFunnel(int maxCount){
		this.maxCount = maxCount;
	}
	
	public void clearWorkers(){
		synchronized (queue) {
			queue.clear();
			queue.notify();
		}
	}
	
	private void runWorker(final WorkerParametrized worker){
		synchronized (queue) {
			// Every caller already holds the queue lock, and it is reentrant, so checking count
			// and raising it form one step.
			count++;
		}		
		Runnable runnable = new Runnable() { 
			public void run() {	
				// Stays null when doWork throws, so the callback then receives null.
				Object obj = null;
				try {
					obj = worker.getThreadFunction().doWork(worker.getParam());
				} catch (RuntimeException e) {	
					synchronized (queue) {
						count--;
						if (queue.size() > 0){
							if (count < maxCount){
								WorkerParametrized w = queue.firstElement();
								queue.removeElementAt(0);	
								runWorker(w);
							}
						}
					}
					if (worker.getCallBack() != null){
						try {
							worker.getCallBack().onWorkDone(obj);
						} catch (Exception e2) {
						}
					}
					return;
				} catch (Exception e) {		
					synchronized (queue) {
						count--;
						if (queue.size() > 0){
							if (count < maxCount){
								WorkerParametrized w = queue.firstElement();
								queue.removeElementAt(0);	
								runWorker(w);
							}
						}
					}
					if (worker.getCallBack() != null){
						try {
							worker.getCallBack().onWorkDone(obj);
						} catch (Exception e2) {
						}
					}
					return;
				} catch (Throwable e) {		
					synchronized (queue) {
						count--;
						if (queue.size() > 0){
							if (count < maxCount){
								WorkerParametrized w = queue.firstElement();
								queue.removeElementAt(0);	
								runWorker(w);
							}
						}
					}
					if (worker.getCallBack() != null){
						try {
							worker.getCallBack().onWorkDone(obj);
						} catch (Exception e2) {
						}
					}
					// Errors that are not Exceptions are rethrown only after the slot is freed and
					// the callback has run.
					throw e;
				}
				synchronized (queue) {
					count--;
					if (queue.size() > 0){
						if (count < maxCount){
							WorkerParametrized w = queue.firstElement();
							queue.removeElementAt(0);	
							runWorker(w);
						}
					}
				}			
				if (worker.getCallBack() != null){
					try {
						worker.getCallBack().onWorkDone(obj);
					} catch (Exception e2) {
					}
				}
			} 
		};
		Thread th = new Thread(runnable);			
		th.start();		
	}
	
	public void addWorker(WorkerParametrized worker){
		synchronized (queue) {
			if (count < maxCount){
				runWorker(worker);
			}
			else {
				queue.addElement(worker);
			}
		}
	}
	
	public void addPriorityWorker(WorkerParametrized worker){
		synchronized (queue) {
			if (count < maxCount){
				runWorker(worker);
			}
			else {
				// Goes ahead of all workers already waiting.
				queue.add(0, worker);
			}
		}
	}
}
