/*
 * Holds a job for WorkerFunnel: the function to run on a background thread, an optional callback
 * for its return value, and an optional key. A key lets a later job with that key replace a queued
 * one. No constructor sets both a key and a callback.
 */
package com.zenretor.mediacase.lib;

public class Worker
{
	public interface IThreadFunction
	{
		abstract Object doWork();
	}
	
	public interface ICallBack
	{
		abstract void onWorkDone(Object value);
	}
	
	private IThreadFunction threadFct = null;
	private ICallBack callBack = null;
	private String key = null;
	
	public Worker(IThreadFunction threadFct)
	{
		this.threadFct = threadFct;
	}
	
	public Worker(IThreadFunction threadFct, ICallBack callBack)
	{
		this.threadFct = threadFct;
		this.callBack = callBack;
	}
	
	public Worker(String key, IThreadFunction threadFct)
	{
		this.threadFct = threadFct;
		this.key = key;
	}
	
	IThreadFunction getThreadFunction()
	{
		return this.threadFct;
	}
	
	ICallBack getCallBack()
	{
		return this.callBack;
	}

	public String getKey() {
		return key;
	}
}
