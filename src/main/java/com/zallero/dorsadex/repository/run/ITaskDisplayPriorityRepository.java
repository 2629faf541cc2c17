/*
 * Repository contract for TaskDisplayPriority entities, adding a lookup of the normal priority, a
 * usage check by id and a listing sorted by a Hibernate Order.
 */
package com.zallero.dorsadex.repository.run;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.TaskDisplayPriority;
import java.util.List;
import org.hibernate.criterion.Order;

public interface ITaskDisplayPriorityRepository extends IGenericRepository<TaskDisplayPriority, Long> {

    TaskDisplayPriority getNormal();

    boolean isUsed(Long id);

    List<TaskDisplayPriority> findAll(Order order);
}
