/*
 * An integer count that starts at a given value and rises by one on each increase call.
 */
package core;

import utils.ICounter;

public class Counter implements ICounter {
	int count;
	
	protected Counter(int initcount){
		this.count = initcount;
	}
	
	@Override
	public void increase() {
		count++;
	}

	@Override
	public int getCount() {
		return count;
	}

}
