/*
 * Builds lazily loaded BaseWorkerStatistics objects. After construction, init generates a
 * Javassist subclass of BaseWorkerStatistics. Each create call instantiates that subclass and
 * attaches a LazyWorkerStatsMethodHandler, so method calls go to the supplied statistics. create
 * depends on init having run first, since lazyStatsClass stays null until then.
 */
package com.zallero.objective.impl.lazy;

import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.google.common.base.Supplier;

import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

@Service
public class LazyWorkerStatsService {

  Class<? extends BaseWorkerStatistics> lazyStatsClass;

  @PostConstruct
  public void init() {
    ProxyFactory factory = new ProxyFactory();
    factory.setSuperclass(BaseWorkerStatistics.class);

    lazyStatsClass = factory.createClass();
  }

  public BaseWorkerStatistics create(
      Supplier<BaseWorkerStatistics> statsSupplier, boolean mayContainGolds) {
    LazyWorkerStatsMethodHandler handler = new LazyWorkerStatsMethodHandler(statsSupplier, mayContainGolds);
    BaseWorkerStatistics proxiedStats;
    try {
      // Uses the generated class's no-arg constructor, and both checked reflection failures are
      // rethrown as unchecked exceptions.
      proxiedStats = lazyStatsClass.newInstance();
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    ((ProxyObject) proxiedStats).setHandler(handler);
    return proxiedStats;
  }
}
