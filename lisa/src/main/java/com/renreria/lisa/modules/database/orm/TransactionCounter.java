package com.renreria.lisa.modules.database.orm;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the ORM transactions that are open at the moment (begun by OrmModule.getOrmContext and
 * ended by OrmContextImpl.close). The count is only logged, to trace transactions left open.
 * 
 */
public class TransactionCounter {

	private static final TransactionCounter instance = new TransactionCounter();

	private final AtomicInteger count = new AtomicInteger(0);

	private TransactionCounter() {
	}

	public static TransactionCounter getInstance() {
		return instance;
	}

	public int getCount() {
		return count.get();
	}

	public int incrementCount() {
		return count.incrementAndGet();
	}

	public int decrementCount() {
		return count.decrementAndGet();
	}

}
