/*
 * Runs its steps one after another in the order they were added. Function, Transaction and Foreach
 * all reuse it.
 */
package mirevel.engine.tags;

import java.util.ArrayList;
import java.util.List;

import mirevel.core.DynObject;
import mirevel.engine.Step;

/**
 * 按顺序执行的步骤列表
 */
public class Block extends DynObject implements Step {

	private final List<Step> steps = new ArrayList<Step>();

	public void addStep(Step step) {
		steps.add(step);
	}

	/**
	 * An exception from any step stops the remaining steps and propagates to the caller unchanged.
	 */
	public void run() throws Exception {
		for (Step step : steps) {
			step.run();
		}
	}
}
