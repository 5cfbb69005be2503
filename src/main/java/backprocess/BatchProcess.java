/*
 * Runs queued callbacks one at a time through a single shared instance. execute starts the
 * callback at the current position; finish advances the position and calls finish on the callback
 * that just ran, whose own finish can call execute to start the next one. workCounter limits how
 * many calls to finish still advance.
 */
package backprocess;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class BatchProcess {
	
	private LinkedList<CallBack> callBacks = new LinkedList<CallBack>();
	private AtomicInteger workCounter = new AtomicInteger();
	private AtomicInteger currentCounter = new AtomicInteger();

	/**
	 * Holder is loaded on the first getInstance call, which creates the single instance lazily.
	 */
	private static class Holder {
		static final BatchProcess INSTANCE = new BatchProcess();
	}

	public static BatchProcess getInstance(){
		return Holder.INSTANCE;
	}
	
	public void addProcess(CallBack callBack){
		callBacks.add(callBack);
		workCounter.addAndGet(1);
	}

	/**
	 * Overwrites the pending count built up by earlier addProcess calls instead of adding to it.
	 */
	public void addProcess(int numberOfTask){
		workCounter.set(numberOfTask);
	}
	
	public void execute(){
		
		if( callBacks.size() > 0 ){
			// Once currentCounter reaches the list size, every callback has been started and
			// nothing more runs.
			if(currentCounter.intValue() != callBacks.size()){
				callBacks.get(currentCounter.intValue()).execute();
			}
		}
	}

	public synchronized void finish(){
		Log.d("DEBUG_MSG","reach into batch process finish");
		try{
			int tasksLeft = workCounter.get();
			Log.d("DEBUG_MSG","finish task left : "+tasksLeft);
			// Example: with three callbacks added, the first finish drops the count to 2, moves
			// currentCounter to 1 and finishes index 0; once the count reaches 0, further calls do
			// nothing.
			if(tasksLeft > 0){
				workCounter.decrementAndGet();
				currentCounter.addAndGet(1);
				callBacks.get(currentCounter.intValue()-1).finish();
			}
		}catch (Exception e){
			Log.d("DEBUG_MSG","unknown error");
		}
	}
	
	public interface CallBack {
		public void execute();
		public void finish();
	}
}
