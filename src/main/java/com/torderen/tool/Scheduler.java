package com.torderen.tool;

import com.torderen.GameContext;

import java.util.TreeMap;

/**
 * This class implements a simple scheduler/timer/alarm that can be used to trigger
 * events after a specified amount of time has passed.
 */
public final class Scheduler {
    public interface Task2 extends GameContext.Action {
        @Override
        void run();
    }

    /** Keep track of how far into the game we are according to the scheduler */
    private double elapsed = 0;

    /** Keep list of tasks waiting to be run ordered by when they are due to be run */
    private volatile TreeMap<Double, Task2> tasks = new TreeMap<>();

    /** Give the scheduler additional time. */
    public synchronized void advance(double dt) {
        // dt is in seconds, the same unit as the keys; tasks then run in due-time order.
        elapsed += dt;

        // When time has advanced, we will look through our schedule
        // and run all tasks that have a time <= elapsed
        while (!tasks.isEmpty() && tasks.firstKey() <= elapsed) {
            // Taken off before it runs, so a task that throws or clears and reschedules does not
            // lose or rerun a task.
            tasks.pollFirstEntry().getValue().run();
        }
    }

    /** Schedule a new task to be run in `length` milliseconds. */
    public synchronized void schedule(Task2 task, long length) {
        if (length < 0) {
            throw new IllegalArgumentException();
        }

        // Milliseconds to seconds: 1500 gives 1.5.
        double time = length / 1000.0;
        // Introduce some slop to avoid collisions
        while (tasks.containsKey(elapsed + time)) {
            // Each retry adds less than 0.1 ms, so a task due at the same moment as another lands
            // just after it.
            time += Math.random() / 10000.0;
        }

        // Schedule the new task
        tasks.put(time + elapsed, task);
    }

    /** Clear all existing tasks */
    public synchronized void clear() {
        tasks.clear();
    }
}
