/*
 * Keeps a per-thread count of open transactions, changed only by the calling thread and readable
 * for any thread.
 */
package com.telnevex.core.ndb;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseTransactionCounter {

	private Hashtable<Thread, AtomicInteger> mCounter = new Hashtable<Thread, AtomicInteger>();
	
	public int get(Thread thread){
		return getAtomicInteger(thread).get();
	}
	
	/**
	 * Creates and stores a zero counter on first lookup, so get on an unseen thread returns 0.
	 */
	private AtomicInteger getAtomicInteger(Thread thread){
		AtomicInteger counter = mCounter.get(thread);
		if(counter == null){
			counter = new AtomicInteger(0);
			mCounter.put(thread, counter);
		}
		return counter;
	}
	
	void addAndGet(){
		getAtomicInteger(Thread.currentThread()).incrementAndGet();
	}

	void subAndGet(){
		getAtomicInteger(Thread.currentThread()).decrementAndGet();
	}
}
