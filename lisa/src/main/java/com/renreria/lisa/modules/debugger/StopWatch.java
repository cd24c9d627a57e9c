package com.renreria.lisa.modules.debugger;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;

import java.util.ArrayList;

/**
 * StopWatch is a class to help performance tuning and add timing statistics into the application.
 * Timestamped samples are collected and the elapsed times between them are written to the
 * debugger log on dump().
 * 
 * There is also a global instance.
 */
public class StopWatch {
	
	private String DEBUG_DUMP_NAME = "StopWatch";

	private class Sample {
		public long t;
		public String msg;
		public Sample(long theTime, String theMessage) {
			t = theTime;
			msg = theMessage;
		}
	}
	
	private ArrayList<Sample> samples = new ArrayList<Sample>();
	private String name; //friendly name of this stopwatch
	private boolean enabled = true; //when false, samples are not recorded
	private static StopWatch globalStopWatch = null;
	
	public void setEnabled(boolean e) { enabled = e; }
	public boolean isEnabled() { return enabled; }
	
	public StopWatch(String theName) {
		name = theName;
	}
	
	/**
	 * Track time, a timing sample is taken on each sample() call.
	 * @param theMessage Text describing this sample.
	 */
	public void sample(String theMessage) {
		if (enabled) {
			samples.add(new Sample(System.currentTimeMillis(), theMessage));
		}
	}
	
	/**
	 * Calculate and log the elapsed times between each successive sample and clear the samples.
	 */
	public void dump() {
		try {
			DebuggerService ds = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
			ds.logMessage(DEBUG_DUMP_NAME, "Stopwatch timings for: " + name + " (in ms)");
			// Logs one line per adjacent pair, so n samples give n-1 intervals and fewer than two
			// log only the header. Samples at 100, 130 and 175 ms log 30 and 45.
			for (int i=0; i < samples.size()-1; i++) {
				Sample s1 = samples.get(i);
				Sample s2 = samples.get(i+1);
				ds.logMessage(DEBUG_DUMP_NAME, "  " + (s2.t-s1.t) + "\t\"" + s1.msg + "\"\t\"" + s2.msg + "\"");
			}
			// Samples are cleared only after a successful dump. If the debugger lookup throws,
			// they are kept for the next call.
			samples.clear();
		}
		catch (ApplicationException x) {
			// A missing debugger module is treated as fatal to the application rather than
			// skipped.
			Application.getInstance().requestApplicationShutdown(x);
		}
	}
	
	/**
	 * Get a handle to the global stopwatch, which starts out disabled.
	 * @return StopWatch
	 */
	public static StopWatch getGlobalInstance() {
		// Not synchronized; a race may create a second instance.
		if (globalStopWatch == null) {
			globalStopWatch = new StopWatch("Global");
			// The global instance records nothing until setEnabled(true) is called on it.
			globalStopWatch.setEnabled(false);
		}
		return globalStopWatch;
	}
}
