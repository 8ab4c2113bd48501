/*
 * Holds a background job together with the single argument for its doWork and an optional callback
 * for the result.
 */
package com.zenretor.mediacase.lib;

public class WorkerParametrized 
{
	public interface IThreadFunction
	{
		abstract Object doWork(Object param);
	}
	
	public interface ICallBack
	{
		abstract void onWorkDone(Object value);
	}
	
	private IThreadFunction threadFct = null;
	private ICallBack callBack = null;
	/**
	 * Any object or null, stored as given and returned by getParam.
	 */
	private Object param = null;
	
	public WorkerParametrized(IThreadFunction threadFct, ICallBack callBack, Object param)
	{
		this.threadFct = threadFct;
		this.callBack = callBack;
		this.param = param;
	}
	
	public WorkerParametrized(IThreadFunction threadFct, Object param)
	{
		this.threadFct = threadFct;
		this.param = param;
	}
	
	IThreadFunction getThreadFunction()
	{
		return this.threadFct;
	}
	
	ICallBack getCallBack()
	{
		return this.callBack;
	}
	
	Object getParam() 
	{
		return this.param;
	}
}
