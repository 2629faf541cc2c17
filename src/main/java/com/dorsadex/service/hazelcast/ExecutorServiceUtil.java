/*
 * Spreads callables over a set of cluster members and waits for all of them.
 */
package com.dorsadex.service.hazelcast;

import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;
import com.dorsadex.concurrency.stripes.DistStripedExecutorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExecutorServiceUtil {

  private static final Logger logger = LoggerFactory.getLogger(DistStripedExecutorService.class);

  private ExecutorServiceUtil() {}

  /**
   * Submits tasks round robin in member order, then waits on each future; five tasks on two
   * members go 1, 3, 5 and 2, 4. With no members nothing runs and the method returns false. Task
   * failures are only logged, so true means every task finished, not that each one succeeded. An
   * interruption while waiting propagates.
   */
  public static <T> boolean invokeAll(IExecutorService service, List<? extends Callable<T>> tasks, Collection<Member> members)
      throws InterruptedException {
    if (CollectionUtils.isEmpty(members)) {
      logger.error("Cannot invoke tasks, because there are no any members");
      return false;
    }
    List<Future<T>> futures = new ArrayList<>(tasks.size());
    Iterator<? extends Callable<T>> it = tasks.iterator();
    outer:
    while (it.hasNext()) {
      for (Member member : members) {
        futures.add(service.submitToMember(it.next(), member));
        if (!it.hasNext()) {
          break outer;
        }
      }
    }

    for (Future<T> future : futures) {
      try {
        future.get();
      } catch (ExecutionException e) {
        logger.error("Error getting result. ", e);
      }
    }
    return true;
  }
}
