/*
 * Javassist method handler that backs a lazy BaseWorkerStatistics proxy by forwarding each call to
 * statistics taken from a memoized supplier; finalize, and getTotalGoldQuestions when golds are
 * ruled out, return 0 instead.
 */
package com.zallero.objective.impl.lazy;

import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;

public class LazyWorkerStatsMethodHandler implements MethodHandler {

  private Supplier<BaseWorkerStatistics> statsSupplier;

  private boolean mayContainGolds;

  public LazyWorkerStatsMethodHandler(
      Supplier<BaseWorkerStatistics> statsSupplier, boolean mayContainGolds) {
    // Memoizing means the wrapped supplier runs on the first forwarded call and its result is
    // reused by every later call.
    this.statsSupplier = Suppliers.memoize(statsSupplier);
    this.mayContainGolds = mayContainGolds;
  }

  @Override
  public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args)
      throws Throwable {
    if ("finalize".equals(thisMethod.getName())) {
      // Returning here keeps finalization from loading the statistics.
      return 0;
    }
    if ("getTotalGoldQuestions".equals(thisMethod.getName()) && !mayContainGolds) {
      return 0;
    }
    return thisMethod.invoke(statsSupplier.get(), args);
  }
}
