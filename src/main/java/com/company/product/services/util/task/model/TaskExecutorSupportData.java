/*
 * Holds a fixed snapshot of a task executor's counters plus a list of queued task descriptions,
 * for debugging output. The public constructor takes every value; newEmpty instead gives -1 for
 * each count and a null queue. Fields are final and only read back through getters or toString.
 */
package com.company.product.services.util.task.model;

import java.util.List;

/**
 * Contains tasks executor's info which is needed for debugging purposes: current task running/queued amount
 */
public class TaskExecutorSupportData {
  private final int poolSize;
  private final int maxPoolSize;
  private final int activeCount;
  /**
   * The scheduled and completed totals are long, unlike the other counts, so they can go past the
   * int range.
   */
  private final long scheduledCount;
  private final long completedCount;
  private final int rejectedCount;
  private final int queueSize;
  private final int queueRemainingSize;
  private final int largestPoolSize;
  /**
   * Stores the very list the caller passed, so later changes to that list show through getQueue
   * and toString.
   */
  private final List<String> queue;

  public TaskExecutorSupportData(int poolSize,
                                 int maxPoolSize,
                                 int activeCount,
                                 long scheduledCount,
                                 long completedCount,
                                 int rejectedCount,
                                 int queueSize,
                                 int queueRemainingSize,
                                 int largestPoolSize,
                                 List<String> queue) {
    this.poolSize = poolSize;
    this.maxPoolSize = maxPoolSize;
    this.activeCount = activeCount;
    this.scheduledCount = scheduledCount;
    this.completedCount = completedCount;
    this.rejectedCount = rejectedCount;
    this.queueSize = queueSize;
    this.queueRemainingSize = queueRemainingSize;
    this.largestPoolSize = largestPoolSize;
    this.queue = queue;
  }

  /**
   * Reachable only through newEmpty; -1 in every count lets a reader tell an empty snapshot from
   * one whose counts are real zeros.
   */
  private TaskExecutorSupportData() {
    poolSize = -1;
    maxPoolSize = -1;
    activeCount = -1;
    scheduledCount = -1;
    completedCount = -1;
    rejectedCount = -1;
    queueSize = -1;
    queueRemainingSize = -1;
    largestPoolSize = -1;
    queue = null;
  }

  /**
   * Each call builds a new instance, and getQueue on it returns null, so callers must check before
   * using the list.
   */
  public static TaskExecutorSupportData newEmpty() {
    return new TaskExecutorSupportData();
  }

  public int getPoolSize() {
    return poolSize;
  }

  public int getMaxPoolSize() {
    return maxPoolSize;
  }

  public int getActiveCount() {
    return activeCount;
  }

  public long getScheduledCount() {
    return scheduledCount;
  }

  public long getCompletedCount() {
    return completedCount;
  }

  public int getRejectedCount() {
    return rejectedCount;
  }

  public int getQueueSize() {
    return queueSize;
  }

  public int getQueueRemainingSize() {
    return queueRemainingSize;
  }

  public int getLargestPoolSize() {
    return largestPoolSize;
  }

  public List<String> getQueue() {
    return queue;
  }

  @Override
  public String toString() {
    // Each field after the first starts on a new line, and the queue is printed under the label
    // taskInfo using the list's own toString, or as null for an empty snapshot.
    return "TaskExecutorSupportData{" +
      "\npoolSize=" + poolSize +
      ",\n maxPoolSize=" + maxPoolSize +
      ",\n activeCount=" + activeCount +
      ",\n scheduledCount=" + scheduledCount +
      ",\n completedCount=" + completedCount +
      ",\n rejectedCount=" + rejectedCount +
      ",\n queueSize=" + queueSize +
      ",\n queueRemainingSize=" + queueRemainingSize +
      ",\n largestPoolSize=" + largestPoolSize +
      ",\n taskInfo=" + queue +
      '}';
  }
}
