/*
 * Collects user-property changes, in order, for UserPropertyStore.applyChanges. enqueue chains SET
 * items, and callers add REMOVE items by offering a QueueItem to the public queue directly.
 */
package io.selvedex.sdk.domain.payload;

import java.util.LinkedList;
import java.util.Queue;

public final class PropertyUpdates {
  /**
   * A FIFO queue, so items come out in the order they were offered, SET and REMOVE alike.
   */
  public Queue queue = new LinkedList<>();

  /**
   * Always a SET item, and repeated keys are queued again.
   */
  public final PropertyUpdates enqueue(String key, Object value) {
    queue.offer(new QueueItem(ItemKind.SET, key, value));
    return this;
  }
}
